/*
 * Renders a text control as a span that holds its escaped value, and adds text-align from the
 * control's alignment to the inherited style.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.Map;

/**
 * Label is a concrete Control class, which shows a text. Its value is the text, with the form's
 * variables replaced, or the data mapped to it. It extends the abstract class {@link Control}.<br>
 *
 */
public class Label extends Control {

    @Override
	public void draw(final StringBuilder sb) {
        sb.append("<span");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName()).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(">");
        // Escaping runs before breakNewlines, so whatever breakNewlines inserts is not escaped
        // again.
        sb.append(breakNewlines(escape(getValue())));
        sb.append("</span>");
    }

    @Override
    protected Map<String, String> getStyleMap() {
        Map<String, String> styleMap = super.getStyleMap();
        // The alignment is put into the map returned by the superclass and overwrites any
        // text-align already in it.
        styleMap.put("text-align", getAlignment());
        return styleMap;
    }

}
