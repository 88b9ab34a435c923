package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;

/**
 * Represents a form control (checkbox) that consists of an HTML input element
 * of type "checkbox".
 * 
 * Checkbox elements also have a text label, which is returned by getLabel().
 */
public class Checkbox extends Control {
	
	public boolean isCheckbox() {
		return true;
	}

	@Override
	public void draw(StringBuilder sb) {
		// WebForm: enclose checkboxes explicitly in spans...
		sb.append("<span");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(">");
		
		// WebForm: make it possible to check for checkboxes...
		sb.append("<input type='checkbox'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='").append(getClassName());
		if (isReadOnly())
			sb.append(" readOnly");
		if (isDisabled())
			sb.append(" disabled");
		sb.append("'");
		if (isChecked())
			sb.append(" checked");
		if (isReadOnly())
			sb.append(" readonly='readonly'");
		// Read-only also sets disabled, since browsers still let users toggle a checkbox that is
		// only marked readonly.
		if (isReadOnly() || isDisabled())
			sb.append(" disabled='disabled'");
		sb.append(" onclick='").append(getValidationCall())
				.append(getScript("onclick")).append("'");
		sb.append(" onchange='").append(getScript("onchange"))
				.append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick"))
				.append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		sb.append(" onblur='").append(getScript("onblur")).append("'");
		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		sb.append(" datatype='").append(getAttribute("datatype")).append("'");
		sb.append(" required='").append(getAttribute("required")).append("'");
		// Escaped because the value sits inside a single-quoted attribute.
		sb.append(" value='").append(escape(getDefaultValue())).append("'");
		sb.append(" />");
		// A disabled input is not posted, so a checked read-only box carries its value in a hidden input.
		if (isReadOnly() && isChecked())
			sb.append("<input type='hidden' name='").append(getName())
					.append("' value='").append(escape(getDefaultValue())).append("' />");

		// WebForm: ...and for labels on checkboxes...
		if (getLabel().length() > 0)
			sb.append("<label for=\"").append(getName()).append("\">")
					.append(breakNewlines(escape(getAttribute("text"))))
					.append("</label>");
		
		// WebForm: enclose checkboxes explicitly in spans...
		sb.append("</span>");
	}

	/**
	 * Returns the value attribute of this checkbox; if the value attribute is
	 * missing, the default value of a checkbox is "true".
	 */
	public String getDefaultValue() {
		String defaultValue = super.getDefaultValue();
		// A missing value attribute gives "true", so a checked box without one reports "true".
		if (defaultValue.length() == 0)
			defaultValue = "true";

		return defaultValue;
	}

	/**
	 * Returns the label for this checkbox, i.e. its text attribute, if present.
	 */
	public String getLabel() {
		return getAttribute("text");
	}
	
	// WebForm: an existing value decides, otherwise the "checked" attribute...
	public boolean isChecked() {
		String value = this.getValue();
		String defaultValue = this.getDefaultValue();
		boolean isDefaultChecked = Boolean.parseBoolean(getAttribute("checked"));
		boolean isChecked;
		// An empty value falls back to the "checked" attribute. Otherwise the box is checked only
		// when the value equals the default value, e.g. value "yes" with value attribute "yes" is
		// checked, and "true" with "on" is not.
		if (value.length() == 0) {
			isChecked = isDefaultChecked;
		} else if (defaultValue.length() == 0) {
			if (value.equalsIgnoreCase("true")) {
				isChecked = true;
			} else if (value.equalsIgnoreCase("false")) {
				isChecked = false;
			} else {
				isChecked = value.length() > 0;
			}
		} else {
			isChecked = value.equals(defaultValue);
		}
		
		return isChecked;
	}
	
	public String getValue() {
		DataManager dm = getRuntimeContext().getDataManager();

		String value;
		// Action 1, or view-only with nothing posted under this name, reads the initial input
		// value. Every other case reads the posted value.
		if (getRuntimeContext().getAction() == 1
				|| (getRuntimeContext().isViewOnly() && !dm.getPostedValues().containsKey(this.getName()))
					) {
			value = dm.getInitialInputValue(this.getName());
		} else {
			value = dm.getPostedValue(this.getName());
		}

		return value;
	}
}
