package de.bellero.adept2.xml1.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers that write work history, execution history and error log entries as DOM elements
 * in the logexhist namespace.
 */
public class EHMarshaller
{

  private static final String XMLNS_NAMESPACE_URI = "http://www.w3.org/2000/xmlns/";
  private static final String XMLNS_PREFIX = "xmlns:";
  private static final String LEH_NAMESPACE_PREFIX = "logexhist";
  private static final String LEH_PREFIX = "logexhist:";
  private static final String LEH_URI = "http://bellero.de/adept2/xml1/core/logmanager/logs";

  private static final String ELEM_ENTRY = "entry";
  private static final String ELEM_LOG_ENTRY = "logEntry";
  private static final String ELEM_COMPLETION_TIME = "completionTime";
  private static final String ELEM_TIMESTAMP = "timestamp";
  private static final String ELEM_INSTANCE_LOG_ID = "instanceLogID";
  private static final String ELEM_NODEID = "nodeID";
  private static final String ELEM_ITERATION = "iteration";
  private static final String ELEM_ACTIVATION_TIME = "activationTime";
  private static final String ELEM_STATE_CHANGE = "stateChange";
  private static final String ELEM_AGENT_ID = "agentID";
  private static final String ELEM_ORG_POSITION_ID = "orgPositionID";
  private static final String ELEM_CLIENT_DELAY = "clientDelay";
  private static final String ELEM_ARBITRARY_STRING = "arbitraryString";
  private static final String ELEM_NODE_NAME = "nodeName";
  private static final String ELEM_INSTANCE_NAME = "instanceName";
  private static final String ELEM_TEMPLATE_NAME = "templateName";
  private static final String ELEM_SUPPORTS_VIEWONLY = "supportsViewOnly";
  private static final String ELEM_ERROR = "error";
  private static final String ELEM_ERROR_MESSAGE = "errorMessage";
  private static final String ELEM_STATE = "state";
  private static final String ELEM_ERROR_CODE = "errorCode";
  private static final String ELEM_EXECUTION_MANAGER = "executionManager";


  /**
   * Marshals all entries of the given work history.
   * 
   * @param history The work history to marshal.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   * @throws URISyntaxException
   */
  public static void marshalWorkHistory(LogEntrySet history, Node parent, Element nsRoot) throws URISyntaxException
  {
    for (LogEntry entry : history)
    {
      // Each raw LogEntry is wrapped in a WorkHistoryEntry. Only this constructor can raise the
      // declared URISyntaxException, since marshalWorkHistoryEntry declares none.
      marshalWorkHistoryEntry(parent, new WorkHistoryEntry(entry), nsRoot);
    }
  }


  /**
   * Marshals all given entries of the work history.
   * 
   * @param workHistory The work history entries.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   */
  public static void marshalWorkHistory(Collection<? extends WorkHistoryEntry> workHistory, Node parent, Element nsRoot)
  {
    for (WorkHistoryEntry entry : workHistory)
    {
      marshalWorkHistoryEntry(parent, entry, nsRoot);
    }
  }


  /**
   * Marshals all entries of the given execution history.
   * 
   * @param history The execution history to marshal.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   * @throws URISyntaxException
   */
  public static void marshalExecutionHistory(LogEntrySet history, Node parent, Element nsRoot) throws URISyntaxException
  {
    for (LogEntry entry : history)
    {
      // Same as the work history variant: the ExecutionHistoryEntry constructor is the source of
      // the declared URISyntaxException.
      marshalExecutionHistoryEntry(parent, new ExecutionHistoryEntry(entry), nsRoot);
    }
  }


  /**
   * Marshals all given entries of the execution history.
   * 
   * @param executionHistory The execution history entries.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   */
  public static void marshalExecutionHistory(Collection<? extends ExecutionHistoryEntry> executionHistory, Node parent, Element nsRoot)
  {
    for (ExecutionHistoryEntry entry : executionHistory)
    {
      marshalExecutionHistoryEntry(parent, entry, nsRoot);
    }
  }


  /**
   * Marshals the given work history entry and appends it to the parent node.
   * 
   * @param parent The parent node.
   * @param entry The work history entry to marshal.
   * @param nsRoot The root element of the namespace to be set for.
   */
  private static void marshalWorkHistoryEntry(Node parent, WorkHistoryEntry entry, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();

    // Binds the logexhist prefix on nsRoot for the elements created below. Repeating this per
    // entry overwrites the same attribute, so nsRoot keeps a single declaration.
    nsRoot.setAttributeNS(XMLNS_NAMESPACE_URI, XMLNS_PREFIX + LEH_NAMESPACE_PREFIX, LEH_URI);

    // entry
    Node entryNode = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ENTRY);
    // Appended before it gets children. DOM allows this, and the children appear in the order they
    // are appended below.
    parent.appendChild(entryNode);

