/*
 * Static helpers let a wizard load its BranchTreeManager from an XML file, or save it to one,
 * picked in a file dialog. loadFromXMLFile and saveToXMLFile share the same dialog setup and show
 * any exception in an error dialog. LoadListener and SaveListener wrap them as button handlers,
 * and createSaveButton builds a push button wired to SaveListener.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;

import java.io.FileReader;
import java.io.FileWriter;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class SaveLoadHelper {
  public static final String LOAD_BUTTON_TEXT = "Load...";
  public static final String SAVE_BUTTON_TEXT = "Save...";
  public static final String LOAD_DIALOG_TITLE = "Load Wizard from XML";
  public static final String SAVE_DIALOG_TITLE = "Save Wizard to XML";

  protected static final String XML_FILES_TEXT  = "XML files (*.xml)";
  protected static final String ALL_FILES_TEXT  = "All files";

  /**
   * The two arrays match by position, so "XML files (*.xml)" filters "*.xml" and "All files"
   * filters "*".
   */
  protected static final String[] FILTER_NAMES = { XML_FILES_TEXT, ALL_FILES_TEXT };
  protected static final String[] FILTER_EXTENSIONS = new String[] { "*.xml", "*" };

  
  public static void loadFromXMLFile(Wizard wizard, BranchTreeManager manager) {
    FileDialog openDialog = new FileDialog(wizard.getShell(), SWT.OPEN);

    openDialog.setFilterNames(FILTER_NAMES);
    openDialog.setFilterExtensions(FILTER_EXTENSIONS);
    openDialog.setText(LOAD_DIALOG_TITLE);
    
    String fileName = openDialog.open();
    // A null name means the dialog was cancelled, and nothing is loaded.
    if (fileName == null) {
      return;
    }
    
    try {
      manager.deserializeFromXML(new FileReader(fileName), true);
      // Buttons are refreshed so Next and Finish reflect the loaded data.
      wizard.getContainer().updateButtons();
    } catch (Exception e) {
      // Any failure, such as a file that cannot be opened, is shown with the exception's toString
      // under the wizard's window title.
      MessageDialog.openError(wizard.getShell(), wizard.getWindowTitle(), e.toString());
    }
  }
  
  public static void saveToXMLFile(Wizard wizard, BranchTreeManager manager) {
    FileDialog saveDialog = new FileDialog(wizard.getShell(), SWT.SAVE);

    saveDialog.setFilterNames(FILTER_NAMES);
    saveDialog.setFilterExtensions(FILTER_EXTENSIONS);
    saveDialog.setText(SAVE_DIALOG_TITLE);

    String fileName = saveDialog.open();
    // A cancelled dialog writes nothing.
    if (fileName == null) {
      return;
    }
    
    try {
      manager.serializeToXML(new FileWriter(fileName), true, true);
    } catch (Exception e) {
      MessageDialog.openError(wizard.getShell(), wizard.getWindowTitle(), e.toString());
    }
  }
  
  public static Button createSaveButton(Composite container, IWizardPage wizardPage, BranchTreeManager manager) {
    Button button = new Button(container, SWT.PUSH);
    button.setText(SAVE_BUTTON_TEXT);
    // The page must belong to a Wizard instance, since getWizard() is cast to Wizard.
    button.addSelectionListener(new SaveListener(manager, (Wizard) wizardPage.getWizard()));
    
    return button;
  }

  /**
   * Button handler that opens the load dialog for the wizard and manager given at construction.
   */
  public static class LoadListener extends SelectionAdapter {
    protected BranchTreeManager treeManager;
    protected Wizard wizard;
    
    public LoadListener(BranchTreeManager manager, Wizard wizard) {
      this.treeManager = manager;
      this.wizard = wizard;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      loadFromXMLFile(this.wizard, this.treeManager);
    }
  }
  
  public static class SaveListener extends SelectionAdapter {
    protected BranchTreeManager treeManager;
    protected Wizard wizard;
    
    public SaveListener(BranchTreeManager manager, Wizard wizard) {
      this.treeManager = manager;
      this.wizard = wizard;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
      saveToXMLFile(this.wizard, this.treeManager);
    }
  }
}
