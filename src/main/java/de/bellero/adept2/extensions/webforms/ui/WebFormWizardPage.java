/*
 * Plug-and-play wizard for web form activities. It adds one page that edits the upload directory
 * and the visibility of the send, suspend, close and abort buttons directly in the wizard data's
 * activity configuration, writing on each edit. On finish, when an existing activity whose name
 * does not start with "Web" is being edited, it looks up the web form activity template at the
 * repository's latest revision, choosing the printable variant from the activity name. It then
 * swaps in a new activity built from that template while keeping the wizard's read and write
 * parameters; if the lookup throws, a warning is logged and the activity stays as it was.
 */
package de.bellero.adept2.extensions.webforms.ui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.types.Triple;

import java.util.logging.Logger;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page for PnP wizard to specify parameters for Web Forms.
 */
@SuppressWarnings("restriction")
public class WebFormWizardPage extends ExecutableComponentWizard {

    /**
     * Executable component shared by both web form variants; only the operation and template names
     * differ between the plain and printable forms.
     */
    public static final String WEB_FORM_EXECUTABLE_COMPONENT_NAME = "de.bellero.form.WebForm";

    public static final String WEB_FORM_OPERATION_NAME = "WebForm";

    public static final String WEB_FORM_ACTIVITY_TEMPLATE_NAME = "WebForm";

    public static final String WEB_PRINTABLE_FORM_OPERATION_NAME = "WebPrintableForm";

    public static final String WEB_PRINTABLE_FORM_ACTIVITY_TEMPLATE_NAME = "WebPrintableForm";

    final String FORM_CONF_KEY = "xmlForm";

    /**
     * Path where files uploaded by a client or a user will be stored.
     */
    static final String CONF_FILE_STORE_PATH = "FileStorePath";

    /**
     * Boolean configuration keys: when a key is absent, the page shows send, suspend and close as
     * checked and abort as unchecked.
     */
    static final String CONF_SHOW_SEND_BUTTON = "ShowSendButton";

    static final String CONF_SHOW_SUSPEND_BUTTON = "ShowSuspendButton";

    static final String CONF_SHOW_CLOSE_BUTTON = "ShowCloseButton";
    
    static final String CONF_SHOW_ABORT_BUTTON = "ShowAbortButton";

    /**
     * Process model factory taken from the full client service once in the constructor and used in
     * performFinish to build the replacement activity.
     */
    protected final ProcessModelFactory factory;

    /**
     * Create a new page for plug and play wizard.
     */
    public WebFormWizardPage() {
        // Only this one page is added, so the wizard shows just the file store and button
        // configuration.
        addPage(new FormStartPage());

        factory = Activator.getDefault().getFullService().getProcessModelFactory();
    }

    @Override
    public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {

    }

    @Override
    public void performFinish() {
        ActivityPnPWizardData data = getData();

        // Replacement happens only for an existing activity whose name does not begin with "Web";
        // new activities, and ones already named for example "WebForm" or "WebPrintableForm", are
        // left unchanged.
        if (data.isExistingEBP() && !data.getActivityName().startsWith("Web")) {
            Activity currentActivity = data.getOriginalEBP();

            ADEPT2ClientService service = Activator.getDefault().getFullService();
            ActivityRepository ar = service.getActivityRepository();
            // Stays null if the lookup throws; it is only used inside the try block.
            ActivityTemplate replacementTemplate = null;

            try {
                SessionToken session = service.getSessionToken();
                // The template is resolved at the newest revision the repository's revision
                // manager reports, so a repository update between wizard runs changes which
                // template version is used.
                long revision = ar.getRevisionManager().getLatestRevision(session).getRevision();

                Triple<String, String, String> webFormNames;
                // The choice between plain and printable depends only on the current activity's
                // name.
                webFormNames = getWebFormNamesForWJP(currentActivity);
                String ecName = webFormNames.getFirst();
                String operationName = webFormNames.getSecond();
                String atdName = webFormNames.getThird();

                // A null result is handled by the check below, which then skips the replacement;
                // UnknownEntityException is handled by the catch block.
                replacementTemplate = ar.getActivityTemplateRevision(session, ecName, operationName, atdName, revision);

                if (replacementTemplate != null) {
                    // Everything except the parameters comes from the template, including the
                    // implementation class, class paths, configuration, test configuration and
                    // parameter change policy; the read and write parameters come from the wizard
                    // data so the parameters set up in the wizard carry over.
                    Activity replacement = factory.createActivity(replacementTemplate.getID(), ecName, operationName, replacementTemplate.getConfigurationName(), atdName,
                            replacementTemplate.getDescription(), replacementTemplate.getImplementationClass(), replacementTemplate.getSeparatedClassPaths(),
                            replacementTemplate.getClassLoaderUsage(), replacementTemplate.getSystemComponent(), replacementTemplate.getGUIContextID(),
                            replacementTemplate.getExecutionControlProperties(), replacementTemplate.supportsViewOnly(), replacementTemplate.supportsTestExecution(), replacementTemplate.getIconID(),
                            replacementTemplate.getAttributeOrigins(), replacementTemplate.getConfiguration(), replacementTemplate.getTestConfiguration(), replacementTemplate.getParameterChangePolicy(),
                            data.getParameters(ActivityConstants.AccessType.READ), data.getParameters(ActivityConstants.AccessType.WRITE), replacementTemplate, replacementTemplate.getUserAttributes());

                    // From here on the wizard data holds the replacement in place of the original
                    // activity.
                    data.replaceActivity(replacement);
                }
            } catch (UnknownEntityException e) {
                String msg = "The activity template with ecName '%s', operationName '%s', atdName '%s' was not found in the activity repository.";
                // The warning names the activity being replaced, not the web form template names
                // that were looked up.
                msg = String.format(msg, currentActivity.getExecutableComponentName(), currentActivity.getOperationName(), currentActivity.getActivityName());
                Logger.getLogger(WebFormWizardPage.class.getName()).warning(msg);
            }
        }
    }

