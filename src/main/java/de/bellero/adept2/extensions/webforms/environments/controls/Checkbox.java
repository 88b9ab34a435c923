/*
 * Renders a checkbox inside a positioned span, with an optional label, and decides whether the box
 * is checked. getValue supplies the current value: the initial input on action 1 or for a
 * view-only form with nothing posted under the name, otherwise the posted value. When a "value"
 * attribute exists, isChecked checks the box by matching the current value against
 * getDefaultValue, which falls back to "true". Without that attribute, the value is parsed as a
 * boolean, with the preselection and the checked attribute as fallbacks. The input posts that same
 * default, so a submitted box compares equal on the next request.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

/**
 * Checkbox is a concrete Control class, which represents a checkbox element. It
 * extends the abstract class {@link Control}.<br>
 *
 */
public class Checkbox extends Control {

    @Override
	public boolean isCheckbox() {
        return true;
    }

    @Override
	public void draw(final StringBuilder sb) {
        // The span carries the position and size style, while the input inside it carries the
        // class and state.
        sb.append("<span");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(">");
        sb.append("<input type='checkbox'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName());
        if (isReadOnly()) {
            sb.append(" readOnly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }
        sb.append("'");
        if (isChecked()) {
            sb.append(" checked");
        }
        if (isReadOnly()) {
            sb.append(" readonly='readonly'");
        }
        // Read-only and disabled boxes both get the disabled attribute, so the browser does not
        // let the user toggle them; the class tokens above keep the two states apart for styling.
        if (isReadOnly() || isDisabled()) {
            sb.append(" disabled='disabled'");
        }
        sb.append(" onclick='").append(getValidationCall()).append(getScript("onclick")).append("'");
        sb.append(" onchange='").append(getScript("onchange")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='").append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(" datatype='").append(getAttribute("datatype")).append("'");
        sb.append(" required='").append(getAttribute("required")).append("'");
        // When the box is checked, the browser posts this value: the default value if a "value"
        // attribute exists, otherwise "true".
        sb.append(" value='");
        if (hasAttribute("value")) {
            sb.append(escape(getDefaultValue()));
        } else {
            sb.append("true");
        }
        sb.append("'");
        sb.append(" />");
        // A disabled input is not posted, so a checked read-only box carries its value in a hidden input.
        if (isReadOnly() && isChecked()) {
            sb.append("<input type='hidden' name='").append(getName()).append("' value='")
                    .append(hasAttribute("value") ? escape(getDefaultValue()) : "true").append("' />");
        }
        // The label text is escaped before newlines become <br /> tags, so the tags themselves are
        // not escaped.
        if (getLabel().length() > 0) {
            sb.append("<label for=\"").append(getName()).append("\">").append(breakNewlines(escape(getAttribute("text"))))
                    .append("</label>");
        }
        sb.append("</span>");
    }

    public String getLabel() {
        return getAttribute("text");
    }

    /**
     * With a "value" attribute, an empty current value uses the checked attribute, and otherwise
     * the box is checked only on exact equality. With preselection "yes", a posted "yes" checks it
     * and a posted "true" does not.
     */
    public boolean isChecked() {
        String value = getValue();
        boolean isChecked;
        if (hasAttribute("value")) {
            final String defaultValue = getDefaultValue();
            final boolean isDefaultChecked = Boolean.parseBoolean(getAttribute("checked"));
            if (value.length() == 0) {
                isChecked = isDefaultChecked;
            } else if (defaultValue.length() == 0) {
                if (value.equalsIgnoreCase("true")) {
                    isChecked = true;
                } else if (value.equalsIgnoreCase("false")) {
                    isChecked = false;
                } else {
                    isChecked = (value.length() > 0);
                }
            } else {
                isChecked = value.equals(defaultValue);
            }
        } else {
            // Without a "value" attribute, a value lacking content per StringTools.hasValue falls
            // back to the preselection and then to the checked attribute; a result that
            // ConfigurationTools cannot parse counts as unchecked.
            if (!StringTools.hasValue(value)) {
                value = getDefaultValue();
            }
            if (!StringTools.hasValue(value)) {
                value = getAttribute("checked");
            }
            Boolean ret = ConfigurationTools.parseBoolean(value);
            if (ret == null) {
                ret = Boolean.FALSE;
            }
            isChecked = ret.booleanValue();
        }
        return isChecked;
    }

    @Override
	public String getDefaultValue() {
        String defaultValue = super.getDefaultValue();
        // Putting "true" in place of an empty preselection gives the posted value and the
        // comparison in isChecked the same non-empty token.
        if (hasAttribute("value")) {
            if (defaultValue.length() == 0) {
                defaultValue = "true";
            }
        }
        return defaultValue;
    }

    /**
     * Unlike Control.getValue, this does not replace an empty initial input with the preselection,
     * because isChecked applies its own defaults.
     */
    @Override
	public String getValue() {
        final DataManager dm = getRuntimeContext().getDataManager();
        String value;
        // Initial input on action 1 or for a view-only form without a posted value
        if ((getRuntimeContext().getAction() == 1) ||
                (getRuntimeContext().isViewOnly() && (dm.getPostedValues().containsKey(getName()) == false))) {
            value = dm.getInitialInputValue(getName());
        } else {
            value = dm.getPostedValue(getName());
        }
        return value;
    }

}
