/*
 * Queries for monitoring instance data. The first two list the data elements of a process type or
 * of a template, and getCurrentDataValues reads their current values for the matching instances,
 * grouped by instance.
 */
package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.types.SerialisablePair;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Schnittstelle.
 */
@ProxyAllow
public interface InstanceExecutionMonitor {

  SerialisablePair<Collection<UUID>,Collection<TemplTreeDataElement>> getTemplTreeDataElemsForProcType( SessionToken parentSession, String procType, UUID... virtualSysDeIdentifier );

  Collection<TemplTreeDataElement> getTemplTreeDataElemsForTemplate( SessionToken parentSession, UUID templId, UUID... virtualSysDeIdentifier );

  /**
   * Instances are chosen by root template IDs and two filters; valueSizeLimits maps integer keys
   * to long limits.
   */
  Map<InstanceReference,Collection<InstanceDataValues>> getCurrentDataValues( SessionToken parentSession, Collection<UUID> rootTemplIds, List<TemplTreeDataElement> dataElements, Filter instFilter, Filter instStatusFilter, Map<Integer,Long> valueSizeLimits );
}
