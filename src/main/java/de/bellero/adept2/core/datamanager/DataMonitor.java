/*
 * Reads current data values for many instances at once. One variant starts from instance trees
 * with the wanted data elements and their types; the other takes log IDs grouped per UUID, with a
 * type and a Long for each data element. Both results are keyed by UUID.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.util.types.Pair;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Monitoring access to the current data values of instances.
 */
@ProxyAllow
public interface DataMonitor {

	Map<UUID, InputDataContainer> getCurrentDataValues(SessionToken session, Collection<InstanceNode> instTrees, Map<UUID, Map<Integer, AdeptDataType>> dataElements);

	/**
	 * Returns archive data containers instead of input data containers.
	 */
	Map<UUID, ArchiveDataContainer> getCurrentDataValues(SessionToken session, Map<UUID, Collection<UUID>> templToinstLogIds, Map<UUID, Map<Integer, Pair<AdeptDataType, Long>>> dataElements);

}
