/*
 * Describes a mandatory parameter of an activity that was left unwritten. It is identified by
 * instance, node, node iteration and data element, together with the parameter name, identifier,
 * data type and access type. All eight values are kept in final fields, repeated in the message
 * and returned unchanged by the getters.
 */
package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * Thrown if a mandatory output parameter of an activity has not been written.
 */
public class MandatoryParameterValueNotSetException extends ValidationFailedException {

    private static final long serialVersionUID = 1L;

    protected final UUID instanceID;
    protected final int nodeID;
    protected final int nodeIteration;
    protected final int dataElementID;
    protected final String parameterName;
    protected final UUID identifierID;
    protected final AdeptDataType dataType;
    protected final AccessType accessType;

    /**
     * The constructor parameters are in the same order as the format arguments, so each argument's
     * position matches its %n$ index in the message.
     */
    public MandatoryParameterValueNotSetException(UUID instanceID, int nodeID, int nodeIteration, int dataElementID,
            String parameterName, UUID identifierID, AdeptDataType dataType, AccessType accessType) {
        // The positional specifiers rearrange the values for reading: access type (%8) comes
        // first, then name (%5), identifier (%6), data type (%7), node (%2), iteration (%3),
        // instance (%1) and data element (%4). For example, nodeID 4 and nodeIteration 2 yield "of
        // node #4 (iteration 2)".
        super(String.format("The mandatory %8$s parameter '%5$s' (%6$s, %7$s) of node #%2$d (iteration %3$d) of instance "
                + "%1$s has not been written (data element #%4$d).", instanceID, nodeID, nodeIteration, dataElementID,
                parameterName, identifierID, dataType, accessType));
        this.instanceID = instanceID;
        this.nodeID = nodeID;
        this.nodeIteration = nodeIteration;
        this.dataElementID = dataElementID;
        this.parameterName = parameterName;
        this.identifierID = identifierID;
        this.dataType = dataType;
        this.accessType = accessType;
    }

    public UUID getInstanceID() {
        return instanceID;
    }

    public int getNodeID() {
        return nodeID;
    }

    public int getNodeIteration() {
        return nodeIteration;
    }

    public int getDataElementID() {
        return dataElementID;
    }

    public String getParameterName() {
        return parameterName;
    }

    public UUID getIdentifierID() {
        return identifierID;
    }

    public AdeptDataType getDataType() {
        return dataType;
    }

    public AccessType getAccessType() {
        return accessType;
    }
}
