/*
 * Renders one radio input of a group inside a span. The input has its own id from "radio_id", the
 * group's shared name, its own value from "preselection" and an optional label. Whether it is
 * checked comes from comparing the group's value to this button's value, and the group's value is
 * read from the DataManager's initial input or posted values.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.util.StringTools;

/**
 * Radiobutton is a concrete Control class, which represents one button of a radio group. All
 * buttons of a group share the name of the group, under which the value of the selected button
 * is posted; each button has its own id ("name_0", "name_1", ...) and its own value. It extends
 * the abstract class {@link Control}.<br>
 *
 */
public class Radiobutton extends Control {

    /**
     * The span carries groupbox and style, so the input itself has neither.
     */
    @Override
	public void draw(final StringBuilder sb) {
        // The span carries groupbox and style, which lets the input and its label move and hide
        // together.
        sb.append("<span");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(">");
        sb.append("<input type='radio'");
        // The id is unique per button so that the label's for attribute targets this button; the
        // shared name lets the browser keep one selection per group.
        sb.append(" id='").append(getId()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName());
        if (isReadOnly()) {
            sb.append(" readOnly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }
        sb.append("'");
        // isChecked reads the group value through getValue on every draw.
        if (isChecked()) {
            sb.append(" checked");
        }
        // HTML radio buttons ignore readonly, so read-only ones are also rendered disabled.
        if (isReadOnly() || isDisabled()) {
            sb.append(" disabled='disabled'");
        }
        // The validation call is prepended to the onclick script, so it runs before the control's
        // own script.
        sb.append(" onclick='").append(getValidationCall()).append(getScript("onclick")).append("'");
        sb.append(" onchange='").append(getScript("onchange")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='").append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(" datatype='").append(getAttribute("datatype")).append("'");
        sb.append(" required='").append(getAttribute("required")).append("'");
        sb.append(" value='").append(escape(getButtonValue())).append("'");
        sb.append(" />");
        // A label is written only for a non-empty "text"; its for attribute makes a click on the
        // label select this button.
        if (getLabel().length() > 0) {
            sb.append("<label for=\"").append(getId()).append("\">").append(breakNewlines(escape(getLabel())))
                    .append("</label>");
        }
        sb.append("</span>");
    }

    /**
     * @return the id of this button within its group, the group name if none was assigned
     */
    public String getId() {
        // Without "radio_id", a button of group "colour" uses "colour" as its id.
        return hasAttribute("radio_id") ? getAttribute("radio_id") : getName();
    }

    public String getLabel() {
        return getAttribute("text");
    }

    /**
     * @return the value posted for the group when this button is selected
     */
    public String getButtonValue() {
        // The "preselection" attribute is this button's own value, which is posted under the group
        // name when the button is selected.
        return getAttribute("preselection");
    }

    /**
     * A button is checked if the value of its group equals its own value. Without a group value
     * the "checked" attribute decides.
     */
    public boolean isChecked() {
        String groupValue = getValue();
        // With a group value present, only an exact, case-sensitive match checks the button; group
        // value "b" checks the button whose preselection is "b" and no other, and the "checked"
        // attribute is then ignored.
        if (StringTools.hasValue(groupValue)) {
            return groupValue.equals(getButtonValue());
        }
        // parseBoolean accepts "true" in any case; anything else, including null, leaves the
        // button unchecked.
        return Boolean.parseBoolean(getAttribute("checked"));
    }

    /**
     * The value of the group. Unlike Control.getValue, the preselection is no fallback, since it is
     * the value of this button and not of the group.
     */
    @Override
	public String getValue() {
        final DataManager dm = getRuntimeContext().getDataManager();
        String value;
        // With action 1, or in a view-only form that posted nothing under the group name, the
        // initial input value is used; every other case uses the posted value.
        if ((getRuntimeContext().getAction() == 1) ||
                (getRuntimeContext().isViewOnly() && (dm.getPostedValues().containsKey(getName()) == false))) {
            value = dm.getInitialInputValue(getName());
        } else {
            value = dm.getPostedValue(getName());
        }
        return value;
    }

}
