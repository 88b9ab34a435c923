/*
 * Wizard page that edits a JasperReports activity's settings: the report source (embedded XML or a
 * URI), the output format, how the output file is named, and where the report is written. loadData
 * copies the activity's configuration and parameters into the widgets. saveData writes the widgets
 * back, setting or removing configuration keys and adding or removing process parameters through
 * the wizard. Widget listeners validate input and attach error messages that keep the page
 * incomplete. The shared disableLoading flag blocks reloading while this page fires change events
 * or commits. notifyInitialChange makes the first report edit after loading or after leaving
 * forward fire one CONFIGURATION_CHANGED event.
 */
package de.bellero.adept2.extensions.jasperreports.ui.wizard;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.extensions.jasperreports.common.JrTools;
import de.bellero.adept2.extensions.jasperreports.ui.Activator;
import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.jasperreports.engine.design.JasperDesign;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page configuring the report source and the output of a JasperReports activity.
 */
class JasperReportsConfigPage extends ExecutableComponentWizardPage
{
    /**
     * Shown when the configuration holds both an embedded report and a URI. Answering yes removes
     * the embedded report; answering no removes the URI.
     */
    protected static final String TWO_DEFINITION_DIALOGUE_TITLE = "Two JasperReports Definitions Found";
    protected static final String TWO_DEFINITION_DIALOGUE_MSG = "When setting a URI to load the Jasper report from, the report stored directly at this node will be removed. Do you want to remove it and use the URI? Otherwise the URI will be removed.";

    /**
     * Flag shared with the wizard through the constructor. While it is true, loadData returns at
     * once. It is set around fireEvent and commit so that listeners triggered by this page do not
     * reload the widgets from the configuration halfway through an update.
     */
    protected final AtomicBoolean disableLoading;

    private Button  btnEmbdReport;
    private Text    txtReport;
    /**
     * Report content, kept apart from txtReport. The text field shows either this content or the
     * path of a loaded file. saveData stores this field, not the text field.
     */
    private String  reportXml;
    private Button  btnLoadFile;
    private Button  btnSaveFile;
    private Button  btnReportUri;
    private Text    txtReportUri;
    /**
     * Set by loadData once the report source is shown, and again on a forward page leave. The next
     * report text or URI modification fires one change event and then clears it.
     */
    private boolean notifyInitialChange;
    /**
     * True while the load or save button handler runs. modifyTxtReport then skips its own
     * validation, because selectBtnLoadFile sets the messages itself.
     */
    private boolean btnEventHandling;

    protected JasperReportsConfigPage (JasperReportsComponentWizard wizard, AtomicBoolean disableLoading)
    {
        super (wizard, "JasperReportsConfigPage");

        setTitle ("JasperReports Configuration");
        setDescription ("Configure the JasperReports activity");

        // Page completeness follows the messages registered with addMessage, with WARNING as the
        // threshold level.
        setIncompleteOnMessagesAbove (IMessageProvider.WARNING);

        this.disableLoading = disableLoading;

        // Starts false so that setting widget text during control creation fires no configuration
        // event before loadData has run.
        notifyInitialChange = false;
    }

    /**
     * Combo entries besides the literal formats. FILE_EXTENSION takes the format from the fixed
     * file name's extension. INPUT_PARAMETER makes saveData create an "Output Format" input
     * parameter.
     */
    protected static final String COMBO_OUTPUT_FORMAT_FILE_EXTENSION = "From Filename Extension";
    protected static final String COMBO_OUTPUT_FORMAT_INPUT_PARAMETER = "From Input Parameter";

    private ComboViewer            cmbOutputType;
    private Button                 btnOutputFileNameParam;
    private Button                 btnOutputFileNameGenerated;
    private Button                 btnOutputFileNameFixed;
    private Text                   txtOutputFile;
    private Button                 btnOutputParameter;
    private Button                 btnOutputFile;
    private Text                   txtOutputDir;

