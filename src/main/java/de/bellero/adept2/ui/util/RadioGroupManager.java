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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This manger manages a set of radio buttons. The radio buttons managed by this
 * manager are able to enable or disable other buttons based on their selection
 * status. <br>
 * <br>
 * If a button is disabled, all child buttons (registered using the button as a
 * switching control) will be disabled, too - but their selection states will be
 * preserved.
 */
public class RadioGroupManager {

	private Composite radioGroup;

	private SelectionListener internalListener;
	
	/**
	 * The radio whose controls are currently enabled; null until the first selection.
	 */
	private Button selectedRadio;

	// radio button: list of switchable enabling controls
	private Map<Button, List<Control>> controls;
	
	public RadioGroupManager(Composite radioGroup) {
		ArgChecks.notNull(radioGroup, "radioGroup");
		
		this.radioGroup = radioGroup;
		this.controls = new HashMap<Button, List<Control>>();
		
		this.internalListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (((Button)e.widget).getSelection())
					radioSelected((Button)e.widget);
			}
		};
		
		// Only radio buttons that are direct children at construction time are registered
		// automatically. Later ones must be added explicitly.
		for (Control control : radioGroup.getChildren()) {
			if (control instanceof Button && (control.getStyle() & SWT.RADIO) != 0)
				add((Button)control);
		}
	}

	/**
	 * Selects a radio button and deselects all others.
	 * 
	 * @param radio
	 *            to be selected
	 */
	public void select(Button radio) {
		ArgChecks.notNull(radio, "radio");
		checkRadio(radio);

		// Selection is set by hand for every registered radio, so radios outside this manager are
		// left untouched.
		for(Button radioTemp:controls.keySet()) {
			if (radioTemp == radio) {
				radioTemp.setSelection(true);
			}
			else {
				radioTemp.setSelection(false);
			}
		}
		// setSelection in SWT fires no selection event, so the enable/disable update is triggered
		// directly.
		radioSelected(radio);		
	}

	/**
	 * Adds another radio button into the management of this manager. The given
	 * controls will be disabled, while the radio button is not selected.
	 * 
	 * @param radio
	 *            to be managed
	 * @param controls
	 *            to be enabled, when the radio button is selected
	 */
	public void add(Button radio, Control... controls) {
		ArgChecks.notNull(radio, "radio");
		ArgChecks.noNulls(controls, "controls");

		if ((radio.getStyle() & SWT.RADIO) == 0)
			throw new IllegalArgumentException("button must be a radio button!");
		// The radio must be a direct child of the managed composite.
		if (radio.getParent() != this.radioGroup)
			throw new IllegalArgumentException("button is not part of this radio group!");
		
		if (!this.controls.containsKey(radio)) {
			this.controls.put(radio, new ArrayList<Control>());
			radio.addSelectionListener(this.internalListener);
		}
		
		for (Control control : controls) {
			List<Control> list = this.controls.get(radio);
			// A control already in the list is skipped. A new one is disabled at once if its radio
			// is not selected.
			if (!list.contains(control)) {
				list.add(control);
				if (!radio.getSelection())
					control.setEnabled(false);
			}
		}
	}
	
	private void checkRadio(Button radio) {
		if (!this.controls.containsKey(radio))
			throw new IllegalArgumentException("radio button is not registered for this radio group");
	}

	void radioSelected(Button radio) {
		// Re-selecting the current radio changes nothing. Otherwise the previous radio's controls
		// are disabled before the new radio's controls are enabled.
		if(radio != this.selectedRadio) {
			if(this.selectedRadio!=null) {
				for (Control control : this.controls.get(this.selectedRadio)) {
					control.setEnabled(false);
				}
			}
			else {
				for (Button other : this.controls.keySet()) {
					if (other != radio) {
						for (Control control : this.controls.get(other)) {
							control.setEnabled(false);
						}
					}
				}
			}
			this.selectedRadio = radio;			
			for (Control control : this.controls.get(this.selectedRadio)) {
				control.setEnabled(true);
			}
		}
	}
}
