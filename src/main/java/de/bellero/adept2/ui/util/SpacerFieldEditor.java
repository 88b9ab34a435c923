/*
 * A label field editor whose text is the empty string, placed in the given parent.
 */
package de.bellero.adept2.ui.util;

import de.bellero.adept2.ui.processvisualisation.preferences.LabelFieldEditor;

import org.eclipse.swt.widgets.Composite;

public class SpacerFieldEditor extends LabelFieldEditor {
	public SpacerFieldEditor(Composite parent) {
		super("", parent);
	}
}
