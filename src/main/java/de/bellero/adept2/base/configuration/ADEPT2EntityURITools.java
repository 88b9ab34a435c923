package de.bellero.adept2.base.configuration;

import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Builds entity URIs of the form <type>:/<instance>/<id>.
 */
public class ADEPT2EntityURITools {
    /**
     * The constant names are used verbatim as the URI scheme, so renaming one changes every URI
     * created for it.
     */
    public static enum ADEPT2Entity {
        template, instance, activityTemplate
    }

    protected static final Logger logger = LoggerTools.getLogger(ADEPT2EntityURITools.class);

    /**
     * Creates a valid {@link URI} for addressing an ADEPT2 entity such as a
     * template or instance. The URI is not associated with a specific
     * repository.
     *
     * @param instance
     *            the instance of the service, where this entity
     *            should be addressable
     * @param entityType
     *            the type of the entity. Valid entities are:
     *            <ul>
     *            <li><b>template</b></li>
     *            <li><b>instance</b></li>
     *            <li><b>activityTemplate</b></li>
     *            </ul>
     * @param entityID
     *            the entity's ID
     * @return a valid {@link URI} representing the entity.
     */
    public static URI createEntityURI(String instance, ADEPT2Entity entityType, long entityID) {
        // Example: instance "engine", type template and ID 42 give "template:/engine/42".
        // URI.create throws IllegalArgumentException if instance contains characters not allowed
        // in a URI, such as a space.
        URI entityURI = URI.create(String.format("%s:/%s/%s", entityType.name(), instance, entityID));
        logger.finest(String.format("Created entity URI '%s'.", entityURI.toString()));
        return entityURI;
    }

    /**
     * Checks if a given {@link URI} representing an {@link ADEPT2Entity} is
     * valid. Not implemented yet.
     *
     * @param entityURI
     *            the {@link URI} representing the entity
     * @return always <code>false</code>
     */
    public static boolean checkEntityURI(URI entityURI) {
        // TODO: check
        return false;
    }

    /**
     * Retrieves the service instance to which an entity is intended to belong,
     * based on the entity's {@link URI}. Not implemented yet.
     *
     * @param entityURI
     *            the entity's {@link URI}
     * @return always <code>null</code>
     */
    public static String getServiceInstance(URI entityURI) {
        // TODO: extract service instance
        return null;
    }

    /**
     * Retrieves an instance's {@link ADEPT2Entity}'s ID based on its
     * {@link URI}. Not implemented yet.
     *
     * @param entityURI
     *            the entity's {@link URI}
     * @return always <code>0</code>
     */
    public static long getEntityID(URI entityURI) {
        // TODO: extract entity id
        return 0;
    }
}
