/*
 * Turns instance-state listener callbacks into SOAP requests that are sent to a remote listener
 * web service. Each notification method gets a message and its operation element from the
 * inherited createRequest, appends one child element per argument through the shared marshallers,
 * and then hands the whole message to invoke. A SOAPException inside that sequence is rethrown as
 * an unchecked WebServiceException whose message names the affected instance or activity. The
 * validation schema is loaded lazily, at most once per class, and only when a constructor asks for
 * request or response validation.
 */
package de.bellero.adept2.xml1.core.executionmanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A stub for remote method invocations of an {@link InstanceStateListener} within a web service.
 */
public class InstanceStateListenerWSStub extends AbstractStub implements InstanceStateListener, InstanceStateNotification
{

  /**
   * Shared by every stub instance and read or written only inside getSchema under the class lock;
   * it stays null until a stub is created with validation enabled.
   */
  static Schema schema;


  /**
   * Creates a new stub for the listener web service at the given URI, optionally validating requests and responses.
   * 
   * @throws SOAPException
   * @throws SAXException
   */
  public InstanceStateListenerWSStub(URI wsURI, boolean validateReqs, boolean validateResps) throws SOAPException, SAXException
  {
    // getSchema is only called for a flag that is true, so with both flags false no schema is
    // loaded and null is passed for both. With both true it is called twice but returns the same
    // cached object.
    super(wsURI, "http://bellero.de/adept2/xml1/core/executionmanager", "InstanceStateListener", validateReqs ? getSchema() : null, validateResps ? getSchema() : null);
  }


