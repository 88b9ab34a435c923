/*
 * Adds the regional holidays to the inherited national set. The constructor puts two fixed dates,
 * January 6 and November 1, into the inherited fixedHolidays map. getFloatingHolidays adds, for
 * each requested year, a day 60 days after Easter Sunday to the inherited floating holidays.
 */
package nl.pelnemex;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Map;

/** Provides public holidays in Baden-Württemberg (germany).
 */
public class LocalPublicHolidays_de_DE_BW extends LocalPublicHolidays_de_DE {

	public LocalPublicHolidays_de_DE_BW() {
		// The parent must fill its national dates first, so these puts add to them.
		super();
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.JANUARY,6), "Heilige Drei Könige" );
		fixedHolidays.put( new CalendarTools.DayOfYear(Calendar.NOVEMBER,1), "Allerheiligen" );
	}

	@Override
	protected Map<Calendar, String> getFloatingHolidays( Calendar year ) {
		Map<Calendar, String> ret = super.getFloatingHolidays(year);
		// If Easter Sunday falls on 31 March, 60 days later is 30 May.
		ret.put( CalendarTools.addDays(CalendarTools.getEasterSunday(year), 60), "Fronleichnam" );
		return ret;
	}

}
