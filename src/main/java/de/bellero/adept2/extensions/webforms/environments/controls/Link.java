/*
 * Renders a hyperlink whose address is the control's value. The visible text is the "text"
 * attribute, falling back to the address, and "target" is added only when it is set.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

/**
 * Link is a concrete Control class, which represents a hyperlink. Its value is the address, its
 * "text" attribute the visible text (the address if empty) and its "target" attribute the
 * window to open it in. It extends the abstract class {@link Control}.<br>
 *
 */
public class Link extends Control {

    @Override
	public void draw(final StringBuilder sb) {
        final String address = getValue();
        String text = getAttribute("text");
        // An empty caption falls back to the address, so the link then shows its own address as
        // text.
        if (text.length() == 0) {
            text = address;
        }
        sb.append("<a");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName()).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        // The address is escaped because it is placed inside a single-quoted attribute.
        sb.append(" href='").append(escape(address)).append("'");
        // An empty target is left out entirely, so the browser opens the link in its default way.
        if (getAttribute("target").length() > 0) {
            sb.append(" target='").append(escape(getAttribute("target"))).append("'");
        }
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(">");
        sb.append(breakNewlines(escape(text)));
        sb.append("</a>");
    }

}
