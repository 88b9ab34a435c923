/*
 * Asks the user for a file and reads all of it into an ADEPT2UDTValue tagged with the udtName
 * given at construction. The result is passed to the subclass through setUdtValue, and I/O errors
 * are reported through StatusTools.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

public abstract class AbstractLoadRawUdtValueFromFileAction extends Action {

  private String udtName;


  protected AbstractLoadRawUdtValueFromFileAction(String udtName) {
    super("Load Raw UDT Value From File");
    this.udtName = udtName;
  }

  @Override
  public void run() {
    final String filePath;
    FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
    // open() returns null when the user cancels, and then nothing is loaded.
    filePath = dialog.open();

    if (filePath == null) {
      return;
    }

    final File file = new File(filePath);

    try (InputStream fis = new FileInputStream(file)) {
      // The stream is closed only after setUdtValue returns, so the value must take what it needs
      // from the stream during its constructor. The file length is passed along as the size.
      setUdtValue(new ADEPT2UDTValue(fis, file.length(), this.udtName));
    }
    catch (IOException e) {
      String msg = "An error occured while saving the file.";
      StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, e);
    }
  }

  protected abstract void setUdtValue(UDTValue udtValue);
}
