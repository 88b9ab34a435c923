package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.ReplyMessage;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Message implementation that represents the reply from an {@link InvocationMessage}.
 */
public class InvocationReplyMessage extends ReplyMessage
{
   private static final long serialVersionUID = 2240364366696020855L;

   protected final SerialisablePair<String, Long> invocationId;

   private final Object replyValue;

   /**
    * This is also true for exception replies, so callers should check getException before treating
    * a reply as a plain void result.
    */
   private final boolean isVoid;

   private final boolean isServerSideCallback;

   private final Throwable exception;

   /**
    * Measured in milliseconds on the server and passed in unchanged.
    */
   private final double processingTime;

   /**
    * A synchronised copy: later changes to the sender's map are not seen, and add/get may be used
    * from several threads.
    */
   protected final Map<String, java.io.Serializable> additionalAttributes;

   protected final SessionToken sessionToken;

   /**
    * Constructor for replies on invocations without returned values.
    * 
    * @param invocationId
    *           the ID of the originating method invocation.
    * @param id
    *           the ID of the reply message itself.
    * @param requestID
    *           the ID to which the reply message is belongs.
    */
   public InvocationReplyMessage(String clientId, long invocationId, long id, long requestID, double processingTime,
                                 Map<String, Serializable> addAttrs, SessionToken sessionToken)
   {
      super(id, requestID);
      this.invocationId = new SerialisablePair<String, Long>(clientId, invocationId);
      this.processingTime = processingTime;
      this.replyValue = null;
      this.isVoid = true;
      this.isServerSideCallback = false;
      this.exception = null;
      Map<String, Serializable> map;
      // A null map gives an empty attribute map, never null.
      if (addAttrs != null)
      {
         map = new HashMap<String, Serializable>(addAttrs);
      }
      else
      {
         map = new HashMap<String, Serializable>();
      }
      this.additionalAttributes = Collections.synchronizedMap(map);
      this.sessionToken = sessionToken;
   }

   /**
    * Constructor for replies on invocations with a return value.
    * 
    * @param invocationId
    *           the ID of the originating method invocation.
    * @param id
    *           the ID of the reply message itself.
    * @param requestID
    *           the ID to which the reply message is belongs.
    * @param replyValue
    *           the object that is the result of the method call.
    * @param isServerSideCallback
    *           indicates whether {@code replyValue} should be treated as callback object.
    */
   public InvocationReplyMessage(String clientId, long invocationId, long id, long requestID, Object replyValue,
                                 boolean isServerSideCallback, double processingTime, Map<String, Serializable> addAttrs,
                                 SessionToken sessionToken)
   {
      super(id, requestID);
      this.invocationId = new SerialisablePair<String, Long>(clientId, invocationId);
      // replyValue may itself be null; isVoid false still marks the reply as one that carries a
      // value.
      this.replyValue = replyValue;
      this.processingTime = processingTime;
      this.isVoid = false;
      this.isServerSideCallback = isServerSideCallback;
      this.exception = null;
      Map<String, Serializable> map;
      if (addAttrs != null)
      {
         map = new HashMap<String, Serializable>(addAttrs);
      }
      else
      {
         map = new HashMap<String, Serializable>();
      }
      this.additionalAttributes = Collections.synchronizedMap(map);
      this.sessionToken = sessionToken;
   }

   /**
    * Constructor for replies on invocations with a non-{@code null} exception.
    * 
    * @param invocationId
    *           the ID of the originating method invocation.
    * @param id
    *           the ID of the reply message itself.
    * @param requestID
    *           the ID to which the reply message is belongs.
    * @param exception
    *           the exception.
    */
   public InvocationReplyMessage(String clientId, long invocationId, long id, long requestID,
                                 Throwable exception, double processingTime,
                                 Map<String, Serializable> addAttrs, SessionToken sessionToken)
   {
      super(id, requestID);
      this.invocationId = new SerialisablePair<String, Long>(clientId, invocationId);
      this.exception = exception;
      this.processingTime = processingTime;
      this.replyValue = null;
      // An exception reply carries no value and never counts as a server-side callback.
      this.isVoid = true;
      this.isServerSideCallback = false;
      Map<String, Serializable> map;
      if (addAttrs != null)
      {
         map = new HashMap<String, Serializable>(addAttrs);
      }
      else
      {
         map = new HashMap<String, Serializable>();
      }
      this.additionalAttributes = Collections.synchronizedMap(map);
      this.sessionToken = sessionToken;
   }

   /**
    * Returns the {@code invocationId}.
    * 
    * @return the invocationId
    */
   public Pair<String, Long> getInvocationId()
   {
      return invocationId;
   }

   /**
    * Returns the {@code replyValue} or {@code null} if {@link #isVoid()} is {@code true}.
    * 
    * @return the replyValue
    */
   public Object getReplyValue()
   {
      return replyValue;
   }

   /**
    * Returns the {@code isVoid}.
    * 
    * @return the isVoid
    */
   public boolean isVoid()
   {
      return isVoid;
   }

   /**
    * Returns whether the {@code replyValue} should be treated as a callback object.
    * 
    * @return the isServerSideCallback
    */
   public boolean isServerSideCallback()
   {
      return isServerSideCallback;
   }

   /**
    * Returns the {@code exception}.
    * 
    * @return the exception
    */
   public Throwable getException()
   {
      return exception;
   }

   /**
    * Returns the {@code processingTime} measured during invocation at the server side.
    * @return the processing time in milliseconds
    */
   public double getProcessingTime()
   {
      return processingTime;
   }

   /**
    * Attributes added here only travel with the reply if this happens before it is sent.
    */
   public void addAdditionalAttribute(String name, Serializable value)
   {
      this.additionalAttributes.put(name, value);
   }

   public Serializable getAdditionalAttribute(String name)
   {
      return this.additionalAttributes.get(name);
   }

   /**
    * Returns the {@code sessionToken}.
    * 
    * @return the sessionToken
    */
   public SessionToken getSessionToken()
   {
      return sessionToken;
   }

}
