package de.bellero.adept2.app.testclient.actions;

import de.bellero.adept2.app.testclient.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.ui.wizards.StartInstanceWizard;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens a file chooser to load an XML-serialized template, and immediately
 * starts an instance of the selected template.
 * <p>
 * If several templates are selected, the template to start an instance of will
 * be prompted.
 *
 *
 *
 */
public class InstantiateTemplateAction extends Action {

    /** The ID of this action. */
    public static final String ID = Activator.getDefault().getPluginID() + ".OpenFileAction";

    /** Logger for this class */
    protected final Logger logger = LoggerTools.getLogger(this);

    /** The extensions which will be listed in the file chooser */
    private static final String[] extensions = { "*.template", "*.instance", "*.*" };

    /** The preference store's key for the last file open path. */
    private static final String PREF_FILE_OPEN_PATH = Activator.getDefault().getPluginID() + ".FileOpenPath";

    /** The workbench window whose shell is used for the dialogues. */
    private IWorkbenchWindow window;

    /** The path to the last loaded file. */
    private String initialPath;

    /**
     * Creates a new InstantiateTemplateAction.
     *
     * @param window
     *            the window whose shell is used for the dialogues.
     */
    public InstantiateTemplateAction(final IWorkbenchWindow window) {

        this.window = window;

        setId(InstantiateTemplateAction.ID);
        setText("Instantiate template...");
        setEnabled(true);
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        // The directory of the last successful open, stored under a plugin-specific key.
        initialPath = prefs.getString(InstantiateTemplateAction.PREF_FILE_OPEN_PATH);
        if (initialPath == null) {
            initialPath = System.getProperty("user.dir");
        }
    }

    /**
     * Opens a file dialog to load XML-serialized templates from. The loaded templates are stored and an
     * instance of one of them is started afterwards.
     */
    @Override
    public void run() {

        // SWT.MULTI allows several files; all returned names are relative to the filter path.
        FileDialog dialog = new FileDialog(this.window.getShell(), SWT.OPEN | SWT.MULTI);
        dialog.setText("Open file");
        if (initialPath != null) {
            dialog.setFilterPath(initialPath);
        }
        dialog.setFilterExtensions(extensions);
        dialog.open();

        // An empty file name means the dialog was cancelled or nothing was chosen.
        if (dialog.getFileName().equals("")) {
            // the dialog was cancelled
            return;
        }

        // Must be set before loading, because getTemplateFromFile joins this directory with each
        // selected file name.
        initialPath = dialog.getFilterPath();

        // the file open path ensures that the next time the dialog
        // is used, the user will get into the directory they expect
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        prefs.setValue(InstantiateTemplateAction.PREF_FILE_OPEN_PATH, initialPath);

        Set<Template> templateSet = new HashSet<>();

        String[] paths = dialog.getFileNames();

        // Files that fail to load give null and are skipped; the rest are collected in a set.
        for (String fileName : paths) {
            Template temp = getTemplateFromFile(fileName);
            if (temp != null) {
                templateSet.add(temp);
            }
        }

        // transform the Set to an array
        Template[] templates = new Template[templateSet.size()];
        // The order of this array is the set's iteration order; getTemplateStatus and
        // storeTemplates pair templates[i] with status[i] by index.
        templateSet.toArray(templates);

        // get default template status
        TemplateStatus[] templateStatus = getTemplateStatus(templates);

        // try and store the template
        if (!storeTemplates(templates, templateStatus)) {
            // produce an error to the screen
            String title = "An error occurred";
            String msg = "An error occurred while trying to store the template(s) to the template manager. Fix the problems " +
                    "presented in the check report and try again!";
            MessageDialog dia = new MessageDialog(this.window.getShell(), title, null, msg, MessageDialog.ERROR, 0,
                    new String[] { IDialogConstants.OK_LABEL });
            dia.open();
            return;
        }

        // at this point, every template has successfully been stored
        AdministrationService admService = Activator.getDefault().getAdministrationService();
        SessionToken session = admService.getSessionToken();

        Template template;
        // With several templates the user chooses which to start; with exactly one it is started
        // directly.
        if (templates.length != 1) {
            // check whether all templates are already stored
            Set<UUID> allTemplateIDs = admService.getProcessManager().getTemplateManager().getAllTemplateIDs(session);

            // get all templates which can be instantiated:
            Set<Template> startableTemplateSet = new HashSet<>();

            for (int i = 0; i < templates.length; i++) {
                // A template is offered only if the template manager knows its ID and it has no
                // READ parameters, so no input values are needed.
                if (allTemplateIDs.contains(templates[i].getID()) &&
                        templates[i].getParameters(ActivityConstants.AccessType.READ).size() == 0) {
                    startableTemplateSet.add(templates[i]);
                }
            }

            // startableTemplates and templateNames share their index, so the combo's index maps
            // straight back to a template.
            Template[] startableTemplates = new Template[startableTemplateSet.size()];
            startableTemplateSet.toArray(startableTemplates);
            String[] templateNames = new String[startableTemplateSet.size()];
            for (int i = 0; i < startableTemplates.length; i++) {
                templateNames[i] = startableTemplates[i].getName();
            }

            MessageDialogWithCombo dia = new MessageDialogWithCombo(this.window.getShell(), "Select template to start",
                    null, "Select the template that should be started", MessageDialog.QUESTION, 0,
                    templateNames, IDialogConstants.OK_LABEL);

            // Returns without starting anything when no template qualifies.
            if (templateNames.length == 0) {
                // no template to instantiate chosen - abort
                return;
            }

            // open the dialog; abort unless the OK button (index 0) was pressed
            if (dia.open() != 0) {
                return;
            }

            // get the template to start an instance of
            template = startableTemplates[dia.getSelection()];

        } else {
            // only one template stored, use it
            template = templates[0];
        }

        InstanceDataContainer instanceDataContainer = null;

        // initialize InstanceDataContainer, if necessary
        Set<ProcessModelParameter> templateInputParams = template.getParameters(ActivityConstants.AccessType.READ);
        // Input values are collected only when the template has READ parameters; otherwise the
        // data container stays null.
        if (!templateInputParams.isEmpty()) {
            // create a StartInstanceWizard instance
            StartInstanceWizard wizard = new StartInstanceWizard(templateInputParams);

            // create and prepare dialog to obtain the process template's input values
            OverviewWizardDialogue inputDialog = new OverviewWizardDialogue(this.window.getShell(), wizard);
            // Fixed page size of 800 by 300 for the wizard pages.
            inputDialog.setPageSize(800, 300);

            // open the dialog
            int userChoice = inputDialog.open();

            // Cancelling the wizard returns before a data container is created.
            if (userChoice != Window.OK) {
                // abort if the dialog was not confirmed
                return;
            }

            // Created only after the user confirmed, so a cancelled wizard creates no container.
            instanceDataContainer = admService.getInstanceControl().createInstanceDataContainer(session, template.getID());

            try {
                // A parameter the container does not know or a value of the wrong type aborts the
                // start after reporting the error.
                wizard.writeInputValuesTo(templateInputParams, instanceDataContainer);
            } catch (NoSuchParameterException | InvalidDataTypeException ex) {
                String msg = "An error occured while copying data for the new process instance.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
                return;
            }

        }

        // start an instance of the chosen template
        StartInstanceAction sia = new StartInstanceAction(template, instanceDataContainer);
        // instanceDataContainer is null here for templates without input parameters.
        sia.run();

    }

