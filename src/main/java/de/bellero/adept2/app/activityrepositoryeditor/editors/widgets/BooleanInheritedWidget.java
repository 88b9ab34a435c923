/*
 * Edits one boolean with a checkbox, optionally followed by a separator label and an "inherit" or
 * "do not care" checkbox in a three-column row. While that second checkbox is checked, the value
 * checkbox is disabled and shows the inherited value, or false when there is none. Unchecking it
 * restores the constructor's initial value. After construction, every click on either checkbox
 * marks the editor dirty, if one was given, and is forwarded to listeners registered here as a
 * SelectionEvent from this composite.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BooleanInheritedWidget extends Composite implements SelectionListener {

	private final boolean initialValue;

	/**
	 * Null when the widget was built for "do not care"; the second checkbox then takes that label,
	 * and the value reads as false.
	 */
	private final Boolean inheritedValue;

	private final Button valueButton;

	private final Button inheritedButton;

	/**
	 * Checkbox state after the last handled toggle; false when there is no second checkbox.
	 */
	private boolean lastInheritedState;

	private RepositoryEditor<?> editor;

	private List<SelectionListener> selectionListeners;

	private volatile boolean selectionEventsEnabled;

	public BooleanInheritedWidget(Composite parent, int style, boolean initialValue, RepositoryEditor<?> parentEditor,
			FormToolkit toolkit) {
		this(parent, style, initialValue, null, null, parentEditor.isReadOnly(), parentEditor, toolkit);
	}

	public BooleanInheritedWidget(Composite parent, int style, boolean initialValue, boolean readOnly,
			FormToolkit toolkit) {
		this(parent, style, initialValue, null, null, readOnly, null, toolkit);
	}

	public BooleanInheritedWidget(Composite parent, int style, Boolean currentValue, boolean dontCare, boolean readOnly,
			FormToolkit toolkit) {
		// With no inherited value, the box is labelled "do not care" and starts checked when
		// dontCare is true; in that case the value starts false, otherwise it is currentValue.
		this(parent, style, dontCare ? false : currentValue, null, dontCare, readOnly, null, toolkit);
	}

	public BooleanInheritedWidget(Composite parent, int style, boolean initialValue, boolean inheritedValue,
			boolean inherited, RepositoryEditor<?> parentEditor, FormToolkit toolkit) {
		this(parent, style, initialValue, inheritedValue, inherited, parentEditor.isReadOnly(), parentEditor, toolkit);
	}

	public BooleanInheritedWidget(Composite parent, int style, boolean initialValue, boolean inheritedValue,
			boolean inherited, boolean readOnly, FormToolkit toolkit) {
		this(parent, style, initialValue, inheritedValue, inherited, readOnly, null, toolkit);
	}

	private BooleanInheritedWidget(Composite parent, int style, boolean initialValue, Boolean inheritedValue,
			Boolean inherited, boolean readOnly, RepositoryEditor<?> parentEditor, FormToolkit toolkit) {
		super(parent, SWT.NONE);
		this.initialValue = initialValue;
		this.inheritedValue = inheritedValue;
		this.editor = parentEditor;
		this.selectionEventsEnabled = false;

		setLayout(new GridLayout(3, false));
		this.selectionListeners = new ArrayList<>();
		toolkit.adapt(this);
		valueButton = toolkit.createButton(this, "True/False", style | SWT.CHECK);
		valueButton.setSelection(initialValue);
		// Locked when read-only or when starting in inherited mode.
		valueButton.setEnabled(!readOnly && (inherited == null || !inherited));
		valueButton.setLayoutData(GridDataFactory.lc());
		valueButton.addSelectionListener(this);
		if (inherited != null) {
			toolkit.createLabel(this, " | ");
			this.inheritedButton = toolkit.createButton(this, (inheritedValue == null) ? "do not care" : "inherit",
					SWT.CHECK);
			this.inheritedButton.setLayoutData(GridDataFactory.lc());
			this.inheritedButton.addSelectionListener(this);
			this.inheritedButton.setSelection(inherited);
			this.inheritedButton.setEnabled(!readOnly);
			this.lastInheritedState = inherited;
			// Starting inherited shows the inherited value instead of initialValue; setSelection
			// raises no event here.
			if (inherited) {
				this.valueButton.setSelection((inheritedValue == null) ? false : inheritedValue);
			}
		} else {
			this.inheritedButton = null;
			this.lastInheritedState = false;
		}
		// Turned on only now, so construction marks nothing dirty and notifies no one.
		selectionEventsEnabled = true;
	}

	public boolean isInherited() {
		return lastInheritedState;
	}

	public boolean getValue() {
		// Returns what the checkbox shows, which is the inherited value while inherited.
		return valueButton.getSelection();
	}

	public void addSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	protected void selectionEvent() {
		if (!selectionEventsEnabled) {
			return;
		}
		for (SelectionListener listener : this.selectionListeners) {
			Event e = new Event();
			e.widget = this;
			listener.widgetSelected(new SelectionEvent(e));
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// A default selection is handled like a normal click.
		widgetSelected(e);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Clicks on the value checkbox skip this block and only mark the editor dirty and notify
		// listeners. Comparing with lastInheritedState ignores events that leave the state
		// unchanged.
		if (inheritedButton == e.getSource()) {
			valueButton.setEnabled(!inheritedButton.getSelection());
			if (this.inheritedButton == e.widget) {
				if (inheritedButton.getSelection() && !lastInheritedState) {
					valueButton.setSelection((inheritedValue == null) ? false : inheritedValue);
					lastInheritedState = true;
				} else if (!inheritedButton.getSelection() && lastInheritedState) {
					valueButton.setSelection(initialValue);
					lastInheritedState = false;
				}
			}
		}

		if ((editor != null) && selectionEventsEnabled) {
			editor.setDirty(true);
		}
		selectionEvent();
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (inheritedButton != null) {
			inheritedButton.setEnabled(enabled);
		}
		// Even when enabled, the value checkbox stays locked while the inherit checkbox is
		// checked.
		valueButton.setEnabled(enabled && (inheritedButton == null || !inheritedButton.getSelection()));
		super.setEnabled(enabled);
	}

}