    /**
     * Returns the executable component name, operation name and activity
     * template name of the web form replacing the given activity; printable
     * activities get the printable web form.
     *
     * @param currentActivity the current activity to retrieve names for
     * @return triple of exec. comp. name, operation name and activity template
     *         names
     */
    private Triple<String, String, String> getWebFormNamesForWJP(Activity currentActivity) {
        Triple<String, String, String> webFormNames;
        
        // The check is case-sensitive: "INVOICE_PRINTABLE" selects WebPrintableForm, while
        // "InvoicePrintable" falls through to the plain WebForm.
        if (currentActivity.getActivityName().contains("PRINTABLE")) {
            webFormNames = new Triple<String, String, String>(WEB_FORM_EXECUTABLE_COMPONENT_NAME, WEB_PRINTABLE_FORM_OPERATION_NAME, WEB_PRINTABLE_FORM_ACTIVITY_TEMPLATE_NAME);
        } else {
            webFormNames = new Triple<String, String, String>(WEB_FORM_EXECUTABLE_COMPONENT_NAME, WEB_FORM_OPERATION_NAME, WEB_FORM_ACTIVITY_TEMPLATE_NAME);
        }
        
        
        return webFormNames;
    }

    /**
     * Wizard page holding the configuration editors; each control writes straight into
     * getData().getConfiguration() as it changes, so there is no separate apply step.
     */
    protected class FormStartPage extends WizardPage {

        protected Composite composite;

        private Text txFileStorePath;

        private Button cbShowSendButton;

        private Button cbShowSuspendButton;

        private Button cbShowCloseButton;
        
        private Button cbShowAbortButton;
        

        protected FormStartPage() {
            super("WebFormEditorPage");
            setTitle("Web Form Editor");
            setDescription("Determine which buttons will be visible on the form.");
        }

        @Override
        public void createControl(final Composite parent) {
            // ui container
            composite = new Composite(parent, SWT.NONE);
            // Three columns: the file store row uses label, text field and browse button, and each
            // checkbox spans all three.
            composite.setLayout(new GridLayout(3, false));

            // title for configuration
            Label lbConfiguration = new Label(composite, SWT.NONE);
            lbConfiguration.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).align(SWT.LEFT, SWT.TOP).create());
            FontTools.changeFont(lbConfiguration, SWT.NORMAL, 1);
            lbConfiguration.setText("Configuration");

            // configuration area
            final Composite confArea = new Composite(composite, SWT.NONE);
            // Indented by 10 pixels and grabbing horizontal space so the path field can widen with
            // the dialog.
            confArea.setLayoutData(GridDataFactory.fillDefaults().indent(10, 0).span(3, 1).grab(true, false).create());
            confArea.setLayout(new GridLayout(3, false));

            // file store path
            new Label(confArea, SWT.NONE).setText("File Store Path: ");

