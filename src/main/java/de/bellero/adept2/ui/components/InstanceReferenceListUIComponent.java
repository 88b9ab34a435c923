/*
 * Shows process instances in a filtered table, one row per InstanceReference, with fourteen
 * columns, each registered under a COL_ identifier with its own label provider. Quick search goes
 * through InstanceQuickSearchProvider, which wraps the typed text in asterisks and ORs LIKE
 * comparisons over seven instance and agent attributes. The finish time column alone looks the
 * instance status up through the administration service. It caches each answer by instance id in
 * statusCache, which is shared across rows and emptied only by listCleared, which then refreshes
 * the viewer.
 */
package de.bellero.adept2.ui.components;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.StringTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * This UI component displays {@link InstanceReference}s.
 */
public class InstanceReferenceListUIComponent extends FilteredListUIComponent {

    /** Identifier of instance id column. */
    public static final String COL_ID                 = "id";             //$NON-NLS-1$
    /** Identifier of instance log id column. */
    public static final String COL_LOG_ID             = "logId";          //$NON-NLS-1$
    /** Identifier of instance name column. */
    public static final String COL_NAME               = "name";           //$NON-NLS-1$
    /** Identifier of subinstance column. */
    public static final String COL_SUBINSTANCE        = "subInstance";    //$NON-NLS-1$
    /** Identifier of execution status column. */
    public static final String COL_EXECUTION_STATUS   = "executionStatus";//$NON-NLS-1$
    /** Identifier of template id column. */
    public static final String COL_TEMPLATE_ID        = "templateId";     //$NON-NLS-1$
    /** Identifier of template name column. */
    public static final String COL_TEMPLATE_NAME      = "templateName";   //$NON-NLS-1$
    /** Identifier of process type column. */
    public static final String COL_PROCESS_TYPE       = "processType";    //$NON-NLS-1$
    /** Identifier of template version column. */
    public static final String COL_TEMPLATE_VERSION   = "templateVersion";//$NON-NLS-1$
    /** Identifier of creation time column. */
    public static final String COL_CREATION_TIME      = "creationTime";   //$NON-NLS-1$
    /** Identifier of finish time column. */
    public static final String COL_FINISH_TIME        = "finishTime";     //$NON-NLS-1$
    /** Identifier of initiator column. */
    public static final String COL_INITIATOR          = "initiator";      //$NON-NLS-1$
    /** Identifier of supervisor column. */
    public static final String COL_SUPERVISOR         = "supervisor";     //$NON-NLS-1$
    /** Identifier of parent instance id column. */
    public static final String COL_PARENT_ID          = "parentId";       //$NON-NLS-1$

    /** String to display if a process referenced by an {@link InstanceReference} was not yet finished. */
    public static final String NOT_FINISHED_DEFAULT   = ""; //$NON-NLS-1$

    /**
     * The attribute list is resolved once in the constructor and reused for every search string.
     */
    protected static class InstanceQuickSearchProvider implements FilterProvider {
        private final FilterFactory  filterFac;
        private List<Attribute>      attributes;

