/*
 * Converts between the text of form controls and typed values (booleans, integers, floating-point
 * numbers, dates, URIs), using the agent's locale and the per-control date formats of the date
 * manager. Each parse method tries a sequence of formats and returns the first success, or null
 * when all fail, except parseBoolean, which always yields a value.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

public class ValueConverter {

	private final RuntimeContext rc;

	public ValueConverter(RuntimeContext rc) {
		this.rc = rc;
	}

	public String formatBoolean(String controlName, boolean value) {
		return Boolean.toString(value);
	}
	
	public Boolean parseBoolean(String controlName, String controlValue) { 
		Boolean value;

		// Values other than true/1 or false/0 count as true when non-empty, so "yes" gives true
		// and "" gives false.
		if (controlValue.equalsIgnoreCase("true") || controlValue.equals("1")) {
			value = true;
		} else if (controlValue.equalsIgnoreCase("false") || controlValue.equals("0")) {
			value = false;
		} else {
			value = controlValue.length() > 0;
		}

		return value;
	}
	
	public String formatInteger(String controlName, long value) {
		NumberFormat nf = NumberFormat.getIntegerInstance(this.rc.getAgent().getLocale());
		// Grouping is off, so 1234567 is formatted as "1234567" without separators.
		nf.setGroupingUsed(false);
		
		return nf.format(value);
	}
	
	public Long parseInteger(String controlName, String controlValue) {
		Long value = null;

		try {
			NumberFormat nf = NumberFormat.getIntegerInstance(this.rc.getAgent().getLocale());
			// Parsing tries the agent's locale, then US, then Long.valueOf; NumberFormat accepts a
			// leading number and ignores the rest, so "12abc" gives 12, and an integer instance
			// stops at the decimal separator, so "3.7" gives 3 in US.
			value = nf.parse(controlValue).longValue();
		} catch (ParseException ex) {
		}
		if (value == null)
			try {
				NumberFormat nf;
				nf = NumberFormat.getIntegerInstance(Locale.US);
				value = nf.parse(controlValue).longValue();
			} catch (ParseException ex) {
			}
		if (value == null)
			try {
				value = Long.valueOf(controlValue);
			} catch (NumberFormatException ex) {
			}

		return value;
	}
	
	public String formatFloat(String controlName, double value) {
		NumberFormat nf = NumberFormat.getInstance(this.rc.getAgent().getLocale());
		nf.setGroupingUsed(false);
		
		return nf.format(value);
	}
	
	public Double parseFloat(String controlName, String controlValue) {
		Double value = null;

		try {
			// Double.valueOf comes first, so "1.5" is 1.5 in any locale; "1,5" fails it and then
			// parses as 1.5 under a locale with comma decimals such as German.
			value = Double.valueOf(controlValue);
		} catch (NumberFormatException ex) {
		}
		if (value == null)
			try {
				NumberFormat nf = NumberFormat.getInstance(this.rc.getAgent().getLocale());
				value = nf.parse(controlValue).doubleValue();
			} catch (ParseException ex) {
			}
		if (value == null)
			try {
				NumberFormat nf = NumberFormat.getInstance(Locale.US);
				value = nf.parse(controlValue).doubleValue();
			} catch (ParseException ex) {
			}

		return value;
	}
	
	public String formatDate(String controlName, Date value) {
		DateFormat df = this.rc.getDateManager().getDateFormat(controlName);
		return df.format(value);
	}

	public Date parseDate(String controlName, String controlValue) {
		DateFormat df = this.rc.getDateManager().getDateFormat(controlName);
		Control control = this.rc.getControlManager().getControl(controlName);
		boolean useDate, useTime;
		// Only a Date control decides from its patterns whether date and time are used; any other
		// control is treated as date only.
		if (control instanceof de.bellero.adept2.extensions.webforms.environments.controls.Date) {
			de.bellero.adept2.extensions.webforms.environments.controls.Date dateControl;
			dateControl = (de.bellero.adept2.extensions.webforms.environments.controls.Date) control;
			useDate = dateControl.getDatePattern() != null;
			useTime = dateControl.getTimePattern() != null;
		} else {
			useDate = true;
			useTime = false;
		}
		boolean dateOnly = !useTime;

		// Parsing tries the control's own format, then the agent locale's SHORT style for the
		// parts in use, then yyyy-MM-dd.
		Date value = tryParseDate(controlValue, df, dateOnly);
		if (value == null) {
			Locale locale = this.rc.getAgent().getLocale();
			DateFormat localeDf;
			if (useDate && useTime) {
				localeDf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
			} else if (useTime) {
				localeDf = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
			} else {
				localeDf = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			}
			value = tryParseDate(controlValue, localeDf, dateOnly);
		}
		if (value == null) {
			df = new SimpleDateFormat("yyyy-MM-dd");
			value = tryParseDate(controlValue, df, dateOnly);
		}

		// The UTC rendering is built only when FINE logging is on.
		if (this.rc.getLogger().isLoggable(Level.FINE)) {
			String utcString = "";
			if (value != null) {
				DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
				utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				utcString = utcFormat.format(value);
			}
			String msg = String.format("Result: %s: controlValue=%s, parsed date=%s, UTC=%s, dateOnly=%s", controlName,
					controlValue, value, utcString, dateOnly);
			this.rc.getLogger().fine(msg);
		}

		return value;
	}

	private Date tryParseDate(String controlValue, DateFormat df, boolean dateOnly) {
		if (dateOnly) {
			// Date-only values are parsed in UTC on a copy, so the result is midnight UTC of that
			// day and the formatter passed in keeps its own time zone.
			df = (DateFormat) df.clone();
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		try {
			return df.parse(controlValue);
		} catch (ParseException ex) {
			return null;
		}
	}

	public URI parseURI(String controlName, String controlValue) {
		try {
			return new URI(controlValue);
		} catch (URISyntaxException ex) {
			return null;
		}
	}
}
