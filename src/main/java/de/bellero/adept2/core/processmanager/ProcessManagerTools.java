/*
 * Offers static helpers over the ProcessManager interfaces and keeps no state. templatesStored
 * reads the report that storing templates yields, and getLatestTemplateVersion scans the
 * TemplateManager for the highest usable version of a process type. aggregateStatus reads the
 * execution status of each subinstance from the InstanceManager and folds them into one status,
 * which aggregateSubprocessStatuses turns into a node state through mapToNodeState.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.Version;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;

/**
 * Helpers around the ProcessManager: the storage results of templates, the latest template version of a
 * process type and the aggregation of the execution status of subinstances.
 */
public final class ProcessManagerTools {

	/** The check ID of the entries a TemplateManager adds to the report when it stores templates. */
	public static final String TEMPLATE_STORAGE_CHECK_ID = "Template Storage Checks";

	/**
	 * Private, so the helpers are only reached statically.
	 */
	private ProcessManagerTools() {
	}

	/**
	 * Tells from the report of {@link TemplateManager#storeNewTemplates(SessionToken, Template[], de.bellero.adept2.model.processmodel.TemplateStatus[])}
	 * whether the templates are stored at the process manager: the checks found no failure, and the
	 * storage entries (if any) tell that the templates were stored (OK) or were already stored (INFO).
	 * 
	 * @param checkReport The report of the storage.
	 * @param processManager The process manager the templates were stored at.
	 * @return <code>true</code> if the templates are stored.
	 */
	public static boolean templatesStored(CheckReport checkReport, ProcessManager processManager) {
		// A missing report or manager counts as not stored, as does a report with any failure,
		// even one outside the storage checks.
		if (null == checkReport || null == processManager || checkReport.isFailure()) {
			return false;
		}
		boolean ret = true;
		// Only the storage entries are judged; a report without any of them, e.g. for an empty
		// batch, yields true.
		for (CheckReport.ReportEntry entry : checkReport.getEntriesForCheckID(TEMPLATE_STORAGE_CHECK_ID)) {
			CheckReport.ResultType type = entry.getReportEntryType();
			if (CheckReport.ResultType.OK == type || CheckReport.ResultType.INFO == type) {
				continue;
			}
			// Any other entry type, such as the FAILURE the process manager adds for a template
			// that failed its checks, makes the result false; the loop goes on, which cannot turn
			// it back to true.
			ret = false;
		}
		return ret;
	}

	/**
	 * @param session The session of the caller.
	 * @param processType The process type.
	 * @param templateManager The template manager to search.
	 * @param filterFactory The factory of the filter on the process type.
	 * @return The reference of the latest (highest) version of the process type that is top level usable,
	 *         instantiable and not outdated, <code>null</code> if there is none.
	 */
	public static TemplateReference getLatestTemplateVersion(SessionToken session, String processType, TemplateManager templateManager,
			FilterFactory filterFactory) {
		// Selects the templates whose getProcessType equals processType; the status filter passed
		// below is null, so templates of every status come back and are judged in the loop.
		Filter filter = filterFactory.createComparisonFilter(
				filterFactory.createAttributeFactory(Template.class).selectAttribute("getProcessType"), ComparisonOperator.EQUALS, processType);
		Comparator<String> versions = Version.getVersionStringComparatorInstance();
		TemplateReference ret = null;
		for (TemplateReference ref : templateManager.findTemplates(session, filter, null)) {
			// A reference failing any of the three status checks is skipped even if its version is
			// higher; of usable ones the comparator keeps the highest, and on equal versions the
			// first one found stays.
			if (ref.isTopLevelUsable() && ref.isInstantiable(false) && !ref.isOutdated(false)
					&& (null == ret || versions.compare(ref.getVersion(), ret.getVersion()) > 0)) {
				ret = ref;
			}
		}
		return ret;
	}

	/**
	 * Maps the execution status of a subinstance to the state of the node that started it. Softly
	 * suspended or aborted instances still execute their running activities, so their node is running.
	 * 
	 * @param instanceExecutionStatus The execution status of the subinstance.
	 * @return The node state.
	 */
	public static NodeState mapToNodeState(InstanceExecutionStatus instanceExecutionStatus) {
		// A null status throws a NullPointerException at this switch.
		switch (instanceExecutionStatus) {
		case IE_SUSPENDED:
			return NodeState.NS_SUSPENDED;
		case IE_ABORTED:
			return NodeState.NS_FAILED;
		case IE_FINISHED:
			return NodeState.NS_COMPLETED;
		default:
			// Every other status, running included, maps to running.
			return NodeState.NS_RUNNING;
		}
	}

	/**
	 * Aggregates the execution status of (parallel) subinstances: running as long as one of them is
	 * running (also softly suspended or aborted), else suspended if one is suspended, else aborted if one
	 * is aborted, else (all finished or no subinstance) finished.
	 * 
	 * @param session The session of the caller.
	 * @param instanceIDs The IDs of the subinstances.
	 * @param instanceManager The instance manager holding the subinstances.
	 * @return The aggregated execution status.
	 */
	public static InstanceExecutionStatus aggregateStatus(SessionToken session, Collection<UUID> instanceIDs, InstanceManager instanceManager) {
		// Two flags remember what was seen, and any non-final status ends the loop at once.
		// Example: FINISHED, SUSPENDED, ABORTED gives IE_SUSPENDED; FINISHED, ABORTED gives
		// IE_ABORTED; FINISHED, RUNNING returns IE_RUNNING at the second ID without reading
		// further; an empty collection gives IE_FINISHED.
		boolean suspended = false;
		boolean aborted = false;
		for (UUID instanceID : instanceIDs) {
			// Each ID costs one status read from the instance manager.
			switch (instanceManager.getInstanceStatus(session, instanceID).getExecutionStatus()) {
			case IE_FINISHED:
				break;
			case IE_SUSPENDED:
				suspended = true;
				break;
			case IE_ABORTED:
				aborted = true;
				break;
			default:
				return InstanceExecutionStatus.IE_RUNNING;
			}
		}
		if (suspended) {
			return InstanceExecutionStatus.IE_SUSPENDED;
		}
		// Suspension outranks abortion, which outranks finishing.
		return aborted ? InstanceExecutionStatus.IE_ABORTED : InstanceExecutionStatus.IE_FINISHED;
	}

	/**
	 * @param session The session of the caller.
	 * @param instanceIDs The IDs of the subinstances started for a node.
	 * @param instanceManager The instance manager holding the subinstances.
	 * @return The state the node must have for the aggregated status of its subinstances.
	 */
	public static NodeState aggregateSubprocessStatuses(SessionToken session, Collection<UUID> instanceIDs, InstanceManager instanceManager) {
		// Example: subinstances FINISHED and ABORTED aggregate to IE_ABORTED, which maps to
		// NS_FAILED.
		return mapToNodeState(aggregateStatus(session, instanceIDs, instanceManager));
	}
}
