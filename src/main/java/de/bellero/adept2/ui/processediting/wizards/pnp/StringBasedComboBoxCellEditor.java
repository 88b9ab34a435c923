package de.bellero.adept2.ui.processediting.wizards.pnp;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A customized ComboBoxCellEditor with modified getter/setter methods.
 * For the edit of a string input which can either been selected in a combo box or
 * entered manually (editable combo box).
 * TODO: make String-independent
 * 
 * 
 */
public class StringBasedComboBoxCellEditor extends ComboBoxCellEditor {

	/**
	 * Listeners are called for every selection in the combo. They take effect only once
	 * createControl has run.
	 */
	List<SelectionListener> listeners = new LinkedList<SelectionListener>();

	public StringBasedComboBoxCellEditor() {
		super();
	}

	public StringBasedComboBoxCellEditor(Composite parent, String[] items, int style) {

		super(parent, items, style);
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		listeners.remove(listener);
	}

	public StringBasedComboBoxCellEditor(Composite parent, String[] items) {
		super(parent, items);
	};

	@Override
	protected Control createControl(final Composite parent) {
		final CCombo combo = (CCombo) super.createControl(parent);
		// Up to ten entries are shown before the list scrolls.
		combo.setVisibleItemCount(10);

		// Only widgetSelected is forwarded; widgetDefaultSelected never reaches the registered
		// listeners.
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				for (SelectionListener listener : listeners) {
					listener.widgetSelected(event);
				}
			}
		});

		return combo;
	}

	@Override
	protected Object doGetValue() {
		// The value is the combo text rather than the item index, so manually typed text is
		// returned as well as picked entries.
		return ((CCombo) getControl()).getText();
	}

	/**
	 * A non-String value fails with a ClassCastException. A null value is rejected by
	 * CCombo.setText.
	 */
	@Override
	protected void doSetValue(Object value) {
		// value should always be a String!
		String text = (String) value;
		((CCombo) getControl()).setText(text);
	}
}
