/*
 * Shows an instance history as a table with seven columns. setInput turns a LogEntrySet into an
 * array of LogEntry rows for the superclass. registerColumns gives each column its own label
 * provider keyed by the column name, and that provider turns one entry into one cell's text. Agent
 * and org position IDs are resolved into names through the org model explorer of the
 * administration service, falling back to the bare ID when a lookup fails.
 */
package de.bellero.adept2.ui.components;

import de.bellero.adept2.Activator;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A {@link ListUIComponent} to display instance histories.
 */
public class InstanceHistoryUIComponent extends ListUIComponent {
    /**
     * Per-instance logger, used by the label providers only when an org position lookup fails with
     * an org model error.
     */
    protected Logger logger = LoggerTools.getLogger(this);

    /**
     * Creates the component with full row selection in addition to the given style.
     */
    public InstanceHistoryUIComponent(Composite parent, int style) {
        // SWT.FULL_SELECTION is ORed into the caller's style, so rows are selected across all
        // columns whatever style is passed.
        super(parent, style | SWT.FULL_SELECTION);
    }

    @Override
    protected void registerColumns() {

        // A key is also the field name read from the log entry, and three keys (stateChange,
        // agentID, agentOrgPositionID) are matched by name in getText, so renaming one changes
        // what its column shows.
        String key = "timestamp";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "stateChange";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "nodeName";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "nodeID";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "iteration";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "agentID";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);

        key = "agentOrgPositionID";
        registerColumn(key, key, 0, new ColumnData(), new ExecutionHistoryLabelProvider(key), null);
    }

    /**
     * Turns one LogEntry into the text of one column; one instance is created per column and knows
     * only its column name.
     */
    private class ExecutionHistoryLabelProvider extends ColumnLabelProvider {

        private String columnName;

        public ExecutionHistoryLabelProvider(String columnName) {
            // A null column name is rejected here, since getText calls equals on it for every
            // cell.
            ArgChecks.checkForNull(columnName, "columnName");
            this.columnName = columnName;
        }

        @Override
        public String getText(Object element) {

            // Elements are expected to be the LogEntry objects that setInput placed in the array;
            // anything else fails with ClassCastException.
            LogEntry logEntry = (LogEntry) element;

            if (columnName.equals("stateChange")) {
                // The state change is stored as a byte and converted through StateChange.valueOf,
                // so the cell shows the enum's text rather than the raw number.
                return ExecutionHistory.StateChange.valueOf(logEntry.getByte("stateChange")).toString();
            }

            else if (columnName.equals("agentOrgPositionID")) {

                Object orgpositionIDO = logEntry.get("agentOrgPositionID");

                // Entries without an org position show an empty cell and skip the lookup.
                if (orgpositionIDO == null) {
                    return "";
                }

                // The stored value must be a Long; any other type fails with ClassCastException.
                long orgpositionID = ((Long) orgpositionIDO).longValue();

                try {
                    // Each cell of this column asks the org model explorer, with the
                    // administration service's session token, for the ORG_POSITION entity with
                    // this ID.
                    Entity orgPos = Activator.getDefault().getAdministrationService().getOrgModelManager().getModelExplorer()
                            .getEntity(Activator.getDefault().getAdministrationService().getSessionToken(),
                                    EntityType.ORG_POSITION, orgpositionID);
                    // For example, ID 42 whose name is Clerk shows as "Clerk (42)".
                    return orgPos.getString("name") + " (" + orgpositionID + ")";
                } catch (OrgModelException e) {
                    logger.log(Level.WARNING, "Unable to retrieve entity from orgmodel, ID: " + orgpositionID, e);
                    // An org model error is logged and the bare ID is shown, e.g. "42".
                    return orgpositionID + "";
                } catch (DataSourceException e) {
                    // A data source error falls back to the bare ID without logging.
                    return orgpositionID + "";
                }
            }

            else if (columnName.equals("agentID")) {

                Object agentIDO = logEntry.get("agentID");

                if (agentIDO == null) {
                    return "";
                }

                long agentID = ((Long) agentIDO).longValue();

                try {
                    // Same lookup as for org positions but for an AGENT entity, shown with its
                    // username, e.g. "clerk1 (7)".
                    Entity agent = Activator.getDefault().getAdministrationService().getOrgModelManager().getModelExplorer()
                            .getEntity(Activator.getDefault().getAdministrationService().getSessionToken(), EntityType.AGENT,
                                    agentID);
                    return agent.getString("username") + " (" + agentID + ")";
                } catch (OrgModelException e) {
                    // Unlike the org position column, agent lookup failures of either kind are not
                    // logged; only the ID is shown.
                    return agentID + "";
                } catch (DataSourceException e) {
                    return agentID + "";
                }
            }

            else {
                // All other columns read the log entry field of the same name and show its
                // toString, or an empty cell when the field is null.
                Object value = logEntry.get(columnName);
                if (value == null) {
                    return "";
                } else {
                    return value.toString();
                }
            }
        }
    }

    @Override
    public void setInput(Object input) {

        // Also rejects null, since instanceof is false for null.
        if (!(input instanceof LogEntrySet))
            throw new IllegalArgumentException("only accepts an instance history in the form of a LogEntrySet");

        LogEntrySet instanceHistory = (LogEntrySet) input;

        // Copies the entries by cursor index from 0 to getEntryCount minus 1, keeping that order;
        // an empty set yields an empty array.
        LogEntry[] logEntries = new LogEntry[instanceHistory.getEntryCount()];
        for (int i = 0; i < instanceHistory.getEntryCount(); i++)
            logEntries[i] = instanceHistory.getCursor(i);

        // The superclass receives the LogEntry array, not the LogEntrySet itself.
        super.setInput(logEntries);
    }
}
