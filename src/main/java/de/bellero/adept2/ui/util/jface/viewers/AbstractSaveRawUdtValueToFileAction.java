/*
 * Saves the raw byte stream of a UDT value that the subclass supplies, reusing the dialog and copy
 * logic of AbstractSaveValueToFileAction.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public abstract class AbstractSaveRawUdtValueToFileAction extends AbstractSaveValueToFileAction {

  protected AbstractSaveRawUdtValueToFileAction() {
    super("Save Raw UDT Value to File...");
  }

  @Override
  protected String getFileName() {
    // The name is a timestamp to the second in the system time zone, with no file extension.
    return "raw-udt-value-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZoneId.systemDefault()));
  }

  @Override
  protected InputStream getValue() throws IOException {
    return getUdtValue().getInputStream();
  }

  protected abstract UDTValue getUdtValue();

}
