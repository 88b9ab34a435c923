/*
 * Print version of the combobox: it writes a span holding only the label of the selected entry,
 * with no selection list.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

/**
 * The combobox of the print view: it shows the label of the selected entry as text instead of a
 * selection list. It extends {@link Combobox}.<br>
 *
 */
public class PrintCombobox extends Combobox {

    @Override
	public void draw(final StringBuilder sb) {
        sb.append("<span");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" id='").append(getName()).append("'");
        sb.append(" name='").append(getName()).append("'");
        sb.append(" class='").append(getClassName()).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        sb.append(">");
        // When no entry has the current value, the label is null and the span stays empty.
        final String label = getLabelForValue(getValue());
        sb.append(escape(label != null ? label : ""));
        sb.append("</span>");
    }

}
