package de.bellero.adept2.extensions.wssupport.ui;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Simple dialog requesting a wsdl as string.
 * 
 */
public class WSDLImportWizardPage extends WizardPage implements ModifyListener {

  Text txtFileName;
  Text txtJarDirectory;
  protected Button unwrap;
  protected Button keepSources;

  /**
   * Creates a new instance.
   */
  public WSDLImportWizardPage() {
    super("ImportWSDL");
    setTitle("Import a WSDL file to the activity repository.");
    setDescription("Import a WSDL file and create a jar file for the execution.");
    // Starts incomplete. modifyText decides completion once either text field changes.
    setPageComplete(false);
  }

  /**
   * Returns the file name of the WSDL file.
   * 
   * @return The file name.
   */
  public String getWSDLFileName() {
    // Valid only after createControl has created the text field.
    return txtFileName.getText();
  }

  /**
   * Returns the path to the target jar file.
   * 
   * @return The path to the target jar file.
   */
  public String getJarDirectory() {
    return txtJarDirectory.getText();
  }

  /**
   * Returns <code>true</code>if the parameters should be unwrapped. The default is
   * <code>true</code>
   * 
   * @return <code>true</code>if the parameters should be unwrapped.
   */
  public boolean unwrap() {
    return unwrap.getSelection();
  }

  /**
   * Returns <code>true</code>if the sources of the generated code should be put in the jar file.
   * The default is <code>false</code>
   * 
   * @return <code>true</code>if the sources of the generated code should be put in the jar file.
   */
  public boolean keepSources() {
    return keepSources.getSelection();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    // Three columns: each input row is label, text field and browse button. The later rows span
    // all three.
    Layout layout = new GridLayout(3, false);
    container.setLayout(layout);

    GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    Label lblSelectFile = new Label(container, SWT.NONE);
    lblSelectFile.setToolTipText("Select a WSDL file for import or provide a valid URL.");
    lblSelectFile.setLayoutData(gridData);
    lblSelectFile.setText("Select a WSDL file for import or provide a valid URL.");

    // Line for the file name to import
    gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    txtFileName = new Text(container, SWT.BORDER | SWT.SINGLE);
    txtFileName.setLayoutData(gridData);
    txtFileName.addModifyListener(this);

    // File browser to select the WSDL file
    Button btnFileDialogue = new Button(container, SWT.PUSH);
    btnFileDialogue.setText("...");
    btnFileDialogue.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {

        // Show only WSDL, XML and XSD files
        FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
            .getShell(), SWT.OPEN);
        fileDialog.setFilterExtensions(new String[] { "*.wsdl", "*.xml", "*.xsd" });
        fileDialog.setText("Choose the wsdl file for the import");
        // Cancelling leaves the current text unchanged.
        if (fileDialog.open() == null) {
          return;
        }
        // Only a single selected file is used, joined from the dialog's filter path and file name.
        txtFileName.setText(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // ignore
      }
    });
    
    // Line for defining the target of the generated jar file
    gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    Label lblJarDirectory = new Label(container, SWT.SINGLE);
    lblJarDirectory.setLayoutData(gridData);
    lblJarDirectory.setText("Select the directory for the jar file");

    // Text field for the jar file directory
    gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
    txtJarDirectory = new Text(container, SWT.BORDER | SWT.SINGLE);
    txtJarDirectory.setLayoutData(gridData);
    txtJarDirectory.addModifyListener(this);

    // Retrieving the lib directory of the respective product
    final String path = Activator.getDefault().getLibDir();
    
    // For example "/opt/p/lib" gives "/opt/p/lib/shared". This fires modifyText, but the page
    // stays incomplete while the file name is empty.
    txtJarDirectory.setText(String.format("%s%sshared", path, File.separator));
    
    // Button providing a DirectoryDialog
    Button btnDirectoryDialogue = new Button(container, SWT.PUSH);
    btnDirectoryDialogue.addSelectionListener(new SelectionListener() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dirDialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
            .getShell());
        // Also receives the same possibly null path.
        dirDialog.setFilterPath(path);
        dirDialog.setText("Choose the directory for the jar output.");
        String dirPath = dirDialog.open();
        if( dirPath == null ) return;
        txtJarDirectory.setText(dirPath);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        // ignore
      }
    });

    btnDirectoryDialogue.setText("...");

    // Adding some information as labels
    gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // This single GridData, spanning all three columns, is shared by the four note labels below.
    gridData.horizontalSpan = 3;

    Label lblUserNote = new Label(container, SWT.WRAP | SWT.SINGLE);
    lblUserNote.setLayoutData(gridData);
    // An empty label that acts as a blank spacing line above the notes.
    lblUserNote.setText("");

    lblUserNote = new Label(container, SWT.WRAP | SWT.SINGLE);
    lblUserNote.setLayoutData(gridData);
    lblUserNote.setText("To use the classes of the jar-file they must be imported.");

    lblUserNote = new Label(container, SWT.WRAP | SWT.SINGLE);
    lblUserNote.setLayoutData(gridData);
    lblUserNote.setText("This is particularly important to reuse the result of a web service call that is not of a primitive type.");

    lblUserNote = new Label(container, SWT.WRAP | SWT.SINGLE);
    lblUserNote.setLayoutData(gridData);
    lblUserNote.setText("At runtime the jar-file is needed to be in the 'lib' sub-directory 'shared' ('lib/shared') of the corresponding product.");    
    
    // Three empty labels fill one whole row, giving a blank line before the checkbox.
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    // Check-Box to determine whether the parameters should be unwrapped
    unwrap = new Button(container, SWT.CHECK);
    unwrap.setText("Unwrap parameters.");
    // The constructor already sets a span of three, and the next line sets it again.
    gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1);
    gridData.horizontalSpan = 3;
    unwrap.setLayoutData(gridData);
    // Checked by default, as the unwrap() documentation states.
    unwrap.setSelection(true);
    
    /*
     * Check-Box to determine whether the sources of the generated code should be put in the jar file
     * or not.
     */
    new Label(container, SWT.NONE);
    // Again a full empty row as spacing before the second checkbox.
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    keepSources = new Button(container, SWT.CHECK);
    keepSources.setText("Add generated source files to jar-file.");
    gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1);
    gridData.horizontalSpan = 3;
    keepSources.setLayoutData(gridData);
    // Unchecked by default, as the keepSources() documentation states.
    keepSources.setSelection(false);

    setControl(container);
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
   */
  public void modifyText(ModifyEvent e) {
    // Complete only when both fields are non-empty. Blank or nonexistent paths still count as
    // complete.
    setPageComplete(getWSDLFileName() != null && !getWSDLFileName().isEmpty()
        && getJarDirectory() != null && !getJarDirectory().isEmpty());
  }
}
