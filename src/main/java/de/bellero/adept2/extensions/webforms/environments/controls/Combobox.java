/*
 * Renders a select element whose options come either from a static Entries list given to
 * setComboBoxContent or, when fillmode is "database", from entries the data manager looks up by
 * originalName, subtable view and row. drawOptions writes a leading empty "-" option and then each
 * entry. It marks as selected the entry whose value equals the current value, and alternates the
 * CSS classes o1 and o2. Entries keeps labels and values in two parallel lists and also serves
 * getLabelForValue.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Combobox is a concrete Control class, which represents a combobox. It extends
 * the abstract class {@link Control}.<br>
 *
 */
public class Combobox extends Control {
    /**
     * Starts empty, so getComboBoxContent never returns null before setComboBoxContent is called.
     */
    private Entries comboBoxContent = new Entries(0);

    @Override
	public void draw(final StringBuilder sb) {
        sb.append("<select");
        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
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
        if (isReadOnly()) {
            sb.append(" readonly");
        }
        if (isDisabled()) {
            sb.append(" disabled");
        }
        sb.append(" style='").append(getStyle()).append("'");

        // The configured width is kept so the onblur script can restore it.
        final String width = getAttribute("width") + "px";
        // In Internet Explorer only, pressing the mouse measures a hidden clone at automatic width
        // and widens the select when its options need more room than its current width. The open
        // flag stops this from running again until blur resets it.
        sb.append(" onmousedown='if(navigator.appName==\"Microsoft Internet Explorer\"){");
        sb.append("if (this.open) return; ");
        sb.append("this.open = true; ");
        sb.append("var width = $(this).getWidth(); ");
        sb.append("var clone = $(Element.clone(this, true)); ");
        sb.append("clone.hide(); ");
        sb.append("clone.style.width = \"auto\"; ");
        sb.append("$(this).insert({after: clone}); ");
        sb.append("var autoWidth = clone.getWidth(); ");
        sb.append("if (autoWidth > width) {");
        sb.append("this.style.width = \"auto\";");
        sb.append("}; ");
        sb.append("Element.remove(clone); ");
        sb.append("}'");

        sb.append(" onclick='").append(getScript("onclick")).append("'");
        // The validation call runs before any configured onchange script.
        sb.append(" onchange='").append(getValidationCall()).append(getScript("onchange")).append("'");
        sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
        sb.append(" onfocus='").append(getScript("onfocus")).append("'");
        sb.append(" onblur='if(navigator.appName==\"Microsoft Internet Explorer\"){this.open = false; this.style.width=\"")
                .append(width).append("\"};").append(getScript("onblur")).append("'");
        sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
        sb.append(" datatype='").append(getAttribute("datatype")).append("'");
        sb.append(" required='").append(getAttribute("required")).append("'");
        sb.append(">");
        drawOptions(sb, getValue(), getComboBoxContent());
        sb.append("</select>");
    }

    public void setComboBoxContent(final Entries comboBoxContent) {
        this.comboBoxContent = comboBoxContent;
    }

    public Entries getComboBoxContent() {
        final String fillmode = getAttribute("fillmode");
        // The database fill mode is matched case-insensitively and queried on every call; the
        // result is not stored in comboBoxContent.
        if (fillmode.equalsIgnoreCase("database")) {
            final Entries entries = getRuntimeContext().getDataManager().getComboBoxEntries(getAttribute("originalName"),
                    getSubtableView(), getRow());
            return entries;
        }
        return comboBoxContent;
    }

    /**
     * selectedValue must not be null, and the comparison is exact and case-sensitive. For entries
     * a and b with selected value "b", the output is "-" with class o2, "a" with o1, and "b" with
     * o2 marked selected; an empty selected value selects "-".
     */
    public static void drawOptions(final StringBuilder sb, final String selectedValue, final Entries comboBoxContent) {
        final String emptyOption = selectedValue.equals("") ? " selected " : "";
        final String cssClassEmpty = "class=\'o2\' ";
        sb.append("<option ").append(cssClassEmpty).append(emptyOption).append("value=''>-</option>\n");

        // The first real entry always gets o1, so after the empty option, which always uses o2,
        // the entries alternate.
        boolean cc = true;
        for (int i = 0; i < comboBoxContent.getCount(); ++i) {
            final String value = comboBoxContent.getValue(i);
            final String label = comboBoxContent.getLabel(i);

            final String selected = selectedValue.equals(value) ? " selected " : "";

            final String cssNo = cc ? "1" : "2";
            final String cssClass = "class='o" + cssNo + "' ";

            // Value and label are both escaped because they land inside a single-quoted attribute
            // and in element text.
            sb.append("<option ").append(cssClass).append(selected).append("value='").append(escape(value)).append("'>").append(
                    escape(label)).append("</option>\n");

            cc = !cc;
        }
    }

    /**
     * Returns null when no entry has this value, and the first matching label when values repeat.
     */
    public String getLabelForValue(final String value) {
        return getComboBoxContent().labelFor(value);
    }

    /**
     * labels.get(i) and values.get(i) form one entry. addEntry is the only mutator and adds to
     * both lists, so they stay the same length.
     */
    public static class Entries {
        private List<String> labels;
        private List<String> values;

        public Entries() {
            labels = new ArrayList<String>();
            values = new ArrayList<String>();
        }

        /**
         * size is only the initial capacity; both lists still start empty.
         */
        public Entries(final int size) {
            labels = new ArrayList<String>(size);
            values = new ArrayList<String>(size);
        }

        public void addEntry(final String value, final String label) {
            if ((label == null) || (value == null)) {
                throw new IllegalArgumentException();
            }
            labels.add(label);
            values.add(value);
        }

        public int getCount() {
            return labels.size();
        }

        public String getLabel(final int i) {
            return labels.get(i);
        }

        public String getValue(final int i) {
            return values.get(i);
        }

        /**
         * A null argument never matches, since addEntry never stores null values; the result is -1
         * when the value is absent.
         */
        public int indexOf(final String value) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        public String labelFor(final String value) {
            final int index = indexOf(value);
            if (index == -1) {
                return null;
            }
            return labels.get(index);
        }

    }

}
