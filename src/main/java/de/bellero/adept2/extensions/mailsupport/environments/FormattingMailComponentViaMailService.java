/*
 * Formats and sends one email like the SMTP variant, but hands delivery to a MailService looked up
 * in the registry for the client session. sendMail returns a map of errors, each holding a
 * Throwable and a Boolean flag; an empty map means success. While retries remain, any entry with a
 * true flag suspends the activity, with the decremented retry count stored under savepoint "1".
 * initResume restores that count on resume. Otherwise the first error, or a failed service lookup,
 * goes to handleException, which either records it in "Error" or fails the activity.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FormattingMailComponentViaMailService extends AbstractStringFormatComponent {

    public static final String EC_NAME = "de.bellero.tools.mail.FormattingMailer";

    /**
     * Queried on every send to obtain the MailService for the current session token.
     */
    protected final Registry registry;

    /**
     * Retry budget: set by init from "MailErrorRetries" (default 3, truncated to a byte), then
     * replaced by the saved state byte on resume.
     */
    private byte retries;
    /**
     * Wait time passed to applicationSuspended; defaults to 300000 when not configured.
     */
    private long retrySleepTime;


    public FormattingMailComponentViaMailService(ActivityInstance activityInstance, Registry registry) {
        super(activityInstance);
        this.registry = registry;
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
        init(sessionContext);

        // This must follow init, so the saved count replaces the configured one; after two
        // suspensions from a default of 3, this yields 1.
        this.retries = sessionContext.getRuntimeEnvironment().getApplicationState("1")[0];
    }


    @Override
    public void run() {

        String formatStyleString = actData.getDualInputValue("FormatStyle", ProcessConstants.AdeptDataType.STRING, String.class);
        FormatStyle formatStyle = FormatStyle.fromToken(formatStyleString);
        // A missing or unknown style token falls back to printf-style formatting.
        if (formatStyle == null) {
            formatStyle = FormatStyle.PRINTF_FORMATTER;
        }

        String formatLocaleString = actData.getDualInputValue("FormatLocale", ProcessConstants.AdeptDataType.STRING, String.class);
        Locale formatLocale = LocaleTools.parseLocaleString(formatLocaleString);
        if (formatLocale == null) {
            // Without a parseable locale, the JVM default locale is used.
            formatLocale = Locale.getDefault();
        }

        String from = actData.getDualInputValue("MailFrom", ProcessConstants.AdeptDataType.STRING, String.class);
        String to = actData.getDualInputValue("MailTo", ProcessConstants.AdeptDataType.STRING, String.class);
        String subject = actData.getDualInputValue("MailSubject", ProcessConstants.AdeptDataType.STRING, String.class);
        String body = actData.getDualInputValue("MailBody", ProcessConstants.AdeptDataType.STRING, String.class);
        Object[] formatArguments = getFormatArguments();

        try {
            // Addresses are formatted as well as subject and body; a FormatException fails the
            // activity without retrying.
            from = format(formatStyle, from, formatLocale, formatArguments);
            to = format(formatStyle, to, formatLocale, formatArguments);
            subject = format(formatStyle, subject, formatLocale, formatArguments);
            body = format(formatStyle, body, formatLocale, formatArguments);
        } catch (FormatException ex) {
            String msg = "Formatting one of the strings failed!";
            throw new ApplicationFailedException(msg, null, 0, ex);
        }

        try {
            // An empty map means delivery succeeded, so the loop does nothing and the activity
            // closes.
            Map<String, Pair<Throwable, Boolean>> errors = sendViaMailService(from, to, subject, body);
            for (Map.Entry<String, Pair<Throwable, Boolean>> entry: errors.entrySet()) {
                // Suspends on the first error whose flag is true while retries remain. If no entry
                // qualifies, the first error is reported through handleException.
                if (this.retries > 0 && entry.getValue().getSecond()) {
                    // suspend application here... resume is handled by the runtime in this case
                    this.sessionContext.getRuntimeEnvironment().setApplicationState(new byte[] { --retries });
                    this.sessionContext.getRuntimeEnvironment().setSavepoint("1", false);
                    this.sessionContext.getRuntimeEnvironment().applicationSuspended(retrySleepTime);
                    return;
                }
            }
            if (!errors.isEmpty()) {
                // Only one error, the first in the map's iteration order, is recorded, even when
                // the map holds several.
                Throwable t = errors.values().iterator().next().getFirst();
                // A Throwable that is not an Exception is wrapped, because handleException accepts
                // only Exception.
                handleException(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        } catch (ServiceNotKnownException e) {
            // A missing MailService is never retried; it is handled like a final delivery error.
            handleException(e);
        }

        // Reached after success, or after an error was stored in the "Error" parameter.
        this.sessionContext.getRuntimeEnvironment().applicationClosed();
    }


    /**
     * Get the String parameter names that are used on the format string of the activity instance.
     * 
     * @return a {@link Set} that contains the names of all used parameters
     */
    private Set<String> getUsedParameters() {
        Set<String> ret = new HashSet<>();

        Parameter[] formatArgumentParameters = getFormatArgumentParameters(this.activityInstance.getParameters(ActivityConstants.AccessType.READ));
        for (Parameter p: formatArgumentParameters) {
            ret.add(p.getName());
        }
        return ret;
    }


    private Map<String, Pair<Throwable, Boolean>> sendViaMailService(String from, String to, String subject, String body)
            throws ServiceNotKnownException {
        // The same session token is used for the registry lookup and for the sendMail call.
        SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
        MailService ms = registry.getServiceOfType(session, "MailService", MailService.class);
        List<SerialisableAttachment> attachments = MailTools.getSerialisableAttachments(this.logger,
            this.activityInstance.getParameters(ActivityConstants.AccessType.READ), sessionContext.getDataContext(), getUsedParameters(),
            this.activityInstance.getName());
        // The overload without attachments is used when MailTools returns null or an empty list.
        if (attachments == null || attachments.isEmpty()) {
            // Recipients are split on ";" with no trimming or dropping of empty entries, so
            // "a@x;;b@y" yields three list elements.
            return ms.sendMail(session, from, Arrays.asList(to.split(";")), subject, body);
        } else {
            return ms.sendMail(session, from, Arrays.asList(to.split(";")), subject, body, attachments);
        }
    }


    /**
     * Records the message in a writable "Error" parameter so that run can close normally, or
     * otherwise throws ApplicationFailedException. Storage problems map to codes -401001 for a
     * wrong type and -401000 for a missing parameter.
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
