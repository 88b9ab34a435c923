/*
 * Sends one email directly over SMTP with EmailToolkit. To, subject and body come from string
 * input parameters; sender, server, credentials and TLS/SSL flags come from the activity
 * configuration. init reads the retry count and wait time, and run reads the inputs, checks the
 * sender and calls sendViaToolkit, which gathers the SMTP settings and attachments. When sending
 * throws an EmailException that EmailToolkit.checkException accepts and retries remain, run saves
 * the decremented count, sets savepoint "1" and suspends, and initResume restores that count on
 * resume. Other send failures go to handleException, which writes an "Error" output parameter or
 * fails the activity.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.mail.EmailAttachment;
import de.bellero.adept2.base.mail.EmailToolkit;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.mail.EmailException;

/**
 * Send an email using the sender address, SMTP-hostname, port, username and
 * password provided in the activity config.
 */
public class SimpleMailExecutionEnvironment extends ExecutionEnvironment {

	/**
	 * Deprecated lower-case keys, each read only when the matching MailTools key yields null. An
	 * empty value under the new key does not trigger the fallback.
	 */
	@Deprecated
	private static final String CFG_FROM = "from";
	@Deprecated
	private static final String CFG_HOSTNAME = "hostname";
	@Deprecated
	private static final String CFG_SMTPPORT = "smtpport";
	@Deprecated
	private static final String CFG_USERNAME = "username";
	@Deprecated
	private static final String CFG_PASSWORD = "password";

	/**
	 * Remaining retries, saved as a single byte of application state when suspending.
	 */
	private byte retries;
	private long retrySleepTime;

	/**
	 * Default {@link ExecutionEnvironment} constructor.
	 */
	public SimpleMailExecutionEnvironment(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);

		Long confRetries = this.activityInstance.getConfiguration().getInteger(MailTools.CONF_MAIL_RETRIES);

		if (confRetries == null) {
			this.retries = 3;
		} else {
			// byteValue keeps the low eight bits, so 300 becomes 44 and 200 becomes -56. A
			// negative count fails the retries > 0 test in run, so no retry happens.
			this.retries = confRetries.byteValue();
		}

		Long confSleepTime = this.activityInstance.getConfiguration().getInteger(MailTools.CONF_MAIL_RETRY_WAIT_TIME);

