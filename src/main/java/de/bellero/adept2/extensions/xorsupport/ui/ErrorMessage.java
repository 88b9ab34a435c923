package de.bellero.adept2.extensions.xorsupport.ui;

/**
 * Simple solution for displaying a list of messages on a wizard page. The
 * message that is displayed is inferred from error severity and timestamp.
 * 
 */
public class ErrorMessage implements Comparable<ErrorMessage> {

	/** Allows to distinguish the severity of the message to be displayed. */
	public static final int SEVERITY_INFO = -5;

	/** Allows to distinguish the severity of the message to be displayed. */
	public static final int SEVERITY_WARNING = 5;

	/** Allows to distinguish the severity of the message to be displayed. */
	public static final int SEVERITY_ERROR = 15;

	/**
	 * The severity of this message. This is a predefined constant value. The
	 * higher the more severe.
	 */
	public int severity;

	/**
	 * This is the owner of the message. It allows to remove all messages of an
	 * owner at once.
	 */
	public Object owner;

	/** This is the message text. */
	public String message;

	/**
	 * This is the timestamp. Together with error severity, these elements are
	 * used to select the message with the highest priority that will be
	 * displayed on the page.
	 */
	public long timestamp;

	/**
	 * The order is reversed so that the head of a PriorityQueue is the most severe and newest
	 * message. For example, ERROR (15) sorts before WARNING (5), and for equal severity a later
	 * timestamp sorts first.
	 */
	@Override
	public int compareTo(ErrorMessage o) {
		if (severity == o.severity) {
			if (timestamp < o.timestamp) {
				return 1;
			} else if (timestamp > o.timestamp) {
				return -1;
			} else {
				return 0;
			}
		} else if (severity < o.severity) {
			return 1;
		} else {
			return -1;
		}
	}

	public ErrorMessage(Object owner, String message, int severity) {
		this.owner = owner;
		this.message = message;
		this.severity = severity;
		// The timestamp is in milliseconds. Two messages of the same severity created in the same
		// millisecond compare as equal, and their relative order is unspecified.
		this.timestamp = System.currentTimeMillis();
	}
}
