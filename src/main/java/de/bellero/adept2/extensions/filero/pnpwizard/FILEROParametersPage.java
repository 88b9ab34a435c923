/*
 * Builds a wizard page that lists candidate input parameters and lets the user decide which of
 * them exist. The rows are the fields of a FILERO class, minus ID generator fields, merged with
 * the read parameters already in the wizard data, minus six fixed names. Checking a row backed by
 * a class field adds a parameter built from that field, and unchecking it removes that parameter.
 * Rows without a field stay checked and can be edited in the name, data type, UDT name and
 * optional columns; each edit replaces the parameter through createParam and changeParameter. The
 * class is loaded lazily on the container's Show event while fields is null, and changeNotify
 * clears fields when ClassName changes so the next showing reloads it.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.StringBasedComboBoxCellEditor;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A page in the filero wizard. Handles the input parameters of the activity.
 */
public class FILEROParametersPage extends ExecutableComponentWizardPage
{
	/**
	 * Table whose elements are parameter names as Strings; every column, editor and listener uses
	 * that name as the key into fields and into the wizard's read parameters.
	 */
	private ListUIComponent									paramList;
	private Button											btnAddParameter;
	private Button											btnRemoveParameter;
	/**
	 * Attributes of the loaded class keyed by attribute name. Null means no class is loaded; every
	 * check below then treats a row as not backed by a field.
	 */
	private Map<String, FileroClass.Attribute>				fields;

	/**
	 * Creates the FILERO ParametersPage with the given ecWizard.
	 *
	 * @param ecWizard
	 * 		The wizard
	 */
	public FILEROParametersPage(FILEROWizard ecWizard)
	{
		// Registers the page under the name "fileroParametersPage"; the class itself is loaded
		// later, when the page is shown.
		super(ecWizard, "fileroParametersPage");
		setTitle("Fields to Input Parameters");
		setDescription("Select all class fields whose value should be set by an input parameter.");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);

		container.setLayout(new GridLayout(2, false));

