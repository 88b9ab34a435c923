package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.UDTAttachment;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * <p>
 * Superclass for the formatting mail components.
 */
public abstract class AbstractFormattingMailComponent extends AbstractStringFormatComponent {

    /** The EC name (with namespace) for this environment component */
    public static final String EC_NAME = "de.bellero.tools.mail.FormattingMailer";

    /** The registry to get the {@link MailService} from, <code>null</code> for the deprecated implementation. */
    protected final Registry registry;

    /** The number of retries to be performed in case of errors */
    protected byte retries;
    /** The time to wait before a retry */
    protected long retrySleepTime;

    /** The style of formatting to be applied (f.e. printf) */
    FormatStyle formatStyle;
    /** The locale to be used for language specific formatting */
    Locale formatLocale;
    /** The from address of the mail */
    String from;
    /** The bounce address of the mail */
    String bounceAddress;
    /** The primary recipient(s) to pass to the mail service. */
    String to;
    /** The secondary recipient(s) to pass to the mail service. */
    String cc;
    /** The blind CC recipients, not visible to the other recipients. */
    String bcc;
    /** The subject. May be formatted. */
    String subject;
    /** A template header, may be formatted. */
    String header;
    /** The mail body. May be formatted. */
    String body;
    /** A template footer, may be formatted. */
    String footer;
    /** Whether the mail will be sent as HTML email */
    boolean useHtml;
    /** Whether new lines shall be converted into proper HTML new lines (= <br/>) */
    boolean convertNewline;
    /** The attachments - mutable, so the ea class can update it */
    final List<SerialisableAttachment> attachments;
    /** The additional attributes for the {@link MailService} */
    final Map<String, String> addAttributes;
    /** Makes sure that the attachments are closed properly */
    protected final Cleanup<RuntimeException> cleanup;

    /**
     * Constructor for the formatting mailer without mail service
     *
     * @param aci Information about the activity instance this class is bound to
     * @deprecated This class should no longer be used. Use a mail component via mail service instead.
     */
    @Deprecated
    public AbstractFormattingMailComponent(ActivityInstance aci) {
        // Logged here as well as in init, because this constructor leaves the registry null and no
        // mail service can be looked up.
        super(aci);

        registry = null;
        String msg = "Sending mails from a process should use the mail service. Please change your process template to use a mail component via mail service in your process template.";
        LoggerTools.getLogger(this).severe(msg);

        attachments = new ArrayList<SerialisableAttachment>();
        addAttributes = new HashMap<String, String>();

        // The attachment list is registered for closing as soon as it exists, before
        // initMailParameters and checkAndAddLogos fill it.
        cleanup = Cleanup.register(this).addTask("AbstractMailComponentAttachmentsClosing", attachments);
    }

    /**
     * Constructor for the formatting mailer used OSGi
     *
     * @param aci Information about the activity instance this class is bound to
     * @param reg The service registry to get the mail service implementation. Do not use this implementation, but use {@link MailService} when
     *            formatting and sending mails.
     */
    public AbstractFormattingMailComponent(ActivityInstance aci, Registry reg) {
        super(aci);
        registry = reg;

        attachments = new ArrayList<SerialisableAttachment>();
        addAttributes = new HashMap<String, String>();

        cleanup = Cleanup.register(this).addTask("AbstractMailComponentAttachmentsClosing", attachments);
    }

    @Override
    public void init(SessionContext sessCtx) {
        // Reads the retry configuration next. MailErrorRetries defaults to 3 and is kept as a
        // byte, so only 0 to 127 survive unchanged (byteValue keeps the low 8 bits: 300 becomes
        // 44). MailErrorRetryWaitTime defaults to 300000.
        super.init(sessCtx);
        // Number of retries in case of transmission errors
        retries = actData.getConfInteger("MailErrorRetries", 3L).byteValue();
        // Time to wait before retrying to send mails
        retrySleepTime = actData.getConfInteger("MailErrorRetryWaitTime", 300000L);

        // Log a deprecated message, if the OSGi service is not present.
        if (null == registry) {
            String msg = "Sending mails from a process should use the mail service. Please change your process template to use a mail component via mail service in your process template.";
            logger.severe(msg);
        }
    }