		if (confSleepTime == null) {
			// Without configuration the wait passed to applicationSuspended is 300000 (5 * 60 *
			// 1000).
			this.retrySleepTime = 5 * 60 * 1000;
		} else {
			this.retrySleepTime = confSleepTime.longValue();
		}
	}

	@Override
	public void initResume(String savePointID, SessionContext sessionContext) {
		super.initResume(savePointID, sessionContext);
		init(sessionContext);

		// Called after init so that the configured count is replaced by the one saved in run. With
		// MailErrorRetries 3, three suspensions save 2, 1 and 0, and a fourth retryable failure
		// then reaches handleException.
		this.retries = sessionContext.getRuntimeEnvironment().getApplicationState("1")[0];
	}

	@Override
	public void run() {

		DataContext dataContext = sessionContext.getDataContext();
		// identifier tracks which parameter is being read, so each error message below names the
		// one that failed.
		String identifier = "to";
		String to, subject, body;

		try {

			to = dataContext.retrieveStringParameterValue(identifier);
			identifier = "subject";
			subject = dataContext.retrieveStringParameterValue(identifier);
			identifier = "body";
			body = dataContext.retrieveStringParameterValue(identifier);

		} catch (InvalidDataTypeException e) {

			String errorMessage = new StringBuilder("Could not read the input parameter '").append(identifier)
					.append("', because the ").append("parameter type is not the expected one!").toString();

			throw new ApplicationEnvironmentException(errorMessage, -401001L, e);

		} catch (NoSuchParameterException e) {

			String errorMessage = new StringBuilder("Could not read the input parameter '").append(identifier)
					.append("' from the data ").append("context, because there is no input parameter '")
					.append(identifier).append("' registered!").toString();

			throw new ApplicationEnvironmentException(errorMessage, -401000L, e);
		}

		try {

			Configuration conf = this.activityInstance.getConfiguration();

			String from = conf.getString(MailTools.CONF_MAIL_FROM);
			if (from == null) {
				from = conf.getString(CFG_FROM);
			}

			// ApplicationEnvironmentException is not an EmailException. A missing sender, like a
			// missing hostname in sendViaToolkit, therefore escapes the catch below and is never
			// retried.
			if (from == null || from.length() < 1) {
				throw new ApplicationEnvironmentException("The sender of the email must be set!",
						-1L);
			}

			sendViaToolkit(from, to, subject, body);

		} catch (EmailException e) {

			// Only failures that checkException accepts are retried. The return skips
			// applicationClosed.
			if (this.retries > 0 && EmailToolkit.checkException(e)) {

				// Pre-decrement: with retries at 3 the stored byte is 2, which initResume reads
				// back at index 0.
				this.sessionContext.getRuntimeEnvironment().setApplicationState(new byte[] { --this.retries });
				this.sessionContext.getRuntimeEnvironment().setSavepoint("1", false);
				this.sessionContext.getRuntimeEnvironment().applicationSuspended(this.retrySleepTime);
				return;
			}

			// This path covers failures that cannot be retried and those with no retries left.
			// When handleException stores the message instead of throwing, run falls through and
			// closes normally.
			handleException(e);
		}

		// Closing the Environment.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	private void sendViaToolkit(String from, String to, String subject, String body) throws EmailException {

		Configuration conf = this.activityInstance.getConfiguration();

		String hostname = conf.getString(MailTools.CONF_MAIL_SMTP_HOSTNAME);
		if (hostname == null) {
			hostname = conf.getString(CFG_HOSTNAME);
		}

		if (hostname == null || hostname.length() < 1) {
			throw new ApplicationEnvironmentException("The smtp hostname must be set to send emails!",
					-1L);
		}

		// The port stays 0 when neither key is set. intValue keeps only the low 32 bits of a
		// larger configured value.
		int smtpport = 0;
		Long port = conf.getInteger(MailTools.CONF_MAIL_SMTP_PORT);
		if (port == null) {
			port = conf.getInteger(CFG_SMTPPORT);
		}

		if (port != null) {
			smtpport = port.intValue();
		}

		String username = conf.getString(MailTools.CONF_MAIL_SMTP_USERNAME);
		if (username == null) {
			username = conf.getString(CFG_USERNAME);
		}

		String password = conf.getString(MailTools.CONF_MAIL_SMTP_PASSWORD);
		if (password == null) {
			password = conf.getString(CFG_PASSWORD);
		}

		// use ADEPT's crypt tool to get decrypted password, if it is not null...
		try {
			// Decryption is attempted only for a non-empty password. If parsePassword throws
			// either exception, the message is logged at info level and the configured string is
			// sent unchanged.
			if (password != null && password.length() > 0) {
				password = ConfigurationTools.parsePassword(password);
			}
		} catch (IllegalArgumentException iae) {
			String msg = String.format("The password could not be decrypted, already decrypted? [%s]",
					iae.getMessage());
			this.logger.info(msg);
		} catch (GeneralSecurityException gse) {
			String msg = String.format("The password could not be decrypted, already decrypted? [%s]",
					gse.getMessage());
			this.logger.info(msg);
		}

		// Left empty, so no URI read parameter is excluded from the attachments.
		Set<String> usedParameters = new HashSet<>();
		List<EmailAttachment> attachments = MailTools.getAttachments(this.logger,
				this.activityInstance.getParameters(ActivityConstants.AccessType.READ), this.sessionContext.getDataContext(),
				usedParameters, this.activityInstance.getName());

		Boolean tls = conf.getBoolean(MailTools.CONF_MAIL_SMTP_USETLS);
		// TLS, SSL and overtrustful each default to false when their key is missing.
		boolean useTLS = tls == null ? false : tls.booleanValue();

		Boolean ssl = conf.getBoolean(MailTools.CONF_MAIL_SMTP_USESSL);
		boolean useSSL = ssl == null ? false : ssl.booleanValue();

		Boolean otf = conf.getBoolean(MailTools.CONF_MAIL_SMTP_OVERTRUSTFUL);
		boolean overtrustful = otf == null ? false : otf.booleanValue();

		// Recipients are the to string split on ";". The two null arguments are passed as given.
		EmailToolkit.sendMail(from, to.split(MailTools.MAIL_TO_SEPARATOR), null, null, subject, body, attachments, hostname, smtpport, username,
				password, useTLS, useSSL, overtrustful);

	}

	/**
	 * Handles the e-mail sending exception.
	 */
	private void handleException(Exception e) {

		// If the out-parameter "Error" exists, store the exception in it...
		if (this.activityInstance.getParameter("Error", ActivityConstants.AccessType.WRITE) != null) {

			// When the activity declares a writable "Error" parameter, the exception message is
			// stored and run closes normally. Otherwise an ApplicationFailedException with the
			// cause ends the activity.
			try {
				sessionContext.getDataContext().storeStringParameterValue("Error", e.getMessage());

			} catch (InvalidDataTypeException e1) {

				String errorMessage = "Could not write the output parameter 'Error', "
						+ "because the parameter type is not the expected one!";
				throw new ApplicationEnvironmentException(errorMessage, -401001L, e1);

			} catch (NoSuchParameterException e1) {

				String errorMessage = "Could not write the output parameter 'Error' to the data context, "
						+ "because there is no output parameter 'Error' registered!";

				throw new ApplicationEnvironmentException(errorMessage, -401000L, e1);
			}
		} // ...otherwise terminate the process.
		else {
			throw new ApplicationFailedException("Could not send the email.", "", -1L, e);
		}
	}

	/**
	 * The lifecycle hooks below do nothing and each returns false.
	 */
	@Override
	public boolean close() {
		return false;
	}

	@Override
	public boolean reset() {
		return false;
	}

	@Override
	public boolean signal(int signal) {
		return false;
	}

	@Override
	public boolean suspend() {
		return false;
	}

	@Override
	public boolean kill() {
		return false;
	}

}
