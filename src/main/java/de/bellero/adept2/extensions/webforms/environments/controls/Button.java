/*
 * Renders a push-button control as a single HTML input element appended to the shared
 * StringBuilder, taking its id, name, class, style, event scripts and tab index from the inherited
 * control accessors.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

/**
 * Button is a concrete Control class, which represents a push button. Its caption is the "text"
 * attribute; what it does is given by its scripts. It extends the abstract class
 * {@link Control}.<br>
 *
 */
public class Button extends Control {

    @Override
	public void draw(final StringBuilder sb) {
        sb.append("<input type='button'");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName());
        // Disabled is emitted twice: as an extra CSS class here, and as the HTML attribute below,
        // so both styling and behaviour reflect the state.
        if (isDisabled()) {
            sb.append(" disabled");
        }
        // The class value is closed only after the optional disabled class, which keeps both
        // inside one quoted attribute.
        sb.append("'");
        if (isDisabled()) {
            sb.append(" disabled='disabled'");
        }
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(" onclick='").append(getScript("onclick")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='").append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        // The caption comes from the "text" attribute and is escaped before it goes into the
        // single-quoted value.
        sb.append(" value='").append(escape(getAttribute("text"))).append("'");
        sb.append(" />");
    }

}
