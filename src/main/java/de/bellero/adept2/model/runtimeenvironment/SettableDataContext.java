/*
 * Holds the parameter values of an activity: callers register input parameters with their values
 * and declare output parameters, and the activity side reads inputs through the retrieve methods
 * and writes outputs through the store methods. Inputs and outputs are declared in two maps of
 * ProcessModelParameter by name, while every value sits in one shared values map keyed by
 * parameter name. A ReentrantReadWriteLock guards all three maps, and the check helpers take its
 * read lock again, which the reentrant lock permits even while the caller holds the write lock.
 * Replaced AutoCloseable values are closed after unlocking, and a Cleanup task covers the values
 * that remain.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.Cleanup.CollectionCloseTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * A {@link DataContext} where the values can be set using {@link #addInputParameter(ProcessModelParameter, Serializable)}.
 * Output parameters are added via {@link #addOutputParameter(ProcessModelParameter)} and their stored values can be
 * retrieved afterwards.
 */
public class SettableDataContext extends SerialisablePluginDataContainer implements DataContext
{
  private static final long                           serialVersionUID  = 2194464382554050559L;

  /**
   * Name given to the CollectionCloseTask that is registered with Cleanup in each constructor and
   * again after deserialisation.
   */
  protected static final String                       CLEANUP_NAME      = "SettableDataContextClosing";
  /**
   * Transient, like the logger and the lock below, so none of the three is serialised; readObject
   * rebuilds all of them.
   */
  protected transient Cleanup<RuntimeException>       cleanup;
  protected transient Logger                          logger;
  /**
   * One lock guards values, inputParams and outputParams together, so a declaration and its value
   * are always changed under the same write lock.
   */
  protected transient ReadWriteLock                   valueLock;
  /**
   * Single store for both input and output values, keyed by parameter name; a null entry means a
   * value that is unset or ignored. An input and an output with the same name share one slot.
   */
  protected final HashMap<String, Serializable>        values;
  /**
   * Declared parameters by name; these decide whether a name is known and which AdeptDataType it
   * must have, and the type checks compare against these declarations rather than the runtime
   * class of the stored value.
   */
  protected final HashMap<String, ProcessModelParameter> inputParams, outputParams;

  /**
   * Constructor
   * 
   * @deprecated Use {@link #SettableDataContext(Logger)} instead.
   */
  @Deprecated(since="15.0.0", forRemoval = true)
  public SettableDataContext()
  {
    // Passes a null logger, so the full constructor obtains one from LoggerTools.
    this(null);
  }

  /**
   * Constructor
   * 
   * @param logger if {@code null} the Logger will be created.
   */
  public SettableDataContext(final Logger logger)
  {
    super();
    // Falls back to LoggerTools.getLogger(this) when no logger is given.
    this.logger = logger != null ? logger : LoggerTools.getLogger(this);
    valueLock = new ReentrantReadWriteLock();

    values = new HashMap<>();
    inputParams = new HashMap<>();
    outputParams = new HashMap<>();

    // The task receives values.values(), a live view of the HashMap, so values put after
    // construction are also covered when the task runs.
    this.cleanup =
        Cleanup.register(this).addTask(new CollectionCloseTask(CLEANUP_NAME, logger, values.values()));
  }


  /**
   * Constructor
   * 
   * @param values
   * @param inputParams
   * @param outputParams
   * @deprecated Use {@link #SettableDataContext(Map, Map, Map, Logger)} instead.
   */
  @Deprecated(since="15.0.0", forRemoval = true)
  public SettableDataContext(final Map<String, Serializable> values,
                             final Map<String, ProcessModelParameter> inputParams,
                             final Map<String, ProcessModelParameter> outputParams)
  {
    // Delegates with a null logger, which the full constructor replaces with one from LoggerTools.
    this(values, inputParams, outputParams, null);
  }

