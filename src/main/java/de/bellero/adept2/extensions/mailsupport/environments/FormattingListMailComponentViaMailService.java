package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This class sends a list of mails. Additionally, if any of the mails could not be sent due to SMTP errors, it retries to send the mail after a
 * certain period of time.
 * </p>
 */
public class FormattingListMailComponentViaMailService extends AbstractFormattingMailComponent {

    /**
     * Null on a first run. After a resume it holds the mails that still have to be retried.
     */
    private List<MailRetry> errors;

    /**
     * Constructor.
     *
     * @param aci Information about the activity instance this class is bound to
     * @param reg The service registry to get the mail service implementation. Do not use this implementation, but use {@link MailService} when
     *            formatting and sending mails.
     */
    public FormattingListMailComponentViaMailService(ActivityInstance aci, Registry reg) {
        super(aci, reg);
    }

    @Override
    public void initResume(String savepoint, SessionContext sc) {
        // The superclass restores retries from the first state byte. The value is overwritten
        // below from the serialised pair written by setState.
        super.initResume(savepoint, sc);
        init(sc);
        String sp = "SUSPENDED";
        byte[] state = sc.getRuntimeEnvironment().getApplicationState(sp);
        if (state == null) {
            sp = "1";
            state = sc.getRuntimeEnvironment().getApplicationState(sp);
        }
        try {
            @SuppressWarnings("unchecked")
            SerialisablePair<Byte, List<MailRetry>> p = (SerialisablePair<Byte, List<MailRetry>>) StreamTools.fromByteArray(state);
            retries = p.getFirst();
            errors = p.getSecond();
        } catch (IOException | ClassNotFoundException e) {
            String msg = "Problems retrieving application state for savepoint '%s'.";
            msg = String.format(msg, sp);
            throw new ApplicationEnvironmentException(msg, 1L, e);
        }
    }