  /**
   * @return This instance itself.
   */
  @Override
  public InstanceStateNotification getInstanceStateNotification()
  {
    // The stub serves as both the listener and its notification target, so callers get the same
    // object back.
    return this;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void instanceFinished(UUID instanceID, DataContainer dataContainer)
  {
    try
    {
      // The pair's first value is the operation element that the arguments are appended to; the
      // second is the enclosing message that is finally passed to invoke.
      Pair<SOAPBodyElement, SOAPMessage> request = createRequest("instanceFinished");
      SOAPBodyElement op = request.getFirst();

      // instanceID
      Element child = op.addChildElement(getQName("instanceID"));
      BasicMarshaller.marshalUUID(instanceID, child);

      // dataContainer
      child = op.addChildElement(getQName("dataContainer"));
      // Only InstanceDataContainer can be marshalled. Any other type, and also null, for which
      // instanceof is false, reaches the RuntimeException below.
      if (dataContainer instanceof InstanceDataContainer)
      {
        DTMMarshaller.marshalInstanceDataContainer((InstanceDataContainer) dataContainer, child, op, logger);
      }
      else
      {
        // This is not a SOAPException, so the catch below does not wrap it; it propagates
        // unchanged and invoke is never reached.
        throw new RuntimeException("At the moment we could only marshal instance data containers!");
      }

      // Sending happens only after every argument has been appended, so a marshalling failure
      // never leaves a partial request on the wire.
      invoke(request.getSecond());
    }
    catch (SOAPException se)
    {
      String msg = "There has been a problem creating the SOAP request for notifying the finishing of the instance '%s'.";
      msg = String.format(msg, instanceID);
      throw new WebServiceException(msg, se);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void instanceSuspended(UUID instanceID)
  {
    try
    {
      Pair<SOAPBodyElement, SOAPMessage> request = createRequest("instanceSuspended");
      SOAPBodyElement op = request.getFirst();

      // instanceID
      Element child = op.addChildElement(getQName("instanceID"));
      BasicMarshaller.marshalUUID(instanceID, child);

      invoke(request.getSecond());
    }
    catch (SOAPException se)
    {
      String msg = "There has been a problem creating the SOAP request for notifying the suspending of the instance '%s'.";
      msg = String.format(msg, instanceID);
      throw new WebServiceException(msg, se);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void instanceResumed(UUID instanceID, URI[] newListener)
  {
    try
    {
      Pair<SOAPBodyElement, SOAPMessage> request = createRequest("instanceResumed");
      SOAPBodyElement op = request.getFirst();

      // instanceID
      Element child = op.addChildElement(getQName("instanceID"));
      BasicMarshaller.marshalUUID(instanceID, child);

      // A null array omits the newListener element entirely instead of writing an empty one.
      if (newListener != null)
      {
        // newListener
        child = op.addChildElement(getQName("newListener"));
        BasicMarshaller.marshalURIArray(newListener, child, op);
      }

      invoke(request.getSecond());
    }
    catch (SOAPException se)
    {
      String msg = "There has been a problem creating the SOAP request for notifying the resuming of the instance '%s'.";
      msg = String.format(msg, instanceID);
      throw new WebServiceException(msg, se);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void instanceFailed(UUID instanceID, DataContainer dataContainer, String errorMessage, String state, long errorCode)
  {
    try
    {
      Pair<SOAPBodyElement, SOAPMessage> request = createRequest("instanceFailed");
      SOAPBodyElement op = request.getFirst();

      // instanceID
      Element child = op.addChildElement(getQName("instanceID"));
      BasicMarshaller.marshalUUID(instanceID, child);

      // dataContainer
      child = op.addChildElement(getQName("dataContainer"));
      // Same restriction as in instanceFinished: a null or non-instance container throws before
      // errorMessage, state and errorCode are appended.
      if (dataContainer instanceof InstanceDataContainer)
      {
        DTMMarshaller.marshalInstanceDataContainer((InstanceDataContainer) dataContainer, child, op, logger);
      }
      else
      {
        throw new RuntimeException("At the moment we could only marshal instance data containers!");
      }

      // errorMessage
      child = op.addChildElement(getQName("errorMessage"));
      child.setTextContent(errorMessage);

      // state
      child = op.addChildElement(getQName("state"));
      child.setTextContent(state);

      // errorCode
      child = op.addChildElement(getQName("errorCode"));
      BasicMarshaller.marshalLong(errorCode, child);

      invoke(request.getSecond());
    }
    catch (SOAPException se)
    {
      String msg = "There has been a problem creating the SOAP request for notifying the failing of the instance '%s' with error message '%s', state '%s' and error code %d.";
      // All five arguments go into the message, so the error context survives even though the
      // request failed; %d accepts the long errorCode.
      msg = String.format(msg, instanceID, errorMessage, state, errorCode);
      throw new WebServiceException(msg, se);
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void autoStartPending(EBPInstanceReference activity, long terminationTime, QualifiedAgent agent, URI[] runtimeManager, boolean rtmResolved)
  {
    try
    {
      Pair<SOAPBodyElement, SOAPMessage> request = createRequest("autoStartPending");
      SOAPBodyElement op = request.getFirst();

      // activity
      Element child = op.addChildElement(getQName("activity"));
      PMMarshaller.marshalEBPInstanceReference(activity, child, op);

      // terminationTime
      child = op.addChildElement(getQName("terminationTime"));
      BasicMarshaller.marshalLong(terminationTime, child);

      // agent
      child = op.addChildElement(getQName("agent"));
      SMMarshaller.marshalQualifiedAgent(agent, child, op);

      // runtimeManager is the only optional argument here; activity, terminationTime, agent and
      // rtmResolved are always written.
      if (runtimeManager != null)
      {
        // runtimeManager
        child = op.addChildElement(getQName("runtimeManager"));
        BasicMarshaller.marshalURIArray(runtimeManager, child, op);
      }

      // rtmResolved
      child = op.addChildElement(getQName("rtmResolved"));
      BasicMarshaller.marshalBoolean(rtmResolved, child);

      invoke(request.getSecond());
    }
    catch (SOAPException se)
    {
      String msg = "There has been a problem creating the SOAP request for notifying the pending auto start of activity '%s' in runtime manager '%s'.";
      // Arrays.toString lists the URIs instead of printing the array's identity, and the null
      // check keeps the same optional case as above.
      msg = String.format(msg, activity, runtimeManager != null ? Arrays.toString(runtimeManager) : null);
      throw new WebServiceException(msg, se);
    }
  }


  /**
   * Lazily loads the listener schema. If getListenerSchema throws a SAXException, the field stays
   * null and the next call tries again.
   */
  private static Schema getSchema() throws SAXException
  {
    // The lock keeps concurrently constructed stubs from loading the schema twice and makes the
    // assigned field visible to all threads.
    synchronized (InstanceStateListenerWSStub.class)
    {
      if (schema == null)
      {
        schema = WebServiceTools.getListenerSchema(InstanceStateListenerWSStub.class);
      }

      return schema;
    }
  }

}
