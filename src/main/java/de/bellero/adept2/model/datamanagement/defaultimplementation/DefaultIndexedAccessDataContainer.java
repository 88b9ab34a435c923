package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidListValuedDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidUDTException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class is a simple wrapper for a DataContainer. It intercepts
 * all access to list-valued parameters and enables the user to
 * access the elements of these parameters by index.
 * That means that values for all specified indexed input variables are
 * read by the class when an object of it is constructed. In
 * consequence: THE CLASS MUST BE CLOSED WHEN NOT NEEDED ANYMORE!
 * Otherwise, the handles to the indexed input values will never be
 * closed.
 * Values for indexed output variables on the other hand are written to
 * memory and stored to the wrapped data container when
 * {@link #flush(SessionToken)} is called.
 */
public class DefaultIndexedAccessDataContainer extends SerialisablePluginDataContainer implements
        IndexedAccessDataContainer {

    /**
     * Also part of every name built by getBranchSavepoint, so changing it changes the savepoint
     * names as well as the serial form.
     */
    private static final long serialVersionUID = -8347227092477096693L;

    /*
     * Constants used to generate branch-savepoint names
     */
    private static final String BS_MAGICBASE = "VarparAt";

    public static final String getBranchSavepoint(int index) {
        // The name joins the fixed base, the index and serialVersionUID. Because the UID is
        // negative, index 3 gives "VarparAt3--8347227092477096693": one dash is the separator and
        // one is the sign. Changing serialVersionUID therefore also changes every savepoint name.
        return String.format("%s%d-%d", BS_MAGICBASE, index, serialVersionUID);
    }

    /**
     * Transient, and recreated in readObject after deserialisation.
     */
    protected transient Cleanup<RuntimeException> cleanup;
    /** the wrapped, non-indexed data container */
    protected final DataContainer wrappedContainer;

    /**
     * The indexed output parameters which are mandatory, that is, which need
     * to be written.
     */
    protected final Set<String> mandatoryOutputParameters;
    /**
     * The indexed input parameters which are optional; this set is always a
     * subset of the keys of {@link #indexedInputParameters}.
     */
    protected final Set<String> optionalIndexedInput;
    /**
     * Maps parameter names to values of list-valued parameters. The outer
     * collection should never be empty if the class is to make any sense; the
     * inner collections may be.
     */
    protected final Map<String, List<? extends Serializable>> indexedInputParameters;
    /**
     * From parameter names to UDT names of list-valued output parameters. This
     * map may be empty.
     */
    protected final Map<String, String> outputParamUdtNames;
    /**
     * Collects the values for the indexed output parameters, one list per
     * parameter name.
     */
    protected final Map<String, List<? extends Serializable>> outputParameters;

    /**
     * Bit-vector indicating which indices have been validated so far. Access
     * to this variable must be synchronised!
     */
    protected final boolean[] validated;

    /**
     * Transient, and reset to the default logger in readObject.
     */
    protected transient Logger logger;

    /**
     * Creates a new indexed access data container wrapping the given data
     * container.
     *
     * @param wrappedContainer     The wrapped {@link DataContainer}.
     * @param indexedInputParameter
     *                             The set of indexedInputParameters, indexed by the parameter name,
     *                             referencing the list values.
     * @param outputParameter      The set of list-valued output parameters.
     * @param listSize             The size of the list, i.e. the number of simulated indexed instances.
     */
    @SuppressWarnings("boxing")
    @Deprecated(since = "15.0.0", forRemoval = true)
    public DefaultIndexedAccessDataContainer(final DataContainer wrappedContainer,
            Map<ProcessModelParameter, List<? extends Serializable>> indexedInputParameter,
            Collection<ProcessModelParameter> outputParameter, int listSize) {
        // Delegates with a null logger, so the default logger is used.
        this(wrappedContainer, indexedInputParameter, outputParameter, listSize, null);
    }

    /**
     * Creates a new indexed access data container wrapping the given data
     * container.
     *
     * @param wrappedContainer     The wrapped {@link DataContainer}.
     * @param indexedInputParameter
     *                             The set of indexedInputParameters, indexed by the parameter name,
     *                             referencing the list values.
     * @param outputParameter      The set of list-valued output parameters.
     * @param listSize             The size of the list, i.e. the number of simulated indexed instances.
     * @param logger               The logger to be used. If {@code null}, a default logger will be used.
     */
    @SuppressWarnings("boxing")
    public DefaultIndexedAccessDataContainer(final DataContainer wrappedContainer,
            Map<ProcessModelParameter, List<? extends Serializable>> indexedInputParameter,
            Collection<ProcessModelParameter> outputParameter, int listSize, Logger logger) {
        ArgChecks.notNull(wrappedContainer, "wrappedContainer");
        // listSize must be positive. It fixes the length of the validated vector and of every
        // output list.
        ArgChecks.positive(listSize, "listSize");
        // use passed logger or default one if not provided
        this.logger = (logger != null) ? logger : LoggerTools.getLogger(this);
        this.wrappedContainer = wrappedContainer;
        // set the size of and init the collections
        this.validated = new boolean[listSize];
        // The same variable first collects optional inputs and then, reassigned, the mandatory
        // outputs.
        Set<String> tmpSet = new HashSet<>();
        if (indexedInputParameter == null) {
            // A null map is treated as no indexed inputs.
            indexedInputParameter = new HashMap<>(0);
        }
        Map<String, List<? extends Serializable>> tmpInMap = new HashMap<>(indexedInputParameter.size());
        for (Entry<ProcessModelParameter, List<? extends Serializable>> inputParameter : indexedInputParameter
                .entrySet()) {
            String pName = inputParameter.getKey().getName();
            // The input lists are wrapped as read-only views, not copied. Changes the caller makes
            // to its lists remain visible here.
            tmpInMap.put(pName, Collections.unmodifiableList(inputParameter.getValue()));
            if (inputParameter.getKey().isOptional()) {
                tmpSet.add(pName);
            }
        }
        this.optionalIndexedInput = Collections.unmodifiableSet(tmpSet);
        this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);
        tmpSet = new HashSet<>();
        if (outputParameter == null) {
            // A null collection is treated as no indexed outputs.
            outputParameter = new HashSet<>(0);
        }
        Map<String, String> types = new HashMap<>(outputParameter.size());
        Map<String, ArrayList<? extends Serializable>> tmpOutMap = new HashMap<>(outputParameter.size());
        for (ProcessModelParameter outputParam : outputParameter) {
            String pName = outputParam.getName();
            types.put(pName, outputParam.getUDTName());
            if (!outputParam.isOptional()) {
                tmpSet.add(pName);
            }
            // Every output list is pre-filled with listSize nulls so that set(index, ...) works
            // for any valid index. Null marks an index as not written or ignored.
            ArrayList<? extends Serializable> list = new ArrayList<>(listSize);
            for (int i = 0; i < listSize; i++) {
                list.add(null);
            }
            tmpOutMap.put(pName, list);
        }
        this.outputParamUdtNames = Collections.unmodifiableMap(types);
        this.mandatoryOutputParameters = Collections.unmodifiableSet(tmpSet);
        this.outputParameters = Collections.unmodifiableMap(tmpOutMap);
        // The cleanup task gets the temporary maps' value views rather than the unmodifiable
        // fields, so close() can clear them.
        this.cleanup = Cleanup.register(this);
        this.cleanup.addTask(new DiadcCleanup(tmpInMap.values(), tmpOutMap.values(), this));
    }

    /**
     * Restores an indexed access data container from the given states.
     *
     * @param session                   id of the session in which the constructor has been called
     * @param wrappedContainer          the wrapped {@link DataContainer}.
     * @param indexedInputParameter     The set of indexedInputParameters, given by their parameter names.
     * @param optionalIndexedInput      The set of optional indexedInputParameters, given by their parameter names.
     *                                  Might be empty but must only contain indexedInputParameters.
     * @param outParamUdtNames          Map from the output-parameter names to their (list-valued) UDT-names; may be {@code null}.
     * @param mandatoryOutputParameter  The set of indexed output parameters, which the process must write.
     * @param outputParameter           previously stored set of (mentioned) output parameters
     * @param validated                 Bit-vector indicating which values have been validated so far.
     * @throws InvalidDataContainerException The given UDT values cannot be parsed into the lists that they are supposed to represent.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public DefaultIndexedAccessDataContainer(SessionToken session, final DataContainer wrappedContainer,
            Set<String> indexedInputParameter, Set<String> optionalIndexedInput, Map<String, String> outParamUdtNames,
            Set<String> mandatoryOutputParameter, Map<String, UDTValue> outputParameter, boolean[] validated)
            throws InvalidDataContainerException {

        // Delegates with a null logger, so the default logger is used.
        this(session, wrappedContainer, indexedInputParameter, optionalIndexedInput, outParamUdtNames,
                mandatoryOutputParameter, outputParameter, validated, null);
    }


    /**
     * @param session                   id of the session in which the constructor has been called
     * @param wrappedContainer          the wrapped {@link DataContainer}.
     * @param indexedInputParameter     The set of indexedInputParameters, given by their parameter names.
     * @param optionalIndexedInput      The set of optional indexedInputParameters, given by their parameter names.
     *                                  Might be empty but must only contain indexedInputParameters.
     * @param outParamUdtNames          Map from the output-parameter names to their (list-valued) UDT-names; may be {@code null}.
     * @param mandatoryOutputParameter  The set of indexed output parameters, which the process must write.
     * @param outputParameter           previously stored set of (mentioned) output parameters
     * @param validated                 Bit-vector indicating which values have been validated so far.
     * @param logger                    Some logger. If no logger is given (i.e., {@code null}), a default logger will be used.
     * @throws InvalidDataContainerException The given UDT values cannot be parsed into the lists that they are supposed to represent.
     */
    public DefaultIndexedAccessDataContainer(SessionToken session, final DataContainer wrappedContainer,
            Set<String> indexedInputParameter, Set<String> optionalIndexedInput, Map<String, String> outParamUdtNames,
            Set<String> mandatoryOutputParameter, Map<String, UDTValue> outputParameter, boolean[] validated,
            Logger logger) throws InvalidDataContainerException {

        this.logger = (logger != null) ? logger : LoggerTools.getLogger(this);
        this.wrappedContainer = wrappedContainer;
        // The array is cloned so that later marking does not change the caller's array. Its length
        // sets the index range for all non-optional parameters.
        this.validated = validated.clone();
        Map<String, List<? extends Serializable>> tmpInMap = new HashMap<>(indexedInputParameter.size());
        // Unlike the first constructor, this one does not check that the optional names are also
        // keys of the input map.
        this.optionalIndexedInput = Collections.unmodifiableSet(new HashSet<>(optionalIndexedInput));
        for (String param : indexedInputParameter) {
            try {
                UDTValue listValue;
                // A null input parameter becomes an empty list, so every index of an optional
                // input then reads as null.
                if (wrappedContainer.isNull(session, param)) {
                    listValue = null;
                } else {
                    listValue = wrappedContainer.retrieveUDT(session, param);
                }
                tmpInMap.put(param, parseUDTValue(listValue, 0));
            } catch (NoSuchParameterException nspe) {
                throw new InvalidDataContainerException(wrappedContainer, param, nspe);
            } catch (InvalidDataTypeException idte) {
                throw new InvalidListValuedDataContainerException(wrappedContainer, param, idte);
            } catch (IOException ioe) {
                throw new InvalidListValuedDataContainerException(wrappedContainer, param, ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new InvalidListValuedDataContainerException(wrappedContainer, param, cnfe);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidListValuedDataContainerException(wrappedContainer, param, xmlfe);
            }
        }
        this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);
        Map<String, List<? extends Serializable>> tmpOutMap = new HashMap<>(outputParameter.size());
        this.mandatoryOutputParameters = Collections.unmodifiableSet(new HashSet<>(mandatoryOutputParameter));
        for (Entry<String, UDTValue> outParam : outputParameter.entrySet()) {
            try {
                // A null stored value yields an empty list with capacity validated.length, not a
                // list of nulls like the one the first constructor builds.
                tmpOutMap.put(outParam.getKey(), parseUDTValue(outParam.getValue(), validated.length));
            } catch (IOException ioe) {
                throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), cnfe);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), xmlfe);
            }
        }
        this.outputParameters = Collections.unmodifiableMap(tmpOutMap);
        if (outParamUdtNames != null) {
            Map<String, String> types = new HashMap<>(outParamUdtNames);
            this.outputParamUdtNames = Collections.unmodifiableMap(types);
        } else {
            this.outputParamUdtNames = Collections.emptyMap();
        }
        this.cleanup = Cleanup.register(this);
        this.cleanup.addTask(new DiadcCleanup(tmpInMap.values(), tmpOutMap.values(), this));
    }

    // region Simple retrieve* methods

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#isNull(SessionToken,
     * String)
     *
     */
    @Override
    public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.isNull(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveInteger(SessionToken,
     * String)
     */
    @Override
    public long retrieveInteger(SessionToken session, String parameterName)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveInteger(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveFloat(SessionToken,
     * String)
     */
    @Override
    public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveFloat(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveBoolean(SessionToken,
     * String)
     */
    @Override
    public boolean retrieveBoolean(SessionToken session, String parameterName)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveBoolean(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveString(SessionToken,
     * String)
     */
    @Override
    public String retrieveString(SessionToken session, String parameterName)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveString(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveDate(SessionToken,
     * String)
     */
    @Override
    public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveDate(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveURI(SessionToken,
     * String)
     */
    @Override
    public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveURI(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#retrieveUDT(SessionToken,
     * String)
     */
    @Override
    public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveUDT(session, parameterName);
    }

    /**
     * {@link DataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.DataContainer#close()
     */
    @Override
    public void close() {
        // Runs the registered cleanup task, which processes the value lists of inputs and outputs.
        this.cleanup.clean();
    }

    /**
     * Names of list-valued inputs are rejected here. Any other name, including a list-valued
     * output, is passed to the wrapped container unchanged.
     */
    protected void checkSimpleType(String parameterName) throws NoSuchParameterException {
        if (this.indexedInputParameters.containsKey(parameterName)) {
            String msg = "Parameter '%s' is of type list and needs to be accessed with an index!";
            throw new NoSuchParameterException(String.format(msg, parameterName), parameterName);
        }
    }

    // endregion

    // region Wrapped container

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#getWrappedDataContainer()
     */
    @Override
    public DataContainer getWrappedDataContainer() {
        return this.wrappedContainer;
    }

    // endregion

    // region Retrieve Values of (Virtual) List Parameters

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#isNull(SessionToken,
     * String, int)
     */
    @Override
    public boolean isNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
        // indexValid returns false only for optional indexed inputs outside their actual input
        // list. Such an index therefore reads as null instead of throwing. For every other
        // parameter an out-of-range index throws NoSuchParameterException.
        boolean ret = !indexValid(parameterName, index); // An unknown index is always "null" :)
        if (!ret) {
            List<? extends Object> values = getInputParameterValues(parameterName);
            ret = (values.get(index) == null);
        }
        return ret;
    }

    /**
     * Null values are reported with IllegalStateException, not with NoSuchParameterException.
     */
    private void checkNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
        if (this.isNull(session, parameterName, index)) {
            String msg = "The value for '%s' with index '%d' is null and cannot be returned.";
            throw new IllegalStateException(String.format(msg, parameterName, index));
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveInteger(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public long retrieveInteger(SessionToken session, String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkNull(session, parameterName, index);

        try {
            // The unchecked cast itself never fails. A ClassCastException only arises when the
            // element is returned as a Long, and the catch below relies on that.
            List<Long> values = (List<Long>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveFloat(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public double retrieveFloat(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkNull(session, parameterName, index);
        try {
            List<Double> values = (List<Double>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveBoolean(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean retrieveBoolean(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkNull(session, parameterName, index);

        try {
            List<Boolean> values = (List<Boolean>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveString(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public String retrieveString(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException, InvalidDataTypeException {
        checkNull(session, parameterName, index);

        try {
            List<String> values = (List<String>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveDate(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Date retrieveDate(SessionToken session, String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkNull(session, parameterName, index);

        try {
            List<Date> values = (List<Date>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveURI(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public URI retrieveURI(SessionToken session, String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkNull(session, parameterName, index);

        try {
            List<URI> values = (List<URI>) getInputParameterValues(parameterName);
            return values.get(index);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#retrieveUDT(SessionToken,
     * String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public UDTValue retrieveUDT(SessionToken session, String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkNull(session, parameterName, index);
        try {
            List<UDTValue> values = (List<UDTValue>) getInputParameterValues(parameterName);
            UDTValue ret = values.get(index);
            if (ret != null) {
                // The stored instance is handed out only through CloseIgnoringWrapper, never
                // directly. The value that cleanup closes is therefore not passed to the caller.
                ret = CloseIgnoringWrapper.wrap(ret);
            }
            return ret;
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
            // No actual UDT name is known here, so an empty string is passed.
            throw new InvalidUDTException(parameterName, expctUDT, "");
        }
    }

    // endregion

    // region Output Methods for (Virtual) List Parameters

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#ignoreValue(SessionToken,
     * String,
     * int)
     */
    @Override
    public void ignoreValue(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
        // The return value is ignored. The call only serves to throw for out-of-range indices of
        // non-optional parameters.
        indexValid(parameterName, index);
        List<? extends Object> values = this.getOutputParameterValues(parameterName);
        Object prev;
        synchronized (values) {
            prev = values.set(index, null);
        }
        // The replaced value is closed outside the lock, so readers are not blocked while it
        // closes.
        if (prev instanceof AutoCloseable) {
            IoTools.closeLogged(this.logger, (AutoCloseable) prev);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#ignoredValue(String,
     * int)
     */
    @Override
    public boolean ignoredValue(String parameterName, int index) throws NoSuchParameterException {
        indexValid(parameterName, index);
        List<? extends Object> values = this.getOutputParameterValues(parameterName);
        synchronized (values) {
            // Ignored and never-written indices both read as null here and cannot be told apart.
            return (values.get(index) == null);
        }
    }

    /**
     * This also throws for an index that was never written, not only for an ignored one.
     */
    private void checkIgnored(String parameterName, int index) throws NoSuchParameterException {
        if (this.ignoredValue(parameterName, index)) {
            String msg = "The value for '%s' with index '%d' is null and cannot be returned.";
            throw new IllegalStateException(String.format(msg, parameterName, index));
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeInteger(SessionToken,
     * String,
     * int, long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeInteger(SessionToken session, String parameterName, int index, long value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                // Every access to an output list synchronises on the list itself. flush,
                // validateWrittenValues and getOutputParameterValues use the same monitor.
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedInteger(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public long storedInteger(String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        // Bounds are checked through checkIgnored, which calls indexValid.
        checkIgnored(parameterName, index);

        try {
            List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index).longValue();
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeFloat(SessionToken,
     * String,
     * int, double)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeFloat(SessionToken session, String parameterName, int index, double value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedFloat(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public double storedFloat(String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index).doubleValue();
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeBoolean(SessionToken,
     * String,
     * int, boolean)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeBoolean(SessionToken session, String parameterName, int index, boolean value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedBoolean(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean storedBoolean(String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index).booleanValue();
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeString(SessionToken,
     * String,
     * int, String)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeString(SessionToken session, String parameterName, int index, String value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<String> values = (List<String>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedString(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public String storedString(String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<String> values = (List<String>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeDate(SessionToken,
     * String,
     * int, Date)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeDate(SessionToken session, String parameterName, int index, Date value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedDate(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Date storedDate(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeURI(SessionToken,
     * String,
     * int, URI)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeURI(SessionToken session, String parameterName, int index, URI value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);

        try {
            List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                values.set(index, value);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedURI(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public URI storedURI(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
            synchronized (values) {
                return values.get(index);
            }
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storeUDT(SessionToken,
     * String,
     * int, UDTValue)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void storeUDT(SessionToken session, String parameterName, int index, UDTValue value)
            throws NoSuchParameterException, InvalidDataTypeException {
        indexValid(parameterName, index);
        try {
            List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
            // Store a copy of the value, not the caller's instance.
            value = ADEPT2UDTValue.cloneUnchecked(value, true);
            UDTValue prev;
            synchronized (values) {
                prev = values.set(index, value);
            }
            IoTools.closeLogged(this.logger, prev);
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
            throw new InvalidUDTException(parameterName, expctUDT, "");
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#storedUDT(String,
     * int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public UDTValue storedUDT(String parameterName, int index) throws NoSuchParameterException,
            InvalidDataTypeException {
        checkIgnored(parameterName, index);

        try {
            List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
            UDTValue ret;
            synchronized (values) {
                ret = values.get(index);
            }
            if (ret != null) {
                // Same wrapping as for input UDTs, so the returned value is not the instance that
                // this container closes on cleanup.
                ret = CloseIgnoringWrapper.wrap(ret);
            }
            return ret;
        } catch (ClassCastException e) {
            // The parameter is not of the expected type.
            String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
            throw new InvalidUDTException(parameterName, expctUDT, "");
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#validateWrittenValues(SessionToken,
     * int)
     */
    @Override
    public void validateWrittenValues(SessionToken session, int index) throws ValidationFailedException {
        // This check comes before the lock and throws IndexOutOfBoundsException, not the
        // NoSuchParameterException that indexValid throws.
        if ((index < 0) || (index >= this.validated.length)) {
            String msg = "Index %d does not conform to 0 <= i < %d!";
            throw new IndexOutOfBoundsException(String.format(msg, index, this.validated.length));
        }
        // The index is marked validated before the mandatory outputs are checked, so it stays
        // marked even when the loop below throws ValidationFailedException.
        synchronized (this.validated) {
            this.validated[index] = true;
        }

        // check the mandantory indices
        for (String mandOutput : this.mandatoryOutputParameters) {
            List<? extends Serializable> listValue = this.outputParameters.get(mandOutput);
            synchronized (listValue) {
                if (listValue.get(index) == null) {
                    String msg = "The subprocess at %d does not write the mandatory output parameter %s";
                    throw new ValidationFailedException(String.format(msg, index, mandOutput));
                }
            }
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#validatedAll()
     */
    @Override
    public boolean validatedAll() {
        synchronized (this.validated) {
            boolean ret = true;
            // The loop stops at the first unvalidated index. An empty vector, which only the
            // restoring constructor can supply, counts as all validated.
            for (int i = 0; ret && (i < this.validated.length); i++) {
                ret = ret && this.validated[i];
            }
            return ret;
        }
    }

    /**
     * {@link IndexedAccessDataContainer}
     *
     * @see de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer#flush(SessionToken)
     */
    @Override
    public void flush(SessionToken session) throws InvalidDataContainerException {
        for (Entry<String, List<? extends Serializable>> outputParameter : this.outputParameters.entrySet()) {
            String pName = outputParameter.getKey();
            List<? extends Serializable> listValue = outputParameter.getValue();
            boolean isNull = true;
            // The lock on the output list is held while the wrapped container is written, so
            // concurrent store calls for this parameter wait until it is flushed. The first
            // failing parameter aborts the flush, and parameters handled before it have already
            // been written.
            synchronized (listValue) {
                for (Object value : listValue) {
                    // A list whose entries are all null, because nothing was written or everything
                    // was ignored, is handed to the wrapped container's ignoredValue instead of
                    // being stored as a list.
                    if (value != null) {
                        isNull = false;
                        break;
                    }
                }
                try {
                    if (isNull) {
                        this.wrappedContainer.ignoredValue(pName);
                    } else {
                        // The merged value is closed by try-with-resources once storeUDT returns,
                        // so the wrapped container must not depend on this instance staying open.
                        try (
                                UDTValue value = this.createAndMergeOutputValue(pName, listValue)) {
                            this.wrappedContainer.storeUDT(session, pName, value);
                        }
                    }
                } catch (NoSuchParameterException nspe) {
                    throw new InvalidDataContainerException(this.wrappedContainer, pName, nspe);
                } catch (InvalidDataTypeException idte) {
                    throw new InvalidListValuedDataContainerException(this.wrappedContainer, pName, idte);
                } catch (IOException ioe) {
                    throw new InvalidListValuedDataContainerException(this.wrappedContainer, pName, ioe);
                }
            }
        }
    }

    // endregion

    // region Hilfsfunktionen

    /**
     * Checks whether the given index is valid for the given parameter. The
     * result of this check is returned.
     *
     * @param parameter The name of the (indexed) parameter that we validate the index for.
     * @param index     The index that shall be valid for the parameter.
     * @return Whether the index is valid; for optional indexed input parameters this is
     * {@code false} if the index lies outside of the input values.
     * @throws NoSuchParameterException The index does not conform to 0 &lt;= i &lt; list size for a
     *                                  parameter which is not an optional indexed input parameter.
     */
    protected boolean indexValid(String parameter, int index) throws NoSuchParameterException {
        final boolean ret;
        // Optional indexed inputs are bounded by the length of their own input list, not by
        // listSize. All other parameters, inputs and outputs alike, use 0 <= index <
        // validated.length.
        if (this.optionalIndexedInput.contains(parameter)) {
            List<? extends Object> values = getInputParameterValues(parameter);
            ret = ((values != null) && (index >= 0) && (index < values.size()));
        } else if ((index < 0) || (index >= this.validated.length)) {
            String msg = "Index %d does not conform to 0 <= i < %d!";
            throw new NoSuchParameterException(String.format(msg, index, this.validated.length), parameter);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Throws for names that are not list-valued inputs. Callers rely on this check for unknown
     * names.
     */
    protected List<? extends Serializable> getInputParameterValues(String parameterName) throws NoSuchParameterException {
        if (!this.indexedInputParameters.containsKey(parameterName)) {
            String msg = "Input parameter '%s' is not of type list and needs to be accessed directly!";
            throw new NoSuchParameterException(String.format(msg, parameterName), parameterName);
        }
        return this.indexedInputParameters.get(parameterName);
    }

    /**
     * Throws for names that are not list-valued outputs, so store calls cannot create new
     * parameters.
     */
    protected List<? extends Serializable> getOutputParameterValues(String parameterName) throws NoSuchParameterException {
        if (!this.outputParameters.containsKey(parameterName)) {
            String msg = "Output parameter '%s' is not of type list and needs to be accessed directly!";
            throw new NoSuchParameterException(String.format(msg, parameterName), parameterName);
        }
        return this.outputParameters.get(parameterName);
    }

    /**
     * The method merges the input and output values of the given parameter into a new {@link UDTValue}
     * and returns it. Output values take precedence over input values.
     *
     * @param parameterName the name of the parameter for which the input and output values should be merged
     * @param valueList     the output values of the given parameterName
     * @return the UDTValue which contains the merged output and input values
     * @throws IOException if the UDTValue cannot be created
     */
    private UDTValue createAndMergeOutputValue(String parameterName, List<? extends Serializable> valueList) throws IOException {

        // The capacity is only a hint. The merged list may grow past listSize when the input list
        // is longer.
        ArrayList<Serializable> valueListCopy = new ArrayList<>(this.validated.length);
        List<? extends Serializable> inputValues = indexedInputParameters.get(parameterName);
        UDTValue ret;
        if (inputValues != null) {
            // The merged list is as long as the longer of the two lists, and a non-null output
            // value wins at each position. For example, input [a, b, c] and output [null, X] give
            // [a, X, c]. An index whose output is null falls back to the input value, so ignoring
            // an output there keeps the input value in the stored list.
            for (int i = 0; i < Math.max(inputValues.size(), valueList.size()); i++) {
                Serializable inputValue = null;
                Serializable outputValue = null;

                if (i < valueList.size()) {
                    outputValue = valueList.get(i);
                }
                if (i < inputValues.size()) {
                    inputValue = inputValues.get(i);
                }
                valueListCopy.add((outputValue != null) ? outputValue : inputValue);
            }

            ret = createUdtValue(parameterName, valueListCopy);
        } else {
            // Without input values, the output list is encoded as it is, nulls included.
            ret = createUdtValue(parameterName, valueList);
        }

        return ret;
    }

    /**
     * Creates an {@link UDTValue} containing the given values.
     *
     * @param parameterName  the explicit parameter name as specified by this class
     * @param valuesToStore  the values to be stored in the {@link UDTValue}
     * @return an {@link UDTValue} containing the given {@code valuesToStore}
     * @throws IOException if the UDTValue cannot be created
     */
    private UDTValue createUdtValue(String parameterName, List<? extends Serializable> valuesToStore) throws IOException {
        String udtName = this.outputParamUdtNames.get(parameterName);
        if (udtName == null) {
            // "java.util.List" does not start with "List", so parameters without a known UDT name
            // always take the plain Java serialisation branch below.
            udtName = "java.util.List";
        }
        UDTValue ret;
        // Only names starting with "List" are built through ListUdt. If the created value carries
        // a different UDT name, its bytes are copied into a new value under the expected name. The
        // temporary value is closed in the finally block even when the copy fails.
        if (udtName.startsWith("List")) {
            ret = ListUdt.createListUdt(udtName, valuesToStore);
            if (!udtName.equals(ret.getUserDefinedType())) {
                // the UDT name differs, so copy the data into a value having the expected UDT name
                UDTValue close = ret;
                try {
                    ret = new ADEPT2UDTValue(
                            ret.getInputStream(),
                            ret.getSize(-1),
                            udtName);
                } finally {
                    IoTools.closeLogged(this.logger, close);
                }
            }
        } else {
            ret = new ADEPT2UDTValue(
                    StreamTools.toInputStream((Serializable) valuesToStore, false),
                    -1L,
                    udtName);
        }
        return ret;
    }

    /**
     * Creates a list of objects from an {@link UDTValue}.
     * If the value is not {@code null} and
     * - it's a {@link ListUdt}, all values are retrieved from it.
     * - it's not a ListUDT, the list is deserialised from the input stream of the value.
     *
     * @param value     The list-valued UDT-Value
     * @param valueSize The initial capacity of the list if the value is {@code null}.
     * @return The list created from the given value.
     * @throws IOException            The given value could not be parsed.
     * @throws XMLFormatException     The given value could not be parsed.
     * @throws ClassNotFoundException The given value could not be parsed.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<? extends Serializable> parseUDTValue(UDTValue value, int valueSize) throws IOException,
            XMLFormatException, ClassNotFoundException {
        final ArrayList<? extends Serializable> ret;
        if (value != null) {
            // A list obtained from a ListUdt is reused if it already is an ArrayList and copied
            // otherwise. Any other UDT must deserialise to an ArrayList, or the cast throws
            // ClassCastException.
            if (SystemDataConstants.isListUdt(value.getUserDefinedType())) {
                try (
                        ListUdt listUdt = new ListUdt(value)) {
                    List<Serializable> list = listUdt.getListPlain();
                    if (list instanceof ArrayList) {
                        ret = (ArrayList<? extends Serializable>) list;
                    } else {
                        ret = new ArrayList<>(list);
                    }
                }
            } else {
                // deserialise the list directly from the value
                ret = (ArrayList<? extends Serializable>) StreamTools.fromInputStream(value.getInputStream());
            }
        } else {
            // Null value: The list is not initialised.
            // -> Create an empty list with the given capacity.
            ret = new ArrayList<>(valueSize);
        }
        return ret;
    }

    /**
     * Cleanup Mechanism for the contents of the {@link DefaultIndexedAccessDataContainer}.
     */
    protected static final class DiadcCleanup extends CleanupTask.AbstractCleanupTask<RuntimeException> {

        /**
         * The input values for the indexed input parameters.
         */
        protected final Collection<? extends Collection<? extends Serializable>> indInputValues;
        /**
         * The output values for the indexed output parameters.
         */
        protected final Collection<? extends Collection<? extends Serializable>> outValues;

        /**
         * Uses the current field values. After deserialisation these are the unmodifiable maps.
         */
        protected DiadcCleanup(DefaultIndexedAccessDataContainer obj) {
            this(obj.indexedInputParameters.values(), obj.outputParameters.values(), obj);
        }

        /**
         * Creates an instance that cleans up the given {@link DefaultIndexedAccessDataContainer}
         * object
         * by closing all values of the given collections of input/output parameter values and then clearing the
         * corresponding collections.
         *
         * @param indInputParamValues The collection of indexed input parameter values to clean up.
         * @param outputParamValues   The collection of indexed output parameter values to clean up.
         * @param obj                 The container to clean up, providing the logger. This parameter is mandatory.
         */
        protected DiadcCleanup(Collection<? extends Collection<? extends Serializable>> indInputParamValues,
                Collection<? extends Collection<? extends Serializable>> outputParamValues,
                DefaultIndexedAccessDataContainer obj) {
            // obj only supplies the logger. The collections are kept as given, so the cleanup acts
            // on the container's live lists.
            super("IndexedAccessDataContainerParamValueClosing", obj.logger);
            this.indInputValues = indInputParamValues;
            this.outValues = outputParamValues;
        }

        @Override
        public void cleanup(boolean explicit) throws RuntimeException {
            // When closing is skipped, the lists are neither closed nor cleared.
            if (!StreamTools.skipClosing()) {
                for (Collection<? extends Serializable> values : this.indInputValues) {
                    IoTools.closeLogged(this.logger, values);
                }
                try {
                    // For the task registered by the constructors, these collections are the
                    // values() views of the temporary HashMaps behind the unmodifiable fields, so
                    // clear() empties those maps. After close, later indexed accesses find no
                    // parameters and throw NoSuchParameterException. For the task registered in
                    // readObject, the views belong to unmodifiable maps, so clear() throws and the
                    // maps keep their entries.
                    this.indInputValues.clear();
                } catch (UnsupportedOperationException e) {
                    // unmodifiable collection, nothing to clear
                }
                for (Collection<? extends Serializable> values : this.outValues) {
                    IoTools.closeLogged(this.logger, values);
                }
                try {
                    this.outValues.clear();
                } catch (UnsupportedOperationException e) {
                    // unmodifiable collection, nothing to clear
                }
            }
        }
    }

    /**
     * Customised deserialisation.
     *
     * @param in The object input stream to be deserialised.
     * @throws IOException            Error inside the non-transient fields or superclass.
     * @throws ClassNotFoundException Error inside the non-transient fields or superclass.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // read the non-transient fields, then recreate the transient ones
        in.defaultReadObject();
        // After deserialisation the default logger is always used, and any logger given to a
        // constructor is not restored.
        this.logger = LoggerTools.getLogger(this);
        this.cleanup = Cleanup.register(this);
        // This task sees the deserialised unmodifiable maps, so it can close the value lists but
        // not clear them.
        this.cleanup.addTask(new DiadcCleanup(this));
    }

    // endregion

    // region Getters used for serialising the data container

    /**
     * Get function for the set of indexed input parameters for the serialisation.
     *
     * @return Unmodifiable set of the names of the indexed input parameters.
     */
    public Set<String> getIndexedInputParameter() {
        // Returns a snapshot. Later changes to the container are not reflected in it.
        return Collections.unmodifiableSet(new HashSet<>(this.indexedInputParameters.keySet()));
    }

    /**
     * Get function for the set of optional indexed input parameters for the serialisation.
     *
     * @return Unmodifiable set of the names of the optional indexed input parameters.
     */
    public Set<String> getOptionalIndexedInputParameter() {
        return Collections.unmodifiableSet(new HashSet<>(this.optionalIndexedInput));
    }

    /**
     * Get function for the set of UDT names for indexed output parameters for the serialisation.
     *
     * @return The map of output parameter names (key) and their UDT names.
     */
    public Map<String, String> getOutputParameterUdtNames() {
        return Collections.unmodifiableMap(new HashMap<>(this.outputParamUdtNames));
    }

    /**
     * Get function for the set of mandatory indexed output parameters for the serialisation.
     *
     * @return Unmodifiable set of the names of all mandatory output parameters.
     */
    public Set<String> getMandatoryOutputParameter() {
        return Collections.unmodifiableSet(new HashSet<>(this.mandatoryOutputParameters));
    }

    /**
     * Get function for the map of indexed output parameters and their current values for the serialisation.
     *
     * @return Unmodifiable map of the indexed output parameters and their values.
     */
    public Map<String, UDTValue> getOutputParameterValues() {
        // Unlike flush, the output lists are not merged with input values here, and lists
        // containing only nulls are encoded as well.
        Map<String, UDTValue> ret = new HashMap<>(this.outputParameters.size());
        for (Entry<String, List<? extends Serializable>> param : this.outputParameters.entrySet()) {
            String paramName = param.getKey();

            try {
                synchronized (param.getValue()) {
                    ret.put(paramName, createUdtValue(paramName, param.getValue()));
                }
            } catch (IOException ioe) {
                String msg = "Could not create the UDTValue (list) for the indexed output parameter '%s'."
                        + " This is a serious problem, the creation should be no problem at all.";
                // IOException is not declared by this getter, so it is rethrown unchecked.
                throw new RuntimeException(String.format(msg, paramName), ioe);
            }
        }
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Get function for the Array which indicates the already validated values for the serialisation.
     *
     * @return A copy of the bit-vector indicating which indices have been validated so far.
     */
    public boolean[] getValidated() {
        synchronized (this.validated) {
            // The array is cloned under the lock so that the copy is consistent with concurrent
            // validation.
            return this.validated.clone();
        }
    }
    // endregion
}
