/*
 * Builds two complementary filters on a client worklist item's activity reference type. One passes
 * and the other rejects items whose type is the TLPInstanceReference type string, so lists can
 * show or hide whole-instance entries.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;

/**
 * Predefined filters for client worklist items. Each call builds an equal filter, so a given filter can be recognised by
 * comparing it with these.
 */
public final class WorklistFilters
{
	private WorklistFilters()
	{
	}

	/** The activity reference type of the item, the attribute the filters compare. */
	private static Attribute activityReferenceType(FilterFactory ff)
	{
		// The attribute path runs from the item through getActivityReference to
		// getActivityReferenceType and names both methods by string. Renaming either getter breaks
		// the filter without a compile error.
		return ff.createAttributeFactory(ClientWorklistItem.class).goDown("getActivityReference").selectAttribute("getActivityReferenceType");
	}

	/**
	 * @return a filter passing the items that are no top level process instances
	 */
	public static Filter noTopLevelInstances(FilterFactory ff)
	{
		return ff.createComparisonFilter(activityReferenceType(ff), ComparisonOperator.NOTEQUALS, TLPInstanceReference.ACTIVITY_REFERENCE_TYPE);
	}

	/**
	 * @return a filter passing only the items that are top level process instances
	 */
	public static Filter onlyTopLevelInstances(FilterFactory ff)
	{
		return ff.createComparisonFilter(activityReferenceType(ff), ComparisonOperator.EQUALS, TLPInstanceReference.ACTIVITY_REFERENCE_TYPE);
	}
}
