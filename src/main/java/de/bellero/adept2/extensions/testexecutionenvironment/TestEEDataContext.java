/*
 * Wraps a child data context so that a tool under test sees chosen input values and its outputs
 * are held back until flushed. Each read first asks the child, and an entry in inputMap for that
 * name then replaces the child's answer. Writes go only into outputMap, and flush() later copies
 * them to the child for each WRITE parameter of the activity instance. One read-write lock guards
 * both maps, and store() with the stream constructor moves the two maps through object streams. A
 * context rebuilt from a stream has no child or activity instance until setChildDataContext is
 * called, so no read, UDT lookup or flush may happen before then.
 */
package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A special data context which can be used within the {@link TestExecutionEnvironment}.
 * <p>
 * It allows one to override the data returned by a "real" read access on the child data context inside of a tool; all data written in this context via the WRITE access
 * type is then again written to the child data context during flushing.
 * <p>
 * Of course, it is also possible to just write data that is not even retrieved via a read access via the child data context as well.
 * 
 */
public final class TestEEDataContext extends DefaultPluginDataContainer implements DataContext {

  /**
   * Name under which both constructors register this context with Cleanup.
   */
  protected static final String CLEANUP_NAME = "TestEEDataContextClosing";

  /**
   * Used by flush() to report a parameter that could not be copied to the child, and handed to the
   * cleanup task.
   */
  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Handle from Cleanup.register, created in each constructor; the task closing the tracked UDT
   * values is added to it. Being transient, it is not part of any Java serialization of this
   * object.
   */
  protected transient Cleanup<RuntimeException> cleanup;

  /**
   * Every retrieve method calls this first and flush() writes into it. It is null after the stream
   * constructor until setChildDataContext supplies it.
   */
  private DataContext childDataContext = null;

  /**
   * Guards inputMap and outputMap: the retrieve, stored, flush, store and getOutputMap methods
   * take the read lock, and the store, override and ignoreValue methods take the write lock.
   */
  private final ReadWriteLock valueLock;

  /**
   * Values that replace what the child returns on reads, keyed by parameter name. UDT entries hold
   * the raw bytes from UDTValue.getBytes rather than a UDTValue.
   */
  private final Map<String, ParameterValue> inputMap;

  /**
   * Values the tool wrote, keyed by parameter name; read back by the stored methods and pushed to
   * the child by flush(). UDT entries hold bytes, just as in inputMap.
   */
  private final Map<String, ParameterValue> outputMap;

  /**
   * Supplies the WRITE parameter list walked by flush() and the UDT type names used by
   * createUDTValue. It is null after the stream constructor until setChildDataContext sets it.
   */
  private ActivityInstance activityInstance;

  /**
   * UDT values built by createUDTValue. An identity set keeps two equal but distinct values as
   * separate entries. It is synchronized because createUDTValue runs under the shared read lock,
   * so several readers may add to it at once.
   */
  protected final Collection<AutoCloseable> closeables;

  /**
   * Builds a context already bound to its child and activity instance, with empty override and
   * output maps.
   */
  public TestEEDataContext(DataContext childDataContext, ActivityInstance activityInstance) {
    super();
    this.childDataContext = childDataContext;
    this.valueLock = new ReentrantReadWriteLock();
    this.inputMap = new HashMap<String, ParameterValue>();
    this.outputMap = new HashMap<String, ParameterValue>();
    this.activityInstance = activityInstance;
    this.closeables = Collections.synchronizedSet(CollectionTools.identitySet());

    // Registers this context under CLEANUP_NAME; the returned handle then receives the closing
    // task for the UDT values.
    cleanup = Cleanup.register(this, CLEANUP_NAME);

    cleanup.addTask(new Cleanup.CollectionCloseTask("TestEEDataContextUdtValueClosing", logger, closeables));
  }

  /**
   * Creates a data context from the input and output values read from the given stream. The child data context and the activity instance have to be set
   * afterwards via {@link #setChildDataContext(DataContext, ActivityInstance)}.
   * 
   * @param stream of data which shall be de-serialized
   * @throws IOException if reading from the stream fails
   * @throws ClassNotFoundException if a class of a serialised object cannot be found
   * @throws InvalidClassException if a serialised class is invalid
   * @throws StreamCorruptedException if the stream is corrupted
   * @throws OptionalDataException if primitive data is found instead of objects
   */
  @SuppressWarnings("unchecked")
  TestEEDataContext(ObjectInputStream stream) throws IOException, ClassNotFoundException, InvalidClassException, StreamCorruptedException,
      OptionalDataException {
    // Reads inputMap first and outputMap second, the same order store() writes them; swapping
    // either side would load the maps into the wrong fields.
    super();
    // The activity instance is not assigned here either and stays null, so both must come from
    // setChildDataContext.
    this.childDataContext = null;
    this.valueLock = new ReentrantReadWriteLock();
    this.inputMap = (Map<String, ParameterValue>) stream.readObject();
    this.outputMap = (Map<String, ParameterValue>) stream.readObject();
    this.closeables = Collections.synchronizedSet(CollectionTools.identitySet());

    cleanup = Cleanup.register(this, CLEANUP_NAME);

    cleanup.addTask(new Cleanup.CollectionCloseTask("TestEEDataContextUdtValueClosing", logger, closeables));
  }

