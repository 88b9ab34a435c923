/*
 * Base for JFace actions on table items. Subclasses set their own state from a list of items in
 * updateState. run() first calls Action.run, then notifies each registered listener in the order
 * it was added.
 */
package de.bellero.adept2.ui.worklistview.table;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;

public abstract class AbstractTableItemAction extends Action {

	protected final Logger logger;

	/**
	 * Stays null until setActionProvider is called.
	 */
	protected ActionProvider actionProvider;

	protected final List<ActionListener> listeners;

	/**
	 * Constructor for AbstractTableItemAction.
	 * 
	 */
	public AbstractTableItemAction() {
		super();
		this.logger = LoggerTools.getLogger(this);
		this.actionProvider = null;
		this.listeners = new ArrayList<ActionListener>();
	}

	public void setActionProvider(final ActionProvider actionProvider) {
		this.actionProvider = actionProvider;
	}

	abstract public void updateState(List<Object> items);

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void run() {
		super.run();

		// A listener added twice is notified twice, because addActionListener does not check for
		// duplicates.
		for (ActionListener listener : listeners) {
			listener.actionRun();
		}
	}
}
