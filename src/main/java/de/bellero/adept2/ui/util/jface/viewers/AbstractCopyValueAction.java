/*
 * Copies a value supplied by a subclass to the system clipboard as text. The subclass provides the
 * value through getValue, and run turns it into a display string before placing it on the
 * clipboard. The action is disabled for user-defined data types.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.LoggerTools;

import java.io.Serializable;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractCopyValueAction extends Action {

  protected final Logger logger = LoggerTools.getLogger(this);


  protected AbstractCopyValueAction(ProcessConstants.AdeptDataType dataType) {
    super("Copy Value");

    // A null dataType also leaves the action enabled, because only USERDEFINED disables it.
    boolean enabled = dataType != ProcessConstants.AdeptDataType.USERDEFINED;
    setEnabled(enabled);
  }

  @Override
  public void run() {
    Serializable value = getValue();

    String text = DataManagerTools.toDisplayString(value, DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);

    // Display.getCurrent() returns null off the UI thread, so run must be called from the UI
    // thread.
    Clipboard cp = new Clipboard(Display.getCurrent());
    try {
      cp.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    }
    finally {
      // Disposing in finally releases the clipboard's native handle even when setContents throws.
      cp.dispose();
    }
  }

  protected abstract Serializable getValue();

}
