// Stand-in for the MRZ parser library (com.innovatrics.mrz), which Maven Central does not serve: reads ICAO 9303 machine readable zones.
package com.innovatrics.mrz.types;

/**
 * A date of a machine readable zone, YYMMDD with a two-digit year.
 */
public class MrzDate
{
	private final int year;
	private final int month;
	private final int day;

	public MrzDate(int year, int month, int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** @return The two-digit year, 0 to 99. */
	public int getYear()
	{
		return year;
	}

	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	/** @return Whether month and day can be a calendar date (February with 29 days). */
	public boolean isDateValid()
	{
		int[] days = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		return month >= 1 && month <= 12 && day >= 1 && day <= days[month - 1];
	}

	/** @return The date as YYMMDD. */
	public String toMrz()
	{
		return String.format("%02d%02d%02d", year, month, day);
	}

	@Override
	public String toString()
	{
		return toMrz();
	}
}