    /**
     * Loads a single XML-serialized template from <code>fileName</code>.
     * In case of any errors caused by the parser, a dialog will pop up and the return value will be <code>null</code>.
     *
     * @param fileName
     *            file name from which the template is going to be deserialized.
     *
     * @return the template instance, or <code>null</code> if any errors occurred
     */
    private Template getTemplateFromFile(String fileName) {
        // open the entire chosen file as a template
        File file = new File(this.initialPath + File.separator + fileName);

        // initialize a ProcessModelFactory to create the template from the file
        ProcessModelFactory pmf = Activator.getDefault().getAdministrationService().getProcessModelFactory();
        // Templates are imported as changeable.
        pmf.setCreateChangeable(true);

        // create a ProcessModelXMLImport object to start deserializing
        ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);

        // Message of any occurred exceptions
        String message = String.format("Couldn't load the template from '%1$s': ", file.toString());
        // Stays null if the import returns null without throwing; the message then carries no
        // cause.
        Exception exception = null;

        Template template = null;
        try {
            template = xmlImport.getTemplateFromFile(file);
        } catch (VersionException e) {
            message += e;
            exception = e;
        } catch (XMLFormatException e) {
            message += e;
            exception = e;
        } catch (IOException e) {
            message += e;
            exception = e;
        }

        // nothing bad happened while loading the template
        if (template != null) {
            return template;
        }

        // error while loading the template - open a dialog and return null
        logger.log(Level.SEVERE, message, exception);
        logger.severe("Caught an exception loading the template, returning.");

        // the shell of the new dialog
        Shell sha = null;

