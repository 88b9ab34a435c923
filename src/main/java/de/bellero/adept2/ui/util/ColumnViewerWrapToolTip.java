/*
 * Makes a column viewer's tool tips wrap instead of growing ever wider. The inherited support
 * still finds the hovered cell and asks the label provider for its text, font and colours; this
 * class only builds the content area from those values, using the factory in SimpleWrapToolTip, so
 * table cells and plain controls wrap the same way.
 */
package de.bellero.adept2.ui.util;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Tool tip support of a {@link ColumnViewer} whose tool tip texts are wrapped at
 * {@link SimpleWrapToolTip#MAX_WIDTH} pixels. The texts come from the label providers as with
 * {@link ColumnViewerToolTipSupport}.
 */
public class ColumnViewerWrapToolTip extends ColumnViewerToolTipSupport {

	protected ColumnViewerWrapToolTip(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
	}

	/**
	 * Enables wrapping tool tips for the viewer.
	 */
	public static void enableFor(ColumnViewer viewer) {
		// Creating the instance is all that is needed, as with
		// ColumnViewerToolTipSupport.enableFor, so the new object is not kept.
		new ColumnViewerWrapToolTip(viewer, ToolTip.NO_RECREATE, false);
	}

	@Override
	protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
		return SimpleWrapToolTip.createWrappingContentArea(parent, getText(event), getFont(event),
				getForegroundColor(event), getBackgroundColor(event));
	}
}
