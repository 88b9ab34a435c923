package de.bellero.adept2.ui.worklistview.table;

/**
 * Implementations are registered through AbstractTableItemAction.addActionListener.
 */
public interface ActionListener {

	/**
	 * This method gets called whenever the action's run method completed.
	 */
	public void actionRun();
}
