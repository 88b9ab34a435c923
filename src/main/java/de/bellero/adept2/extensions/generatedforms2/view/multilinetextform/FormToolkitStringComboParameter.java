/*
 * A combo parameter whose values are plain strings: parsing and defaulting both return their input
 * unchanged, and lookup is by exact string equality.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import org.eclipse.ui.forms.widgets.FormToolkit;

public class FormToolkitStringComboParameter extends FormToolkitComboParameter<String> {

	protected FormToolkitStringComboParameter(String initialValue, FormToolkit formToolkit) {
		super(initialValue, formToolkit);
	}
	
	@Override
	protected Class<String> getValueType() {
		return String.class;
	}
	
	@Override
	protected String defaultValue(String entry) {
		// The entry text itself serves as the default value.
		return entry;
	}

	@Override
	protected String parseValue(String value) {
		return sParseValue(value);
	}
	
	public static String sParseValue(String value) {
		return value;
	}

	@Override
	protected int getIndexOf(String value) {
		// Returns the first index whose value equals the argument, or -1 if none does.
		for (int i = 0; i < getValues().length; i++) {
			if (getValues()[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
