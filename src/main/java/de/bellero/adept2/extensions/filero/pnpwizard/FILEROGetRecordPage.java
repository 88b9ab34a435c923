/*
 * Builds a wizard page that configures how a FILERO record is fetched. An ID group chooses whether
 * the record comes from a parameter or from constant text, and the text can be read as a search
 * expression. A checkbox table lists the class attributes, four common record properties and the
 * activity's other parameters. Checking rows, editing cells and the add and remove buttons change
 * parameters on the shared data object through the wizard's factory methods, and the resulting
 * change notifications make changeNotify call refresh. loadData restores the widgets and then
 * calls loadClass, saveData writes back a single ID source plus the class name, and
 * updatePageComplete validates the choice.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.StringBasedComboBoxCellEditor;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroClass.Attribute;
import de.bellero.filero.datasource.FileroClass.IdGeneratorAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class FILEROGetRecordPage extends ExecutableComponentWizardPage
{

    /**
     * Holds the FILERO class name. saveData stores its text in the ClassName configuration entry,
     * and losing focus triggers loadClass.
     */
    private Text txtClassConstant;

    /**
     * Set by every modification of txtClassConstant, including setText calls from loadData and the
     * class dialog, and cleared by loadClass. While it is false, loadClass returns at once, so a
     * focus loss without an edit does not reload the class.
     */
    private boolean classConstantDirty;

    /**
     * Access type used for every parameter lookup and change made by the table. createControl sets
     * it to WRITE, while the FileroID, SearchExpression and ClassName parameters in loadData and
     * saveData are always handled with READ.
     */
    private ActivityConstants.AccessType accessType;

    /**
     * Checkbox table whose rows are parameter names as strings; each column provider below maps
     * such a name to a parameter, an attribute or a common property.
     */
    private ListUIComponent paramList;

    private Button btnAddParameter;

    private Button btnRemoveParameter;

    /**
     * Attributes of the loaded class keyed by attribute name. It is null when no class is loaded
     * or the class was not found. In that case every row that is not a common property is treated
     * as a manually managed parameter.
     */
    private Map<String, Attribute> fields;

    // read
    private Button btnRecordParameter;

    /**
     * Radio for taking the ID or search expression from the constant text in txtRecordConstant
     * rather than from a parameter.
     */
    private Button btnRecordConstant;

    /**
     * Constant FILERO ID, or the search expression when btnUseSearch is checked; saveData stores
     * it under FileroID or SearchExpression accordingly.
     */
    private Text txtRecordConstant;

    /**
     * Manages the two record-source radios; loadData selects one of them through it.
     */
    private RadioGroupManager recordGroup;
    
    /**
     * When checked, the ID source is treated as a search expression, which switches both saveData
     * and the Test button to the SearchExpression keys and logic.
     */
    private Button btnUseSearch;

    /**
     * Registers the page with the wizard under a fixed page name; no widgets exist until
     * createControl runs.
     */
    public FILEROGetRecordPage(FILEROWizard ecWizard)
    {
        super(ecWizard, "fileroGetSetRecordPage"); //$NON-NLS-1$
    }

    @Override
    public void createControl(Composite parent)
    {

        setTitle("Get FILERO Record");
        setDescription("Specify the FILERO record to be retrieved and map its fields to output parameters.");

        // Set before any listener or provider can run, because every table column looks parameters
        // up with this access type.
        accessType = ActivityConstants.AccessType.WRITE;

        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        container.setLayout(new GridLayout(1, false));

        Group grpFileroId = new Group(container, SWT.NONE);
        grpFileroId.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpFileroId.setText("FILERO ID");
        grpFileroId.setLayout(new GridLayout(3, false));

        btnRecordParameter = new Button(grpFileroId, SWT.RADIO);
        btnRecordParameter.setText("From Parameter");
        btnRecordParameter.addSelectionListener(getAutoCommitSelectionListener());

        // Two empty labels fill the remaining two of the three grid columns, so the constant radio
        // starts a new row.
        new Label(grpFileroId, SWT.NONE);
        new Label(grpFileroId, SWT.NONE);

        btnRecordConstant = new Button(grpFileroId, SWT.RADIO);
        btnRecordConstant.setText("Constant Value");
        btnRecordConstant.addSelectionListener(getAutoCommitSelectionListener());

        txtRecordConstant = new Text(grpFileroId, SWT.BORDER);
        txtRecordConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtRecordConstant.addModifyListener(getAutoCommitModifyListener());

        // Runs a trial search against FILERO with the current constant text and shows the hits,
        // without changing any page data.
        Button btnTest = new Button(grpFileroId, SWT.NONE);
        btnTest.setText("Test...");
        btnTest.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                	String searchExp;
                	// With search checked, the text is sent unchanged. Otherwise it must parse as
                	// a long and is wrapped, so "42" becomes "FID(42)". A non-numeric text shows a
                	// warning and returns without searching.
                	if (btnUseSearch.getSelection())
                	    searchExp = txtRecordConstant.getText();
                	else
                	{
	                    try
	                    {
	                        Long.parseLong(txtRecordConstant.getText());
	                        searchExp = "FID(" + txtRecordConstant.getText() + ")";
	                    }
	                    catch (NumberFormatException ex)
	                    {
	                        String msg = "The entered text is not a FILERO ID.";
	                        MessageDialog.openWarning(txtRecordConstant.getShell(), null, msg);
	                        return;
	                    }
                	}

                    // Any failure of the search call or of the dialog lands in the outer catch and
                    // is reported as a failed search.
                    Map<Long, String> searchResult = getECWizard().search(searchExp);
                    SearchResultDialog d = new SearchResultDialog(btnUseSearch.getShell(), searchResult);
                    d.open();
                }
                catch (Exception ex)
                {
                    String msg = "The search attempt has failed.";
                    StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
                }
            }
        });

        Label lblType = new Label(grpFileroId, SWT.NONE);
        lblType.setText("Use Search");

        btnUseSearch = new Button(grpFileroId, SWT.CHECK);
        btnUseSearch.setText("Parameter / Value is a Search Expression");
        btnUseSearch.addSelectionListener(getAutoCommitSelectionListener());

        // Empty label completes the three-column row after the search checkbox.
        new Label(grpFileroId, SWT.NONE);

        recordGroup = new RadioGroupManager(grpFileroId);
        // Ties txtRecordConstant and btnTest to the constant radio; btnRecordParameter gets no
        // dependent controls here.
        recordGroup.add(btnRecordConstant, new Control[] { txtRecordConstant, btnTest });

        // Empty labels on both sides place the hint text in the middle column, under the constant
        // text field.
        new Label(grpFileroId, SWT.NONE);
        Label label = new Label(grpFileroId, SWT.NONE);
        label.setText("The Search Expression must return exactly one result.");
        new Label(grpFileroId, SWT.NONE);

        Group grpParameters = new Group(container, SWT.NONE);
        grpParameters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
        grpParameters.setText("Parameters from FILERO Class");
        grpParameters.setLayout(new GridLayout(3, false));

        Label lblClassConstant = new Label(grpParameters, SWT.NONE);
        lblClassConstant.setText("FILERO Class of the Record");

        txtClassConstant = new Text(grpParameters, SWT.BORDER);
        txtClassConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtClassConstant.addModifyListener(getAutoCommitModifyListener());
        // A second modify listener marks the class name as changed, so the next loadClass actually
        // reloads the class.
        txtClassConstant.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                classConstantDirty = true;
            }
        });
        txtClassConstant.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Reloading on focus loss lets typed class names take effect without a button; the
                // dirty flag keeps plain tabbing from reloading.
                loadClass();
            }
        });

        Button btnSelectClass = new Button(grpParameters, SWT.NONE);
        btnSelectClass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnSelectClass.setText("Search...");
        // Opens a dialog listing the catalog's classes. On OK, it writes the chosen name into the
        // text field, which sets the dirty flag through the modify listener, and then loads the
        // class. Catalog errors are reported rather than thrown.
        btnSelectClass.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    FileroCatalog catalog = getECWizard().getCatalog();
                    ClassSelectionDialog d = new ClassSelectionDialog(txtClassConstant.getShell(),
                        catalog.getClasses());
                    if (d.open() == IDialogConstants.OK_ID)
                    {
                        txtClassConstant.setText(d.getSelectedClassDefinition().getName());
                        loadClass();
                    }
                }
                catch (Exception ex)
                {
                    String msg = "Could not load the list of available class from FILERO.";
                    StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
                }
            }
        });

        // SWT.CHECK gives each row a checkbox. Checked means a parameter of that name exists, and
        // grayed marks rows without a backing attribute.
        paramList = new ListUIComponent(grpParameters, SWT.FULL_SELECTION | SWT.BORDER
                | SWT.CHECK);
        paramList.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        // Column that only carries the row checkbox, so its label text is always null.
        paramList.registerColumn("checkbox", "", SWT.LEFT, false, true,
            new ColumnData(), new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    return null;
                }
            }, null, null);

        // Name column. Only rows that are neither class attributes nor common properties are
        // editable. Such rows can only come from existing parameters, so setValue always finds a
        // parameter to rename.
        paramList.registerColumn("name", "Name", SWT.LEFT, new ColumnData(),
            new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    return (String) element;
                }
            }, null, new EditingSupport(paramList.getColumnViewer())
            {
                // Created lazily on first edit and then reused for every row of this column.
                private TextCellEditor cellEditor;

                @Override
                protected boolean canEdit(Object element)
                {
                    String name = (String) element;
                    return (fields == null || fields.get(name) == null)
                        && !"FileroID".equals(name)
                        && !"ParentID".equals(name)
                        && !"ArchiveNode".equals(name)
                        && !"ArchiveName".equals(name);
                }

                @Override
                protected CellEditor getCellEditor(Object element)
                {
                    if (cellEditor == null)
                    {
                        cellEditor = new TextCellEditor((Composite) getViewer().getControl());
                    }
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
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    // Renaming builds a replacement parameter with the typed name and the old
                    // description, type, UDT name, identifier, optional flag, configuration and
                    // user attributes. changeParameter then swaps it in for the old one.
                    ProcessModelParameter newParam = getECWizard().createParam((String) value,
                        param.getDescription(), param.getDataType(), param.getUDTName(),
                        param.getIdentifierID(), param.isOptional(), param.getConfiguration(), param,
                        param.getUserAttributes());
                    getData().changeParameter(param, newParam, accessType);
                }
            });

        // Caption column: shows the attribute's English caption, a fixed note for the four common
        // properties, and nothing for manual parameters.
        paramList.registerColumn("caption", "FILERO Caption", SWT.LEFT, new ColumnData(50, 1f),
            new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    String name = (String) element;
                    Attribute field = fields != null ? fields.get(name) : null;
                    if (field != null)
                        return field.getCaption("en");
                    if ("FileroID".equals(name)
                        || "ParentID".equals(name)
                        || "ArchiveNode".equals(name)
                        || "ArchiveName".equals(name))
                        return "common property of all records, not an actual attribute of the class";
                    return null;
                }
            }, null);

        // Data type column. An existing parameter's type takes precedence, then the type derived
        // from the attribute, then INTEGER for FileroID, ParentID and ArchiveNode and STRING for
        // ArchiveName.
        paramList.registerColumn("dataType", "Data Type", SWT.LEFT, new ColumnData(),
            new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    Attribute field = fields != null ? fields.get(name) : null;
                    if (param != null)
                        return param.getDataType().toString();
                    if (field != null)
                        return FILEROWizard.getDataType(field).getFirst().toString();
                    if ("FileroID".equals(name)
                        || "ParentID".equals(name)
                        || "ArchiveNode".equals(name))
                        return AdeptDataType.INTEGER.toString();
                    if ("ArchiveName".equals(name))
                        return AdeptDataType.STRING.toString();
                    return null;
                }
            }, null, new EditingSupport(paramList.getColumnViewer())
            {
                // The read-only combo offers every AdeptDataType constant name in declaration
                // order. getValue returns the parameter's type name, and setValue maps the chosen
                // name back with valueOf.
                StringBasedComboBoxCellEditor cellEditor;
                @Override
                protected boolean canEdit(Object element)
                {
                    String name = (String) element;
                    // Types of attribute-backed rows come from the class and cannot be edited;
                    // other rows are editable only once a parameter exists.
                    if (fields != null && fields.get(name) != null)
                        return false;
                    return getData().getParameter(name, accessType) != null;
                }

                @Override
                protected CellEditor getCellEditor(Object element)
                {
                   if (cellEditor == null )
                   {
                       AdeptDataType[] dataTypes = AdeptDataType.values();
                       String[] items = new String[dataTypes.length];
                       for (int i=0;i<dataTypes.length;i++)
                       {
                           items[i] = dataTypes[i].name();
                       }
                       cellEditor = new StringBasedComboBoxCellEditor((Composite) getViewer().getControl(), items, SWT.READ_ONLY);   
                   }
                   return cellEditor;
                }

                @Override
                protected Object getValue(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType); 
                    return param.getDataType().name();
                }

                @Override
                protected void setValue(Object element, Object value)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);

                    // Keeps the UDT name consistent with the type. Switching STRING to USERDEFINED
                    // with no name gives "", and switching USERDEFINED with name "Foo" to INTEGER
                    // clears it to null.
                    AdeptDataType newDataType = AdeptDataType.valueOf((String) value);
                    String newUdtName = param.getUDTName();
                    if (newDataType == AdeptDataType.USERDEFINED && newUdtName == null)
                        newUdtName = "";
                    if (newDataType != AdeptDataType.USERDEFINED && newUdtName != null)
                        newUdtName = null;
                    
                    // Here the default value goes in the second argument, and the other properties
                    // are copied from the old parameter.
                    ProcessModelParameter newParam = getECWizard().createParam(param.getName(),
                        param.getDefaultValue(), newDataType, newUdtName,
                        param.getIdentifierID(), param.isOptional(), param.getConfiguration(), param,
                        param.getUserAttributes());
                    getData().changeParameter(param, newParam, accessType);

                }
            });

        // UDT name column. It shows the parameter's UDT name or the one derived from the
        // attribute, and it is editable only for an existing parameter whose type is USERDEFINED.
        paramList.registerColumn("udtName", "UDT Name", SWT.LEFT, new ColumnData(50, 1f, 200),
            new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    Attribute field = fields != null ? fields.get(name) : null;
                    if (param != null)
                        return param.getUDTName();
                    if (field != null)
                        return FILEROWizard.getDataType(field).getSecond();
                    return null;
                }
            }, null, new EditingSupport(paramList.getColumnViewer())
            {
                private TextCellEditor cellEditor;

                @Override
                protected boolean canEdit(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    if (param != null && param.getDataType() == AdeptDataType.USERDEFINED)
                        return true;
                    return false;
                }

                @Override
                protected CellEditor getCellEditor(Object element)
                {
                    if (cellEditor == null)
                    {
                        cellEditor = new TextCellEditor((Composite) getViewer().getControl());
                    }
                    return cellEditor;
                }

                @Override
                protected Object getValue(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    return param.getUDTName();
                }

                @Override
                protected void setValue(Object element, Object value)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    // Replaces the parameter with a copy whose UDT name is the typed text; type
                    // and optional flag are kept.
                    ProcessModelParameter newParam = getECWizard().createParam(param.getName(),
                        param.getDefaultValue(), param.getDataType(), (String) value,
                        param.getIdentifierID(), param.isOptional(), param.getConfiguration(), param,
                        param.getUserAttributes());
                    getData().changeParameter(param, newParam, accessType);
                }
            });

        // Optional column. It shows yes or no from the parameter or, without one, from the
        // attribute. Like the type column, it is editable only for parameters not backed by an
        // attribute.
        paramList.registerColumn("optional", "Optional", SWT.CENTER, new ColumnData(),
            new ColumnLabelProvider()
            {
                @Override
                public String getText(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    Attribute field = fields != null ? fields.get(name) : null;
                    if (param != null)
                        return param.isOptional() ? "yes" : "no";
                    if (field != null)
                        return FILEROWizard.isOptional(field) ? "yes" : "no";
                    return null;
                }
            }, null, new EditingSupport(paramList.getColumnViewer())
            {
                CheckboxCellEditor cellEditor;

                @Override
                protected boolean canEdit(Object element)
                {
                    String name = (String) element;
                    if (fields != null && fields.get(name) != null)
                        return false;
                    return getData().getParameter(name, accessType) != null;
                }

                @Override
                protected CellEditor getCellEditor(Object element)
                {
                    if (cellEditor == null)
                    {
                        cellEditor = new CheckboxCellEditor((Composite) getViewer().getControl());
                    }
                    return cellEditor;
                }

                @Override
                protected Object getValue(Object element)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    // The checkbox cell editor works with a Boolean, which setValue casts back
                    // when creating the replacement parameter.
                    return param.isOptional();
                }

                @Override
                protected void setValue(Object element, Object value)
                {
                    String name = (String) element;
                    ProcessModelParameter param = getData().getParameter(name, accessType);
                    ProcessModelParameter newParam = getECWizard().createParam(param.getName(),
                        param.getDefaultValue(), param.getDataType(), param.getUDTName(),
                        param.getIdentifierID(), (Boolean) value,
                        param.getConfiguration(), param, param.getUserAttributes());
                    getData().changeParameter(param, newParam, accessType);
                }
            });

        ((Table) paramList.getColumnControl()).setLinesVisible(true);
        // Rows are collected in a set, so a name that is both an attribute and a parameter appears
        // once. The four common properties always appear. Every attribute except
        // IdGeneratorAttribute appears when a class is loaded, plus every parameter of accessType
        // except FileroID, ClassName and SearchExpression, which the ID and class settings manage.
        paramList.getColumnViewer().setContentProvider(new IStructuredContentProvider()
        {

            @Override
            public Object[] getElements(Object inputElement)
            {
                Set<String> params = new HashSet<String>();

                params.add("FileroID");
                params.add("ParentID");
                params.add("ArchiveNode");
                params.add("ArchiveName");

                if (fields != null)
                {
                    for (Attribute f : fields.values())
                    {
                        if (!(f instanceof IdGeneratorAttribute))
                            params.add(f.getName());
                    }
                }

                for (ProcessModelParameter param : getData().getParameters(accessType))
                {
                    // add all other parameters as well
                    if (!"FileroID".equals(param.getName())
                        && !"ClassName".equals(param.getName())
                        && !"SearchExpression".equals(param.getName()))
                    {
                        params.add(param.getName());
                    }
                }
                return params.toArray();
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
            }

            @Override
            public void dispose()
            {
            }
        });
        
        
        paramList.initColumns(null, null, "name", true);
        // The provider ignores its input, so any non-null object works as input to trigger the
        // first fill.
        paramList.setInput(new Object());

        // parameters not backed by a class field or a common property cannot be unchecked
        paramList.getColumnControl().addListener(SWT.Selection, new Listener()
        {
            @Override
            public void handleEvent(Event e)
            {
                // Toggling the checkbox of a manually managed row is vetoed and the box is forced
                // back to checked. Such rows exist only because a parameter exists, so unchecking
                // them must not remove it; the Remove Field button does that instead.
                if (e.detail == SWT.CHECK)
                {
                    TableItem item = (TableItem) e.item;
                    String name = (String) item.getData();
                    if ((fields == null || fields.get(name) == null)
                        && !"FileroID".equals(name)
                        && !"ParentID".equals(name)
                        && !"ArchiveNode".equals(name)
                        && !"ArchiveName".equals(name))
                    {
                        e.detail = SWT.NONE;
                        e.type = SWT.None;
                        e.doit = false;
                        
                        TableItem t = (TableItem) e.item;
                        t.setChecked(true);                
                    }
                }
            }
        });
        ((CheckboxTableViewer) paramList.getColumnViewer())
            .addCheckStateListener(new ICheckStateListener()
            {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event)
                {
                    // An attribute row adds a parameter built from the attribute when checked and
                    // removes it when unchecked. A common property row does the same with the
                    // wizard's special parameter. Other rows are ignored here.
                    String name = (String) event.getElement();
                    if (fields != null && fields.get(name) != null)
                    {
                        Attribute field = fields.get(name);
                        if (event.getChecked())
                            getData().addParameter(
                                getECWizard().createFieldParameter(field), accessType);
                        else
                            getData().removeParameter(name, accessType);
                    }
                    else if ("FileroID".equals(name)
                        || "ParentID".equals(name)
                        || "ArchiveNode".equals(name)
                        || "ArchiveName".equals(name))
                    {
                        if (event.getChecked())
                            getData()
                                .addParameter(
                                    getECWizard().createSpecialParameter(name, accessType),
                                    accessType);
                        else
                            getData().removeParameter(name, accessType);
                    }
                }
            });

        paramList.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Remove Field is enabled only for a selected row that has a parameter and is
                // neither an attribute nor a common property. An empty selection yields null and
                // leaves the button as it was.
                String name = (String) ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (name != null)
                {
                    if (getData().getParameter(name, accessType) != null
                        && (fields == null || fields.get(name) == null)
                        && !"FileroID".equals(name)
                        && !"ParentID".equals(name)
                        && !"ArchiveNode".equals(name)
                        && !"ArchiveName".equals(name))
                    {
                        // allow removal
                        btnRemoveParameter.setEnabled(true);
                    }
                    else
                    {
                        btnRemoveParameter.setEnabled(false);
                    }
                }
            }
        });

        btnAddParameter = new Button(grpParameters, SWT.NONE);
        btnAddParameter.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
        btnAddParameter.setText("Add Field");
        btnAddParameter.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Picks the first unused name of the form newParamN, starting at 1. If newParam1
                // and newParam2 exist, the loop ends with p = 3 and the name newParam3.
                String newParamName;
                int p = 0;
                do
                {
                    p++;
                    newParamName = "newParam" + p;
                }
                while (getData().getParameter(newParamName, accessType) != null);

                // The new parameter is a non-optional STRING. Adding it fires a change
                // notification that refreshes the table, so the row appears.
                ProcessModelParameter newParam = getECWizard().createParam(newParamName,
                    "mapped to a field of a FILERO class", AdeptDataType.STRING, null, null, false, null, null, null);

                getData().addParameter(newParam, accessType);
            }
        });

        btnRemoveParameter = new Button(grpParameters, SWT.NONE);
        btnRemoveParameter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnRemoveParameter.setText("Remove Field");
        btnRemoveParameter.setEnabled(false);
        btnRemoveParameter.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Checks again that the selected row still has a parameter and no backing
                // attribute before removing it, then disables the button until a new selection
                // enables it.
                String name = (String) ((IStructuredSelection) paramList.getColumnViewer()
                    .getSelection()).getFirstElement();
                if (name != null && getData().getParameter(name, accessType) != null
                    && (fields == null || fields.get(name) == null))
                {
                    getData().removeParameter(name, accessType);
                    btnRemoveParameter.setEnabled(false);
                }
            }
        });

        // Runs only after every widget and listener exists, since loading data touches all of
        // them.
        refresh();
    }

    /**
     * Loads the class named in the ClassName configuration entry into fields and rebuilds the
     * rows. It is a no-op unless the class text changed since the last load.
     */
    private void loadClass()
    {
        if (!classConstantDirty)
            return;
        // The flag is cleared before loading, so a failed load is not retried on the next focus
        // loss unless the text is edited again.
        classConstantDirty = false;

        String className = getData().getConfiguration().getString(
            "ClassName");
        // There are four outcomes. A found class fills fields, clears the warning and disables Add
        // Field. A missing class sets fields to null with a warning. A load error keeps the
        // previous fields with a warning. A missing or empty name also sets fields to null with a
        // warning.
        if (className != null && className.length() > 0)
        {
            try
            {
                FileroClass classDef = getECWizard().getFileroClass(className);
                if (classDef != null)
                {
                    // A fresh map replaces the old one; if two attributes share a name, the later
                    // one wins.
                    fields = new HashMap<String, FileroClass.Attribute>();
                    for (Attribute a : classDef.getAttributes())
                    {
                        fields.put(a.getName(), a);
                    }

                    paramList.getColumnViewer().refresh();
                    paramList.getColumnControl().layout();

                    removeMessage("Parameters");
                    // With a known class, parameters come from checking attribute rows, so manual
                    // additions are switched off.
                    btnAddParameter.setEnabled(false);
                }
                else
                {
                    String msg = "The Class '%s' was not found in FILERO. You may manually create and remove parameters for fields.";
                    msg = String.format(msg, className);

                    addMessage("Parameters", IMessageProvider.WARNING, msg);

                    fields = null;
                    paramList.getColumnViewer().refresh();
                    paramList.getColumnControl().layout();

                    btnAddParameter.setEnabled(true);
                }
            }
            catch (Exception e)
            {
                String msg = "The Class '%s' could not be retrieved from FILERO. You may manually create and remove parameters for fields.";
                msg = String.format(msg, className);

                addMessage("Parameters", IMessageProvider.WARNING, msg);

                // Unlike the other fallback branches, fields and the table are left as they were,
                // but manual parameters become allowed.
                btnAddParameter.setEnabled(true);
            }
        }
        else
        {
            String msg = "No FILERO Class has beed specified. The table is only showing currently defined input paramters.";
            addMessage("Parameters", IMessageProvider.WARNING, msg);

            fields = null;
            paramList.getColumnViewer().refresh();
            paramList.getColumnControl().layout();

            btnAddParameter.setEnabled(true);
        }
        // Runs on every path past the dirty guard, so check and gray states always match the rows
        // just produced.
        updateClassParameters();
    }

    /**
     * Sets each row's check and gray state. A row is checked when a parameter of that name exists,
     * and grayed when it has no backing attribute, except for the four common properties. For
     * example, a manual newParam1 is checked and grayed, and a FileroID row without a parameter is
     * unchecked and not grayed.
     */
    private void updateClassParameters()
    {
        // Asks the content provider for the rows directly; passing null is fine because the
        // provider ignores its input.
        Object[] names = ((IStructuredContentProvider) paramList.getColumnViewer()
            .getContentProvider()).getElements(null);
        for (Object name : names)
        {
            ProcessModelParameter param = getData().getParameter((String) name, accessType);
            Attribute field = fields != null ? fields.get(name) : null;
            ((CheckboxTableViewer) paramList.getColumnViewer()).setChecked(name, param != null);
            boolean grayed = field == null;
            if ("FileroID".equals(name)
                || "ParentID".equals(name)
                || "ArchiveNode".equals(name)
                || "ArchiveName".equals(name))
            {
                grayed = false;
            }
            ((CheckboxTableViewer) paramList.getColumnViewer()).setGrayed(name, grayed);
        }
    }

    /**
     * The page is only built by FILEROGetRecordPage's constructor with a FILEROWizard, so the cast
     * holds.
     */
    @Override
    protected FILEROWizard getECWizard()
    {
        return (FILEROWizard) super.getECWizard();
    }

    /**
     * Restores the widgets from the configuration and parameters, then lets loadClass rebuild the
     * class rows.
     */
    @Override
    protected void loadData()
    {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        // Refreshing first makes the table contain the current rows before their check states are
        // set.
        paramList.getColumnViewer().refresh();
        updateClassParameters();

        // The ID source is checked in a fixed precedence: constant FileroID, then FileroID
        // parameter, then constant SearchExpression, then SearchExpression parameter. The first
        // hit wins. With none, no radio is selected and updatePageComplete reports the missing
        // source.
        boolean done = false;

        String fileroId = conf.getString("FileroID");
        if (fileroId != null)
        {
        	btnUseSearch.setSelection(false);
            recordGroup.select(btnRecordConstant);
            txtRecordConstant.setText(fileroId);
            done = true;
        }

        if (!done)
        {
            ProcessModelParameter fileroIdParam = getData().getParameter(
                "FileroID", READ);
            if (fileroIdParam != null)
            {
            	btnUseSearch.setSelection(false);
                recordGroup.select(btnRecordParameter);
                done = true;
            }
        }
        
        if (!done)
        {
	        String searchExp = conf.getString("SearchExpression");
	    	if (searchExp != null)
	    	{
	    		btnUseSearch.setSelection(true);
	    		recordGroup.select(btnRecordConstant);
	    		txtRecordConstant.setText(searchExp);
	    		done = true;
	    	}
        }
        
        if (!done)
        {
        	ProcessModelParameter searchExpParam = getData().getParameter("SearchExpression", READ);
        	if (searchExpParam != null)
        	{
        		btnUseSearch.setSelection(true);
        		recordGroup.select(btnRecordParameter);
        		done = true;
        	}
        }
        
        // Setting the text marks the class as changed, so the following loadClass reloads it.
        String className = conf.getString("ClassName");
        if (className != null)
            txtClassConstant.setText(className);

        loadClass();
    }

    /**
     * Stores exactly one ID source. With search checked, FileroID is cleared from both the
     * configuration and the parameters, and SearchExpression is stored as a STRING parameter or as
     * constant text. Without search, the same happens the other way round, with FileroID as an
     * INTEGER parameter. If neither radio is selected, only the other source is cleared.
     */
    @Override
    protected void saveData()
    {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        if (btnUseSearch.getSelection())
        {
	    	// enforce that only one is set -> FileroID
	        conf.remove("FileroID");
	    	if (getData()
	            .getParameter("FileroID", READ) != null)
	        {
	            getData().removeParameter("FileroID", READ);
	        }	
	    	
	    	if (btnRecordParameter.getSelection())
	        {            
	            conf.remove("SearchExpression");
	
	            ProcessModelParameter param = getECWizard().createParam(
	                "SearchExpression", null, AdeptDataType.STRING, null, null, false, null, null, null);
	
	            ProcessModelParameter oldParam = getData().getParameter(
	                "SearchExpression", READ);
	
	            // Replacing an existing parameter instead of adding a second one keeps a single
	            // SearchExpression parameter.
	            if (oldParam == null)
	                getData().addParameter(param, READ);
	            else
	                getData().changeParameter(oldParam, param, READ);
	        }
	        else if (btnRecordConstant.getSelection())
	        {
	            // remove param if set
	            if (getData().getParameter("SearchExpression", READ) != null)
	            {
	                getData().removeParameter("SearchExpression", READ);
	            }
	            
	            conf.setString("SearchExpression",
	            			   txtRecordConstant.getText());	
	        }        
        }
        else
        {
	    	// enforce that only one is set -> SearchExpression
	        conf.remove("SearchExpression");
	    	if (getData()
	            .getParameter("SearchExpression", READ) != null)
	        {
	            getData().removeParameter("SearchExpression", READ);
	        }	
	    	
	    	if (btnRecordParameter.getSelection())
	        {            
	            conf.remove("FileroID");
	
	            ProcessModelParameter param = getECWizard().createParam(
	                "FileroID", null, AdeptDataType.INTEGER, null, null, false, null, null, null);
	
	            ProcessModelParameter oldParam = getData().getParameter(
	                "FileroID", READ);
	
	            // Same add-or-replace step as for SearchExpression, so only one FileroID parameter
	            // ever exists.
	            if (oldParam == null)
	                getData().addParameter(param, READ);
	            else
	                getData().changeParameter(oldParam, param, READ);
	        }
	        else if (btnRecordConstant.getSelection())
	        {
	            // remove param if set
	            if (getData().getParameter("FileroID", READ) != null)
	            {
	                getData().removeParameter("FileroID", READ);
	            }
	            
	            conf.setString("FileroID",
	            			   txtRecordConstant.getText());	
	        }
        }
        
        // The class name is always kept as a configuration value, so a ClassName parameter is
        // dropped. Even an empty text is written.
        if (getData().getParameter("ClassName", READ) != null)
        {
            getData().removeParameter("ClassName", READ);
        }

        conf.setString("ClassName",
            txtClassConstant.getText());
    }

    /**
     * Errors are keyed by IDSource and Parent so each can be replaced or cleared separately. The
     * wording of the missing-source message depends on whether the Operation entry is getRecord.
     */
    @Override
    protected void updatePageComplete()
    {
        boolean complete = true;

        if (btnRecordParameter.getSelection() || btnRecordConstant.getSelection())
        {
            removeMessage("IDSource");
        }
        else
        {
            String operation = getData().getConfiguration().getString("Operation");
            String msg;
            if ("getRecord".equals(operation))
            	msg = "Please specify the FILERO record that should be retrieved.";
            else
            	msg = "Please specify the FILERO record that should be updated.";
            
            addMessage("IDSource", IMessageProvider.ERROR, msg);
            complete = false;
        }

        // Cleared on each call, so a corrected value drops the earlier error before validation
        // runs again.
        removeMessage("Parent");
        if (btnRecordConstant.getSelection())
        {
        	// A constant ID must parse as a long, so "12a" and an empty text both fail. A constant
        	// search expression only has to be non-empty.
        	if (!btnUseSearch.getSelection())
        	{
            	try
            	{
            		Long.parseLong(txtRecordConstant.getText());
            	}
            	catch (NumberFormatException e)
            	{
            		String msg = "The specified value is not a valid FILERO ID." +
            						" If it is a Search Expression please tick the appropriate check box.";
            		addMessage("Parent", IMessageProvider.ERROR, msg);
            		complete = false;
            	}
        	}
        	else
        	{
        		if (txtRecordConstant.getText().length() == 0)
        		{
        			String msg = "Please enter a search expression.";
        			addMessage("Parent", IMessageProvider.ERROR, msg);
        			complete = false;
        		}
        	}
        }
        
        setPageComplete(complete);
    }

    /**
     * Any added, removed or changed read or write parameter refreshes the page; other change types
     * are ignored.
     */
    @Override
    public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject)
    {
        switch (type)
        {
            case READ_PARAMETER_ADDED:
            case READ_PARAMETER_REMOVED:
            case READ_PARAMETER_CHANGED:
            case WRITE_PARAMETER_ADDED:
            case WRITE_PARAMETER_REMOVED:
            case WRITE_PARAMETER_CHANGED:
                refresh();
                break;
            default:
                break;
        }
    }
}
