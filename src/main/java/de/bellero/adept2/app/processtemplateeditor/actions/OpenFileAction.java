/*
 * Opens one or more .template or .instance files in the workbench's default editors and remembers
 * the last directory in the plugin preference store. The constructor reads the stored directory
 * and falls back to the working directory. run shows a multi-select dialog, stores the chosen
 * directory, builds an editor input from each file's suffix and looks up the editor by file name.
 * Unsupported files get an error dialog, and editor open failures are logged.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.editorinputs.FileInstanceInput;
import de.bellero.adept2.ui.processediting.editorinputs.FileTemplateInput;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.util.logging.Logger;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Handles opening files from the Editor.
 * 
 */
public class OpenFileAction extends Action {

  /** The ID of this action. */
  public static final String ID = Activator.getDefault().getPluginID() + ".OpenFileAction";

  protected final Logger logger;
  /**
   * The *.* filter lets any file be chosen, but only the .template and .instance suffixes are
   * opened below.
   */
  private static final String[] extensions = new String[] {"*.template", "*.instance", "*.*"};
  private IWorkbenchWindow window;
  /**
   * The preference key is derived from the plugin ID, so the remembered directory belongs to this
   * plugin's store.
   */
  private static final String PREF_FILE_OPEN_PATH = Activator.getDefault().getPluginID()
      + ".FileOpenPath";
  private String initialPath;

  /**
   * Constructor
   * 
   * @param window The IWorkbenchWindow
   */
  public OpenFileAction(IWorkbenchWindow window) {
    this.window = window;
    setId(ID);
    setText("Open File...");
    setEnabled(true);
    setImageDescriptor(SharedPlatformImages.getDescriptor("IMG_OBJ_FOLDER"));
    this.logger = LoggerTools.getLogger(this);

    IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
    // getString returns an empty string when the key was never set, which triggers the fallback to
    // the process working directory.
    initialPath = preferenceStore.getString(PREF_FILE_OPEN_PATH);
    if (initialPath == null || initialPath.isEmpty()) {
      initialPath = System.getProperty("user.dir");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    FileDialog dialog = new FileDialog(this.window.getShell(), SWT.OPEN | SWT.MULTI);
    dialog.setText("Open file");
    if (initialPath != null) {
      dialog.setFilterPath(initialPath);
    }
    dialog.setFilterExtensions(extensions);
    dialog.open();

    // The names are relative to the dialog's filter path, so each one is joined to it below; that
    // path is also saved as the start directory for the next run.
    String[] filenames = dialog.getFileNames();

    if (filenames != null) {
      initialPath = dialog.getFilterPath();
      Activator.getDefault().getPreferenceStore()
          .setValue(PREF_FILE_OPEN_PATH, initialPath);
      for (int i = 0; i < filenames.length; ++i) {
        File theFile = new File(initialPath + File.separator + filenames[i]);
        String editorID = null;
        IEditorInput input = null;
        // The suffix check is case-sensitive, so "a.TEMPLATE" gets no input and falls through to
        // the error dialog.
        if (filenames[i].endsWith(".template")) {
          input = new FileTemplateInput(theFile);
          editorID = getFileEditor(theFile, null);
        } else if (filenames[i].endsWith(".instance")) {
          input = new FileInstanceInput(theFile);
          editorID = getFileEditor(theFile, null);
        }
        // editorID stays null both for an unknown suffix and for a known suffix with no default
        // editor in the registry, and both cases show the same error.
        if (editorID != null) {
          try {
            IWorkbenchPage page = this.window.getActivePage();
            page.openEditor(input, editorID);
          } catch (PartInitException e) {
            this.logger.severe(e.toString());
          }
        } else
          MessageDialog.openError(window.getShell(), "Error", "File Type not Supported: "
              + theFile.getName());

      }
    }
  }

  /**
   * With a null content type, the registry picks the default editor by file name alone; the method
   * returns null when none is registered.
   */
  private String getFileEditor(File theFile, IContentType contentType) {
    IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
    IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(theFile.getName(),
        contentType);
    if (descriptor != null) {
      return descriptor.getId();
    }
    return null;
  }

}
