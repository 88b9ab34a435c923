/*
 * Fetches the PublicHolidays object stored in the BelleRoBundle resource bundle under its class's
 * canonical name for a locale, then asks it about single dates. The locale variant BW adds that
 * region's holidays, so the same calls give different answers for de_DE_BW and for plain de_DE.
 */
package nl.pelnemex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Public holidays looked up through the bundle for the locale: fixed ones, those that float with Easter, regional
 * ones, and the working days between them.
 */
class PublicHolidaysBundleTest
{
	static PublicHolidays holidays(Locale locale)
	{
		// getObject also searches the parent bundles, so a locale without an entry of its own
		// falls back along ResourceBundle's candidate chain.
		return (PublicHolidays) ResourceBundle.getBundle("de.bellero.adept2.util.i18n.BelleRoBundle", locale)
				.getObject(PublicHolidays.class.getCanonicalName());
	}

	static Calendar day(int year, int month, int date)
	{
		return new GregorianCalendar(year, month, date, 10, 0);
	}

	static int[] days(Calendar[] cals)
	{
		// Keeps only the day of the month, so a month's holidays compare as plain numbers.
		return Arrays.stream(cals).mapToInt(c -> c.get(Calendar.DAY_OF_MONTH)).toArray();
	}

	@Test
	void holidaysOfTheRegionFollowEaster()
	{
		PublicHolidays bw = holidays(new Locale("de", "DE", "BW"));
		// Easter 2024 is on 31 March
		assertEquals("Karfreitag", bw.getPublicHolidayName(day(2024, Calendar.MARCH, 29)));
		// 1 April is Easter Monday, one day after Easter, so it floats; Corpus Christi below is
		// Easter plus 60 days, and 31 March plus 60 days is 30 May.
		assertTrue(bw.isFloatingHoliday(day(2024, Calendar.APRIL, 1)));
		assertEquals("Fronleichnam", bw.getPublicHolidayName(day(2024, Calendar.MAY, 30)));
		assertEquals("Allerheiligen", bw.getPublicHolidayName(day(2024, Calendar.NOVEMBER, 1)));
		// All Saints' Day is fixed to 1 November, so it does not float.
		assertFalse(bw.isFloatingHoliday(day(2024, Calendar.NOVEMBER, 1)));
		// May 2024: Labour Day, Ascension (9), Whit Sunday and Monday (19, 20), Corpus Christi (30)
		assertArrayEquals(new int[] { 1, 9, 19, 20, 30 }, days(bw.getPublicHolidaysForMonth(day(2024, Calendar.MAY, 15))));
		// Any day of a year stands for the whole year: 14 holidays in 2024 with the region.
		assertEquals(14, bw.getPublicHolidaysForYear(day(2024, Calendar.JULY, 1)).length);
		// Easter 2025 is on 20 April, 2038 on 25 April
		assertTrue(bw.isPublicHoliday(day(2025, Calendar.APRIL, 21)));
		assertFalse(bw.isPublicHoliday(day(2024, Calendar.APRIL, 21)));
		assertTrue(bw.isPublicHoliday(day(2038, Calendar.APRIL, 25)));

		// working days: a plain Tuesday, not Whit Monday, not a Saturday
		assertTrue(bw.isWorkingDay(day(2024, Calendar.MAY, 21)));
		assertFalse(bw.isWorkingDay(day(2024, Calendar.MAY, 20)));
		assertFalse(bw.isWorkingDay(day(2024, Calendar.MAY, 18)));
	}

	@Test
	void countryWithoutTheRegionsHolidays()
	{
		PublicHolidays de = holidays(Locale.GERMANY);
		// Corpus Christi is regional, so without the variant that date has no holiday name and
		// null comes back.
		assertNull(de.getPublicHolidayName(day(2024, Calendar.MAY, 30)));
		assertEquals("Tag der deutschen Einheit", de.getPublicHolidayName(day(2024, Calendar.OCTOBER, 3)));
		// Three fewer than the region's 14 in the same year.
		assertEquals(11, de.getPublicHolidaysForYear(day(2024, Calendar.JULY, 1)).length);
	}
}
