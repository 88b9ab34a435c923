/*
 * Forwards every Template call unchanged to the template held in the protected field, so a
 * subclass can alter single calls and inherit the rest. Each method reads the field at call time
 * and returns the wrapped template's result as received, without copying. Writes such as
 * setUserAttributeValue change the wrapped template. equals and hashCode are not overridden here,
 * so a wrapper equals only itself even though getID reports the wrapped template's ID.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A template that hands every call on to the template it wraps. Subclasses override the calls they change.
 */
public abstract class AbstractWrappingTemplate implements Template {

	private static final long serialVersionUID = -6101846531795683420L;

	/** The wrapped template. */
	protected Template template;

	protected AbstractWrappingTemplate(Template template) {
		// Stored without a null check; with null, every forwarding call fails with a
		// NullPointerException. The field is not final, so a subclass may swap the wrapped
		// template and all later calls follow the new one.
		this.template = template;
	}

	@Override
	public UUID getID() {
		// Identity and descriptive data come straight from the wrapped template; a subclass that
		// changes the name or version must override these calls itself.
		return template.getID();
	}

	@Override
	public String getName() {
		return template.getName();
	}

	@Override
	public String getDescription() {
		return template.getDescription();
	}

	@Override
	public String getVersion() {
		return template.getVersion();
	}

	@Override
	public String getProcessType() {
		return template.getProcessType();
	}

	@Override
	public String getInstanceNameTemplate() {
		return template.getInstanceNameTemplate();
	}

	@Override
	public QualifiedAgent getSupervisorAgent() {
		return template.getSupervisorAgent();
	}

	@Override
	public ConfigurationDescription getConfigurationDescription() {
		// The configuration description, the configuration and the test configuration are three
		// separate calls; overriding one does not affect the others.
		return template.getConfigurationDescription();
	}

	@Override
	public Configuration getConfiguration() {
		return template.getConfiguration();
	}

	@Override
	public Configuration getTestConfiguration() {
		return template.getTestConfiguration();
	}

	@Override
	public Set<ProcessModelParameter> getParameters(AccessType accessType) {
		// The access type is passed through as given.
		return template.getParameters(accessType);
	}

	@Override
	public TemplateDeltaLayer getDeltaLayer() {
		return template.getDeltaLayer();
	}

	@Override
	public Node getNode(int nodeID) {
		// Node IDs pass through untranslated, so every node query answers in the wrapped
		// template's numbering. Overriding getNodes alone leaves getNode, getNodeType and the
		// topology calls answering for the full node set.
		return template.getNode(nodeID);
	}

	@Override
	public Node getStartNode() {
		return template.getStartNode();
	}

	@Override
	public Node getEndNode() {
		return template.getEndNode();
	}

	@Override
	public Set<Node> getNodes() {
		return template.getNodes();
	}

	@Override
	public NodeType getNodeType(int nodeID) {
		return template.getNodeType(nodeID);
	}

	@Override
	public int getNodeTopologicalID(int nodeID) {
		// The wrapped template converts between topological IDs and node IDs in both directions,
		// here and in getNodeIDForTopologicalID below.
		return template.getNodeTopologicalID(nodeID);
	}

	@Override
	public int getNodeIDForTopologicalID(int topologicalNodeID) {
		return template.getNodeIDForTopologicalID(topologicalNodeID);
	}

	@Override
	public int getNodeBranchID(int nodeID) {
		return template.getNodeBranchID(nodeID);
	}

	@Override
	public int getNodeSplitNodeID(int nodeID) {
		return template.getNodeSplitNodeID(nodeID);
	}

	@Override
	public int getNodeCorrespondingBlockNodeID(int nodeID) {
		return template.getNodeCorrespondingBlockNodeID(nodeID);
	}

	@Override
	public Edge getEdge(int srcNodeID, int destNodeID, EdgeType type) {
		return template.getEdge(srcNodeID, destNodeID, type);
	}

