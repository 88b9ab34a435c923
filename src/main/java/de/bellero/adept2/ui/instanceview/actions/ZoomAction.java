/*
 * Applies its fixed zoom level to an InstanceView and marks itself as the checked zoom action.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.ui.instanceview.InstanceView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ZoomAction extends Action {

	private String zoomLevel = null;
	private InstanceView view;

	public ZoomAction(InstanceView view, String text, String tooltip, String zoomLevel, ImageDescriptor image,
			int style) {
		super(text, style);

		setToolTipText(tooltip);
		setImageDescriptor(image);
		this.zoomLevel = zoomLevel;
		this.view = view;
	}

	@Override
	public void run() {
		// Clearing the view's zoom checks before setChecked leaves this action checked, even if
		// the view's clearing includes this action.
		view.uncheckZoomActions();
		setChecked(true);

		zoom();
	}

	protected void zoom() {
		view.setZoomLevel(zoomLevel);
	}
}
