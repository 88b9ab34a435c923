/*
 * Converts process-model objects into DOM elements in the pm namespace: templates with their
 * nodes, data elements, edges and structural data, template and instance references, statuses,
 * instances with their runtime data, and two exception types. Each method takes a model object, an
 * element to fill and the namespace root. It creates children through the parent's owner document,
 * fills them itself or through BasicMarshaller, CMNMarshaller or SMMarshaller, and appends them in
 * a fixed order. Most methods first declare the pm prefix on nsRoot, so any of them can start a
 * marshal alone. Nested structures recurse, from marshalTemplate through nodes and executable
 * business processes back to marshalTemplate for embedded processes. Node and data element IDs get
 * n and d prefixes, and edges, structural data and instance data use these forms to refer back to
 * them.
 */
package de.bellero.adept2.xml1.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class marshals the classes of the process model (templates, instances, references and their parts) to XML.
 */
public class PMMarshaller
{
	/**
	 * This method marshals an {@link EBPInstanceReference}
	 *
	 * @param ebpIR
	 *            the reference to the EBP instance
	 * @param parent
	 *            the parent node
	 * @param nsRoot
	 *            the document root element
	 */
	public static void marshalEBPInstanceReference( final EBPInstanceReference ebpIR, final Node parent,
			final Element nsRoot )
	{
		// parent must sit inside a document. Under the DOM contract, getOwnerDocument returns null
		// when parent is itself a Document, and every createElementNS call below would then fail.
		// All new elements come from this document so they can be appended to parent without
		// import.
		Document doc = parent.getOwnerDocument();
		// Declares the pm prefix once on the namespace root instead of on each element, so the
		// qualified names created below serialize under one declaration. Nested calls set the same
		// attribute again, and that only replaces it with the identical value.
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Children are appended in a fixed order: EBP type, instance ID, optional log ID, base
		// template ID, node ID, iteration, execution manager URIs and optional runtime manager
		// URIs. The output document keeps exactly this sequence.
		Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:ebpType" );
		BasicMarshaller.marshalEnum( ebpIR.getType(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceID" );
		BasicMarshaller.marshalUUID( ebpIR.getInstanceID(), child );
		parent.appendChild( child );

		// The log ID is optional. When it is null, no pm:instanceLogId element is written, so the
		// output shows the absence rather than an empty element.
		if( ebpIR.getInstanceLogId() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceLogId" );
			BasicMarshaller.marshalUUID( ebpIR.getInstanceLogId(), child );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:baseTemplateID" );
		BasicMarshaller.marshalUUID( ebpIR.getBaseTemplateID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeID" );
		BasicMarshaller.marshalInteger( ebpIR.getNodeID(), child );
		parent.appendChild( child );

		// The node iteration is written under the name pm:iteration, the same element name
		// marshalInstanceData uses for per-node iterations.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:iteration" );
		BasicMarshaller.marshalInteger( ebpIR.getNodeIteration(), child );
		parent.appendChild( child );

		// Execution manager URIs are written with no null or length check, unlike the runtime
		// manager URIs that follow.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:emURIs" );
		BasicMarshaller.marshalURIArray( ebpIR.getExecutionManagerURIs(), child, nsRoot );
		parent.appendChild( child );

		// Runtime manager URIs are written only when the array is non-null and has at least one
		// entry. A null or zero-length array leaves the pm:rmURIs element out entirely.
		URI[] rmURIs = ebpIR.getRuntimeManagerURIs();
		if( rmURIs != null && rmURIs.length > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:rmURIs" );
			BasicMarshaller.marshalURIArray( rmURIs, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * This method marshals a {@link Collection} of {@link ProcessModelParameter} objects.
	 *
	 * @param params
	 *            the collection of parameters
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalPMParameters( final Collection<ProcessModelParameter> params, final Node parent,
			final Element nsRoot )
	{

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Each parameter becomes its own pm:parameter element, appended in the collection's
		// iteration order. An empty collection appends nothing. This overload goes through the
		// single-parameter method, which marks no parameter as indexed.
		for( ProcessModelParameter param : params )
		{
			Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:parameter" );
			marshalPMParameter( param, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * This methods marshals a {@link Collection} of {@link ProcessModelParameter} objects. At this point you are able to specify, which parameters
	 * will be marked as indices.
	 *
	 * @param params
	 *            The collection with all parameters.
	 * @param indexedParams
	 *            The collection with all indices.
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalPMParameters( final Collection<ProcessModelParameter> params,
			final Collection<ProcessModelParameter> indexedParams, final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Walks the parameters like the simpler overload, but decides each parameter's index flag
		// separately by looking it up in indexedParams.
		for( ProcessModelParameter param : params )
		{
			Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:parameter" );
			// A null indexedParams counts as empty, so every parameter is then written as
			// non-indexed. Membership is by name, not by equals: a parameter is indexed if any
			// entry has the same name. Example: params {x, y} with indexedParams {x} writes x with
			// flag true and y with flag false.
			if( indexedParams != null && parameterCollectionContainsParameter( indexedParams, param ) )
				marshalPMParameter( param, true, child, nsRoot );
			else
				marshalPMParameter( param, false, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * This method checks, if a {@link Collection} of {@link ProcessModelParameter} contains a certain
	 * {@link ProcessModelParameter}.
	 *
	 * @param indexedParameters
	 *            The {@link Collection} with the {@link ProcessModelParameter}.
	 * @param parameter
	 *            The {@link ProcessModelParameter} which could be in the {@link Collection}.
	 * @return 'True' if the parameter is in the {@link Collection}, otherwise 'false'.
	 */
	private static boolean parameterCollectionContainsParameter(
			final Collection<ProcessModelParameter> indexedParameters, final ProcessModelParameter parameter )
	{
		// Linear scan that returns at the first name match. The caller runs it once per parameter,
		// so the total work grows with the product of both collection sizes. Duplicate entries do
		// not change the result.
		for( ProcessModelParameter p : indexedParameters )
		{
			// Names are compared with String.equals, so the match is exact and case-sensitive.
			if( p.getName().equals( parameter.getName() ) )
				return true;
		}
		return false;
	}

	/**
	 * Marshal a {@link ProcessModelParameter}.
	 *
	 * @param parameter
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalPMParameter( final ProcessModelParameter parameter, final Node parent, final Element nsRoot )
	{
		// Delegates with the index flag false. Template, template reference and node system
		// parameters all come through here and are written as non-indexed.
		marshalPMParameter( parameter, false, parent, nsRoot );
	}

	/**
	 * This method marshals a {@link ProcessModelParameter} and defines if the parameter is an index or not.
	 *
	 * @param parameter
	 *            The parameter which will be marshaled.
	 * @param indexParameter
	 *            Defines, if the parameter is an index or not.
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalPMParameter( final ProcessModelParameter parameter, final boolean indexParameter,
			final Node parent, final Element nsRoot )
	{
		// CMNMarshaller produces all the parameter content, including how the index flag appears.
		// This class only picks the wrapping element and the flag value.
		CMNMarshaller.marshalParameter( parameter, indexParameter, parent, nsRoot );
	}

	/**
	 * This method marshals a list of {@link DecisionStatement} objects.
	 *
	 * @param statements
	 *            List of decisionStatements.
	 * @param act
	 *            The decision activity the statements belong to, may be null.
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalDecisionStatements( final Map<Long, DecisionStatement> statements,
			final DecisionActivity act, final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes one pm:decisionStatement per map value, in the map's own iteration order. The
		// Long keys are not written; each statement writes its own ID instead.
		for( DecisionStatement statement : statements.values() )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:decisionStatement" );
			// The decision activity is passed on so each statement can receive an edgeCode
			// attribute. With act null, the statements are written without it.
			marshalDecisionStatement( statement, act, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * This method marshals a {@link DecisionStatement} object for the
	 * {@link #marshalDecisionStatements(Map, DecisionActivity, Node, Element) marshalDecisionStatements} method.
	 *
	 * @param statement
	 *            One decisionStatement.
	 * @param act
	 *            The decision activity providing the edge code, may be null.
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalDecisionStatement( final DecisionStatement statement, final DecisionActivity act,
			final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Looks up the edge code on the decision activity by the statement's decision ID and
		// writes it as an unqualified decimal attribute. For example, an edge code of 3 gives
		// edgeCode="3".
		if( act != null )
			parent.setAttributeNS( null, "edgeCode", Long.toString( act.getEdgeCode(
					statement.getDecisionID() ) ) );

		// Label and statement text become plain text content. The DOM escapes markup characters
		// such as < and & when the document is serialized, so the text needs no preparation.
		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:label" );
		child.setTextContent( statement.getDecisionLabel() );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:statement" );
		child.setTextContent( statement.getDecisionStatement() );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:id" );
		BasicMarshaller.marshalLong( statement.getDecisionID(), child );
		parent.appendChild( child );

		// Plugin data and user attributes follow the rule used throughout this class. The wrapper
		// element is written only when the supported-plugin map or the attribute map has at least
		// one entry, so an empty map leaves no element.
		if( statement.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( statement.getSupportedPlugins(), statement.getPluginDatas(),
					child, nsRoot );
			parent.appendChild( child );
		}
		if( statement.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( statement.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * This method marshals a {@link Template} object. The {@link Element} parent will be filled by this method.
	 *
	 * @param t
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplate( final Template t, final Element parent, final Element nsRoot )
	{
		// Delegates with a null status, so the template is written without a pm:templateStatus
		// child.
		marshalTemplate( t, null, parent, nsRoot );
	}

	/**
	 * This method marshals a {@link Template} with a {@link TemplateStatus} object. The {@link Element} <code>parent</code>
	 * will be filled by this method.
	 *
	 * @param t
	 *            the {@link Template} to marshal
	 * @param status
	 *            the {@link TemplateStatus}
	 * @param parent
	 *            the {@link Element} to be filled with the new marshaled elements
	 * @param nsRoot
	 */
	public static void marshalTemplate( final Template t, final TemplateStatus status, final Element parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes the template ID into an unqualified id attribute. The tVersion attribute is the
		// constant shown, not a value read from the template.
		parent.setAttributeNS( null, "id", t.getID().toString() );
		parent.setAttributeNS( null, "tVersion", "16" );

		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( t.getName() );
		parent.appendChild( child );

		// Description, process type and version share one rule: null becomes the empty string.
		// Each element is therefore always present, possibly empty, and is never omitted.
		String text = t.getDescription();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:description" );
		child.setTextContent( text );
		parent.appendChild( child );

		text = t.getProcessType();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:processType" );
		child.setTextContent( text );
		parent.appendChild( child );

		// The supervisor element is always written, and SMMarshaller supplies all of its content.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor" );
		SMMarshaller.marshalQualifiedAgent( t.getSupervisorAgent(), child, nsRoot );
		parent.appendChild( child );

		text = t.getVersion();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:version" );
		child.setTextContent( text );
		parent.appendChild( child );

		// Nodes, data elements, edges and data edges are each sorted by their comparator helper
		// before marshalling. The same template then yields the same element order whatever the
		// iteration order of its internal collections.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:nodes" );
		Collection<de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes( t.getNodes() );
		marshalNodeList( nodes, child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:dataElements" );
		Collection<DataElement> dataElements = DataElementComparator.getSortedDataElements( t.getDataElements() );
		marshalDataElementList( dataElements, child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:edges" );
		Collection<StructuredEdge> edges = StructuredEdgeComparator.getSortedEdges( t.getEdgeStructure() );
		marshalEdgeList( edges, child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdges" );
		Collection<StructuredDataEdge> dataEdges = StructuredDataEdgeComparator.getSortedDataEdges( t
				.getDataEdgeStructure() );
		marshalDataEdgeList( dataEdges, child, nsRoot );
		parent.appendChild( child );

		// Start and end nodes are written by ID only, as text with the same n prefix as the node
		// id attributes, so a reader can match them to pm:node elements. Example: a start node
		// with ID 0 is written as n0.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:startNode" );
		marshalNodeID( t.getStartNode().getID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:endNode" );
		marshalNodeID( t.getEndNode().getID(), child );
		parent.appendChild( child );

		// Structural data comes after nodes and edges. It holds per-node type, topology and split
		// information plus the disabled connectors, as described in marshalStructuralData.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:structuralData" );
		marshalStructuralData( t, child, nsRoot );
		parent.appendChild( child );

		// The instance name template is left out only when it is null. An empty string is still
		// written as an empty element.
		if( t.getInstanceNameTemplate() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceNameTemplate" );
			child.setTextContent( t.getInstanceNameTemplate() );
			parent.appendChild( child );
		}

		// Configuration description, configuration and test configuration each appear only when
		// they hold at least one entry. Their getters are used without a null check, so the
		// template must return non-null objects for all three.
		if( t.getConfigurationDescription().getEntries().size() > 0 )
		{
			child = doc
					.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:configurationDescription" );
			CMNMarshaller.marshalConfigurationDescription( t.getConfigurationDescription(), child, nsRoot );
			parent.appendChild( child );
		}

		if( t.getConfiguration().getAllEntries().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:configuration" );
			CMNMarshaller.marshalConfiguration( t.getConfiguration(), child, nsRoot );
			parent.appendChild( child );
		}

		if( t.getTestConfiguration().getAllEntries().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:testConfiguration" );
			CMNMarshaller.marshalConfiguration( t.getTestConfiguration(), child, nsRoot );
			parent.appendChild( child );
		}

		// Input parameters are the READ parameters and output parameters the WRITE ones. Each
		// wrapper appears only when its set is non-empty. The getter runs twice per set, once for
		// the size check and once for marshalling.
		if( t.getParameters( ActivityConstants.AccessType.READ ).size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters" );
			marshalPMParameters( t.getParameters( ActivityConstants.AccessType.READ ), child, nsRoot );
			parent.appendChild( child );
		}

		if( t.getParameters( ActivityConstants.AccessType.WRITE ).size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters" );
			marshalPMParameters( t.getParameters( ActivityConstants.AccessType.WRITE ), child, nsRoot );
			parent.appendChild( child );
		}

		if( t.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( t.getSupportedPlugins(), t.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}

		if( t.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( t.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}

		// When a status is given, the status block is the last child of the template element.
		if( status != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:templateStatus" );
			marshalTemplateStatus( status, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshals a collection of {@link de.bellero.adept2.model.processmodel.Node}.
	 *
	 * @param nodes
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalNodeList( final Collection<de.bellero.adept2.model.processmodel.Node> nodes,
			final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes the nodes in the collection's own order. marshalTemplate passes an already sorted
		// collection, so there the order is deterministic.
		for( de.bellero.adept2.model.processmodel.Node node : nodes )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:node" );
			marshalNode( node, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshals a {@link de.bellero.adept2.model.processmodel.Node}.
	 *
	 * @param node
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalNode( final de.bellero.adept2.model.processmodel.Node node, final Element parent,
			final Element nsRoot )
	{

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes the node ID with an n prefix; ID 7, for example, becomes id="n7". Edges, data
		// edges, structural data and instance data all use this same form to point back at the
		// node.
		parent.setAttributeNS( null, "id", "n" + Integer.toString( node.getID() ) );

		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( node.getName() );
		parent.appendChild( child );

		// The icon is optional and left out when null. The description below is always written, as
		// empty text when it is null.
		if( node.getIconID() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID" );
			BasicMarshaller.marshalUUID( node.getIconID(), child );
			parent.appendChild( child );
		}

		String text = node.getDescription();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:description" );
		child.setTextContent( text );
		parent.appendChild( child );

		// The staff assignment rule is written unconditionally, with no empty-string substitution
		// for null.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:staffAssignmentRule" );
		child.setTextContent( node.getStaffAssignmentRule() );
		parent.appendChild( child );

		// Only nodes that carry an executable business process get a nested
		// pm:executableBusinessProcess element. marshalEBP may then recurse into embedded
		// templates.
		if( node.getExecutableBusinessProcess() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executableBusinessProcess" );
			marshalEBP( node.getExecutableBusinessProcess(), child, nsRoot );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:autoStart" );
		BasicMarshaller.marshalBoolean( node.isAutoStartEnabled(), child );
		parent.appendChild( child );

		// One wrapper collects the connector mappings of all access types. It is created before
		// the loop but appended only if some access type has a mapping. A node without any mapping
		// therefore has no pm:connectorParameterMappings element.
		boolean mappingExists = false;
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
				"pm:connectorParameterMappings" );
		for( ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values() )
		{
			Map<String, Integer> mapping = node.getConnectorMapping( accessType );
			if( mapping.size() > 0 )
			{
				// Parameter names are copied into a TreeSet so they come out in ascending string
				// order, independent of the map's order. Example: a READ mapping {b=2, a=1} gives
				// two entries, text a with connector="1" and text b with connector="2", both with
				// accessType="READ".
				for( String parameterName : new TreeSet<>( mapping.keySet() ) )
				{
					Element inner = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
							"pm:connectorParameterMapping" );
					// The connector attribute is the string form of the Integer mapped to the
					// parameter name. The access type is written with the enum's name().
					inner.setAttributeNS( null, "connector", mapping.get( parameterName ).toString() );
					inner.setAttributeNS( null, "accessType", accessType.name() );
					inner.setTextContent( parameterName );
					child.appendChild( inner );
				}
				mappingExists = true;
			}
		}
		if( mappingExists )
			parent.appendChild( child );

		// The same flag is reset and reused for system parameters. They get their own wrapper,
		// appended under the same only-if-something-was-written rule.
		mappingExists = false;
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeParameters" );
		// Visits only the access types that systemRelatedValues returns. Each parameter is written
		// into its own pm:nodeParameter element, which also carries the access type as an
		// attribute. The getter runs once for the size check and again for the loop.
		for( ActivityConstants.AccessType accessType : ActivityConstants.AccessType.systemRelatedValues() )
		{
			if( node.getSystemParameters( accessType ).size() > 0 )
			{
				for( ProcessModelParameter param : node.getSystemParameters( accessType ) )
				{
					Element inner = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
							"pm:nodeParameter" );
					inner.setAttributeNS( null, "accessType", accessType.toString() );
					marshalPMParameter( param, inner, nsRoot );
					child.appendChild( inner );

					mappingExists = true;
				}
			}
		}
		if( mappingExists )
			parent.appendChild( child );

		// A group name is written only when it is non-null and non-empty. The group execution
		// context below is written for any non-null value, including an empty string.
		if( node.getGroupName() != null && node.getGroupName().length() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:groupName" );
			child.setTextContent( node.getGroupName() );
			parent.appendChild( child );
		}

		if( node.getGroupExecutionContext() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:groupExecutionContext" );
			child.setTextContent( node.getGroupExecutionContext() );
			parent.appendChild( child );
		}

		if( node.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( node.getSupportedPlugins(), node.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}
		if( node.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( node.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal an {@link ExecutableBusinessProcess}.
	 *
	 * @param ebp
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalEBP( final ExecutableBusinessProcess ebp, final Element parent, final Element nsRoot )
	{
		// Writes the parts shared by every executable business process first: type, execution
		// control properties, configurations, parameters, plugins and attributes. Then it adds
		// xsi:type and the subtype-specific children to the same parent element.
		Element child;

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// The type and the execution control properties are always written. The configurations and
		// parameters after them are conditional.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:type" );
		BasicMarshaller.marshalEnum( ebp.getType(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionControlProperties" );
		CMNMarshaller.marshalExecCtrlProp( ebp.getExecutionControlProperties(), child, nsRoot );
		parent.appendChild( child );
		// For activities, the origin is attached while child still refers to the execution control
		// properties element. The next block reassigns child, so this step must stay directly
		// after the append.
		if( ebp instanceof Activity )
		{
			Activity activity = (Activity)ebp;
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = activity
					.getAttributeOrigins();
			CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES ),
					child );
		}
		// Configuration and test configuration each appear only when they contain at least one
		// entry. getAllEntries is used without a null check.
		if( ebp.getConfiguration().getAllEntries().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:configuration" );
			CMNMarshaller.marshalConfiguration( ebp.getConfiguration(), child, nsRoot );
			parent.appendChild( child );
		}

		if( ebp.getTestConfiguration().getAllEntries().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:testConfiguration" );
			CMNMarshaller.marshalConfiguration( ebp.getTestConfiguration(), child, nsRoot );
			parent.appendChild( child );
		}
		// For a variable-parallelism process, the indexed input parameters are passed along so
		// that parameters with matching names are flagged as indices. Every other kind writes its
		// inputs unflagged. Output parameters always go through the unflagged overload.
		if( ebp.getParameters( ActivityConstants.AccessType.READ ).size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters" );

			if( ebp instanceof VariableParallelismEBP )
			{
				Set<ProcessModelParameter> indexed = ( (VariableParallelismEBP)ebp ).getIndexedInputParameters();
				marshalPMParameters( ebp.getParameters( ActivityConstants.AccessType.READ ), indexed, child, nsRoot );
			}
			else
				marshalPMParameters( ebp.getParameters( ActivityConstants.AccessType.READ ), child, nsRoot );
			parent.appendChild( child );
		}
		if( ebp.getParameters( ActivityConstants.AccessType.WRITE ).size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters" );
			marshalPMParameters( ebp.getParameters( ActivityConstants.AccessType.WRITE ), child, nsRoot );
			parent.appendChild( child );
		}
		if( ebp.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( ebp.getSupportedPlugins(), ebp.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}
		if( ebp.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( ebp.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}
		// The instanceof chain picks at most one subtype branch, checking Activity first. An
		// object that matches none of the four types keeps only the common children and gets no
		// xsi:type. Each branch also declares the pm prefix on this element, which puts it in
		// scope for the pm-prefixed xsi:type value.
		if( ebp instanceof Activity )
		{
			parent.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
					"http://bellero.de/adept2/xml1/model/processmodel" );
			// Decision activities take this branch as well, because they are handled as Activity.
			// marshalActivity adds their decision parameter and statements at the end.
			parent.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:Activity" );
			marshalActivity( (Activity)ebp, parent, nsRoot );
		}
		else if( ebp instanceof ReferencedProcess )
		{
			parent.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
					"http://bellero.de/adept2/xml1/model/processmodel" );
			parent.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:ReferencedProcess" );
			marshalReferencedProcess( (ReferencedProcess)ebp, parent, nsRoot );
		}
		else if( ebp instanceof EmbeddedProcess )
		{
			parent.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
					"http://bellero.de/adept2/xml1/model/processmodel" );
			parent.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:EmbeddedProcess" );
			marshalEmbeddedProcess( (EmbeddedProcess)ebp, parent, nsRoot );
		}
		else if( ebp instanceof VariableParallelismEBP )
		{
			parent.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
					"http://bellero.de/adept2/xml1/model/processmodel" );
			// The lightweight process inside a variable-parallelism process is written recursively
			// by marshalVarParProcess, after this element is typed as pm:VarParEBP.
			parent.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "pm:VarParEBP" );
			marshalVarParProcess( (VariableParallelismEBP)ebp, parent, nsRoot );
		}
	}

	/**
	 * Marshal an {@link Activity}.
	 *
	 * @param act
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalActivity( final Activity act, final Element parent, final Element nsRoot )
	{
		Element child;

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// CMNMarshaller.setOrigin uses the origins map to record where each locally overrideable
		// attribute came from. The map is fetched once and looked up per element below. Elements
		// outside that set, such as pm:ecName, pm:operationName and pm:parameterChangePolicy, get
		// no origin.
		Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = act
				.getAttributeOrigins();

		// Sets the activity ID on the element that marshalEBP is filling, so the ID sits beside
		// the xsi:type attribute on the same element.
		parent.setAttributeNS( null, "id", act.getID().toString() );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:ecName" );
		child.setTextContent( act.getExecutableComponentName() );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:operationName" );
		child.setTextContent( act.getOperationName() );
		parent.appendChild( child );

		// The configuration name is optional and is left out when null.
		if( act.getConfigurationName() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:configurationName" );
			child.setTextContent( act.getConfigurationName() );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( act.getActivityName() );
		parent.appendChild( child );

		// The description is written even when null, and it always gets an origin. The
		// implementation class, system component and icon below are optional, and each receives
		// its origin only when its element is written.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:description" );
		child.setTextContent( act.getDescription() );
		CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION ), child );
		parent.appendChild( child );

		if( act.getImplementationClass() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:implementationClass" );
			child.setTextContent( act.getImplementationClass() );
			CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS ),
					child );
			parent.appendChild( child );
		}

		// The class-path list decides whether the element appears, while the content comes from
		// getSeparatedClassPaths. An empty class-path list therefore suppresses pm:classPaths
		// entirely.
		if( act.getClassPath().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:classPaths" );
			CMNMarshaller.marshalClassPaths( act.getSeparatedClassPaths(), child, nsRoot );
			parent.appendChild( child );
		}

		// getClassLoaderUsage().name() is called with no null check, so the activity must have a
		// class loader usage set.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:classLoaderUsage" );
		child.setTextContent( act.getClassLoaderUsage().name() );
		CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE ),
				child );
		parent.appendChild( child );

		if( act.getSystemComponent() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:systemComponent" );
			// The system component is a byte array, and BasicMarshaller turns it into the
			// element's text. The element is written only when the array is non-null.
			BasicMarshaller.marshalByteArray( act.getSystemComponent(), child );
			CMNMarshaller.setOrigin( origins
					.get( ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT ), child );
			parent.appendChild( child );
		}

		// The GUI context ID, view-only and test-execution flags are always written, each followed
		// by its origin lookup.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:guiContextID" );
		child.setTextContent( act.getGUIContextID() );
		CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID ),
				child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supportsViewOnly" );
		BasicMarshaller.marshalBoolean( act.supportsViewOnly(), child );
		CMNMarshaller
				.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY ),
						child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supportsTestExecution" );
		BasicMarshaller.marshalBoolean( act.supportsTestExecution(), child );
		CMNMarshaller.setOrigin( origins
				.get( ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION ), child );
		parent.appendChild( child );

		if( act.getIconID() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID" );
			BasicMarshaller.marshalUUID( act.getIconID(), child );
			CMNMarshaller.setOrigin( origins.get( ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID ), child );
			parent.appendChild( child );
		}

		// The parameter change policy is written as an enum, with no origin attribute.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:parameterChangePolicy" );
		BasicMarshaller.marshalEnum( act.getParameterChangePolicy(), child );
		parent.appendChild( child );

		// A decision activity also writes its decision parameter by name; getDecisionParameter
		// must be non-null here. Statements follow only when the map has at least one entry. The
		// activity is passed along so each statement gets its edge code.
		if( act instanceof DecisionActivity )
		{
			DecisionActivity decActivity = (DecisionActivity)act;
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:decisionParameter" );
			child.setTextContent( decActivity.getDecisionParameter().getName() );
			parent.appendChild( child );

			Map<Long, DecisionStatement> decMap = decActivity.getDecisionStatements();
			if( decMap.size() > 0 )
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:decisionStatements" );
				marshalDecisionStatements( decMap, decActivity, child, nsRoot );
				parent.appendChild( child );
			}
		}
	}

	/**
	 * Marshal a {@link ReferencedProcess}.
	 *
	 * @param process
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalReferencedProcess( final ReferencedProcess process, final Node parent, final Element nsRoot )
	{
		Node child;

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// A referenced process writes only the referenced template's ID and the fork flag. The
		// referenced template itself is not embedded.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID" );
		BasicMarshaller.marshalUUID( process.getTemplateID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:fork" );
		BasicMarshaller.marshalBoolean( process.fork(), child );
		parent.appendChild( child );
	}

	/**
	 * Marshal an {@link EmbeddedProcess}.
	 *
	 * @param process
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalEmbeddedProcess( final EmbeddedProcess process, final Node parent, final Element nsRoot )
	{
		Element child;

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Unlike a referenced process, the embedded template is written in full by
		// marshalTemplate, without a status. Marshalling therefore recurses as deep as the
		// embedded processes are nested. The template ID element is added only when it is
		// non-null.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:template" );
		marshalTemplate( process.getTemplate(), child, nsRoot );
		parent.appendChild( child );

		if( process.getTemplateID() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID" );
			BasicMarshaller.marshalUUID( process.getTemplateID(), child );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a {@link VariableParallelismEBP}.
	 *
	 * @param ebp
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalVarParProcess( final VariableParallelismEBP ebp, final Element parent, final Element nsRoot )
	{
		Element child;

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// The lightweight process is itself an executable business process and is written through
		// marshalEBP. It gets its own common children and its own xsi:type inside
		// pm:lightWeightProcess.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:lightWeightProcess" );
		marshalEBP( ebp.getLightWeightProcess(), child, nsRoot );
		parent.appendChild( child );
	}

	/**
	 * Marshal a collection of {@link DataElement} objects.
	 *
	 * @param dataElements
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalDataElementList( final Collection<DataElement> dataElements, final Element parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes one pm:dataElement per entry, in the collection's order. marshalTemplate passes a
		// collection already sorted by DataElementComparator.
		for( DataElement dataElement : dataElements )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:dataElement" );
			marshalDataElement( dataElement, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a {@link DataElement} object.
	 *
	 * @param dataElement
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalDataElement( final DataElement dataElement, final Element parent, final Element nsRoot )
	{

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Data element IDs get a d prefix; ID 3, for example, becomes id="d3". This matches the
		// dataElementID attribute written on data edges.
		parent.setAttributeNS( null, "id", "d" + dataElement.getID() );

		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:type" );
		BasicMarshaller.marshalEnum( dataElement.getDataType(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( dataElement.getName() );
		parent.appendChild( child );

		// The description is set directly, without the null-to-empty substitution that templates
		// and nodes apply.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:description" );
		child.setTextContent( dataElement.getDescription() );
		parent.appendChild( child );

		if( dataElement.getIconID() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:iconID" );
			BasicMarshaller.marshalUUID( dataElement.getIconID(), child );
			parent.appendChild( child );
		}

		// The identifier ID and the public flag are always written. The UDT name, plugin data,
		// user attributes and virtual flag that follow are conditional.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:identifierID" );
		BasicMarshaller.marshalUUID( dataElement.getIdentifierID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:public" );
		BasicMarshaller.marshalBoolean( dataElement.isPublic(), child );
		parent.appendChild( child );

		// The pm:udtName element exists only for USERDEFINED data types. For any other type the
		// UDT name is not written at all.
		if( dataElement.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:udtName" );
			child.setTextContent( dataElement.getUDTName() );
			parent.appendChild( child );
		}

		if( dataElement.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( dataElement.getSupportedPlugins(), dataElement.getPluginDatas(),
					child, nsRoot );
			parent.appendChild( child );
		}

		if( dataElement.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( dataElement.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}

		// pm:virtual is written only for virtual elements, so whenever it is present its content
		// is true. Its absence means the element is not virtual.
		if( dataElement.isVirtual() )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:virtual" );
			BasicMarshaller.marshalBoolean( dataElement.isVirtual(), child );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a collection of {@link StructuredEdge} objects.
	 *
	 * @param edges
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalEdgeList( final Collection<StructuredEdge> edges, final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes one pm:edge per structured edge, in the given order. marshalTemplate sorts edges
		// with StructuredEdgeComparator before calling this.
		for( StructuredEdge edge : edges )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:edge" );
			marshalStructuredEdge( edge, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a {@link StructuredEdge} object.
	 *
	 * @param edge
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalStructuredEdge( final StructuredEdge edge, final Element parent, final Element nsRoot )
	{
		// The plain edge's children are written first, then the endpoints become n-prefixed
		// attributes. Example: an edge from node 2 to node 5 gets sourceNodeID="n2" and
		// destinationNodeID="n5".
		marshalEdge( edge.getEdge(), parent, nsRoot );

		parent.setAttributeNS( null, "sourceNodeID", "n" + edge.getSourceNodeID() );

		parent.setAttributeNS( null, "destinationNodeID", "n" + edge.getDestinationNodeID() );
	}

	/**
	 * Marshal an {@link Edge} object.
	 *
	 * @param edge
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalEdge( final Edge edge, final Element parent, final Element nsRoot )
	{

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:edgeType" );
		BasicMarshaller.marshalEnum( edge.getType(), child );
		parent.appendChild( child );

		// Integer.MIN_VALUE means the edge has no code, so no pm:edgeCode element is written. Any
		// other value, including zero and negative codes, is written through marshalLong.
		if( edge.getEdgeCode() != Integer.MIN_VALUE )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:edgeCode" );
			BasicMarshaller.marshalLong( edge.getEdgeCode(), child );
			parent.appendChild( child );
		}

		// Edge user attributes are null-checked here. Data edges, nodes and data elements call
		// size() directly, so for those types the map must be non-null.
		Map<String, String> userAttributes = edge.getUserAttributes();
		if( userAttributes != null && userAttributes.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( userAttributes, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a collection of {@link StructuredDataEdge} objects.
	 *
	 * @param dataEdges
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalDataEdgeList( final Collection<StructuredDataEdge> dataEdges, final Element parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes one pm:dataEdge per structured data edge, in the given order, which
		// marshalTemplate sorts beforehand.
		for( StructuredDataEdge edge : dataEdges )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdge" );
			marshalStructuredDataEdge( edge, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a {@link StructuredDataEdge} object.
	 *
	 * @param dataEdge
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalStructuredDataEdge( final StructuredDataEdge dataEdge, final Element parent, final Element nsRoot )
	{
		// The data edge's type and optional flag become children, and the references become
		// attributes. Example: node 4, connector 1, data element 9 gives nodeID="n4"
		// connectorID="1" dataElementID="d9". The connector ID carries no prefix.
		marshalDataEdge( dataEdge.getDataEdge(), parent, nsRoot );

		parent.setAttributeNS( null, "nodeID", "n" + dataEdge.getNodeID() );

		parent.setAttributeNS( null, "connectorID", Integer.toString( dataEdge.getConnectorID() ) );

		parent.setAttributeNS( null, "dataElementID", "d" + dataEdge.getDataElementID() );
	}

	/**
	 * Marshal a {@link DataEdge} object.
	 *
	 * @param dataEdge
	 * @param parent
	 * @param nsRoot
	 */
	static void marshalDataEdge( final DataEdge dataEdge, final Node parent, final Element nsRoot )
	{

		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:dataEdgeType" );
		BasicMarshaller.marshalEnum( dataEdge.getType(), child );
		parent.appendChild( child );

		// The optional flag is always written, true or false, so a reader never has to infer a
		// default.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:optional" );
		BasicMarshaller.marshalBoolean( dataEdge.isOptional(), child );
		parent.appendChild( child );

		if( dataEdge.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( dataEdge.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a node ID.
	 *
	 * @param id
	 * @param node
	 */
	private static void marshalNodeID( final int id, final Node node )
	{
		// Uses the same n prefix as node id attributes, so start and end node references match a
		// pm:node's id. ID 12, for example, becomes n12.
		node.setTextContent( "n" + id );
	}

	/**
	 * Marshal structural data, e.g. node types, topological IDs and disabled connectors.
	 *
	 * @param t
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalStructuralData( final Template t, final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// The first pass writes one pm:structuralNodeData per node, iterating getNodes directly
		// rather than the sorted collection used for pm:nodes. Type, topological ID and branch ID
		// are always present.
		for( de.bellero.adept2.model.processmodel.Node node : t.getNodes() )
		{
			int nodeID = node.getID();

			Element snd = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:structuralNodeData" );
			snd.setAttributeNS( null, "nodeID", "n" + nodeID );

			Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:type" );
			BasicMarshaller.marshalEnum( t.getNodeType( nodeID ), child );
			snd.appendChild( child );

			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:topologicalID" );
			BasicMarshaller.marshalInteger( t.getNodeTopologicalID( nodeID ), child );
			snd.appendChild( child );

			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:branchID" );
			BasicMarshaller.marshalInteger( t.getNodeBranchID( nodeID ), child );
			snd.appendChild( child );

			// Start-flow and end-flow nodes get no pm:splitNodeID; every other node type gets one,
			// n-prefixed. The corresponding block node ID is written for all node types.
			// getNodeType must return non-null, since equals is called on its result.
			if( !t.getNodeType( nodeID ).equals( ProcessConstants.NodeType.NT_STARTFLOW )
					&& !( t.getNodeType( nodeID ).equals( ProcessConstants.NodeType.NT_ENDFLOW ) ) )
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:splitNodeID" );
				child.setTextContent( "n" + t.getNodeSplitNodeID( nodeID ) );
				snd.appendChild( child );
			}

			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:correspondingBlockNodeID" );
			child.setTextContent( "n" + t.getNodeCorrespondingBlockNodeID( nodeID ) );
			snd.appendChild( child );

			parent.appendChild( snd );
		}

		// The second pass merges each node's disabled connectors over all access types into one
		// set, so a connector disabled for several access types is written once. Nodes with none
		// are skipped, so only nodes with disabled connectors get a pm:disabledNodeConnectors
		// element.
		for( de.bellero.adept2.model.processmodel.Node node : t.getNodes() )
		{
			int nodeID = node.getID();

			Set<Integer> disabledConnectors = new HashSet<>();
			for( ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values() )
			{
				for( int connectorID : t.getDisabledConnectors( nodeID, accessType ) )
					disabledConnectors.add( connectorID );
			}
			if( disabledConnectors.size() == 0 )
				continue;

			Element dnc = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:disabledNodeConnectors" );
			dnc.setAttributeNS( null, "nodeID", "n" + nodeID );
			// Connector IDs are written as plain integers without the n prefix, since they are
			// connector numbers, not node IDs.
			for( Integer connectorID : disabledConnectors )
			{
				Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:connectorID" );
				BasicMarshaller.marshalInteger( connectorID, child );
				dnc.appendChild( child );
			}

			parent.appendChild( dnc );
		}
	}

	/**
	 * Marshal a collection of {@link Template}s.
	 *
	 * @param templates
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplateList( final Collection<Template> templates, final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;
		// Each template is written without a status through the three-argument marshalTemplate.
		// The templates collection is not null-checked, unlike the two reference-list methods.
		for( Template template : templates )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:template" );
			marshalTemplate( template, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a {@link TemplateReference}.
	 *
	 * @param ref
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplateReference( final TemplateReference ref, final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;
		Node oldChild;
		String text;

		// The reference's ID is written as a child element, not as an id attribute as
		// marshalTemplate does for a full template.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:id" );
		BasicMarshaller.marshalUUID( ref.getID(), child );
		parent.appendChild( child );

		// Process type, version and description become the empty string when null, so these
		// elements are always present. The name is written as returned.
		text = ref.getProcessType();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:processType" );
		child.setTextContent( text );
		parent.appendChild( child );

		text = ref.getVersion();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:version" );
		child.setTextContent( text );
		parent.appendChild( child );

		oldChild = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		oldChild.setTextContent( ref.getName() );
		parent.appendChild( oldChild );

		text = ref.getDescription();
		if( text == null )
			text = "";
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:description" );
		child.setTextContent( text );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor" );
		SMMarshaller.marshalQualifiedAgent( ref.getSupervisorAgent(), child, nsRoot );
		parent.appendChild( child );

		// Input and output parameter sets are null-checked, and each is left out when null or
		// empty.
		Set<ProcessModelParameter> inParams = ref.getInputParameters();
		if( inParams != null && inParams.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:inputParameters" );
			marshalPMParameters( inParams, child, nsRoot );
			parent.appendChild( child );
		}

		Set<ProcessModelParameter> outParams = ref.getOutputParameters();
		if( outParams != null && outParams.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:outputParameters" );
			marshalPMParameters( outParams, child, nsRoot );
			parent.appendChild( child );
		}

		// The top-level-usable flag, subprocess usage, buildtime state and derivable flag are
		// always written, in this order.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:topLevelUsable" );
		BasicMarshaller.marshalBoolean( ref.isTopLevelUsable(), child );
		parent.appendChild( child );

		// The subprocess usage decides which sp-prefixed flags appear. The tl flags are always
		// written with argument false, and each sp counterpart with argument true follows only
		// when usage is not NO_SUBPROCESS. With NO_SUBPROCESS, only four tl elements follow; any
		// other usage interleaves four sp elements.
		ProcessConstants.TemplateUsage spUsage = ref.getUsageAsSubprocess();
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:usageAsSubprocess" );
		BasicMarshaller.marshalEnum( spUsage, child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:buildtimeState" );
		BasicMarshaller.marshalEnum( ref.getBuildtimeState(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:derivable" );
		BasicMarshaller.marshalBoolean( ref.isDerivable(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdated" );
		BasicMarshaller.marshalBoolean( ref.isOutdated( false ), child );
		parent.appendChild( child );

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdated" );
			BasicMarshaller.marshalBoolean( ref.isOutdated( true ), child );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiable" );
		BasicMarshaller.marshalBoolean( ref.isInstantiable( false ), child );
		parent.appendChild( child );

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiable" );
			BasicMarshaller.marshalBoolean( ref.isInstantiable( true ), child );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableTo" );
		BasicMarshaller.marshalBoolean( ref.areInstancesMigratableTo( false ), child );
		parent.appendChild( child );

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableTo" );
			BasicMarshaller.marshalBoolean( ref.areInstancesMigratableTo( true ), child );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlChangeable" );
		BasicMarshaller.marshalBoolean( ref.areInstancesChangeable( false ), child );
		parent.appendChild( child );

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spChangeable" );
			BasicMarshaller.marshalBoolean( ref.areInstancesChangeable( true ), child );
			parent.appendChild( child );
		}

		// Supported plugins and user attributes are both null-checked here, so a reference may
		// return null for either.
		Map<String, Set<String>> supportedPlugins = ref.getSupportedPlugins();
		if( supportedPlugins != null && supportedPlugins.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( supportedPlugins, ref.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}

		Map<String, String> userAttributes = ref.getUserAttributes();
		if( userAttributes != null && userAttributes.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( userAttributes, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a collection of {@link TemplateReference}s.
	 *
	 * @param refs
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplateReferenceList( final Collection<TemplateReference> refs, final Node parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// A null collection writes nothing, and parent is left without children. Only the
		// namespace declaration on nsRoot has been set.
		if( refs != null )
		{
			for( TemplateReference ref : refs )
			{
				Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
						"pm:templateReference" );
				marshalTemplateReference( ref, child, nsRoot );
				parent.appendChild( child );
			}
		}
	}

	/**
	 * Marshal a {@link TemplateStatus}.
	 *
	 * @param status
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplateStatus( final TemplateStatus status, final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;
		String comment;
		ProcessConstants.TemplateUsage spUsage;

		// The template ID goes into an attribute on the status element itself, not into a child.
		parent.setAttributeNS( null, "templateID", status.getTemplateID().toString() );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:buildtimeState" );
		BasicMarshaller.marshalEnum( status.getBuildtimeState(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlUsable" );
		BasicMarshaller.marshalBoolean( status.isTopLevelUsable(), child );
		parent.appendChild( child );

		// The usage is read once and governs every sp-prefixed element below.
		spUsage = status.getUsageAsSubprocess();
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:usageAsSubprocess" );
		BasicMarshaller.marshalEnum( spUsage, child );
		parent.appendChild( child );

		// The starter rule is written unconditionally, without a null substitution.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:starterRule" );
		child.setTextContent( status.getStarterRule() );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:derivable" );
		BasicMarshaller.marshalBoolean( status.isDerivable(), child );
		parent.appendChild( child );

		// Each flag may carry a comment. The comment element directly follows its flag and is
		// written only when it is non-null.
		comment = status.getDerivableComment();
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:derivableComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiable" );
		BasicMarshaller.marshalBoolean( status.isInstantiable( false ), child );
		parent.appendChild( child );

		comment = status.getInstantiableComment( false );
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstantiableComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiable" );
			BasicMarshaller.marshalBoolean( status.isInstantiable( true ), child );
			parent.appendChild( child );
		}

		// The sp comment is fetched whatever the usage, but written only when usage is not
		// NO_SUBPROCESS and the comment is non-null. An sp comment therefore never appears without
		// its sp flag.
		comment = status.getInstantiableComment( true );
		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstantiableComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdated" );
		BasicMarshaller.marshalBoolean( status.isOutdated( false ), child );
		parent.appendChild( child );

		comment = status.getOutdatedComment( false );
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlOutdatedComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdated" );
			BasicMarshaller.marshalBoolean( status.isOutdated( true ), child );
			parent.appendChild( child );
		}

		comment = status.getOutdatedComment( true );
		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spOutdatedComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		// Names here such as pm:tlInstanceChangeable and pm:tlUsable differ from those
		// marshalTemplateReference uses for similar flags (pm:tlChangeable, pm:topLevelUsable),
		// and the flag order differs too. The two formats cannot share a reader unchanged.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstanceChangeable" );
		BasicMarshaller.marshalBoolean( status.areInstancesChangeable( false ), child );
		parent.appendChild( child );

		comment = status.getInstancesChangeableComment( false );
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlInstanceChangeableComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstanceChangeable" );
			BasicMarshaller.marshalBoolean( status.areInstancesChangeable( true ), child );
			parent.appendChild( child );
		}

		comment = status.getInstancesChangeableComment( true );
		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spInstanceChangeableComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableTo" );
		BasicMarshaller.marshalBoolean( status.areInstancesMigratableTo( false ), child );
		parent.appendChild( child );

		comment = status.getInstancesMigratableToComment( false );
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:tlMigratableToComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableTo" );
			BasicMarshaller.marshalBoolean( status.areInstancesMigratableTo( true ), child );
			parent.appendChild( child );
		}

		comment = status.getInstancesMigratableToComment( true );
		if( spUsage != ProcessConstants.TemplateUsage.NO_SUBPROCESS && comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:spMigratableToComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a collection of {@link TemplateStatus} objects.
	 *
	 * @param status
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalTemplateStatusList( final Collection<TemplateStatus> status, final Node parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Writes one pm:templateStatus per status in the collection's order. The collection is not
		// null-checked.
		for( TemplateStatus stat : status )
		{
			Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:templateStatus" );
			marshalTemplateStatus( stat, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal an {@link Instance}.
	 *
	 * @param inst
	 * @param parent
	 * @param nsRoot
	 * @param storeStructure
	 */
	public static void marshalInstance( final Instance inst, final Element parent, final Element nsRoot,
			final boolean storeStructure )
	{
		// Delegates with a null status, so no pm:instanceStatus child is written.
		marshalInstance( inst, null, parent, nsRoot, storeStructure );
	}

	/**
	 * Marshal an {@link Instance}.
	 *
	 * @param inst
	 * @param status
	 * @param parent
	 * @param nsRoot
	 * @param storeStructure
	 */
	public static void marshalInstance( final Instance inst, final InstanceStatus status, final Element parent,
			final Element nsRoot, final boolean storeStructure )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;

		// The instance carries its ID, its log ID and a version attribute. The version is the
		// constant shown, not a value read from the instance.
		parent.setAttributeNS( null, "id", inst.getID().toString() );
		parent.setAttributeNS( null, "logID", inst.getLogID().toString() );
		parent.setAttributeNS( null, "version", "3" );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( inst.getName() );
		parent.appendChild( child );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:initiator" );
		SMMarshaller.marshalQualifiedAgent( inst.getInitiatorAgent(), child, nsRoot );
		parent.appendChild( child );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor" );
		SMMarshaller.marshalQualifiedAgent( inst.getSupervisorAgent(), child, nsRoot );
		parent.appendChild( child );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:baseTemplateID" );
		BasicMarshaller.marshalUUID( inst.getBaseTemplateID(), child );
		parent.appendChild( child );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:creationTime" );
		BasicMarshaller.marshalLong( inst.getCreationTime(), child );
		parent.appendChild( child );
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:modified" );
		BasicMarshaller.marshalBoolean( inst.isModified(), child );
		parent.appendChild( child );

		// The template ID is always written. The full template structure is added below only when
		// storeStructure is true, so output can be either reference-only or self-contained.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:templateID" );
		BasicMarshaller.marshalUUID( inst.getTemplate().getID(), child );
		parent.appendChild( child );
		if( storeStructure )
		{
			if( inst.getTemplate() instanceof InstanceDeltaLayer )
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:template" );
				marshalInstanceDeltaLayer( (InstanceDeltaLayer)inst.getTemplate(), child, nsRoot );
				parent.appendChild( child );
			}
			else
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:template" );
				marshalTemplate( inst.getTemplate(), child, nsRoot );
				parent.appendChild( child );
			}
		}

		// Instance data is written whatever storeStructure says. It refers to nodes only by their
		// n-prefixed IDs.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceData" );
		marshalInstanceData( inst, child, nsRoot );
		parent.appendChild( child );

		if( inst.getSupportedPlugins().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( inst.getSupportedPlugins(), inst.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}
		if( inst.getUserAttributes().size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( inst.getUserAttributes(), child, nsRoot );
			parent.appendChild( child );
		}
		// The instance status is written only when the five-argument overload receives a non-null
		// status.
		if( status != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceStatus" );
			marshalInstanceStatus( status, child, nsRoot );
			parent.appendChild( child );
		}

		// Written only when the instance has a parent EBP reference. marshalEBPInstanceReference
		// fills the child with that reference's fields.
		if( inst.getParentEBPReference() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:ebpInstanceReference" );
			marshalEBPInstanceReference( inst.getParentEBPReference(), child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Intended to marshal an {@link InstanceDeltaLayer}; currently writes nothing.
	 *
	 * @param template
	 * @param child
	 * @param nsRoot
	 */
	public static void marshalInstanceDeltaLayer( final InstanceDeltaLayer template, final Element child,
			final Element nsRoot )
	{
		// Not implemented
	}

	/**
	 * Marshal an instance's associated data.
	 *
	 * @param inst
	 * @param parent
	 * @param nsRoot
	 */
	private static void marshalInstanceData( final Instance inst, final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// The first pass writes one pm:nodeInstanceData per node of the instance's template, with
		// its state and iteration. The execution mode is optional and looked up twice.
		for( de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes() )
		{
			int nodeID = node.getID();
			Element nodeInstData = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:nodeInstanceData" );
			nodeInstData.setAttributeNS( null, "nodeID", "n" + nodeID );

			Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:nodeState" );
			BasicMarshaller.marshalEnum( inst.getNodeState( nodeID ), child );
			nodeInstData.appendChild( child );

			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:iteration" );
			BasicMarshaller.marshalInteger( inst.getNodeIteration( nodeID ), child );
			nodeInstData.appendChild( child );

			if( inst.getExecutionMode( nodeID ) != null )
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionMode" );
				BasicMarshaller.marshalEnum( inst.getExecutionMode( nodeID ), child );
				nodeInstData.appendChild( child );
			}

			parent.appendChild( nodeInstData );
		}

		// The second pass skips nodes whose performing agent is null. Only the remaining nodes get
		// a pm:activityInstanceData element holding that agent.
		for( de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes() )
		{
			int nodeID = node.getID();
			if( inst.getPerformingAgent( nodeID ) == null )
				continue;

			Element activityInstData = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:activityInstanceData" );
			activityInstData.setAttributeNS( null, "nodeID", "n" + nodeID );

			Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:activityAgent" );
			SMMarshaller.marshalQualifiedAgent( inst.getPerformingAgent( nodeID ), child, nsRoot );
			activityInstData.appendChild( child );

			parent.appendChild( activityInstData );
		}

		// The third pass considers only nodes whose executable business process is a lightweight
		// process. Nodes without any EBP are skipped first, which avoids the instanceof test on
		// null.
		for( de.bellero.adept2.model.processmodel.Node node : inst.getTemplate().getNodes() )
		{
			int nodeID = node.getID();
			if( node.getExecutableBusinessProcess() == null )
				continue;
			if( node.getExecutableBusinessProcess() instanceof LightWeightProcess )
			{
				int iteration = inst.getNodeIteration( nodeID );
				// The loop runs from 0 up to and including the node's current iteration; iteration
				// 2, for example, visits 0, 1 and 2. An iteration with a null or empty ID list is
				// skipped, so no empty pm:lwpInstanceData is written. Each written element carries
				// the node and iteration as attributes and one pm:instanceID per UUID, in list
				// order.
				for( int i = 0; iteration >= i; i++ )
				{
					List<UUID> currIt = inst.getNodeLWPInstanceID( nodeID, i );
					if( currIt == null || currIt.isEmpty() )
						continue;

					Element lwpInstData = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
							"pm:lwpInstanceData" );
					lwpInstData.setAttributeNS( null, "nodeID", "n" + nodeID );
					lwpInstData.setAttributeNS( null, "iteration", Integer.toString( i ) );
					for( UUID instanceID : currIt )
					{
						Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
								"pm:instanceID" );
						BasicMarshaller.marshalUUID( instanceID, child );
						lwpInstData.appendChild( child );
					}

					parent.appendChild( lwpInstData );
				}
			}
		}
	}

	/**
	 * Marshal an {@link InstanceReference}.
	 *
	 * @param ref
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalInstanceReference( final InstanceReference ref, final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Node child;

		// ID and log ID are written as child elements, unlike marshalInstance, which puts them
		// into attributes.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:id" );
		BasicMarshaller.marshalUUID( ref.getID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:logID" );
		BasicMarshaller.marshalUUID( ref.getLogID(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:name" );
		child.setTextContent( ref.getName() );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:modified" );
		BasicMarshaller.marshalBoolean( ref.isModified(), child );
		parent.appendChild( child );

		// The base template ID is optional and is left out when null.
		if( ref.getBaseTemplateId() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:baseTemplateID" );
			BasicMarshaller.marshalUUID( ref.getBaseTemplateId(), child );
			parent.appendChild( child );
		}

		// The template is nested as a template reference, not as a full template, through
		// marshalTemplateReference.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:template" );
		marshalTemplateReference( ref.getTemplate(), child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:supervisor" );
		SMMarshaller.marshalQualifiedAgent( ref.getSupervisorAgent(), child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:initiator" );
		SMMarshaller.marshalQualifiedAgent( ref.getInitiatorAgent(), child, nsRoot );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:creationTime" );
		BasicMarshaller.marshalLong( ref.getCreationTime(), child );
		parent.appendChild( child );

		// The parent instance ID is optional and appears only when the reference has one.
		UUID parentInstanceID = ref.getParentInstanceID();
		if( parentInstanceID != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:parentInstanceID" );
			BasicMarshaller.marshalUUID( parentInstanceID, child );
			parent.appendChild( child );
		}

		// The execution status is always written as an enum.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatus" );
		BasicMarshaller.marshalEnum( ref.getExecutionStatus(), child );
		parent.appendChild( child );

		Map<String, Set<String>> supportedPlugins = ref.getSupportedPlugins();
		if( supportedPlugins != null && supportedPlugins.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:pluginDataContainer" );
			CMNMarshaller.marshalPluginDataContainer( supportedPlugins, ref.getPluginDatas(), child, nsRoot );
			parent.appendChild( child );
		}

		Map<String, String> userAttributes = ref.getUserAttributes();
		if( userAttributes != null && userAttributes.size() > 0 )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:userAttributes" );
			BasicMarshaller.marshalStringMap( userAttributes, child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal a collection of {@link InstanceReference} objects.
	 *
	 * @param refs
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalInstanceReferenceList( final Collection<InstanceReference> refs, final Node parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// A null collection writes nothing. marshalUUIDInstanceReferenceListMap relies on this
		// when a key maps to null.
		if( refs != null )
		{
			Element child;
			for( InstanceReference ref : refs )
			{
				child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceReference" );
				marshalInstanceReference( ref, child, nsRoot );
				parent.appendChild( child );
			}
		}
	}

	/**
	 * Marshal a map {@link UUID} and instance references collection entry.
	 *
	 * @param map
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalUUIDInstanceReferenceListMap( final Map<UUID, ? extends Collection<InstanceReference>> map,
			final Node parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;
		// Keys are copied into a TreeSet so entries appear in ascending UUID order, independent of
		// the map's iteration order. Each entry carries its key as an attribute. A key that maps
		// to null leaves an empty pm:entry.
		for( UUID key : new TreeSet<>( map.keySet() ) )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:entry" );
			child.setAttributeNS( null, "key", key.toString() );
			marshalInstanceReferenceList( map.get( key ), child, nsRoot );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal an {@link InstanceStatus}.
	 *
	 * @param status
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalInstanceStatus( final InstanceStatus status, final Element parent, final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Element child;
		String comment;

		// The instance ID goes into an attribute of the status element. Migration and execution
		// parts follow, each as status, date and optional comment.
		parent.setAttributeNS( null, "instanceID", status.getInstanceID().toString() );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationStatus" );
		BasicMarshaller.marshalEnum( status.getMigrationStatus(), child );
		parent.appendChild( child );

		// Status dates are written as long values through marshalLong, exactly as the status
		// returns them.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationStatusDate" );
		BasicMarshaller.marshalLong( status.getMigrationStatusDate(), child );
		parent.appendChild( child );

		// A migration status comment is written only when it is non-null. The execution status
		// comment below uses the same rule.
		comment = status.getMigrationStatusComment();
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:migrationStatusComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatus" );
		BasicMarshaller.marshalEnum( status.getExecutionStatus(), child );
		parent.appendChild( child );

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionStatusDate" );
		BasicMarshaller.marshalLong( status.getExecutionStatusDate(), child );
		parent.appendChild( child );

		comment = status.getExecutionStatusComment();
		if( comment != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel",
					"pm:executionStatusComment" );
			child.setTextContent( comment );
			parent.appendChild( child );
		}
	}

	/**
	 * Marshal an {@link InvalidTemplateStateException}.
	 *
	 * @param itse
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalInvalidTemplateStateException( final InvalidTemplateStateException itse, final Node parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		// Only the exception message is written. A null message leaves the element empty, because
		// DOM setTextContent(null) removes all content.
		Node child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:message" );
		child.setTextContent( itse.getMessage() );
		parent.appendChild( child );
	}

	/**
	 * Marshal an {@link InvalidInstanceStateException}.
	 *
	 * @param iise
	 * @param parent
	 * @param nsRoot
	 */
	public static void marshalInvalidInstanceStateException( final InvalidInstanceStateException iise, final Node parent,
			final Element nsRoot )
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:pm",
				"http://bellero.de/adept2/xml1/model/processmodel" );

		Node child;

		// The instance ID is always written, the execution and migration states only when
		// non-null, and the message always comes last.
		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:instanceID" );
		BasicMarshaller.marshalUUID( iise.getInstanceID(), child );
		parent.appendChild( child );

		if( iise.getInstanceExecutionStatus() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:executionState" );
			BasicMarshaller.marshalEnum( iise.getInstanceExecutionStatus(), child );
			parent.appendChild( child );
		}

		if( iise.getInstanceMigrationStatus() != null )
		{
			child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:migrationState" );
			BasicMarshaller.marshalEnum( iise.getInstanceMigrationStatus(), child );
			parent.appendChild( child );
		}

		child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/processmodel", "pm:message" );
		child.setTextContent( iise.getMessage() );
		parent.appendChild( child );
	}
}
