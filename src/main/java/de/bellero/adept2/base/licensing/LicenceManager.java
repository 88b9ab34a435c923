package de.bellero.adept2.base.licensing;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This interface describes the functionality that a licence manager must offer.
 */
@ProxyAllow
public interface LicenceManager extends ADEPT2Service {

	/*
	 * Time constants.
	 */

	/**
	 * The number of milliseconds each second typically comprises.
	 */
	public static final long SECOND = 1000;

	/**
	 * The number of {@link #SECOND milliseconds} each minute typically
	 * comprises.
	 */
	public static final long MINUTE = 60 * SECOND;

	/**
	 * The number of {@link #MINUTE milliseconds} each hour typically comprises.
	 */
	public static final long HOUR = 60 * MINUTE;

	/**
	 * The number of {@link #HOUR milliseconds} each day typically comprises.
	 */
	public static final long DAY = 24 * HOUR;

	/*
	 * Licencing constants.
	 */

	/** The number of days for which the number of transactions is tracked. */
	public static final int TRANSACTION_TRACKING_DAYS = 30;

	/**
	 * Do not allow system time to be shifted back by more than this amount.
	 */
	public static final long MAXIMUM_TIMESHIFT_ALLOWED = DAY - HOUR;

	/**
	 * {@link #MAXIMUM_TIMESHIFT_ALLOWED} as duration.
	 */
	public static final Duration MAXIMUM_ALLOWED_TIME_ADJUSTMENT = Duration.ofMillis(MAXIMUM_TIMESHIFT_ALLOWED);

	/** The UTC timezone. */
	public static final TimeZone UTC_TZ = TimeZone.getTimeZone("Etc/UTC");

	/** The default locale used for many things. */
	public static final Locale DEF_LOCALE = Locale.ENGLISH;

	/** The prefix of the log file entries for an exceeded known user limit. */
	public static final String VIOLATION_KNOWN_USER_LIMIT_START = "KnownUserLimitViolationStart";

	/** The prefix of the log file entries for a known user limit coming back
	 * into space. */
	public static final String VIOLATION_KNOWN_USER_LIMIT_END = "KnownUserLimitViolationEnd";

	/** The prefix of the log file entries for an exceeded in-use user limit. */
	public static final String VIOLATION_USING_USER_LIMIT_START = "UsingUserLimitViolationStart";

	/** The prefix of the log file entries for an in-use user limit coming back
	 * into space. */
	public static final String VIOLATION_USING_USER_LIMIT_END = "UsingUserLimitViolationEnd";

	/** The prefix of the log file entries for an exceeded transaction limit. */
	public static final String VIOLATION_TRANSACTION_LIMIT = "TransactionViolation";

	/** The prefix of the log file entries for an incoherent system time. */
	public static final String VIOLATION_TIME_INCONSISTENCY = "TimeInconsistency";

	/**
	 * Retrieve basic information about the system's licence, this server's
	 * status and additional information, such as usage restrictions imposed by
	 * this server.
	 * 
	 * @param sessionToken
	 *            The session token of the caller.
	 * 
	 * @return The global licence information.
	 */
	public LicenceInformation getLicenceInformation(SessionToken sessionToken);

	/**
	 * Returns the global licence information without a session (licence model since the session-less variant).
	 * 
	 * @return The global licence information.
	 */
	public LicenceInformation getLicenceInformation();

	/**
	 * @return The symbolic name of the release that the licences of this licence manager must be issued for.
	 */
	public String getSymbolicReleaseName();

	/**
	 * Logs a violation of the licence agreement.
	 * 
	 * @param sessionToken
	 *            The session token of the caller.
	 * 
	 * @param type
	 *            The type of violation. It must be one of the available
	 *            {@link LicenceManager} type constants ({@code VIOLATION_*}).
	 * @param value
	 *            The value associated with the violation.
	 * @return true, if the violation is allowed to occur and is thus logged to
	 *         a file; false if an exception should be thrown.
	 */
	public boolean logViolation(SessionToken sessionToken, String type,
			long value);

	/**
	 * Calculates the last midnight UTC before the given date/time value,
	 * interpreted as milliseconds since the epoch, expressed as milliseconds
	 * since the epoch.
	 * 
	 * @param tsm
	 *            The date/time, given as milliseconds since the epoch.
	 * 
	 * @return The latest midnight UTC before {@code tsm}, represented as
	 *         milliseconds since the epoch (i.e. 00:00:00 UTC, 1.1.1970).
	 */
	public long getUTCMidnight(long tsm);

	/**
	 * Set the one service that shall be shut down upon detection of a violation
	 * of the licence information or time monitoring. Only one service at a time
	 * can be set, the service to shut down must thus also be a single point of
	 * failure. Calling this method more than once will just replace the current
	 * service with the given new one.
	 * 
	 * @param sessionToken
	 *            The session token of the calling service.
	 * 
	 * @param shutdownService
	 *            The service to shut down upon a violation.
	 */
	public void setViolationShutdown(SessionToken sessionToken, ADEPT2Service shutdownService);

}