	@Override
	public Set<StructuredEdge> getEdgeStructure(EdgeType... edgeTypes) {
		// The varargs array of edge types is handed on as the same array object, and a call with
		// no types passes an empty array.
		return template.getEdgeStructure(edgeTypes);
	}

	@Override
	public ConstraintEdge getConstraintEdge(int srcNodeID, int destNodeID) {
		return template.getConstraintEdge(srcNodeID, destNodeID);
	}

	@Override
	public Set<StructuredConstraintEdge> getConstraintEdgeStructure() {
		return template.getConstraintEdgeStructure();
	}

	@Override
	public DataElement getDataElement(int dataElementID) {
		// Both lookups, by data element ID and by node and connector, go to the wrapped template,
		// as do the data edge queries after them.
		return template.getDataElement(dataElementID);
	}

	@Override
	public DataElement getDataElement(int nodeID, int connector) {
		return template.getDataElement(nodeID, connector);
	}

	@Override
	public Set<DataElement> getDataElements() {
		return template.getDataElements();
	}

	@Override
	public DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type) {
		return template.getDataEdge(nodeID, dataElementID, type);
	}

	@Override
	public Set<StructuredDataEdge> getDataEdgeStructure() {
		return template.getDataEdgeStructure();
	}

	@Override
	public int[] getDataElementsForNode(int nodeID, AccessType... accessType) {
		// Arrays returned here are the wrapped template's results as received; this class adds no
		// copy.
		return template.getDataElementsForNode(nodeID, accessType);
	}

	@Override
	public int[] getNodesForDataElement(int dataElementID, AccessType... accessType) {
		return template.getNodesForDataElement(dataElementID, accessType);
	}

	@Override
	public int[] getNodeIDsWithActivityTemplate(UUID activityTemplateVersionID) {
		return template.getNodeIDsWithActivityTemplate(activityTemplateVersionID);
	}

	@Override
	public int[] getSuccByEdgeType(int nodeID, EdgeType... type) {
		return template.getSuccByEdgeType(nodeID, type);
	}

	@Override
	public int[] getPredByEdgeType(int nodeID, EdgeType... type) {
		return template.getPredByEdgeType(nodeID, type);
	}

	@Override
	public boolean isTransPredOf(int currentNodeID, int potentialPredecessorID, EdgeType... edgeType) {
		return template.isTransPredOf(currentNodeID, potentialPredecessorID, edgeType);
	}

	@Override
	public int[] getMinBlock(Set<Node> nodes) {
		// The node set is passed on unchanged, so nodes from another template reach the wrapped
		// template as they are.
		return template.getMinBlock(nodes);
	}

	@Override
	public int[] getNodeIDsInArea(int first, int last, boolean includeBlocks) {
		return template.getNodeIDsInArea(first, last, includeBlocks);
	}

	@Override
	public int getConnector(int nodeID, int dataElementID, AccessType accessType) {
		return template.getConnector(nodeID, dataElementID, accessType);
	}

	@Override
	public int[] getUnconnectedConnectors(int nodeID, AccessType accessType) {
		return template.getUnconnectedConnectors(nodeID, accessType);
	}

	@Override
	public int[] getDisabledConnectors(int nodeID, AccessType accessType) {
		return template.getDisabledConnectors(nodeID, accessType);
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		// Plugin data is read from the wrapped template; the wrapper holds no plugin state of its
		// own.
		return template.getSupportedPlugins();
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return template.getPluginDatas();
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return template.getPluginData(pluginID);
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return template.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String id) {
		return template.getUserAttributeValue(id);
	}

	@Override
	public void setUserAttributeValue(String id, String value) {
		// Writes are forwarded, so the wrapper keeps no user attributes of its own, and reads
		// through getUserAttributeValue return what the wrapped template stores.
		template.setUserAttributeValue(id, value);
	}

	@Override
	public void removeUserAttributeValue(String id) {
		template.removeUserAttributeValue(id);
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// The localised text is the wrapped template's, with nothing added for the wrapper.
		return template.toLocalisedString(locFac, loc);
	}
}
