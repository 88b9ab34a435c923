package de.bellero.adept2.ui.loggerview.views;

import de.bellero.adept2.ui.loggerview.Images;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class LoggerViewLabelProvider extends LabelProvider implements ITableLabelProvider {

	/*
	 * colum + order 1 MESSAGE
	 * 
	 * 2 LOGGER NAME
	 * 
	 * 3 TIMESTAMP
	 * 
	 * 4 SEVERITY
	 */

	/**
	 * <p>
	 * {@value}
	 * </p>
	 */
	public static final String DATE_FORMAT = "HH:mm:ss.SSS";

	/**
	 * SimpleDateFormat is not thread-safe, so this shared formatter limits a provider instance to
	 * one thread at a time.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
	 * int)
	 */
	@Override
	public String getColumnText(Object element, int columnIndex) {
		LogRecord record = (LogRecord) element;
		switch (columnIndex) {
		case 0: // message

			return record.getMessage();
		case 1: // name

			return record.getLoggerName();
		case 2: // time

			// Shows only the time of day in the default time zone: 123 ms past 13:05:09 gives
			// "13:05:09.123", and 5 ms gives "13:05:09.005".
			return dateFormatter.format(new Date(record.getMillis()));
		case 3: // level

			return record.getLevel().toString();
		}
		// Columns beyond the four shown above get empty text.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object
	 * , int)
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// Only the message column carries a severity icon.
		if (columnIndex == 0) {
			LogRecord record = (LogRecord) element;
			Level level = record.getLevel();
			return getImage(level);
		}
		return null;
	}

	private Image getImage(Level level) {
		if (level.equals(Level.SEVERE))
			return Images.getImage("/images/error_obj.gif");
		else if (level.equals(Level.WARNING))
			return Images.getImage("/images/warning_obj.gif");
		else if (level.equals(Level.INFO))
			return Images.getImage("/images/info_obj.gif");
		else
			return null;
	}
}
