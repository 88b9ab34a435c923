/*
 * Exposes a ModelExplorer as a web service, translating between ILM-side and adept2-side types in
 * both directions. Each public method converts the caller's session token and arguments with the
 * Transformation helpers, calls the wrapped service, converts the result back, and rewraps adept2
 * DataSourceException, OrgModelException and PolicyResolutionException into the ILM types of the
 * same simple name. Entity results are converted together with attribute metadata for their entity
 * type, so that metadata is fetched before the conversion. Methods that can return many results
 * hand back the initial data of a remote iterator registered with one of the two child iterator
 * services, which are created in the constructor and shut down with this service.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.base.sessionmanagement.RaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.orgmodelmanager.AttributeMetaData;
import de.bellero.ilm.core.orgmodelmanager.EntityEnabled;
import de.bellero.ilm.core.orgmodelmanager.EntityFilter;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.RaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.orgmodel.EntityRemoteIteratorWebService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Every public operation follows the same shape: convert inputs, call getService(), convert the
 * output, rewrap checked adept2 exceptions. A new operation should keep that shape so callers only
 * ever see the ILM exception types declared in the throws clauses.
 */
public class ModelExplorerWebService extends AbstractSubResourceWebService<ModelExplorer> {

    /**
     * Iterator service for rich agent lists, fed only by the counted getRichAgents overload; it
     * lives and is shut down together with this service.
     */
    protected final RaRemoteIteratorWebService rriws;
    /**
     * Iterator service for entity lists; its init also receives the attribute metadata needed to
     * convert each entity it hands out.
     */
    protected final EntityRemoteIteratorWebService eriws;
    /**
     * Queries the parent on every get() instead of capturing a value at construction. The pair's
     * first and second elements become the two timing arguments of each
     * MemoryBasedCopyingRemoteIterator built here.
     */
    protected final Supplier<Pair<Long, Long>> remItAliveTime;

    public ModelExplorerWebService(final ModelExplorer service, final OrgModelManagerWebService parent) {
	super(service, parent);
	// Both child services receive this instance as their owner, which ties them to this service's
	// lifecycle.
	this.rriws = new RaRemoteIteratorWebService(this);
	this.eriws = new EntityRemoteIteratorWebService(this);
	this.remItAliveTime = () -> parent.getRemItInitAliveTime();
    }

    @Override
    public void shutdown() {
	// The base class is shut down first, then both iterator services, so no child service outlives
	// this one.
	super.shutdown();
	this.rriws.shutdown();
	this.eriws.shutdown();
    }

    public RaRemoteIteratorWebService getRaRemoteIteratorWebService() {
	return (this.rriws);
    }

    public EntityRemoteIteratorWebService getEntityRemoteIteratorWebService() {
	return (this.eriws);
    }

