/*
 * Provides a one-page wizard that collects a main jar path and any auxiliary jar paths, then turns
 * them into activity templates in the repository. performFinish opens every path as a JarFile and
 * hands them to JavaBundleCreator together with the operation and configuration set passed in. It
 * then stores the storage form of each resulting definition as a development template on the given
 * branch and refreshes the browser. The page's Finish button is enabled once the main jar field
 * holds any text. Jar errors and missing classes show a dialog and keep the wizard open.
 */
package de.bellero.adept2.extensions.javasupport.ui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.extensions.javasupport.Activator;
import de.bellero.adept2.extensions.javasupport.JavaBundleCreator;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarFile;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class JavaImportWizard extends Wizard
{

  private final JavaImportWizardPage javaImportWizardPage;

  /**
   * This is the repository branch that every created template is stored on.
   */
  private long arBranch;

  private final RepositoryBrowser browser;

  private final Operation javaOperation;

  private final ConfigurationSet configurationSet;

  public JavaImportWizard(Operation javaOperation, ConfigurationSet configurationSet, long arBranch, RepositoryBrowser browser)
  {
    this.javaOperation = javaOperation;
    this.configurationSet = configurationSet;
    this.arBranch = arBranch;
    this.browser = browser;
    // The page is created here, but its widgets are built later in createControl, so its getters
    // return null until then.
    javaImportWizardPage = new JavaImportWizardPage();
    setWindowTitle("Import a jar-file containing java operations to the activity repository");
  }

  @Override
  public void addPages()
  {
    super.addPages();
    addPage(javaImportWizardPage);
  }

  @Override
  public boolean performFinish()
  {
    final ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
    SessionToken session = amService.getSessionToken();
    // This is non-null here, because Finish is enabled only after modifyText has seen a non-empty
    // field.
    String jarFileName = javaImportWizardPage.getJarFileName();
    Set<String> auxiliaryJars = javaImportWizardPage.getAuxiliaryJars();
    JarFile jarFile = null;
    // The JarFiles are collected in a HashSet, but duplicates are already removed at the level of
    // path strings in getAuxiliaryJars, so each distinct path is opened once.
    Set<JarFile> auxiliaryJarFiles = new HashSet<>();
    // On IOException an error is shown and the wizard stays open, so the paths can be corrected.
    try
    {
      // Opening fails with an IOException for a missing file or one that is not a readable zip
      // archive, and the same applies to each auxiliary path below.
      jarFile = new JarFile(jarFileName);
      for (String auxJarFileName : auxiliaryJars)
      {
        auxiliaryJarFiles.add(new JarFile(auxJarFileName));
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      MessageDialog.openError(getShell(), "Jar File Error", new StringBuilder("A jar file could not be opened: ").append(e.getMessage()).toString());
      return false;
    }

    final ActivityRepository ar = amService.getActivityRepository();

    JavaBundleCreator creator;
    try
    {
      // A ClassNotFoundException from the creator also returns false, which leaves the wizard open
      // so auxiliary jars can be added.
      creator = new JavaBundleCreator(amService.getActivityModelFactory(), jarFile, auxiliaryJarFiles, javaOperation, configurationSet);
    }
    catch (ClassNotFoundException e)
    {
      MessageDialog.openError(getShell(), "Missing Classes", new StringBuilder("A class could not be found, probably the class path is not complete: ").append(e.getCause()).toString());
      return false;
    }
    
    // Each definition is stored separately, in the order the creator returns them.
    for (ActivityTemplateDefinition operation : creator.getActivityTemplateDefinitions())
    {
      StorageActivityTemplateDefinition storage = operation.getStorageATD();
      ar.getATDManager().storeDevelopmentATD(session, storage, arBranch);
    }
    
    // The browser is refreshed so that the newly stored templates show up in it.
    browser.refreshFromRepository();

    // Returning true lets the wizard dialog close.
    return true;
  }

  /**
   * The page listens to its own text field so that page completeness follows every edit.
   */
  protected class JavaImportWizardPage extends WizardPage implements ModifyListener
  {
    Text jarFileName;

    Tree auxiliaryJars;

    public JavaImportWizardPage()
    {
      super("ImportJava");
      setTitle("Import a jar file to the activity repository.");
      setDescription("Import a jar file and create operations for the activity repository.");
      // The page starts incomplete, so Finish stays disabled until a jar path is entered.
      setPageComplete(false);
    }

    public String getJarFileName()
    {
      if (jarFileName == null)
      {
        return null;
      }

      return jarFileName.getText();
    }

    public Set<String> getAuxiliaryJars()
    {
      if (auxiliaryJars == null)
      {
        return null;
      }

      // Duplicate entries collapse in the set, so adding lib/a.jar twice yields one path, and the
      // tree's order is not kept.
      Set<String> jarFileNames = new HashSet<>();
      for (TreeItem item : auxiliaryJars.getItems())
      {
        jarFileNames.add(item.getText());
      }

      return jarFileNames;
    }

    @Override
    public void createControl(Composite parent)
    {
      GridData gridData;
      Composite container = new Composite(parent, SWT.NONE);
      // The three columns hold a label, a field or tree, and one button per row.
      Layout layout = new GridLayout(3, false);
      container.setLayout(layout);

      gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      Label lblSelectFile = new Label(container, SWT.NONE);
      lblSelectFile.setToolTipText("Select a jar file for import");
      lblSelectFile.setLayoutData(gridData);
      lblSelectFile.setText("Select a jar file for import");

      // -- JAR file name and file dialogue
      gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
      jarFileName = new Text(container, SWT.BORDER | SWT.SINGLE);
      jarFileName.setLayoutData(gridData);
      jarFileName.addModifyListener(this);

      // This folder under the plug-in's lib directory is the starting location for both file
      // dialogs.
      final String path = Activator.getDefault().getLibDir() + "/extensions/";

      Button btnFileDialogue = new Button(container, SWT.PUSH);
      btnFileDialogue.setText("Browse...");
      btnFileDialogue.addSelectionListener(new SelectionListener()
      {
        @Override
        public void widgetDefaultSelected(SelectionEvent e)
        {}

        @Override
        public void widgetSelected(SelectionEvent e)
        {
          FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
          fileDialog.setFilterExtensions(new String[] {"*.jar"});
          fileDialog.setFilterPath(path);
          fileDialog.setText("Choose the jar file for the import");

          String result = fileDialog.open();
          // open() returns null when the dialog is cancelled, and the field is then left
          // unchanged.
          if (result == null)
          {
            return;
          }

          // The path is built by joining the dialog's final directory and the chosen file name;
          // setting the text fires modifyText, which updates page completeness.
          jarFileName.setText(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
        }
      });
      gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
      btnFileDialogue.setLayoutData(gridData);

      gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
      // A vertical span of two lets the label and the tree cover both the Add and Remove button
      // rows.
      gridData.verticalSpan = 2;
      Label lblJarDirectory = new Label(container, SWT.FILL);
      lblJarDirectory.setLayoutData(gridData);
      lblJarDirectory.setText("Select the auxiliary jar files");

      // -- auxiliary JAR list with add and remove buttons

      gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
      gridData.verticalSpan = 2;
      auxiliaryJars = new Tree(container, SWT.BORDER | SWT.SINGLE);
      auxiliaryJars.setLayoutData(gridData);

      Button btnAddJar = new Button(container, SWT.PUSH);
      btnAddJar.addSelectionListener(new SelectionListener()
      {
        @Override
        public void widgetDefaultSelected(SelectionEvent e)
        {}

        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // Unlike the main jar dialog, this one sets no extension filter, so any file can be
          // chosen.
          FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
          fileDialog.setFilterPath(path);
          fileDialog.setText("Choose the auxiliary jar file(s).");

          String result = fileDialog.open();
          if (result == null)
          {
            return;
          }

          // Each chosen file becomes a top-level tree item, and the tree itself accepts the same
          // path more than once.
          TreeItem item = new TreeItem(auxiliaryJars, SWT.NONE);
          item.setText(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
        }

      });
      btnAddJar.setText("Add Jar");
      gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
      btnAddJar.setLayoutData(gridData);

      Button btnRemoveJar = new Button(container, SWT.PUSH);
      btnRemoveJar.addSelectionListener(new SelectionListener()
      {
        @Override
        public void widgetDefaultSelected(SelectionEvent e)
        {}

        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // The tree was created with SWT.SINGLE, so at most one item is removed, and an empty
          // selection removes nothing.
          for (TreeItem ti : auxiliaryJars.getSelection())
          {
            ti.dispose();
          }
        }
      });
      btnRemoveJar.setText("Remove Jar");
      gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
      btnRemoveJar.setLayoutData(gridData);

      gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      // A span of three makes each note label fill a whole row, and the first label, with empty
      // text, adds a blank spacing row.
      gridData.horizontalSpan = 3;
      Label lblUserNote = new Label(container, SWT.WRAP | SWT.FILL);
      lblUserNote.setLayoutData(gridData);
      lblUserNote.setText("");
      lblUserNote = new Label(container, SWT.WRAP | SWT.FILL);
      lblUserNote.setLayoutData(gridData);
      lblUserNote.setText("To use the classes of the jar-file they must be imported.");

      lblUserNote = new Label(container, SWT.WRAP | SWT.FILL);
      lblUserNote.setLayoutData(gridData);
      lblUserNote.setText("At runtime the jar-file is needed to be in the 'lib' sub-directory 'extensions'.");

      // JFace needs the page's top-level control to be registered before it can display the page.
      setControl(container);
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
      // Any non-empty text counts as complete, including a single space, and whether the file
      // exists is checked only in performFinish.
      setPageComplete(getJarFileName() != null && getJarFileName().length() > 0);
    }
  }
}
