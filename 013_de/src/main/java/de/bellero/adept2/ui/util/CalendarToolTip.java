package de.bellero.adept2.ui.util;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;

public class CalendarToolTip {
	protected final DateTime dateWidget;

	/**
	 * Volatile so a write from another thread is seen by readers without a lock.
	 */
	protected volatile boolean changed;

	protected boolean shown;

	/**
	 * Guarded by its own monitor. Being a set, registering the same listener twice keeps a single
	 * entry.
	 */
	protected final Set<ToolTipListener> listener;
	
	public CalendarToolTip(Control control, DateTime dateWidget) {
		this.dateWidget = dateWidget;
		
		this.shown = false;
		this.listener = new HashSet<ToolTipListener>();
	}
	
	public void addToolTipListener(ToolTipListener listener) {
		ArgChecks.notNull(listener, "listener");
		
		synchronized(this.listener) {
			this.listener.add(listener);
		}
	}
	
	public void removeToolTipListener(ToolTipListener listener) {
		ArgChecks.notNull(listener, "listener");
		
		synchronized(this.listener) {
			this.listener.remove(listener);
		}
	}

	public interface ToolTipListener {
		void toolTipCreated();
		/**
		 * Is called, iff the tooltip is hidden by any means
		 * @param cancel
		 *            whether the tooltip was cancelled
		 */
		void toolTipHidden(boolean cancel);
	}
}
