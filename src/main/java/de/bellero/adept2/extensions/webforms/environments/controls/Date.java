/*
 * Marks a Textbox as a date or time input. It exposes the date and time patterns from the
 * control's attributes, treats blank ones as absent, and always reports a single line.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

/**
 * Date is a concrete Control class, which represents a single line input of a date, a time or
 * both. The patterns are given by the attributes "dateformat" and "timeformat" ("default" for the
 * locale's medium format); the DateManager formats and parses the values with them. It extends
 * {@link Textbox}.<br>
 *
 */
public class Date extends Textbox {

    /**
     * @return the date pattern, <code>null</code> if the control holds no date
     */
    public String getDatePattern() {
        return getPattern("dateformat");
    }

    /**
     * @return the time pattern, <code>null</code> if the control holds no time
     */
    public String getTimePattern() {
        return getPattern("timeformat");
    }

    private String getPattern(final String attributeName) {
        // The value is trimmed before the length check, so an attribute holding only spaces also
        // gives null.
        String pattern = getAttribute(attributeName).trim();
        return pattern.length() > 0 ? pattern : null;
    }

    /**
     * A date is always entered in a single line.
     */
    @Override
    public boolean isMultiline() {
        // Overrides Textbox so that this control never renders as a multi-line input.
        return false;
    }

}
