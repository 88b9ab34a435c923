/*
 * Sends one email over SMTP after filling sender, recipients, subject and body from format
 * arguments. run reads the dual inputs, formats all four strings and calls sendViaToolkit, which
 * gathers the SMTP settings and attachments and calls EmailToolkit.sendMail. A send failure that
 * EmailToolkit.checkException accepts suspends the activity if retries remain. In that case the
 * decremented retry count is stored as application state under savepoint "1", and initResume reads
 * it back, so the count carries over from one suspension to the next. init must run before run,
 * because it sets the retry count and the wait time.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.mail.EmailAttachment;
import de.bellero.adept2.base.mail.EmailToolkit;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LocaleTools;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.mail.EmailException;

public class FormattingMailComponent extends AbstractStringFormatComponent {

    public static final String EC_NAME = "de.bellero.tools.mail.FormattingMailer";

    /**
     * Remaining retry count, taken from the configuration via byteValue, so large values wrap: a
     * configured 300 becomes 44. A value of 0 or a negative one disables retrying, because run
     * tests retries > 0.
     */
    private byte retries;
    /**
     * Passed unchanged to applicationSuspended; defaults to 300000 when "MailErrorRetryWaitTime"
     * is not configured.
     */
    private long retrySleepTime;


    public FormattingMailComponent(ActivityInstance activityInstance) {
        super(activityInstance);
    }


    @Override
    public void init(SessionContext sessionContext) {
        super.init(sessionContext);
        Long confRetries = activityInstance.getConfiguration().getInteger("MailErrorRetries");
        if (confRetries == null) {
            this.retries = 3;
        } else {
            this.retries = confRetries.byteValue();
        }
        Long confSleepTime = activityInstance.getConfiguration().getInteger("MailErrorRetryWaitTime");
        if (confSleepTime == null) {
            this.retrySleepTime = 300000L;
        } else {
            this.retrySleepTime = confSleepTime;
        }
    }


    @Override
    public void initResume(String savePointID, SessionContext sessionContext) {
        super.initResume(savePointID, sessionContext);
        // init runs after super.initResume to restore the configured wait time, and then the retry
        // count is overwritten with the saved byte. With the default of 3, a resume after the
        // first failure sets retries to 2. Swapping these two steps would reset the count every
        // time.
        init(sessionContext);

        // Relies on run having stored a one-byte state before setting savepoint "1".
        this.retries = sessionContext.getRuntimeEnvironment().getApplicationState("1")[0];
    }


    @Override
    public void run() {

        String formatStyleString = actData.getDualInputValue("FormatStyle", ProcessConstants.AdeptDataType.STRING, String.class);
        FormatStyle formatStyle = FormatStyle.fromToken(formatStyleString);
        // An unknown or missing style falls back to printf-style formatting here, whereas the
        // design-time check reports it as a failure.
        if (formatStyle == null) {
            formatStyle = FormatStyle.PRINTF_FORMATTER;
        }

        String formatLocaleString = actData.getDualInputValue("FormatLocale", ProcessConstants.AdeptDataType.STRING, String.class);
        Locale formatLocale = LocaleTools.parseLocaleString(formatLocaleString);
        if (formatLocale == null) {
            // An unparseable or missing locale falls back to the JVM default locale.
            formatLocale = Locale.getDefault();
        }

        String from = actData.getDualInputValue("MailFrom", ProcessConstants.AdeptDataType.STRING, String.class);
        String to = actData.getDualInputValue("MailTo", ProcessConstants.AdeptDataType.STRING, String.class);
        String subject = actData.getDualInputValue("MailSubject", ProcessConstants.AdeptDataType.STRING, String.class);
        String body = actData.getDualInputValue("MailBody", ProcessConstants.AdeptDataType.STRING, String.class);
        Object[] formatArguments = getFormatArguments();

        try {
            // All four strings go through the formatter, addresses included. Any FormatException
            // fails the activity at once, with no retry.
            from = format(formatStyle, from, formatLocale, formatArguments);
            to = format(formatStyle, to, formatLocale, formatArguments);
            subject = format(formatStyle, subject, formatLocale, formatArguments);
            body = format(formatStyle, body, formatLocale, formatArguments);
        } catch (FormatException ex) {
            String msg = "Formatting one of the strings failed!";
            throw new ApplicationFailedException(msg, null, 0, ex);
        }

        try {
            sendViaToolkit(from, to, subject, body);
        } catch (EmailException e) {
            // Retries apply only to exceptions that checkException accepts; every other failure
            // goes straight to handleException. With retries = 1 the stored state is {0}, so the
            // next failure after resuming is handled rather than retried.
            if (retries > 0 && EmailToolkit.checkException(e)) {
                // suspend application here... resume is handled by the runtime in this case
                this.sessionContext.getRuntimeEnvironment().setApplicationState(new byte[] { --retries });
                this.sessionContext.getRuntimeEnvironment().setSavepoint("1", false);
                this.sessionContext.getRuntimeEnvironment().applicationSuspended(retrySleepTime);
                // Returning here skips applicationClosed, leaving the activity suspended until the
                // runtime resumes it.
                return;
            }
            handleException(e);
        }

        // Reached after a successful send, or after handleException stored the error message in
        // "Error" instead of throwing.
        this.sessionContext.getRuntimeEnvironment().applicationClosed();
    }


    /**
     * Get the String parameter names that are used on the format string of the activity instance.
     * 
     * @return a {@link Set} that contains the names of all used parameters
     */
    private Set<String> getUsedParameters() {
        Set<String> ret = new HashSet<>();

        // The names of the format-argument parameters are handed to MailTools.getAttachments
        // together with the read parameters.
        Parameter[] formatArgumentParameters = getFormatArgumentParameters(this.activityInstance.getParameters(ActivityConstants.AccessType.READ));
        for (Parameter p: formatArgumentParameters) {
            ret.add(p.getName());
        }
        return ret;
    }


    private void sendViaToolkit(String from, String to, String subject, String body) throws EmailException {
        Configuration conf = this.activityInstance.getConfiguration();

        String hostname = conf.getString("MailSMTPHostname");
        // 0 is passed on when no "MailSMTPPort" entry is configured.
        int smtpport = 0;
        if (conf.getInteger("MailSMTPPort") != null) {
            smtpport = conf.getInteger("MailSMTPPort").intValue();
        }
        String username = conf.getString("MailSMTPUsername");
        String password = conf.getString("MailSMTPPassword");
        // A non-empty password goes through parsePassword. If that throws, the configured value is
        // kept unchanged, the send proceeds with it, and the problem is only logged at info level.
        try {
            if (password != null && password.length() > 0) {
                password = ConfigurationTools.parsePassword(password);
            }
        } catch (IllegalArgumentException iae) {
            String msg = String.format("The password could not be decrypted, already decrypted? [%s]", iae.getMessage());
            logger.info(msg);
        } catch (GeneralSecurityException gse) {
            String msg = String.format("The password could not be decrypted, already decrypted? [%s]", gse.getMessage());
            logger.info(msg);
        }
        Boolean tls = conf.getBoolean("MailSMTPUseTLS");
        // Each missing boolean flag counts as false.
        boolean useTLS = tls == null ? false : tls;
        Boolean ssl = conf.getBoolean("MailSMTPUseSSL");
        boolean useSSL = ssl == null ? false : ssl;
        Boolean otf = conf.getBoolean("MailSMTPOvertrustful");
        boolean overtrustful = otf == null ? false : otf;

        List<EmailAttachment> attachments = MailTools.getAttachments(this.logger, this.activityInstance.getParameters(ActivityConstants.AccessType.READ),
            sessionContext.getDataContext(), getUsedParameters(), this.activityInstance.getName());

        // Recipients are split on ";" without trimming, so "a@x;b@y" gives two addresses, but in
        // "a@x; b@y" the second one keeps its leading space.
        EmailToolkit.sendMail(from, to.split(";"), null, null, subject, body, attachments, hostname, smtpport, username, password, useTLS, useSSL,
            overtrustful);
    }


    /**
     * With a writable "Error" parameter, the message is stored and run then closes the activity
     * normally. Without one, the activity fails. A failure while storing is mapped to
     * ApplicationEnvironmentException with code -401001 for a wrong type or -401000 for a missing
     * parameter.
     */
    private void handleException(Exception e) {
        if (activityInstance.getParameter("Error", ActivityConstants.AccessType.WRITE) != null) {
            try {
                sessionContext.getDataContext().storeStringParameterValue("Error", e.getMessage());
            } catch (InvalidDataTypeException typeException) {
                String errorMessage = "Could not write the output parameter 'Error', because the parameter type is not the expected one!";
                throw new ApplicationEnvironmentException(errorMessage, -401001L, typeException);
            } catch (NoSuchParameterException noParameterException) {
                String errorMessage = "Could not write the output parameter 'Error' to the data context, because there is no output parameter 'Error' registered!";
                throw new ApplicationEnvironmentException(errorMessage, -401000L, noParameterException);
            }
        } else {
            throw new ApplicationFailedException("Could not send the email.", "", 0, e);
        }
    }
}
