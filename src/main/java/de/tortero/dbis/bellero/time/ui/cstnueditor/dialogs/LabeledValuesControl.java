/*
 * Shows the labeled values of one edge between two time points in a list, with Add, Edit and
 * Remove buttons and double-click editing unless the style contains SWT.READ_ONLY. init supplies
 * the network, the two endpoints and the starting values, which are copied into a working list
 * that the viewer displays. Adding and editing open LabeledValueDialog and update that list,
 * removing drops the selected entries, and each of these then informs the single change listener
 * with a ModifyEvent. getLabeledEdge wraps the working list into a new edge.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class LabeledValuesControl extends Composite
{

	private ListViewer listViewer;
	/**
	 * Working list and viewer input; init replaces it with a copy, so the caller's collection is
	 * not changed, while getLabeledValues returns this list itself.
	 */
	private List<LabeledValue> labeledValues = new ArrayList<>();
	private TCN<LabeledTimePoint, LabeledEdge> tcn;
	private LabeledTimePoint from;
	private LabeledTimePoint to;
	/**
	 * Only one listener is kept; setting another replaces it.
	 */
	private ModifyListener listener;
	/**
	 * Exists only when the control is editable, hence the null check in setBackground.
	 */
	private Composite subComposite;

	/**
	 * Create the composite.
	 */
	public LabeledValuesControl(Composite parent, int style)
	{
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		// The READ_ONLY bit decides whether the buttons and double-click editing are built at all.
		createContent(this, (style & SWT.READ_ONLY) != 0);
	}

	public void init(TCN<LabeledTimePoint, LabeledEdge> tcn, LabeledTimePoint from, LabeledTimePoint to, Collection<LabeledValue> labeledValues)
	{
		this.tcn = tcn;
		this.from = from;
		this.to = to;
		this.labeledValues = new ArrayList<>(labeledValues);
		// The viewer shows the list's elements through ArrayContentProvider, so later changes to
		// the list need a refresh to appear.
		listViewer.setInput(this.labeledValues);
	}

	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
		if (subComposite != null)
		{
			subComposite.setBackground(color);
		}
	}
	
	private void createContent(Composite composite, boolean readOnly)
	{
		listViewer = new ListViewer(composite, SWT.BORDER | SWT.V_SCROLL);
		if (!readOnly)
		{
			listViewer.addDoubleClickListener(new IDoubleClickListener()
			{
				@Override
				public void doubleClick(DoubleClickEvent event)
				{
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					if (!selection.isEmpty())
					{
						LabeledValue value = (LabeledValue) selection.getFirstElement();
						// Only the first selected value is edited.
						editLabeledValue(value);
					}
				}
			});
		}
		org.eclipse.swt.widgets.List list = listViewer.getList();
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		listViewer.setContentProvider(new ArrayContentProvider());

		if (!readOnly)
		{
			subComposite = new Composite(composite, SWT.NONE);
			GridLayout gl_composite_1 = new GridLayout(1, false);
			gl_composite_1.marginWidth = 0;
			gl_composite_1.marginHeight = 0;
			subComposite.setLayout(gl_composite_1);
			subComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));

			Button btnAdd = new Button(subComposite, SWT.NONE);
			btnAdd.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					addLabeledValue();
				}
			});
			btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnAdd.setText("Add Value");

			Button btnEdit = new Button(subComposite, SWT.NONE);
			btnEdit.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					IStructuredSelection selection = (IStructuredSelection) listViewer.getSelection();
					// Edit acts on the first selected value; the button is enabled only while the
					// selection is non-empty.
					editLabeledValue((LabeledValue) selection.getFirstElement());
				}
			});
			btnEdit.setEnabled(false);
			btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnEdit.setText("Edit Value");

			Button btnRemove = new Button(subComposite, SWT.NONE);
			btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnRemove.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					removeLabeledValue();
				}
			});
			btnRemove.setEnabled(false);
			btnRemove.setText("Remove Value");

			listViewer.addSelectionChangedListener(new ISelectionChangedListener()
			{
				@Override
				public void selectionChanged(SelectionChangedEvent event)
				{
					// Edit and Remove follow the selection: enabled only while at least one value
					// is selected.
					btnRemove.setEnabled(!readOnly && !event.getSelection().isEmpty());
					btnEdit.setEnabled(!readOnly && !event.getSelection().isEmpty());
				}
			});
			btnAdd.setEnabled(!readOnly);
		}
	}

	/**
	 * Replaces the value by removing the old one and appending the dialog's result, so an edited
	 * value moves to the end of the list; the listener is notified even after a cancel.
	 */
	protected void editLabeledValue(LabeledValue value)
	{
		LabeledValueDialog dialog = new LabeledValueDialog(getShell());
		dialog.init(tcn, value);

		if (dialog.open() == IDialogConstants.OK_ID)
		{
			LabeledValue labeledValue = dialog.getLabeledValue();
			// remove matches by equals and drops only the first equal element.
			labeledValues.remove(value);
			labeledValues.add(labeledValue);
			listViewer.refresh(false);
		}
		
		notifyChangeListeners();
	}

	protected void removeLabeledValue()
	{
		IStructuredSelection selection = (IStructuredSelection) listViewer.getSelection();

		// Every selected value is removed, with a refresh after each one.
		for (Object element : selection.toArray())
		{
			LabeledValue value = (LabeledValue) element;
			labeledValues.remove(value);
			listViewer.refresh(false);
		}
		notifyChangeListeners();
	}

	
	private void notifyChangeListeners()
	{
		if (listener != null)
		{
			// The event names this control as its source, so the listener can tell which control
			// changed.
			Event e = new Event();
			e.widget = this;
			e.display = getDisplay();
			listener.modifyText(new ModifyEvent(e));
		}
	}

	public void setChangeListener(ModifyListener listener)
	{
		this.listener = listener;
	}

	protected void addLabeledValue()
	{
		LabeledValueDialog dialog = new LabeledValueDialog(getShell());
		// A new value's default label is the merge of both endpoints' labels, so init must have
		// set from and to first.
		dialog.init(tcn, from.getLabel().merge(to.getLabel()));

		if (dialog.open() == IDialogConstants.OK_ID)
		{
			LabeledValue labeledValue = dialog.getLabeledValue();
			labeledValues.add(labeledValue);
			listViewer.refresh(false);
		}
		// Notified even when the dialog was cancelled and nothing changed.
		notifyChangeListeners();
	}

	public List<LabeledValue> getLabeledValues()
	{
		return labeledValues;
	}
	
	public LabeledEdge getLabeledEdge()
	{
		// Builds a new edge from the current working list on each call.
		return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(getLabeledValues()));
	}
}
