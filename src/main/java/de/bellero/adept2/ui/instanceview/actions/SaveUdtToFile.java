/*
 * Overrides the user defined value hook of CopyDataValue to save the value to a file the user
 * chooses, instead of copying it. selectionChanged also requires the selected element to be of
 * user defined type. handleUdt opens the latest value and proposes a file name. For file UDTs the
 * name comes from the file metadata; otherwise it is built from the element and type names. After
 * the save dialog, the content stream is copied to the chosen file. Returning null keeps run from
 * touching the clipboard. Cancelling the dialog falls back to the inherited display string, which
 * run then copies.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Action saving the value of a selected user defined type data element to a file.
 */
public class SaveUdtToFile extends CopyDataValue {

    /**
     * Message keys looked up in the inherited localized messages and used as format strings.
     */
    private static final String SUTF_FILEUDT_IOE_MSG = "SUTFFileUdtIoeMsg";
    private static final String SUTF_SAVE_IOE_MSG = "SUTFSaveIoeMsg";
    private static final String SUTF_DIAG = "SUTFDiag";

    /*
     * (non-Javadoc)
     *
     * @see de.bellero.adept2.ui.instanceview.actions.CopyDataValue#handleUdt(de.bellero.adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.core.datamanager.ProcessUnawareAccess, java.util.UUID, int)
     */
    @Override
    protected String handleUdt(SessionToken session, ProcessUnawareAccess pua, UUID instanceId, int dataElementId)
            throws InvalidDataTypeException {
        // This placeholder appears in the save error message if retrieval fails before a name is
        // known.
        String fileName = "<unknown>";
        // The UDT value is closed when this block ends, after the copy has finished or failed.
        try (UDTValue udtValue = pua.retrieveLatestUDTValue(session, instanceId, dataElementId)) {

            FileUDT.FileMetaData fmd = null;
            // Values of type "File" or "FileUDT" carry metadata with their own file name; fmd
            // stays null for every other type.
            if ("File".equals(udtValue.getUserDefinedType()) || "FileUDT".equals(udtValue.getUserDefinedType())) {
                try {
                    fmd = FileUDT.getFileUdtMetaData(udtValue);
                    fileName = fmd.getFileName();
                } catch (IOException ioe) {
                    String msg = messages.getString(SUTF_FILEUDT_IOE_MSG);
                    msg = String.format(msg, udtValue.getUserDefinedType());
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ioe);
                    // A metadata read failure is reported, and null is returned so nothing is
                    // saved or copied.
                    return null;
                }
            } else {
                // Other types get the element name plus the type as extension; for example,
                // element "Report" with type "Xml" gives "Report.Xml".
                fileName = selectedDe.getName() + "." + udtValue.getUserDefinedType();
            }
            // Characters that FileTools treats as unsafe in the proposed name are replaced with
            // "_".
            fileName = FileTools.sanitise(fileName, "_");
            FileDialog dialogue = new FileDialog(getShell(), SWT.SAVE);
            dialogue.setOverwrite(true);
            dialogue.setText(String.format(messages.getString(SUTF_DIAG), selectedDe.getName()));
            dialogue.setFilterPath(System.getProperty("user.home"));
            dialogue.setFileName(fileName);
            // open returns null when the user cancels, and otherwise returns the chosen path.
            fileName = dialogue.open();

            if (null == fileName) {
                // On cancel, the inherited display string is returned, so run copies it to the
                // clipboard.
                return super.handleUdt(session, pua, instanceId, dataElementId);
            }

            final File file = new File(fileName);
            if (!file.exists()) {
                // FileOutputStream truncates an existing file, so overwriting replaces its
                // content.
                file.createNewFile();
            }
            // A non-null fmd marks a file UDT, whose bytes are read through FileUDT.
            try (InputStream is = getIs(udtValue, null != fmd);
                 OutputStream os = new FileOutputStream(file);) {
                is.transferTo(os);
            }
        } catch (IOException ioe) {
            String msg = messages.getString(SUTF_SAVE_IOE_MSG);
            msg = String.format(msg, fileName);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ioe);
        }
        // Reached after a successful save or a reported I/O error; null tells run to copy nothing.
        return null;
    }

    // opens the content stream, for file UDTs via FileUDT
    private InputStream getIs(UDTValue udtValue, boolean isFileUdt) throws IOException {
        InputStream is;
        if (isFileUdt) {
            // The FileUDT stays open while the stream is read and is closed together with it.
            final FileUDT fu = new FileUDT(udtValue, null);
            InputStream content;
            try {
                content = fu.getInputStream();
            } catch (IOException | RuntimeException e) {
                // No stream will close the FileUDT, so it is closed here.
                try (fu) {
                    throw e;
                }
            }
            is = new FilterInputStream(content) {
                @Override
                public void close() throws IOException {
                    try (fu) {
                        super.close();
                    }
                }
            };
        } else {
            is = udtValue.getInputStream();
        }
        return is;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.bellero.adept2.ui.instanceview.actions.CopyDataValue#selectionChanged(org.eclipse.jface.action.IAction,
     * org.eclipse.jface.viewers.ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // The parent's checks run first. When they enable the action, selectedDe is non-null, so
        // its type can be tested; any type other than user defined turns the action off again.
        super.selectionChanged(action, selection);
        if (action.isEnabled()) {
            if (ProcessConstants.AdeptDataType.USERDEFINED != selectedDe.getDataType()) {
                action.setEnabled(false);
            }
        }
    }
}
