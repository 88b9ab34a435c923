/*
 * Saves the value of the selected list cell to a file the user picks. The constructor reads the
 * value once and enables the action only when a column, a row, a non-empty selection and a
 * non-null value are all present. run gets a suggested name from getFileUdt and shows a save
 * dialog. It then streams UDT values as bytes and writes any other value as its toString text.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.list.AbstractColAction;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.types.CloseablePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractSaveDataToFileAction<T> extends AbstractColAction<ListUIComponent> {

  protected final IStructuredSelection selection;

  protected final Object value;

  protected final Shell parentShell;


  protected AbstractSaveDataToFileAction(ListUIComponent list, Shell parentShell, T addData) {
    super(list, "Save value to file...", IAction.AS_PUSH_BUTTON);

    this.parentShell = parentShell;

    // column and row are inherited from AbstractColAction, and both must be set before the
    // selection is read.
    boolean enabled = this.column != null && this.row != null;
    if (enabled) {
      this.selection = (IStructuredSelection) list.getColumnViewer().getSelection();

      if (!this.selection.isEmpty()) {
        // getValue runs during superclass construction, so subclass fields are not assigned yet
        // and getValue should use only addData.
        this.value = getValue(addData);
        enabled = this.value != null;
      }
      else {
        this.value = null;
        enabled = false;
      }
    }
    else {
      this.selection = null;
      this.value = null;
    }
    setEnabled(enabled);
  }

  protected abstract Serializable getValue(T addData);

  @SuppressWarnings("resource")
  @Override
  public void run() {
    // Closing the pair at the end of the try also closes any FileUDT built by getFileUdt,
    // including on early return or error.
    try (CloseablePair<String, FileUDT> pair = getFileUdt()) {
      String fileName = FileTools.sanitise(pair.getFirst(), "_");

      FileDialog dialogue = new FileDialog(this.parentShell, SWT.SAVE);
      dialogue.setText(String.format("Save value of data element '%1$s' to a file", getContentName()));

      String homeDir = System.getProperty("user.home");
      // suggest the sanitised name in the user's home directory
      dialogue.setFilterPath(homeDir);
      dialogue.setFileName(fileName);
      // The user's choice replaces the suggested name, and null means the dialog was cancelled.
      fileName = dialogue.open();
      if (fileName == null) {
        return;
      }

      File file = new File(fileName);
      if (!file.exists()) {
        file.createNewFile();
      }

      if (this.value instanceof UDTValue) {
        // For File types with a wrapped FileUDT the bytes come from that FileUDT, and otherwise
        // from the raw UDT value.
        try (InputStream is = pair.getSecond() != null ? pair.getSecond().getInputStream() : ((UDTValue) this.value).getInputStream();
            FileOutputStream fos = new FileOutputStream(file);) {

          is.transferTo(fos);
        }
      }
      else {
        try (FileWriter fw = new FileWriter(file)) {
          // FileWriter encodes with the platform default charset.
          fw.write(this.value.toString());
        }
      }
    }
    catch (IOException e) {
      String msg = "Unable to create or write file.";
      StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, e);
    }
  }

  /**
   * Builds the suggested file name. For a File or FileUDT value it is the FileUDT's own file name.
   * If wrapping fails, or the value is another UDT, the name is content name, type and ".txt":
   * content "x" with type "Img" gives "x.Img.txt". A non-UDT value gives "x.txt". The FileUDT half
   * of the pair is null unless wrapping succeeded.
   */
  private CloseablePair<String, FileUDT> getFileUdt() {
    FileUDT fileUdt = null;
    String fileName = "";

    if (this.value instanceof UDTValue) {
      UDTValue udtValue = (UDTValue) this.value;
      if ("File".equals(udtValue.getUserDefinedType()) || "FileUDT".equals(udtValue.getUserDefinedType())) {
        try {
          fileUdt = new FileUDT(udtValue, true);
          fileName = fileUdt.getFileName();
        }
        catch (IOException | RuntimeException e) {
          fileName = getContentName() + "." + udtValue.getUserDefinedType() + ".txt";
        }
      }
      else {
        fileName = getContentName() + "." + udtValue.getUserDefinedType() + ".txt";
      }
    }
    else {
      fileName = getContentName() + ".txt";
    }

    return new CloseablePair<>(fileName, fileUdt);
  }

  protected abstract String getContentName();

}