		paramList = new ListUIComponent(container, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		paramList.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		// The label provider returns null, so this column shows only the row's check box.
		paramList.registerColumn("checkbox", "", SWT.LEFT, false, true, new ColumnData(), new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return null;
			}
		}, null, null);

		paramList.registerColumn("name", "Name", SWT.LEFT, new ColumnData(), new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return (String) element;
			}
		}, null, new EditingSupport(paramList.getColumnViewer())
		{
			private TextCellEditor cellEditor;

			@Override
			protected boolean canEdit(Object element)
			{
				final String name = (String) element;

				// Rows backed by a class field keep the field's name; only free-standing
				// parameters can be renamed.
				return fields == null || fields.get(name) == null;
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				if (cellEditor == null)
					cellEditor = new TextCellEditor((Composite) getViewer().getControl());
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element)
			{
				return element;
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				final String name = (String) element;

				// The rename builds a new parameter that copies every property of the old one
				// except the name, then swaps it in with changeParameter.
				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				ProcessModelParameter newParam = getECWizard().createParam((String) value, param.getDefaultValue(),
						param.getDataType(), param.getUDTName(), param.getIdentifierID(), param.isOptional(),
						param.getConfiguration(), param, param.getUserAttributes());
				getData().changeParameter(param, newParam, AccessType.READ);
			}
		});

		paramList.registerColumn("caption", "FILERO Caption", SWT.LEFT, new ColumnData(50, 1.0F), new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				final String name = (String) element;
				// The caption is requested for the language list {"en"}; rows without a matching
				// field show no caption.
				FileroClass.Attribute field = (fields != null) ? fields.get(name) : null;
				if (field != null)
					return field.getCaption(new String[] { "en" });
				return null;
			}
		}, null);

		paramList.registerColumn("dataType", "Data Type", SWT.LEFT, new ColumnData(), new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				FileroClass.Attribute field = fields != null ? fields.get(name) : null;
				// An existing parameter takes priority over its field, so a checked field row
				// shows the parameter's actual type. An unchecked field row shows the first
				// element of FILEROWizard.getDataType for that field.
				if (param != null)
					return param.getDataType().toString();
				else if (field != null)
					return FILEROWizard.getDataType(field).getFirst().toString();
				return null;
			}
		}, null, new EditingSupport(paramList.getColumnViewer())
		{
			StringBasedComboBoxCellEditor	cellEditor;

			@Override
			protected boolean canEdit(Object element)
			{
				final String name = (String) element;

				if (fields == null || fields.get(name) == null)
					return true;
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				if (cellEditor == null)
				{
					// The combo items are the enum constant names, the same form that getValue
					// returns via name() and setValue parses with valueOf.
					AdeptDataType[] dataTypes = AdeptDataType.values();
					String[] items = new String[dataTypes.length];
					for (int i = 0; i < dataTypes.length; i++)
						items[i] = dataTypes[i].name();
					cellEditor =
							new StringBasedComboBoxCellEditor((Composite) getViewer().getControl(), items, SWT.READ_ONLY);
				}
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				return param.getDataType().name();
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				AdeptDataType newDataType = AdeptDataType.valueOf((String) value);
				String newUdtName = param.getUDTName();
				// The UDT name is kept consistent with the type. A STRING parameter with a null
				// UDT name switched to USERDEFINED gets "", and a USERDEFINED parameter named
				// "Order" switched to STRING gets null.
				if (newDataType == AdeptDataType.USERDEFINED && newUdtName == null)
					newUdtName = "";
				if (newDataType != AdeptDataType.USERDEFINED && newUdtName != null)
					newUdtName = null;
				ProcessModelParameter newParam = getECWizard().createParam(param.getName(), param.getDefaultValue(),
						newDataType, newUdtName, param.getIdentifierID(), param.isOptional(), param.getConfiguration(),
						param, param.getUserAttributes());
				getData().changeParameter(param, newParam, AccessType.READ);
			}
		});

		paramList.registerColumn("udtName", "UDT Name", SWT.LEFT, new ColumnData(50, 1.0F, 200),
				new ColumnLabelProvider()
				{
					@Override
					public String getText(Object element)
					{
						final String name = (String) element;

						ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
						FileroClass.Attribute field = fields != null ? fields.get(name) : null;
						if (param != null)
							return param.getUDTName();
						else if (field != null)
							return FILEROWizard.getDataType(field).getSecond();
						return null;
					}
				}, null, new EditingSupport(paramList.getColumnViewer())
				{
					private TextCellEditor cellEditor;

					@Override
					protected boolean canEdit(Object element)
					{
						final String name = (String) element;

						ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
						// The UDT name is editable only for an existing parameter whose type is
						// USERDEFINED, whether or not a field backs the row.
						if (param != null && param.getDataType() == AdeptDataType.USERDEFINED)
							return true;

						return false;
					}

					@Override
					protected CellEditor getCellEditor(Object element)
					{
						if (cellEditor == null)
							cellEditor = new TextCellEditor((Composite) getViewer().getControl());
						return cellEditor;
					}

					@Override
					protected Object getValue(Object element)
					{
						final String name = (String) element;

						ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
						return param.getUDTName();
					}

					@Override
					protected void setValue(Object element, Object value)
					{
						final String name = (String) element;

						ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
						ProcessModelParameter newParam = getECWizard().createParam(param.getName(),
								param.getDefaultValue(), param.getDataType(), (String) value, param.getIdentifierID(),
								param.isOptional(), param.getConfiguration(), param, param.getUserAttributes());
						getData().changeParameter(param, newParam, AccessType.READ);
					}
				});

		paramList.registerColumn("optional", "Optional", SWT.CENTER, new ColumnData(), new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				FileroClass.Attribute field = (fields != null) ? fields.get(name) : null;
				if (param != null)
					return param.isOptional() ? "yes" : "no";
				else if (field != null)
					return (FILEROWizard.isOptional(field)) ? "yes" : "no";
				return null;
			}
		}, null, new EditingSupport(paramList.getColumnViewer())
		{
			CheckboxCellEditor	cellEditor;

			@Override
			protected boolean canEdit(Object element)
			{
				final String name = (String) element;

				if (fields == null || fields.get(name) == null)
					return true;
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element)
			{
				if (cellEditor == null)
					cellEditor = new CheckboxCellEditor((Composite) getViewer().getControl());
				return cellEditor;
			}

			@Override
			protected Object getValue(Object element)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				// The result is autoboxed to Boolean for the CheckboxCellEditor, and setValue
				// unboxes the editor's value with a (boolean) cast.
				return param.isOptional();
			}

			@Override
			protected void setValue(Object element, Object value)
			{
				final String name = (String) element;

				ProcessModelParameter param = getData().getParameter(name, AccessType.READ);
				ProcessModelParameter newParam =
						getECWizard().createParam(param.getName(), param.getDefaultValue(), param.getDataType(),
								param.getUDTName(), param.getIdentifierID(), (boolean) value, param.getConfiguration(),
								param, param.getUserAttributes());
				getData().changeParameter(param, newParam, AccessType.READ);
			}
		});

		// configure table
		((Table) paramList.getColumnControl()).setLinesVisible(true);

		// configure table rows
		paramList.getColumnViewer().setContentProvider(new IStructuredContentProvider()
		{
			@SuppressWarnings("rawtypes")
			public Object[] getElements(Object inputElement)
			{
				// A Set collapses a name that is both a class field and an existing parameter into
				// one row. HashSet iteration gives no particular order.
				Set<String> params = new HashSet<>();

				// add parameters from class fields
				if (fields != null)
					for (FileroClass.Attribute field : fields.values())
						if (!field.getType().equals(FileroDataType.ID_GENERATOR))
							params.add(field.getName());

				// add all other read parameters except the default FILERO parameters
				for (ProcessModelParameter param : getData().getParameters(AccessType.READ))
				{
					// The six fixed names are excluded only from the table; the parameters
					// themselves stay in the wizard data.
					if (!"FileroID".equals(param.getName())
							&& !"ClassName".equals(param.getName())
							&& !"ArchiveName".equals(param.getName())
							&& !"ArchiveNode".equals(param.getName())
							&& !"ParentID".equals(param.getName())
							&& !"SearchExpression".equals(param.getName()))
						params.add(param.getName());
				}

				// The inputElement argument is never read, which is why updateClassParameters can
				// call getElements(null).
				return params.toArray();
			}

			public void dispose()
			{
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}
		});
		paramList.initColumns(null, null, "name", true);
		// A plain Object is enough as input because the content provider ignores it and reads
		// fields and getData() directly.
		paramList.setInput(new Object());

		// prevent unchecking parameters that are not associated with a class field
		paramList.getColumnControl().addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(final Event e)
			{
				// A check toggle on a row without a class field is neutralised by clearing detail
				// and type and setting doit to false. The item is then re-checked, so such rows
				// always show as checked.
				if (e.detail == SWT.CHECK)
				{
					TableItem item = (TableItem) e.item;
					final String name = (String) item.getData();

					if (fields == null || fields.get(name) == null)
					{
						// do not allow changing checkbox states
						e.detail = SWT.NONE;
						e.type = SWT.NONE;
						e.doit = false;
						((TableItem) e.item).setChecked(true);
					}
				}
			}
		});
		((CheckboxTableViewer) paramList.getColumnViewer()).addCheckStateListener(new ICheckStateListener()
		{
			public void checkStateChanged(CheckStateChangedEvent event)
			{
				// Only rows backed by a class field react to check changes; other rows are kept
				// checked by the Selection listener above.
				final String name = (String) event.getElement();
				if (fields != null && fields.get(name) != null)
				{
					FileroClass.Attribute field = fields.get(name);
					if (event.getChecked())
						getData().addParameter(getECWizard().createFieldParameter(field), AccessType.READ);
					else
						getData().removeParameter(name, AccessType.READ);
				}
			}
		});
		paramList.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// The remove button is enabled only for an existing parameter with no class field
				// behind it. An empty selection gives null and leaves the button state as it was.
				final String name = (String) ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (name != null)
				{
					if (getData().getParameter(name, AccessType.READ) != null
							&& (fields == null || fields.get(name) == null))
						btnRemoveParameter.setEnabled(true);
					else
						btnRemoveParameter.setEnabled(false);
				}
			}
		});

		// load the class definition whenever the page is shown
		container.addListener(SWT.Show, new Listener()
		{
			public void handleEvent(final Event event)
			{
				// A successful load makes fields non-null, so the class is loaded once. A missing
				// class, a failed lookup or a missing class name leaves fields null and is retried
				// on the next showing.
				if (fields == null)
					loadClass();
			}
		});

		// buttons
		{
			btnAddParameter = new Button(container, SWT.NONE);
			btnAddParameter.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
			btnAddParameter.setText("Add Field");
			btnAddParameter.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// create a new parameter
					int p = 0;
					// Picks the first unused name of the form newParamN. For example, if newParam1
					// and newParam2 exist, p reaches 3 and the parameter is named newParam3.
					String newParamName;
					do
					{
						newParamName = "newParam" + (++p);
					} while (getData().getParameter(newParamName, AccessType.READ) != null);
					// The new parameter is a non-optional STRING with a descriptive default text
					// and null for the UDT name, identifier, configuration, original and user
					// attributes.
					ProcessModelParameter newParam = getECWizard().createParam(newParamName,
							"mapped to a field of a FILERO class", AdeptDataType.STRING, null, null, false, null, null,
							null);
					getData().addParameter(newParam, AccessType.READ);
				}
			});

			btnRemoveParameter = new Button(container, SWT.NONE);
			btnRemoveParameter.setText("Remove Field");
			btnRemoveParameter.setEnabled(false);
			// The grid has two columns: the table spans both, Add and Remove fill the next row,
			// and this empty label takes the first cell of the row after that.
			new Label(container, SWT.NONE);
			btnRemoveParameter.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// remove a parameter that is not associated with a class field
					IStructuredSelection selection = (IStructuredSelection) paramList.getColumnViewer().getSelection();
					final String name = (String) selection.getFirstElement();
					if (name != null)
					{
						// The same condition as in the selection listener is checked again before
						// removing, so a field-backed or missing parameter is never removed from
						// here.
						if (getData().getParameter(name, AccessType.READ) != null
								&& (fields == null || fields.get(name) == null))
						{
							getData().removeParameter(name, AccessType.READ);
							btnRemoveParameter.setEnabled(false);
						}
					}
				}
			});
		}

		refresh();
	}

	/**
	 * Loads the FILERO class (or issues a warning if the class could not be retrieved).
	 */
	private void loadClass()
	{
		// The class name comes from the wizard configuration, so this page depends on ClassName
		// having been set there.
		String className = getData().getConfiguration().getString("ClassName");

		if (className != null)
		{
			try
			{
				// Three outcomes follow. If the class is found, fields is built and Add is
				// disabled. If the lookup returns null or throws, a level 2 message is shown and
				// Add is enabled for manual parameters.
				FileroClass classDef = getECWizard().getFileroClass(className);
				if (classDef != null)
				{
					// construct a map of all fields by their name
					fields = new HashMap<>();
					for (FileroClass.Attribute fieldDef : classDef.getAttributes())
						fields.put(fieldDef.getName(), fieldDef);

					// The viewer is refreshed after fields is filled so the content provider picks
					// up the class fields as new rows.
					paramList.getColumnViewer().refresh();
					paramList.getColumnControl().layout();
					// Clears any earlier warning under the "Parameters" key, for example one left
					// from a previous failed attempt.
					removeMessage("Parameters");
					btnAddParameter.setEnabled(false);
				}
				else
				{
					String msg = "The Class '%s' was not found in FILERO."
							+ " You may manually create and remove parameters for fields.";
					msg = String.format(msg, className);
					addMessage("Parameters", 2, msg);
					btnAddParameter.setEnabled(true);
				}
			}
			catch (Exception e)
			{
				// display a warning for all exceptions (probably no connection to FILERO)
				String msg = "The Class '%s' could not be retrieved from FILERO."
						+ " You may manually create and remove parameters for fields.";
				msg = String.format(msg, className);
				addMessage("Parameters", 2, msg);
				btnAddParameter.setEnabled(true);
			}
		}
		else
		{
			String msg = "No FILERO Class has beed specified."
					+ " You may manually create and remove parameters for fields.";
			addMessage("Parameters", 2, msg);
			// Clearing fields makes every row count as free-standing, and the Show listener
			// retries on the next showing.
			fields = null;
			btnAddParameter.setEnabled(true);
		}

		// This runs in every branch, so the check and gray states always match the current data
		// after a load attempt.
		updateClassParameters();
	}

	/**
	 * Checks all listed entries that have a parameter and unchecks the others.
	 * <p>
	 * Also grays out all checkbox controls of parameters that are not associated with a class attribute.
	 */
	private void updateClassParameters()
	{
		// The viewer is refreshed first so that every name returned by getElements has a table
		// item before setChecked and setGrayed are called.
		paramList.getColumnViewer().refresh();
		IStructuredContentProvider contentProvider =
				(IStructuredContentProvider) paramList.getColumnViewer().getContentProvider();
		for (Object name : contentProvider.getElements(null))
		{
			ProcessModelParameter param = getData().getParameter((String) name, AccessType.READ);
			FileroClass.Attribute field = fields != null ? fields.get(name) : null;

			((CheckboxTableViewer) paramList.getColumnViewer()).setChecked(name, param != null);
			// A row is checked when a parameter exists and grayed when no field backs it. For
			// example, field "Title" without a parameter is unchecked and not grayed, while a
			// manual "newParam1" is checked and grayed.
			boolean grayed = (field == null);
			((CheckboxTableViewer) paramList.getColumnViewer()).setGrayed(name, grayed);
		}
	}

	@Override
	protected FILEROWizard getECWizard()
	{
		return (FILEROWizard) super.getECWizard();
	}

	@Override
	protected void loadData()
	{
		// This only syncs the check states with the data; loading the class is left to the Show
		// listener.
		updateClassParameters();
	}

	@Override
	protected void saveData()
	{
		// nothing to save
	}

	@Override
	protected void updatePageComplete()
	{
		// There is nothing to validate on this page, so it always reports itself as complete.
		boolean complete = true;

		setPageComplete(complete);
	}

	@Override
	public void changeNotify(PnPWizardChangeType type, Object affectedObject)
	{
		switch (type)
		{
		case READ_PARAMETER_ADDED:
		case READ_PARAMETER_REMOVED:
		case READ_PARAMETER_CHANGED:
			// Any change to a read parameter, including ones made by this page's editors and
			// buttons, goes through refresh so the table shows it.
			refresh();
			break;
		case CONFIGURATION_CHANGED:
			// Only a change of ClassName invalidates the cached attribute map. Clearing fields
			// lets the next Show event call loadClass for the new class.
			if (affectedObject.equals("ClassName"))
			{
				fields = null;
				refresh();
			}
			break;
		default:
			break;
		}
	}
}
