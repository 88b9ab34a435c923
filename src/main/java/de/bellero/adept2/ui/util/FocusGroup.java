package de.bellero.adept2.ui.util;

import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Offers the ability to add several {@link Control}s to a {@link FocusGroup}.
 * The {@link FocusGroup} checks whether one of the registered controls gains focus
 * or loses focus and nofities its {@link FocusListener}s only if effectively the
 * whole {@link FocusGroup} is focused or not focused anymore.
 */
public class FocusGroup {
	
	List<FocusListener> listeners;
	boolean hadFocus = false;
	boolean hasFocus = false;
	FocusEvent latestEvent;
	private Shell shell;
	private FocusListener internalListener;
	boolean focusCheckPending = false;

	public FocusGroup() {
		this.listeners = new ArrayList<>();

		this.internalListener = new FocusListener() {
			
			@Override public void focusLost(FocusEvent e) {
				hasFocus = false;
				latestEvent = e;
				
				//control can lose focus and gain focus for other controls in this group
				//this will invalidate the current focus status of this group, 
				//thus the status should not be yet evaluated
				queueFocusCheck();
			}

			@Override public void focusGained(FocusEvent e) {
				hasFocus = true;
				latestEvent = e;
				
				queueFocusCheck();
			}
		};
	}

	/**
	 * Composites are not registered themselves; all of their descendant controls are, recursively.
	 */
	public void add(Control control) {
		ArgChecks.notNull(control, "control");
		initShell(control);
		
		if (control instanceof Composite) {
			add((Composite)control);
		} else {
			control.addFocusListener(this.internalListener);
		}
	}

	public void add(Composite composite) {
		ArgChecks.notNull(composite, "composite");
		initShell(composite);

		for (Control child : composite.getChildren()) {
			add(child);
		}
	}

	private void initShell(Control control) {
		// The first control added fixes the shell; any control from another shell is rejected.
		if (shell == null)
			shell = control.getShell();
		else if (!shell.equals(control.getShell()))
			throw new IllegalArgumentException("The controls in a FocusGroup must all be children of the same shell!");
	}
	
	void queueFocusCheck() {
		if(!focusCheckPending ) {
			shell.getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					// Listeners are notified only when the group as a whole changes state; a focus
					// change inside the group stays silent.
					if (!hadFocus && hasFocus) {
						for (FocusListener listener : listeners) {
							listener.focusGained(latestEvent);
						}
					} else if (hadFocus && !hasFocus) {
						for (FocusListener listener : listeners) {
							listener.focusLost(latestEvent);
						}
					}
					hadFocus = hasFocus;
					focusCheckPending = false;
				}
			});
		}
	}

	public void addFocusListener(FocusListener listener) {
		ArgChecks.notNull(listener, "listener");
		// Adding the same listener twice is ignored.
		if (!listeners.contains(listener))
			this.listeners.add(listener);
	}

	public void removeFocusListener(FocusListener listener) {
		ArgChecks.notNull(listener, "listener");
		this.listeners.remove(listener);
	}
}
