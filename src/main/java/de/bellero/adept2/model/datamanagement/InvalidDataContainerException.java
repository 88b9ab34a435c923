package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * This exception can be used to notify the PEE of an unsuitable DataContainer implementation returned by an
 * activity handler.
 */
public class InvalidDataContainerException extends Exception {

    private static final long serialVersionUID = -1458224991755631807L;
    protected final InputDataContainer invalidDataContainer;
    protected final String invalidParameterName;
    protected final UUID instanceID;
    /**
     * Integer.MIN_VALUE marks the node ID and iteration as unknown; the constructors that get no
     * DataContainer set it.
     */
    protected final int nodeID, nodeIteration;

    /**
     * This constructor creates a new exception and will fill in the exception message automatically for the
     * given data container(s).
     * 
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     * @param cause
     *            The exception that is the root cause for this container being invalid.
     */
    public InvalidDataContainerException(final DataContainer invalidDataContainer, final Throwable cause) {
        // The null check sits inside the super call because super must come first, so it fails
        // before createMessage dereferences the container. The parameter name is null here and
        // appears as "null" in the message.
        super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"), null), cause);
        this.invalidDataContainer = invalidDataContainer;
        this.invalidParameterName = null;
        // Instance, node and iteration are copied at construction, so later changes to the
        // container do not alter this exception.
        this.instanceID = invalidDataContainer.getInstanceID();
        this.nodeID = invalidDataContainer.getNodeID();
        this.nodeIteration = invalidDataContainer.getNodeIteration();
    }

    /**
     * This constructor creates a new exception WITHOUT filling in the exception message automatically for the
     * given data container(s). Be sure to include a proper message which contains the necessary information!
     * 
     * @param message
     *            The message that should be output to the exception.
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     */
    public InvalidDataContainerException(final String message, final DataContainer invalidDataContainer) {
        super(message);
        this.invalidDataContainer = ArgChecks.notNull(invalidDataContainer, "invalidDataContainer");
        this.invalidParameterName = null;
        this.instanceID = invalidDataContainer.getInstanceID();
        this.nodeID = invalidDataContainer.getNodeID();
        this.nodeIteration = invalidDataContainer.getNodeIteration();
    }

    /**
     * This constructor creates a new exception WITHOUT filling in the exception message automatically for the
     * given data container(s). Be sure to include a proper message which contains the necessary information!
     * 
     * @param message
     *            The message that should be output to the exception.
     * @param cause
     *            The exception that is the root cause for this container being invalid.
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     */
    public InvalidDataContainerException(final String message, final Throwable cause,
            final DataContainer invalidDataContainer) {
        super(message, cause);
        this.invalidDataContainer = ArgChecks.notNull(invalidDataContainer, "invalidDataContainer");
        this.invalidParameterName = null;
        this.instanceID = invalidDataContainer.getInstanceID();
        this.nodeID = invalidDataContainer.getNodeID();
        this.nodeIteration = invalidDataContainer.getNodeIteration();
    }

