package de.bellero.adept2.model.resourcemodel;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalQueries;

/**
 * Tools dealing with the representation for timestamps and timespans in the ADEPT Resource Model and other related
 * things.
 */
public class ResModelTools {

    /**
     * Creates the canonical string representation for the given {@link ZonedDateTime}.
     *
     * @param dateTime The {@code ZonedDateTime} to convert. Must not be null.
     * @return The canonical string representation for the given {@link ZonedDateTime}.
     */
    public static String dateTimeToString(ZonedDateTime dateTime) {
        // Only the offset is written, never a region ID, so parseDateTime reads the result back
        // with a fixed offset rather than a named zone.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dateTime);
    }


    /**
     * Converts a {@link TemporalAmount} into its canonical String representation.
     *
     * @param amount The {@code TemporalAmount} to convert.
     * @return The String representation for the given {@link TemporalAmount}.
     */
    public static String timeAmountToString(TemporalAmount amount) {
        // Duration.toString gives forms like "PT1H30M" and Period.toString forms like "P1Y2M3D";
        // parseTimeAmount accepts both.
        return amount.toString();
    }


    /**
     * Parses the given string as ISO-8601 {@code ZonedDateTime}. If the input is not further specified in
     * the time zone, UTC will be the applied default.
     *
     * @param dateTime The string to parse, must not be null.
     * @return The parsed {@code ZonedDateTime}. Never null.
     *
     * @throws DateTimeParseException If the string does not contain a valid {@code ZonedDateTime}.
     */
    public static ZonedDateTime parseDateTime(String dateTime) {
        final TemporalAccessor tempAcc = DateTimeFormatter.ISO_DATE_TIME.parse(dateTime);

        final ZonedDateTime ret;
        // ISO_DATE_TIME also accepts input without an offset or zone. The zone query then yields
        // null and ZonedDateTime.from would throw, so the local date-time is pinned to UTC
        // instead.
        if (tempAcc.query(TemporalQueries.zone()) == null) {
            ret = ZonedDateTime.of(LocalDateTime.from(tempAcc), ZoneOffset.UTC);
        } else {
            ret = ZonedDateTime.from(tempAcc);
        }

        return ret;
    }


    /**
     * Parse the given {@code String} as an {@code ISO-8601} representation of a {@link TemporalAmount}.
     *
     * @param period The string to parse, must not be null.
     * @return The {@link TemporalAmount} represented by this period.
     * @implSpec This implementation first tries to parse the {@code String} as {@link Duration}. If that fails,
     *    it tries to parse it as {@link Period}. If that also fails, the given String has not a valid time amount
     *    representation.
     */
    public static TemporalAmount parseTimeAmount(String period) {
        TemporalAmount ret;
        try {
            // Duration is tried first, and Duration.parse also accepts day-only strings: "P2D"
            // becomes a Duration of 48 hours and never reaches Period.
            ret = Duration.parse(period);
        } catch (DateTimeParseException e) { // not a valid Duration
            // Reached for year, month or week forms such as "P1Y2M" or "P3W". A failure here is
            // not caught and reaches the caller.
            ret = Period.parse(period);  // Throws DateTimeParseException if not possible.
        }
        return ret;
    }
}
