/*
 * Builds a wizard page with two table groups, one for input (READ) and one for output (WRITE)
 * parameters, each listing the parameters held in the shared EBPPnPWizardData. Button actions in a
 * ParameterGroup open dialogs and write their results back into that data object, and a change
 * listener registered per group then updates the matching table incrementally, so the data object
 * is the source and the tables follow its events. For a new activity, createControl first fills
 * both lists from the data elements connected to the node, shaping each one through the parameter
 * templates of the activity template. After every edit, checkDecisionOutputParameter requires a
 * decision activity to keep an Integer output parameter, and canFlipToNextPage blocks navigation
 * while any page message is set.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import static de.bellero.adept2.model.globals.ProcessConstants.IDENTIFIER_NOT_SET;
import static de.bellero.adept2.model.globals.ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ParameterMappingEntry;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.columnsort.TableColumnSortManager;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Wizard page for defining the input and output parameters of an activity.
 */
public class ParameterCreationWizardPage extends WizardPage {

    /**
     * Name handed to WizardPage to identify this page within the wizard.
     */
    public static final String PAGE_NAME = "parameters";

    /**
     * Shared wizard state: the parameter lists per access type, their data element mappings, the
     * node being edited and the optional activity template; both groups read from it and write to
     * it.
     */
    protected EBPPnPWizardData data;

    /**
     * Locale-aware ordering used for the default name sort and passed on to every dialog opened
     * from this page.
     */
    protected final Collator collator;

    /**
     * Group for READ access parameters, assigned in createInputParameterGroup; the output group
     * below is assigned in createOutputParameterGroup.
     */
    protected ParameterGroup inputParamGroup;
    protected ParameterGroup outputParamGroup;


    /**
     * Registers the page under PAGE_NAME with the title "Parameters" and no image; no widgets
     * exist until createControl runs.
     */
    public ParameterCreationWizardPage(EBPPnPWizardData data, Collator collator) {
        super(PAGE_NAME, "Parameters", null);
        setDescription("On this page you can define the input and output parameters for the activity.");
        this.data = data;
        this.collator = collator;
    }


    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(composite);

        // The groups are built, and their change listeners registered, before any parameter is
        // taken over below, so the listeners are already in place when those parameters are added.
        createInputParameterGroup(composite);
        createOutputParameterGroup(composite);

        // Only a new activity is pre-filled from the node's connected data elements; an existing
        // one keeps the parameters already in the data object.
        if (!data.isExistingEBP()) {
            takeOverConnectedDataElementsAsParameters(AccessType.READ);
            takeOverConnectedDataElementsAsParameters(AccessType.WRITE);
        }

