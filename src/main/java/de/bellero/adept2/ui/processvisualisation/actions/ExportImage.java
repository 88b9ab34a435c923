/*
 * Renders the printable layers of the active editor's graphical viewer into an image and writes it
 * to a file the user picks. run finds the viewer, asks for scale and format through
 * ImageOptionsDialogue, asks for the target file through openFile, then renders through
 * createImage into an in-memory buffer wrapped in a DefaultImageOptions. Only a non-empty buffer
 * is copied to disk, so a cancelled or failed rendering never opens the chosen file. The last
 * chosen path is kept in the plugin's preference store, so the next save dialog starts from it.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Exports the process graph to an image.
 * 
 * This applies a simplification, the images will have no margins.
 */
public class ExportImage implements IWorkbenchWindowActionDelegate{

    /**
     * Per-instance logger; createImage is static and fetches its own logger instead.
     */
    protected final Logger logger = LoggerTools.getLogger(this);
    /**
     * Set by init; run and selectionChanged dereference it, so init must have been called first.
     */
    private IWorkbenchWindow window;

    /**
     * The path where the image was saved the last time.
     */
    private static final String PREF_IMAGE_SAVE_PATH = "imagesavepath";

    /**
     * The workbench hands over the window here before run or selectionChanged use it.
     */
    @Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
    
