package de.bellero.adept2.ui.util;

import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * This manger manages a set of checkboxes. The checkboxes manged by this manager are
 * able to enable or disable other buttons based on their selection status.
 */
public class CheckBoxManager {

	private SelectionListener internalListener;

	private Map<Button, List<Control>> controls;
	
	public CheckBoxManager() {
		this.controls = new HashMap<Button, List<Control>>();

		// Forwards the button's new selection state to check, which re-applies it and enables or
		// disables the dependent controls.
		this.internalListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection()) {
					check((Button)e.widget, true);
				}
				else {
					check((Button)e.widget, false);
				}
			}
		};
	}
	
	/**
	 * Adds another check button into the management of this manager. The given
	 * controls will be disabled, while the check button is not selected.
	 * 
	 * @param checkButton
	 *            to be managed
	 * @param controls
	 *            to be disabled when the check button is deselected
	 */
	public void add(Button checkButton, Control... controls) {
		ArgChecks.notNull(checkButton, "checkButton");
		ArgChecks.noNulls(controls, "controls");
		if ((checkButton.getStyle() & SWT.CHECK) == 0)
			throw new IllegalArgumentException("button must be a check button!");
		// The selection listener is attached only on first registration, so adding more controls
		// later does not notify twice.
		if (!this.controls.containsKey(checkButton)) {
			this.controls.put(checkButton, new ArrayList<Control>());
			checkButton.addSelectionListener(this.internalListener);
		}		
		for (Control control : controls) {
			List<Control> list = this.controls.get(checkButton);
			// A control already in the list is skipped. A new one is disabled at once if the
			// button is currently unchecked.
			if (!list.contains(control)) {
				list.add(control);
				if (!checkButton.getSelection())
					control.setEnabled(false);
			}
		}
	}
	
	/**
	 * Sets the selection of a registered check button and enables or disables
	 * its controls accordingly.
	 * 
	 * @param checkButton
	 *            to be checked or unchecked
	 * @param isChecked
	 *            the new selection state
	 */
	public void check(Button checkButton, boolean isChecked) {
		ArgChecks.notNull(checkButton, "checkButton");
		// Throws IllegalArgumentException if the button was never added.
		checkButton(checkButton);

		for(Button checkTemp:controls.keySet()) {
			if (checkTemp == checkButton) {
				checkButton.setSelection(isChecked);			
				for (Control control : this.controls.get(checkButton)) {
					control.setEnabled(isChecked);
					if(control instanceof Button) {
						// Nested check buttons pass the state on to their own controls.
						enableControls((Button)control, isChecked);
					}
				}
			}
		}
	}
	
	/**
	 * Enables/ disables the checkBox controls for the given checkBox, enabling/ disabling works recursively
	 */
	private void enableControls(Button checkButton, boolean enabled) {
		checkButton.setEnabled(enabled);

		List<Control> registeredControls = this.controls.get(checkButton);
		if(registeredControls != null) {
			for (Control control : registeredControls) {				
				boolean enabledStatus = enabled && checkButton.getSelection();
				
				control.setEnabled(enabledStatus);
				if(control instanceof Button) {
					enableControls((Button)control, enabledStatus);
				}
			}
		}
	}
	
	private void checkButton(Button checkButton) {
		if (!this.controls.containsKey(checkButton))
			throw new IllegalArgumentException("check button is not registered in this manager");
	}
}
