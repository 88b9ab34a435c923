/*
 * Declares the write side of the org model that OrgModelManager.getModelChangeOperations hands
 * out: changes to the attribute schema of an entity type, creation, update and deletion of
 * entities, and adding or removing relations between two entity IDs. Every call takes the caller's
 * SessionToken first. OrgModelException is unchecked, so the throws clauses only document it,
 * while DataSourceException and PasswordPolicyException must be handled by callers.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Changes the org model: attributes of the entity types (and their mapping to org model
 * extensions), entities and relations.
 */
@ProxyAllow
public interface ModelChangeOperations
{
	/** Rates the given password with the password policy of the org model manager. */
	Pair<PasswordStrength.PasswordQuality, PasswordStrength> getPasswordQuality(SessionToken session, String password,
			Collection<String> blacklist, Locale locale);

	/**
	 * The simplest overload: name and data type only, with no size hint and no mapping to an org
	 * model extension.
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType)
			throws OrgModelException, DataSourceException;

	/**
	 * Maps the new attribute to one org model extension by name, with import and read-only flags;
	 * the overload with sizeHint takes the same parameters plus a size hint.
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, String omExtension,
			String mappedTo, boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException;

	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint)
			throws OrgModelException, DataSourceException;

	/**
	 * Maps the attribute to several org model extensions at once through omExtMapping, with the
	 * write-back extensions given as a separate collection of names.
	 */
	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, boolean readOnly,
			Map<String, String> omExtMapping, Collection<String> writeBackOmExts)
			throws OrgModelException, DataSourceException;

	void addAttribute(SessionToken session, EntityType entType, String attrName, DataType dataType, int sizeHint,
			String omExtension, String mappedTo, boolean isImported, boolean isReadOnly)
			throws OrgModelException, DataSourceException;

	/**
	 * Takes the same map-based parameters as the addAttribute overload with omExtMapping, plus a
	 * size hint, but no DataType argument.
	 */
	void addStringAttribute(SessionToken session, EntityType entType, String attrName, int sizeHint, boolean readOnly,
			Map<String, String> omExtMapping, Collection<String> writeBackOmExts)
			throws OrgModelException, DataSourceException;

	/**
	 * Has no extension parameter, unlike the next overload, which names the extension the mapping
	 * applies to.
	 */
	void modifyAttribute(SessionToken session, EntityType entType, String attrName, String mappedTo,
			boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException;

	void modifyAttribute(SessionToken session, EntityType entType, String attrName, String omExt, String mappedTo,
			boolean isImported, boolean isReadOnly) throws OrgModelException, DataSourceException;

	/**
	 * readOnly is a boxed Boolean here and in the Pair-based overload, unlike the primitive flags
	 * of the other modifyAttribute variants.
	 */
	void modifyAttribute(SessionToken session, EntityType entType, String attrName, Boolean readOnly,
			Map<String, String> omExtMapping, Collection<String> writeBackOmExts)
			throws OrgModelException, DataSourceException;

	/** Modifies the attribute; the mapping gives per OM extension the mapped name and the write-back flag. */
	void modifyAttribute(SessionToken session, EntityType entType, String attrName, Boolean readOnly,
			Map<String, Pair<String, Boolean>> omExtMapping) throws OrgModelException, DataSourceException;

	void deleteAttribute(SessionToken session, EntityType entType, String attrName)
			throws OrgModelException, DataSourceException;

	/** @return the ID of the new agent */
	long createAgent(SessionToken session, String agentUserName, String password)
			throws OrgModelException, PasswordPolicyException, DataSourceException;

	/** @return the ID of the new entity */
	long createEntity(SessionToken session, Entity entity)
			throws OrgModelException, PasswordPolicyException, DataSourceException;

	void updateEntity(SessionToken session, Entity entity)
			throws OrgModelException, PasswordPolicyException, DataSourceException;

	void deleteEntity(SessionToken session, EntityType entType, long id) throws OrgModelException, DataSourceException;

	void deleteEntity(SessionToken session, EntityType entType, long id, boolean recursive)
			throws OrgModelException, DataSourceException;

	/**
	 * id1 and id2 are the two entity IDs, in the same parameter order that
	 * ModelExplorer.relationExists takes.
	 */
	void addRelation(SessionToken session, RelationType relType, long id1, long id2)
			throws OrgModelException, DataSourceException;

	void deleteRelation(SessionToken session, RelationType relType, long id1, long id2)
			throws OrgModelException, DataSourceException;
}