            txFileStorePath = new Text(confArea, SWT.BORDER);
            txFileStorePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // The field is filled before the modify listener is added, so loading the stored path
            // does not write it back.
            if (getData().getConfiguration().getString(CONF_FILE_STORE_PATH) != null) {
                txFileStorePath.setText(getData().getConfiguration().getString(CONF_FILE_STORE_PATH));
            }
            txFileStorePath.addModifyListener(new ModifyListener() {

                @Override
                public void modifyText(ModifyEvent e) {
                    ChangeableActivityConfiguration conf = getData().getConfiguration();
                    // Trimming makes a whitespace-only entry count as empty, which removes the key
                    // rather than storing blanks; "  /data  " is stored as "/data".
                    String path = txFileStorePath.getText().trim();
                    if (path.length() == 0) {
                        conf.remove(CONF_FILE_STORE_PATH);
                    } else {
                        conf.setString(CONF_FILE_STORE_PATH, path);
                    }
                }
            });

            Button bnFileStorePathBrowse = new Button(confArea, SWT.PUSH);
            bnFileStorePathBrowse.setText("Browse...");
            bnFileStorePathBrowse.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog dd = new DirectoryDialog(confArea.getShell(), SWT.OPEN);
                    dd.setMessage("Please select the directory where uploaded attachments should be stored.");
                    String path = dd.open();
                    // open() returns null on cancel, leaving the field untouched; a chosen path
                    // goes through setText, which fires the modify listener and so stores it.
                    if (path != null) {
                        txFileStorePath.setText(path);
                    }
                }
            });
            
            cbShowSendButton = new Button(confArea, SWT.CHECK);
            // Spans all three grid columns so each checkbox gets its own row.
            cbShowSendButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 3, 1));
            cbShowSendButton.setText("Show Send-Button");

            Boolean showSendButton = getData().getConfiguration().getBoolean(CONF_SHOW_SEND_BUTTON);
            if (showSendButton == null) {
                // An unset key is shown as checked, but nothing is written until the box is
                // toggled, so the configuration keeps the key absent and its reader must apply the
                // same default.
                showSendButton = true;
            }
            cbShowSendButton.setSelection(showSendButton);
            cbShowSendButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Writes the state on every toggle, so once toggled the key exists even if it
                    // is set back to its original state.
                    getData().getConfiguration().setBoolean(CONF_SHOW_SEND_BUTTON, cbShowSendButton.getSelection());
                }
            });
            
            cbShowSuspendButton = new Button(confArea, SWT.CHECK);
            cbShowSuspendButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 3, 1));
            cbShowSuspendButton.setText("Show Suspend-Button");

            Boolean showSuspendButton = getData().getConfiguration().getBoolean(CONF_SHOW_SUSPEND_BUTTON);
            // Same default as the send button: an unset key shows as checked.
            if (showSuspendButton == null) {
                showSuspendButton = true;
            }
            cbShowSuspendButton.setSelection(showSuspendButton);
            cbShowSuspendButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    getData().getConfiguration().setBoolean(CONF_SHOW_SUSPEND_BUTTON, cbShowSuspendButton.getSelection());
                }
            });
            cbShowCloseButton = new Button(confArea, SWT.CHECK);
            cbShowCloseButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 3, 1));
            cbShowCloseButton.setText("Show Close-Button");

            Boolean showCloseBoolean = getData().getConfiguration().getBoolean(CONF_SHOW_CLOSE_BUTTON);
            if (showCloseBoolean == null) {
                // Same default again: an unset close key shows as checked.
                showCloseBoolean = true;
            }
            cbShowCloseButton.setSelection(showCloseBoolean);
            cbShowCloseButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    getData().getConfiguration().setBoolean(CONF_SHOW_CLOSE_BUTTON, cbShowCloseButton.getSelection());
                }
            });
           
            cbShowAbortButton = new Button(confArea, SWT.CHECK);
            cbShowAbortButton.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, false, false, 3, 1));
            cbShowAbortButton.setText("Show Abort-Button");

            Boolean showAbortButton = getData().getConfiguration().getBoolean(CONF_SHOW_ABORT_BUTTON);
            if (showAbortButton == null) {
                // Unlike the other three, the abort button defaults to unchecked when its key is
                // unset.
                showAbortButton = false;
            }
            cbShowAbortButton.setSelection(showAbortButton);
            cbShowAbortButton.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    getData().getConfiguration().setBoolean(CONF_SHOW_ABORT_BUTTON, cbShowAbortButton.getSelection());
                }
            });
            
            // A JFace wizard page must register its top-level control with setControl, or the
            // wizard cannot show the page.
            setControl(composite);
        }
    }

}