  /**
   * Constructor
   * 
   * @param values
   * @param inputParams
   * @param outputParams
   * @param logger if {@code null} the Logger will be created.
   */
  public SettableDataContext(final Map<String, Serializable> values,
                             final Map<String, ProcessModelParameter> inputParams,
                             final Map<String, ProcessModelParameter> outputParams, final Logger logger)
  {
    this.logger = logger != null ? logger : LoggerTools.getLogger(this);
    valueLock = new ReentrantReadWriteLock();

    // Rebuilt entry by entry so that each UDTValue entry can be replaced by its cloneUnchecked
    // result; all other values are put as given, and the new map is sized to the source map.
    this.values = new HashMap<>(values.size());
    for (var value : values.entrySet())
    {
      Serializable convValue = value.getValue();
      if (convValue instanceof UDTValue)
      {
        convValue = ADEPT2UDTValue.cloneUnchecked((UDTValue) convValue, true);
      }
      this.values.put(value.getKey(), convValue);
    }
    // The parameter maps are put into new HashMaps, so later calls to addInputParameter or
    // addOutputParameter change only this instance's maps and not the caller's.
    this.inputParams = new HashMap<>(inputParams);
    this.outputParams = new HashMap<>(outputParams);

    // Registered only after this.values has been filled, since the task takes its live view.
    this.cleanup =
        Cleanup.register(this).addTask(new CollectionCloseTask(CLEANUP_NAME, logger, this.values.values()));
  }


  /**
   * Add an input parameter that can be retrieved by the activity handler.
   * 
   * @param param
   * @param value
   */
  public void addInputParameter(final ProcessModelParameter param, final Serializable value)
  {
    Serializable prev;
    // Everything from the type check to the put runs under the write lock, so readers never see an
    // input declared without its value.
    valueLock.writeLock().lock();
    try
    {
      final AdeptDataType dataType = param.getDataType();
      // Runs before either map is touched: a value of the wrong class, such as an Integer 5 for an
      // INTEGER parameter that requires a Long, throws ClassCastException and leaves the context
      // unchanged.
      checkType(value, dataType);
      // Adding a name again replaces the earlier declaration, and the put below replaces its
      // value.
      inputParams.put(param.getName(), param);
      Serializable convValue = value;
      // For USERDEFINED the stored object is the cloneUnchecked result rather than the caller's
      // value.
      if (AdeptDataType.USERDEFINED == dataType)
      {
        convValue = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, true);
      }
      prev = values.put(param.getName(), convValue);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }

