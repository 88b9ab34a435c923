/*
 * Prints the diagram of a workbench part through GEF's PrintGraphicalViewerOperation. run first
 * asks for a scaling mode in the nested PrintOptions dialog, then opens the system print dialog,
 * and prints only if both were confirmed. Enablement depends on whether any printer exists: the
 * check runs asynchronously on the display and is cached in cachedEnabled, so calculateEnabled
 * always answers with the last known value.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.print.PrintGraphicalViewerOperation;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Prints the diagram of a workbench part after asking the user for the scaling mode.
 */
public class PrintTemplateAction extends WorkbenchPartAction {
	
	/**
	 * The last known printer availability.
	 */
	private boolean cachedEnabled = true;
	
	public PrintTemplateAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		this.setText("Print");
		this.setToolTipText("Print the diagram");
		// The standard Print id lets the workbench route its global Print command to this action.
		this.setId(ActionFactory.PRINT.getId());
	}
		  
	/**
	 * Returns the cached value at once, which is true before the first check completes; the queued
	 * runnable later queries the printers and updates both the cache and the enabled state.
	 */
	@Override
	protected boolean calculateEnabled() {
        // printers are checked asynchronously, the last known state is returned
        Display.getCurrent().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Enabled exactly when the system reports at least one printer.
                cachedEnabled = Printer.getPrinterList().length > 0;
                setEnabled(cachedEnabled);
            }
        });
		
		return cachedEnabled;
	}

	@Override
	public void run() {
        // The viewer comes from the part's adapter and is what gets printed.
        GraphicalViewer viewer = getWorkbenchPart().getAdapter(
                GraphicalViewer.class);
        PrintOptions optionDialog = 
                new PrintOptions(getWorkbenchPart().getSite().getShell());
        int status = optionDialog.open();
        // On cancel, PrintOptions never cached a mode, so nothing is printed.
        if (status == Dialog.CANCEL) {
            return;
        }
        doPrint(viewer, optionDialog.getPrintMode());
	}
	
	private void doPrint(GraphicalViewer viewer, int printMode){
        // open returns null when the user cancels, and then nothing is printed.
        PrintDialog dialog = new PrintDialog(viewer.getControl().getShell(), SWT.NONE);
        PrinterData data = dialog.open();
        
        if(data != null){
        	PrintGraphicalViewerOperation op = 
        			new PrintGraphicalViewerOperation(new Printer(data), viewer);
        	op.setPrintMode(printMode);
        	// The part's title is used as the print job name.
        	op.run(getWorkbenchPart().getTitle());
        }
	}
	
    /**
     * Same pattern as ImageOptionsDialogue: the combo selection is copied into a field in
     * okPressed, before the widgets go away.
     */
    static class PrintOptions extends Dialog {

        private Combo printModeList;
        private int printMode;

        public PrintOptions(Shell shell) {
            super(shell);
        }
        
        @Override
        protected void configureShell(Shell newShell) {
            newShell.setText("Print Options");
            super.configureShell(newShell);
        }
        
        @Override
        protected Control createDialogArea(Composite parent) {
            final Composite composite = (Composite) super.createDialogArea(parent);

            new Label(composite, SWT.NONE).setText("Choose the scaling mode");
            printModeList = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
            printModeList.add("Fit to page");
            printModeList.add("Fit to page height");
            printModeList.add("Fit to page width");
            printModeList.add("Tile across pages");
            // Fit to page is the default.
            printModeList.select(0);
            printModeList.setEnabled(true);

            return composite;
        }

        @Override
        protected void okPressed() {
            // Has to run before super.okPressed closes the dialog and disposes the combo.
            printMode = findPrintMode();
            super.okPressed();
        }

        public int getPrintMode() {
            return printMode;
        }

        private int findPrintMode() {
            switch (printModeList.getSelectionIndex()) {
            case 0:
                return PrintGraphicalViewerOperation.FIT_PAGE;
            case 1:
                return PrintGraphicalViewerOperation.FIT_HEIGHT;
            case 2:
                return PrintGraphicalViewerOperation.FIT_WIDTH;
            case 3:
                return PrintGraphicalViewerOperation.TILE;
            default:
                throw new RuntimeException("Invalid dropdown list state: "
                    + printModeList.getSelectionIndex());
            }
        }
    }
}
