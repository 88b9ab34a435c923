/*
 * Shows the settings of an "Increase Priority" escalation action as two radio buttons, each paired
 * with a read-only combo. One pair raises the priority by a number of levels; the other raises it
 * to a fixed priority. setInput reads a type and value from an attribute map into the widgets, and
 * getInput writes the widget state back into a new map. After building or loading, the current
 * widget state is saved as a baseline, and isModified compares the widgets against it;
 * unsetModified moves the baseline to the current state.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.plugindata.PriorityIncreaseData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.WorklistConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class PriorityIncreaseComposite
		extends AbstractEscalationComposite {
	
	/**
	 * Size of one level step in an IncreaseBy value, so choosing 2 levels stores 2000.
	 */
	public static final int PRIORITY_LEVEL_DISTANCE = 1000;
	Combo relativePriorityCombo;
	private int initialRelativePriority;
	Combo absolutePriorityCombo;
	private int initialAbsolutePriority;
	private Button relativeButton;
	private boolean initialRelative;
	private Button absoluteButton;
	private boolean initialAbsolute;

	public PriorityIncreaseComposite(Composite parent, int style) {
		super(parent, style);
		// The widgets exist only after this call, and the combo fields the listeners use are
		// filled here.
		createChildControls();
	}

	@Override
	protected void createChildControls() {
		
		form.setText("Attributes of 'Increase Priority' action");
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		
		relativeButton = toolkit.createButton(body, "Increase by...", SWT.RADIO);
		relativeButton.setLayoutData(gridData);
		relativeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also sends this event to a radio button when it loses its selection, so the
				// same handler both enables and disables the paired combo.
				if (((Button)e.getSource()).getSelection()) {
					relativePriorityCombo.setEnabled(true);
				} else {
					relativePriorityCombo.setEnabled(false);
				}
			}
		});
		
		relativePriorityCombo = new Combo(body, SWT.BORDER | SWT.READ_ONLY);
		toolkit.adapt(relativePriorityCombo);
		WorklistConstants.Priority[] priorities = WorklistConstants.Priority.values();
		String[] items = new String[priorities.length];
		// Item i reads as i+1 levels and the last item reads "max level"; with four priorities the
		// list is " 1 level", "2 levels", "3 levels", "max level".
		for (int i = 0; i < priorities.length; i++) {
			if (i == priorities.length-1)
				items[i] = "max level";
			else {
				if (i == 0)
					items[i] = " " + 1 + " level";
				else
					items[i] = "" + (i + 1) + " levels";
			}
		}
		relativePriorityCombo.setItems(items);
		relativePriorityCombo.select(0);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		relativePriorityCombo.setLayoutData(layoutData);
		// Stays disabled until its radio button is chosen.
		relativePriorityCombo.setEnabled(false);
		
		absoluteButton = toolkit.createButton(body, "Increase to...", SWT.RADIO);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		absoluteButton.setLayoutData(gridData);
		absoluteButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (((Button)e.getSource()).getSelection()) {
					absolutePriorityCombo.setEnabled(true);
				} else {
					absolutePriorityCombo.setEnabled(false);
				}
			}
		});
		
		absolutePriorityCombo = new Combo(body, SWT.BORDER | SWT.READ_ONLY);
		toolkit.adapt(absolutePriorityCombo);
		// Entries keep the order of Priority.values(), so getInput can map a selection index
		// straight back through values()[index].
		for (int i = 0; i < priorities.length; i++)
			absolutePriorityCombo.add(WorklistConstants.Priority
					.toString(priorities[i].getPriority(), null));
		absolutePriorityCombo.select(0);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		absolutePriorityCombo.setLayoutData(layoutData);
		absolutePriorityCombo.setEnabled(false);
		
		saveInitialValues();
	}

	@Override
	public Map<String, String> getInput() {
		Map<String, String> escalationAttributes = new HashMap<>();
		PriorityIncreaseData priorityData = ModelViewer.createView(escalationAttributes,
				PriorityIncreaseData.class);
		
		PriorityIncreaseData.Type type;
		int priorityValue;
		// The absolute choice wins only when its radio is on; in every other case, including
		// neither radio on, an IncreaseBy value is built.
		if (absoluteButton.getSelection()) {
			type = PriorityIncreaseData.Type.IncreaseTo;
			priorityValue = WorklistConstants.Priority.values()[absolutePriorityCombo
					.getSelectionIndex()].getPriority();
		} else {
			type = PriorityIncreaseData.Type.IncreaseBy;
			// number of selected levels times the distance between two priority levels
			priorityValue = (relativePriorityCombo.getSelectionIndex()+1) * PRIORITY_LEVEL_DISTANCE;
		}
		
		priorityData.setType(type);
		priorityData.setValue(priorityValue);
		
		return escalationAttributes;
	}

	@Override
	public void setInput(ISelection selection, Map<String, String> escalationAttributes) {
		
		PriorityIncreaseData priorityData = ModelViewer.createView(escalationAttributes,
				PriorityIncreaseData.class);
		PriorityIncreaseData.Type type = priorityData.getType();
		if (type != null) {
			WorklistConstants.Priority[] priorities = WorklistConstants.Priority.values();
			int priorityValue = priorityData.getValue();
			// Any stored type other than IncreaseBy is shown as an absolute increase.
			if (!type.equals(PriorityIncreaseData.Type.IncreaseBy)) {
				relativeButton.setSelection(false);
				absoluteButton.setSelection(true);
				absolutePriorityCombo.setEnabled(true);
				relativePriorityCombo.setEnabled(false);
				
				// If no priority matches the stored value, the combo keeps its earlier selection.
				for (int i = 0; i < priorities.length; i++) {
					if (priorityValue == priorities[i].getPriority()) {
						absolutePriorityCombo.select(i);
					}
				}
			} else {
				relativeButton.setSelection(true);
				absoluteButton.setSelection(false);
				absolutePriorityCombo.setEnabled(false);
				relativePriorityCombo.setEnabled(true);
				
				// This reverses getInput's (index+1)*1000: for 3000, (3000-1)/1000 gives index 2,
				// the "3 levels" item.
				relativePriorityCombo.select((priorityValue-1) / PRIORITY_LEVEL_DISTANCE);
			}
		} else { // default setting
			// A missing type means no action is stored yet, so the relative mode is shown and the
			// absolute combo goes back to its first entry.
			relativeButton.setSelection(true);
			relativePriorityCombo.setEnabled(true);
			absoluteButton.setSelection(false);
			absolutePriorityCombo.setEnabled(false);
			absolutePriorityCombo.select(0);
		}
		// Saving the loaded state as the baseline makes isModified report false until the user
		// changes something.
		saveInitialValues();
	}

	@Override
	public boolean isModified() {
		boolean ret = false;
		// A disposed composite cannot be queried and always reports unmodified.
		if (!isDisposed()) {
			// modified if combos are not on their initial selected index
			ret |= initialRelativePriority != relativePriorityCombo.getSelectionIndex();
			ret |= initialAbsolutePriority != absolutePriorityCombo.getSelectionIndex();
			// or radio buttons are not in their initial selection
			ret |= initialRelative != relativeButton.getSelection();
			ret |= initialAbsolute != absoluteButton.getSelection();
		}
		return ret;
	}

	@Override
	public void unsetModified() {
		// The current widget state becomes the new baseline.
		saveInitialValues();
		
	}

	/**
	 * Records both combo indices and both radio states; isModified compares against exactly these
	 * four values.
	 */
	private void saveInitialValues() {
		initialRelativePriority = relativePriorityCombo.getSelectionIndex();
		initialAbsolutePriority = absolutePriorityCombo.getSelectionIndex();
		initialRelative = relativeButton.getSelection();
		initialAbsolute = absoluteButton.getSelection();
	}
}
