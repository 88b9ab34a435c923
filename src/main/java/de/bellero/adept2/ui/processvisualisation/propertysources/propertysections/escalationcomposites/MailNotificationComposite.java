/*
 * Builds the form for one mail-notification escalation entry and converts between it and a flat
 * string map of escalation attributes. setInput reads the map through a MailNotificationData view
 * and sets three recipient checkboxes, an editable address table, a subject field and a body
 * field. getInput writes these controls back through the same kind of view. The checkbox listeners
 * keep at least one recipient kind selected. The address list always ends with a blank row for
 * typing new entries. saveInitialValues takes a snapshot of all inputs, and isModified compares
 * the current state against it.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites;

import de.bellero.adept2.model.common.plugindata.MailNotificationData;
import de.bellero.adept2.model.common.plugindata.MailNotificationData.Addressees;
import de.bellero.adept2.model.common.plugindata.MailNotificationData.MailField;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This composite generates all input elements that are necessary for a mail
 * notification entry in the escalation list.
 */
public class MailNotificationComposite extends AbstractEscalationComposite
{

	/**
	 * Column header text that also serves as the only column property, which the cell modifier
	 * matches against.
	 */
	private static final String ADDRESS = "Email recipients";

	private Text subjectTextField;
	/**
	 * Each initial* field holds the value captured by saveInitialValues, which isModified compares
	 * against.
	 */
	private String initialSubject;

	private Text bodyTextField;
	private String initialBody;

	Button mailAddressesButton;
	private boolean initialCheckedAddresses;

	Button assignmentMembersButton;
	private boolean initialCheckedMembers;

	Button assignmentSupervisorButton;
	private boolean initialCheckedSupervisor;

	TableViewer addressTableViewer;
	/**
	 * Backing list of the address table and the shared state edited by the cell modifier. After
	 * setInput it always ends with an empty string used as the entry row.
	 */
	List<String> mailAddressModel = new ArrayList<String>();
	private List<String> initialAdresses;

	public MailNotificationComposite(Composite parent, int style)
	{
		// The superclass constructor runs first because createChildControls uses its form and
		// toolkit.
		super(parent, style);
		this.createChildControls();
	}

