/*
 * Exposes the org-model change operations as a web-service layer over a wrapped
 * ModelChangeOperations service. Each method first converts the incoming SessionToken into a core
 * session through the session factory. It then converts ILM-side argument types into their core
 * counterparts and delegates to the service. The mutating methods catch the core checked
 * exceptions and rethrow them as the ILM exceptions with the same simple names. createEntity and
 * updateEntity first ask the sibling ModelExplorerWebService for attribute metadata, which their
 * entity conversion needs. Boxed parameters marked @Default are filled in locally when they arrive
 * as null.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.orgmodelmanager.OmExtMapping;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.model.orgmodel.PasswordEstimation;
import de.bellero.ilm.model.orgmodel.TransientEntity;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class ModelChangeOperationsWebService extends AbstractSubResourceWebService<ModelChangeOperations>
{
    /**
     * Sibling explorer service, used here only to look up the AttributeMetaData of an entity type
     * before converting entities in createEntity and updateEntity.
     */
    protected final ModelExplorerWebService mews;

    /**
     * The service and parent go to the superclass, which serves them back through getService() and
     * getSessionFactory(); the explorer is kept for metadata lookups.
     */
    public ModelChangeOperationsWebService( ModelChangeOperations _service, OrgModelManagerWebService _parent,
            ModelExplorerWebService _mews )
    {
        super( _service, _parent );
        this.mews = _mews;
    }

    @SuppressWarnings("deprecation")
    @NotNull
    @Valid
    public PasswordEstimation getPasswordQuality( @NotNull @Valid SessionToken _session,
            @NotBlank String _newPassword, Collection<@NotBlank String> _blacklist, String _locale )
        throws ParameterException
    {
        // A null locale string stays a null Locale instead of being parsed, so the core decides
        // the language; a tag such as "de-DE" becomes the German/Germany locale.
        Locale l = ObjectTools.transformNullSafe( _locale, Locale::forLanguageTag );
        // The core estimation is converted back into the ILM PasswordEstimation; unlike the
        // mutating methods, no core exceptions are caught and rewrapped here.
        return de.bellero.ilm.model.orgmodel.Transformation.toIlm( getService().getPasswordQuality(
                Transformation.fromIlm( getSessionFactory(), _session ), _newPassword, _blacklist, l ) );
    }

    public void addAttribute( @NotNull @Valid SessionToken _session, @NotNull EntityType _entType,
            @NotBlank String _attrName, @Default("STRING") DataType _dataType, @Default("-1") Integer _maxByteSize,
            @Default("false") Boolean _readOnly, List<@NotNull @Valid OmExtMapping> _omMapping )
        throws OrgModelException, DataSourceException, ParameterException
    {
        // Nulls are replaced with the same values the @Default annotations declare, so the core
        // call never receives a null data type, byte size or read-only flag.
        if ( null == _dataType )
            _dataType = DataType.STRING;
        if ( null == _maxByteSize )
            _maxByteSize = -1;
        if ( null == _readOnly )
            _readOnly = false;
        try
        {
            // The mapping list is split into a map and a collection, and both branches below pass
            // them on as two separate arguments.
            Pair<Map<String, String>, Collection<String>> pair = de.bellero.ilm.core.orgmodelmanager.Transformation
                    .fromIlmToColls( _omMapping );
            // Only the STRING branch passes _maxByteSize; for any other type the size is dropped,
            // so a DATE attribute sent with size 255 is created without it.
            if ( DataType.STRING == _dataType )
                getService().addStringAttribute( Transformation.fromIlm( getSessionFactory(), _session ),
                        de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entType ), _attrName, _maxByteSize,
                        _readOnly, pair.getFirst(), pair.getSecond() );
            else
                getService().addAttribute( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entType ), _attrName, _dataType,
                    _readOnly, pair.getFirst(), pair.getSecond() );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException ome )
        {
            // The catch names the core class by its fully qualified name because the imported
            // OrgModelException is the ILM type that wraps it.
            throw new OrgModelException( ome );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Unlike addAttribute, _modifyReadOnly gets no default and is passed on even when null, and
     * the mappings use the single-value fromIlm conversion instead of fromIlmToColls.
     */
    public void modifyAttribute( @NotNull @Valid SessionToken _session, @NotNull EntityType _entType,
            @NotBlank String _attrName, Boolean _modifyReadOnly, List<@NotNull @Valid OmExtMapping> _omMapping )
        throws OrgModelException, DataSourceException, ParameterException
    {
        try
        {
            getService().modifyAttribute( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entType ), _attrName, _modifyReadOnly,
                    de.bellero.ilm.core.orgmodelmanager.Transformation.fromIlm( _omMapping ) );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException ome )
        {
            throw new OrgModelException( ome );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    public void deleteAttribute( @NotNull @Valid SessionToken _session, @NotNull EntityType _entType,
            @NotBlank String _attrName )
        throws OrgModelException, DataSourceException, ParameterException
    {
        try
        {
            // The attribute is identified only by entity type and name; whatever the core does
            // with existing values of that attribute is left to it.
            getService().deleteAttribute( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entType ), _attrName );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException ome )
        {
            throw new OrgModelException( ome );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Returns the identifier the core assigns to the new agent. A rejected initial password
     * surfaces as the ILM PasswordPolicyException rather than as an OrgModelException.
     */
    public @NotNull Long createAgent( @NotNull @Valid SessionToken _session, @NotBlank String _agentUserName,
            @NotBlank String _initialPassword )
        throws OrgModelException, PasswordPolicyException, DataSourceException, ParameterException
    {
        try
        {
            return getService().createAgent( Transformation.fromIlm( getSessionFactory(), _session ), _agentUserName,
                    _initialPassword );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.base.security.PasswordPolicyException ppe )
        {
            throw new PasswordPolicyException( ppe );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    public @NotNull Long createEntity( @NotNull @Valid SessionToken _session,
            @NotNull @Valid TransientEntity _entToCreate )
        throws OrgModelException, PasswordPolicyException, DataSourceException, ParameterException
    {
        try
        {
            // Metadata is fetched inside the try before the conversion, because fromIlm needs the
            // attribute definitions of the entity's type to turn the transient entity into a core
            // one.
            AttributeMetaData amd = mews.getAttributeMetaData( _entToCreate.type );
            return getService().createEntity( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entToCreate, amd ) );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            // Besides the core create call, the metadata lookup and conversion above also run
            // inside this try, so core OrgModelExceptions they throw are rewrapped the same way.
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.base.security.PasswordPolicyException ppe )
        {
            throw new PasswordPolicyException( ppe );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Updates an existing entity. It follows the same metadata-then-convert sequence as
     * createEntity, but hands the persisted Entity with its identifier to the core update.
     */
    public void updateEntity( @NotNull @Valid SessionToken _session, @NotNull @Valid Entity _entToUpdate )
        throws OrgModelException, PasswordPolicyException, DataSourceException, ParameterException
    {
        try
        {
            // The type carried by the entity selects the metadata, so the entity's type field must
            // be set for the conversion to find its attributes.
            AttributeMetaData amd = mews.getAttributeMetaData( _entToUpdate.type );
            getService().updateEntity( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entToUpdate, amd ) );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.base.security.PasswordPolicyException ppe )
        {
            throw new PasswordPolicyException( ppe );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Deletes the entity with the given id within the converted entity type. _recursively is
     * handed to the core, which decides what happens to related entries.
     */
    public void deleteEntity( @NotNull @Valid SessionToken _session, @NotNull EntityType _entType, @NotNull Long _id,
            @Default("false") Boolean _recursively )
        throws OrgModelException, DataSourceException, ParameterException
    {
        // A missing flag means false, matching the declared default, so an omitted parameter never
        // reaches the core as null.
        if ( null == _recursively )
            _recursively = false;
        try
        {
            getService().deleteEntity( Transformation.fromIlm( getSessionFactory(), _session ),
                    de.bellero.ilm.model.orgmodel.Transformation.fromIlm( _entType ), _id, _recursively );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Links the two entities _el1 and _el2 by the given relation type, and the two ids keep their
     * order. RelationType is already the core type from the imported package, so it is passed on
     * without conversion.
     */
    public void addRelation( @NotNull @Valid SessionToken _session, @NotNull RelationType _relType, @NotNull Long _el1,
            @NotNull Long _el2 )
        throws OrgModelException, DataSourceException, ParameterException
    {
        try
        {
            getService().addRelation( Transformation.fromIlm( getSessionFactory(), _session ),
                    _relType, _el1, _el2 );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

    /**
     * Removes the relation between _el1 and _el2 for the given type. The arguments are passed in
     * the same order as addRelation, so the pair must match the one used when the relation was
     * added.
     */
    public void deleteRelation( @NotNull @Valid SessionToken _session, @NotNull RelationType _relType, @NotNull Long _el1,
            @NotNull Long _el2 )
        throws OrgModelException, DataSourceException, ParameterException
    {
        try
        {
            getService().deleteRelation( Transformation.fromIlm( getSessionFactory(), _session ),
                    _relType, _el1, _el2 );
        }
        catch ( de.bellero.adept2.core.orgmodelmanager.OrgModelException omc )
        {
            // As elsewhere, only the core OrgModelException and DataSourceException are rewrapped;
            // any other runtime failure from the core call propagates unchanged.
            throw new OrgModelException( omc );
        }
        catch ( de.bellero.adept2.util.DataSourceException dse )
        {
            throw new DataSourceException( dse );
        }
    }

}
