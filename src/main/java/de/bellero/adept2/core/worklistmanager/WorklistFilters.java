/*
 * Keeps the old package location working by forwarding each static filter method unchanged to the
 * worklist model's WorklistFilters class.
 */
package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;

/**
 * @deprecated Use {@link de.bellero.adept2.model.worklistmodel.WorklistFilters} instead.
 */
@Deprecated
public final class WorklistFilters
{
	/**
	 * The private constructor prevents instances; the class only holds static forwarders.
	 */
	private WorklistFilters() {}
	
	/**
   * @deprecated Use {@link de.bellero.adept2.model.worklistmodel.WorklistFilters#noTopLevelInstances(FilterFactory)} instead.
   */
	@Deprecated
  public static Filter noTopLevelInstances( FilterFactory ff )
	{
	  // Passes the filter factory through and returns the filter built there, adding nothing here.
	  return de.bellero.adept2.model.worklistmodel.WorklistFilters.noTopLevelInstances(ff);
	}
	
	/**
   * @deprecated Use {@link de.bellero.adept2.model.worklistmodel.WorklistFilters#onlyTopLevelInstances(FilterFactory)} instead.
   */
	@Deprecated
	public static Filter onlyTopLevelInstances( FilterFactory ff )
	{
	  return de.bellero.adept2.model.worklistmodel.WorklistFilters.onlyTopLevelInstances(ff);
	}
}