	@Override
	protected void createChildControls()
	{
		form.setText("Attributes of 'Mail Notification' action");

		Composite body = form.getBody();
		body.setLayout(new GridLayout(3, false));
		// The body has three columns. The two assignment checkboxes fill the first two cells, and
		// the address checkbox and table span a full row each.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);

		this.assignmentMembersButton = this.toolkit.createButton(body, "Send email to assigned staff.", SWT.CHECK);
		this.assignmentMembersButton.setLayoutData(gridData);
		this.assignmentMembersButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Unchecking staff while the supervisor box is also unchecked would leave no
				// recipients, so the table option is switched on instead.
				if (!((Button) e.getSource()).getSelection() && !assignmentSupervisorButton.getSelection())
				{
					addressTableViewer.getTable().setEnabled(true);
					mailAddressesButton.setSelection(true);
				}
			}
		});
		// Each control gets a new GridData because SWT layout data objects must not be shared
		// between controls.
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);

		this.assignmentSupervisorButton = this.toolkit.createButton(body, "Send email to supervisor of assigned staff.", SWT.CHECK);
		this.assignmentSupervisorButton.setLayoutData(gridData);
		this.assignmentSupervisorButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Mirrors the staff listener: the last remaining assignment option cannot be
				// unchecked without the table option taking over.
				if (!((Button) e.getSource()).getSelection() && !assignmentMembersButton.getSelection())
				{
					addressTableViewer.getTable().setEnabled(true);
					mailAddressesButton.setSelection(true);
				}
			}
		});

		this.mailAddressesButton = this.toolkit.createButton(body, "Use recipients from the table.", SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		// Spanning all three columns does not fit in the third cell of the current row, so
		// GridLayout starts this checkbox on a new row.
		gridData.horizontalSpan = 3;
		this.mailAddressesButton.setLayoutData(gridData);
		this.mailAddressesButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (((Button) e.getSource()).getSelection())
				{
					addressTableViewer.getTable().setEnabled(true);
				}
				else
				{
					// Turning the table option off disables editing. If the supervisor box is
					// unchecked too, staff is checked so that some recipient remains.
					addressTableViewer.getTable().setEnabled(false);
					if (!assignmentSupervisorButton.getSelection())
					{
						assignmentMembersButton.setSelection(true);
					}
				}
			}
		});

		Table addressTable = this.toolkit.createTable(body, SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
		data.horizontalSpan = 3;
		// Fixed height of 60 pixels keeps the table to a few rows.
		data.heightHint = 60;

		addressTable.setLayoutData(data);
		this.addressTableViewer = new TableViewer(addressTable);

		TableColumn addressColumn = new TableColumn(addressTable, SWT.LEFT);
		addressColumn.setText(ADDRESS);
		addressColumn.setWidth(250);

		// The column property is what canModify, getValue and modify receive as their property
		// argument.
		this.addressTableViewer.setColumnProperties(new String[] { ADDRESS });
		addressTable.setHeaderVisible(true);
		addressTable.setLinesVisible(true);

		CellEditor[] editors = new CellEditor[1];
		editors[0] = new TextCellEditor(addressTable);

		this.addressTableViewer.setCellEditors(editors);
		// Edits write straight into mailAddressModel through the inner modifier class rather than
		// through the viewer.
		this.addressTableViewer.setCellModifier(new AddressTableCellModifier(this.addressTableViewer));

		this.addressTableViewer.setContentProvider(new ArrayContentProvider());
		this.addressTableViewer.setLabelProvider(new EMailTableLabelProvider());

		Label subjectLabel = this.toolkit.createLabel(body, "Subject:");
		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		subjectLabel.setLayoutData(gridData);

		this.subjectTextField = this.toolkit.createText(body, "", SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		this.subjectTextField.setLayoutData(gridData);

		// Arrow button that pops up a menu of template variables to insert into the subject.
		Button btnSubjectInsert = this.toolkit.createButton(body, "", SWT.ARROW | SWT.DOWN);

		MenuManager mmSubjectInsert = new MenuManager();
		this.fillFieldInsertMenu(mmSubjectInsert, this.subjectTextField);
		// The menu is built once and only made visible on click, so each press reuses the same
		// actions bound to the subject field.
		final Menu menSubjectInsert = mmSubjectInsert.createContextMenu(btnSubjectInsert);
		btnSubjectInsert.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// not needed
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				menSubjectInsert.setVisible(true);
			}
		});

		this.bodyTextField = this.toolkit.createText(body, "", SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Ten text lines tall, whatever font the field uses.
		gridData.heightHint = this.bodyTextField.getLineHeight() * 10;
		// Together with the arrow button in the third cell, this fills one full row.
		gridData.horizontalSpan = 2;
		this.bodyTextField.setLayoutData(gridData);

		Button btnBodyInsert = this.toolkit.createButton(body, "", SWT.ARROW | SWT.DOWN);
		gridData = new GridData(SWT.DEFAULT, SWT.TOP, false, false);
		btnBodyInsert.setLayoutData(gridData);

		MenuManager mmBodyInsert = new MenuManager();
		this.fillFieldInsertMenu(mmBodyInsert, this.bodyTextField);
		final Menu menBodyInsert = mmBodyInsert.createContextMenu(btnBodyInsert);
		btnBodyInsert.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				menBodyInsert.setVisible(true);
			}
		});

		// Takes a baseline right after construction, so isModified has non-null initial values
		// even before setInput runs.
		this.saveInitialValues();
	}

	private void fillFieldInsertMenu(MenuManager menuManager, Text textField)
	{
		// Adds one menu entry per MailField constant, each inserting that field's variable into
		// the given text field.
		for (MailField field : MailField.values())
		{
			menuManager.add(new InsertTemplateValueAction(textField, field));
		}
	}

	@Override
	public Map<String, String> getInput()
	{
		Map<String, String> escalationAttributes = new HashMap<>();
		// The view is created over the new empty map, and that map is what the method returns once
		// the setters below have run.
		MailNotificationData mailData = ModelViewer.createView(escalationAttributes,
				MailNotificationData.class);

		// Get addressees
		Addressees type;
		// The addressee type is derived from all three checkboxes. For example, table plus staff
		// without supervisor gives AssignmentMembersAndMail, and table alone stays MailAddresses.
		if (this.mailAddressesButton.getSelection())
		{
			type = Addressees.MailAddresses;
			// Process mail recipients
			List<String> shortList = new ArrayList<>(mailAddressModel);

			// Get rid of the always empty last entry in the table
			if (!shortList.isEmpty())
			{
				// Drops the blank entry row. For example, a model of ["a@x", "b@y", ""] is stored
				// as ["a@x", "b@y"].
				shortList.remove(shortList.size() - 1);
			}

			shortList.toArray(new String[shortList.size()]);
			mailData.setMailAddresses(shortList.toArray(new String[shortList.size()]));

			if (this.assignmentMembersButton.getSelection())
			{
				if (this.assignmentSupervisorButton.getSelection())
				{
					type = Addressees.Both;
				}
				else
				{
					type = Addressees.AssignmentMembersAndMail;
				}
			}
			else
			{
				if (this.assignmentSupervisorButton.getSelection())
				{
					type = Addressees.AssignmentSupervisorMembersAndMail;

				}
			}
		}
		else
		{
			// With the table option off, the default is staff only. Staff plus supervisor, or
			// supervisor alone, override it. With no box checked, staff only is kept.
			type = Addressees.AssignmentMembers;
			if (this.assignmentMembersButton.getSelection())
			{
				if (this.assignmentSupervisorButton.getSelection())
				{
					type = Addressees.AssignmentMembersAndSupervisors;
				}
			}
			else
			{
				if (this.assignmentSupervisorButton.getSelection())
				{
					type = Addressees.AssignmentSupervisorMembers;
				}
			}
			// Addresses are cleared in this case, so table contents are discarded unless the table
			// option is on.
			mailData.setMailAddresses(new String[0]);
		}
		mailData.setAddressees(type);

		// Get the subject
		mailData.setMailSubject(this.subjectTextField.getText());

		// Get the text from the body
		mailData.setMailBody(this.bodyTextField.getText());

		return escalationAttributes;
	}

	@Override
	public void setInput(ISelection selection, Map<String, String> escalationAttributes)
	{
		// Clears the model before loading, so entries from a previously shown escalation do not
		// carry over.
		this.mailAddressModel.clear();


		MailNotificationData mailData = ModelViewer.createView(escalationAttributes,
				MailNotificationData.class);
		Addressees addressees = mailData.getAddressees();
		// Every known case sets all three checkboxes and the table's enabled state explicitly.
		// Only cases that include the table option load addresses into the model. The default case
		// leaves the controls as they were.
		switch (addressees)
		{
			case AssignmentMembers:
				this.assignmentMembersButton.setSelection(true);
				this.assignmentSupervisorButton.setSelection(false);
				this.mailAddressesButton.setSelection(false);
				this.addressTableViewer.getTable().setEnabled(false);
				break;
			case AssignmentSupervisorMembers:
				this.assignmentSupervisorButton.setSelection(true);
				this.assignmentMembersButton.setSelection(false);
				this.mailAddressesButton.setSelection(false);
				this.addressTableViewer.getTable().setEnabled(false);
				break;
			case AssignmentMembersAndSupervisors:
				this.assignmentSupervisorButton.setSelection(true);
				this.assignmentMembersButton.setSelection(true);
				this.mailAddressesButton.setSelection(false);
				this.addressTableViewer.getTable().setEnabled(false);
				break;
			case AssignmentSupervisorMembersAndMail:
				this.mailAddressesButton.setSelection(true);
				this.addressTableViewer.getTable().setEnabled(true);
				this.assignmentMembersButton.setSelection(false);
				this.assignmentSupervisorButton.setSelection(true);
				for (String mailAddress : mailData.getMailAddresses())
				{
					mailAddressModel.add(mailAddress);
				}
				break;
			case MailAddresses:
				this.mailAddressesButton.setSelection(true);
				this.addressTableViewer.getTable().setEnabled(true);
				this.assignmentMembersButton.setSelection(false);
				this.assignmentSupervisorButton.setSelection(false);
				for (String mailAddress : mailData.getMailAddresses())
				{
					this.mailAddressModel.add(mailAddress);
				}
				break;
			case AssignmentMembersAndMail:
				this.mailAddressesButton.setSelection(true);
				this.addressTableViewer.getTable().setEnabled(true);
				this.assignmentMembersButton.setSelection(true);
				this.assignmentSupervisorButton.setSelection(false);
				for (String mailAddress : mailData.getMailAddresses())
				{
					this.mailAddressModel.add(mailAddress);
				}
				break;
			case Both:
				this.mailAddressesButton.setSelection(true);
				this.assignmentMembersButton.setSelection(true);
				this.assignmentSupervisorButton.setSelection(true);
				this.addressTableViewer.getTable().setEnabled(true);
				for (String mailAddress : mailData.getMailAddresses())
				{
					this.mailAddressModel.add(mailAddress);
				}
				break;
			default:
				break;
		}

		// Empty string for new entries
		this.mailAddressModel.add("");
		// The blank row is appended in every case, so the model is never empty. modify depends on
		// this when it reads the last entry.
		this.addressTableViewer.setInput(this.mailAddressModel);

		String mailSubject = mailData.getMailSubject();
		// A missing subject or body clears the field, so text from the previous input is not kept.
		if (mailSubject != null)
		{
			this.subjectTextField.setText(mailSubject);
		}
		else
		{
			this.subjectTextField.setText("");
		}

		String mailBody = mailData.getMailBody();
		if (mailBody != null)
		{
			this.bodyTextField.setText(mailBody);
		}
		else
		{
			this.bodyTextField.setText("");
		}

		// Loaded values become the new baseline, so freshly loaded input reports as unmodified.
		this.saveInitialValues();
	}

	@Override
	public boolean isModified()
	{
		boolean ret = false;
		// A disposed composite always reports unmodified, since its widgets can no longer be read.
		if (!this.isDisposed())
		{
			ret |= !StringTools.equal(this.initialSubject, this.subjectTextField.getText());
			ret |= !StringTools.equal(this.initialBody, this.bodyTextField.getText());
			// XOR is true when a checkbox's state differs from its snapshot.
			ret |= this.initialCheckedAddresses ^ this.mailAddressesButton.getSelection();
			ret |= this.initialCheckedMembers ^ this.assignmentMembersButton.getSelection();
			ret |= this.initialCheckedSupervisor ^ this.assignmentSupervisorButton.getSelection();
			// List equality is order-sensitive, so reordering or adding and then deleting the same
			// entry only counts as a change if the final list differs.
			ret |= !this.initialAdresses.equals(this.mailAddressModel);
		}
		return ret;
	}

	@Override
	public void unsetModified()
	{
		// Resets the baseline to the current state, typically after the input has been applied.
		this.saveInitialValues();
	}

	private void saveInitialValues()
	{
		this.initialSubject = this.subjectTextField.getText();
		this.initialBody = this.bodyTextField.getText();
		this.initialCheckedAddresses = this.mailAddressesButton.getSelection();
		this.initialCheckedMembers = this.assignmentMembersButton.getSelection();
		this.initialCheckedSupervisor = this.assignmentSupervisorButton.getSelection();
		// A copy is kept because mailAddressModel is edited in place by the cell modifier.
		this.initialAdresses = new ArrayList<>(this.mailAddressModel);
	}

	/**
	 * Menu action that inserts a MailField's variable into a text field. The menu label comes from
	 * the field's toString.
	 */
	protected static class InsertTemplateValueAction extends Action
	{

		private final Text target;
		private final MailField field;

		public InsertTemplateValueAction(Text target, MailField field)
		{
			this.target = target;
			this.field = field;
			this.setText(field.toString());
		}

		@Override
		public void run()
		{
			// Text.insert replaces the current selection, or inserts at the caret when nothing is
			// selected.
			this.target.insert(this.field.variable);
		}
	}

	/**
	 * Shows each model string as-is in the single address column.
	 */
	private static class EMailTableLabelProvider extends LabelProvider implements ITableLabelProvider
	{

		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			if (!(element instanceof String))
			{
				// Only String elements are expected, because the viewer input is the list of
				// address strings.
				throw new RuntimeException("getColumnText: element is not of type String!");
			}
			String address = (String) element;

			switch (columnIndex)
			{
				case 0:
					return address;

				default:
					// Only column 0 exists, so other indices yield a visible marker text instead
					// of an exception.
					return "Invalid column: " + columnIndex;
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null; // no image necessary
		}

		@Override
		public Image getImage(Object element)
		{
			return SharedPlatformImages.getImage("IMG_OBJ_ELEMENTS");
		}
	}

	/**
	 * This cell modifier allows dynamical property changes in the given table
	 */
	private class AddressTableCellModifier implements ICellModifier
	{
		TableViewer tableViewer = null;

		public AddressTableCellModifier(TableViewer tableViewer)
		{
			this.tableViewer = tableViewer;
		}

		@Override
		public boolean canModify(Object element, String property)
		{
			boolean modifiable = false;
			// Only the address column's property is editable. Any other property string is
			// rejected.
			if (this.tableViewer.getColumnProperties()[0].equals(property))
			{
				modifiable = true;
			}
			return modifiable;
		}

		@Override
		public Object getValue(Object element, String property)
		{
			// An unknown property gives index -1 and falls through to an empty value.
			int columnIndex = Arrays.asList(this.tableViewer.getColumnProperties()).indexOf(property);

			Object result = null;
			String address = (String) element;

			switch (columnIndex)
			{
				case 0:
					result = address;
					break;
				default:
					result = "";
			}
			return result;
		}

		@Override
		public void modify(Object element, String property, Object value)
		{
			int columnIndex = Arrays.asList(this.tableViewer.getColumnProperties()).indexOf(property);

			// The viewer passes the TableItem here, not the model string, so the old value is read
			// from the item's data.
			TableItem item = (TableItem) element;
			String oldAddress = (String) item.getData();

			switch (columnIndex)
			{

				case 0:
				{
					// Finds the edited entry by value in the shared model and replaces it in
					// place.
					for (int i = 0; i < mailAddressModel.size(); i++)
					{
						if (oldAddress.equals(mailAddressModel.get(i)))
						{
							mailAddressModel.remove(i);
							String mailAddress = (String) value;
							// A non-empty value replaces the entry. Clearing a filled row deletes
							// it, for example ["a", ""] becomes [""]. An empty value on the blank
							// row keeps that row.
							if ((mailAddress.length() > 0) || (mailAddress.equals("") && oldAddress.equals("")))
							{
								mailAddressModel.add(i, mailAddress);
							}
						}
					}
					break;
				}
				default:
					break;
			}

			// Keep an empty last row for new entries
			String lastEntry = mailAddressModel.get(mailAddressModel.size() - 1);
			// After filling the blank row, for example [""] edited to "b", a new blank row is
			// appended, giving ["b", ""].
			if (lastEntry.length() > 0)
			{
				mailAddressModel.add("");
			}
			// Refresh is needed because the model list was changed directly, not through the
			// viewer.
			this.tableViewer.refresh();
		}

	}
}
