/*
 * Sends one email through the registry's MailService, taking to, subject and body from string
 * input parameters and the sender from the activity configuration. init reads the retry count and
 * the wait time. When the service flags a failure as temporary, run saves the decremented retry
 * count as application state, sets savepoint "1" and suspends; initResume later restores that
 * count so the next run continues the countdown. Permanent failures, and temporary ones with no
 * retries left, go to handleException, which either writes the message to an "Error" output
 * parameter or fails the activity.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Send an email via the mail service using the sender address provided in the
 * activity config.
 */
public class SimpleMailEEViaMailService extends SystemExecutionEnvironment {

	/**
	 * Older sender key, read only when MailFrom is absent (null), not when it is empty.
	 */
	@Deprecated
	private static final String CFG_FROM = "from";

	/**
	 * Remaining retries for temporary failures, kept as one byte so it fits the application state
	 * saved on suspension.
	 */
	private byte retries;
	private long retrySleepTime;

	/**
	 * Default {@link SystemExecutionEnvironment} constructor.
	 */
	public SimpleMailEEViaMailService(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance, registry);
	}

	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);

		Long confRetries = this.activityInstance.getConfiguration().getInteger(MailTools.CONF_MAIL_RETRIES);

		if (confRetries == null) {
			this.retries = 3;
		} else {
			// byteValue keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56. The
			// retries > 0 test in run treats a negative value as no retries.
			this.retries = confRetries.byteValue();
		}

		Long confSleepTime = this.activityInstance.getConfiguration().getInteger(MailTools.CONF_MAIL_RETRY_WAIT_TIME);

		if (confSleepTime == null) {
			// Without configuration the value passed to applicationSuspended is 300000 (5 * 60 *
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

		// This must follow init, which resets retries to the configured value; here it is replaced
		// by the byte that run stored before suspending. With MailErrorRetries 3, the first
		// temporary failure stores 2. After three suspensions the count is 0, and the next failure
		// goes to handleException.
		this.retries = sessionContext.getRuntimeEnvironment().getApplicationState("1")[0];
	}

	@Override
	public void run() {

		DataContext dataContext = sessionContext.getDataContext();
		// identifier holds the name of the parameter being read, so the error messages below name
		// the one that failed.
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

			// This exception is not caught by the ServiceNotKnownException handler and leaves run
			// directly. An empty MailFrom also ends up here, since the fallback key is read only
			// on null.
			if (from == null || from.length() < 1) {
				throw new ApplicationEnvironmentException("The sender of the email must be set!",
						-1L);
			}

			Map<String, Pair<Throwable, Boolean>> errors = sendViaMailService(from, to, subject, body);
			// Each entry maps a recipient to its exception and a wasTemporary flag. The first
			// temporary failure found while retries remain suspends the whole mail and returns,
			// which skips applicationClosed. Other entries go to handleException, which either
			// stores the message and lets the loop continue or throws and ends it.
			for (Map.Entry<String, Pair<Throwable, Boolean>> entry : errors.entrySet()) {

				if (this.retries > 0 && entry.getValue().getSecond()) {

					// Pre-decrement: with retries at 3 the saved state is 2, which initResume
					// reads back at index 0.
					this.sessionContext.getRuntimeEnvironment().setApplicationState(new byte[] { --this.retries });
					this.sessionContext.getRuntimeEnvironment().setSavepoint("1", false);
					this.sessionContext.getRuntimeEnvironment().applicationSuspended(this.retrySleepTime);
					return;

				} else {
					handleException(entry.getValue().getFirst());
				}
			}

		} catch (ServiceNotKnownException e) {
			// An unknown MailService is not retried and is handled like a permanent send failure.
			handleException(e);
		}

		// Closing the Environment.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * Sends the mail via the available mail service and returns error
	 * information (mail address -> <exception, wasTemporary> ).
	 * 
	 * @return the error information mail (address -> <exception, wasTemporary>)
	 */
	private Map<String, Pair<Throwable, Boolean>> sendViaMailService(String from, String to, String subject, String body) throws ServiceNotKnownException {

		// The same session token is used to look up the service and to send the mail.
		SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
		MailService ms = this.registry.getServiceOfType(session, "MailService", MailService.class);

		// A new empty set is passed, so no URI read parameter is excluded. Read parameters of
		// string type, such as to, subject and body, are skipped by MailTools because of their
		// type.
		List<SerialisableAttachment> attachments = MailTools.getSerialisableAttachments(this.logger, this.activityInstance.getParameters( ActivityConstants.AccessType.READ),
				this.sessionContext.getDataContext(), new HashSet<String>(), this.activityInstance.getName());

		// An empty attachment list selects the sendMail overload without attachments.
		if (attachments == null || attachments.isEmpty()) {
			return ms.sendMail(session, from, Arrays.asList(to.split(MailTools.MAIL_TO_SEPARATOR)), subject, body);
		} else {
			return ms.sendMail(session, from, Arrays.asList(to.split(MailTools.MAIL_TO_SEPARATOR)), subject, body, attachments);
		}
	}

	/**
	 * Handles the e-mail sending exception.
	 */
	private void handleException(Throwable e) {

		// If the out-parameter "Error" exists, store the exception in it...
		if (this.activityInstance.getParameter("Error", ActivityConstants.AccessType.WRITE) != null) {

			// When the activity declares a writable "Error" parameter, the message is stored and
			// run goes on to close normally. Otherwise an ApplicationFailedException carrying the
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
