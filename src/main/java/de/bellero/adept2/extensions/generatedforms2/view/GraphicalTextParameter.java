package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * A "graphical parameter" that allows to enter a value as a text
 */
public class GraphicalTextParameter extends GraphicalParameter<String> {

	protected Text textValue;

	protected final static int TEXT_FIELD_WIDTH = 30;

	/**
	 * Create a new GraphicalTextParameter
	 * 
	 * @param initialValue
	 *            the initial value
	 */
	public GraphicalTextParameter(String initialValue) {
		super(initialValue);
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter,
			String initialValue, boolean isNull, boolean editable,
			Composite parent) {
		super.createUIElements(parameter, initialValue, isNull, editable,
				parent);

		// Width is columns times the font's average character width, e.g. 30 × 7 px = 210 px.
		int calculatedWidth = calculateTextFieldWidth(textValue);

		// The layout data class must match the parent's layout class, so it is chosen per layout
		// type.
		Layout parentLayout = textValue.getParent().getLayout();

		if (parentLayout == null) {
			// I don't think this will happen ever

			textValue.setSize(textValue.computeSize(calculatedWidth, SWT.DEFAULT));

		} else if (parentLayout instanceof GridLayout) {
			textValue.setLayoutData(new GridData(
					calculatedWidth, SWT.DEFAULT));

		} else if (parentLayout instanceof RowLayout) {
			textValue.setLayoutData(new RowData(
					calculatedWidth, SWT.DEFAULT));

		}

		// A null initial value leaves the field empty.
		if (initialValue != null) {
			textValue.setText(initialValue);
		}

		textValue.setEditable(editable);

	}

	@Override
	protected Control createValueControl(Composite parent) {
		textValue = new Text(parent, SWT.SINGLE | SWT.BORDER);
		return textValue;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
		textValue.setEnabled(enabled);

	}

	@Override
	public ISWTObservableValue createValueObservable() {
		final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];

		// syncExec creates the observable on the UI thread and blocks until it is done. The
		// one-slot array carries the result out of the Runnable.
		textValue.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				// SWT.Modify updates the value on every keystroke, not only on focus loss.
				returnValue[0] = WidgetProperties.text(SWT.Modify).observe(textValue);
			}
		});

		return returnValue[0];
	}

	/**
	 * Calculates a witdh for a given text to the
	 * <code>GraphicalTextParameter.TEXT_FIELD_WIDTH</code>
	 * 
	 * @param theTextValue the Text control for whom the width should be calculated
	 * @return the width
	 */
	protected static int calculateTextFieldWidth(Text theTextValue) {
		return calculateTextFieldWidth(theTextValue, TEXT_FIELD_WIDTH);
	}
	
	/**
	 * Calculates a witdh for a given text and number of columns
	 * 
	 * @param theTextValue the Text control for whom the width should be calculated
	 * @param cols the number of columns
	 * @return the width
	 */
	protected static int calculateTextFieldWidth(Text theTextValue, int cols) {
		// The GC holds a native resource and must be disposed after reading the metrics.
		GC gc = new GC(theTextValue);
		FontMetrics fm = gc.getFontMetrics();
		int calculatedWidth = cols * fm.getAverageCharWidth();
		gc.dispose();
		
		return calculatedWidth;
	}
	
	/**
	 * Calculates a height for a given text
	 * 
	 * @param theTextValue the Text control for whom the height should be calculated
	 * @return the height
	 */
	protected static int calculateTextFieldHeight(Text theTextValue) {
		GC gc = new GC(theTextValue);
		FontMetrics fm = gc.getFontMetrics();
		int calculatedHeight = fm.getHeight();
		gc.dispose();
		
		return calculatedHeight;
	}
}
