/*
 * Supplies German nationwide public holidays to the base class. Fixed dates are built once in the
 * constructor, and the same map is returned on every call. Easter-dependent dates are computed
 * afresh for each requested year.
 */
package nl.pelnemex;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Provides public holidays in germany.
 */
public class LocalPublicHolidays_de_DE extends LocalPublicHolidays {

	protected Map<CalendarTools.DayOfYear, String> fixedHolidays;

	public LocalPublicHolidays_de_DE() {
		fixedHolidays = new HashMap<CalendarTools.DayOfYear, String>(12);
		// Months use Calendar's zero-based constants, so JANUARY is 0.
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.JANUARY,1), "Neujahr" );
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.MAY,1), "Maifeiertag" );
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.OCTOBER,3), "Tag der deutschen Einheit" );
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.DECEMBER,25), "1. Weihnachtstag" );
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.DECEMBER,26), "2. Weihnachtstag" );
	}

	@Override
	protected Map<CalendarTools.DayOfYear, String> getFixedHolidays() {
		return fixedHolidays;
	}

	@Override
	protected Map<Calendar, String> getFloatingHolidays( Calendar year ) {
		Map<Calendar, String> ret = new HashMap<Calendar, String>( 20 );

		Calendar easterSunday = CalendarTools.getEasterSunday(year);
		ret.put( CalendarTools.addDays(easterSunday, -2), "Karfreitag" );
		ret.put( easterSunday, "Ostersonntag" );
		ret.put( CalendarTools.addDays(easterSunday, 1), "Ostermontag" );
		// Offsets count from Easter Sunday; for example, Easter on April 20 puts this on May 29
		// and Pentecost, at plus 49 days, on June 8.
		ret.put( CalendarTools.addDays(easterSunday, 39), "Christi Himmelfahrt" );
		ret.put( CalendarTools.addDays(easterSunday, 49), "Pfingstsonntag" );
		ret.put( CalendarTools.addDays(easterSunday, 50), "Pfingstmontag" );

		return ret;
	}

}
