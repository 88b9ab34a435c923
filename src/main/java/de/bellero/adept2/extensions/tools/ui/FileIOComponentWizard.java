/*
 * Adds a settings page to a plug-and-play activity wizard, but only for the readFromFile and
 * writeToFile operations, and turns the page's SWT widgets into process model parameters.
 * createControl builds two groups of widgets held in shared fields: one for the data type (STRING
 * with an encoding, or USERDEFINED with a UDT name) and one for the file target (a fixed URI or a
 * URI read from a parameter). loadData fills those widgets from the existing data parameter's
 * configuration and then calls saveData, which rebuilds the data parameter and adds, replaces or
 * removes the file URI parameter. updatePageComplete checks the URI fields. All of these read the
 * widget fields, so createControl must run before them.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.util.RadioGroupManager;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class FileIOComponentWizard extends ExecutableComponentWizard
{
  @Override
  public void init( ActivityPnPWizardData data )
  {
    super.init(data);
    // The extra page is added only for these two operation names; for any other operation the
    // wizard keeps just the pages the base init sets up.
    if (getData().getOperationName().equals("readFromFile") || getData().getOperationName().equals("writeToFile"))
      addPage(new FileIOWizardPage(this));
  }


  class FileIOWizardPage extends ExecutableComponentWizardPage
  {
    /**
     * Parameter names used both to look up existing parameters and to create new ones;
     * readFromFile writes into the output one and writeToFile reads from the input one.
     */
    private static final String      FILEDATA_OUTPUT_PARAM = "fileDataOutput";
    private static final String      FILEDATA_INPUT_PARAM = "fileDataInput";
    private static final String      FILENAME_PARAM = "fileUriInput";

    private RadioGroupManager        dataTypeGroupManager;
    private Button                   dataTypeStringRadio;
    private Combo                    dataTypeStringEncoding;
    private Button                   dataTypeUserdefinedRadio;
    private Text                     dataTypeUserdefinedUdtName;
    private Group                    fileGroup;
    private RadioGroupManager        fileUriGroupManager;
    private Button                   fileUriRadio;
    private Text                     fileUriText;
    private Button                   fileUriParamRadio;
    /**
     * fileWriteAppend, newDirButton and useFileUdtNameButton are created only for writeToFile and
     * stay null otherwise, so every use is guarded by an operation-name or null check.
     */
    private Button                   fileWriteAppend;
    private Button                   newDirButton;
    private Button                   useFileUdtNameButton;

    public FileIOWizardPage( FileIOComponentWizard pageSet )
    {
      super(pageSet, "de.bellero.tools.FileIO");
      setTitle("de.bellero.tools.FileIO");
    }

    @Override
    public void createControl( Composite parent )
    {
      String opName = getData().getOperationName();
      // The title set in the constructor is replaced here by one that includes the operation name,
      // e.g. "FileIO.writeToFile".
      setTitle("FileIO." + opName);
      
      String description = null;
      if (opName.equals("readFromFile")) {
        description = "Read from file into output parameter";
      } else if (opName.equals("writeToFile")) {
        description = "Write from input parameter to file";
      }
      setDescription(description);

      Composite composite = new Composite(parent, SWT.NONE);
      GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).applyTo(composite);

      Group dataTypeGroup = new Group(composite, SWT.NONE);
      GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getSpacing()).applyTo(dataTypeGroup);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(dataTypeGroup);
      if (opName.equals("readFromFile"))
        dataTypeGroup.setText("Data type of the output parameter");
      else if (opName.equals("writeToFile"))
        dataTypeGroup.setText("Data type of the input parameter");

      dataTypeStringRadio = new Button(dataTypeGroup, SWT.RADIO);
      GridDataFactory.fillDefaults().span(2, 1).applyTo(dataTypeStringRadio);
      dataTypeStringRadio.setText("STRING");
      dataTypeStringRadio.addSelectionListener(getAutoCommitSelectionListener());

      Label dataTypeStringEncodingLabel = new Label(dataTypeGroup, SWT.NONE);
      GridDataFactory.fillDefaults().indent(LayoutConstants.getIndent(), 0).applyTo(dataTypeStringEncodingLabel);
      dataTypeStringEncodingLabel.setText("Encoding:");

      dataTypeStringEncoding = new Combo(dataTypeGroup, SWT.BORDER);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(dataTypeStringEncoding);
      dataTypeStringEncoding.add("ISO-8859-1");
      dataTypeStringEncoding.add("UTF-8");
      dataTypeStringEncoding.add("UTF-16");
      // Index 1 of the three entries added above makes UTF-8 the preselected encoding; because the
      // combo is not read-only, any other name can be typed in.
      dataTypeStringEncoding.select(1);
      dataTypeStringEncoding.addModifyListener(getAutoCommitModifyListener());

      dataTypeUserdefinedRadio = new Button(dataTypeGroup, SWT.RADIO);
      GridDataFactory.fillDefaults().span(2, 1).applyTo(dataTypeUserdefinedRadio);
      dataTypeUserdefinedRadio.setText("USERDEFINED");

      Label dataTypeUserdefinedUdtNameLabel = new Label(dataTypeGroup, SWT.NONE);
      GridDataFactory.fillDefaults().indent(LayoutConstants.getIndent(), 0).applyTo(dataTypeUserdefinedUdtNameLabel);
      dataTypeUserdefinedUdtNameLabel.setText("UDT name:");

      dataTypeUserdefinedUdtName = new Text(dataTypeGroup, SWT.BORDER);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(dataTypeUserdefinedUdtName);
      dataTypeUserdefinedUdtName.addModifyListener(getAutoCommitModifyListener());

      // The checkbox exists only for writeToFile; when it is checked, the file name comes from the
      // File UDT and the target must be a directory.
      if (opName.equals("writeToFile")) {
        useFileUdtNameButton = new Button(dataTypeGroup, SWT.CHECK);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(useFileUdtNameButton);
        useFileUdtNameButton.setText("Use file name of FileUDT (output target must then be directory instead of file)");
        useFileUdtNameButton.addSelectionListener(getAutoCommitSelectionListener());
      }
      
      // Each radio button is registered with the controls listed beside it, so the encoding combo
      // belongs to STRING and the UDT name (plus the checkbox for writeToFile) belongs to
      // USERDEFINED.
      dataTypeGroupManager = new RadioGroupManager(dataTypeGroup);
      dataTypeGroupManager.add(dataTypeStringRadio, new Control[] { dataTypeStringEncoding });
      if (useFileUdtNameButton == null)
        dataTypeGroupManager.add(dataTypeUserdefinedRadio, new Control[] { dataTypeUserdefinedUdtName });
      else {
        dataTypeGroupManager.add(dataTypeUserdefinedRadio, new Control[] { dataTypeUserdefinedUdtName, useFileUdtNameButton });
        // The USERDEFINED radio gets an auto-commit selection listener only in this writeToFile
        // branch, the same case in which saveData updates the checkbox.
        dataTypeUserdefinedRadio.addSelectionListener(getAutoCommitSelectionListener());
      }

      fileGroup = new Group(composite, SWT.NONE);
      GridLayoutFactory.fillDefaults().numColumns(3).margins(LayoutConstants.getSpacing()).applyTo(fileGroup);
      GridDataFactory.fillDefaults().applyTo(fileGroup);

      fileUriRadio = new Button(fileGroup, SWT.RADIO);
      GridDataFactory.fillDefaults().hint(100, SWT.DEFAULT).applyTo(fileUriRadio);
      fileUriRadio.setText("URI:");
      fileUriRadio.addSelectionListener(getAutoCommitSelectionListener());

      fileUriText = new Text(fileGroup, SWT.BORDER);
      GridDataFactory.fillDefaults().hint(100, SWT.DEFAULT).grab(true, false).applyTo(fileUriText);
      fileUriText.addModifyListener(getAutoCommitModifyListener());

      Button fileUriSelect = new Button(fileGroup, SWT.NONE);
      GridDataFactory.fillDefaults().align(SWT.END, SWT.FILL).applyTo(fileUriSelect);
      fileUriSelect.setText("Browse...");
      fileUriSelect.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected( SelectionEvent e )
        {
          // A directory dialog is used only when all four conditions hold: USERDEFINED is
          // selected, the UDT name is exactly "File" or "FileUDT", the checkbox exists, and it is
          // checked. In every other case a file dialog opens.
          String filePath;
          // a directory is chosen when the file name of the FileUDT is used
          if (dataTypeUserdefinedRadio.getSelection()
              && (dataTypeUserdefinedUdtName.getText().equals("File") || dataTypeUserdefinedUdtName.getText().equals("FileUDT"))
              && (useFileUdtNameButton != null)
              && useFileUdtNameButton.getSelection())
          {
            DirectoryDialog didi = new DirectoryDialog(getShell(), SWT.OPEN);
            filePath = didi.open();
          }
          else
          {
            FileDialog fidi = new FileDialog(getShell(), SWT.OPEN);
            filePath = fidi.open();
          }
          // A cancelled dialog returns null and leaves the URI text unchanged.
          if (filePath != null)
          {
            // File.toURI makes an absolute file URI and adds a trailing slash for an existing
            // directory (e.g. /tmp/out becomes file:/tmp/out/), which satisfies the directory
            // check in updatePageComplete.
            String fileUri = new File(filePath).toURI().toString();
            fileUriText.setText(fileUri);
          }
        }
      });

      fileUriParamRadio = new Button(fileGroup, SWT.RADIO);
      GridDataFactory.fillDefaults().span(3, 1).applyTo(fileUriParamRadio);
      fileUriParamRadio.setText("Take File URI from Parameter");
      fileUriParamRadio.addSelectionListener(getAutoCommitSelectionListener());

      fileUriGroupManager = new RadioGroupManager(fileGroup);
      fileUriGroupManager.add(fileUriRadio, new Control[] { fileUriText, fileUriSelect });
      // The parameter radio has no dependent controls; choosing it makes saveData create the
      // fileUriInput parameter instead of storing a fixed URI.
      fileUriGroupManager.add(fileUriParamRadio, new Control[] {});

      if (opName.equals("writeToFile")) {
        GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(new Label(fileGroup, SWT.SEPARATOR | SWT.HORIZONTAL));

        fileWriteAppend = new Button(fileGroup, SWT.CHECK);
        GridDataFactory.fillDefaults().span(3, 1).applyTo(fileWriteAppend);
        fileWriteAppend.setText("Append to file");
        fileWriteAppend.addSelectionListener(getAutoCommitSelectionListener());

        newDirButton = new Button(fileGroup, SWT.CHECK);
        GridDataFactory.fillDefaults().span(3, 1).applyTo(newDirButton);
        newDirButton.setText("Create directories as necessary");
        newDirButton.addSelectionListener(getAutoCommitSelectionListener());
      }

      setControl(composite);
      // Called after setControl so the widgets exist before any data is loaded into them.
      refresh();
    }

    @Override
    protected void updatePageComplete()
    {
      boolean complete = true;
      // Messages from the previous check are cleared first, so an error stops showing once its
      // cause is fixed.
      removeMessage("fileURIEmpty");
      removeMessage("dirIncorrect");
      // Only the fixed-URI mode is checked; with the parameter radio selected, the page is always
      // complete.
      if (fileUriRadio.getSelection())
      {
        String fileUriString = fileUriText.getText();
        if (fileUriString.length() == 0)
        {
          complete = false;
          addMessage("fileURIEmpty", IMessageProvider.ERROR, "The URI must not be empty.");
        }
        else
        {
          try
          {
            // URI.create throws IllegalArgumentException on a syntax error, e.g. "file:/my dir"
            // with an unescaped space; the parsed value itself is not used.
            URI.create(fileUriString);
          }
          catch(IllegalArgumentException e)
          {
            complete = false;
            addMessage("dirIncorrect", IMessageProvider.ERROR, "The URI is incorrect.");
          }
        }
        // Runs only if the URI passed the earlier checks. In directory mode the URI must end with
        // "/": "file:/tmp/out" fails, while "file:/tmp/out/" passes. The checkbox's state alone
        // decides this, and saveData clears it whenever the UDT name is not File or FileUDT.
        if (complete && useFileUdtNameButton != null && useFileUdtNameButton.getSelection() && !fileUriString.endsWith("/")) {
          complete = false;
          addMessage("dirIncorrect", IMessageProvider.ERROR, "The URI is not applicable for directories.");          
        }
      }
      setPageComplete(complete);
    }

    @Override
    protected void loadData()
    {
      String opName = getData().getOperationName();
      ProcessModelParameter dataParam = null;
      if (opName.equals("readFromFile")) {
        // The parameter is looked up by both name and access type, matching how saveData stores it
        // for each operation.
        dataParam = getData().getParameter(FILEDATA_OUTPUT_PARAM, AccessType.WRITE);
      } else if (opName.equals("writeToFile")) {
        dataParam = getData().getParameter(FILEDATA_INPUT_PARAM, AccessType.READ);
      }
      if (opName.equals("readFromFile")) {
        // The group title is set here, not in createControl; for writeToFile, saveData may later
        // change it to "Output directory".
        fileGroup.setText("Input file");
      } else if (opName.equals("writeToFile")) {
        fileGroup.setText("Output file");
      }
      if (dataParam != null)
      {
        ActivityConfiguration paramConf = dataParam.getConfiguration();
        if (dataParam.getDataType() == AdeptDataType.USERDEFINED)
        {
          dataTypeGroupManager.select(dataTypeUserdefinedRadio);
          dataTypeUserdefinedUdtName.setText(dataParam.getUDTName());
        }
        else
        {
          dataTypeGroupManager.select(dataTypeStringRadio);
          // Encoding is read only for non-USERDEFINED types; a missing key keeps the UTF-8 default
          // from createControl.
          String encoding = paramConf.getString("Encoding");
          if (encoding != null)
            dataTypeStringEncoding.setText(encoding);
        }
        String fileUri = paramConf.getString("FileURI");
        String fileUriParam = paramConf.getString("FileURIParameter");
        // A stored FileURI takes precedence over FileURIParameter. If neither key exists, this
        // code selects no file radio.
        if (fileUri != null)
        {
          fileUriText.setText(fileUri);
          fileUriGroupManager.select(fileUriRadio);
        }
        else if (fileUriParam != null)
          fileUriGroupManager.select(fileUriParamRadio);
        // Append defaults to false and NewDir to true when the key is missing, but the values are
        // applied only to writeToFile, the only case where those checkboxes exist.
        Boolean append = paramConf.getBoolean("Append");
        if (append == null)
          append = Boolean.FALSE;
        if (opName.equals("writeToFile"))
          fileWriteAppend.setSelection(append);
        Boolean newDir = paramConf.getBoolean("NewDir");
        if (newDir == null)
          newDir = Boolean.TRUE;
        if (opName.equals("writeToFile"))
          newDirButton.setSelection(newDir);
        if (opName.equals("writeToFile")) {
          // UseFileUDTName is read only when the loaded UDT name is File or FileUDT, and defaults
          // to true if missing; in every other case the checkbox is cleared.
          Boolean useFileUdtName = false;
          if (dataTypeUserdefinedRadio.getSelection() && (dataTypeUserdefinedUdtName.getText().equals("File") || dataTypeUserdefinedUdtName.getText().equals("FileUDT"))) {
            useFileUdtName = paramConf.getBoolean("UseFileUDTName");
            if (useFileUdtName == null)
              useFileUdtName = Boolean.TRUE;
          }
          useFileUdtNameButton.setSelection(useFileUdtName);
        }
      }
      else
      {
        // With no stored parameter, the defaults are STRING, a fixed URI, and (for writeToFile)
        // directory creation turned on.
        dataTypeGroupManager.select(dataTypeStringRadio);
        fileUriGroupManager.select(fileUriRadio);
        if (newDirButton != null)
          newDirButton.setSelection(true);
      }
      // Writing straight back means a fresh page creates its data parameter from these defaults at
      // once, and a loaded one is normalised to the current widget state.
      saveData();
    }

    @Override
    protected void saveData()
    {
      String opName = getData().getOperationName();
      ProcessModelParameter oldParam = null;
      if (opName.equals("readFromFile")) {
        oldParam = getData().getParameter(FILEDATA_OUTPUT_PARAM, AccessType.WRITE);
      } else if (opName.equals("writeToFile")) {
        oldParam = getData().getParameter(FILEDATA_INPUT_PARAM, AccessType.READ);
      }
      String newParamName = null;
      AccessType newParamAccessType = null;
      if (opName.equals("readFromFile")) {
        newParamName = FILEDATA_OUTPUT_PARAM;
        newParamAccessType = AccessType.WRITE;
      } else if (opName.equals("writeToFile")) {
        newParamName = FILEDATA_INPUT_PARAM;
        newParamAccessType = AccessType.READ;
      }
      // Activator comes from this plug-in and supplies the factory used to build configurations
      // and parameters.
      ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
      // The type is STRING exactly when that radio is selected; otherwise USERDEFINED is assumed,
      // and only then is a UDT name passed on.
      AdeptDataType dataType = dataTypeStringRadio.getSelection() ? AdeptDataType.STRING : AdeptDataType.USERDEFINED;
      String udtName = null;
      if (dataType == AdeptDataType.USERDEFINED)
        udtName = dataTypeUserdefinedUdtName.getText();
      UUID identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
      
      // The same description is used for both operations.
      String description = "parameter to which the file contents will be written";
      // A new configuration is built on every save, so keys that are not set below (such as
      // UseFileUDTName for other UDTs) are dropped from the stored parameter.
      ChangeableActivityConfiguration paramConf = amService.getProcessModelFactory().createConfiguration(null);
      String encoding = dataTypeStringEncoding.getText();
      // The encoding is stored whenever its text is not empty, even if USERDEFINED is selected.
      if (encoding.length() > 0)
        paramConf.setString("Encoding", encoding);
      // Exactly one of FileURI and FileURIParameter is written, which matches the precedence
      // loadData uses when reading them back.
      if (fileUriRadio.getSelection())
        paramConf.setString("FileURI", fileUriText.getText());
      else
        paramConf.setString("FileURIParameter", FILENAME_PARAM);
      if (opName.equals("writeToFile")) {
        paramConf.setBoolean("Append", fileWriteAppend.getSelection());
        paramConf.setBoolean("NewDir", newDirButton.getSelection());
        // UseFileUDTName is stored only for the File or FileUDT UDT names, the same condition
        // loadData uses to read it.
        if (udtName != null && (udtName.equals("File") || udtName.equals("FileUDT")))
          paramConf.setBoolean("UseFileUDTName", useFileUdtNameButton.getSelection());
      }
      ProcessModelParameter newParam = amService.getProcessModelFactory().createProcessModelParameter(newParamName, description, dataType, udtName, identifierID, false, false, false, null, paramConf, null, null);
      // Besides saving, this keeps the widgets consistent. The checkbox is enabled only for a File
      // or FileUDT UDT and is otherwise also deselected, and the file group title switches between
      // "Output directory" and "Output file" to match.
      if (useFileUdtNameButton != null) {
        if (dataTypeUserdefinedRadio.getSelection() && (dataTypeUserdefinedUdtName.getText().equals("File") || dataTypeUserdefinedUdtName.getText().equals("FileUDT"))) {
          useFileUdtNameButton.setEnabled(true);
        } else {
          useFileUdtNameButton.setEnabled(false);
          useFileUdtNameButton.setSelection(false);
        }
        if (useFileUdtNameButton.getSelection())
          fileGroup.setText("Output directory");
        else
          fileGroup.setText("Output file");
      }
      // changeParameter replaces the parameter found earlier by name and access type; addParameter
      // is used only when none exists yet.
      if (oldParam == null)
        getData().addParameter(newParam, newParamAccessType);
      else
        getData().changeParameter(oldParam, newParam, newParamAccessType);

      ProcessModelParameter oldFileUriParam = getData().getParameter(FILENAME_PARAM, AccessType.READ);
      // The URI-typed fileUriInput parameter exists only while the parameter radio is selected. It
      // is created or replaced without a configuration, and switching back to a fixed URI removes
      // it.
      if (fileUriParamRadio.getSelection())
      {
        String description1 = "parameter from which the file URI will be read";
        UUID identifierID1 = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
        ProcessModelParameter fileUriParam = amService.getProcessModelFactory().createProcessModelParameter(FILENAME_PARAM, description1, AdeptDataType.URI, null, identifierID1, false, false, false, null, null, null, null);
        if (oldFileUriParam == null)
          getData().addParameter(fileUriParam, AccessType.READ);
        else
          getData().changeParameter(oldFileUriParam, fileUriParam, AccessType.READ);
      }
      else if (oldFileUriParam != null)
        getData().removeParameter(FILENAME_PARAM, AccessType.READ);
    }
  }
}
