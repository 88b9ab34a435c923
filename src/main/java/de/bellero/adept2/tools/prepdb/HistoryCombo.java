/*
 * SWT combo box that keeps recently used entries newest first. addToHistory moves an existing
 * entry to the top and selects it, or else trims items beyond the length limit and inserts the new
 * entry at the top. setHistory replaces all items at once.
 */
package de.bellero.adept2.tools.prepdb;

import de.bellero.adept2.util.NullArgumentException;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo box which stores its history.
 */
class HistoryCombo extends Combo {
	private int maxHistoryLength = 5;

	public HistoryCombo(Composite parent, int style) {
		super(parent, style);
	}

	public int getMaxHistoryLength() {
		return maxHistoryLength;
	}

	public void setMaxHistoryLength(int maxHistoryLength) {
		if (maxHistoryLength < 0)
			throw new IllegalArgumentException("The parameter 'maxHistoryLength' must not be negative!");

		this.maxHistoryLength = maxHistoryLength;
	}

	public void setHistory(String[] history) {
		if (history == null)
			throw new NullArgumentException("The parameter 'history' must not be null!");

		removeAll();

		for (String item : history)
			add(item);
	}

	public void addToHistory() {
		addToHistory(getText());
	}

	public void addToHistory(String item) {
		boolean found = false;
		for (String historyItem : getItems()) {
			if (item.equals(historyItem)) {
				found = true;
				// Removing by value and then re-inserting at index 0 moves the match to the top,
				// and setText keeps it shown as the current entry.
				remove(historyItem);
				add(historyItem, 0);
				setText(historyItem);
				break;
			}
		}

		if (!found) {
			// remove from the end so that the indices of the remaining items stay valid
			for (int index = getItemCount() - 1; index >= maxHistoryLength; index--)
				remove(index);

			add(item, 0);
		}
	}

	/**
	 * The empty override lets SWT accept this subclass of Combo, which its default check rejects.
	 */
	@Override
	protected void checkSubclass() {
	}
}