  /**
   * Sets the child data context of this data context.
   * <p>
   * This only has an effect as long as no child data context has been set yet.
   * 
   * @param dataContext A data context, which shall be the child data context of this data context
   * @param activityInstance The activity instance providing the parameters of the child data context
   */
  void setChildDataContext(DataContext dataContext, ActivityInstance activityInstance) {
    // Only the first binding counts. Once a child is set, a later call leaves both the child and
    // the activity instance unchanged, including for contexts made by the first constructor.
    if (this.childDataContext == null) {
      this.childDataContext = dataContext;
      this.activityInstance = activityInstance;
    }
  }

  @Override
  public boolean isReadOnly() {
    // Writes are always accepted, but they only reach outputMap until flush() runs.
    return false;
  }

  @Override
  public boolean isNull(String parameterName) throws NoSuchParameterException {
    // The child is asked even when an override exists. An unknown name therefore still raises the
    // child's NoSuchParameterException, and an override cannot add a parameter the child lacks.
    valueLock.readLock().lock();
    try {
      boolean value = childDataContext.isNull(parameterName);

      // An override's isNull flag wins over the child. For example, after overrideNull("x") this
      // returns true even if the child holds a value for x.
      if (inputMap.containsKey(parameterName)) {
        value = inputMap.get(parameterName).isNull;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public boolean retrieveBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      // The child is read first so that its type and name checks still apply; its value is then
      // dropped if an override exists.
      boolean value = childDataContext.retrieveBooleanParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        // The stored override must be a Boolean, as overrideBooleanParameterValue stores by
        // autoboxing. An entry set by overrideNull has a null value and reads as false.
        Boolean overrideValue = (Boolean) inputMap.get(parameterName).value;
        value = (overrideValue == null) ? false : overrideValue;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public Date retrieveDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      // A Date override replaces the child's value as stored, so an entry from overrideNull yields
      // null.
      Date value = childDataContext.retrieveDateParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        value = (Date) inputMap.get(parameterName).value;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public double retrieveFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      double value = childDataContext.retrieveFloatParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        // A null override, as left by overrideNull, reads as 0.0 because a double cannot hold
        // null. Otherwise this is the Double boxed by overrideFloatParameterValue.
        Double overrideValue = (Double) inputMap.get(parameterName).value;
        value = (overrideValue == null) ? 0.0d : overrideValue;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public long retrieveIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      long value = childDataContext.retrieveIntegerParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        // The override is the Long boxed by overrideIntegerParameterValue. A null override from
        // overrideNull yields 0, the same as a real zero, so isNull is the only way to tell them
        // apart.
        Long overrideValue = (Long) inputMap.get(parameterName).value;
        value = (overrideValue == null) ? 0l : overrideValue;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public String retrieveStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      // A String override, including a null from overrideNull, replaces the child's value
      // unchanged.
      String value = childDataContext.retrieveStringParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        value = (String) inputMap.get(parameterName).value;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public UDTValue retrieveUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      UDTValue value = childDataContext.retrieveUDTParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        try {
          // Rebuilds a UDTValue from the override bytes, using the UDT type of the READ parameter.
          // Null bytes from overrideNull give a null result, and each new value is tracked in
          // closeables.
          value = createUDTValue(parameterName, true, (byte[]) inputMap.get(parameterName).value);
        } catch (IOException ioe) {
          String msg = "Cannot create UDTValue from provided byte[].";
          // A decoding failure is reported as a USERDEFINED type error for this parameter, with
          // the IOException attached as its cause.
          InvalidDataTypeException idte = new InvalidDataTypeException(msg, parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
          idte.initCause(ioe);
          throw idte;
        }
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public URI retrieveURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      // As with the other types, a URI override, null included, replaces the child's value.
      URI value = childDataContext.retrieveURIParameterValue(parameterName);

      if (inputMap.containsKey(parameterName)) {
        value = (URI) inputMap.get(parameterName).value;
      }

      return value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public void ignoreValue(String parameterName) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, true);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = true;
      parameterValue.value = null;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeBooleanParameterValue(String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      // Like every store method, this reuses the name's existing entry and overwrites it. A store
      // after ignoreValue therefore clears the null mark, and the last write wins.
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // Autoboxed to Boolean, which is the type flush() and storedBooleanParameterValue cast back
      // to.
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeDateParameterValue(String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // The Date reference is kept as passed; flush() sends it to the child unchanged.
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeFloatParameterValue(String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // Autoboxed to Double, matching the cast in flush() for FLOAT parameters.
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeIntegerParameterValue(String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // Autoboxed to Long, matching the cast in flush() for INTEGER parameters.
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeStringParameterValue(String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // A null String is kept as given, with isNull left false. flush() passes it to the child as
      // null.
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeUDTParameterValue(String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      // The entry already exists and isNull is already false before the bytes are taken. If
      // getBytes fails, the entry keeps whatever value it held before.
      parameterValue.isNull = false;
      try {
        parameterValue.value = value.getBytes();
      } catch (IOException ioe) {
        // The overridden interface method does not declare IOException, so the failure is rethrown
        // unchecked.
        throw new UncheckedIOException(ioe);
      }
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  @Override
  public void storeURIParameterValue(String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        outputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  /**
   * Makes later reads of this name report null. isNull returns true, object reads return null, and
   * boolean, float and integer reads return false, 0.0 and 0.
   */
  void overrideNull(String parameterName) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, true);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = true;
      parameterValue.value = null;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  /**
   * Like the other override methods, this creates or reuses the inputMap entry for the name. Only
   * reads are affected; outputMap and the child are left alone.
   */
  void overrideBooleanParameterValue(String parameterName, boolean value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  void overrideDateParameterValue(String parameterName, Date value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  void overrideFloatParameterValue(String parameterName, double value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  void overrideIntegerParameterValue(String parameterName, long value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  void overrideStringParameterValue(String parameterName, String value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  void overrideURIParameterValue(String parameterName, URI value) {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      parameterValue.value = value;
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  /**
   * Stores the UDT as bytes so inputMap holds serializable data; retrieveUDTParameterValue
   * rebuilds a UDTValue from them on each read.
   */
  void overrideUDTParameterValue(String parameterName, UDTValue value) throws IOException {
    valueLock.writeLock().lock();
    try {
      ParameterValue parameterValue = inputMap.get(parameterName);

      if (parameterValue == null) {
        parameterValue = new ParameterValue(null, false);
        inputMap.put(parameterName, parameterValue);
      }

      parameterValue.isNull = false;
      // An IOException from getBytes propagates to the caller, and the entry, already in the map
      // with isNull false, keeps its earlier value.
      parameterValue.value = value.getBytes();
    } finally {
      valueLock.writeLock().unlock();
    }
  }

  Map<String, ParameterValue> getOutputMap() {
    valueLock.readLock().lock();
    try {
      // Returns a read-only view backed by outputMap, so later stores show through it. The lock
      // only covers creating the wrapper, and the ParameterValue entries inside can still change.
      return Collections.unmodifiableMap(outputMap);
    } finally {
      valueLock.readLock().unlock();
    }
  }

  /**
   * Writes inputMap and then outputMap, the order the stream constructor reads them. The child
   * context, activity instance and tracked UDT values are not written. The read lock keeps writers
   * out while both maps are serialized.
   */
  void store(ObjectOutputStream stream) throws IOException {
    valueLock.readLock().lock();
    try {
      stream.writeObject(inputMap);
      stream.writeObject(outputMap);
    } finally {
      valueLock.readLock().unlock();
    }
  }

  /**
   * Copies recorded outputs to the child, taking parameter names and types from the activity
   * instance's WRITE parameters. The activity instance and child must be set before this runs.
   */
  void flush() {
    valueLock.readLock().lock();
    try {
      for (ProcessModelParameter parameter : activityInstance.getParameters(ActivityConstants.AccessType.WRITE)) {
        String parameterName = parameter.getName();

        ParameterValue parameterValue = outputMap.get(parameterName);
        // A WRITE parameter the tool never stored or ignored is left untouched in the child.
        if (parameterValue == null) {
          continue;
        }

        try {
          // After ignoreValue is called on the child, the switch still runs with a null value.
          // INTEGER, FLOAT and BOOLEAN skip their store, STRING, DATE and URI pass null on, and
          // USERDEFINED gets null from createUDTValue.
          if (parameterValue.isNull) {
            childDataContext.ignoreValue(parameterName);
          }

          // The cast in each case depends on the parameter's declared type matching the store
          // method used. For example, a value from storeIntegerParameterValue is a Long and is
          // read under INTEGER.
          switch (parameter.getDataType()) {
            case INTEGER:
              Long longValue = (Long) parameterValue.value;
              if (longValue != null) {
                childDataContext.storeIntegerParameterValue(parameterName, longValue);
              }
              break;
            case FLOAT:
              Double floatValue = (Double) parameterValue.value;
              if (floatValue != null) {
                childDataContext.storeFloatParameterValue(parameterName, floatValue);
              }
              break;
            case STRING:
              String stringValue = (String) parameterValue.value;
              childDataContext.storeStringParameterValue(parameterName, stringValue);
              break;
            case BOOLEAN:
              Boolean booleanValue = (Boolean) parameterValue.value;
              if (booleanValue != null) {
                childDataContext.storeBooleanParameterValue(parameterName, booleanValue);
              }
              break;
            case DATE:
              Date dateValue = (Date) parameterValue.value;
              childDataContext.storeDateParameterValue(parameterName, dateValue);
              break;
            case URI:
              URI uriValue = (URI) parameterValue.value;
              childDataContext.storeURIParameterValue(parameterName, uriValue);
              break;
            case USERDEFINED:
              // The UDT type comes from the WRITE parameter. Try-with-resources closes the value
              // once the child has it and skips closing when the resource is null.
              try (UDTValue udt = createUDTValue(parameterName, false, (byte[]) parameterValue.value)) {
                childDataContext.storeUDTParameterValue(parameterName, udt);
              }
              break;
          }
        } catch (NoSuchParameterException | InvalidDataTypeException | IOException e) {
          // The message is only built when SEVERE records would be logged.
          if (logger.isLoggable(Level.SEVERE)) {
            String msg = "%1$s while trying to flush TestEEDataContext for parameter '%2$s'.";
            msg = String.format(msg, e.getClass().getSimpleName(), parameterName);
            logger.log(Level.SEVERE, msg, e);
          }
        }
      }
    } finally {
      valueLock.readLock().unlock();
    }
  }

  /**
   * Turns stored bytes back into a UDTValue. The read flag picks the READ or WRITE declaration of
   * the parameter, from which the UDT name is taken.
   */
  protected UDTValue createUDTValue(String parameterName, boolean read, byte[] udtValue) throws IOException {
    // Null bytes return null without consulting activityInstance, so null UDT entries work even
    // before a child is bound.
    if (udtValue == null) {
      return null;
    }

    String type = activityInstance.getParameter(parameterName, read ? ActivityConstants.AccessType.READ : ActivityConstants.AccessType.WRITE).getUDTName();
    UDTValue ret = new ADEPT2UDTValue(udtValue, type);
    // closed together with this data context by the registered cleanup task
    closeables.add(ret);
    return ret;
  }

  @Override
  public boolean storedBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      // Like every stored method, this looks only at outputMap and never at the child or the
      // overrides. A name the tool has not written raises NoSuchParameterException.
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Unboxes the Boolean put there by storeBooleanParameterValue.
      return (boolean) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public Date storedDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Returns the Date reference that was stored.
      return (Date) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public double storedFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Unboxes the Double put there by storeFloatParameterValue.
      return (double) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public long storedIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Unboxes the Long put there by storeIntegerParameterValue.
      return (long) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public String storedStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Returns the String as stored, possibly null.
      return (String) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public UDTValue storedUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      try {
        // A new UDTValue is built from the bytes on each call, using the WRITE declaration's type,
        // and each one is added to closeables. An entry from ignoreValue holds null and gives
        // null.
        return createUDTValue(parameterName, false, (byte[]) parameterValue.value);
      } catch (IOException ioe) {
        String msg = "Cannot create UDTValue from provided byte[].";
        InvalidDataTypeException idte = new InvalidDataTypeException(msg, parameterName, ProcessConstants.AdeptDataType.USERDEFINED);
        idte.initCause(ioe);
        throw idte;
      }
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public URI storedURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // Returns the URI as stored, possibly null.
      return (URI) parameterValue.value;
    } finally {
      valueLock.readLock().unlock();
    }
  }

  @Override
  public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
    valueLock.readLock().lock();
    try {
      ParameterValue parameterValue = outputMap.get(parameterName);
      if (parameterValue == null) {
        String msg = String.format("No output parameter '%s' could be found!", parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
      // True after ignoreValue and false after any later store call for the same name.
      return parameterValue.isNull;
    } finally {
      valueLock.readLock().unlock();
    }
  }

}
