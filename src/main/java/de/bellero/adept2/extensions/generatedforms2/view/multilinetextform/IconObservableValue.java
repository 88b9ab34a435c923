package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * Class for Observing the ConsistencyInformation for a given {@link Label}.
 *
 *
 */
public class IconObservableValue extends WritableValue implements ISWTObservableValue, IValueChangeListener {

	private final Label label;

	/**
	 * Constructor which takes a {@link Label}. Internally it will use the content of the
	 * {@link Label#getImage() Image} property as initial value.
	 * 
	 * @param widget
	 *            widget to observe.
	 */
	public IconObservableValue(Label widget) {
		// The label's current image becomes the initial value, so construction fires no change
		// event and leaves the label as it is.
		super(widget.getImage(), Image.class);

		this.label = widget;
		// Listening to itself makes every setValue push the new image into the label. SWT allows
		// that only on the label's display thread.
		addValueChangeListener(this);
	}

	@Override
	public Object getValueType() {
		return Image.class;
	}

	@Override
	public Widget getWidget() {
		return label;
	}

	@Override
	public void handleValueChange(ValueChangeEvent event) {
		label.setImage((Image) event.diff.getNewValue());
		// A new or removed image can change the label's preferred size, so the parent is laid out
		// again.
		label.getParent().layout();
	}

	@Override
	public void dispose() {
		// Only detaches the listener. The label keeps its current image.
		removeValueChangeListener(this);
	}
}