    @Override
    public void createControl (Composite parent)
    {
        // The content sits in a scrolled composite. Its minimum size is set once all children
        // exist, so scrollbars appear when the page is smaller than the form.
        ScrolledComposite sc = new ScrolledComposite (parent, SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setExpandVertical (true);
        sc.setExpandHorizontal (true);

        Composite composite = new Composite (sc, SWT.NONE);
        sc.setContent (composite);

        composite.setLayout (new GridLayout (3, false));

        Group radioGroup = new Group (composite, SWT.NONE);
        GridData gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 4;
        radioGroup.setLayoutData (gridData);
        radioGroup.setLayout (new GridLayout (4, false));
        radioGroup.setText ("Report Source");

        btnEmbdReport = new Button (radioGroup, SWT.RADIO);
        btnEmbdReport.setText ("Embedded:");
        txtReport = new Text (radioGroup, SWT.BORDER);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.widthHint = 200;
        txtReport.setLayoutData (gridData);
        // Text and Load File start disabled. selectBtnReportSource enables only the widgets of the
        // chosen source.
        txtReport.setEnabled (false);
        txtReport.addModifyListener (e -> modifyTxtReport ());
        btnLoadFile = new Button (radioGroup, SWT.NONE);
        btnLoadFile.setText ("Load File");
        btnLoadFile.setEnabled (false);
        btnLoadFile.addSelectionListener (widgetSelectedAdapter (e -> selectBtnLoadFile ()));
        btnSaveFile = new Button (radioGroup, SWT.NONE);
        btnSaveFile.setText ("Save File");
        btnSaveFile.setEnabled (false);
        btnSaveFile.addSelectionListener (widgetSelectedAdapter (e -> selectBtnSaveFile ()));

        btnReportUri = new Button (radioGroup, SWT.RADIO);
        btnReportUri.setText ("Load From URI:");
        txtReportUri = new Text (radioGroup, SWT.BORDER);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        gridData.widthHint = 200;
        txtReportUri.setLayoutData (gridData);
        txtReportUri.setEnabled (false);
        txtReportUri.addModifyListener (e -> modifyTxtReportUri ());

        // A radio change sends selection events to both the newly selected and the deselected
        // button. The getSelection check runs the handler only for the selected one.
        final SelectionListener selListBtnSource = widgetSelectedAdapter (e -> {
            if (((Button) e.getSource ()).getSelection ())
                selectBtnReportSource ();
        });
        btnEmbdReport.addSelectionListener (selListBtnSource);
        btnReportUri.addSelectionListener (selListBtnSource);

        // This error stays on the radio until a source is chosen, because selectBtnReportSource
        // removes it.
        addMessage (btnEmbdReport, IMessageProvider.ERROR, "Select whether to embed the report or to retrieve it from a URI at runtime.");


        Label lbl = new Label (composite, SWT.HORIZONTAL);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        lbl.setLayoutData (gridData);


        lbl = new Label (composite, SWT.NONE);
        lbl.setText ("Output Format");

        cmbOutputType = new ComboViewer (composite);
        cmbOutputType.setContentProvider (ArrayContentProvider.getInstance ());
        // saveData stores "pdf" and "docx" as the literal "Output Format" configuration value. The
        // other two entries are never stored as strings.
        cmbOutputType.setInput (new String[] {"pdf", "docx", COMBO_OUTPUT_FORMAT_FILE_EXTENSION, COMBO_OUTPUT_FORMAT_INPUT_PARAMETER});
        // pdf is the default until loadData selects a value from the configuration or parameters.
        cmbOutputType.setSelection (new StructuredSelection ("pdf"));

        cmbOutputType.addSelectionChangedListener (e -> validateFileName ());


        lbl = new Label (composite, SWT.NONE);
        radioGroup = new Group (composite, SWT.NONE);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        radioGroup.setLayoutData (gridData);
        radioGroup.setLayout (new GridLayout (2, false));
        radioGroup.setText ("File Name");

        btnOutputFileNameParam = new Button (radioGroup, SWT.RADIO);
        btnOutputFileNameParam.setText ("From Input Parameter");
        gridData = new GridData (SWT.BEGINNING, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        btnOutputFileNameParam.setLayoutData (gridData);

        btnOutputFileNameGenerated = new Button (radioGroup, SWT.RADIO);
        btnOutputFileNameGenerated.setText ("Generated");
        gridData = new GridData (SWT.BEGINNING, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        btnOutputFileNameGenerated.setLayoutData (gridData);

        btnOutputFileNameFixed = new Button (radioGroup, SWT.RADIO);
        btnOutputFileNameFixed.setText ("Fixed:");

        final SelectionListener selListFileName = widgetSelectedAdapter (e -> {
            if (((Button) e.getSource ()).getSelection ())
                selectBtnOutputFileName ();
        });
        btnOutputFileNameParam.addSelectionListener (selListFileName);
        btnOutputFileNameGenerated.addSelectionListener (selListFileName);
        btnOutputFileNameFixed.addSelectionListener (selListFileName);

        // Error until one of the three file-name radios is chosen; selectBtnOutputFileName removes
        // it.
        addMessage (btnOutputFileNameParam, IMessageProvider.ERROR, "Choose the name of the output file.");

        txtOutputFile = new Text (radioGroup, SWT.BORDER);
        txtOutputFile.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
        txtOutputFile.addModifyListener (e -> validateFileName ());


        lbl = new Label (composite, SWT.HORIZONTAL);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 3;
        lbl.setLayoutData (gridData);


        lbl = new Label (composite, SWT.NONE);
        lbl.setText ("Output Report");

        Composite comp = new Composite (composite, SWT.NONE);
        comp.setLayout (new GridLayout (2, false));
        gridData = new GridData (SWT.BEGINNING, SWT.CENTER, false, false);
        gridData.horizontalSpan = 2;
        comp.setLayoutData (gridData);

        btnOutputParameter = new Button (comp, SWT.CHECK);
        btnOutputParameter.setText ("Output Parameter");

        btnOutputFile = new Button (comp, SWT.CHECK);
        btnOutputFile.setText ("Local File");

        SelectionListener selListBtnOutput = widgetSelectedAdapter (e -> selectBtnOutputFile ());
        btnOutputParameter.addSelectionListener (selListBtnOutput);
        btnOutputFile.addSelectionListener (selListBtnOutput);

        // Error until at least one output checkbox is ticked; selectBtnOutputFile adds or removes
        // it.
        addMessage (btnOutputParameter, IMessageProvider.ERROR, "The report has to be written to an output parameter or a file.");


        lbl = new Label (composite, SWT.NONE);
        lbl.setText ("Output Directory:");

        txtOutputDir = new Text (composite, SWT.BORDER);
        gridData = new GridData (SWT.FILL, SWT.CENTER, true, false);
        gridData.horizontalSpan = 2;
        txtOutputDir.setLayoutData (gridData);
        txtOutputDir.addModifyListener (e -> validateOutputDir ());


        // The minimum size is computed only after every child widget is created, so the scrollable
        // area covers the whole form.
        sc.setMinSize (composite.computeSize (SWT.DEFAULT, SWT.DEFAULT));
        setControl (sc);
        
        // warn if both local report and URI are set which would be redundant
        final ChangeableConfiguration conf = getData ().getConfiguration ();
        // Both keys can be present in stored configuration, but saveData only ever keeps one of
        // them.
        if (conf.getURI ("JasperReports XML URI") != null && StringTools.hasValue (conf.getString ("JasperReports XML")))
        {
            // asyncExec runs the question after createControl returns and the page can show it.
            // The answer removes one key directly from the configuration, without going through
            // the widgets.
            parent.getDisplay ().asyncExec (() -> {
                if (MessageDialog.openQuestion (getShell (), TWO_DEFINITION_DIALOGUE_TITLE, TWO_DEFINITION_DIALOGUE_MSG))
                    conf.remove ("JasperReports XML");
                else
                    conf.remove ("JasperReports XML URI");
            });
        }

        refresh ();
    }

    /**
     * Enables the text (and Load File) for the chosen source and clears messages left over from
     * the other source. For the embedded source it puts reportXml back into the field. That
     * triggers modifyTxtReport, which revalidates, updates Save File and may fire the initial
     * change event.
     */
    protected void selectBtnReportSource ()
    {
        removeMessage (btnEmbdReport);

        boolean embdSelected = btnEmbdReport.getSelection ();
        txtReport.setEnabled (embdSelected);
        removeMessage (txtReport);
        btnLoadFile.setEnabled (embdSelected);

        boolean uriSelected = btnReportUri.getSelection ();
        txtReportUri.setEnabled (uriSelected);
        removeMessage (txtReportUri);

        if (txtReport.isEnabled ())
            txtReport.setText (reportXml != null ? reportXml : "");
        else if (txtReportUri.isEnabled ())
            txtReportUri.setText (txtReportUri.getText ());
    }

    /**
     * Save File is enabled whenever the field has text. Validation parses the reportXml field
     * rather than the visible text, since the text may be a file path. A null design from JrTools
     * counts as invalid.
     */
    protected void modifyTxtReport ()
    {
        btnSaveFile.setEnabled (StringTools.hasValue (txtReport.getText ()));

        if (!btnEventHandling)
        {
            if (JrTools.loadJasperDesign (reportXml) != null)
                removeMessage (txtReport);
            else
                addMessage (txtReport, IMessageProvider.ERROR, "Please provide a valid JasperReport XML.");
        }

        if (notifyInitialChange)
        {
            // This fires the change listener that loads the data into the UI... while it is loading, we
            // have to set the flag to prevent recursion
            disableLoading.set (true);
            try
            {
                getData ().fireEvent (PnPWizardChangeType.CONFIGURATION_CHANGED, "JasperReports XML");
            }
            finally
            {
                disableLoading.set (false);
            }
            // Cleared after the first event, so later edits do not fire CONFIGURATION_CHANGED
            // again.
            notifyInitialChange = false;
        }
    }

    /**
     * Lets the user pick a .jrxml file; FileDialog.open returns null on cancel. The wizard first
     * validates the file through its URL. Its triple holds a severity, a message and a design, and
     * a null design means failure. On success the content is read into reportXml and the field
     * shows the path. Any error clears both and attaches the message to the field.
     */
    protected void selectBtnLoadFile ()
    {
        FileDialog fd = new FileDialog (btnLoadFile.getShell ());
        fd.setFilterExtensions (new String[] {"*.jrxml"});
        String file = fd.open ();

        // The setText calls below trigger modifyTxtReport. This flag stops it from replacing the
        // messages set here.
        btnEventHandling = true;
        try
        {
            int crit = IMessageProvider.NONE;
            String errMsg = null;

            if (file != null)
            {
                try
                {
                    Triple<Integer, String, JasperDesign> triple = ((JasperReportsComponentWizard) getECWizard ()).loadJasperDesign (new File (file).toURI ().toURL ());
                    if (triple.getThird () == null)
                    {
                        crit = triple.getFirst ();
                        errMsg = triple.getSecond ();
                    }
                }
                catch (MalformedURLException e)
                {
                    crit = IMessageProvider.ERROR;
                    errMsg = "Cannot convert file '%s' to URL. This is required for loading the report.";
                    errMsg = String.format (errMsg, file);
                }

                if (errMsg == null)
                {
                    try
                    {
                        // The file is read through the project's Base64.InputStream wrapper and a
                        // UTF-8 reader. selectBtnSaveFile writes through the matching
                        // Base64.OutputStream.
                        InputStream is = new Base64.InputStream (new FileInputStream (file), 3);
                        try (BufferedReader br = new BufferedReader (new InputStreamReader (is, GlobalProperties.getUtf8Charset ())))
                        {
                            reportXml = br.readLine ();
                        }
                        // The field shows the file path while reportXml holds the content. The
                        // message is removed after setText because the modify listener has just
                        // run.
                        txtReport.setText (file);
                        removeMessage (txtReport);
                    }
                    catch (IOException ioe)
                    {
                        crit = IMessageProvider.ERROR;
                        errMsg = "Problems reading content of file '%1$s'. Please choose different file or fix the problems.";
                        errMsg = String.format (errMsg, file);

                        WhiteErrorDialogue.openError (getShell (), "Problems Reading File Content", errMsg, ioe);
                    }
                }
            }
            else
            {
                // On cancel the field is restored to the current content. notifyInitialChange is
                // suspended meanwhile and then restored, so the restore itself fires no change
                // event.
                boolean nic = notifyInitialChange;
                notifyInitialChange = false;
                try
                {
                    txtReport.setText (reportXml != null ? reportXml : "");
                }
                finally
                {
                    notifyInitialChange = nic;
                }
            }

            // Covers failures from both validation and reading. Clearing reportXml makes a later
            // modifyTxtReport treat the report as invalid.
            if (errMsg != null)
            {
                reportXml = null;
                txtReport.setText ("");
                addMessage (txtReport, crit, errMsg);
            }
        }
        finally
        {
            btnEventHandling = false;
        }
    }

    /**
     * Saves reportXml, not the field text, so it needs content even when the field shows a path.
     * The proposed name is the node name plus ".jrxml". setOverwrite(true) makes the dialog ask
     * before replacing an existing file. try-with-resources closes the stream on both success and
     * failure.
     */
    protected void selectBtnSaveFile ()
    {
        if (!StringTools.hasValue (reportXml))
            MessageDialog.openError (getShell (), "No report data available", "No report data available");
        else
        {
            FileDialog fd = new FileDialog (btnSaveFile.getShell (), SWT.SAVE);
            fd.setFilterExtensions (new String[] {"*.jrxml"});
            fd.setFileName (getData ().getNodeData ().getName () + ".jrxml");
            fd.setOverwrite (true);
            final String file = fd.open ();

            if (file != null)
            {
                btnEventHandling = true;
                try (OutputStream os = new Base64.OutputStream (new FileOutputStream (file), 0))
                {
                    os.write (reportXml.getBytes (GlobalProperties.getUtf8Charset ()));
                }
                catch (IOException ioe)
                {
                    String errMsg = "Problems writing report to file '%1$s'";
                    errMsg = String.format (errMsg, file);

                    WhiteErrorDialogue.openError (getShell (), "Problems Writing Report File", errMsg, ioe);
                }
                finally
                {
                    btnEventHandling = false;
                }
            }
        }
    }

    /**
     * Runs on every keystroke. It parses the text as a URL and asks the wizard to load the design
     * from it, so each edit triggers a load attempt. Empty or scheme-less text such as
     * "reports/a.jrxml" makes the URL constructor throw, which sets the generic URI error.
     */
    protected void modifyTxtReportUri ()
    {
        try
        {
            URL u = new URL (txtReportUri.getText ());
            Triple<Integer, String, JasperDesign> triple = ((JasperReportsComponentWizard) getECWizard ()).loadJasperDesign (u);
            if (triple.getThird () == null)
                addMessage (txtReportUri, triple.getFirst (), triple.getSecond ());
            else
                removeMessage (txtReportUri);
        }
        catch (MalformedURLException e)
        {
            addMessage (txtReportUri, IMessageProvider.ERROR, "Please provide a valid URI.");
        }

        if (notifyInitialChange)
        {
            // This fires the change listener that loads the data into the UI... while it is loading, we
            // have to set the flag to prevent recursion
            disableLoading.set (true);
            try
            {
                getData ().fireEvent (PnPWizardChangeType.CONFIGURATION_CHANGED, "JasperReports XML URI");
            }
            finally
            {
                disableLoading.set (false);
            }
            notifyInitialChange = false;
        }
    }

    /**
     * Same load check as modifyTxtReportUri, but the message names the offending text and no
     * change event is fired.
     */
    protected void selectBtnLoadUri ()
    {
        int crit = IMessageProvider.NONE;
        String loadMsg = null;
        try
        {
            Triple<Integer, String, JasperDesign> triple = ((JasperReportsComponentWizard) getECWizard ()).loadJasperDesign (new URL (txtReportUri.getText ()));
            if (triple.getThird () == null)
            {
                crit = triple.getFirst ();
                loadMsg = triple.getSecond ();
            }
        }
        catch (MalformedURLException e)
        {
            crit = IMessageProvider.ERROR;
            loadMsg = "Cannot convert '%s' to URL. This is required for loading the report.";
            loadMsg = String.format (loadMsg, txtReportUri.getText ());
        }

        if (loadMsg != null)
            addMessage (txtReportUri, crit, loadMsg);
        else
            removeMessage (txtReportUri);
    }

    /**
     * The name text is editable only for Fixed. The "choose" message is removed because a radio is
     * now selected.
     */
    protected void selectBtnOutputFileName ()
    {
        txtOutputFile.setEnabled (btnOutputFileNameFixed.getSelection ());
        validateFileName ();
        removeMessage (btnOutputFileNameParam);
    }

    /**
     * An error is shown when neither output target is ticked. The directory field is enabled only
     * for Local File, then revalidated.
     */
    protected void selectBtnOutputFile ()
    {
        if (btnOutputParameter.getSelection () || btnOutputFile.getSelection ())
            removeMessage (btnOutputParameter);
        else if (!btnOutputParameter.getSelection () && !btnOutputFile.getSelection ())
            addMessage (btnOutputParameter, IMessageProvider.ERROR, "The report has to be written to an output parameter or a file.");

        txtOutputDir.setEnabled (btnOutputFile.getSelection ());
        validateOutputDir ();
    }

    protected void validateOutputDir ()
    {
        // An empty directory is an error only while the field is enabled. Disabling it clears the
        // message.
        if (txtOutputDir.getEnabled () && !StringTools.hasValue (txtOutputDir.getText ()))
            addMessage (txtOutputDir, IMessageProvider.ERROR, "Provide the output directory for the local output file.");
        else
            removeMessage (txtOutputDir);
    }

    /**
     * validateFileExtension and the empty-name check both write to txtOutputFile. Returning early
     * keeps an extension error from being overwritten. Example: format "From Filename Extension",
     * Fixed selected, name "out.pdf" passes both checks, while "out.txt" stops at the extension
     * error.
     */
    protected void validateFileName ()
    {
        if (!validateFileExtension ())
            return;

        if (btnOutputFileNameFixed.getSelection ())
        {
            if (!StringTools.hasValue (txtOutputFile.getText ()))
                addMessage (txtOutputFile, IMessageProvider.ERROR, "A file name needs to be set.");
            else
                removeMessage (txtOutputFile);
        }
    }

    /**
     * Only checked when the format comes from the extension and the name is Fixed. The extension
     * must equal "pdf" or "docx" exactly, compared case-sensitively with what
     * FileTools.getExtension returns. In every other case any message on txtOutputFile is cleared.
     */
    protected boolean validateFileExtension ()
    {
        boolean ret = true;

        IStructuredSelection sel = (IStructuredSelection) cmbOutputType.getSelection ();
        String item = (String) sel.getFirstElement ();
        if (COMBO_OUTPUT_FORMAT_FILE_EXTENSION.equals (item) && btnOutputFileNameFixed.getSelection ())
        {
            String fileName = txtOutputFile.getText ();
            String ext = FileTools.getExtension (fileName);
            if (!"pdf".equals (ext) && !"docx".equals (ext))
            {
                addMessage (txtOutputFile, IMessageProvider.ERROR, "The fixed file name needs the file extension providing the output format.");
                ret = false;
            }
            else
                removeMessage (txtOutputFile);
        }
        else
            removeMessage (txtOutputFile);

        return ret;
    }

    @Override
    protected void loadData ()
    {
        // Skipped while this page or a commit is changing the data, so widgets are not overwritten
        // mid-update.
        if (disableLoading.get ())
            return;

        ActivityPnPWizardData data = getData ();

        Configuration conf = data.getConfiguration ();
        String report = conf.getString ("JasperReports XML");
        if (StringTools.hasValue (report))
        {
            reportXml = report;
            btnSaveFile.setEnabled (true);
            btnEmbdReport.setSelection (true);
            // Programmatic setSelection sends no selection event in SWT, so each radio or checkbox
            // set here is followed by a direct call to its handler.
            selectBtnReportSource ();
        }

        URI reportUri = conf.getURI ("JasperReports XML URI");
        if (reportUri != null)
        {
            btnReportUri.setSelection (true);
            selectBtnReportSource ();
            txtReportUri.setText (reportUri.toString ());
        }

        // Set after the report fields are filled, so those setText calls fire no event. The next
        // report or URI modification fires once.
        notifyInitialChange = true;

        String outputFormat = conf.getString ("Output Format");
        // Order of precedence: an explicit format string, then an existing READ "Output Format"
        // parameter, otherwise the extension option. This mirrors how saveData stores each choice.
        if (StringTools.hasValue (outputFormat))
            cmbOutputType.setSelection (new StructuredSelection (outputFormat));
        else if (data.getParameter ("Output Format", AccessType.READ) != null)
            cmbOutputType.setSelection (new StructuredSelection (COMBO_OUTPUT_FORMAT_INPUT_PARAMETER));
        else
            cmbOutputType.setSelection (new StructuredSelection (COMBO_OUTPUT_FORMAT_FILE_EXTENSION));

        // A fixed name in the configuration wins, then a READ "Output Filename" parameter.
        // Otherwise the Generated radio is chosen, since saveData stores neither for Generated.
        String fileName = conf.getString ("Output Filename");
        if (StringTools.hasValue (fileName))
        {
            btnOutputFileNameFixed.setSelection (true);
            selectBtnOutputFileName ();
            txtOutputFile.setText (fileName);
        }
        else if (data.getParameter ("Output Filename", AccessType.READ) != null)
        {
            btnOutputFileNameParam.setSelection (true);
            selectBtnOutputFileName ();
        }
        else
        {
            btnOutputFileNameGenerated.setSelection (true);
            selectBtnOutputFileName ();
        }

        // The Output Parameter checkbox reflects whether a WRITE "Report" parameter exists.
        btnOutputParameter.setSelection (data.getParameter ("Report", AccessType.WRITE) != null);
        selectBtnOutputFile ();

        // A stored directory ticks Local File and fills the field. Without one the checkbox keeps
        // its current state.
        fileName = conf.getString ("Output Directory");
        if (StringTools.hasValue (fileName))
        {
            btnOutputFile.setSelection (true);
            selectBtnOutputFile ();
            txtOutputDir.setText (fileName);
        }
    }

    @Override
    protected void pageLeave (boolean forward)
    {
        super.pageLeave (forward);

        // Forward moves commit the page with disableLoading set, so change listeners triggered by
        // the commit do not reload this page's widgets.
        if (forward)
        {
            disableLoading.set (true);
            try
            {
                commit ();
            }
            finally
            {
                disableLoading.set (false);
            }
        }

        if (forward)
            notifyInitialChange = true;
    }

    /**
     * Writes each widget group so that alternatives are exclusive: setting one key or parameter
     * removes its counterpart. loadData can then rebuild the same selections.
     */
    @Override
    protected void saveData ()
    {
        final ActivityManagerService amService = Activator.getDefault ().getActivityManagerService ();
        final ProcessModelFactory pmf = amService.getProcessModelFactory ();

        ActivityPnPWizardData data = getData ();
        ChangeableConfiguration conf = data.getConfiguration ();

        // REPORT
        if (btnEmbdReport.getSelection ())
        {
            conf.setString ("JasperReports XML", reportXml);
            conf.remove ("JasperReports XML URI");
        }
        else
        {
            conf.setURI ("JasperReports XML URI", URI.create (txtReportUri.getText ()));
            conf.remove ("JasperReports XML");
        }

        // OUTPUT FORMAT
        IStructuredSelection sel = (IStructuredSelection) cmbOutputType.getSelection ();
        String outputFormat = (String) sel.getFirstElement ();

        JasperReportsComponentWizard wizard = (JasperReportsComponentWizard) getECWizard ();
        // The input-parameter option replaces the configuration value with a READ string
        // parameter. The extension option removes both, which loadData maps back to "From Filename
        // Extension".
        if (COMBO_OUTPUT_FORMAT_INPUT_PARAMETER.equals (outputFormat))
        {
            ProcessModelParameter param = pmf.createProcessModelParameter ("Output Format",
                    "Automatically generated input parameter for the report format", AdeptDataType.STRING, null,
                    ProcessConstants.IDENTIFIER_NOT_SET, false, false, false, null, null, null, null);
            wizard.addOrUpdateParameter (param, AccessType.READ);
            conf.remove ("Output Format");
        }
        else
        {
            wizard.removeParameter ("Output Format", AccessType.READ);

            if (!COMBO_OUTPUT_FORMAT_FILE_EXTENSION.equals (outputFormat))
                conf.setString ("Output Format", outputFormat);
            else
                conf.remove ("Output Format");
        }

        // FILE NAME
        if (btnOutputFileNameParam.getSelection ())
        {
            ProcessModelParameter param = pmf.createProcessModelParameter ("Output Filename",
                    "Automatically generated input parameter for the report file name", AdeptDataType.STRING, null,
                    ProcessConstants.IDENTIFIER_NOT_SET, false, false, false, null, null, null, null);
            wizard.addOrUpdateParameter (param, AccessType.READ);
        }
        else
        {
            wizard.removeParameter ("Output Filename", AccessType.READ);
        }

        if (btnOutputFileNameFixed.getSelection ())
        {
            conf.setString ("Output Filename", txtOutputFile.getText ());
        }
        else
        {
            conf.remove ("Output Filename");
        }

        // OUTPUT REPORT
        if (btnOutputParameter.getSelection ())
        {
            ProcessModelParameter param = pmf.createProcessModelParameter ("Report",
                    "Automatically generated output parameter for the report", AdeptDataType.USERDEFINED, "File",
                    ProcessConstants.IDENTIFIER_NOT_SET, false, false, false, null, null, null, null);
            wizard.addOrUpdateParameter (param, AccessType.WRITE);
        }
        else
        {
            wizard.removeParameter ("Report", AccessType.WRITE);
        }

        // The directory is stored only while Local File is ticked. Otherwise the key is removed,
        // so loadData leaves the checkbox as it is.
        if (btnOutputFile.getSelection ())
        {
            conf.setString ("Output Directory", txtOutputDir.getText ());
        }
        else
        {
            conf.remove ("Output Directory");
        }
    }
}
