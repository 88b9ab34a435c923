/*
 * Holds a date format per control and the dates supplied for input parameters, and turns them into
 * display text. setDateFormat builds and stores each control's format from its patterns in the
 * agent's locale, and setInputDate records dates by input parameter name. getDateValue finds a
 * control's input parameter through the DataManager, looks up the stored date and formats it with
 * the control's format. Formats must be set before values are read, or the locale's medium date
 * format is used.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.StringTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

public class DateManager {

	private final Map<String, DateFormat> dateFormats;
	private final Map<String, Boolean> calendarFormats;
	/**
	 * Keyed by input parameter name, not control name; it holds dates, not formats.
	 */
	private Map<String, Date> inputDateFormats;

	private final RuntimeContext rc;

	public DateManager( RuntimeContext rc ) {
		this.rc = rc;
		dateFormats = new HashMap<>();
		calendarFormats = new HashMap<>();
		inputDateFormats = new HashMap<>();
	}

	/**
	 * Controls without a stored format get a new medium-length date format in the agent's locale
	 * on each call.
	 */
	public DateFormat getDateFormat( String controlName ) {
		if (dateFormats.containsKey( controlName )) {
			return dateFormats.get( controlName );
		}
		else {
			return DateFormat.getDateInstance( DateFormat.MEDIUM, rc.getAgent().getLocale() );
		}
	}

	/**
	 * Both patterns must be non-null; an empty string means that part is not shown. "default" in
	 * either pattern switches to the locale's medium formats for the parts that are present. So
	 * "default" with "HH:mm" gives the default date-time format, and the custom time pattern is
	 * ignored.
	 */
	public void setDateFormat( String controlName, String datePattern, String timePattern,
			Boolean calendar ) {

		boolean useDate = false;
		boolean useTime = false;
		boolean useDefault = false;

		if (datePattern.length() > 0) {
			useDate = true;
			if (datePattern.equalsIgnoreCase( "default" )) {
				useDefault = true;
			}
		}
		if (timePattern.length() > 0) {
			useTime = true;
			if (timePattern.equalsIgnoreCase( "default" )) {
				useDefault = true;
			}
		}

		Locale locale = rc.getAgent().getLocale();
		DateFormat dateFormat;
		if ( useDefault || ( ! useDate && ! useTime ) ) {
			if ( useDate && useTime ) {
				dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
			}
			else if ( useTime ) {
				dateFormat = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
			}
			else {
				dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
			}
		}
		else if ( useDate && useTime ) {
			// Custom patterns are joined with a space, so "dd.MM.yyyy" and "HH:mm" give
			// "dd.MM.yyyy HH:mm".
			dateFormat = new SimpleDateFormat( datePattern + " " + timePattern, locale );
		}
		else if ( useTime ) {
			dateFormat = new SimpleDateFormat( timePattern, locale );
		}
		else { // useDate
			dateFormat = new SimpleDateFormat( datePattern, locale );
		}

		dateFormats.put( controlName, dateFormat );
		calendarFormats.put( controlName, calendar );
	}

	public void setInputDate( String inputFieldName, Date date ) {
		inputDateFormats.put( inputFieldName, date );
	}

	/**
	 * Returns an empty string when the control has no input parameter or no date was stored for
	 * it.
	 */
	public String getDateValue( String controlName ) {
		String value = "";

		String inputParameter = rc.getDataManager().getInputParameterOfControl( controlName );
		if ( StringTools.hasValue( inputParameter ) && inputDateFormats.containsKey( inputParameter ) ) {
			Date inputDate = inputDateFormats.get( inputParameter );
			DateFormat df = getDateFormat(controlName);
			value = df.format(inputDate);

			if (rc.getLogger().isLoggable( Level.FINE )) {
				boolean dateOnly = false;
				Control control = rc.getControlManager().getControl( controlName );
				if (control.getDataType() == ProcessConstants.AdeptDataType.DATE
						&& control instanceof de.bellero.adept2.extensions.webforms.environments.controls.Date) {
					de.bellero.adept2.extensions.webforms.environments.controls.Date dateControl = (de.bellero.adept2.extensions.webforms.environments.controls.Date) control;
					dateOnly = StringTools.hasValue( dateControl.getTimePattern() );
				}
				String utcDate = "";
				// The same instant is also logged in UTC, next to the locally formatted value.
				SimpleDateFormat utcFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS zzz" );
				utcFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
				utcDate = utcFormat.format( inputDate );

				String msg = String.format( "DateManager::getDateValue %s=%s, UTC=%s, dateOnly=%s", controlName, value, utcDate, dateOnly );
				rc.getLogger().fine(msg);
			}
		}

		return value;
	}
}