        setControl(composite);
    }


    protected void createInputParameterGroup(Composite parent) {
        inputParamGroup = new ParameterGroup(AccessType.READ);
        createParameterGroup(inputParamGroup, parent, "Input Parameters");
    }


    protected void createOutputParameterGroup(Composite parent) {
        outputParamGroup = new ParameterGroup(AccessType.WRITE);
        createParameterGroup(outputParamGroup, parent, "Output Parameters");
    }


    /**
     * Builds one group: a multi-select table of the parameters of group.accessType plus four
     * action buttons, and ties the table to the data object. The group's widget fields are filled
     * here, so the ParameterGroup must be created first and passed in. Every button action is
     * followed by checkDecisionOutputParameter, so the page's completion state follows each
     * change.
     */
    protected final void createParameterGroup(final ParameterGroup group, Composite parent, String title) {
        // list parameters
        group.container = new Group(parent, SWT.NONE);
        group.title = title;
        group.container.setText(title);
        // Two columns: the table on the left spanning four rows, and the four buttons stacked on
        // the right.
        GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getSpacing()).applyTo(group.container);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(group.container);

        group.table = new TableViewer(group.container, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        group.table.setContentProvider(new IStructuredContentProvider() {
            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

            @Override
            public void dispose() { }

            @Override
            public Object[] getElements(Object inputElement) {
                // The current list is read from the data object whenever the viewer asks for
                // elements, rather than from the input element.
                return data.getParameters(group.accessType).toArray();
            }
        });

        TableColumnSortManager sortManager = new TableColumnSortManager(group.table);
        // Without a column sort, rows are ordered by parameter name using the collator.
        sortManager.setDefaultViewerComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                ProcessModelParameter p1 = (ProcessModelParameter) e1, p2 = (ProcessModelParameter) e2;
                return collator.compare(p1.getName(), p2.getName());
            }
        });
        sortManager.setDefaultColumnComparator(new LabelColumnComparator());

        GridDataFactory.fillDefaults().grab(true, true).span(1, 4).applyTo(group.table.getTable());

        TableColumnLayout tableLayout = new TableColumnLayout();
        group.table.getTable().setLayout(tableLayout);

        // name column
        group.nameColumn = new TableViewerColumn(group.table, SWT.NONE);
        group.nameColumn.getColumn().setText("Name");
        group.nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return param.getName();
            }
        });
        tableLayout.setColumnData(group.nameColumn.getColumn(), new ColumnData(0.0f, 200));
        sortManager.addColumn(group.nameColumn.getColumn());

        // description column
        group.descriptionColumn = new TableViewerColumn(group.table, SWT.NONE);
        group.descriptionColumn.getColumn().setText("Description");
        group.descriptionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return param.getDescription();
            }
        });
        tableLayout.setColumnData(group.descriptionColumn.getColumn(), new ColumnData(1, 1.0f));
        sortManager.addColumn(group.descriptionColumn.getColumn());

        // data type column
        group.dataTypeColumn = new TableViewerColumn(group.table, SWT.CENTER);
        group.dataTypeColumn.getColumn().setText("Data Type");
        group.dataTypeColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return CommonTools.getTypeAsString(param.getDataType(), param.getUDTName());
            }
        });
        sortManager.addColumn(group.dataTypeColumn.getColumn());

        // optional column
        group.optionalColumn = new TableViewerColumn(group.table, SWT.CENTER);
        group.optionalColumn.getColumn().setText("Optional");
        group.optionalColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return param.isOptional() ? "yes" : "no";
            }
        });
        sortManager.addColumn(group.optionalColumn.getColumn());

        // virtual column
        group.virtualColumn = new TableViewerColumn(group.table, SWT.CENTER);
        group.virtualColumn.getColumn().setText("Virtual");
        group.virtualColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return param.isVirtual() ? "yes" : "no";
            }
        });
        sortManager.addColumn(group.virtualColumn.getColumn());

        // Rows start sorted by the name column.
        sortManager.setSortColumn(group.nameColumn.getColumn(), true);

        group.table.getTable().setHeaderVisible(true);
        // Setting the input fills the table through the content provider; the title count is then
        // taken from the resulting item count.
        group.table.setInput(data);
        group.updateTitle();
        // Keeps the table in step with the data object without a full refresh. Each group receives
        // every event but reacts only to the three event types of its own access type. For ADDED
        // and REMOVED the affected object is the parameter itself; for CHANGED it is a two-element
        // array of old and new parameter. After each update the table is laid out again and the
        // count in the title is recomputed.
        data.addChangeListener(new PnPWizardChangeListener() {
            @Override
            public void changeNotify(PnPWizardChangeType type, Object affectedObject) {
                if (group.accessType == AccessType.READ) {
                    switch (type) {
                    case READ_PARAMETER_ADDED:
                        group.table.add(affectedObject);
                        group.table.setSelection(new StructuredSelection(affectedObject), true /* reveal */);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    case READ_PARAMETER_REMOVED:
                        group.table.remove(affectedObject);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    case READ_PARAMETER_CHANGED:
                        // A change is shown as removing the old parameter object and adding the
                        // new one, because the event carries them as separate objects.
                        group.table.remove(((ProcessModelParameter[]) affectedObject)[0]);
                        group.table.add(((ProcessModelParameter[]) affectedObject)[1]);
                        // The new parameter is selected and scrolled into view.
                        group.table.setSelection(new StructuredSelection(((Object[]) affectedObject)[1]), true /* reveal */);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    default:
                        break;
                    }
                } else if (group.accessType == AccessType.WRITE) {
                    switch (type) {
                    case WRITE_PARAMETER_ADDED:
                        group.table.add(affectedObject);
                        group.table.setSelection(new StructuredSelection(affectedObject), true /* reveal */);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    case WRITE_PARAMETER_REMOVED:
                        group.table.remove(affectedObject);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    case WRITE_PARAMETER_CHANGED:
                        group.table.remove(((ProcessModelParameter[]) affectedObject)[0]);
                        group.table.add(((ProcessModelParameter[]) affectedObject)[1]);
                        group.table.setSelection(new StructuredSelection(((Object[]) affectedObject)[1]), true /* reveal */);
                        group.table.getTable().layout();
                        group.updateTitle();
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        // buttons
        group.addButton = new Button(group.container, SWT.NONE);
        group.addButton.setText("Add Parameter...");
        GridDataFactory.fillDefaults().applyTo(group.addButton);
        group.addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Adds one parameter through the configuration dialog, based on a picked parameter
                // template when templates exist.
                group.addParameterClicked();
                checkDecisionOutputParameter();
            }
        });

        group.addForDataElementButton = new Button(group.container, SWT.NONE);
        // Creates parameters directly from unmapped data elements of the node and maps each new
        // parameter to its element.
        group.addForDataElementButton.setText("Add Parameter for...");
        group.addForDataElementButton.setToolTipText("Add Parameter for Data Element...");
        GridDataFactory.fillDefaults().applyTo(group.addForDataElementButton);
        group.addForDataElementButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                group.addParameterForDataElementClicked();
                checkDecisionOutputParameter();
            }
        });

        group.editButton = new Button(group.container, SWT.NONE);
        group.editButton.setText("Edit Parameter...");
        GridDataFactory.fillDefaults().applyTo(group.editButton);
        group.editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                group.editParameterClicked();
                checkDecisionOutputParameter();
            }
        });

        group.removeButton = new Button(group.container, SWT.NONE);
        group.removeButton.setText("Remove Parameter");
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(group.removeButton);
        group.removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                group.removeParameterClicked();
                checkDecisionOutputParameter();
            }
        });

        // Edit and remove follow whether the selection event carries an item.
        group.table.getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean enable = e.item != null;
                group.editButton.setEnabled(enable);
                group.removeButton.setEnabled(enable);
            }
        });

        group.table.getTable().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double click edits only while the edit button is enabled, that is after a row
                // has been selected.
                if (group.editButton.isEnabled()) {
                    group.editParameterClicked();
                    checkDecisionOutputParameter();
                }
            }
        });

        // Nothing is selected at first, so edit and remove start disabled.
        group.editButton.setEnabled(false);
        group.removeButton.setEnabled(false);
    }


    /**
     * Validates decision activities. An activity counts as one when the wizard edits an existing
     * DecisionActivity, or when the activity template's user attribute "decision" equals "true".
     * Such an activity needs at least one WRITE parameter of data type INTEGER: without one the
     * page shows an error and is incomplete, with one the message is cleared and the page is
     * complete. For any other activity nothing is changed, so messages and completion set
     * elsewhere stay as they are.
     */
    void checkDecisionOutputParameter() {
        String decisionUA = null;
        if (data.getActivityTemplate() != null) {
            decisionUA = data.getActivityTemplate().getUserAttributeValue("decision");
        }
        if ((data.isExistingEBP() && data.getOriginalEBP() instanceof DecisionActivity) ||
                (data.getActivityTemplate() != null && decisionUA != null && decisionUA.equals("true"))) {
            // An empty output list fails at once; otherwise the loop looks for a single Integer
            // parameter. Example: outputs whose types are all other than Integer fail, while one
            // Integer output among them passes.
            boolean noDecisionParamLeft = data.getParameters(AccessType.WRITE).isEmpty();
            if (!noDecisionParamLeft) {
                noDecisionParamLeft = true;
                for (ProcessModelParameter param : data.getParameters(AccessType.WRITE)) {
                    if(param.getDataType().equals(AdeptDataType.INTEGER)) {
                        noDecisionParamLeft = false;
                        break;
                    }
                }
            }
            if(noDecisionParamLeft) {
                // The error message also makes canFlipToNextPage refuse, since it rejects any set
                // message.
                setMessage("The XOR-Activity needs an output parameter of type Integer", IMessageProvider.ERROR);
                setPageComplete(false);
            } else {
                setMessage(null);
                setPageComplete(true);
            }
        }
    }


    /**
     * Take over all data elements connected to the current node with the given access type as parameters
     * (created via {@link #createDefaultParameterFor(AccessType, boolean, DataElement)}). The optionality of
     * the data edge is passed on. Parameters whose name already exists are not added again.
     *
     * @param accessType The access type of the data edges to take over.
     * @see #createDefaultParameterFor(AccessType, boolean, DataElement)
     * @throws AssertionError Thrown if neither a process template nor a process instance is available or the
     *             access type is unknown.
     */
    private void takeOverConnectedDataElementsAsParameters(AccessType accessType) {
        // The process template is used directly when present, otherwise the template of the
        // running process instance.
        Template template = null;
        if (data.getNodeData().getProcessTemplate() != null) {
            template = data.getNodeData().getProcessTemplate();
        } else if (data.getNodeData().getProcessInstance() != null) {
            template = data.getNodeData().getProcessInstance().getTemplate();
        } else {
            throw new AssertionError("Unreachable code");
        }
        Node node = data.getNodeData().getNode();
        switch (accessType) {
        case READ:
        case WRITE:
            // Each data element with an edge of this access type to the node becomes a parameter;
            // the edge's optional flag sets the parameter's starting optionality.
            for (int dataElementID : template.getDataElementsForNode(node.getID(), new AccessType[] {accessType})) {
                DataElement dataElement = template.getDataElement(dataElementID);
                boolean accessOptional = template.getDataEdge(node.getID(), dataElementID, accessType).isOptional();
                ProcessModelParameter param = createDefaultParameterFor(accessType, accessOptional, dataElement);
                // The check uses the final parameter name, which a parameter template may have
                // replaced, so two elements that end up with the same name yield only the first
                // parameter.
                if (data.getParameter(param.getName(), accessType) == null) {
                    data.addParameter(param, accessType);
                }
            }
            break;
        // System edges are not turned into parameters.
        case SYSTEM_READ:
        case SYSTEM_WRITE:
            break;
        default:
            throw new AssertionError("An unknown access type was found!");
        }
    }


    /**
     * Create a default parameter for a new parameter of the given data element.
     *
     * Try to match a parameter template with the parameter to be taken over (starting
     * with the most specific to the most generic default parameter template). Name and
     * description of a found template are applied; if the template fits, "isFailure",
     * the default value and the configuration are merged into the new parameter settings.
     * Otherwise the settings of the data element are used.<br/>
     * <br/>
     * A template that defines the parameter to be mandatory does not fit an optional edge;
     * a template that defines the parameter to be optional makes the parameter optional.
     * The matching will only take place if the parameter template does not specify a
     * different data type, UDT name, identifier or virtual setting (if the setting is not null).
     *
     * @param accessType The access type (read or write).
     * @param accessOptional Whether the data edge is optional.
     * @param dataElement The data element to be taken over.
     * @return The created parameter.
     */
    ProcessModelParameter createDefaultParameterFor(AccessType accessType, boolean accessOptional, DataElement dataElement) {
        // Starts from the data element's own settings; the template loop below may override them.
        String newParameterName = dataElement.getName();
        String description = dataElement.getDescription();
        AdeptDataType dataType = dataElement.getDataType();
        String udtName = dataElement.getUDTName();
        // replace an unset identifier ID by the universal identifier ID
        UUID identifierID = dataElement.getIdentifierID().equals(IDENTIFIER_NOT_SET) ?
                UNIVERSAL_IDENTIFIER_ID : dataElement.getIdentifierID();
        // Optionality starts from the data edge and can only be raised to true by a template,
        // never lowered; a template demanding a mandatory parameter is skipped instead.
        boolean isOptional = accessOptional;
        boolean isVirtual = dataElement.isVirtual();
        boolean isFailure = false;
        String defaultValue = null;
        ActivityConfiguration configuration = null;
        PluginDataContainer pluginData = null;
        Map<String, String> userAttributes = null;

        // Without an activity template the parameter keeps the data element's settings and gets no
        // configuration, plugin data or user attributes.
        if (data.getActivityTemplate() != null) {
            Map<String, ATParameterTemplate> paramTemplates = data.getActivityTemplate().getParameterTemplates();
            List<String> templateOrigins = getDefaultParameterTemplateOrigins(accessType, dataType);

            // Templates are tried in the order of getDefaultParameterTemplateOrigins, most
            // specific first; names missing from the map are skipped.
            for (String templateOrigin : templateOrigins) {
                ATParameterTemplate paramTemplate = paramTemplates.get(templateOrigin);
                if (paramTemplate == null) {
                    continue;
                }

                // Name and description are taken before the fit checks, so a template that is
                // skipped afterwards still leaves its name and description, and a later template
                // can overwrite them again.
                if (paramTemplate.getDescription() != null) {
                    description = paramTemplate.getDescription();
                }

                if (paramTemplate.getName() != null) {
                    newParameterName = paramTemplate.getName();
                }

                // A template fits only if each of data type, UDT name and identifier that it sets
                // equals the element's value; unset template fields accept anything. The
                // identifier compared here has already had IDENTIFIER_NOT_SET replaced by
                // UNIVERSAL_IDENTIFIER_ID.
                if (((paramTemplate.getDataType() != null) && (dataType != paramTemplate.getDataType()))
                        || (paramTemplate.getUDTName() != null) && !paramTemplate.getUDTName().equals(udtName)
                        || (paramTemplate.getIdentifierID() != null) && !paramTemplate.getIdentifierID().equals(identifierID)) {
                    continue;
                }

                // Example: an optional edge with a template whose optional flag is false is
                // skipped; a mandatory edge with a template whose optional flag is true becomes an
                // optional parameter.
                if (paramTemplate.isOptional() != null) {
                    if (!paramTemplate.isOptional() && isOptional) {
                        continue;
                    }
                    if (paramTemplate.isOptional()) {
                        isOptional = true;
                    }
                }

                // A template that sets the virtual flag fits only elements with the same flag.
                if (paramTemplate.isVirtual() != null) {
                    if (paramTemplate.isVirtual().booleanValue() != isVirtual) {
                        continue;
                    }
                }

                if (paramTemplate.isFailure() != null) {
                    isFailure = paramTemplate.isFailure();
                }

                if (paramTemplate.getDefaultValue() != null) {
                    defaultValue = paramTemplate.getDefaultValue();
                }

                // The first template that passes every check supplies configuration, plugin data
                // and a user attribute naming the template, and ends the search.
                configuration = new DefaultActivityConfiguration(paramTemplate.getConfiguration());
                pluginData = paramTemplate;
                userAttributes = new HashMap<String, String>();
                userAttributes.put("fromParameterTemplate", paramTemplate.getTemplateName());
                break;
            }
        }

        // The parameter object comes from the process model factory of the plugin's modelling
        // client service.
        ProcessModelParameter param =
            Activator
                .getDefault()
                .getModellingClientService()
                .getProcessModelFactory()
                .createProcessModelParameter(newParameterName, description, dataType, udtName, identifierID,
                    isOptional, isVirtual, isFailure, defaultValue, configuration, pluginData, userAttributes);
        return param;
    }


    /**
     * The parameter templates, which are provided by default and for which
     * some default dialog shall be provided.
     *
     * @param accessType The access type to obtain the templates for.
     * @param dataType The data type to obtain the templates for.
     * @return The List of default parameter templates that shall be provided by default.
     */
    static List<String> getDefaultParameterTemplateOrigins(AccessType accessType, AdeptDataType dataType) {
        // Builds the lookup names from most to least specific. Example for READ and a type t:
        // "Default.Input.t", "Default.Input", "Default.t", "Default", with t written through its
        // toString. Every access type other than READ uses "Output". With a null type all data
        // types are listed, giving 2N+2 names for N types, which then serves as the full set of
        // default names.
        List<String> result = new ArrayList<>(4);
        String accessTypeString = accessType == AccessType.READ ? "Input" : "Output";
        if (dataType == null) {
            for (AdeptDataType temp : AdeptDataType.values()) {
                result.add(String.format("Default.%s.%s", accessTypeString, temp.toString()));
            }
            result.add(String.format("Default.%s", accessTypeString));
            for (AdeptDataType temp : AdeptDataType.values()) {
                result.add(String.format("Default.%s", temp.toString()));
            }
        } else {
            result.add(String.format("Default.%s.%s", accessTypeString, dataType.toString()));
            result.add(String.format("Default.%s", accessTypeString));
            result.add(String.format("Default.%s", dataType.toString()));
        }
        result.add("Default");
        return result;
    }


    /**
     * @return The template contains only "Default*" parameter templates.
     */
    boolean hasOnlyDefaultParameterTemplates(AccessType accessType) {
        // Returns true when every parameter template name appears in the default name list for
        // this access type; an empty template map also returns true. The activity template must
        // not be null.
        List<String> defaultTemplateNames = getDefaultParameterTemplateOrigins(accessType, null);
        Collection<ATParameterTemplate> templates = data.getActivityTemplate().getParameterTemplates().values();
        for (ATParameterTemplate template : templates) {
            if (!defaultTemplateNames.contains(template.getTemplateName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canFlipToNextPage() {
        // Any message, including the Integer-output error, blocks moving on.
        if (getMessage() != null) {
            return false;
        }
        return true;
    }

    /**
     * Holds the widgets and access type of one parameter table and implements its button actions
     * on top of the page's data object; its widget fields are filled by createParameterGroup.
     */
    protected class ParameterGroup {


        /**
         * Fixed per group; selects which parameter list, mapping and change events the group uses.
         */
        protected final AccessType accessType;

        /** The title of the group without the count suffix. */
        protected String title;

        protected Button addButton;
        protected Button addForDataElementButton;
        protected Button editButton;
        protected Button removeButton;

        protected Group container;
        protected TableViewer table;
        protected TableViewerColumn nameColumn;
        protected TableViewerColumn descriptionColumn;
        protected TableViewerColumn dataTypeColumn;
        protected TableViewerColumn optionalColumn;
        protected TableViewerColumn virtualColumn;

        protected Map<String, Object> userData = new HashMap<>();


        public ParameterGroup(AccessType accessType) {
            // A null access type is rejected here through ArgChecks.
            ArgChecks.notNull(accessType, "accessType");
            this.accessType = accessType;
        }


        protected void updateTitle() {
            String title = "%s (%d)";
            // Example: title "Input Parameters" with three rows shows "Input Parameters (3)"; the
            // count is read from the table, so this has to run after the table has changed.
            title = String.format(title, this.title, table.getTable().getItemCount());
            container.setText(title);
        }


        protected final ProcessModelParameter getSelectedParameter() {
            // Returns the first selected parameter, or null when nothing is selected.
            return (ProcessModelParameter) ((StructuredSelection) table.getSelection()).getFirstElement();
        }


        /**
         * The three mutators change only the data object; the table follows through the change
         * listener. Edit and remove are disabled afterwards.
         */
        protected final void addParameter(ProcessModelParameter param) {
            data.addParameter(param, accessType);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
        }


        protected final void editParameter(ProcessModelParameter paramOld, ProcessModelParameter paramNew) {
            data.changeParameter(paramOld, paramNew, accessType);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
        }


        protected final void removeParameter(ProcessModelParameter param) {
            // Removal is by name within this group's access type.
            data.removeParameter(param.getName(), accessType);
            editButton.setEnabled(false);
            removeButton.setEnabled(false);
        }


        protected void addParameterClicked() {
            try {
                // A cancelled template choice throws CancellationException, which ends the action
                // without opening the configuration dialog.
                ATParameterTemplate parameterTemplate = pickParameterTemplate();

                ParameterConfigurationDialog pcd = new DefaultParameterConfigurationDialog(getShell(), data, accessType, collator);
                ProcessModelParameter param = pcd.createParameter(parameterTemplate);
                // A null result means the dialog produced no parameter.
                if (param != null) {
                    addParameter(param);
                }
            } catch (CancellationException ce) {
                // canceled
            }
        }


        protected void addParameterForDataElementClicked() {
            try {
                // Two paths: when every available template is a default one, no template is picked
                // and elements matching any template are offered; otherwise one template is picked
                // first and only elements matching it are offered.
                boolean paramTemplatesAvailable =
                        data.getActivityTemplate() != null && data.getActivityTemplate().getParameterTemplates().size() > 0;
                if (paramTemplatesAvailable && hasOnlyDefaultParameterTemplates(accessType)) {
                    // no template has to be selected, only the data elements
                    Set<DataElement> matchingDataElements = new HashSet<DataElement>();
                    Set<DataElement> dataElements = getNodeTemplate().getDataElements();
                    // Elements already mapped for this access type are left out; the set drops
                    // duplicates when an element matches several templates.
                    for (ATParameterTemplate template : data.getActivityTemplate().getParameterTemplates().values()) {
                        for (DataElement dataElement : dataElements) {
                            if (isMapped(dataElement.getID(), accessType)) {
                                continue; // skip data elements that are already mapped
                            }

                            boolean matches = true;
                            if (template != null) {
                                matches = match(template, dataElement);
                            }
                            if (matches) {
                                matchingDataElements.add(dataElement);
                            }
                        }
                    }

                    if (matchingDataElements.size() == 0) {
                        String msg = "No data elements matching any available parameter template could be found.";
                        MessageDialog.openWarning(getShell(), "No Data Elements found", msg);
                        return;
                    }

                    DataElementSelectionDialogue dia =
                        new DataElementSelectionDialogue(getShell(), matchingDataElements, true, collator);
                    if (dia.open() == Window.OK) {
                        for (DataElement dataElement : dia.getSelectedDataElements()) {
                            // On the default path each parameter is shaped by the template lookup
                            // of createDefaultParameterFor, treating the mapping as mandatory.
                            ProcessModelParameter param = createDefaultParameterFor(accessType, false, dataElement);
                            addParameter(param);
                            // The parameter is added before the mapping to its data element is
                            // recorded.
                            data.changeMapping(param, dataElement, DataMappingType.DATAELEMENT, accessType);
                        }
                    }
                } else {
                    // Null when no templates exist for this access type; then every unmapped
                    // element matches and merge uses the element's settings alone.
                    ATParameterTemplate template = pickParameterTemplate();

                    Set<DataElement> matchingDataElements = new HashSet<DataElement>();
                    for (DataElement dataElement : getNodeTemplate().getDataElements()) {
                        if (isMapped(dataElement.getID(), accessType)) {
                            continue; // skip data elements that are already mapped
                        }

                        boolean matches = true;
                        if (template != null) {
                            matches = match(template, dataElement);
                        }
                        if (matches) {
                            matchingDataElements.add(dataElement);
                        }
                    }

                    if (matchingDataElements.size() == 0) {
                        String msg = "No data elements matching the parameter template could be found.";
                        MessageDialog.openWarning(getShell(), "No Data Elements found", msg);
                        return;
                    }

                    DataElementSelectionDialogue dia =
                        new DataElementSelectionDialogue(getShell(), matchingDataElements, true, collator);
                    if (dia.open() == Window.OK) {
                        for (DataElement dataElement : dia.getSelectedDataElements()) {
                            ProcessModelParameter param = merge(template, dataElement);
                            if (param != null) {
                                addParameter(param);
                                data.changeMapping(param, dataElement, DataMappingType.DATAELEMENT, accessType);
                            }
                        }
                    }
                }
            } catch (CancellationException ce) {
                // canceled
            }
        }


        /**
         * A data type set on the template must equal the element's, and for USERDEFINED a given
         * UDT name must match too. A set virtual flag must equal the element's. A set identifier
         * matches its own value and also any element whose identifier is universal or not set.
         */
        private boolean match(ATParameterTemplate param, DataElement dataElement) {
            if (param.getDataType() != null) {
                if (param.getDataType() != dataElement.getDataType()) {
                    return false;
                }
                if (param.getDataType() == AdeptDataType.USERDEFINED && param.getUDTName() != null) {
                    if (!StringTools.equal(param.getUDTName(), dataElement.getUDTName())) {
                        return false;
                    }
                }
            }
            if ((param.isVirtual() != null) && (param.isVirtual().booleanValue() != dataElement.isVirtual())) {
                return false;
            }
            if (param.getIdentifierID() != null) {
                if (!param.getIdentifierID().equals(dataElement.getIdentifierID())
                        && !dataElement.getIdentifierID().equals(UNIVERSAL_IDENTIFIER_ID)
                        && !dataElement.getIdentifierID().equals(IDENTIFIER_NOT_SET)) {
                    return false;
                }
            }

            return true;
        }


        /**
         * Data type, UDT name, identifier and virtual flag always come from the element, with
         * IDENTIFIER_NOT_SET replaced by UNIVERSAL_IDENTIFIER_ID; name, description, optional and
         * failure come from the template when it sets them. Without a template the description is
         * empty and the parameter is mandatory.
         */
        private ProcessModelParameter merge(ATParameterTemplate template, DataElement dataElement) {
            String name = dataElement.getName();
            String description = "";
            boolean isOptional = false;
            boolean isFailure = false;
            String defaultValue = null;
            ActivityConfiguration configuration = null;
            PluginDataContainer pluginData = null;
            Map<String, String> userAttributes = null;

            if (template != null) {
                if (template.getName() != null) {
                    name = template.getName();
                }
                if (template.getDescription() != null) {
                    description = template.getDescription();
                }
                if (template.isOptional() != null) {
                    isOptional = template.isOptional();
                }
                if (template.isFailure() != null) {
                    isFailure = template.isFailure();
                }
                defaultValue = template.getDefaultValue();
                configuration = new DefaultActivityConfiguration(template.getConfiguration());
                pluginData = template;
                userAttributes = template.getUserAttributes();
                // The template name is recorded under "fromParameterTemplate" in the user
                // attributes.
                userAttributes.put("fromParameterTemplate", template.getTemplateName());
            }

            return Activator.getDefault().getModellingClientService().getProcessModelFactory()
                .createProcessModelParameter(name, description, dataElement.getDataType(), dataElement.getUDTName(),
                    dataElement.getIdentifierID().equals(IDENTIFIER_NOT_SET) ? UNIVERSAL_IDENTIFIER_ID : dataElement
                        .getIdentifierID(), isOptional, dataElement.isVirtual(), isFailure, defaultValue, configuration,
                    pluginData, userAttributes);
        }


        private Template getNodeTemplate() {
            // Same source as in takeOverConnectedDataElementsAsParameters: the process template if
            // set, otherwise the template of the process instance.
            return data.getNodeData().getProcessTemplate() != null ? data.getNodeData().getProcessTemplate()
                    : data.getNodeData().getProcessInstance().getTemplate();
        }


        private boolean isMapped(int dataElementID, AccessType accessType) {
            // True when any mapping entry of the access type points to the element with this ID;
            // entries without an element are ignored.
            for (ParameterMappingEntry entry : data.getParameterMapping(accessType).values()) {
                if (entry.element != null && entry.element.getID() == dataElementID) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Implements the picking process for parameter templates of this group's access type.
         *
         * @return The parameter template or {@code null} if no parameter templates are available.
         * @throws CancellationException Thrown if the user canceled the template selection dialog.
         */
        protected ATParameterTemplate pickParameterTemplate() {
            ATParameterTemplate parameterTemplate = null;
            if (data.getActivityTemplate() != null) {
                List<ATParameterTemplate> templates =
                        new ArrayList<>(data.getActivityTemplate().getParameterTemplates().values());
                // Templates bound to the other access type are dropped; templates without an
                // access type are kept for both groups.
                for (Iterator<ATParameterTemplate> it = templates.iterator(); it.hasNext();) {
                    ATParameterTemplate template = it.next();
                    if (template.getAccessType() != null && template.getAccessType() != accessType) {
                        it.remove();
                    }
                }
                if (templates.size() > 0) {
                    // Example: a single remaining template named "Default.Input" in a READ group
                    // is used directly; a single non-default template still goes through the
                    // dialog.
                    if (templates.size() == 1) {
                        List<String> defaultParameterTemplateOrigins =
                            getDefaultParameterTemplateOrigins(accessType, null);
                        if (defaultParameterTemplateOrigins.contains(templates.get(0).getTemplateName())) {
                            // only a default parameter template available: no dialog will be offered, directly open new parameter dialog
                            parameterTemplate = templates.get(0);
                        }
                    }

                    if (parameterTemplate == null) { // no default parameter template detected
                        ParameterTemplateSelectionDialogue dia =
                            new ParameterTemplateSelectionDialogue(getShell(), templates, data.getActivityTemplate()
                                .getIdentifiers(), collator);
                        if (dia.open() == Window.OK) {
                            parameterTemplate = dia.getSelectedTemplate();
                        } else {
                            // Cancelling aborts the whole calling action, which catches this
                            // exception.
                            throw new CancellationException();
                        }
                    }
                }
            }
            return parameterTemplate;
        }


        protected void editParameterClicked() {
            ProcessModelParameter selected = getSelectedParameter();
            // Nothing happens when no row is selected.
            if (selected != null) {
                ParameterConfigurationDialog pcd = new DefaultParameterConfigurationDialog(getShell(), data, accessType, collator);
                ProcessModelParameter edited = pcd.editParameter(selected);
                // A null result leaves the parameter unchanged; otherwise old and new are passed
                // together so the data object can replace one with the other.
                if (edited != null) {
                    editParameter(selected, edited);
                }
            }
        }


        protected void removeParameterClicked() {
            StructuredSelection selection = ((StructuredSelection) table.getSelection());
            if (selection.getFirstElement() != null) {
                // A single selected parameter is confirmed by name; several are confirmed with one
                // question and then removed one by one.
                if (selection.size() == 1) {
                    String msg = "Remove the parameter '%s'?";
                    ProcessModelParameter selected = getSelectedParameter();
                    msg = String.format(msg, selected.getName());
                    if (MessageDialog.openQuestion(getShell(), "Remove parameter", msg)) {
                        removeParameter(selected);
                    }
                } else {
                    String msg = "Remove all selected parameters?";
                    if (MessageDialog.openQuestion(getShell(), "Remove parameters", msg)) {
                        for (Object selectedObj : selection.toArray()) {
                            ProcessModelParameter param = (ProcessModelParameter) selectedObj;
                            removeParameter(param);
                        }
                    }
                }
            }
        }
    }
}
