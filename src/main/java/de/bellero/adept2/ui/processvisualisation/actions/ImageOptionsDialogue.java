/*
 * Modal dialog that lets the user choose an export scale and image format through two read-only
 * combos. okPressed copies the selections into plain fields before the dialog closes, and the
 * getters return those fields. Before an OK they hold 0.0, 0 and null.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
* Asks the user for the scale factor and the file format of an image export.
*/
class ImageOptionsDialogue extends Dialog {
    
	/**
	 * Valid only while the dialog is open; read only inside okPressed.
	 */
	private Combo scaleFactorList;
	private Combo fileFormatList;
	/**
	 * Cached results that outlive the widgets once the dialog is closed.
	 */
	private double scaleFactor;
	private int fileFormat;
	private String fileExtension;

	public ImageOptionsDialogue(Shell shell) {
		super(shell);
	}

    @Override
    protected void configureShell(Shell newShell) {
        newShell.setText("Choose snapshot options");
        super.configureShell(newShell);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite composite = (Composite) super.createDialogArea(parent);
        Composite options = new Composite(composite, composite.getStyle());
        options.setLayout(new GridLayout(2, false));
        
        // scale 
        new Label(options, SWT.NONE).setText("Scale");
        scaleFactorList = new Combo(options, SWT.DROP_DOWN | SWT.READ_ONLY);
        scaleFactorList.add("1");
        scaleFactorList.add("2");
        scaleFactorList.add("3");
        // Index 0 is the default, a scale of 1.
        scaleFactorList.select(0);

        // file format
        new Label(options, SWT.NONE).setText("File format");
        fileFormatList = new Combo(options, SWT.DROP_DOWN | SWT.READ_ONLY);
        fileFormatList.add("BMP");
        fileFormatList.add("JPG");
        // JPG is preselected.
        fileFormatList.select(1);
        
        return composite;
    }
    
    @Override
    protected void okPressed() {
        // Must run before super.okPressed, which closes the dialog and disposes the combos.
        cacheFileFormat();
        cacheScaleFactor();
        super.okPressed();
    }
    
    public int getFileFormat() {
        return fileFormat;
    }
    
    public String getFileExtension(){
    	return fileExtension;
    }
    
    private void cacheFileFormat() {
        switch (fileFormatList.getSelectionIndex()) {
        case 0:
        	fileFormat = SWT.IMAGE_BMP;
            fileExtension = ".bmp";
        	break;
        case 1:
        	fileFormat = SWT.IMAGE_JPEG;
        	fileExtension = ".jpg";
        	break;
        default:
            // Reached only when nothing is selected or an item was added without a matching case.
            throw new RuntimeException("Invalid dropdown list state: "
                + scaleFactorList.getSelectionIndex());
        }
    }
    
    public double getScaleFactor() {
        return scaleFactor;
    }

    private void cacheScaleFactor() {
        // Index i maps to factor i+1, e.g. index 2 gives 3.0.
        switch (scaleFactorList.getSelectionIndex()) {
        case 0:
            scaleFactor = 1.0;
            break;
        case 1:
            scaleFactor = 2.0;
            break;
        case 2:
            scaleFactor = 3.0;
            break;
        default:
            throw new RuntimeException("Invalid dropdown list state: "
                + scaleFactorList.getSelectionIndex());
        }
    }
}
