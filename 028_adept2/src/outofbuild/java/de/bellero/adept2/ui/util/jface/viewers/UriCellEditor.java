package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Dedicated cell editor to enter well formatted uris.
 *
 */
public class UriCellEditor extends ExtendedTextCellEditor {

	/**
	 * Creates a new {@link UriCellEditor} without an error background color.
	 *
	 * @param parent
	 *            The parent.
	 */
	public UriCellEditor(final Composite parent) {
		super(parent);
	}

	/**
	 * Creates a new {@link UriCellEditor} with correctness highlighting.
	 *
	 * @param parent
	 *            The parent.
	 * @param errorBackground
	 *            The color used to highlight wrong inputs.
	 */
	public UriCellEditor(final Composite parent, final Color errorBackground) {
		super(parent);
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
		// Unlike the number editors, empty text gets no special case. Whether it passes depends on
		// parseURI alone.
		if (value instanceof String) {
			URI parseValue = ConfigurationTools.parseURI((String) value);
			if (parseValue == null) {
				setErrorMessage("invalid");
				return false;
			}
		}
		return super.isCorrect(value);
	}

	@Override
	protected void doSetValue(final Object value) {
		// Null is shown as empty text. Other values must be a URI, otherwise the cast throws.
		if (value == null) {
			super.doSetValue("");
		} else {
			super.doSetValue(ConfigurationTools.toString((URI) value));
		}
	}

	@Override
	protected Object doGetValue() {
		// Yields null when the text does not parse as a URI.
		return ConfigurationTools.parseURI((String) super.doGetValue());
	}
}