    @Override
	public void run(IAction action) {
    	// getAdapter yields null when the active editor offers no GraphicalViewer, and the check
    	// below then stops the export.
    	GraphicalViewer viewer = window.getActivePage().getActiveEditor().getAdapter(GraphicalViewer.class);
        if (viewer == null) {
        	logger.log(Level.SEVERE, "Can't find viewer to take snapshot of!");
            return;
        }
        final ImageOptionsDialogue optionDialog =
                new ImageOptionsDialogue(window.getShell());
        // The dialog's getters are filled only in its okPressed, so they are read only after an OK
        // result.
        if (Dialog.CANCEL == optionDialog.open()) {
            return;
        }

        // The extension comes from the dialog, e.g. ".jpg", and serves both as the file filter and
        // as the suffix for names without a dot.
        File file = openFile(optionDialog.getFileExtension());
        if (file == null) {
            return;
        }

        // The image is rendered into memory first, so the target file is opened only once there
        // are bytes to write.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        createImage(viewer, new DefaultImageOptions(buffer, optionDialog
                .getFileFormat(), optionDialog.getScaleFactor()));
        // The buffer stays empty when the user declined the large-image prompt; returning here
        // keeps an existing file from being truncated.
        if (buffer.size() == 0) {
            return;
        }
        // try-with-resources closes the file stream on success and on both error paths.
        try (OutputStream fos = createFileAndGetFos(file)) {
            buffer.writeTo(fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            String message = "File not found (shouldn't happen): "
                    + file.toString();
            StatusTools.handleErrorStatus(
                    Activator.getDefault().getPluginID(), message, e);
        } catch (IOException e) {
            String message = "IOException creating the file: "
                    + file.toString();
            StatusTools.handleErrorStatus(
                    Activator.getDefault().getPluginID(), message, e);
        }
    }

    /**
     * FileOutputStream creates a missing file by itself; the returned stream belongs to the
     * caller, which closes it.
     */
    private OutputStream createFileAndGetFos(File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        return new FileOutputStream(file);
    }

    /**
     * Creates an image of the viewer according to the given image parameters (size etc.).
     * 
     * @param viewer
     *            Where the picture gets taken of.
     * @param options
     *            The details of what to do - how to resize, which format etc.
     */
    public static void createImage(GraphicalViewer viewer,
            ImageOptions options) {

    	//the device where the viewer is hosted
    	 
    	final Device device = viewer.getControl().getDisplay();
    	
        // The top level.
        final LayerManager lm = (LayerManager) viewer.getEditPartRegistry()
                .get(LayerManager.ID);

        // the printable layers
        final IFigure figure = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
        // copy, the figure's own bounds must not be modified
        final Rectangle r = figure.getBounds().getCopy();

        // scale
        final double dpiScale = options.getScaleFactor();
        r.width *= dpiScale;
        r.height *= dpiScale;

        // warn about very large images
        if ((r.width * r.height) > (2000 * 3000)) {
            // Triggers above 6,000,000 pixels, e.g. a 1000x800 layer at factor 3 gives 3000x2400 =
            // 7,200,000; cancelling returns without writing, which leaves the caller's buffer
            // empty.
            MessageBox confirm = new MessageBox(PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getShell(), SWT.OK | SWT.CANCEL);
            confirm.setMessage("Saving large images may require more memory than available.\n" +
                    "Attempt anyway?");
            confirm.setText("Possible problem detected");

            if (SWT.OK != confirm.open()) {
                return;
            }
        }

        // Start as null so the finally block disposes only what was actually created.
        GC gc = null;
        Image image = null;
        Graphics g = null;

        try {
            // This stream is closed after saving; for the ByteArrayOutputStream used by run,
            // closing has no effect and writeTo still works.
            OutputStream result = options.getOutputStream();

            image = new Image(device, r.width, r.height);

            gc = new GC(image);
            g = new SWTGraphics(gc);

            // Shifts the layer's top-left corner to the image origin, which is why the image has
            // no margin; the translation uses the unscaled x and y and is set before the scale.
            g.translate(r.x * -1, r.y * -1);
            g.scale(dpiScale);

            // Paints the layer onto the image through the GC-backed Graphics, not onto the screen.
            figure.paint(g);

            ImageLoader imageLoader = new ImageLoader();
            // A single frame holding the rendered pixels.
            imageLoader.data = new ImageData[] {image.getImageData()};
            imageLoader.save(result, options.getFileFormat());
            result.close();
        } catch (IOException ex) {
            LoggerTools.getLogger(ExportImage.class).log(Level.SEVERE,
                    "The image could not be written.", ex);
        } finally {
            // Disposed in reverse order of creation: Graphics, then GC, then Image, each holding
            // native resources that garbage collection does not release.
            if (g != null) {
                g.dispose();
            }
            if (gc != null) {
                gc.dispose();
            }
            if (image != null) {
                image.dispose();
            }
        }
    }

    /**
     * Let the user choose the save file.
     * 
     * @param  extension
     *             The file extension that must be attached.
     * @return The file that must be written.
     */
    protected File openFile(String extension) {
        final IPreferenceStore preferenceStore = Activator.getDefault()
                .getPreferenceStore();
        // When no path is stored, the dialog starts in the workspace root location.
        String initialPath = preferenceStore.getString(PREF_IMAGE_SAVE_PATH);
        if (initialPath == null) {
            initialPath = ResourcesPlugin.getWorkspace().getRoot()
                    .getLocation().toOSString();
        }

        final IWorkbenchWindow actWin = PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow();
        final FileDialog dialog = new FileDialog(actWin.getShell(), SWT.SAVE);
        dialog.setText("Save As");
        dialog.setFilterPath(initialPath);
        // Shows only files with the chosen extension, e.g. "*.jpg".
        dialog.setFilterExtensions(new String[] {"*" + extension});

        // Returns null when the user cancels the dialog.
        String fileName = dialog.open();

        if (fileName == null) {
            logger.log(Level.SEVERE, "No image file path selected for saving.");
            return null;
        }
        
        // The full chosen path is stored and becomes the dialog's filter path next time.
        preferenceStore.setValue(PREF_IMAGE_SAVE_PATH, fileName);
        // Any dot counts, including one in a directory name, so "/my.dir/chart" gets no extension
        // appended.
        if (!fileName.contains(".")) {
            fileName += extension;
        }

        File file = new File(fileName);
        // An existing file is replaced only after confirmation and only if it is writable.
        if (file.exists()) {
            MessageBox confirm = new MessageBox(actWin.getShell(),
                    SWT.OK | SWT.CANCEL);
            confirm.setMessage("The file already exists. Replace the file?");
            confirm.setText("Confirm file replace");
            if (SWT.OK != confirm.open()) {
                return null;
            }
            if (!file.canWrite()) {
                logger.log(Level.SEVERE, "The output file is not writable.");
                return null;
            }
        }
        return file;
    }

	/**
	 * Nothing is held that needs releasing.
	 */
	public void dispose() {
	}


	/**
	 * Enables the action only when the active editor is a ProcessVisualiser.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		action.setEnabled(this.window.getActivePage().getActiveEditor() instanceof ProcessVisualiser);
	}
}
