/*
 * Declares the process repository service as an ADEPT2Service: reading process types and template
 * usages, creating process types, handing out the template and data type managers, and reading a
 * template's parent tree. Most queries come in two forms, one returning the whole result as a Set
 * or Map and one returning a RemoteIterator whose elements are lists. Every query takes the
 * caller's SessionToken.
 */
package de.bellero.adept2.core.processrepository;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyFollow;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.util.types.SerialisablePair;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The process repository holds the process templates in all their versions while they are modelled,
 * released and deployed to the ProcessManagers, along with the process types.
 */
public interface ProcessRepository extends ADEPT2Service {

	Set<ProcessType> getAllProcessTypes(SessionToken session);

	/**
	 * Iterator form of getAllProcessTypes, in which each element of the iterator is a List of
	 * ProcessType rather than a single type.
	 */
	RemoteIterator<List<ProcessType>> getAllProcessTypesIterator(SessionToken session);

	ProcessType createProcessType(SessionToken session, String newProcessType) throws InvalidLicenceException;

	Set<TemplateProxy> findUsageOfActivityTemplate(SessionToken session, UUID activityTemplateVersionID);

	RemoteIterator<List<TemplateProxy>> findUsageOfActivityTemplateIterator(SessionToken session, UUID activityTemplateVersionID);

	Set<TemplateProxy> findUsageOfProcessTemplate(SessionToken session, UUID processTemplateID);

	RemoteIterator<List<TemplateProxy>> findUsageOfProcessTemplateIterator(SessionToken session, UUID processTemplateID);

	/**
	 * Unlike the queries, this method takes no SessionToken, and neither does getDataTypeManager.
	 */
	String getUniqueRepositoryName();

	@ProxyFollow
	ProcessTemplateManager getTemplateManager();

	DataTypeManager getDataTypeManager();

	Map<TemplateProxy, Collection<TemplateProxy>> getParentTree(SessionToken session, UUID templId);

	/**
	 * Yields SerialisablePair elements of two proxies in place of getParentTree's map from one
	 * proxy to a collection of proxies.
	 */
	RemoteIterator<List<SerialisablePair<TemplateProxy, TemplateProxy>>> getParentTreeIterator(SessionToken session, UUID templId);
}
