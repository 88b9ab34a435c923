/*
 * Keeps the text field's background and tool tip in line with the validator. Every edit, every
 * setValue call and every change of the error colour calls updateValidityIndication. That method
 * restores the remembered normal background or applies the error colour and the error message.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link TextCellEditor} that marks an invalid entry with an error background and shows the
 * error message of the validation as tool tip of the text field.
 */
public class ExtendedTextCellEditor extends TextCellEditor {

	/** The background for invalid entries; null for the default background. */
	private Color errorBackground;

	/** The background of the text field when the entry is valid. */
	private Color normalBackground;

	public ExtendedTextCellEditor(Composite parent) {
		this(parent, SWT.SINGLE);
	}

	public ExtendedTextCellEditor(Composite parent, int style) {
		super(parent, style);
		if (text != null) {
			// Remembered once, right after the text control is created, so a valid entry gets back
			// exactly the original background.
			normalBackground = text.getBackground();
		}
	}

	public Color getErrorBackground() {
		return errorBackground;
	}

	/**
	 * @param errorBackground
	 *            the background for invalid entries; null for the default background
	 */
	public void setErrorBackground(Color errorBackground) {
		this.errorBackground = errorBackground;
		// Applied at once, so an invalid value already shown is recoloured right away.
		updateValidityIndication();
	}

	@Override
	protected void editOccured(ModifyEvent e) {
		super.editOccured(e);
		updateValidityIndication();
	}

	@Override
	protected void doSetValue(Object value) {
		// CellEditor.setValue has checked the value before this call
		super.doSetValue(value);
		updateValidityIndication();
	}

	/**
	 * Shows whether the current entry is valid by the background and the tool tip of the text.
	 */
	protected void updateValidityIndication() {
		if (text == null || text.isDisposed()) {
			return;
		}
		if (isValueValid()) {
			text.setBackground(normalBackground);
			text.setToolTipText(null);
		} else {
			// With no error colour set, the background is left unchanged, but the error message
			// still appears as the tool tip.
			if (errorBackground != null) {
				text.setBackground(errorBackground);
			}
			text.setToolTipText(getErrorMessage());
		}
	}
}
