package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.util.ConfigurationTools;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Dedicated cell editor to enter well formatted integer values.
 *
 */
public class IntegerCellEditor extends ExtendedTextCellEditor {

	/** Whether the null value is allowed. */
	private boolean nullAllowed;

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget's parent.
	 */
	public IntegerCellEditor(final Composite parent) {
		this(parent, false);
	}

	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The widget's parent.
	 * @param nullAllowed
	 *            <code>true</code> if <code>null</code> is an allowed value,
	 *            <code>false</code> otherwise.
	 */
	public IntegerCellEditor(final Composite parent, final boolean nullAllowed) {
		super(parent);
		this.nullAllowed = nullAllowed;
	}

	/**
	 * Constructor
	 *
	 * @param parent
	 *            The widget's parent.
	 * @param nullAllowed
	 *            Whether <code>null</code> input is allowed.
	 * @param errorBackground
	 *            The background color used to highlight incorrect inputs.
	 */
	public IntegerCellEditor(final Composite parent, final boolean nullAllowed,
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
			// A null result from parseInteger marks the text as unparseable.
			Long parseValue = ConfigurationTools.parseInteger((String) value);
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
			// The value must be a Long, otherwise the cast throws.
			valueString = ConfigurationTools.toString(((Long) value).longValue());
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
			value = ConfigurationTools.parseInteger(valueString);
		}

		return value;
	}
}
