/*
 * Checks the configuration of a formatting mail activity and adds a FAILURE entry to the check
 * report for each problem found. performCheckSpi parses the format style and the locale first. It
 * passes the style to the inherited performCheck, then test-formats the subject and body with
 * sample arguments built from the activity's read parameters. Last, it checks the sender,
 * recipient and SMTP host entries. The parsed style and locale are locals that gate the later
 * test-formatting, so their parsing must come before it.
 */
package de.bellero.adept2.extensions.mailsupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.tools.checks.AbstractStringFormatComponentCheck;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;

import java.util.Locale;

import org.apache.commons.configuration2.Configuration;

public class FormattingMailComponentCheck extends AbstractStringFormatComponentCheck {

    /**
     * The check ID
     */
    public static final String ID = "de.bellero.tools.mail.FormattingMailer#Check";


    /**
     * Default constructor. Calls
     * {@code super(checkProvider, "de.bellero.tools.mail.FormattingMailer", ID)}
     * 
     * @param conf the configuration to use for this check
     * @param checkProvider the check provider to use
     */
    public FormattingMailComponentCheck(Configuration conf, AllExecutableComponentChecks checkProvider) {
        super(checkProvider, "de.bellero.tools.mail.FormattingMailer", ID);
    }

    public FormattingMailComponentCheck(Configuration conf, AllExecutableComponentChecks checkProvider, Registry registry) {
        this(conf, checkProvider);
    }


    /**
     * Order matters: a style or locale that is absent or invalid stays null, and that null
     * silently skips the matching test-format steps further down.
     */
    @Override
    protected void performCheckSpi(AbstractActivity activity) {

        ActivityConfiguration conf = activity.getConfiguration();

        AbstractStringFormatComponent.FormatStyle formatStyle = null;
        // The style is parsed only when the field passes checkDualStringInputParameter and holds a
        // string; otherwise formatStyle stays null without a report entry from this block.
        if (checkDualStringInputParameter(activity, "FormatStyle") && conf.getString("FormatStyle") != null) {
            // fromToken returns null for unknown tokens, which is what the failure branch below
            // relies on.
            formatStyle = AbstractStringFormatComponent.FormatStyle.fromToken(conf.getString("FormatStyle"));
            if (formatStyle == null) {
                String msg = "The specified format style '%s' in the activity configuration field '%s' is not one of the allowed values: %s";
                // The message lists every FormatStyle value joined by ", " so the user sees the
                // full set of choices.
                msg = String.format(msg, conf.getString("FormatStyle"), "FormatStyle", StringTools.join(", ", AbstractStringFormatComponent.FormatStyle.values()));
                addReportEntry(CheckReport.ResultType.FAILURE, msg);
            }
        }

        // The inherited checks receive the parsed style, which may be null here.
        performCheck(activity, formatStyle);

        Locale formatLocale = null;
        if (checkDualStringInputParameter(activity, "FormatLocale") && conf.getString("FormatLocale") != null) {
            formatLocale = LocaleTools.parseLocaleString(conf.getString("FormatLocale"));
            // A null result means the string could not be parsed; this also disables the subject
            // test below, since that test needs a locale.
            if (formatLocale == null) {
                String msg = "The specified format locale '%s' in the activity configuration field '%s' doesn't seem to be valid!";
                msg = String.format(msg, conf.getString("FormatLocale"), "FormatLocale");
                addReportEntry(CheckReport.ResultType.FAILURE, msg);
            }
        }

        // One set of sample arguments is built from the read parameters and shared by the subject
        // and body test-formatting.
        Object[] testFormatArguments = getTestFormatArguments(activity.getParameters(ActivityConstants.AccessType.READ));

        if (checkDualStringInputParameter(activity, "MailSubject") && conf.getString("MailSubject") != null) {
            // Unlike the body, the subject is only test-formatted when both style and locale were
            // parsed.
            if (formatStyle != null && formatLocale != null) {
                try {
                    AbstractStringFormatComponent.format(formatStyle, conf.getString("MailSubject"), formatLocale,
                        testFormatArguments);
                } catch (AbstractStringFormatComponent.FormatException ex) {
                    String msg = "The email subject specified in the activity configuration field '%s' can't be formatted! " +
                        "Also check the format style and format arguments.";
                    msg = String.format(msg, "MailSubject");
                    addReportEntry(CheckReport.ResultType.FAILURE, msg);
                }
            }
        }

        // The body is test-formatted only with a valid style; a missing locale means the default one.
        if (checkDualStringInputParameter(activity, "MailBody") && conf.getString("MailBody") != null) {
            if (formatStyle != null) {
                try {
                    AbstractStringFormatComponent.format(formatStyle, conf.getString("MailBody"), formatLocale, testFormatArguments);
                } catch (AbstractStringFormatComponent.FormatException ex) {
                    String msg = "The email body specified in the activity configuration field '%s' can't be formatted! " +
                        "Also check the format style and format arguments.";
                    msg = String.format(msg, "MailBody");
                    addReportEntry(CheckReport.ResultType.FAILURE, msg);
                }
            }
        }

        // Sender and recipient are only checked as dual string inputs here and are not
        // test-formatted, although the runtime component formats them too.
        checkDualStringInputParameter(activity, "MailTo");
        checkDualStringInputParameter(activity, "MailFrom");

        // Only the SMTP host is required; port, credentials and TLS/SSL flags are optional for
        // this check.
        checkConfEntrySet(conf, "MailSMTPHostname");
    }
}
