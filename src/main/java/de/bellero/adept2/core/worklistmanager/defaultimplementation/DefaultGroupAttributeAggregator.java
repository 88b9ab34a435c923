package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.GroupAttributeAggregator;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Default implementation of a GroupAttributeAggregator.
 */
public class DefaultGroupAttributeAggregator implements GroupAttributeAggregator {

	/** Title of the group */
	protected final String title;
	/** Title localisations of the group */
	protected final Map<Locale, String> titleLocs;
	/** Description of the group */
	protected final String description;
	/** Description localisations of the group */
	protected final Map<Locale, String> descriptionLocs;
	/** Process Instance Name of the group */
	protected final String processInstanceName;
	/** Process instance name localisations of the group */
	protected final Map<Locale, String> processInstanceNameLocs;
	/** State of the group */
	protected final WorklistConstants.WorklistItemState state;
	/** Priority of the group */
	protected final int priority;
	/** Assignment date of the group */
	protected final long assignmentDate;
	/** Escalation date of the group */
	protected final long escalationDate;
	/** Escalation handling ID */
	protected final String escalationHandlingId;
	/** Due date of the group */
	protected final long dueDate;
	/** Whether or not we need to suppress items */
	protected final boolean needsSuppression;

	/**
	 * Default implementation of a GroupAttributeAggregator.
	 * 
	 * @param changedItem
	 *            Item that was changed and caused this aggregator be recalculated (i.e. a WLI)
	 * @param group
	 *            Last data provider for this aggregator/group (e.g. the aggregated item that was last deleted)
	 * @param groupItems
	 *            Worklist items in this group
	 */
	public DefaultGroupAttributeAggregator(InternalWorklistItem changedItem, InternalWorklistItem group,
			Collection<InternalWorklistItem> groupItems) {

		// Title
		title = group.getTitle();
		// Title and description localisations stay null, so their getters return null rather than
		// an empty map.
		titleLocs = null; // TODO Do that locs.
		// Description
		description = group.getDescription();
		descriptionLocs = null; // TODO Do that locs, too!!
		// PDI Name
		String templ = "<%s>";
		// The localised text is wrapped in angle brackets, e.g. "abc" becomes "<abc>".
		processInstanceName = String.format(templ, ModelLocalisation.get(Locale.ROOT, 1));
		processInstanceNameLocs = ModelLocalisation.get(1);
		// Only values of keys already present are replaced, so the key set being iterated does not
		// change.
		for (Entry<Locale, String> entry : processInstanceNameLocs.entrySet()) {
			processInstanceNameLocs.put(entry.getKey(), String.format(templ, entry.getValue()));
		}
		// State
		WorklistItemState wis = WorklistItemState.AVAILABLE;
		// Precedence is ENQUIRED > STARTED > SUSPENDED > ASSIGNED > AVAILABLE, and other states
		// are ignored. For example, {ASSIGNED, SUSPENDED, AVAILABLE} gives SUSPENDED. With no
		// items the state stays AVAILABLE.
		for (InternalWorklistItem iwi : groupItems) {
			WorklistItemState currState = iwi.getState();
			switch (currState) {
			case ASSIGNED:
				switch (wis) {
				case AVAILABLE:
				case ENQUIRED:
					wis = currState;
					break;
				default:
					break;
				}
				break;
			case AVAILABLE:
				break;
			case ENQUIRED:
				wis = currState;
				break;
			case STARTED:
				switch (wis) {
				case STARTED:
					break;
				default:
					wis = currState;
					break;
				}
				break;
			case SUSPENDED:
				switch (wis) {
				case STARTED:
				case SUSPENDED:
					break;
				default:
					wis = currState;
					break;
				}
				break;
			default:
				break;
			}
			// ENQUIRED outranks every other state, so the remaining items cannot change the
			// result.
			if (WorklistItemState.ENQUIRED == wis) {
				break;
			}
		}
		state = wis;
		// Priority
		int prio = Integer.MIN_VALUE;
		for (InternalWorklistItem iwi : groupItems) {
			prio = Math.max(prio, iwi.getPriority());
		}
		// With no items this is Integer.MIN_VALUE.
		priority = prio;
		// Assignment Date
		long ad = 0;
		// 0 means "no date". The earliest non-zero date wins, so {0, 500, 300} gives 300. If every
		// date is 0, or there are no items, the result is 0.
		for (InternalWorklistItem iwi : groupItems) {
			if (0 != iwi.getAssignmentDate()) {
				if (0 == ad) {
					ad = iwi.getAssignmentDate();
				} else {
					if (ad > iwi.getAssignmentDate()) {
						ad = iwi.getAssignmentDate();
					}
				}
			}
		}
		assignmentDate = ad;
		// Escalation Date
		long ed = 0;
		String eh = null;
		// The handling ID comes from the item with the earliest non-zero escalation date. On equal
		// dates the first such item is kept, because the comparison is strict.
		for (InternalWorklistItem iwi : groupItems) {
			if (0 != iwi.getEscalationDate()) {
				if (0 == ed) {
					ed = iwi.getEscalationDate();
					eh = iwi.getEscalationHandlingProcedureID();
				} else {
					if (ed > iwi.getEscalationDate()) {
						ed = iwi.getEscalationDate();
						eh = iwi.getEscalationHandlingProcedureID();
					}
				}
			}
		}
		escalationDate = ed;
		escalationHandlingId = eh;
		// Due Date
		long dd = 0;
		for (InternalWorklistItem iwi : groupItems) {
			if (0 != iwi.getDueDate()) {
				if (0 == dd) {
					dd = iwi.getDueDate();
				} else {
					if (dd > iwi.getDueDate()) {
						dd = iwi.getDueDate();
					}
				}
			}
		}
		dueDate = dd;
		// Suppression
		boolean needsSuppr = true;
		// This stays true only if every item is suppressed or about to be suppressed.
		for (InternalWorklistItem iwi : groupItems) {
			if (!iwi.isSuppressed() && !iwi.isAboutToBeSuppressed()) {
				needsSuppr = false;
				break;
			}
		}
		// If there exists no input worklist item, we just propagate from the delete worklist item.
		// If there exists an item and it is the changed worklist item, we do also not suppress (propagate from
		// changedItem, instead)
		// Everything else applies just what is done above.
		if (0 >= groupItems.size()) {
			needsSuppr = changedItem.isAboutToBeSuppressed();
		} else if (needsSuppr && (1 >= groupItems.size()) && groupItems.contains(changedItem)) {
			needsSuppr = false;
		}
		needsSuppression = needsSuppr;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Map<Locale, String> getTitleLocalisations() {
		return (null == titleLocs) ? null : Collections.unmodifiableMap(titleLocs);
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Map<Locale, String> getDescriptionLocalisations() {
		return (null == descriptionLocs) ? null : Collections.unmodifiableMap(descriptionLocs);
	}

	@Override
	public String getProcessInstanceName() {
		return processInstanceName;
	}

	@Override
	public Map<Locale, String> getProcessInstanceNameLocalisations() {
		return (null == processInstanceNameLocs) ? null : Collections.unmodifiableMap(processInstanceNameLocs);
	}

	@Override
	public WorklistItemState getState() {
		return state;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public long getAssignmentDate() {
		return assignmentDate;
	}

	@Override
	public long getEscalationDate() {
		return escalationDate;
	}

	@Override
	public String getEscalationHandlingId() {
		return escalationHandlingId;
	}

	@Override
	public long getDueDate() {
		return dueDate;
	}

	@Override
	public boolean needsSuppression() {
		return needsSuppression;
	}
}
