/*
 * Wraps a form text field together with an optional check box that switches the field between the
 * caller's own value and an inherited value, or an empty value in the "do not care" variant.
 * Checking the box fills the text with the inherited value and locks it, and unchecking it
 * restores the value given at construction. Text changes and check box toggles mark the optional
 * editor dirty and are passed on to the widget's own listener lists, with the composite as the
 * event source. Two flags stop the constructor's own text changes from reaching the listeners or
 * the editor.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class TextInheritedWidget extends Composite implements ModifyListener, SelectionListener
{

	/**
	 * Value put back into the text whenever the check box is unchecked; text typed later is not
	 * stored here.
	 */
	private final String initialValue;
	private final String inheritedValue;

	private Text text;
	private final Button inheritedButton;
	/**
	 * Check box state the text last reflected; widgetSelected rewrites the text only when the box
	 * differs from this, so repeated selection events for the same state leave the text alone.
	 */
	private boolean lastInheritedState;

	protected final boolean readOnly;

	private final RepositoryEditor< ? > editor;

	private List<ModifyListener> modifyListeners;
	private List<SelectionListener> selectionListeners;

	/**
	 * Both flags stay false until the constructor finishes, so the setText it performs for an
	 * inherited start value fires modifyText without dirtying the editor or notifying listeners.
	 */
	private volatile boolean selectionEventsEnabled;
	private volatile boolean modifyEventsEnabled;

	public TextInheritedWidget(Composite parent, int style, String initialValue, RepositoryEditor< ? > parentEditor,
								FormToolkit toolkit)
	{
		this(parent, style, initialValue, null, null, false, parentEditor.isReadOnly(), parentEditor, toolkit);
	}

	public TextInheritedWidget(Composite parent, int style, String initialValue, boolean readOnly, FormToolkit toolkit)
	{
		this(parent, style, initialValue, null, null, false, readOnly, null, toolkit);
	}

	public TextInheritedWidget(Composite parent, int style, String currentValue, boolean dontCare, boolean readOnly,
								FormToolkit toolkit)
	{
		// The check box reads "do not care" and starts in the dontCare state; with no inherited
		// value passed, checking it empties the text and locks it.
		this(parent, style, currentValue, null, dontCare, true, readOnly, null, toolkit);
	}

	public TextInheritedWidget(Composite parent, int style, String initialValue, String inheritedValue,
								boolean inherited, RepositoryEditor< ? > parentEditor, FormToolkit toolkit)
	{
		this(parent, style, initialValue, inheritedValue, inherited, false, parentEditor.isReadOnly(), parentEditor,
				toolkit);
	}

	public TextInheritedWidget(Composite parent, int style, String initialValue, String inheritedValue,
								boolean inherited, boolean readOnly, FormToolkit toolkit)
	{
		this(parent, style, initialValue, inheritedValue, inherited, false, readOnly, null, toolkit);
	}

	private TextInheritedWidget(Composite parent, int style, String initialValue, String inheritedValue,
								Boolean inherited, boolean dontCare, boolean readOnly, RepositoryEditor< ? > parentEditor,
								FormToolkit toolkit)
	{
		super(parent, SWT.NONE);
		this.initialValue = initialValue;
		this.inheritedValue = inheritedValue;
		this.readOnly = readOnly;
		this.editor = parentEditor;
		this.selectionEventsEnabled = false;
		this.modifyEventsEnabled = false;
		this.modifyListeners = new ArrayList<>();
		this.selectionListeners = new ArrayList<>();

		TableWrapLayout layout = new TableWrapLayout();
		// A Boolean rather than a boolean lets null mean no check box, which gives a one-column
		// layout; any non-null value adds the box in a second column.
		if(inherited != null)
			layout.numColumns = 2;
		else
			layout.numColumns = 1;
		layout.bottomMargin = 0;
		layout.topMargin = 0;
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		this.setLayout(layout);

		toolkit.adapt(this);

		// The modify listener is attached only after the text is created with its start value, so
		// that first value raises no event.
		this.text = toolkit.createText(this, initialValue == null ? "" : initialValue, style | SWT.BORDER);
		this.text.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
		this.text.addModifyListener(this);

		if(inherited != null)
		{
			this.inheritedButton = toolkit.createButton(this, dontCare ? "do not care" : "inherit", SWT.CHECK);
			this.inheritedButton.setLayoutData(new TableWrapData(TableWrapData.RIGHT, TableWrapData.MIDDLE));
			this.inheritedButton.addSelectionListener(this);
			this.inheritedButton.setSelection(inherited);
			this.inheritedButton.setEnabled(!readOnly);
			this.lastInheritedState = inherited;
			// Starting inherited shows the inherited value instead of initialValue, which is still
			// kept for when the box is later unchecked.
			if(inherited)
				this.text.setText(inheritedValue == null ? "" : inheritedValue);
		} else
		{
			this.inheritedButton = null;
			this.lastInheritedState = false;
		}

		// With true passed in, the field ends up editable only when it is not read-only and the
		// box is unchecked.
		this.setChangeable(true);
		this.selectionEventsEnabled = true;
		this.modifyEventsEnabled = true;
	}

	@Override
	public void setLayoutData(Object layoutData)
	{
		super.setLayoutData(layoutData);

		// SWT.DEFAULT means no height hint was given. Only an explicit hint gives the inner text a fixed
		// height.
		int heightHint = SWT.DEFAULT;

		if(layoutData instanceof TableWrapData)
			heightHint = ((TableWrapData) layoutData).heightHint;
		else if(layoutData instanceof GridData)
			heightHint = ((GridData) layoutData).heightHint;

		if(heightHint != SWT.DEFAULT)
		{
			// With an explicit height the text fills the composite in both directions instead of
			// using its default fill-width, middle-aligned data; for example, a GridData
			// heightHint of 80 gives the text an 80-pixel height hint.
			TableWrapData twd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
			twd.heightHint = heightHint;
			this.text.setLayoutData(twd);
		}

	}

	/**
	 * Reports the check box state as last handled by widgetSelected; false when there is no check
	 * box.
	 */
	public boolean isInherited()
	{
		return this.lastInheritedState;
	}

	public String getValue()
	{
		return this.text.getText();
	}

	public void setValue(String value)
	{
		this.text.setText(value == null ? "" : value);
	}

	public void addModifyListener(ModifyListener listener)
	{
		this.modifyListeners.add(listener);
	}

	public void removeModifyListener(ModifyListener listener)
	{
		this.modifyListeners.remove(listener);
	}

	public void addSelectionListener(SelectionListener listener)
	{
		this.selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener)
	{
		this.selectionListeners.remove(listener);
	}

	/**
	 * Each listener gets a fresh Event whose widget is this composite, not the inner Button, and
	 * nothing is sent while events are disabled.
	 */
	protected void selectionEvent()
	{
		if(!this.selectionEventsEnabled)
			return;
		for(SelectionListener listener : this.selectionListeners)
		{
			Event e = new Event();
			e.widget = this;
			listener.widgetSelected(new SelectionEvent(e));
		}
	}

	protected void modifyEvent()
	{
		if(!this.modifyEventsEnabled)
			return;
		for(ModifyListener listener : this.modifyListeners)
		{
			Event e = new Event();
			e.widget = this;
			listener.modifyText(new ModifyEvent(e));
		}
	}

	@Override
	public void modifyText(ModifyEvent e)
	{
		// Only changes to the inner text count; the setText calls in widgetSelected also land
		// here, so listeners hear a modify event before the matching selection event.
		if(e.widget == this.text)
		{
			if(this.editor != null && this.modifyEventsEnabled)
				this.editor.setDirty(true);
			this.modifyEvent();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		this.widgetSelected(e);
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Example: with initialValue "a" and inherited value "b", checking shows "b" and
		// unchecking shows "a" again, even if "c" was typed before checking.
		if(this.inheritedButton.getSelection() && !this.lastInheritedState)
		{
			this.text.setText(this.inheritedValue == null ? "" : this.inheritedValue);
			this.lastInheritedState = true;
		} else if(!this.inheritedButton.getSelection() && this.lastInheritedState)
		{
			this.text.setText(this.initialValue == null ? "" : this.initialValue);
			this.lastInheritedState = false;
		}
		// Re-evaluates editability after the toggle: a checked box locks the text, and an
		// unchecked one unlocks it unless the widget is read-only.
		this.setChangeable(!this.readOnly);
		if(this.editor != null && this.selectionEventsEnabled)
			this.editor.setDirty(true);
		this.selectionEvent();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if(this.inheritedButton != null)
		{
			this.inheritedButton.setEnabled(enabled);
		}
		// The text's editability still also depends on readOnly and the check box state, not only
		// on enabled.
		this.setChangeable(enabled);
	}

	private void setChangeable(boolean changeable)
	{
		// The requested state is narrowed: the text is changeable only if asked for, not
		// read-only, and either without a check box or with it unchecked.
		changeable = changeable && !this.readOnly && (this.inheritedButton == null || !this.inheritedButton.getSelection());
		RepositoryEditor.setChangeable(this.text, changeable);
	}

}