    @Override
    public void initResume(String savepoint, SessionContext sessCtx) {
        // Resuming runs the normal initialisation first. The retry count is then restored from the
        // first byte of the saved state, looked up under savepoint "SUSPENDED" and else under "1".
        // Subclasses with their own state format overwrite it afterwards.
        init(sessCtx);
        byte[] state = sessCtx.getRuntimeEnvironment().getApplicationState("SUSPENDED");
        if (state == null) {
            state = sessCtx.getRuntimeEnvironment().getApplicationState("1");
        }
        retries = state[0];
    }

    /** Initialises the mail parameters. */
    void initMailParameters() {
        String fs = actData.getDualInputValue("FormatStyle", ProcessConstants.AdeptDataType.STRING, String.class);
        // A missing or unknown format style token falls back to printf formatting.
        formatStyle = FormatStyle.fromToken(fs);
        if (formatStyle == null) {
            formatStyle = FormatStyle.PRINTF_FORMATTER;
        }

        String loc = actData.getDualInputValue("FormatLocale", ProcessConstants.AdeptDataType.STRING, String.class);
        // A missing or unparseable locale falls back to the JVM default locale.
        formatLocale = LocaleTools.parseLocaleString(loc);
        if (formatLocale == null) {
            formatLocale = Locale.getDefault();
        }

        from = actData.getDualInputValue("MailFrom", ProcessConstants.AdeptDataType.STRING, String.class);
        bounceAddress = actData.getDualInputValue("MailBounceAddress", ProcessConstants.AdeptDataType.STRING, String.class);
        to = actData.getDualInputValue("MailTo", ProcessConstants.AdeptDataType.STRING, String.class);
        cc = actData.getDualInputValue("MailCC", ProcessConstants.AdeptDataType.STRING, String.class);
        bcc = actData.getDualInputValue("MailBCC", ProcessConstants.AdeptDataType.STRING, String.class);

        subject = actData.getDualInputValue("MailSubject", ProcessConstants.AdeptDataType.STRING, String.class);
        header = actData.getDualInputValue("MailHeader", ProcessConstants.AdeptDataType.STRING, String.class);
        body = actData.getDualInputValue("MailBody", ProcessConstants.AdeptDataType.STRING, String.class);
        footer = actData.getDualInputValue("MailFooter", ProcessConstants.AdeptDataType.STRING, String.class);

        // parseBoolean gives false for a missing entry and for any value other than "true"
        // (ignoring case).
        useHtml = Boolean.parseBoolean(actData.getConfString("MailAsHtml"));
        convertNewline = Boolean.parseBoolean(actData.getConfString("MailConvertNewline"));

        // Find attachment(s)
        attachments.addAll(MailTools.getSerialisableAttachments(logger, actData.getInputParams(), sessionContext.getDataContext(), getUsedParameters(), localisedActInst.getName()));

        // Add if the mail should be formatted as html
        if (actData.hasConf("MailAsHtml")) {
            // The raw configured string is passed on, and only when the entry exists.
            addAttributes.put("UseHtml", actData.getConfString("MailAsHtml"));
        }

        // Check and add logo(s) if existing
        checkAndAddLogos();
    }

    /**
     * @param addressList A list of email addresses separated by a semicolon ";". The whole list may be <code>null</code> or empty.
     * @return The addresses from the parameter that declare themselves to be valid (in the meaning of {@link MailService#verifyEmailAddress(String)}.
     */
    protected String verifiedAddresses(String addressList) {
        String msg = "The mail address '%1$s' is invalid. Ignoring it.\n%1$s\n%2$s";
        StringBuilder ret = new StringBuilder();
        // A null or empty list yields an empty string, never null, so callers can store the result
        // back directly.
        if (StringTools.hasValue(addressList)) {
            SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();

            // Entries are split on ";" only and are not trimmed before verification.
            String[] addresses = addressList.split(";");
            for (String address : addresses) {
                Pair<String, String> parseRes = verifyAddress(session, address);
                // A null result means the address passed, or that no mail service could be asked;
                // either way it is kept.
                if (null == parseRes) {
                    ret.append(address).append(";");
                } else if (logger.isLoggable(Level.INFO)) {
                    logger.info(String.format(msg, address, parseRes.getFirst(), parseRes.getSecond()));
                }
            }
            int len = ret.length();
            if (0 < len) {
                // Removes the trailing separator: "a@x;bad;b@y" with "bad" rejected becomes
                // "a@x;b@y;" and then "a@x;b@y".
                ret.delete(len - ";".length(), len);
            }
        }
        return ret.toString();
    }

