package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.simplexmlstorage.SimpleXMLWorklistManagerStorage;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * Worklist manager based on {@link AbstractWorklistManager} that stores its worklist items using a simple XML
 * based storage.
 */
// @formatter:off
@ConfigurationDescription( properties =
{
	@Property( name = "StorageDataDir", type = Property.Type.STRING, isRequired = true, 
				description = "Save Path for Worklist Manager Persistence.")
} )
// @formatter:on
public class XMLWorklistManager extends AbstractWorklistManager
{

    // StorageDataDir is declared required; the configuration is handed to the superclass, which
    // asks this class for its storage facility.
    public XMLWorklistManager( Configuration config, Registry registry ) throws ConfigurationException
    {
        super( config, registry );
    }

    /**
     * Creates a {@link SimpleXMLWorklistManagerStorage} using the worklist model factory and the filter factory
     * provided by the registry.
     * 
     * @throws ServiceNotKnownException
     */
    @Override
    protected WorklistManagerStorage createStorageFacility( SessionToken st, Configuration config ) throws ServiceNotKnownException, ConfigurationException
    {
        // Factories are looked up by registry name; a missing registration surfaces as
        // ServiceNotKnownException.
        WorklistModelFactory wMF = registry.getModelFactory( "WorklistModelFactory", WorklistModelFactory.class );
        FilterFactory fF = registry.getModelFactory( "FilterFactory", FilterFactory.class );
        // The manager itself is passed so the storage can call back into it.
        return new SimpleXMLWorklistManagerStorage( config, wMF, fF, this );
    }

}
