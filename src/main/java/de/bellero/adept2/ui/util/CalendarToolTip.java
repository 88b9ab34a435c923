package de.bellero.adept2.ui.util;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;

/**
 * A tool tip showing a calendar for the date of a date widget. A date picked in the calendar is
 * set in the date widget; a double click on a date closes the tool tip.
 */
public class CalendarToolTip extends ToolTip {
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
		super(control, ToolTip.NO_RECREATE, false);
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

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new FillLayout());
		final DateTime calendar = new DateTime(area, SWT.CALENDAR);
		calendar.setDate(dateWidget.getYear(), dateWidget.getMonth(), dateWidget.getDay());
		calendar.addListener(SWT.Selection, e -> {
			dateWidget.setDate(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			changed = true;
		});
		calendar.addListener(SWT.DefaultSelection, e -> hide());

		changed = false;
		shown = true;
		for (ToolTipListener l : getListeners()) {
			l.toolTipCreated();
		}
		return area;
	}

	@Override
	protected void afterHideToolTip(Event event) {
		super.afterHideToolTip(event);
		if (shown) {
			shown = false;
			for (ToolTipListener l : getListeners()) {
				l.toolTipHidden(changed);
			}
		}
	}

	private ToolTipListener[] getListeners() {
		synchronized (this.listener) {
			return this.listener.toArray(new ToolTipListener[this.listener.size()]);
		}
	}

	public interface ToolTipListener {
		void toolTipCreated();
		/**
		 * Is called, iff the tooltip is hidden by any means
		 * @param changed
		 *            whether a date was picked in the tooltip
		 */
		void toolTipHidden(boolean changed);
	}
}
