/*
 * Reads and writes instance data without naming a node or an iteration. The methods form two
 * families: external values, which can be read, stored and set to null, and latest values, which
 * can only be read. A single data element is addressed by instance ID and data element ID, while
 * getPublicDataContext and getInputDataContainer work on a whole Instance instead.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Instance;
import java.net.URI;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * Access to the data elements of a process instance from outside the process (external and latest values).
 */
@ProxyAllow
public interface ProcessUnawareAccess {

	/**
	 * Primitive getters cannot return null, so check isExternalValueNull before retrieving a
	 * boolean, float or integer.
	 */
	boolean isExternalValueNull(SessionToken session, UUID instanceID, int dataElementID);

	boolean retrieveExternalBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	Date retrieveExternalDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	double retrieveExternalFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	long retrieveExternalIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	String retrieveExternalStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	UDTValue retrieveExternalUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Reads the external UDT as a stream instead of as one value.
	 */
	ServerUDTInputStream retrieveExternalUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	URI retrieveExternalURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Null is written by its own method, because the primitive store methods have no way to
	 * express it.
	 */
	void setNullExternal(SessionToken session, UUID instanceID, int dataElementID);

	/**
	 * Every store method declares InvalidDataTypeException.
	 */
	void storeBooleanExternal(SessionToken session, UUID instanceID, int dataElementID, boolean value) throws InvalidDataTypeException;

	void storeDateExternal(SessionToken session, UUID instanceID, int dataElementID, Date value) throws InvalidDataTypeException;

	void storeFloatExternal(SessionToken session, UUID instanceID, int dataElementID, double value) throws InvalidDataTypeException;

	void storeIntegerExternal(SessionToken session, UUID instanceID, int dataElementID, long value) throws InvalidDataTypeException;

	void storeStringExternal(SessionToken session, UUID instanceID, int dataElementID, String value) throws InvalidDataTypeException;

	void storeUDTExternal(SessionToken session, UUID instanceID, int dataElementID, UDTValue value) throws InvalidDataTypeException;

	void storeURIExternal(SessionToken session, UUID instanceID, int dataElementID, URI value) throws InvalidDataTypeException;

	/**
	 * The latest-value family has no store methods; isLatestValueNull plays the part of
	 * isExternalValueNull for the primitive getters below.
	 */
	boolean isLatestValueNull(SessionToken session, UUID instanceID, int dataElementID);

	boolean retrieveLatestBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	Date retrieveLatestDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	double retrieveLatestFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	long retrieveLatestIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	String retrieveLatestStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	UDTValue retrieveLatestUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Incremental variant of retrieveLatestUDTValue, returning a stream.
	 */
	ServerUDTInputStream retrieveLatestUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	URI retrieveLatestURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException;

	/**
	 * Unlike in ProcessAwareAccess, the public data context is asked for without a node ID.
	 */
	ParameterDataContext getPublicDataContext(SessionToken session, Instance instance);

	/**
	 * Takes the wanted data element IDs as a set, so an ID given twice counts once.
	 */
	InputDataContainer getInputDataContainer(SessionToken session, Instance instance, Set<Integer> dataElementIDs);

}