        // produce an error to the screen
        MessageDialog d = new MessageDialog(sha, "Error opening the file", null, message, MessageDialog.ERROR, 0,
                new String[] { IDialogConstants.OK_LABEL });
        // The dialog has no parent shell.
        d.open();
        return null;
    }

    /**
     * sets default {@link TemplateStatus}es for each template in <code>templates</code>.
     *
     * @param templates the templates for which the status should be created
     * @return the default template status
     */
    private TemplateStatus[] getTemplateStatus(Template[] templates) {
        // get status for every template - default
        TemplateStatus[] templateStatus = new TemplateStatus[templates.length];

        // One default status per template, at the same index as its template.
        for (int i = 0; i < templates.length; i++) {
            // create the default template status
            TemplateStatus status = Activator.getDefault().getAdministrationService().getProcessModelFactory().createDefaultTemplateStatus(templates[i].getID());

            // any template can use a reference of this template
            status.setSubprocessUsage(ProcessConstants.TemplateUsage.COPY_OR_REFERENCE);

            // add status
            templateStatus[i] = status;
        }

        return templateStatus;
    }

    /**
     * Tries and stores all templates in the TemplateManager under the given {@link TemplateStatus} array. If a non-valid
     * template is encountered, they get stored later until all templates are stored
     *
     * @param templates the templates to store
     * @param status the status to set for each template
     *
     * @return <code>true</code>, if all templates could be stored, <code>false</code> otherwise
     */
    private boolean storeTemplates(Template[] templates, TemplateStatus[] status) {
        // storage success?
        boolean ret = true;

        // store templates
        Set<Integer> temp = new HashSet<>();
        Set<CheckReport> reports = new HashSet<>();

        for (int i = 0; i < templates.length; i++) {
            CheckReport report = storeTemplate(templates[i], status[i]);
            // Relies on the order of ResultType: any result above INFO counts as a failed store.
            if (report.getCheckResult().ordinal() > CheckReport.ResultType.INFO.ordinal()) {
                // store failed, but maybe other templates reference on this
                // template
                reports.add(report);
                // The index is kept so the template can be retried once others it may refer to are
                // stored.
                temp.add(i);
            }
        }

        // try and check previously unstored templates
        int before = 1;
        // before starts above after, so the retry loop runs at least once whenever a first-pass
        // store failed.
        int after = 0;

        /*
         * While there are still unstored templates in the set _and_ the store was at least
         * somewhat successful, try another store iteration.
         */
        while (!temp.isEmpty() && (after < before)) {
            before = temp.size();
            // try and store all templates that are yet unstored
            for (Integer i : new HashSet<>(temp)) {
                // Each pass retries every template still unstored; iterating over a copy lets
                // entries be removed during the pass.
                CheckReport report = storeTemplate(templates[i], status[i]);

                if (report.getCheckResult().ordinal() <= CheckReport.ResultType.INFO.ordinal()) {
                    temp.remove(i);
                }
            }
            // The loop continues only while a pass stores at least one more template.
            after = temp.size();
        }

        // Example: 3 failures on the first pass, the second pass stores 1 (before 3, after 2), the
        // third stores none (before 2, after 2), so the reports are shown and false is returned.
        // If nothing failed at first, after stays 0 and true is returned.
        if ((after == before) && (after != 0)) {
            // no further successful store in the last iteration
            // show check report
            for (CheckReport report : reports) {
                // produce an error to the screen
                new CheckReportDialogue(new Shell(), report, "Error while storing template", 8,
                        CheckReport.ResultType.WARNING).open();
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Stores the <code>template</code> in the {@link TemplateManager}
     *
     * @param template the template to store
     * @param status the status to set
     *
     * @return the check report
     */
    private CheckReport storeTemplate(Template template, TemplateStatus status) {
        AdministrationService admService = Activator.getDefault().getAdministrationService();
        SessionToken session = admService.getSessionToken();
        // Every template is stored with an empty locale array.
        TemplateManager templateManager = admService.getProcessManager().getTemplateManager();

        // store template
        return templateManager.storeNewTemplate(session, template, status, new Locale[0]);
    }

    /**
     * Simple dialogue for retrieving the user's decision which template to start an instance of.
     */
    private static class MessageDialogWithCombo extends MessageDialog {
        /**
         * Combo box to show the templates that can be instantiated.
         */
        Combo combo;

        /**
         * Updated by the selection listener and read through getSelection after the dialog closes.
         */
        int selection;

        private final String[] templateNames;

        /**
         * @deprecated since 11.0.0
         */
        @Deprecated(since = "11.0.0", forRemoval = true)
        public MessageDialogWithCombo(Shell parent, String title, Image dialogTitleImage, String message,
                int dialogImageType, /* to be removed in the future */ String[] dialogButtonLabels,
                int defaultIndex, String[] templateNames) {
            super(parent, title, dialogTitleImage, message, dialogImageType, dialogButtonLabels, defaultIndex);
            this.templateNames = templateNames;
            this.selection = 0;
        }

        public MessageDialogWithCombo(Shell parent, String title, Image dialogTitleImage, String message,
                int dialogImageType, int defaultIndex, String[] templateNames, String... dialogButtonLabels) {
            // The constructor used by run; the button labels come last as varargs.
            super(parent, title, dialogTitleImage, message, dialogImageType, defaultIndex, dialogButtonLabels);
            this.templateNames = templateNames;
            this.selection = 0;
        }

        @Override
        protected Control createCustomArea(Composite parent) {
            this.combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
            combo.setItems(templateNames);
            // Preselects the first entry, matching the initial selection of 0.
            combo.select(selection);

            combo.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The combo is read-only, so the index always refers to an entry of
                    // templateNames.
                    selection = combo.getSelectionIndex();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // nothing
                }
            });
            return combo;
        }

        /**
         * @return the index of the selected template
         */
        public int getSelection() {
            return selection;
        }
    }
}
