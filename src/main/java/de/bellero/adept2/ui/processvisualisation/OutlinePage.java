/*
 * Shows the editor's process graph as a scrollable thumbnail in the Outline view instead of a
 * tree. createControl wraps an SWT canvas in a draw2d LightweightSystem whose only content is a
 * ScrollableThumbnail over the viewer's root viewport. Because no GEF viewer is created, the
 * selection methods do nothing and getControl returns the canvas. dispose deactivates the
 * thumbnail before the superclass cleans up.
 */
package de.bellero.adept2.ui.processvisualisation;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Outline page of a process editor: a thumbnail of the whole process graph, in which the visible
 * part of the editor is marked and can be dragged.
 */
public class OutlinePage extends ContentOutlinePage
{
	private final GraphicalViewer graphicalViewer;

	private Canvas canvas;

	private ScrollableThumbnail thumbnail;

	/**
	 * Creates an outline page for the given viewer.
	 * 
	 * @param graphicalViewer the viewer of the editor
	 * @param selectionSynchronizer the editor's selection synchronizer (the thumbnail has no edit parts to synchronise)
	 */
	public OutlinePage(GraphicalViewer graphicalViewer, SelectionSynchronizer selectionSynchronizer)
	{
		// No outline viewer is passed, so the superclass never builds a tree; the page's only
		// control is the canvas made in createControl.
		super(null);
		this.graphicalViewer = graphicalViewer;
	}

	@Override
	public void createControl(Composite parent)
	{
		canvas = new Canvas(parent, SWT.BORDER);
		LightweightSystem lws = new LightweightSystem(canvas);
		// the root part of the viewer is a scalable root part: a viewport with layers
		GraphicalEditPart root = (GraphicalEditPart) graphicalViewer.getRootEditPart();
		// The casts require the viewer's root part to have a Viewport figure and to be a
		// LayerManager; any other root part fails here with a ClassCastException.
		thumbnail = new ScrollableThumbnail((Viewport) root.getFigure());
		// Only the printable layers are drawn, so handles and drag feedback do not appear in the
		// thumbnail.
		thumbnail.setSource(((LayerManager) root).getLayer(LayerConstants.PRINTABLE_LAYERS));
		lws.setContents(thumbnail);
	}

	@Override
	public Control getControl()
	{
		// Stays null until createControl has run.
		return canvas;
	}

	@Override
	public void setFocus()
	{
		if (canvas != null)
			canvas.setFocus();
	}

	// The thumbnail has no viewer and no selection of its own; the outline view still registers as
	// a listener of the page.

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
	}

	@Override
	public ISelection getSelection()
	{
		return StructuredSelection.EMPTY;
	}

	@Override
	public void setSelection(ISelection selection)
	{
	}

	/**
	 * @return <code>true</code> if the control of this page was created and has been disposed
	 */
	public boolean isDisposed()
	{
		// False both before the control exists and while it is alive.
		return canvas != null && canvas.isDisposed();
	}

	@Override
	public void dispose()
	{
		if (thumbnail != null)
		{
			// Deactivating removes the thumbnail's listeners from the editor's viewport and source
			// figure, so they stop sending repaints to a page that is gone.
			thumbnail.deactivate();
			thumbnail = null;
		}
		super.dispose();
	}
}
