package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

/**
 * Collection of keys to be used while reading/writing the worklist configuration
 *
 */
public final class WorklistConfigurationKeys {

    /** Key which retrieves/stores the width of the table columns as heading). */
    public static final String KEY_WIDTH = "WorklistColumnWidth";

    /** Key which retrieves/stores visibility values for table columns containing tableItem */
    public static final String KEY_VISIBILITY = "WorklistColumnVisibility";

    /** Key which retrieves/stores order of table columns. */
    public static final String KEY_ORDER = "WorklistColumnOrder";

    /** Key which retrieves/stores id of the column sorted by. */
    public static final String KEY_SORTING_COLUMN = "WorklistSortingColumn";

    /** Key which retrieves/stores sorting direction. */
    public static final String KEY_SORTING_DIRECTION = "WorklistSortingDirection";

    /** Key which retrieves/stores, if normal worklist items and resubmitted worklist items should be shown.*/
    public static final String KEY_SHOWRESUBMISSION = "WorklistShowResubmission";

    /** Key which retrieves/stores if worklist items from the same group should be aggregated or not. */
    public static final String KEY_AGGREGATE_GROUPS = "WorklistAggregateGroups";
    
    /** Key which retrieves/stores additional worklist parameters to be used as columns. */
    public static final String KEY_ADDITIONAL_PARAMETER_COLUMNS = "WorklistAdditionalParameterColumns";

    /** Prefix for columns containing DataContext values. */
    public static final String WORKLIST_PARAMETER_DATACONTEXT_COLUMN_PREFIX = "P_";

}
