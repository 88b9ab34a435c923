/*
 * Gives a plug-in read and write access to the data values of a process instance by passing every
 * typed retrieve, store and stored query on to a DataContainer. Each of these methods except
 * isReadOnly first checks that the calling thread is the component thread captured at
 * construction, and throws InvalidExecutorThreadException if it is not. The retrieve, store,
 * isNull and ignoreValue calls then fetch a SessionToken from the session factory and hand it to
 * the container, while the stored queries pass only the parameter name. The thread is held weakly
 * and is not serialised, so after deserialisation the reference is empty and every checked call
 * fails. Equality compares the class, the referenced thread, the container and the session
 * factory, but the hash leaves the thread out.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Default implementation of the DataContext.
 */
public class DefaultDataContext extends DefaultPluginDataContainer implements DataContext {

   /**
    * Transient, so it is not serialised; readObject re-creates it from LoggerTools because default
    * deserialisation would leave it null.
    */
   protected transient Logger logger;

   /**
    * Weak, so this context does not keep the plug-in thread reachable; once that thread is
    * collected, get() returns null and checkValidExecutorThread rejects every caller. It is
    * transient, and readObject replaces it with an empty reference.
    */
   private transient WeakReference<Thread> componentThread;

   /**
    * Target of every data call and of isReadOnly; final and serialised together with this object.
    */
   private final DataContainer dataContainer;

   /**
    * Source of the SessionToken fetched anew on each retrieve, store, isNull and ignoreValue call;
    * the stored queries do not use it.
    */
   private final ClientSessionFactory sessionFactory;

   /**
    * Passes a null logger on, so the four-argument constructor falls back to a logger from
    * LoggerTools.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public DefaultDataContext(ClientSessionFactory sessionFactory, DataContainer dataContainer, Thread componentThread) {
      this(sessionFactory, dataContainer, componentThread, null);
   }

   /**
    * Creates a new DefaultDataContext object for read/write access to data within a process instance.
    * 
    * @param dataContainer
    *           container for the values
    * @param componentThread
    *           reference to the thread of the plug-in executing this context
    * @param logger
    *           the logger to log with
    */
   public DefaultDataContext(ClientSessionFactory sessionFactory, DataContainer dataContainer, Thread componentThread, Logger logger) {
      // A null logger is replaced here, so logger is never null once construction finishes.
      this.logger = (logger != null) ? logger : LoggerTools.getLogger(this);
      this.sessionFactory = sessionFactory;
      this.dataContainer = dataContainer;
      // A null thread argument is accepted, but then get() returns null and every checked call
      // throws InvalidExecutorThreadException.
      this.componentThread = new WeakReference<>(componentThread);
   }

   /**
    * Guard that runs first in all data methods except isReadOnly. It compares the current thread
    * with the stored one, logs the rejected thread's name at SEVERE and throws, so the container
    * is never reached from another thread.
    */
   private void checkValidExecutorThread() throws InvalidExecutorThreadException {
      Thread current = Thread.currentThread();
      // Thread.currentThread() is never null, so calling equals on it also fails the check,
      // without a NullPointerException, when the reference has cleared or was built from null.
      if (!current.equals(this.componentThread.get())) {
         logger.severe("Invalid Executor Thread: " + current.getName());
         throw new InvalidExecutorThreadException();
      }
   }


   @Override
   public boolean isReadOnly() {
      return dataContainer.isReadOnly();
   }

   @Override
   public boolean isNull(String parameterName) throws NoSuchParameterException {
      // The thread check runs before the token is fetched, so a call from the wrong thread never
      // obtains a session token.
      checkValidExecutorThread();
      // The token is fetched on every call and not kept in this object; all the retrieve and store
      // methods below follow the same check, fetch and delegate order.
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.isNull(session, parameterName);
   }

   @Override
   public boolean retrieveBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveBoolean(session, parameterName);
   }

   @Override
   public long retrieveIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveInteger(session, parameterName);

   }

   @Override
   public double retrieveFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveFloat(session, parameterName);
   }

   @Override
   public String retrieveStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveString(session, parameterName);
   }

   @Override
   public Date retrieveDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveDate(session, parameterName);
   }

   @Override
   public UDTValue retrieveUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveUDT(session, parameterName);
   }

   @Override
   public URI retrieveURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      return dataContainer.retrieveURI(session, parameterName);
   }

   @Override
   public void ignoreValue(String parameterName) throws NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.ignoreValue(session, parameterName);
   }

   @Override
   public void storeBooleanParameterValue(String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeBoolean(session, parameterName, value);
   }

   @Override
   public void storeIntegerParameterValue(String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeInteger(session, parameterName, value);
   }

   @Override
   public void storeFloatParameterValue(String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeFloat(session, parameterName, value);
   }

   @Override
   public void storeStringParameterValue(String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeString(session, parameterName, value);
   }

   @Override
   public void storeDateParameterValue(String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeDate(session, parameterName, value);
   }

   @Override
   public void storeUDTParameterValue(String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeUDT(session, parameterName, value);

   }

   @Override
   public void storeURIParameterValue(String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      SessionToken session = this.sessionFactory.getSessionToken();
      dataContainer.storeURI(session, parameterName, value);
   }

   /**
    * Unlike the retrieve methods, the stored queries pass only the parameter name to the container
    * and no session token. The thread check still applies.
    */
   @Override
   public boolean storedBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedBoolean(parameterName);
   }

   @Override
   public double storedFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedFloat(parameterName);
   }

   @Override
   public long storedIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedInteger(parameterName);
   }

   @Override
   public String storedStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedString(parameterName);
   }

   @Override
   public Date storedDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedDate(parameterName);
   }

   @Override
   public UDTValue storedUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedUDT(parameterName);
   }

   @Override
   public URI storedURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.storedURI(parameterName);
   }

   @Override
   public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
      checkValidExecutorThread();
      return dataContainer.ignoredValue(parameterName);
   }

   /**
    * Restores the transient state after default deserialisation. The final container and factory
    * come from the stream, while the thread reference is left empty, so a deserialised context
    * rejects every thread-checked call.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

      in.defaultReadObject();
      // The logger given to the constructor is not kept; a deserialised object always logs through
      // a LoggerTools logger.
      this.logger = LoggerTools.getLogger(this);
      this.componentThread = new WeakReference<>(null);
   }

   @Override
   public boolean subEquals(Object obj) {
      boolean ret = (obj != null) && getClass().equals(obj.getClass());
      if (!ret) {
         return ret;
      }
      DefaultDataContext other = (DefaultDataContext) obj;
      ret = Objects.equals(this.componentThread.get(), other.componentThread.get());
      if (!ret) {
         return ret;
      }
      ret = this.dataContainer.equals(other.dataContainer);
      if (!ret) {
         return ret;
      }
      ret = this.sessionFactory.equals(other.sessionFactory);
      return ret;
   }

   @Override
   public int subHashCode() {
      HashCalc hash = new HashCalc(getClass());
      hash.feed(this.dataContainer);
      hash.feed(this.sessionFactory);
      return hash.hashCode();
   }
}
