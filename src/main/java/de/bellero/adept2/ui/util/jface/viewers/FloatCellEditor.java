package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.util.ConfigurationTools;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Cell editor to enter well formatted floating point values.
 *
 */
public class FloatCellEditor extends ExtendedTextCellEditor {

	/** Whether values may be <code>null</code>. */
	private boolean nullAllowed;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            the widget parent
	 */
	public FloatCellEditor(final Composite parent) {
		this(parent, false);
	}

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            the widget parent
	 * @param nullAllowed
	 *            Whether <code>null</code> is an allowed value.
	 */
	public FloatCellEditor(final Composite parent, final boolean nullAllowed) {
		super(parent);
		this.nullAllowed = nullAllowed;
	}

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget parent.
	 * @param nullAllowed
	 *            Whether <code>null</code> is an allowed value.
	 * @param errorBackground
	 *            The background highlighting color for incorrect inputs.
	 */
	public FloatCellEditor(final Composite parent, final boolean nullAllowed,
			final Color errorBackground) {
		this(parent, nullAllowed);
		setErrorBackground(errorBackground);
	}

	@Override
	public LayoutData getLayoutData() {
		LayoutData layoutData = super.getLayoutData();
		layoutData.minimumHeight = -2;
		return layoutData;
	}

	@Override
	protected boolean isCorrect(final Object value) {
		if (value instanceof String) {
			// Empty text is accepted only when null is allowed, and doGetValue turns it into null.
			if (this.nullAllowed == true && ((String) value).isEmpty()) {
				return true;
			}
			// A null result from parseFloat marks the text as unparseable.
			Double parseValue = ConfigurationTools.parseFloat((String) value);
			if (parseValue == null) {
				setErrorMessage("invalid");
				return false;
			}
		}
		// Non-string values, and text that parses, are checked by the superclass validator.
		return super.isCorrect(value);
	}

	@Override
	protected void doSetValue(final Object value) {
		String valueString;
		if (value == null) {
			valueString = "";
		} else {
			// The value must be a Double, otherwise the cast throws.
			valueString = ConfigurationTools.toString(((Double) value).doubleValue());
		}
		super.doSetValue(valueString);
	}

	@Override
	protected Object doGetValue() {
		String valueString = (String) super.doGetValue();
		Object value;

		// Empty text yields null whether or not null is allowed.
		if (valueString.isEmpty()) {
			value = null;
		} else {
			// Yields null when the text does not parse.
			value = ConfigurationTools.parseFloat(valueString);
		}

		return value;
	}
}
