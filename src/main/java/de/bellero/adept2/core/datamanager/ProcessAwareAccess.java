/*
 * Gives node-bound access to instance data. Every read names the reading node and its iteration,
 * and every write names the writing node and its iteration, so each value is read and written in
 * the context of one node execution. Whole data containers can be fetched or flushed, and single
 * typed values can be read and stored. The values a node iteration wrote can be validated, or
 * dropped either entirely or back to a savepoint.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Instance;
import java.net.URI;
import java.util.Date;
import java.util.UUID;

/**
 * Read and write access to the data elements of a process instance, bound to the reading or writing node.
 */
@ProxyAllow
public interface ProcessAwareAccess {

	/**
	 * Container reads are addressed by node ID only; the single-value reads below also take the
	 * iteration.
	 */
	DataContainer getDataContainer( SessionToken session, Instance instance, int nodeID );

	/**
	 * flushSavepoint and flushDataContainer take the same arguments; only flushDataContainer
	 * returns a string, and both may throw InvalidDataContainerException.
	 */
	void flushSavepoint( SessionToken session, Instance instance, int writingNodeId, int writerIteration, DataContainer dataContainer, String savepoint ) throws InvalidDataContainerException;

	String flushDataContainer( SessionToken session, Instance instance, int writingNodeId, int writerIteration, DataContainer dataContainer, String savepoint ) throws InvalidDataContainerException;

	/**
	 * Returns a ParameterDataContext for the node rather than a container.
	 */
	ParameterDataContext getPublicDataContext( SessionToken session, Instance instance, int nodeID );

	/**
	 * Returns an InputDataContainer for the node, unlike the DataContainer of getDataContainer.
	 */
	InputDataContainer getNodeDataContainer( SessionToken session, Instance instance, int nodeID );

	/**
	 * Unlike getDataContainer, this needs an execution history and a node iteration, and it may
	 * throw InvalidActivityStateException.
	 */
	DataContainer getObsoleteDataContainer( SessionToken session, ExecutionHistory execHist, Instance instance, int nodeID, int iteration ) throws InvalidActivityStateException;

	/**
	 * Discarding is addressed by instance log ID, not by the instance ID the typed reads and
	 * writes use.
	 */
	void discardValue( SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID );

	void discardValue( SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID, String savepoint );

	/**
	 * The typed retrieve methods for boolean, float and integer return primitives, so they cannot
	 * report an absent value; ask isNull first.
	 */
	boolean isNull( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID );

	boolean retrieveBoolean( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	Date retrieveDate( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * Float values come back as double and integer values as long.
	 */
	double retrieveFloat( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	long retrieveInteger( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	String retrieveString( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	UDTValue retrieveUDT( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * The UDT can also be read incrementally as a stream rather than as one value.
	 */
	ServerUDTInputStream retrieveUDTIncrementally( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	URI retrieveURI( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * Each store method exists with and without a savepoint, and all of them declare
	 * InvalidDataTypeException.
	 */
	void storeBoolean( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, boolean value ) throws InvalidDataTypeException;

	void storeBoolean( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, boolean value ) throws InvalidDataTypeException;

	void storeDate( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, Date value ) throws InvalidDataTypeException;

	void storeDate( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, Date value ) throws InvalidDataTypeException;

	void storeFloat( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, double value ) throws InvalidDataTypeException;

	void storeFloat( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, double value ) throws InvalidDataTypeException;

	void storeInteger( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, long value ) throws InvalidDataTypeException;

	void storeInteger( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, long value ) throws InvalidDataTypeException;

	void storeString( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String value ) throws InvalidDataTypeException;

	void storeString( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, String value ) throws InvalidDataTypeException;

	void storeUDT( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, UDTValue value ) throws InvalidDataTypeException;

	void storeUDT( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, UDTValue value ) throws InvalidDataTypeException;

	void storeURI( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, URI value ) throws InvalidDataTypeException;

	void storeURI( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, URI value ) throws InvalidDataTypeException;

	/**
	 * Validation, dropping and partial dropping all work on what one node iteration wrote;
	 * validation takes a savepoint and may throw ValidationFailedException.
	 */
	void validateWrittenValues( SessionToken session, Instance instance, int nodeId, int nodeIteration, String savepoint ) throws ValidationFailedException;

	void dropWrittenValues( SessionToken session, Instance instance, int nodeID, int nodeIteration );

	/**
	 * Drops only back to the given savepoint and reports the outcome as a boolean.
	 */
	boolean dropWrittenValuesBackTo( SessionToken session, Instance instance, int nodeID, int nodeIteration, String savepoint );

}
