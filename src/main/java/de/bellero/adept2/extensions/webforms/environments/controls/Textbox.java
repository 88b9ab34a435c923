/*
 * Renders either a single-line text input or a multi-line textarea, chosen by the multiline
 * attribute, with state flags, event scripts and an optional length limit. The maxlength attribute
 * feeds the HTML attribute and, for textareas, script helpers called on keypress and on change.
 * getValue adds database filling on the initial action. getSVStyleMap sizes the box when it sits
 * inside a subtable view.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.Map;

/**
 * This class implements a {@code Textbox} control. The created {@code HTML} elements have the following format:
 * <p>
 * For multi line {@code Textbox} elements:
 * <pre>
 * {@code
 *  <textarea id='Textfield_1' name='Textfield_1' class='control' style='...'>test</textarea>
 * }
 * </pre>
 * For single line {@code Textbox} elements:
 * <pre>
 * {@code
 *  <input type='text' id='Textfield_1' name='Textfield_1' class='control' style='...' value='test' />
 * }
 * </pre>
 * For single line {@code Textbox} elements (disabled):
 * <pre>
 * {@code
 *  <input type='text' id='Textfield_1' name='Textfield_1' class='control disabled' disabled style='...' tabindex='' value='test' />
 * }
 * </pre>
 *
 */
public class Textbox extends Control {
    /**
     * Default constructor.
     */
    public Textbox() {
        super();
    }

    /**
     * Returns the maximum number of characters as defined by the {@code maxlength} attribute.
     *
     * @return The maximum number of characters as defined by the {@code maxlength} attribute.
     */
    public int getMaxLength() {
        // Zero, returned when the attribute is absent, means no limit. A present attribute must
        // parse as an integer.
        int maxLength = 0;
        if (hasAttribute("maxlength")) {
            maxLength = Integer.parseInt(getAttribute("maxlength"));
        }

        return maxLength;
    }

    /**
     * Informs if this {@code Textbox} is a single or a multi line control.
     *
     * @return {@code true} if this {@code Textbox} is a multi line control.
     *         Otherwise, a single line control is assumed.
     */
    public boolean isMultiline() {
        boolean isMultiline = false;
        if (hasAttribute("multiline")) {
            // Only a value equal to true, ignoring case, makes the control multi-line.
            isMultiline = Boolean.parseBoolean(getAttribute("multiline"));
        }

        return isMultiline;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(StringBuilder sb) {
        int maxLength = getMaxLength();

        if (isMultiline()) {
            sb.append("<textarea");
        } else {
            sb.append("<input type='text'");
        }

        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        // Read-only, disabled and required are added as class tokens here. The first two also
        // become real HTML attributes after the class value closes.
        sb.append(" class='").append(getClassName());

        if (isReadOnly()) {
            sb.append(" readOnly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }
        if (isRequired()) {
            sb.append(" required");
        }
        sb.append("'");

        if (isReadOnly()) {
            sb.append(" readonly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }

        sb.append(" style='").append(getStyle()).append("'");
        // Example: maxlength 50 on a textarea emits maxlength='50' and a keypress handler called
        // with 50. A single-line input gets only the HTML attribute.
        if (maxLength > 0) {
            sb.append(" maxlength='").append(maxLength).append("'");
            if (isMultiline()) {
                sb.append(" onkeypress='return __imposeMaxLength_onkeypress(event, this, ").append(maxLength).append(");'");
            }
        }
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        sb.append(" onchange='");
        // The length helper is written ahead of the configured onchange script in the same
        // attribute, so it runs first.
        if (isMultiline() && (maxLength > 0)) {
            sb.append("__imposeMaxLength_onchange(this, ").append(maxLength).append("); ");
        }
        sb.append(getScript("onchange")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='").append(getValidationCall()).append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(" datatype='").append(getAttribute("datatype")).append("'");
        // Required is also emitted as an explicit true or false attribute, whereas the class token
        // appears only when the control is required.
        sb.append(" required='").append(Boolean.toString(isRequired())).append("'");

        // A textarea carries its escaped value as element content, while an input carries it in
        // its value attribute.
        if (isMultiline()) {
            sb.append(">");
            sb.append(escape(getValue())).append("</textarea>");
        } else {
            sb.append(" value='").append(escape(getValue())).append("'");
            sb.append(" />");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> getStyleMap() {
        Map<String, String> styleMap = super.getStyleMap();
        // Adds the control's alignment as text-align on top of the inherited style map.
        styleMap.put("text-align", getAlignment());
        return styleMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> getSVStyleMap() {
        Map<String, String> styleMap = super.getSVStyleMap();

        // Inside a subtable view the box takes its pixel width from its attribute and gets a
        // transparent background. Only multi-line boxes also get a fixed height.
        if (isSubtableViewElement()) {
            if (isMultiline()) {
                styleMap.put("height", getAttribute("height") + "px");
            }
            styleMap.put("width", getAttribute("width") + "px");
            styleMap.put("background-color", "transparent");
        }

        styleMap.put("text-align", getAlignment());
        return styleMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        String value = super.getValue();
        // action 1: initial execution, an empty or default value may be filled from the database
        if ((getRuntimeContext().getAction() == 1)
                && (value.equals("") || getDefaultValue().equals(value))) {
            // Database filling applies only when fillmode equals database, ignoring case, and only
            // on the initial action while the value is empty or still equals the default. The
            // query result is chosen by original name, subtable view and row, so each subtable row
            // can receive its own value.
            if (getAttribute("fillmode").toLowerCase().equals("database")) {
                value = getRuntimeContext().getDataManager().getQueryResultForTextbox(getAttribute("originalName"), getSubtableView(), getRow());
            }
        }
        return value;
    }
}