    @Override
    public void run() {
        initMailParameters();
        // An optional pause between two mails. Null or a value not above 0 means no pause.
        Long waitBetween = actData.getConfInteger("MailWaitBetween");
        int size = 0;
        Object[] formatArgumentsLists = null;
        if (errors == null) {
            formatArgumentsLists = getFormatArguments();
            // The number of mails is the size of the first format argument. If that argument is
            // not a list, no mail is sent. Every other list argument needs at least that many
            // elements.
            if (formatArgumentsLists[0] instanceof List<?>) {
                size = ((List<?>) formatArgumentsLists[0]).size();
            }
            // An empty error list marks the first round for the check inside the loop.
            errors = new LinkedList<MailRetry>();
        } else {
            // second round (= retry)
            size = errors.size();
        }

        List<MailRetry> newErrors = new LinkedList<MailRetry>();
        for (int i = 0; i < size; i++) {
            String from;
            String bounceAddress = null;
            String to;
            String cc = null;
            String bcc = null;
            String subject;
            String header = null;
            String body;
            String footer = null;
            String fullBody;
            // Retried mails reuse the values formatted and verified in the earlier round, so no
            // format arguments are needed.
            if (errors.size() > 0) {
                // second round (= retry)
                MailRetry retry = errors.get(i);
                from = retry.from;
                bounceAddress = retry.bounceAddress;
                to = retry.to;
                cc = retry.cc;
                bcc = retry.bcc;
                subject = retry.subject;
                fullBody = retry.body;
            } else {
                // first round
                Object[] formatArguments = getFormatArguments(formatArgumentsLists, i);
                try {
                    from = format(formatStyle, this.from, formatLocale, formatArguments);

                    if (this.bounceAddress != null) {
                        bounceAddress = format(formatStyle, this.bounceAddress, formatLocale, formatArguments);
                    }

                    to = format(formatStyle, this.to, formatLocale, formatArguments);
                    if (this.cc != null) {
                        cc = format(formatStyle, this.cc, formatLocale, formatArguments);
                    }
                    if (this.bcc != null) {
                        bcc = format(formatStyle, this.bcc, formatLocale, formatArguments);
                    }

                    subject = format(formatStyle, this.subject, formatLocale, formatArguments);
                    if (this.header != null) {
                        header = format(formatStyle, this.header, formatLocale, formatArguments);
                    }
                    body = format(formatStyle, this.body, formatLocale, formatArguments);
                    if (this.footer != null) {
                        footer = format(formatStyle, this.footer, formatLocale, formatArguments);
                    }
                } catch (AbstractStringFormatComponent.FormatException ex) {
                    String msg = "Formatting one of the strings failed!";
                    throw new ApplicationFailedException(msg, null, 0L, ex);
                }
                fullBody = prepareBody(header, body, footer, useHtml);
            }

            // add this to the attributes of the mail service
            if (bounceAddress != null && bounceAddress.length() > 0) {
                // The attribute map is shared by all mails of this run and is sent with each of
                // them.
                addAttributes.put("BounceAddress", bounceAddress);
            }
            // check, if the format arguments render one of the addresses empty
            String toPlain = to;
            // Unlike checkAddresses, a mail whose recipients are all invalid is skipped with a
            // warning instead of failing the activity.
            to = verifiedAddresses(toPlain);
            if (StringTools.hasValue(toPlain) && !StringTools.hasValue(to)) {
                String msg = String.format("The addresses to send the mail to ('%1$s') are all invalid, skip recipient.", toPlain);
                logger.warning(msg);
            } else {
                // check other addresses as well...
                cc = verifiedAddresses(cc);
                bcc = verifiedAddresses(bcc);
                // Asynchronous retry is disabled because this component retries by suspending
                // itself with the failed mails as state.
                EmailResult result = sendViaMailService(from, to, cc, bcc, subject, fullBody, false);
                if (null == result) {
                    // Without a mail service the activity closes at once and the remaining mails
                    // of the list are not sent.
                    sessionContext.getRuntimeEnvironment().applicationClosed();
                    return;
                }
                if (result.successful()) {
                    try {
                        handleOutput(result);
                    } catch (IOException ioe) {
                        String msg = "The email '%1$s' to '%2$s' has been successfully sent. However, the email could not be converted to UDT value for the output parameter '%3$s'.";
                        msg = String.format(msg, subject, to, "Email");
                        handleException(msg, ioe);
                    }
                } else {
                    if (result.isRetryPossible()) {
                        // Only retryable failures are kept, together with their final values, for
                        // the next round.
                        newErrors.add(new MailRetry(from, bounceAddress, to, cc, bcc, subject, fullBody));
                    } else {
                        handleException(result.getThrowable());
                    }
                }
                // wait if needed before continuing with the next message
                if (waitBetween != null && waitBetween > 0) {
                    try {
                        Thread.sleep(waitBetween);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } // end else-branch: recipients not all invalid
        } // end for loop over different e-mails
        if (retries > 0 && newErrors.size() > 0) {
            // The counter is decremented before storing: with 3 left, the next round sees 2. When
            // none are left, remaining failures are not retried and the activity closes normally.
            setState(--retries, newErrors);
            sessionContext.getRuntimeEnvironment().applicationSuspended(retrySleepTime);
        } else {
            logger.info(String.format("Successfully sent %d mails.", size));
            sessionContext.getRuntimeEnvironment().applicationClosed();
        }
    }

    /**
     * Stores the state under savepoint "SUSPENDED", the first name initResume looks for.
     */
    private void setState(byte retries, List<MailRetry> errors) {
        SerialisablePair<Byte, List<MailRetry>> p = new SerialisablePair<Byte, List<MailRetry>>(retries, errors);
        String sp = "SUSPENDED";
        try {
            sessionContext.getRuntimeEnvironment().setApplicationState(StreamTools.toByteArray(p));
            sessionContext.getRuntimeEnvironment().setSavepoint(sp, false);
        } catch (IOException ioe) {
            String msg = "Problems storing application state for savepoint '%s'.";
            msg = String.format(msg, sp);
            throw new ApplicationEnvironmentException(msg, 2L, ioe);
        }
    }

    /**
     * @param args The format arguments, containing at least one list input parameter
     * @param listIndex The index value to get the formatting data out of the list of arguments
     * @return All the format arguments having their values from the list at the supplied position.
     */
    protected Object[] getFormatArguments(Object[] args, int listIndex) {
        // Example: for args [["a","b"], "x"] and listIndex 1 the result is ["b","x"]. Non-list
        // arguments are passed through unchanged.
        Object[] arguments = new Object[args.length];

        int i = 0;
        for (Object arg : args) {
            if (arg instanceof List<?>) {
                arguments[i++] = ((List<?>) arg).get(listIndex);
            } else {
                arguments[i++] = arg;
            }
        }

        // Look for empty replacement Strings to be replaced
        replaceNullOrEmpty(arguments);
        return arguments;
    }

    /** Class for holding information about mails which weren't sent correctly in the first round. */
    private static class MailRetry implements Serializable {

        /**
         * Pending retries are serialised into the application state, so this value must stay
         * stable for suspended instances to resume.
         */
        private static final long serialVersionUID = -7403195675588386621L;

        String from;
        String bounceAddress;
        String to;
        String cc;
        String bcc;
        String subject;
        String body;

        /** Constructor */
        MailRetry(String from, String bounceAddress, String to, String cc, String bcc, String subject, String body) {
            this.from = from;
            this.bounceAddress = bounceAddress;
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.body = body;
        }
    }

}
