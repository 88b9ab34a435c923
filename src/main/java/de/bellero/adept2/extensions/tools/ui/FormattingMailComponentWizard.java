/*
 * Provides a two-step wizard that configures a mail-sending activity whose address, subject and
 * body fields are format strings filled from the activity's read parameters. The wizard adds the
 * basic page first, and adds a generic advanced configuration page only when configuration entries
 * exist. The basic page moves values between the activity configuration and its widgets: loadData
 * fills the widgets and saveData writes them back. saveData also rebuilds every read parameter
 * with the argument settings chosen in the format argument component. commit checks each mail
 * field as a printf-style format against test arguments built from the read parameters, and keeps
 * one page message per field.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.extensions.mailsupport.environments.FormattingMailComponent;
import de.bellero.adept2.extensions.tools.checks.AbstractStringFormatComponentCheck;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.GenericActivityConfigurationPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.util.components.LocaleUIComponent;
import de.bellero.adept2.util.LocaleTools;

import java.util.Locale;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormattingMailComponentWizard extends ExecutableComponentWizard {

   /**
    * Adds the basic page before any advanced page, so it is always the first page shown; the
    * advanced page is added only when at least one configuration entry exists.
    */
   @Override
   public void init(ActivityPnPWizardData data) {
      super.init(data);
      addPage(new FormattingMailWizardPage(this));

      boolean hasConfiguration = false;
      ConfigurationDescription confDesc = null;
      // A template with a non-empty configuration description enables the advanced page; otherwise
      // an original activity with stored configuration entries can still enable it, in which case
      // confDesc stays null and is passed on as null.
      if (data.getActivityTemplate() != null) {
         confDesc = data.getActivityTemplate().getConfigurationDescription();
         hasConfiguration = data.getActivityTemplate().getConfigurationDescription().getEntries().size() > 0;
      }
      hasConfiguration = hasConfiguration
            || (data.getOriginalEBP() != null && data.getOriginalEBP().getConfiguration().getAllEntries().size() > 0);

      if (hasConfiguration) {
         GenericActivityConfigurationPage acp = new GenericActivityConfigurationPage(data, confDesc, getLocale());
         acp.setTitle("Advanced Configuration");
         addPage(acp);
      }
   }

   /**
    * The superclass handles every change first; only the three read-parameter change types trigger
    * refreshAllPages here, and all other types end after the superclass call.
    */
   @Override
   public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
      super.changeNotify(type, affectedObject);
      switch (type) {
         case READ_PARAMETER_ADDED:
         case READ_PARAMETER_REMOVED:
         case READ_PARAMETER_CHANGED:
            refreshAllPages();
            break;
         default:
            // nothing to do here
      }
   }

   /**
    * Sets up the widgets for SMTP, mail content and format settings on one page; every editable
    * widget gets an auto-commit listener, so edits flow through the page's commit and save cycle.
    */
   private static class FormattingMailWizardPage extends ExecutableComponentWizardPage {

      /**
       * Page identifier handed to the superclass constructor.
       */
      public static final String PAGE_NAME = "de.bellero.tools.mail.FormattingMailer";

      // SMTP
      @Deprecated(since = "11.0.0", forRemoval = true)
      private Text smtpSettingsHostname;
      @Deprecated(since = "11.0.0", forRemoval = true)
      private Text smtpSettingsPort;
      @Deprecated(since = "11.0.0", forRemoval = true)
      private Combo smtpSettingsEncryption;
      @Deprecated(since = "11.0.0", forRemoval = true)
      private Text smtpSettingsUsername;
      @Deprecated(since = "11.0.0", forRemoval = true)
      private Text smtpSettingsPassword;

      // Email
      private Text mailTo;
      private Text mailCc;
      private Text mailBcc;
      private Text mailFrom;
      private Text mailSubject;
      private Text mailBody;

      // Format
      private LocaleUIComponent formatLocale;
      private ComboViewer formatStyle;
      /**
       * Package-private and assigned in createFormatSettings; the format style listener pushes
       * each newly selected style into it, and saveData asks it for each parameter's adapted
       * configuration.
       */
      FormatArgumentUIComponent formatArguments;

      public FormattingMailWizardPage(ExecutableComponentWizard pageSet) {
         super(pageSet, PAGE_NAME);
         setTitle("Basic Configuration");
         setDescription("Sends an email customised with process data using string formatting.");
      }

      @Override
      public void createControl(Composite parent) {
         // The page grid has two columns, with the mail or SMTP groups in the first and the format
         // settings in the second.
         Composite page = new Composite(parent, SWT.NONE);
         GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).numColumns(2).applyTo(page);

         Activity ebp = getData().getOriginalEBP();

         // The SMTP group is built only when the original activity's implementation class is
         // FormattingMailComponent; loadData and saveData use the same test before they touch
         // these fields, since the fields stay null otherwise.
         if ((ebp != null) && FormattingMailComponent.class.getName().equals(ebp.getImplementationClass())) {
            Group smtpSettingsGroup = new Group(page, SWT.NONE);
            smtpSettingsGroup.setText("SMTP Server Settings");
            // Four columns give three rows: hostname label plus a text spanning three cells, then
            // port and encryption side by side, then username and password side by side.
            GridLayoutFactory.fillDefaults().numColumns(4).margins(LayoutConstants.getSpacing()).applyTo(smtpSettingsGroup);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(smtpSettingsGroup);

            new Label(smtpSettingsGroup, SWT.NONE).setText("Hostname:");
            smtpSettingsHostname = new Text(smtpSettingsGroup, SWT.BORDER);
            GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(smtpSettingsHostname);
            smtpSettingsHostname.addModifyListener(getAutoCommitModifyListener());

            new Label(smtpSettingsGroup, SWT.NONE).setText("Port:");
            smtpSettingsPort = new Text(smtpSettingsGroup, SWT.BORDER);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(smtpSettingsPort);
            smtpSettingsPort.addModifyListener(getAutoCommitModifyListener());

            new Label(smtpSettingsGroup, SWT.NONE).setText("Encryption:");
            smtpSettingsEncryption = new Combo(smtpSettingsGroup, SWT.READ_ONLY);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(smtpSettingsEncryption);
            // The item order fixes the indexes loadData and saveData rely on: 0 means none, 1
            // means TLS and 2 means SSL.
            smtpSettingsEncryption.add("none");
            smtpSettingsEncryption.add("TLS");
            smtpSettingsEncryption.add("SSL");
            smtpSettingsEncryption.addSelectionListener(getAutoCommitSelectionListener());

            new Label(smtpSettingsGroup, SWT.NONE).setText("Username:");
            smtpSettingsUsername = new Text(smtpSettingsGroup, SWT.BORDER);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(smtpSettingsUsername);
            smtpSettingsUsername.addModifyListener(getAutoCommitModifyListener());

            new Label(smtpSettingsGroup, SWT.NONE).setText("Password:");
            smtpSettingsPassword = new Text(smtpSettingsGroup, SWT.BORDER | SWT.PASSWORD);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(smtpSettingsPassword);
            smtpSettingsPassword.addModifyListener(getAutoCommitModifyListener());

            // With SMTP settings the format group spans two rows of the second column, so it
            // stands beside both the SMTP group and the email content group placed below the SMTP
            // group.
            createFormatSettings(page, 2);
            createEmailContent(page);
         } else {
            // Without SMTP settings the email content takes the first column and the format group
            // the second, in a single row.
            createEmailContent(page);
            createFormatSettings(page, 1);
         }

         // The control is registered before refresh so that the page already owns its widgets when
         // it is refreshed.
         setControl(page);
         refresh();
      }

      /**
       * Builds a two-column group holding locale, format style, the argument order component and a
       * help text; rowSpan lets the group fill one or two rows of the page grid.
       */
      private void createFormatSettings(Composite page, int rowSpan) {
         Group formatSettings = new Group(page, SWT.NONE);
         GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getSpacing()).applyTo(formatSettings);
         GridDataFactory.fillDefaults().grab(true, false).span(1, rowSpan).applyTo(formatSettings);
         formatSettings.setText("Format Settings");

         new Label(formatSettings, SWT.NONE).setText("Locale:");
         formatLocale = new LocaleUIComponent(formatSettings);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(formatLocale.getControl());
         formatLocale.getCombo().addModifyListener(getAutoCommitModifyListener());

         new Label(formatSettings, SWT.NONE).setText("Format Style:");
         formatStyle = new ComboViewer(formatSettings, SWT.READ_ONLY);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(formatStyle.getControl());
         formatStyle.setContentProvider(new ArrayContentProvider());
         // Each style shows its token, plus a limit suffix only when the limit is finite; a style
         // with a maxArgumentCount of 3 shows its token followed by " (3 args max)", and one with
         // Integer.MAX_VALUE shows just the token.
         formatStyle.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
               AbstractStringFormatComponent.FormatStyle formatStyle = (AbstractStringFormatComponent.FormatStyle) element;
               int maxArgCount = formatStyle.maxArgumentCount();
               String text = formatStyle.token();
               if (maxArgCount != Integer.MAX_VALUE) {
                  text += " (" + maxArgCount + " args max)";
               }
               return text;
            }
         });
         formatStyle.setInput(AbstractStringFormatComponent.FormatStyle.values());
         formatStyle.addSelectionChangedListener(getAutoCommitSelectionChangedListener());
         // A second listener, besides auto-commit, passes the chosen style to the argument
         // component; the null check skips an empty selection, for which getFirstElement returns
         // null.
         formatStyle.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
               StructuredSelection selection = (StructuredSelection) event.getSelection();
               AbstractStringFormatComponent.FormatStyle formatStyle = (AbstractStringFormatComponent.FormatStyle) selection.getFirstElement();
               if (formatStyle != null) {
                  formatArguments.setFormatStyle(formatStyle);
               }
            }
         });

         Label formatSettingsArgumentOrderLabel = new Label(formatSettings, SWT.NONE);
         GridDataFactory.fillDefaults().applyTo(formatSettingsArgumentOrderLabel);
         formatSettingsArgumentOrderLabel.setText("Argument Order:");
         formatArguments = new FormatArgumentUIComponent(formatSettings, getLocale());
         // A height hint of 150 pixels keeps the argument list a usable size while it still grows
         // with the group.
         GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 150).grab(true, true).applyTo(formatArguments.getControl());
         formatArguments.addSelectionListener(getAutoCommitSelectionListener());

         Text help1 = new Text(formatSettings, SWT.READ_ONLY | SWT.WRAP);
         help1.setText("Select the input parameters that should be used as format arguments and arrange them in the desired order.");
         GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(help1);
         // The read-only help text takes the group's background so it reads as a label rather than
         // an input box.
         help1.setBackground(formatSettings.getBackground());
      }

      /**
       * Four columns pair the short fields: To and From share a row, then CC and BCC; Subject and
       * Body each span three cells after their label, and Body is the only field that grows
       * vertically.
       */
      private void createEmailContent(Composite page) {
         Group mailGroup = new Group(page, SWT.NONE);
         mailGroup.setText("Email Content");
         GridLayoutFactory.fillDefaults().numColumns(4).margins(LayoutConstants.getSpacing()).applyTo(mailGroup);
         GridDataFactory.fillDefaults().grab(true, true).applyTo(mailGroup);

         new Label(mailGroup, SWT.NONE).setText("To:");
         mailTo = new Text(mailGroup, SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(mailTo);
         mailTo.addModifyListener(getAutoCommitModifyListener());

         new Label(mailGroup, SWT.NONE).setText("From:");
         mailFrom = new Text(mailGroup, SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(mailFrom);
         mailFrom.addModifyListener(getAutoCommitModifyListener());

         new Label(mailGroup, SWT.NONE).setText("CC:");
         mailCc = new Text(mailGroup, SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(mailCc);
         mailCc.addModifyListener(getAutoCommitModifyListener());

         new Label(mailGroup, SWT.NONE).setText("BCC:");
         mailBcc = new Text(mailGroup, SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, false).applyTo(mailBcc);
         mailBcc.addModifyListener(getAutoCommitModifyListener());

         new Label(mailGroup, SWT.NONE).setText("Subject:");
         mailSubject = new Text(mailGroup, SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, false).span(3, 1).applyTo(mailSubject);
         mailSubject.addModifyListener(getAutoCommitModifyListener());

         new Label(mailGroup, SWT.NONE).setText("Body:");
         mailBody = new Text(mailGroup, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
         GridDataFactory.fillDefaults().grab(true, true).span(3, 1).applyTo(mailBody);
         mailBody.addModifyListener(getAutoCommitModifyListener());
      }

      /**
       * The superclass commit runs first, then each of the six mail fields is checked separately,
       * so one bad field does not hide a message for another.
       */
      @Override
      public void commit() {
         super.commit();

         checkFormatString(mailTo.getText(), "mailTo", "email 'to'");
         checkFormatString(mailFrom.getText(), "mailFrom", "email 'from'");
         checkFormatString(mailCc.getText(), "mailCc", "email 'cc'");
         checkFormatString(mailBcc.getText(), "mailBcc", "email 'bcc'");
         checkFormatString(mailSubject.getText(), "mailSubject", "email subject");
         checkFormatString(mailBody.getText(), "mailBody", "email body");
      }

      /**
       * Checks the field by formatting it once with test arguments, always in printf style
       * whatever style is selected; success clears the message stored under msgKey, and failure
       * replaces it with text built from the field name and the cause's class and message.
       */
      private void checkFormatString(String formatString, String msgKey, String fieldName) {
         // format strings are always checked with the printf style
         AbstractStringFormatComponent.FormatStyle formatStyle = AbstractStringFormatComponent.FormatStyle.PRINTF_FORMATTER;

         // The locale comes from the combo's current text, so the check matches what the user sees
         // rather than the saved value.
         Locale locale = LocaleTools.parseLocaleString(formatLocale.getCombo().getText());

         // Test arguments are derived from the current read parameters, so a format referring to
         // more arguments than there are parameters can fail here.
         Object[] testFormatArguments = AbstractStringFormatComponentCheck.getTestFormatArguments(getData().getParameters(ActivityConstants.AccessType.READ));

         String errMsg = "Error in %s:\n%s: %s";
         try {
            AbstractStringFormatComponent.format(formatStyle, formatString, locale, testFormatArguments);
            removeMessage(msgKey);
         } catch (AbstractStringFormatComponent.FormatException ex) {
            Throwable cause = ex.getCause();
            String msg = errMsg;
            msg = String.format(msg, fieldName, cause.getClass().getName(), cause.getMessage());
            // Each field has its own key, such as mailTo or mailBody, so adding a message for one
            // field leaves the messages of the other fields as they are.
            addMessage(msgKey, 3, msg);
         }
      }

      /**
       * Fills all widgets from the configuration; SMTP widgets are touched only under the same
       * implementation-class test createControl used to build them.
       */
      @Override
      protected void loadData() {
         Activity ebp = getData().getOriginalEBP();
         if ((ebp != null) && FormattingMailComponent.class.getName().equals(ebp.getImplementationClass())) {
            smtpSettingsHostname.setText(confGet("MailSMTPHostname"));
            smtpSettingsPort.setText(confGet("MailSMTPPort"));
            // TLS is checked before SSL, so a configuration with both flags true selects index 1
            // (TLS); with neither flag true, index 0 (none) is selected.
            if (Boolean.TRUE.equals(getData().getConfiguration().getBoolean("MailSMTPUseTLS"))) {
               smtpSettingsEncryption.select(1);
            } else if (Boolean.TRUE.equals(getData().getConfiguration().getBoolean("MailSMTPUseSSL"))) {
               smtpSettingsEncryption.select(2);
            } else {
               smtpSettingsEncryption.select(0);
            }
            smtpSettingsUsername.setText(confGet("MailSMTPUsername"));
            smtpSettingsPassword.setText(confGet("MailSMTPPassword"));
         }

         mailTo.setText(confGet("MailTo"));
         mailFrom.setText(confGet("MailFrom"));
         mailCc.setText(confGet("MailCC"));
         mailBcc.setText(confGet("MailBCC"));
         mailSubject.setText(confGet("MailSubject"));
         mailBody.setText(confGet("MailBody"));

         formatLocale.getCombo().setText(confGet("FormatLocale"));
         // A missing or unknown style token gives null from fromToken, so the selection falls back
         // to the printf style and the combo is never left empty.
         AbstractStringFormatComponent.FormatStyle formatStyle = AbstractStringFormatComponent.FormatStyle
               .fromToken(confGet("FormatStyle"));
         if (formatStyle == null) {
            formatStyle = AbstractStringFormatComponent.FormatStyle.PRINTF_FORMATTER;
         }
         this.formatStyle.setSelection(new StructuredSelection(formatStyle));
         // The argument component receives the current read parameters each time data is loaded.
         formatArguments.setInputParameters(getData().getParameters(ActivityConstants.AccessType.READ));
      }

      /**
       * Writes the widgets back into the configuration and then replaces every read parameter with
       * a copy carrying its adapted argument configuration.
       */
      @Override
      protected void saveData() {
         ChangeableActivityConfiguration conf = getData().getConfiguration();

         Activity ebp = getData().getOriginalEBP();
         // SMTP keys change only when an original activity exists: they are written for
         // FormattingMailComponent and removed for any other implementation class, and left as
         // they are when there is no original activity.
         if (ebp != null) {
            if (FormattingMailComponent.class.getName().equals(ebp.getImplementationClass())) {
               conf.setString("MailSMTPHostname", smtpSettingsHostname.getText());
               conf.setString("MailSMTPPort", smtpSettingsPort.getText());
               // Index 1 stores TLS only and index 2 stores SSL only; any other index, including
               // -1 for no selection, stores both flags as false, so at most one flag is ever
               // true.
               switch (smtpSettingsEncryption.getSelectionIndex()) {
                  case 1:
                     conf.setBoolean("MailSMTPUseTLS", true);
                     conf.setBoolean("MailSMTPUseSSL", false);
                     break;
                  case 2:
                     conf.setBoolean("MailSMTPUseTLS", false);
                     conf.setBoolean("MailSMTPUseSSL", true);
                     break;
                  default:
                     conf.setBoolean("MailSMTPUseTLS", false);
                     conf.setBoolean("MailSMTPUseSSL", false);
               }
               conf.setString("MailSMTPUsername", smtpSettingsUsername.getText());
               conf.setString("MailSMTPPassword", smtpSettingsPassword.getText());
            } else {
               conf.remove("MailSMTPHostname");
               conf.remove("MailSMTPPort");
               conf.remove("MailSMTPUseTLS");
               conf.remove("MailSMTPUseSSL");
               conf.remove("MailSMTPUsername");
               conf.remove("MailSMTPPassword");
            }
         }
         conf.setString("MailTo", mailTo.getText());
         conf.setString("MailFrom", mailFrom.getText());
         conf.setString("MailCC", mailCc.getText());
         conf.setString("MailBCC", mailBcc.getText());
         conf.setString("MailSubject", mailSubject.getText());
         conf.setString("MailBody", mailBody.getText());

         // A locale that is blank after trimming removes the key rather than storing whitespace; a
         // non-blank locale is stored as typed, untrimmed.
         if (formatLocale.getCombo().getText().trim().equals("")) {
            conf.remove("FormatLocale");
         } else {
            conf.setString("FormatLocale", formatLocale.getCombo().getText());
         }

         // The style is read from the viewer's current selection, which loadData always sets to a
         // style.
         AbstractStringFormatComponent.FormatStyle formatStyle = (AbstractStringFormatComponent.FormatStyle) ((StructuredSelection) this.formatStyle
               .getSelection()).getFirstElement();
         conf.setString("FormatStyle", formatStyle.token());

         // Every read parameter is rebuilt with all of its attributes copied unchanged except its
         // configuration, which comes from the argument component; the old parameter is passed
         // both to the factory and to changeParameter, where it is replaced.
         for (ProcessModelParameter param : getData().getParameters(ActivityConstants.AccessType.READ)) {
            ChangeableActivityConfiguration paramConf = formatArguments.adaptParameterConfiguration(param);
            ProcessModelParameter newParam = Activator.getDefault().getActivityManagerService().getProcessModelFactory().createProcessModelParameter(
                  param.getName(),
                  param.getDescription(),
                  param.getDataType(),
                  param.getUDTName(),
                  param.getIdentifierID(),
                  param.isOptional(),
                  param.isVirtual(),
                  param.isFailure(),
                  param.getDefaultValue(),
                  paramConf,
                  param,
                  param.getUserAttributes());

            getData().changeParameter(param, newParam, ActivityConstants.AccessType.READ);
         }
      }
   }
}
