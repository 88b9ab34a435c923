/*
 * Opens the value stream from the subclass, asks the user for a target path, and copies the stream
 * into that file. The stream is closed whether the user saves or cancels, and I/O errors go to
 * StatusTools.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.ui.statushandling.StatusTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public abstract class AbstractSaveValueToFileAction extends Action {

  protected AbstractSaveValueToFileAction() {
    this("Save Value");
  }

  protected AbstractSaveValueToFileAction(String text) {
    super(text);
  }

  @Override
  public void run() {
    String filePath;
    // The stream is opened before the dialog appears, so when getValue throws no dialog is shown.
    try (InputStream value = getValue();) {
      FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
      filePath = dialog.open();

      if (filePath != null) {
        // FileOutputStream creates the file or truncates an existing one before the copy.
        try (OutputStream os = new FileOutputStream(new File(filePath))) {
          value.transferTo(os);
        }
      }
    }
    catch (IOException e) {
      String msg = "An error occured while saving the file.";
      StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, e);
    }
  }

  protected String getFileName() {
    // The default name is "string-based-value-" plus a timestamp to the second and ".txt".
    return "string-based-value-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZoneId.systemDefault())) + ".txt";
  }

  /**
   * Each call should return a new stream, because run closes it after use.
   */
  protected abstract InputStream getValue() throws IOException;

}
