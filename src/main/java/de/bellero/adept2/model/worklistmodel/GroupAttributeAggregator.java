/*
 * Supplies the combined attributes of a grouping item: title, description and process instance
 * name, each with localisations. It also gives state, priority, dates, the escalation handling ID
 * and whether suppression is needed.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import java.util.Locale;
import java.util.Map;

/**
 * Aggregates the attributes of the items of a group into the attributes of their grouping item.
 */
public interface GroupAttributeAggregator {

	String getTitle();

	Map<Locale, String> getTitleLocalisations();

	String getDescription();

	Map<Locale, String> getDescriptionLocalisations();

	String getProcessInstanceName();

	Map<Locale, String> getProcessInstanceNameLocalisations();

	WorklistItemState getState();

	int getPriority();

	long getAssignmentDate();

	long getEscalationDate();

	String getEscalationHandlingId();

	long getDueDate();

	boolean needsSuppression();
}
