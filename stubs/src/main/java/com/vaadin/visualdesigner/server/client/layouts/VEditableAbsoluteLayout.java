/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server.client.layouts;

import com.google.gwt.user.client.ui.Widget;
import com.vaadin.terminal.gwt.client.ApplicationConnection;
import com.vaadin.terminal.gwt.client.MouseEventDetails;
import com.vaadin.terminal.gwt.client.Paintable;
import com.vaadin.terminal.gwt.client.ui.VAbsoluteLayout;
import com.vaadin.terminal.gwt.client.ui.dd.VDragAndDropManager;
import com.vaadin.terminal.gwt.client.ui.dd.VDragEvent;
import com.vaadin.terminal.gwt.client.ui.dd.VDropHandler;
import com.vaadin.terminal.gwt.client.ui.dd.VHasDropHandler;
import com.vaadin.visualdesigner.server.client.ui.HasChildrenOutlineSupport;

/**
 * Client side of an absolute layout that components can be dropped on. A drop is sent to the
 * server with the drop position relative to the layout ("relativeLeft", "relativeTop"), the
 * layout's page position ("absoluteLeft", "absoluteTop") and the mouse event ("mouseEvent").
 * Subclasses hook into entering and dropping and report their size units.
 */
public abstract class VEditableAbsoluteLayout extends VAbsoluteLayout implements VHasDropHandler, HasChildrenOutlineSupport {

	private final VDropHandler dropHandler = new VDropHandler() {

		public void dragEnter(VDragEvent drag) {
			VDragAndDropManager.get().setCurrentDropHandler(this);
			postEnterHook(drag);
		}

		public void dragOver(VDragEvent drag) {
			VDragAndDropManager.get().setCurrentDropHandler(this);
		}

		public void dragLeave(VDragEvent drag) {
		}

		public boolean drop(VDragEvent drag) {
			int left = (drag.getDragImage() != null ? drag.getDragImage().getAbsoluteLeft()
					: drag.getCurrentGwtEvent().getClientX()) - canvas.getAbsoluteLeft();
			int top = (drag.getDragImage() != null ? drag.getDragImage().getAbsoluteTop()
					: drag.getCurrentGwtEvent().getClientY()) - canvas.getAbsoluteTop();
			drag.getDropDetails().put("relativeLeft", left);
			drag.getDropDetails().put("relativeTop", top);
			drag.getDropDetails().put("absoluteLeft", getElement().getAbsoluteLeft());
			drag.getDropDetails().put("absoluteTop", getElement().getAbsoluteTop());
			drag.getDropDetails().put("mouseEvent", new MouseEventDetails(drag.getCurrentGwtEvent(), getElement()).serialize());
			// the drop is sent to the server only if the hook agrees
			return postDropHook(drag);
		}

		public Paintable getPaintable() {
			return VEditableAbsoluteLayout.this;
		}

		public ApplicationConnection getApplicationConnection() {
			return client;
		}
	};

	public VDropHandler getDropHandler() {
		return dropHandler;
	}

	/** Stops reporting the layout's size and size units to the server. */
	public abstract void disableUnitMeasuring();

	/** Reports the layout's size and size units to the server again. */
	public abstract void enableUnitMeasuring();

	/** Called when a drag enters the layout. */
	protected void postEnterHook(VDragEvent drag) {
	}

	/**
	 * Called before a drop is sent to the server, after the drop details are set.
	 *
	 * @return false to cancel the drop
	 */
	protected boolean postDropHook(VDragEvent drag) {
		return true;
	}

	public void showChildOutlinesRecursive() {
		setChildOutlines(true);
	}

	public void hideChildOutlinesRecusive() {
		setChildOutlines(false);
	}

	private void setChildOutlines(boolean shown) {
		for (Widget child : getChildren()) {
			if (child instanceof VAbsoluteLayout.AbsoluteWrapper) {
				Widget widget = ((VAbsoluteLayout.AbsoluteWrapper) child).getWidget();
				if (widget instanceof HasChildrenOutlineSupport) {
					child.setStyleName("outlined", shown);
					if (shown)
						((HasChildrenOutlineSupport) widget).showChildOutlinesRecursive();
					else
						((HasChildrenOutlineSupport) widget).hideChildOutlinesRecusive();
				}
			}
		}
	}
}
