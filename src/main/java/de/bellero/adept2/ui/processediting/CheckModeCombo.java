/*
 * Toolbar combo that lets the user pick the process check set for the active Editor. Its items
 * come from CheckSet.values() in declaration order, so an item's index equals the constant's
 * ordinal, and its initial text comes from the "ChecksRunCheckSet" preference. A window listener
 * adds it as part listener to each window opened later. Part events then show it and sync its
 * selection for Editor parts, and hide it for other editors. Picking an item passes the check set
 * to the active Editor, and preference changes update the displayed text.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService.CheckSet;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class CheckModeCombo extends WorkbenchWindowControlContribution implements IPartListener2, SelectionListener, IPropertyChangeListener
{
    /**
     * An index into this array matches the combo item index and the ordinal used in showCombo.
     */
    private final CheckSet[] checkSets = CheckSet.values();
    private Combo combo;
    private IPreferenceStore preferencesStore;

    public CheckModeCombo()
    {
        super("CheckModeCombo");
    }

    @Override
    protected Control createControl(Composite parent)
    {
        // Registers the combo as part listener on the active page of each window opened after this
        // point.
        PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
            public void windowClosed(IWorkbenchWindow window) {}
            public void windowDeactivated(IWorkbenchWindow window) {}
            public void windowActivated(IWorkbenchWindow window) {}
            public void windowOpened(IWorkbenchWindow window) {
                window.getActivePage().addPartListener(CheckModeCombo.this);
            }
        });

        String[] checkSetLabels = new String[checkSets.length];

        for (int i = 0; i < checkSets.length; i++) {
            checkSetLabels[i] = checkSets[i].label;
        }

        combo = new Combo(parent, SWT.READ_ONLY);
        combo.setItems(checkSetLabels);
        preferencesStore = Activator.getDefault().getPreferenceStore();
        preferencesStore.addPropertyChangeListener(this);
        // valueOf throws IllegalArgumentException if the stored preference names no CheckSet
        // constant.
        combo.setText(CheckSet.valueOf(preferencesStore.getString("ChecksRunCheckSet")).label);
        combo.setVisibleItemCount(5);

        // The combo starts hidden; showCombo makes it visible once an Editor part is opened,
        // activated or shown.
        combo.setVisible(false);

        combo.addSelectionListener(this);

        return combo;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {}

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

        if (activeEditor instanceof Editor) {
            // This lookup works because items were added in CheckSet.values() order.
            CheckSet checkSet = checkSets[combo.getSelectionIndex()];

            // Errors from applying the new set are reported through StatusTools instead of being
            // thrown out of the selection event.
            try {
                ((Editor) activeEditor).setCheckSet(checkSet);
            }
            catch (Exception ex) {
                String msg = "A problem occurred when checking with the new process check set '%s'. Please reset the check set and try to fix the problem.";
                msg = String.format(msg, checkSet.label);
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
            }
        }
    }

    @Override
    public void partActivated(IWorkbenchPartReference partRef)
    {
        showCombo(partRef);
    }

    @Override
    public void partBroughtToTop(IWorkbenchPartReference partRef)
    {
        showCombo(partRef);
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef)
    {}

    @Override
    public void partDeactivated(IWorkbenchPartReference partRef)
    {}

    @Override
    public void partInputChanged(IWorkbenchPartReference partRef)
    {}

    @Override
    public void partHidden(IWorkbenchPartReference partRef)
    {
        // The combo is hidden only when an Editor goes out of view; hiding other parts leaves it
        // as it is.
        if (partRef.getPart(false) instanceof Editor && !combo.isDisposed()) {
            combo.setVisible(false);
        }
    }

    @Override
    public void partOpened(IWorkbenchPartReference partRef)
    {
        showCombo(partRef);
    }

    @Override
    public void partVisible(IWorkbenchPartReference partRef)
    {
        showCombo(partRef);
    }

    private void showCombo(IWorkbenchPartReference partRef)
    {
        if (combo.isDisposed()) {
            return;
        }

        if (partRef.getPart(false) instanceof Editor) {
            Editor editor = (Editor) partRef.getPart(false);

            combo.setVisible(true);
            // The listener is removed around select so that syncing to the editor's check set is
            // never handled as a user choice.
            combo.removeSelectionListener(this);
            combo.select(editor.getCheckSet().ordinal());
            combo.addSelectionListener(this);
        }
        else if (partRef.getPart(false) instanceof IEditorPart) {
            combo.setVisible(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if (!combo.isDisposed()) {
            // Shows the preference's check set as text without passing it to any open Editor.
            combo.setText(CheckSet.valueOf(preferencesStore.getString("ChecksRunCheckSet")).label);
        }
    }
}