        public InstanceQuickSearchProvider() {
            this.attributes = new ArrayList<>();

            // The filter factory is taken from the administration service at construction, so the
            // Activator's services must be available when the component is created.
            this.filterFac = Activator.getDefault().getAdministrationService().getFilterFactory();

            // retrieve all filter attributes for the InstanceReference class
            AttributeFactory af = filterFac.createAttributeFactory(InstanceReference.class);
            // The first three attributes are read directly from InstanceReference: its ID, log ID
            // and name.
            this.attributes.add(af.selectAttribute("getID")); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getLogID")); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getName")); //$NON-NLS-1$
            // goDownAndCast moves the factory into the supervisor agent, typed as QualifiedAgent,
            // so the next two selections address that agent's user name and org position. goUp
            // returns to InstanceReference before the same is done for the initiator.
            af.goDownAndCast("getSupervisorAgent", QualifiedAgent.class); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getAgentUserName")); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getOrgPositionName")); //$NON-NLS-1$
            af.goUp();
            af.goDownAndCast("getInitiatorAgent", QualifiedAgent.class); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getAgentUserName")); //$NON-NLS-1$
            this.attributes.add(af.selectAttribute("getOrgPositionName")); //$NON-NLS-1$
            af.goUp();
        }

        @Override
        public ViewerFilter getFilter(String searchString, String searchKey) {
            // The pattern is the search text between two asterisks. Typing 4711 gives *4711*, and
            // an empty search gives **.
            StringBuilder filter = new StringBuilder("*"); //$NON-NLS-1$
            filter.append(searchString);
            filter.append("*"); //$NON-NLS-1$

            // create filters for all relevant InstanceReference properties for the quick search
            List<Filter> filters = new ArrayList<>();
            // One LIKE comparison per attribute, all with the same pattern, gives seven filters.
            for (Attribute a : this.attributes) {
                filters.add(filterFac.createComparisonFilter(a, ComparisonOperator.LIKE, filter.toString()));
            }

            // combine all filters in an OR filter
            Filter searchFilter = filterFac.createOrFilter(filters.toArray(new Filter[filters.size()]));
            // The seven comparisons are joined with createOrFilter, and AdeptFilterWrapper adapts
            // the result to the ViewerFilter the list component expects.
            return new AdeptFilterWrapper(searchFilter);
        }
    }

    /**
     * Shared by the creation and finish time columns, so both print year-month-day
     * hour:minute:second in the JVM's default time zone.
     */
    final DateFormat                       dateFormat    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");                             //$NON-NLS-1$
    /**
     * Instance status per instance id, filled lazily by the finish time column and always accessed
     * under its own lock. Entries stay until listCleared, so a status fetched once is reused on
     * later repaints even if the instance has changed since.
     */
    final Map<UUID, InstanceStatus>        statusCache   = new HashMap<>();

    /**
     * Creates a {@link InstanceReferenceListUIComponent}. This component displays {@link InstanceReference}s.
     * 
     * @param parent
     *            parent composite
     * @param style
     *            the style flags to apply given SWT constants in composition
     */
    public InstanceReferenceListUIComponent(Composite parent, int style) {
        // SWT.FULL_SELECTION is always added to the caller's style, and each component gets its
        // own quick-search provider.
        super(parent, style | SWT.FULL_SELECTION, new InstanceQuickSearchProvider());
        setDefaultColumnComparator(new LabelColumnComparator());

        initDefaultToolTipSupport();
    }

    @Override
    protected void registerColumns() {

        // id
        registerColumn(COL_ID, "ID", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    // Every label provider casts the element to InstanceReference, so the viewer
                    // input must contain only InstanceReference objects.
                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getID().toString();
                    };
                }, null);

        // logId
        registerColumn(COL_LOG_ID, "Log ID", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getLogID().toString();
                    };
                }, null);

        // name
        registerColumn(COL_NAME, "Name", SWT.NONE, new ColumnData(1.0F), new ColumnLabelProvider() { //$NON-NLS-1$

                    // Name and template name are the only columns built with ColumnData(1.0F); all
                    // others use the no-argument ColumnData.
                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getName();
                    };
                }, null);

        // subInstance
        registerColumn(COL_SUBINSTANCE, "Subinstance", SWT.CENTER, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;

                        // A row counts as a subinstance exactly when it has a parent instance ID,
                        // the same value shown in the parent ID column.
                        boolean subinstance = (instance.getParentInstanceID() != null);
                        return subinstance ? "yes" : "no"; //$NON-NLS-1$ //$NON-NLS-2$
                    };
                }, null);

        // executionStatus
        registerColumn(COL_EXECUTION_STATUS, "Execution Status", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        // Uses the readableName of the status held in the reference itself, unlike
                        // the finish time column, which queries the instance manager.
                        return instance.getExecutionStatus().readableName;
                    };
                }, null);

        // templateId
        registerColumn(COL_TEMPLATE_ID, "Template ID", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getTemplate().getID().toString();
                    };
                }, null);

        // templateName
        registerColumn(COL_TEMPLATE_NAME, "Template Name", SWT.NONE, new ColumnData(1.0F), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getTemplate().getName();
                    };
                }, null);

        // processType
        registerColumn(COL_PROCESS_TYPE, "Process Type", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        TemplateReference template = instance.getTemplate();
                        String processType = template.getProcessType();
                        if (!StringTools.hasValue(processType)) {
                            processType = "<none>"; //$NON-NLS-1$
                        }
                        return processType;
                    };
                }, null);

        // templateVersion
        registerColumn(COL_TEMPLATE_VERSION, "Template Version", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        TemplateReference template = instance.getTemplate();
                        // A null template version is shown as an empty string.
                        return Optional.ofNullable(template.getVersion()).orElse(""); //$NON-NLS-1$
                    };
                }, null);

        // creationTime
        registerColumn(COL_CREATION_TIME, "Creation Time", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        // The creation time is taken as milliseconds since the epoch, which is
                        // what the Date constructor expects.
                        return dateFormat.format(new Date(instance.getCreationTime()));
                    };
                }, null);

        // finishTime
        registerColumn(COL_FINISH_TIME, "Finish Time", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;

                        UUID id = instance.getID();
                        InstanceStatus status;
                        // The lock covers both the cache lookup and the status query, so
                        // concurrent calls for the same id query at most once. The process manager
                        // is chosen per instance id, and the query uses the administration
                        // service's session token.
                        synchronized (statusCache) {
                            if (statusCache.containsKey(id)) {
                                status = statusCache.get(id);
                            } else {
                                AdministrationService as = Activator.getDefault().getAdministrationService();
                                InstanceManager im = as.getProcessManager(id).getInstanceManager();
                                status = im.getInstanceStatus(as.getSessionToken(), id);
                                // Whatever status comes back is stored, and later calls for this
                                // id take it from the cache until listCleared runs.
                                statusCache.put(id, status);
                            }
                        }

                        long executionStatusDate = status.getExecutionStatusDate();
                        ProcessConstants.InstanceExecutionStatus executionStatus = status.getExecutionStatus();

                        // print date only for finished/aborted instances
                        if ((ProcessConstants.InstanceExecutionStatus.IE_FINISHED == executionStatus)
                                || (ProcessConstants.InstanceExecutionStatus.IE_ABORTED == executionStatus)
                                || (ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED == executionStatus)) {
                            // A date is printed only for finished, aborted or softly aborted
                            // instances with a positive status date. A running instance or a
                            // status date of 0 both fall through to NOT_FINISHED_DEFAULT, the
                            // empty string.
                            if (executionStatusDate > 0) {
                                return dateFormat.format(new Date(executionStatusDate));
                            }
                        }

                        // different from null -> no additional error handling necessary
                        return NOT_FINISHED_DEFAULT;
                    };
                }, null);

        // initiator
        registerColumn(COL_INITIATOR, "Initiator", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$
                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        final QualifiedAgent agent = instance.getInitiatorAgent();
                        // The cell joins user name and org position with " @ "; user u1 in
                        // position p1 gives u1 @ p1.
                        return agent.getAgentUserName() + " @ " + agent.getOrgPositionName(); //$NON-NLS-1$
                    };

                    // Native tooltips are used, and their text is the agent's toString rather than
                    // the cell text.
                    public boolean useNativeToolTip(Object object) {
                        return true;
                    }

                    public String getToolTipText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getInitiatorAgent().toString();
                    }
                }, null);

        // supervisor
        registerColumn(COL_SUPERVISOR, "Supervisor", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$
                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        final QualifiedAgent agent = instance.getSupervisorAgent();
                        // Same text format and tooltip handling as the initiator column, applied
                        // to the supervisor agent.
                        return agent.getAgentUserName() + " @ " + agent.getOrgPositionName(); //$NON-NLS-1$
                    };

                    public boolean useNativeToolTip(Object object) {
                        return true;
                    }

                    public String getToolTipText(Object element) {
                        InstanceReference instance = (InstanceReference) element;
                        return instance.getSupervisorAgent().toString();
                    }
                }, null);

        // parentId
        registerColumn(COL_PARENT_ID, "Parent Instance ID", SWT.NONE, new ColumnData(), new ColumnLabelProvider() { //$NON-NLS-1$

                    public String getText(Object element) {
                        InstanceReference instance = (InstanceReference) element;

                        final UUID parentInstanceID = instance.getParentInstanceID();
                        // Top-level instances return null here rather than a string.
                        if (parentInstanceID == null) {
                            return null;
                        } else {
                            return parentInstanceID.toString();
                        }
                    };
                }, null);
    }

    /**
     * Empties the status cache before the refresh, so the redraw queries each displayed instance's
     * status anew instead of reusing old entries.
     */
    public void listCleared() {
        synchronized (statusCache) {
            statusCache.clear();
        }
        // Refreshing makes the viewer ask every label provider again, which refills statusCache
        // row by row.
        getColumnViewer().refresh();
    }

}
