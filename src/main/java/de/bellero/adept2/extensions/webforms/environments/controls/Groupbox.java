/*
 * Renders a frame, a fieldset with an optional legend, and extends the inherited style map so that
 * the border can be switched off.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.Map;

/**
 * Groupbox is a concrete Control class, which draws a frame with a caption ("text") around the
 * controls that name it in their "groupbox" attribute. The frame has no border if the "border"
 * attribute is "false". It extends the abstract class {@link Control}.<br>
 *
 */
public class Groupbox extends Control {

    @Override
	public void draw(final StringBuilder sb) {
        // The fieldset is closed right after its legend; controls join the frame through their own
        // "groupbox" attribute, not by being nested in it.
        sb.append("<fieldset");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" class='").append(getClassName()).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(">");
        // An empty caption gives no legend element at all.
        if (getAttribute("text").length() > 0) {
            sb.append("<legend>").append(escape(getAttribute("text"))).append("</legend>");
        }
        sb.append("</fieldset>");
    }

    @Override
    protected Map<String, String> getStyleMap() {
        Map<String, String> styleMap = super.getStyleMap();
        // The comparison ignores case, so "False" also removes the border; any other value keeps
        // the inherited border.
        if ("false".equalsIgnoreCase(getAttribute("border"))) {
            styleMap.put("border", "none");
        }
        return styleMap;
    }

}
