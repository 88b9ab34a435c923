/*
 * Holds the input and output parameter values of one activity execution, identified by process
 * instance ID, node ID and node iteration, on top of a savepoint-aware base container. The
 * retrieve methods read an input parameter under an expected AdeptDataType and cast the result.
 * The store methods write output parameters, and the stored methods read them back with the same
 * casts. Session-state, savepoint and unsaved-data calls drop the session token where there is one
 * and pass to the base class. Equality and hashing extend the base versions with the three
 * identity fields.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractSavepointDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

public class DbDataContainer extends AbstractSavepointDataContainer implements DataContainer {
	private static final long	serialVersionUID	= 1251195012996374844L;
	/**
	 * Together with nodeID and iteration, this identifies the activity execution the container
	 * belongs to. All three are fixed at construction and take part in subEquals and subHashCode.
	 */
	private final UUID			instanceID;
	private final int			nodeID;
	private final int			iteration;

	/**
	 * Builds a container without plugin information. The base class receives the parameter maps,
	 * session state, savepoint data, user attributes and logger, while this class keeps only the
	 * identity values.
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			byte[] sessionState, List<String> savepoints, Map<String, byte[]> spSessionStates,
			Map<String, Map<String, Serializable>> spOutParamValues, Map<String, String> userAttributes, Logger logger) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState,
				savepoints, savepoints, spOutParamValues, spSessionStates, userAttributes, logger);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	/**
	 * Same as the other constructor, but it also hands the supported plugins and plugin data to
	 * the base class.
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues,
			byte[] sessionState, List<String> savepoints, Map<String, byte[]> spSessionStates,
			Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes, Logger logger) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState,
				savepoints, savepoints, spOutParamValues, spSessionStates, supportedPlugins,
				pluginData, userAttributes, logger);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	@Override
	public DbDataContainer clone() {
		return (DbDataContainer) super.clone();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		return getInParamNull(parameterName);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// FLOAT values are read as Double and INTEGER values as Long, the same boxed types that
		// storeFloat and storeInteger produce.
		return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Ignoring a value marks the output parameter as null, and ignoredValue reads that mark
		// back.
		setOutParamNull(parameterName);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException {
		// The primitive argument is autoboxed (boolean to Boolean, double to Double, long to Long)
		// before setOutParam, which is given no type argument, unlike the getters.
		setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
		return getOutParamNull(parameterName);
	}

	@Override
	public boolean storedBoolean(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// The stored methods read the output side with the expected type, mirroring the retrieve
		// methods on the input side, and take no session token.
		return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date storedDate(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double storedFloat(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long storedInteger(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String storedString(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue storedUDT(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
		// These session-state and savepoint overloads discard the token and call the
		// single-argument base versions of the same name.
		storeSessionState(sessionState);
	}

	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint) {
		return restoreSessionState(savepoint);
	}

	@Override
	public void setSavepoint(SessionToken session, String savepoint) {
		setSavepoint(savepoint);
	}

	@Override
	public List<String> getSavepoints(SessionToken session) {
		return getSavepoints();
	}

	@Override
	public String getLastSavepoint(SessionToken session) {
		return getLastSavepoint();
	}

	@Override
	public UUID getInstanceID() {
		return this.instanceID;
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public int getNodeIteration() {
		return this.iteration;
	}

	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		// Returns the whole output type map, and unlike the other unsaved accessors it takes no
		// savepoint argument.
		return this.getOutputParameterTypes();
	}

	@Override
	public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
		// These unsaved-data accessors and savedSavepoints forward to the base class unchanged, so
		// the bookkeeping of unsaved savepoint data is kept there.
		return super.getUnsavedIgnoredParameters(savepoint);
	}

	@Override
	public Map<String, Serializable> getUnsavedValues(String savepoint) {
		return super.getUnsavedValues(savepoint);
	}

	@Override
	public byte[] getUnsavedSessionState(String savepoint) {
		return super.getUnsavedSessionState(savepoint);
	}

	@Override
	public List<String> getUnsavedSavepoints() {
		return super.getUnsavedSavepoints();
	}

	@Override
	public void savedSavepoints(String[] savepoints) {
		super.savedSavepoints(savepoints);
	}

	@Override
	public boolean subEquals(Object obj) {
		// Base-class state is compared first, and a mismatch returns at once; only after that is
		// obj cast and the identity fields compared. For example, two containers equal in the base
		// but with iterations 1 and 2 give false at the iteration check.
		boolean ret = super.subEquals(obj);
		if(!ret) {
			return ret;
		}

		DbDataContainer other = (DbDataContainer) obj;
		ret &= HashCalc.equals(this.instanceID, other.instanceID);
		ret &= this.nodeID == other.nodeID;
		ret &= this.iteration == other.iteration;
		if(!ret) {
			return ret;
		}
		return ret;
	}

	@Override
	public int subHashCode() {
		// Seeds the hash with the runtime class, then feeds the base hash and the same three
		// identity fields that subEquals compares.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(super.subHashCode());
		hash.feed(this.instanceID);
		hash.feed(this.nodeID);
		hash.feed(this.iteration);
		return hash.hashCode();
	}
}