    /**
     * This constructor creates a new exception and will fill in the exception message automatically for the
     * given data container(s).
     * 
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     * @param invalidParameterName
     *            The name of the parameter that was not as expected.
     * @param cause
     *            The exception that is the root cause for this container being invalid.
     */
    public InvalidDataContainerException(final DataContainer invalidDataContainer,
            final String invalidParameterName, final Throwable cause) {
        // Both arguments are checked inside the super call, before the message is built.
        super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"),
                ArgChecks.notNull(invalidParameterName, "invalidParameterName")), cause);
        this.invalidDataContainer = invalidDataContainer;
        this.invalidParameterName = invalidParameterName;
        this.instanceID = invalidDataContainer.getInstanceID();
        this.nodeID = invalidDataContainer.getNodeID();
        this.nodeIteration = invalidDataContainer.getNodeIteration();
    }

    /**
     * The overload is chosen by static type: a DataContainer gets this message, with instance,
     * node and iteration, while an InputDataContainer gets the message below.
     */
    private static String createMessage(final DataContainer dc, final String param) {
        String ret =
                "The data container for process instance '%s', node ID %d, node iteration %d does not " +
                        "know the parameter '%s', the parameter has an unexpected data type or it has an " +
                        "unexpected value.";
        // For example: "... process instance '<uuid>', node ID 7, node iteration 0 does not know
        // the parameter 'x' ...".
        return ret = String.format(ret, dc.getInstanceID(), dc.getNodeID(), dc.getNodeIteration(), param);
    }

    /**
     * This constructor creates a new exception and will fill in the exception message automatically for the
     * given data container(s).
     * 
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     * @param invalidParameterName
     *            The name of the parameter that was not as expected.
     * @param cause
     *            The exception that is the root cause for this container being invalid.
     */
    public InvalidDataContainerException(final InputDataContainer invalidDataContainer,
            final String invalidParameterName, final Throwable cause) {
        super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"),
                ArgChecks.notNull(invalidParameterName, "invalidParameterName")), cause);
        this.invalidDataContainer = invalidDataContainer;
        this.invalidParameterName = invalidParameterName;
        // An InputDataContainer provides no instance or node data here, so the sentinels are used.
        this.instanceID = null;
        this.nodeID = Integer.MIN_VALUE;
        this.nodeIteration = Integer.MIN_VALUE;
    }

    /**
     * This constructor creates a new exception and will fill in the exception message automatically for the
     * given data container(s).
     * 
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     * @param invalidParameterName
     *            The name of the parameter that was not as expected.
     */
    public InvalidDataContainerException(final InputDataContainer invalidDataContainer,
            final String invalidParameterName) {
        super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"),
                ArgChecks.notNull(invalidParameterName, "invalidParameterName")));
        this.invalidDataContainer = invalidDataContainer;
        this.invalidParameterName = invalidParameterName;
        this.instanceID = null;
        this.nodeID = Integer.MIN_VALUE;
        this.nodeIteration = Integer.MIN_VALUE;
    }

    /**
     * Creates an exception for a missing parameter.
     * 
     * @param mandatoryParamName
     *            The name of the mandatory parameter.
     */
    public InvalidDataContainerException(final String mandatoryParamName) {
        // The cast selects the overload that handles a null container. A plain null would pick the
        // DataContainer overload, since that type is assignable to InputDataContainer, and it
        // dereferences the container.
        super(createMessage(
                (InputDataContainer) null, ArgChecks.notNull(mandatoryParamName, "mandatoryParamName")));
        this.invalidDataContainer = null;
        this.invalidParameterName = mandatoryParamName;
        this.instanceID = null;
        this.nodeID = Integer.MIN_VALUE;
        this.nodeIteration = Integer.MIN_VALUE;
    }

    private static String createMessage(final InputDataContainer idc, final String param) {
        String ret;
        // A null container comes only from the mandatory-parameter constructor.
        if (idc != null) {
            ret =
                    "The input data container '%s' does not know the parameter '%s', the parameter has " +
                            "an unexpected data type " +
                            "or it has an unexpected value.";
            // The container appears through its toString().
            ret = String.format(ret, idc, param);
        } else {
            ret = "Found mandatory input parameter '%s', but data container was null.";
            ret = String.format(ret, param);
        }
        return ret;
    }

    /**
     * This constructor creates a new exception and will fill in the exception message automatically for the
     * given data container(s).
     * 
     * @param invalidDataContainer
     *            The data container that was not conform to the expected data flow model for the respective
     *            node.
     * @param instanceID
     *            The expected instance ID of the container's originating process instance.
     * @param nodeID
     *            The expected node ID of the process instance's node instance.
     * @param nodeIteration
     *            The expected iteration of the process instance's node instance.
     */
    public InvalidDataContainerException(final InputDataContainer invalidDataContainer, final UUID instanceID,
            final int nodeID, final int nodeIteration) {
        // The instance ID must not be null, but the node ID and iteration are taken as given,
        // including negative values.
        super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"),
                ArgChecks.notNull(instanceID, "instanceID"), nodeID, nodeIteration));
        this.invalidDataContainer = invalidDataContainer;
        this.invalidParameterName = null;
        this.instanceID = instanceID;
        this.nodeID = nodeID;
        this.nodeIteration = nodeIteration;
    }

    /**
     * Told apart from the other overloads by its four parameters; the values shown are the
     * expected ones, not the container's.
     */
    private static String createMessage(final InputDataContainer idc, final UUID instId, final int nodeId,
            final int nodeIteration) {
        String ret =
                "The input data container '%s' does not conform to the data container expected for " +
                        "process instance '%s', node ID %d, node iteration %d.";
        ret = String.format(ret, idc, instId, nodeId, nodeIteration);
        return ret;
    }

    /**
     * @return The data container that was not as expected.
     */
    public InputDataContainer getInvalidDataContainer() {
        return this.invalidDataContainer;
    }

    /**
     * @return The name of the parameter that was not as expected. May be null if no parameter was specified.
     */
    public String getInvalidParameterName() {
        return this.invalidParameterName;
    }

    /**
     * @return The ID of the process instance the DataContainer should come from. May be null if no instance
     *         information is available. In that case, only other information such as {@link #getNodeID()} or
     *         {@link #getNodeIteration()} may indicate the desired DataContainer.
     */
    public UUID getInstanceID() {
        return this.instanceID;
    }

    /**
     * @return The desired node's ID in the process instance for which this input data container was invalid.
     *         May be negative if no node or node ID was given.
     */
    public int getNodeID() {
        // Integer.MIN_VALUE when the exception was built without a DataContainer or explicit node
        // data.
        return this.nodeID;
    }

    /**
     * @return The desired node's iteration in the process instance for which this input data container was
     *         invalid. May be negative if not applicable or if no information is available.
     */
    public int getNodeIteration() {
        // Integer.MIN_VALUE under the same conditions as getNodeID().
        return this.nodeIteration;
    }
}