    /**
     * @param session The session to use to verify the address with
     * @param address The address to verify
     * @return The result of {@link MailService#verifyEmailAddress(String)}, <code>null</code> if no mail service is available.
     */
    protected Pair<String, String> verifyAddress(SessionToken session, String address) {
        String msg = "The mail service is not available. Cannot verify address '%1$s'.";
        Pair<String, String> ret = null;
        // Without a mail service this returns null, which verifiedAddresses treats as valid.
        MailService ms = getMailService(session);

        if (null != ms) {
            ret = ms.verifyEmailAddress(address);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(msg, address));
        }
        return ret;
    }

    /** Check and add logo(s) if existing */
    private void checkAndAddLogos() {
        for (String entry : actData.getAllConfEntries()) {
            // Content type entries share the logo prefix and must be excluded, otherwise they
            // would be opened as logo files.
            if (entry.startsWith("MailHtmlLogo") && !entry.startsWith("MailHtmlLogoContentType")) {
                File f = new File(actData.getConfString(entry));

                try (UDTValue udt = new ADEPT2UDTValue(new FileInputStream(f), f.length(), "logo")) {
                    SerialisableAttachment logo;
                    // The content type entry is paired with the logo by the same suffix, e.g.
                    // MailHtmlLogo2 pairs with MailHtmlLogoContentType2.
                    String contentTypeEntry = "MailHtmlLogoContentType" + entry.substring("MailHtmlLogo".length());
                    if (actData.hasConf(contentTypeEntry)) {
                        String type = actData.getConfString(contentTypeEntry);
                        logo = new UDTAttachment(f.getName(), "Used as logo.", type, udt, true);
                    } else {
                        logo = new UDTAttachment(f.getName(), "Used as logo.", udt, true);
                    }
                    attachments.add(logo);

                } catch (FileNotFoundException e) {
                    // This catch must stay before the IOException one because it is a subclass. A
                    // missing logo is only logged and skipped.
                    String msg = "The logo file '%s' was not found or could not be opened. The logo will be ignored!";
                    msg = String.format(msg, f.getAbsolutePath());
                    logger.log(Level.WARNING, msg, e);
                } catch (IOException e) {
                    String msg = "The FileInputStream for reading the logo file '%s' could not be closed.";
                    msg = String.format(msg, f.getAbsolutePath());
                    logger.log(Level.WARNING, msg, e);
                }
            }
        }
    }

    /**
     * Replaces placeholders by input data in mail texts.
     */
    void formatArguments() {
        // The arguments are computed once, with null or empty replacement applied, and shared by
        // every text below.
        Object[] formatArguments = getFormatArguments();
        try {
            // Sender, recipients, subject and body are always formatted. Bounce address, CC, BCC,
            // header and footer only when set.
            from = format(formatStyle, from, formatLocale, formatArguments);

            if (bounceAddress != null) {
                bounceAddress = format(formatStyle, bounceAddress, formatLocale, formatArguments);
                // The bounce address reaches the mail service only through this attribute.
                addAttributes.put("BounceAddress", bounceAddress);
            }

            to = format(formatStyle, to, formatLocale, formatArguments);
            if (cc != null) {
                cc = format(formatStyle, cc, formatLocale, formatArguments);
            }
            if (bcc != null) {
                bcc = format(formatStyle, bcc, formatLocale, formatArguments);
            }

            subject = format(formatStyle, subject, formatLocale, formatArguments);
            if (header != null) {
                header = format(formatStyle, header, formatLocale, formatArguments);
            }
            body = format(formatStyle, body, formatLocale, formatArguments);
            if (footer != null) {
                footer = format(formatStyle, footer, formatLocale, formatArguments);
            }
        } catch (FormatException ex) {
            String msg = "Formatting one of the strings failed!";
            // Any single formatting failure fails the whole activity.
            throw new ApplicationFailedException(msg, null, 0L, ex);
        }
    }

    /**
     * Removes invalid addresses from their entries. Will throw an exception if all <code>to</code> addresses are invalid.
     */
    void checkAddresses() {
        String toPlain = to;
        to = verifiedAddresses(toPlain);
        // The check compares against the unverified value: an originally empty "to" passes, and
        // only a non-empty list whose addresses are all rejected fails.
        if (StringTools.hasValue(toPlain) && !StringTools.hasValue(to)) {
            String msg = String.format("The addresses to send the mail to ('%1$s') are all invalid.", toPlain);
            throw new ApplicationEnvironmentException(msg, 1L);
        }
        // CC and BCC may end up empty without an error; null becomes an empty string.
        cc = verifiedAddresses(cc);
        bcc = verifiedAddresses(bcc);
    }

    /**
     * @return The format arguments passed to the component.
     * @note Provides the ability to replace <code>null</code> and empty Strings with substitutes from the config variable MailReplacementForNull.
     */
    @Override
    protected Object[] getFormatArguments() {
        Object[] arguments = super.getFormatArguments();
        // Replacement happens on the array returned here, so every formatting call on this path
        // sees the substitutes.
        replaceNullOrEmpty(arguments);
        return arguments;
    }

    /**
     * Tries to replace <code>null</code> and empty Strings with substitutes from the configured variable MailReplacementForNull.
     */
    void replaceNullOrEmpty(Object[] arguments) {
        String replacement = actData.getConfString("MailReplacementForNull");
        logger.finest(String.format("Found replacement '%s'", replacement));
        Boolean replaceEmpty = actData.getConfBoolean("MailReplaceEmpty");
        logger.finest(String.format("ReplaceEmpty set to '%s'", replaceEmpty));

        // Without a non-blank replacement configured, nothing is replaced.
        if (replacement != null && replacement.trim().length() > 0) {
            for (int i = 0; i < arguments.length; i++) {
                Object arg = arguments[i];
                if (arg == null) {
                    arguments[i] = replacement;
                } else if (arg instanceof String && ((String) arg).length() == 0 && replaceEmpty != null && replaceEmpty) {
                    arguments[i] = replacement;
                }
            }
        }
    }

    /** @return The input parameter names that are used as format arguments */
    private Set<String> getUsedParameters() {
        Set<String> ret = new HashSet<String>();
        for (Parameter p : getFormatArgumentParameters(actData.getInputParams())) {
            ret.add(p.getName());
        }
        return ret;
    }

    /**
     * @param headr May be <code>null</code>.
     * @param innerBody <b>May not</b> be <code>null</code> (<code>new String("null")</code> is the only way to achieve such a value).
     * @param footr May be <code>null</code>.
     * @param html Whether to convert new lines into HTML new lines (= <br/>), if configured.
     * @return A prepared body from the parameters
     */
    String prepareBody(String headr, String innerBody, String footr, boolean html) {
        StringBuilder ret = new StringBuilder();
        if (headr != null) {
            ret.append(headr);
        }
        // A null innerBody would be appended as the text "null".
        ret.append(innerBody);
        if (footr != null) {
            ret.append(footr);
        }

        String preparedBody = ret.toString();
        if (html && convertNewline) {
            // "\r\n" must be replaced first, otherwise one Windows line break would turn into two
            // tags: "a\r\nb" becomes "a<br/>b", not "a<br/><br/>b".
            preparedBody = preparedBody.replaceAll("\r\n", "<br/>");
            preparedBody = preparedBody.replaceAll("\n", "<br/>");
            preparedBody = preparedBody.replaceAll("\r", "<br/>");
        }
        return preparedBody;
    }

    /**
     * Tries to send the email via MailService. If CCs or BCCs are <code>null</code> or empty, empty lists are passed on to the mail service.
     *
     * @param from Email address of sender, may be <code>null</code>
     * @param to Email address to send mail to
     * @param cc Email address to cc the mail to, may be <code>null</code>
     * @param bcc Email address to bcc the mail to, may be <code>null</code>
     * @param subject Email subject line
     * @param body Contents of the email
     * @param allowAsyncRetry Whether to allow the mail service to retry sending the mail asynchronously if it fails
     * @return The email result as received from the mail service, <code>null</code> if the mail service is unavailable
     */
    protected EmailResult sendViaMailService(String from, String to, String cc, String bcc, String subject, String body,
        boolean allowAsyncRetry) {

        SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();

        // The "to" list must not be null. Unlike CC and BCC there is no null or empty guard here.
        List<String> toList = Arrays.asList(to.split(";"));
        List<String> ccList = cc != null && cc.length() > 0 ? Arrays.asList(cc.split(";")) : Collections.<String> emptyList();
        List<String> bccList = bcc != null && bcc.length() > 0 ? Arrays.asList(bcc.split(";")) : Collections.<String> emptyList();

        EmailResult ret = null;
        MailService ms = getMailService(session);
        if (null != ms) {
            // Without a sender the overload that takes no from address is used.
            if (null == from) {
                ret = ms.sendMail(session, toList, ccList, bccList, subject, body, attachments, addAttributes, allowAsyncRetry);
            } else {
                ret = ms.sendMail(session, from, toList, ccList, bccList, subject, body, attachments, addAttributes, allowAsyncRetry);
            }
        }
        // Null here means no mail service was available. Callers must handle that instead of a
        // failed result.
        return ret;
    }

    /**
     * Get the mail service implementation
     *
     * @param session The session object of the client
     * @return The mail service implementation
     */
    MailService getMailService(SessionToken session) {
        MailService ms = null;
        try {
            // A null session is replaced by the current client session token.
            if (null == session) {
                session = sessionContext.getClientSessionFactory().getSessionToken();
            }
            if (null != registry) {
                ms = registry.getServiceOfType(session, "MailService", MailService.class);
            }
        } catch (ServiceNotKnownException e) {
            // If an "Error" output exists the problem is written there and null is returned;
            // otherwise it is thrown.
            handleException(e);
        }
        return ms;
    }

    /**
     * Write the email to the "Email" output parameter
     *
     * @param email The email result from the mail service
     * @throws IOException Problems creating the UDT
     */
    void handleOutput(EmailResult email) throws IOException {
        // The content type follows the sent mail, not the configured MailAsHtml flag.
        String contentType = email.getMail().isHtml() ? "text/html" : "text/plain";

        /* Output of an email as UDT by default */
        if (actData.hasOutputParam("Email")) {
            ProcessModelParameter param = actData.getOutputParam("Email");
            // The value is closed once it has been written to the output.
            try (UDTValue value = getUdt(param.getUDTName(), contentType, email)) {
                actData.writeOutputUDT("Email", value);
            }
        }

        /* Output of an email as selected fields/UDTs */
        if (actData.hasOutputParam("Email.ContentType")) {
            actData.writeOutputString("Email.ContentType", contentType);
        }
        if (actData.hasOutputParam("Email.Subject")) {
            actData.writeOutputString("Email.Subject", email.getMail().getSubject());
        }
        if (actData.hasOutputParam("Email.Body")) {
            actData.writeOutputString("Email.Body", email.getMail().getText());
        }
    }

    /**
     * @param udtName UDT name of the UDT to produce, if it is &quot;File&quot; or &quot;FileUDT&quot;, a file UDT is named after the email subject
     *            (with illegal characters removed) and contains the raw mail. Otherwise a UDT of the given name contains the raw mail.
     * @param contentType The MIME type of the content, used for a file UDT
     * @param email The email result from the mail service to convert into a UDT
     * @return The email result as UDT
     * @throws IOException During UDT manipulation, such as reading out the raw email
     */
    protected static UDTValue getUdt(String udtName, String contentType, EmailResult email) throws IOException {
        UDTValue ret;
        if ("File".equals(udtName) || "FileUDT".equals(udtName)) {
            // The file is named after the subject with characters unusable in file names removed,
            // plus ".eml". The file UDT is closed once converted.
            try (FileUDT fu = new FileUDT(FileTools.sanitise(email.getMail().getSubject(), "") + ".eml", null, contentType, email.getRawEmail());) {
                ret = fu.toUdtValue();
            }
        } else {
            ret = new ADEPT2UDTValue(email.getRawEmail(), udtName);
        }
        return ret;
    }

    /**
     * Handles problems with other exceptions, may just throw them through as runtime exceptions, or write then to the supplied output parameter
     *
     * @param e The exception to handle
     */
    void handleException(Throwable e) {
        handleException("Could not send the email.", e);
    }

    /**
     * Handles problems with other exceptions, may just throw them through as runtime exceptions, or write then to the supplied output parameter
     *
     * @param msg An additional message to log with the exception
     * @param e The exception to handle
     */
    void handleException(String msg, Throwable e) {
        // With an "Error" output parameter the exception is not thrown, and the calling code
        // carries on after this call.
        if (actData.hasOutputParam("Error")) {
            actData.writeOutputString("Error", String.format("%1$s\n%2$s", msg, e.getMessage()));
        } else {
            throw new ApplicationFailedException(msg, "", 0L, e);
        }
    }
}
