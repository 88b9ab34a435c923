package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A JFace table cell editor that asks for a password.
 */
public class PasswordDialogCellEditor extends DialogCellEditor {

    /**
     * The {@link Entity} to edit the password for.
     */
    protected final Entity entity;

    /**
     * The user name associated with the {@link #entity}.
     */
    protected final String userName;

    /**
     * Creates a new JFace table cell editor (dialog) to modify the password of the given
     * entity.
     *
     * @param parent
     *         the parent composite that hosts the cell editor
     * @param entity
     *         the user entity to edit the password for
     */
    public PasswordDialogCellEditor(Composite parent, Entity entity) {
        super(parent);
        this.entity = entity;
        // The user name is read once here. Later changes to the entity are not reflected in the
        // dialog text or in error messages.
        this.userName = entity.getString("userName");
    }

    /**
     * Opens a dialog to ask for a password.
     *
     * @param cellEditorWindow
     *         the control under which this cell editor is to open the dialog box
     * @return the new password or <code>null</code> iff dialog was cancelled
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        // null stays the result on cancel and on failure, so both look the same to the caller.
        String password = null;
        try {
            UserNameAndPasswordDialog dialog =
                    new UserNameAndPasswordDialog(cellEditorWindow.getShell(), UserNameAndPasswordDialog.Type.PASSWORD);
            dialog.setTitle("Change User Password");
            String msg = String.format("Please enter the new password for '%1$s'.", userName);
            dialog.setInstructionText(msg);
            dialog.setInitialEntity(entity);
            int returnCode = dialog.open();
            if (returnCode == Window.OK) {
                // The value is marked as changed and valid before the editor is deactivated, so
                // the confirmed password counts as an edit.
                valueChanged(true, true); // dialog was confirmed (not cancelled) -> value changed
                password = dialog.getPassword();
                deactivate(); // deactivate cell editor immediately
            }
        } catch (Exception ex) {
            String msg = "An error occurred while trying to change the password of '%1$s'!";
            msg = String.format(msg, userName);
            // The error is reported here and not rethrown, so the method still returns null.
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
        }
        return password;
    }

}