    // completion time
    Node child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_COMPLETION_TIME);
    // The time is in milliseconds since the epoch and is wrapped in a Date only for marshalling.
    BasicMarshaller.marshalDate(new Date(entry.getCompletionTime()), child);
    entryNode.appendChild(child);

    // instance log ID
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_INSTANCE_LOG_ID);
    BasicMarshaller.marshalUUID(entry.getInstanceLogID(), child);
    entryNode.appendChild(child);

    // node ID
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_NODEID);
    BasicMarshaller.marshalInteger(entry.getNodeID(), child);
    entryNode.appendChild(child);

    // node iteration
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ITERATION);
    BasicMarshaller.marshalInteger(entry.getNodeIteration(), child);
    entryNode.appendChild(child);

    // activation time
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ACTIVATION_TIME);
    BasicMarshaller.marshalDate(new Date(entry.getActivationTime()), child);
    entryNode.appendChild(child);

    // agent ID
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_AGENT_ID);
    BasicMarshaller.marshalLong(entry.getAgentID(), child);
    entryNode.appendChild(child);

    // orgPositionID
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ORG_POSITION_ID);
    BasicMarshaller.marshalLong(entry.getAgentOrgPosID(), child);
    entryNode.appendChild(child);


    // node name
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_NODE_NAME);
    child.setTextContent(entry.getNodeName());
    entryNode.appendChild(child);

    // instance name
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_INSTANCE_NAME);
    child.setTextContent(entry.getInstanceName());
    entryNode.appendChild(child);

    // template name
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_TEMPLATE_NAME);
    child.setTextContent(entry.getTemplateName());
    entryNode.appendChild(child);
    
    //	supports view only
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_SUPPORTS_VIEWONLY);
    BasicMarshaller.marshalBoolean(entry.getSupportViewOnly(), child);
    entryNode.appendChild(child);

    // Apart from the execution manager URIs, every work history field is written unconditionally.
    if (entry.getExecutionManagerURIs() != null)
    {
      // execution manager
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_EXECUTION_MANAGER);
      // Namespace declarations needed for the URIs go to nsRoot, not to this entry.
      BasicMarshaller.marshalURIArray(entry.getExecutionManagerURIs(), child, nsRoot);
      entryNode.appendChild(child);
    }
  }


  /**
   * Marshals the given execution history entry.
   * 
   * @param parent The parent node.
   * @param entry The execution history entry to marshal.
   * @param nsRoot The root element of the namespace to be set for.
   */
  private static void marshalExecutionHistoryEntry(Node parent, ExecutionHistoryEntry entry, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();

    nsRoot.setAttributeNS(XMLNS_NAMESPACE_URI, XMLNS_PREFIX + LEH_NAMESPACE_PREFIX, LEH_URI);

    // entry
    Node entryNode = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_LOG_ENTRY);
    parent.appendChild(entryNode);

    // timestamp
    Node child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_TIMESTAMP);
    BasicMarshaller.marshalDate(new Date(entry.getTimestamp()), child);
    entryNode.appendChild(child);

    // instance log ID
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_INSTANCE_LOG_ID);
    BasicMarshaller.marshalUUID(entry.getInstanceLogID(), child);
    entryNode.appendChild(child);

    // In the execution history, only the timestamp, instance log ID and state change are always
    // written. Each field guarded by a null check is left out when absent.
    if (entry.getNodeID() != null)
    {
      // node ID
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_NODEID);
      BasicMarshaller.marshalInteger(entry.getNodeID(), child);
      entryNode.appendChild(child);
    }

    if (entry.getNodeIteration() != null)
    {
      // node iteration
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ITERATION);
      BasicMarshaller.marshalInteger(entry.getNodeIteration(), child);
      entryNode.appendChild(child);
    }

    // state change
    child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_STATE_CHANGE);
    BasicMarshaller.marshalEnum(entry.getStateChange(), child);
    entryNode.appendChild(child);

    if (entry.getAgentID() != null)
    {
      // agent ID
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_AGENT_ID);
      BasicMarshaller.marshalLong(entry.getAgentID(), child);
      entryNode.appendChild(child);
    }

    if (entry.getAgentOrgPosID() != null)
    {
      // orgPositionID
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ORG_POSITION_ID);
      BasicMarshaller.marshalLong(entry.getAgentOrgPosID(), child);
      entryNode.appendChild(child);
    }

    if (entry.getClientDelay() != null)
    {
      // client delay
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_CLIENT_DELAY);
      BasicMarshaller.marshalLong(entry.getClientDelay(), child);
      entryNode.appendChild(child);
    }

    if (entry.getArbitraryString() != null)
    {
      // arbitrary string
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ARBITRARY_STRING);
      child.setTextContent(entry.getArbitraryString());
      entryNode.appendChild(child);
    }

    if (entry.getNodeName() != null)
    {
      // node name
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_NODE_NAME);
      child.setTextContent(entry.getNodeName());
      entryNode.appendChild(child);
    }

    if (entry.getInstanceName() != null)
    {
      // instance name
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_INSTANCE_NAME);
      child.setTextContent(entry.getInstanceName());
      entryNode.appendChild(child);
    }

    if (entry.getTemplateName() != null)
    {
      // template name
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_TEMPLATE_NAME);
      child.setTextContent(entry.getTemplateName());
      entryNode.appendChild(child);
    }
    
    if(entry.getSupportViewOnly() != null)
    {
    	//	supports view only
        child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_SUPPORTS_VIEWONLY);
        BasicMarshaller.marshalBoolean(entry.getSupportViewOnly(), child);
        entryNode.appendChild(child);
    }

    String errMsg = entry.getErrorMessage();
    String errState = entry.getErrorState();
    Long errCode = entry.getErrorCode();

    // The error group is written only when message, state and code are all present. If any one of
    // them is null, the whole error element is omitted.
    if (errMsg != null && errState != null && errCode != null)
    {
      // error
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ERROR);
      entryNode.appendChild(child);
      // Until the end of this block, children are appended to the error element instead of the log entry.
      entryNode = child;

      // error message
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ERROR_MESSAGE);
      child.setTextContent(errMsg);
      entryNode.appendChild(child);

      // error state
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_STATE);
      child.setTextContent(errState);
      entryNode.appendChild(child);

      // error code
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ERROR_CODE);
      BasicMarshaller.marshalLong(errCode, child);
      entryNode.appendChild(child);
      entryNode = entryNode.getParentNode();
    }

    if (entry.getExecutionManagerURIs() != null)
    {
      // execution manager
      child = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_EXECUTION_MANAGER);
      BasicMarshaller.marshalURIArray(entry.getExecutionManagerURIs(), child, nsRoot);
      entryNode.appendChild(child);
    }
  }


  /**
   * Marshals all given error entries.
   * 
   * @param errors The error entries.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   */
  public static void marshalErrorList(LogEntrySet errors, Node parent, Element nsRoot)
  {
    Document doc = parent.getOwnerDocument();

    // The prefix is declared once before the loop, even when the error set is empty.
    nsRoot.setAttributeNS(XMLNS_NAMESPACE_URI, XMLNS_PREFIX + LEH_NAMESPACE_PREFIX, LEH_URI);

    for (LogEntry error : errors)
    {
      // Each log entry carries its own "error" entry set, and every row in it yields one "entry"
      // element.
      LogEntrySet.Cursor cursor = error.getEntrySet("error").getCursor();

      // An empty error set yields no elements for that log entry.
      while (cursor.nextEntry())
      {
        // entry
        Node entry = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ENTRY);
        parent.appendChild(entry);

        // The cursor itself is passed as the error entry after each advance, so marshalError must
        // read its values before the next nextEntry call.
        marshalError(cursor, entry, nsRoot);
      }
    }
  }


  /**
   * Marshals the given error entry.
   * 
   * @param error The error entry to marshal.
   * @param parent The parent node, where the marshaled entries are appended after each was created respectively.
   * @param nsRoot The root element of the namespace to be set for.
   */
  public static void marshalError(LogEntry error, Node parent, Element nsRoot)
  {
    // Writes message, state and code directly under parent. The caller supplies the enclosing
    // element.
    Document doc = parent.getOwnerDocument();

    nsRoot.setAttributeNS(XMLNS_NAMESPACE_URI, XMLNS_PREFIX + LEH_NAMESPACE_PREFIX, LEH_URI);

    // Column names are taken from the error sub-schema of ExecutionHistory.SCHEMA rather than from
    // literals, so they follow that schema.
    Schema schema = ExecutionHistory.SCHEMA.getColumn("error").getSubSchema();
    Column col = schema.getColumn("message");

    // error message
    Node errorMessage = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ERROR_MESSAGE);
    errorMessage.setTextContent(error.getString(col.getName()));
    parent.appendChild(errorMessage);

    col = schema.getColumn("state");

    // error state
    Node state = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_STATE);
    state.setTextContent(error.getString(col.getName()));
    parent.appendChild(state);

    col = schema.getColumn("code");

    // error code
    Node errorCode = doc.createElementNS(LEH_URI, LEH_PREFIX + ELEM_ERROR_CODE);
    BasicMarshaller.marshalLong(error.getLong(col.getName()), errorCode);
    parent.appendChild(errorCode);
  }
}