    // A replaced value that is AutoCloseable is closed only after the write lock has been
    // released, so its close does not run while other readers and writers wait on the lock.
    if (prev instanceof AutoCloseable)
    {
      IoTools.closeLogged(logger, (AutoCloseable) prev);
    }
  }


  /**
   * Add an output parameter that can be stored by the activity handler.
   * 
   * @param param
   */
  public void addOutputParameter(final ProcessModelParameter param)
  {
    valueLock.writeLock().lock();
    try
    {
      // Only declares the parameter; no value entry is created, so until a store call its slot
      // reads as null and ignoredValue returns true for it.
      outputParams.put(param.getName(), param);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  /**
   * Returns InputDataContainer.copyMapWrapUdts of the value map, computed while the read lock is
   * held so no writer changes the map while it is being read.
   */
  public Map<String, Serializable> getValues()
  {
    valueLock.readLock().lock();
    try
    {
      return InputDataContainer.copyMapWrapUdts(values);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  /**
   * Validates by casting: each case casts value to the Java class for expectedType and throws
   * ClassCastException on a mismatch, while null passes every cast. INTEGER requires Long and
   * FLOAT requires Double, matching the casts in the retrieve methods.
   */
  protected void checkType(final Object value, final AdeptDataType expectedType)
  {
    switch (expectedType)
    {
      case STRING :
        String s = (String) value;
        break;
      case FLOAT :
        Double d = (Double) value;
        break;
      case INTEGER :
        Long l = (Long) value;
        break;
      case BOOLEAN :
        Boolean b = (Boolean) value;
        break;
      case DATE :
        Date date = (Date) value;
        break;
      case URI :
        URI uri = (URI) value;
        break;
      case USERDEFINED :
        UDTValue value1 = (UDTValue) value;
        break;
      // Any AdeptDataType not listed above ends here with an AssertionError naming that type.
      default :
        String msg = "Data type %s is not yet supported. This seems to be a programming error.";
        msg = String.format(msg, expectedType);
        throw new AssertionError(msg);
    }
  }


  @Override
  public boolean isNull(final String parameterName) throws NoSuchParameterException
  {
    valueLock.readLock().lock();
    try
    {
      // Only declared inputs are accepted; an unknown name throws NoSuchParameterException even
      // when an output of that name exists.
      checkInputExistence(parameterName);
      return values.get(parameterName) == null;
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public long retrieveIntegerParameterValue(final String parameterName)
                                                                       throws NoSuchParameterException,
                                                                       InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      // Throws for an unknown name, a declared type other than INTEGER, or a null value, so the
      // Long cast and its unboxing into the long result never meet null here.
      checkInputExistenceAndType(parameterName, AdeptDataType.INTEGER);
      return (Long) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public double retrieveFloatParameterValue(final String parameterName)
                                                                        throws NoSuchParameterException,
                                                                        InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      // Same three checks for FLOAT; the Double then unboxes into the double result.
      checkInputExistenceAndType(parameterName, AdeptDataType.FLOAT);
      return (Double) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public boolean retrieveBooleanParameterValue(final String parameterName)
                                                                          throws NoSuchParameterException,
                                                                          InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      // Same three checks for BOOLEAN, so unboxing into the boolean result cannot fail on null.
      checkInputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);
      return (Boolean) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public String retrieveStringParameterValue(final String parameterName)
                                                                        throws NoSuchParameterException,
                                                                        InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      // A null String is rejected by the check with IllegalStateException rather than returned.
      checkInputExistenceAndType(parameterName, AdeptDataType.STRING);
      return (String) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public Date retrieveDateParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                    InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkInputExistenceAndType(parameterName, AdeptDataType.DATE);
      return (Date) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public URI retrieveURIParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                  InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkInputExistenceAndType(parameterName, AdeptDataType.URI);
      return (URI) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public UDTValue retrieveUDTParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                       InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkInputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);
      // The stored UDTValue is handed out through CloseIgnoringWrapper.wrap instead of as the
      // stored object itself.
      return CloseIgnoringWrapper.wrap((UDTValue) values.get(parameterName));
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  /**
   * Takes the read lock itself, which nests inside whatever lock the calling method already holds
   * because ReentrantReadWriteLock is reentrant.
   */
  protected void checkInputExistence(final String parameterName) throws NoSuchParameterException
  {
    valueLock.readLock().lock();
    try
    {
      if (!inputParams.containsKey(parameterName))
      {
        String msg = "Input parameter '%s' is unknown.";
        msg = String.format(msg, parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  /**
   * Checks in order that the name is a declared input, that its declared type equals expectedType,
   * and that its value is not null.
   */
  protected void checkInputExistenceAndType(final String parameterName,
                                            final AdeptDataType expectedType)
                                                                             throws NoSuchParameterException,
                                                                             InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      if (!inputParams.containsKey(parameterName))
      {
        String msg = "Input parameter '%s' of type %s is unknown.";
        msg = String.format(msg, parameterName, expectedType);
        throw new NoSuchParameterException(msg, parameterName);
      }
      else if (inputParams.containsKey(parameterName)
          && inputParams.get(parameterName).getDataType() != expectedType)
      {
        // Example: an input declared FLOAT and read through retrieveIntegerParameterValue reaches
        // this branch and throws InvalidDataTypeException carrying INTEGER as expected and FLOAT
        // as the declared type.
        throw new InvalidDataTypeException(parameterName, expectedType, inputParams.get(parameterName)
                                                                                   .getDataType());
      }
      // isNull takes the read lock again and repeats the existence check that has just passed; a
      // null value therefore gives IllegalStateException rather than NoSuchParameterException.
      if (isNull(parameterName))
      {
        String msg = "The value for '%s' is null and cannot be returned";
        msg = String.format(msg, parameterName);
        throw new IllegalStateException(msg);
      }
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public boolean isReadOnly()
  {
    // Writes are accepted through the store and ignore methods.
    return false;
  }


  @Override
  public void ignoreValue(final String parameterName) throws NoSuchParameterException
  {
    Serializable prev;
    valueLock.writeLock().lock();
    try
    {
      // Only declared outputs may be ignored; the value becomes null, which is exactly what
      // ignoredValue and checkOutputIgnored test for.
      checkOutputExistence(parameterName);
      prev = values.put(parameterName, null);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }

    // Closed after unlocking, as in addInputParameter.
    if (prev instanceof AutoCloseable)
    {
      IoTools.closeLogged(logger, (AutoCloseable) prev);
    }
  }


  @Override
  public boolean ignoredValue(final String parameterName) throws NoSuchParameterException
  {
    valueLock.readLock().lock();
    try
    {
      // A declared output that was never stored also has a null entry, so it counts as ignored
      // until a store call puts a value.
      checkOutputExistence(parameterName);
      return values.get(parameterName) == null;
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeIntegerParameterValue(final String parameterName, final long value)
                                                                                      throws NoSuchParameterException,
                                                                                      InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      // checkOutputExistenceAndType takes the read lock while this thread holds the write lock,
      // which ReentrantReadWriteLock allows. No prior value is required, and a later store
      // overwrites an earlier one, including a null set by ignoreValue.
      checkOutputExistenceAndType(parameterName, AdeptDataType.INTEGER);
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public long storedIntegerParameterValue(final String parameterName)
                                                                      throws NoSuchParameterException,
                                                                      InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.INTEGER);
      // Rejects a null entry, whether the output was ignored or never stored, with
      // IllegalStateException before the Long is unboxed.
      checkOutputIgnored(parameterName);
      return (Long) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeFloatParameterValue(final String parameterName, final double value)
                                                                                     throws NoSuchParameterException,
                                                                                     InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      // Same declaration and type check as the integer store, here for FLOAT.
      checkOutputExistenceAndType(parameterName, AdeptDataType.FLOAT);
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public double storedFloatParameterValue(final String parameterName)
                                                                      throws NoSuchParameterException,
                                                                      InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.FLOAT);
      // As in storedIntegerParameterValue, a null slot throws before the Double is unboxed.
      checkOutputIgnored(parameterName);
      return (Double) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeBooleanParameterValue(final String parameterName, final boolean value)
                                                                                         throws NoSuchParameterException,
                                                                                         InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public boolean storedBooleanParameterValue(final String parameterName)
                                                                         throws NoSuchParameterException,
                                                                         InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.BOOLEAN);
      checkOutputIgnored(parameterName);
      return (Boolean) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeStringParameterValue(final String parameterName, final String value)
                                                                                       throws NoSuchParameterException,
                                                                                       InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.STRING);
      // A null String can be stored here; a later storedStringParameterValue then treats it as
      // ignored and throws IllegalStateException.
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public String storedStringParameterValue(final String parameterName)
                                                                       throws NoSuchParameterException,
                                                                       InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.STRING);
      checkOutputIgnored(parameterName);
      return (String) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeDateParameterValue(final String parameterName, final Date value)
                                                                                    throws NoSuchParameterException,
                                                                                    InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.DATE);
      // A null Date can be stored as well, and then reads as ignored in the same way.
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public Date storedDateParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                   InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.DATE);
      checkOutputIgnored(parameterName);
      return (Date) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeURIParameterValue(final String parameterName, final URI value)
                                                                                 throws NoSuchParameterException,
                                                                                 InvalidDataTypeException
  {
    valueLock.writeLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.URI);
      values.put(parameterName, value);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }
  }


  @Override
  public URI storedURIParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                 InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.URI);
      checkOutputIgnored(parameterName);
      return (URI) values.get(parameterName);
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public void storeUDTParameterValue(final String parameterName, final UDTValue value)
                                                                                      throws NoSuchParameterException,
                                                                                      InvalidDataTypeException
  {
    Serializable prev;
    valueLock.writeLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);
      // The entry receives the cloneUnchecked result, not the caller's object; the earlier entry
      // it replaces is closed below if it is AutoCloseable.
      UDTValue convValue = ADEPT2UDTValue.cloneUnchecked(value, true);
      prev = values.put(parameterName, convValue);
    }
    finally
    {
      valueLock.writeLock().unlock();
    }

    if (prev instanceof AutoCloseable)
    {
      IoTools.closeLogged(logger, (AutoCloseable) prev);
    }
  }


  @Override
  public UDTValue storedUDTParameterValue(final String parameterName) throws NoSuchParameterException,
                                                                     InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      checkOutputExistenceAndType(parameterName, AdeptDataType.USERDEFINED);
      checkOutputIgnored(parameterName);
      // Returned through CloseIgnoringWrapper.wrap, as in retrieveUDTParameterValue.
      return CloseIgnoringWrapper.wrap((UDTValue) values.get(parameterName));
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  protected void checkOutputExistence(final String parameterName) throws NoSuchParameterException
  {
    valueLock.readLock().lock();
    try
    {
      if (!outputParams.containsKey(parameterName))
      {
        String msg = "Output parameter '%s' is unknown.";
        msg = String.format(msg, parameterName);
        throw new NoSuchParameterException(msg, parameterName);
      }
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  /**
   * Unlike the input variant this does not reject a null value, since the store methods must be
   * able to write into a slot that is still null; the stored getters add checkOutputIgnored for
   * that case.
   */
  protected void checkOutputExistenceAndType(final String parameterName,
                                             final AdeptDataType expectedType)
                                                                              throws NoSuchParameterException,
                                                                              InvalidDataTypeException
  {
    valueLock.readLock().lock();
    try
    {
      if (!outputParams.containsKey(parameterName))
      {
        String msg = "Output parameter '%s' of type %s is unknown.";
        msg = String.format(msg, parameterName, expectedType);
        throw new NoSuchParameterException(msg, parameterName);
      }
      else if (outputParams.containsKey(parameterName)
          && outputParams.get(parameterName).getDataType() != expectedType)
      {
        throw new InvalidDataTypeException(parameterName, expectedType, outputParams.get(parameterName)
                                                                                    .getDataType());
      }
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  /**
   * Takes no lock of its own; ignoredValue acquires the read lock and repeats the output existence
   * check.
   */
  protected void checkOutputIgnored(final String parameterName) throws NoSuchParameterException
  {
    if (ignoredValue(parameterName))
    {
      String msg = "The value for '%s' is null and cannot be returned";
      msg = String.format(msg, parameterName);
      throw new IllegalStateException(msg);
    }
  }

  /**
   * Restores the transient fields after default deserialisation: the logger is always taken from
   * LoggerTools, a new lock is created, and a fresh Cleanup task is registered over the
   * deserialised values. Without the new lock every locked method would fail on a null valueLock.
   */
  private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    logger = LoggerTools.getLogger(this);
    valueLock = new ReentrantReadWriteLock();
    this.cleanup =
        Cleanup.register(this).addTask(new CollectionCloseTask(CLEANUP_NAME, logger, values.values()));
  }


  @Override
  public boolean subEquals(final Object obj)
  {
    valueLock.readLock().lock();
    try
    {
      // Requires the exact same class, so a subclass instance never equals a plain
      // SettableDataContext; only this object's read lock is held while the other object's maps
      // are read.
      boolean ret = obj != null && getClass().equals(obj.getClass());
      if (!ret) return ret;
  
      final SettableDataContext other = (SettableDataContext) obj;
      ret &= values.equals(other.values);
      ret &= inputParams.equals(other.inputParams);
      ret &= outputParams.equals(other.outputParams);
      return ret;
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }


  @Override
  public int subHashCode()
  {
    valueLock.readLock().lock();
    try
    {
      // Seeded with the class and fed the same three maps that subEquals compares, so contexts
      // that are equal also give equal hashes.
      final HashCalc hash = new HashCalc(getClass());
      hash.feed(values);
      hash.feed(inputParams);
      hash.feed(outputParams);
      return hash.hashCode();
    }
    finally
    {
      valueLock.readLock().unlock();
    }
  }
}
