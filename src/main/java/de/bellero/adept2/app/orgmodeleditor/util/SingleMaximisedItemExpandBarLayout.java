/*
 * Keeps one item of an ExpandBar open and stretches it to fill the bar's height. The constructor
 * registers the object as the bar's expand and control listener. Expanding an item collapses the
 * others, and any resize or update call recomputes the open item's height. The index of the last
 * expanded item is kept so the fallback can reopen it, and dispose removes both listeners.
 */
package de.bellero.adept2.app.orgmodeleditor.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

public class SingleMaximisedItemExpandBarLayout implements ExpandListener, ControlListener {
	private ExpandBar expandBar;
	/**
	 * When true, every collapse is undone so some item stays open.
	 */
	private boolean preventCollapsing;

	/**
	 * This starts at 0, so the first item is the fallback before anything has been expanded.
	 */
	private int latestExpandedIndex = 0;

	public SingleMaximisedItemExpandBarLayout(ExpandBar expandBar) {
		this(expandBar, true);
	}

	public SingleMaximisedItemExpandBarLayout(ExpandBar expandBar, boolean preventCollapsing) {
		this.expandBar = expandBar;
		this.preventCollapsing = preventCollapsing;
		expandBar.addControlListener(this);
		expandBar.addExpandListener(this);
	}

	@Override
	public void itemCollapsed(ExpandEvent e) {
		if (this.preventCollapsing) {
			final ExpandItem item = (ExpandItem) e.item;
			final ExpandBar bar = item.getParent();
			// Redraw stays off until the deferred re-expansion has run, so the collapsed state is
			// not painted; asyncExec runs that step only after the current event has been handled.
			bar.setRedraw(false);
			item.getParent().getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					item.setExpanded(true);
					bar.setRedraw(true);
				}
			});
		}
	}

	@Override
	public void itemExpanded(ExpandEvent e) {
		ExpandItem expandedItem = (ExpandItem) e.item;

		ExpandBar bar = expandedItem.getParent();

		// set latest index
		this.latestExpandedIndex = bar.indexOf(expandedItem);

		for (ExpandItem item : bar.getItems()) {
			if (item != expandedItem) {
				item.setExpanded(false);
			}
		}

		resizeEntityTypeExpandItems(expandedItem);
	}

	@Override
	public void controlResized(ControlEvent e) {
		resizeEntityTypeExpandItems(null);
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}

	public void update() {
		resizeEntityTypeExpandItems(null);
	}

	void resizeEntityTypeExpandItems(ExpandItem origExpandedItem) {
		ExpandItem expandedItem = origExpandedItem;
		ExpandBar bar = this.expandBar;
		Rectangle availableArea = bar.getClientArea();

		// With n items there are n + 1 spacings: spacing 4, three headers of 24 and a 500-pixel
		// client area leave 500 - 16 - 72 = 412.
		int spacings = this.expandBar.getSpacing() * (this.expandBar.getItemCount() + 1);

		int headerHeights = 0;
		for (ExpandItem item : this.expandBar.getItems()) {
			headerHeights += item.getHeaderHeight();
		}

		int occupiedHeight = spacings + headerHeights;

		int availableHeight = availableArea.height;
		availableHeight -= occupiedHeight;

		if (expandedItem == null) {
			for (ExpandItem item : bar.getItems()) {
				if (item.getExpanded()) {
					expandedItem = item;
					break;
				}
			}
		}

		if (expandedItem == null) {
			if (bar.getItemCount() == 0) {
				return;
			}

			// Items may have been removed since the index was recorded; in that case the last item
			// is reopened instead.
			if (latestExpandedIndex < bar.getItemCount()) {
				expandedItem = bar.getItem(latestExpandedIndex);
			} else {
				expandedItem = bar.getItem(bar.getItemCount() - 1);
			}
			expandedItem.setExpanded(true);
		}

		Point preferredArea = expandedItem.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The item then gets the larger of this and the remaining space, so it never shrinks below
		// what its control asks for.
		int preferredHeight = preferredArea.y;

		// always maximise
		expandedItem.setHeight(Math.max(availableHeight, preferredHeight));
	}

	public void dispose() {
		this.expandBar.removeControlListener(this);
		this.expandBar.removeExpandListener(this);
	}
}