    @NotNull
    @Valid
    public RichAgent getRichAgent(
	    @NotNull @Valid final SessionToken session,
	    @NotNull @Valid final QualifiedAgent agent)
		    throws OrgModelException, DataSourceException, ParameterException {
	try {
	    // The session is resolved through the session factory while the agent is converted on its
	    // own, then the adept2 RichAgent result is mapped back to the ILM type.
	    return (Transformation.toIlm(getService().getRichAgent(
		    Transformation.fromIlm(getSessionFactory(), session),
		    Transformation.fromIlm(agent))));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    // Rewrapping keeps adept2 exception types out of the web service signature.
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    public List<@Valid RichAgent> getRichAgents(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final Collection<@Valid QualifiedAgentIds> agents)
		    throws DataSourceException, ParameterException {
	// The agent id conversion runs before the try block, so only failures from the session
	// conversion or the service call pass through the DataSourceException rewrap.
	final Collection<Pair<Long, Long>> fromWsAgents =
		CollectionTools.transformList(agents, Transformation::fromIlm);
	try {
	    final Collection<de.bellero.adept2.base.sessionmanagement.RichAgent> ret =
		    getService().getRichAgents(
			    Transformation.fromIlm(getSessionFactory(), session),
			    fromWsAgents);
	    // Each adept2 RichAgent is converted one by one into a new list of ILM RichAgents.
	    return (CollectionTools.transformList(ret, Transformation::toIlm));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    /**
     * Loads the whole collection eagerly, wraps it in an in-memory iterator and returns only the
     * iterator's initial data. The positive count is passed to rriws.init together with the
     * iterator.
     */
    @Valid
    public RaInitialRemoteIteratorData getRichAgents(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final Collection<@Valid QualifiedAgentIds> agents,
	    @Positive final Integer count)
		    throws ParameterException, DataSourceException,
		    DataConsistencyException {
	final Collection<Pair<Long, Long>> fromWsAgents =
		CollectionTools.transformList(agents, Transformation::fromIlm);
	try {
	    final Collection<de.bellero.adept2.base.sessionmanagement.RichAgent> coll =
		    getService().getRichAgents(
			    Transformation.fromIlm(getSessionFactory(), session),
			    fromWsAgents);
	    // The identity transform turns the Collection into the List element type that the remote
	    // iterator requires.
	    final List<de.bellero.adept2.base.sessionmanagement.RichAgent> ret =
		    CollectionTools.transformList(coll, Function.identity());
	    // The alive-time pair is read at this moment, so each new iterator uses whatever the
	    // parent reports now.
	    final Pair<Long, Long> remItTimePair = this.remItAliveTime.get();
	    final RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.RichAgent>> ri =
		    new MemoryBasedCopyingRemoteIterator<>(ret,
			    remItTimePair.getFirst(), remItTimePair.getSecond(),
			    getLogger());
	    return (this.rriws.init(ri, count));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    /**
     * Converts the same agents as the other getRichAgents methods but through the collection
     * overload of getRichAgent, which returns a map keyed by the agent. Both keys and values are
     * mapped back to ILM types.
     */
    @NotNull
    public Map<@Valid QualifiedAgent, @Valid RichAgent> getRichAgentsMap(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final Collection<@Valid QualifiedAgent> agents)
		    throws DataSourceException, ParameterException {
	final Collection<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> fromWsAgents =
		CollectionTools.transformList(agents, Transformation::fromIlm);
	try {
	    final Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent,
		    de.bellero.adept2.base.sessionmanagement.RichAgent> ret =
			    getService().getRichAgent(
				    Transformation.fromIlm(getSessionFactory(),
					    session),
				    fromWsAgents);
	    return (CollectionTools.transformMap(ret, Transformation::toIlm,
		    Transformation::toIlm));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    @NotEmpty
    public List<@NotBlank String> getAttributeNames(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType)
		    throws DataSourceException, ParameterException {
	try {
	    final String[] ret = getService().getAttributeNames(
		    Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.orgmodel.Transformation
			    .fromIlm(entType));
	    // Arrays.asList returns a fixed-size list backed by the service's array, so callers cannot
	    // add or remove elements.
	    return (Arrays.asList(ret));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    public Boolean hasAttribute(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @NotBlank final String attrName)
		    throws DataSourceException, ParameterException {
	try {
	    // Unlike most methods here, the ILM EntityType goes through the model-level Transformation
	    // and not the session-level one.
	    final boolean ret = getService().hasAttribute(
		    Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.orgmodel.Transformation
			    .fromIlm(entType),
		    attrName);
	    // The primitive result is autoboxed to satisfy the Boolean return type.
	    return (ret);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    public DataType getAttributeDataType(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @NotBlank final String attrName)
		    throws OrgModelException, DataSourceException,
		    ParameterException {
	try {
	    // The DataType comes back from the service already in the type this method declares, so it
	    // is returned without conversion.
	    return (getService().getAttributeDataType(
		    Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.orgmodel.Transformation
			    .fromIlm(entType),
		    attrName));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    /**
     * Overload resolution picks the protected getAttributeMetaData taking an adept2 session and an
     * ILM EntityType. Its adept2 result is then turned into the ILM list form by the core
     * Transformation.
     */
    @NotEmpty
    public List<@NotNull @Valid AttributeMetaData> getAttributeMetaData(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType)
		    throws DataSourceException, ParameterException {
	try {
	    return (de.bellero.ilm.core.orgmodelmanager.Transformation
		    .toIlm(getAttributeMetaData(
			    Transformation.fromIlm(getSessionFactory(), session),
			    entType)));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    @Valid
    public Entity getAgentForUserName(
	    @NotNull @Valid final SessionToken session,
	    @NotEmpty final String agentUserName)
		    throws OrgModelException, DataSourceException,
		    ParameterException {
	try {
	    // One converted session is reused for both the metadata lookup and the agent lookup, so
	    // both calls see the same session.
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    // Metadata is fetched for the AGENT type, matching the kind of entity this lookup returns,
	    // and it must exist before the entity conversion below.
	    final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
		    getAttributeMetaData(jSession,
			    de.bellero.adept2.model.orgmodel.EntityType.AGENT);
	    return (de.bellero.ilm.model.orgmodel.Transformation.toIlm(
		    getService().getAgentForUserName(jSession, agentUserName),
		    amd));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    @Valid
    public EntityEnabled entityExistsEnabled(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @NotNull final Long id)
		    throws DataSourceException, ParameterException {
	try {
	    // The service's existence and enabled state are converted into one EntityEnabled object by
	    // toIlmEntEnabled.
	    return (de.bellero.ilm.core.orgmodelmanager.Transformation
		    .toIlmEntEnabled(getService().entityExistsEnabled(
			    Transformation.fromIlm(getSessionFactory(), session),
			    de.bellero.ilm.model.orgmodel.Transformation
				    .fromIlm(entType),
			    id)));
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    @Valid
    public Entity getEntity(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @NotNull final Long id,
	    final List<@NotBlank String> attributes)
		    throws OrgModelException, DataSourceException,
		    ParameterException {
	// A null attribute list becomes an empty array, and a non-null list is copied into a String
	// array. For example, null gives new String[0], while ["name", "mail"] gives {"name", "mail"}.
	final String[] attrs = ObjectTools.transformNullRepl(attributes,
		l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
	try {
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    // Metadata is looked up for the requested type before the entity, so the conversion below
	    // has it ready.
	    final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
		    getAttributeMetaData(jSession, entType);
	    return (de.bellero.ilm.model.orgmodel.Transformation.toIlm(
		    getService().getEntity(jSession,
			    de.bellero.ilm.model.orgmodel.Transformation
				    .fromIlm(entType),
			    id, attrs),
		    amd));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @Valid
    public EntityInitialRemoteIteratorData getEntitiesForType(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @Default("true") Boolean excludeDisabled,
	    final List<@NotBlank String> attributes,
	    @Positive final Integer count)
		    throws ParameterException, OrgModelException,
		    DataSourceException, DataConsistencyException {
	// A null flag falls back to TRUE, matching the @Default("true") value, so disabled entities
	// are excluded unless the caller passes false.
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	final String[] attrs = ObjectTools.transformNullRepl(attributes,
		l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
	try {
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
		    getAttributeMetaData(jSession, entType);
	    // The service supplies the iterator itself, so results are not loaded into memory here as
	    // they are in getEntitiesForPolicy.
	    final RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret =
		    getService().getEntitiesIterator(jSession,
			    de.bellero.ilm.model.orgmodel.Transformation
				    .fromIlm(entType),
			    excludeDisabled.booleanValue(), attrs);
	    // count and the type's metadata go to eriws.init, which builds the initial data from the
	    // iterator.
	    return (this.eriws.init(ret, count, amd));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @Valid
    public EntityInitialRemoteIteratorData getEntitiesForPolicy(
	    @NotNull @Valid final SessionToken session,
	    @NotBlank final String orgPolicy,
	    @Default("true") Boolean excludeDisabled,
	    final List<@NotBlank String> attributes,
	    @Positive final Integer count)
		    throws ParameterException, OrgModelException, PolicyResolutionException,
		    DataSourceException, DataConsistencyException {
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	final String[] attrs = ObjectTools.transformNullRepl(attributes,
		l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
	try {
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    // Policy resolution returns a complete list instead of an iterator, so it is wrapped in an
	    // in-memory iterator below.
	    final List<de.bellero.adept2.model.orgmodel.Entity> list =
		    getService().getEntities(jSession, orgPolicy,
			    excludeDisabled.booleanValue(), attrs);
	    final EntityInitialRemoteIteratorData ret;
	    // A null or empty result yields null rather than an empty iterator, so callers must check
	    // the result for null.
	    if ((null != list) && !list.isEmpty()) {
		final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
			getAttributeMetaData(jSession, list.get(0).getType());
		final Pair<Long, Long> remItTimePair =
			this.remItAliveTime.get();
		final RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> remIt =
			new MemoryBasedCopyingRemoteIterator<>(list,
				remItTimePair.getFirst(), remItTimePair
					.getSecond(), getLogger());
		ret = this.eriws.init(remIt, count, amd);
	    } else {
		ret = null;
	    }
	    return (ret);
	} catch (final de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
	    throw new PolicyResolutionException(pre);
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @Valid
    public EntityInitialRemoteIteratorData getEntitiesFiltered(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @NotNull final EntityFilter filter,
	    @Default("true") Boolean excludeDisabled,
	    final List<@NotBlank String> attributes,
	    @Positive final Integer count)
		    throws OrgModelException, DataSourceException,
		    DataConsistencyException, ParameterException {
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	// The null-to-empty attribute handling is the same as in getEntity.
	final String[] attrs = ObjectTools.transformNullRepl(attributes,
		l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
	try {
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
		    getAttributeMetaData(jSession, entType);
	    // The ILM filter is converted by the core Transformation and passed with the type, so
	    // filtering is done by the service and not by this class.
	    final RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret =
		    getService().getEntitiesIterator(jSession,
			    de.bellero.ilm.model.orgmodel.Transformation
				    .fromIlm(entType),
			    de.bellero.ilm.core.orgmodelmanager.Transformation
				    .fromIlm(filter),
			    excludeDisabled.booleanValue(), attrs);
	    return (this.eriws.init(ret, count, amd));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    public Integer getEntityCount(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final EntityType entType,
	    @Default("true") Boolean excludeDisabled)
		    throws DataSourceException, ParameterException {
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	try {
	    // The Boolean flag is unboxed into the service call after the null default above, so it
	    // cannot be null here.
	    final int ret = getService().getEntityCount(
		    Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.orgmodel.Transformation
			    .fromIlm(entType),
		    excludeDisabled);
	    // The int count is autoboxed for the Integer return type.
	    return (ret);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @NotNull
    public Boolean relationExists(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final RelationType relType,
	    @NotNull final Long id1,
	    @NotNull final Long id2,
	    @Default("true") Boolean excludeDisabled)
		    throws OrgModelException, DataSourceException,
		    ParameterException {
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	try {
	    // relType is already the adept2 RelationType and is passed to the service unchanged,
	    // together with both ids.
	    final boolean ret = getService().relationExists(
		    Transformation.fromIlm(getSessionFactory(), session),
		    relType, id1, id2, excludeDisabled);
	    return (ret);
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    @Valid
    public EntityInitialRemoteIteratorData getRelatedEntities(
	    @NotNull @Valid final SessionToken session,
	    @NotNull final Long entityId,
	    @NotNull final RelationType relType,
	    @Default("true") Boolean leftToRight,
	    @Default("true") Boolean excludeDisabled,
	    final List<@NotBlank String> attributes,
	    @Positive final Integer count)
		    throws ParameterException, OrgModelException,
		    DataSourceException, DataConsistencyException {
	// Both flags default to TRUE independently when null: read the relation left to right and
	// exclude disabled entities.
	if (null == leftToRight) {
	    leftToRight = Boolean.TRUE;
	}
	if (null == excludeDisabled) {
	    excludeDisabled = Boolean.TRUE;
	}
	final String[] attrs = ObjectTools.transformNullRepl(attributes,
		l -> ArrayTools.toArray(l, String.class), () -> new String[0]);
	try {
	    final de.bellero.adept2.model.orgmodel.EntityType sourceType;
	    final de.bellero.adept2.model.orgmodel.EntityType targetType;
	    // The direction decides which side of the relation entityId belongs to. For example, when
	    // leftToRight is true, sourceType is the left-hand type and the results are of the
	    // right-hand type. When it is false, the two roles swap.
	    if (leftToRight.booleanValue()) {
		sourceType = relType.leftHandEntityType();
		targetType = relType.rightHandEntityType();
	    } else {
		sourceType = relType.rightHandEntityType();
		targetType = relType.leftHandEntityType();
	    }
	    final de.bellero.adept2.base.sessionmanagement.SessionToken jSession =
		    Transformation.fromIlm(getSessionFactory(), session);
	    // Metadata is fetched for the target type because the iterator returns entities on the far
	    // side of the relation, not entities of the source type.
	    final de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd =
		    getAttributeMetaData(jSession, targetType);
	    final RemoteIterator<List<de.bellero.adept2.model.orgmodel.Entity>> ret =
		    getService().getRelatedEntitiesIterator(jSession, sourceType,
			    entityId, relType, leftToRight.booleanValue(),
			    excludeDisabled.booleanValue(), attrs);
	    return (this.eriws.init(ret, count, amd));
	} catch (final de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
	    throw new OrgModelException(ome);
	} catch (final de.bellero.adept2.util.DataSourceException dse) {
	    throw new DataSourceException(dse);
	}
    }

    /**
     * This overload does not use a caller session; it gets a session token from the session
     * factory for this service's URIs and then delegates.
     */
    protected de.bellero.adept2.core.orgmodelmanager.AttributeMetaData getAttributeMetaData(
	    final EntityType type)
		    throws de.bellero.adept2.util.DataSourceException {
	return (getAttributeMetaData(getSessionFactory().getSessionToken(
		getServiceUris()),
		de.bellero.ilm.model.orgmodel.Transformation.fromIlm(type)));
    }

    /**
     * Converts the ILM entity type to the adept2 type and delegates to the adept2-typed overload.
     */
    protected de.bellero.adept2.core.orgmodelmanager.AttributeMetaData getAttributeMetaData(
	    final de.bellero.adept2.base.sessionmanagement.SessionToken session,
	    final EntityType type)
		    throws de.bellero.adept2.util.DataSourceException {
	return (getAttributeMetaData(session,
		de.bellero.ilm.model.orgmodel.Transformation.fromIlm(type)));
    }

    /**
     * Every metadata lookup in this class ends in this method, so overriding it in a subclass
     * changes the metadata used for all entity conversions and attribute queries above.
     */
    protected de.bellero.adept2.core.orgmodelmanager.AttributeMetaData getAttributeMetaData(
	    final de.bellero.adept2.base.sessionmanagement.SessionToken session,
	    final de.bellero.adept2.model.orgmodel.EntityType type)
		    throws de.bellero.adept2.util.DataSourceException {
	return (getService().getAttributeMetaData(session, type));
    }

}
