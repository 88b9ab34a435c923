package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.StringTools;

import java.util.Locale;

/**
 * An enumeration of priority constants for the email priority, where "1" is the highest
 * priority and "5" the lowest.
 */
public enum EmailPriority {

    /**
     * Very high priority for emails (value 1)
     */
    VERY_HIGH(1, "very high"),

    /**
     * High priority for emails (value 2)
     */
    HIGH(2, "high"),

    /**
     * Normal priority of emails (value 3)
     */
    NORMAL(3, "normal"),

    /**
     * Low priority for emails (value 4)
     */
    LOW(4, "low"),

    /**
     * Very low priority for emails (value 5)
     */
    VERY_LOW(5, "very low");

    private final int    intValue;

    private final String stringValue;

    // ****************************
    // --- Constructors

    /**
     * Constructs a new constant of this enumeration.
     * 
     * @param intValue    the integer value representing the size of the priority
     * @param stringValue the textual representation of the priority
     */
    private EmailPriority(int intValue, String stringValue) {
        this.intValue = intValue;
        this.stringValue = stringValue;
    }

    // ****************************
    // --- Methods

    /**
     * Returns the associated integer value for this priority.
     * 
     * @return the associated integer value for this priority
     */
    public int value() {
        return intValue;
    }

    protected String getStringValue() {
        return stringValue;
    }

    /**
     * Returns the EmailPriority associated with the given value.
     * 
     * @param intValue the integer value for which the constant of this enumeration should be
     *                 returned
     * 
     * @return the EmailPriority associated with the given value
     */
    public static EmailPriority valueOf(int intValue) {
        // A linear scan over five constants, matching the numeric value rather than the ordinal.
        EmailPriority ret = null;

        for (EmailPriority prio : EmailPriority.values()) {
            if (prio.value() == intValue) {
                ret = prio;
                break;
            }
        }

        if (ret == null) {
            // %,d groups digits by the default locale, so 1000 may appear as "1,000".
            String msg = " Only values between 1 and 5 are valid for email priority." + " Current value is %,d.";

            msg = String.format(msg, intValue);

            throw new IllegalArgumentException(msg);
        }

        return ret;
    }

    /**
     * Not to be confused with the inherited valueOf(String), which expects constant names. This
     * matches the texts, ignoring case, with a single space, as in "Very High".
     */
    public static EmailPriority from(String stringValue) {
        EmailPriority ret = null;

        if (StringTools.hasValue(stringValue)) {
            // Lowercasing uses an English locale so the result does not depend on the default
            // locale.
            stringValue = stringValue.toLowerCase(Locale.ENGLISH);

            for (EmailPriority prio : EmailPriority.values()) {
                if (prio.getStringValue().equals(stringValue)) {
                    ret = prio;
                    break;
                }
            }
        }

        // Null or empty input also ends up here, so this method never returns null.
        if (ret == null) {
            String msg = " Only one of '%1$s', '%2$s', '%3$s', '%4$s', or '%5$s'"
                    + " are valid but not '%6$s'.";

            msg = String.format(msg,
                    VERY_HIGH.getStringValue(), HIGH.getStringValue(), NORMAL.getStringValue(), LOW.getStringValue(), VERY_LOW.getStringValue(),
                    stringValue);

            throw new IllegalArgumentException(msg);
        }

        return ret;
    }
}
