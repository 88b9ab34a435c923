/*
 * Rebuilds a temporal constraint network from a DOM tree whose root is a "cstnu" element,
 * returning a DefaultCSTNU or DefaultCSTN as chosen by the root's type attribute. getTCN reads the
 * node list first, skips an optional nodeMappings block, then reads the tcnEdges list. Every later
 * reference to a time point resolves through a map keyed by node instance and then by event ID.
 * Each reader steps through child elements in a fixed order, so an element missing from that order
 * makes the next step read the wrong element. The choice variables passed to the network are those
 * of the observation time points found among the nodes.
 */
package de.bellero.adept2.model.timemodel.tcn.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.JoinNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.SplitNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.DefaultCSTN;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CSTNUXMLImportTools {

    /**
     * Every sibling walk in this class stops when this returns null, so a null result marks the
     * end of a child list.
     */
    protected static Element getElement(Node node) {
        return XMLHelperTools.getElement(node);
    }

    /**
     * Expects the root's children in the order nodes, optional nodeMappings, tcnEdges. A missing
     * or blank type attribute defaults to "cstnu", since getAttributeNS yields an empty string
     * when the attribute is absent. Any other type value ends in an IllegalArgumentException after
     * all nodes and edges have been parsed.
     */
    public static TCN<LabeledTimePoint, LabeledEdge> getTCN(Element root) {
        if(!root.getTagName().equals("cstnu"))
            throw new IllegalArgumentException("Can only load cstnus");
        String type = root.getAttributeNS(CSTNUXMLExportTools.NS, "type");
        if(type==null || type.trim().length()==0)
            type="cstnu";
        Element element = getElement(root.getFirstChild());
        // Parsed first because edges and labels resolve their node references through this map.
        Map<NodeInstance, Map<String, LabeledTimePoint>> nodeMap = getLabeledNodes(element);
        List<LabeledTimePoint> tcnNodes = new ArrayList<>();
        // Flattens the two-level map, so the node list follows HashMap iteration order rather than
        // document order.
        for (Map<String, LabeledTimePoint> m : nodeMap.values()) {
            for (LabeledTimePoint n : m.values()) {
                tcnNodes.add(n);
            }
        }
        element = getElement(element.getNextSibling());
        // Mappings are skipped here, not parsed; only the element after them is taken as the edge
        // list.
        if ("nodeMappings".equalsIgnoreCase(element.getNodeName())) {
            element = getElement(element.getNextSibling());
        }
        List<LabeledEdge> tcnEdges = getLabeledEdges(element, nodeMap);
        // Collected as a set, so observation nodes that share an observation contribute it once.
        Set<Label.ChoiceVariable> labels = new HashSet<>();
        for (LabeledTimePoint node : tcnNodes) {
            if (node instanceof DefaultObservationTimePoint)
                labels.add(((DefaultObservationTimePoint) node).getObservation());
        }
        // The type match ignores case, so "CSTN" and "cstn" both select the CSTN implementation.
        if ("cstnu".equalsIgnoreCase(type))
            return new DefaultCSTNU(tcnNodes, tcnEdges, labels);
        if ("cstn".equalsIgnoreCase(type))
            return new DefaultCSTN(tcnNodes, tcnEdges, labels);
        throw new IllegalArgumentException();
    }

    /**
     * Returns one edge per child element, in document order; an empty tcnEdges element gives an
     * empty list.
     */
    private static List<LabeledEdge> getLabeledEdges(Element element, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        assert element.getNodeName().equals("tcnEdges");

        List<LabeledEdge> edges = new ArrayList<>();

        for (Element edgeElement = getElement(element.getFirstChild()); edgeElement != null; edgeElement = getElement(edgeElement.getNextSibling())) {
            LabeledEdge edge = getLabeledEdge(edgeElement, tcnNodes);
            edges.add(edge);
        }

        return edges;
    }

    /**
     * Children are read positionally: source reference, target reference, then the labeled value
     * set. A missing controlEdge or implicit attribute parses as false. A missing flowDirection
     * gives an empty string, and valueOf then throws IllegalArgumentException.
     */
    private static LabeledEdge getLabeledEdge(Element edgeElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        assert edgeElement.getNodeName().equals("labeledEdge");

        Element element = getElement(edgeElement.getFirstChild());
        LabeledTimePoint sourceNode = getNodeReference(element, tcnNodes);
        element = getElement(element.getNextSibling());
        LabeledTimePoint targetNode = getNodeReference(element, tcnNodes);
        boolean controlEdge = Boolean.parseBoolean(edgeElement.getAttributeNS(CSTNUXMLExportTools.NS, "controlEdge"));
        boolean implicit = Boolean.parseBoolean(edgeElement.getAttributeNS(CSTNUXMLExportTools.NS, "implicit"));
        TCNEdge.FlowDirection flowDirection = TCNEdge.FlowDirection.valueOf(edgeElement.getAttributeNS(CSTNUXMLExportTools.NS, "flowDirection"));
        element = getElement(element.getNextSibling());
        LabeledValueSet value = getLabeledValueSet(element, tcnNodes);
        return new DefaultLabeledEdge(sourceNode, targetNode, value, controlEdge, implicit, flowDirection);
    }

    /**
     * Each child may be a plain or a contingent labeled value; getLabeledValue tells them apart by
     * tag name.
     */
    private static LabeledValueSet getLabeledValueSet(Element element, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        Element valueElement = getElement(element.getFirstChild());

        List<LabeledValue> values = new ArrayList<>();

        for (; valueElement != null; valueElement = getElement(valueElement.getNextSibling())) {
            LabeledValue value = getLabeledValue(valueElement, tcnNodes);
            values.add(value);
        }

        return new DefaultLabeledValueSet(values);
    }

    /**
     * The first child is always the label and the second the time distance; contingent values then
     * add a trigger reference, a contingent distance and an optional contingencyValue.
     */
    private static LabeledValue getLabeledValue(Element valueElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        Element el = getElement(valueElement.getFirstChild());
        Label label = getLabel(el, tcnNodes);
        el = getElement(el.getNextSibling());
        TimeDistance timeDistance = getTimeDistance(el);

        LabeledValue value;
        if (valueElement.getNodeName().equals("contingentLabeledValue")) {
            // Read only for contingent values; the attribute must name a ConstraintCase constant
            // exactly.
            ContingentLabeledValue.ConstraintCase constraintCase = ContingentLabeledValue.ConstraintCase.valueOf(valueElement.getAttributeNS(CSTNUXMLExportTools.NS, "constraintCase"));
            el = getElement(el.getNextSibling());
            LabeledTimePoint trigger = getNodeReference(el, tcnNodes);
            el = getElement(el.getNextSibling());
            TimeDistance contingentValue = getTimeDistance(el);
            el = getElement(el.getNextSibling());
            // The null check lets the contingencyValue element be left out, in which case the
            // value is built without a contingency.
            if (el != null && el.getTagName().equals("contingencyValue")) {
                TimeDistance contingencyValue = getTimeDistance(el);
                value = new DefaultContingentLabeledValueWithContingency(label, constraintCase, timeDistance, trigger, contingentValue, contingencyValue);
            } else {
                value = new DefaultContingentLabeledValue(label, constraintCase, timeDistance, trigger, contingentValue);
            }
        } else {
            value = new DefaultLabeledValue(label, timeDistance);
        }
        return value;
    }

    /**
     * Each unit is parsed from its own optional attribute, and units that are absent stay at
     * Long.MIN_VALUE. For example, an element with days="2" and hours="3" gives
     * DefaultTimeDistance(MIN_VALUE, MIN_VALUE, MIN_VALUE, 3, 2, MIN_VALUE), following the
     * constructor's argument order of milliseconds up to months. A non-numeric attribute throws
     * NumberFormatException.
     */
    private static TimeDistance getTimeDistance(Element timeDistanceElement) {
        long millis = Long.MIN_VALUE, seconds = Long.MIN_VALUE, minutes = Long.MIN_VALUE, hours = Long.MIN_VALUE, days = Long.MIN_VALUE, months = Long.MIN_VALUE;

        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "months"))
            months = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "months")); // Months
        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "days"))
            days = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "days")); // Days
        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "hours"))
            hours = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "hours")); // Hours
        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "minutes"))
            minutes = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "minutes")); // Minutes
        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "seconds"))
            seconds = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "seconds")); // Seconds
        if (timeDistanceElement.hasAttributeNS(CSTNUXMLExportTools.NS, "milliseconds"))
            millis = Long.parseLong(timeDistanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "milliseconds")); // Millis

        return new DefaultTimeDistance(millis, seconds, minutes, hours, days, months);
    }

    /**
     * The referenced node must already be in the map under an equal NodeInstance; if no entry
     * exists for that instance, the inner lookup runs on null and throws NullPointerException. An
     * unknown event ID under a known instance returns null.
     */
    private static LabeledTimePoint getNodeReference(Element element, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        NodeInstance nodeInstance = getNodeInstance(element);
        String eventID = element.getAttributeNS(CSTNUXMLExportTools.NS, "eventID");
        return tcnNodes.get(nodeInstance).get(eventID);
    }

    /**
     * Builds one mapping per child element, in document order, by delegating each to
     * getNodeMapping.
     */
    private static List<NodeMapping<LabeledTimePoint>> getNodeMappings(Element mappingElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        Element element = getElement(mappingElement.getFirstChild());

        List<NodeMapping<LabeledTimePoint>> mappings = new ArrayList<>();

        for (; element != null; element = getElement(element.getNextSibling())) {
            NodeMapping<LabeledTimePoint> mapping = getNodeMapping(element, tcnNodes);
            mappings.add(mapping);
        }

        return mappings;
    }

    /**
     * Children are read positionally: node instance, start reference, a container of intermediate
     * references, end reference and, for join and split mappings, one more container of
     * references. Join mappings pass the extra nodes as prefix before the start node, while split
     * mappings pass them as suffix after the end node. Any other tag name gives a plain
     * NodeMapping and leaves later siblings unread.
     */
    private static NodeMapping<LabeledTimePoint> getNodeMapping(Element mappingElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        String label = mappingElement.getAttributeNS(CSTNUXMLExportTools.NS, "label");

        Element element = getElement(mappingElement.getFirstChild());
        NodeInstance nodeInstance = getNodeInstance(element);

        element = getElement(element.getNextSibling());
        LabeledTimePoint startNode = getNodeReference(element, tcnNodes);

        element = getElement(element.getNextSibling());
        Element child = getElement(element.getFirstChild());
        List<LabeledTimePoint> intermediateEvents = new ArrayList<LabeledTimePoint>();
        for (; child != null; child = getElement(child.getNextSibling())) {
            LabeledTimePoint intermediateNode = getNodeReference(child, tcnNodes);
            intermediateEvents.add(intermediateNode);
        }

        element = getElement(element.getNextSibling());
        LabeledTimePoint endNode = getNodeReference(element, tcnNodes);

        NodeMapping<LabeledTimePoint> nodeMapping;

        if (mappingElement.getNodeName().equals("joinNodeMapping")) {
            element = getElement(element.getNextSibling());
            Element pref = getElement(element.getFirstChild());
            List<LabeledTimePoint> prefixNodes = new ArrayList<LabeledTimePoint>();
            for (; pref != null; pref = getElement(pref.getNextSibling())) {
                LabeledTimePoint intermediateNode = getNodeReference(pref, tcnNodes);
                prefixNodes.add(intermediateNode);
            }
            nodeMapping = new JoinNodeMapping<LabeledTimePoint>(label, nodeInstance, prefixNodes.toArray(new LabeledTimePoint[prefixNodes.size()]), startNode, intermediateEvents.toArray(new LabeledTimePoint[intermediateEvents.size()]), endNode);
        } else if (mappingElement.getNodeName().equals("splitNodeMapping")) {
            element = getElement(element.getNextSibling());
            Element pref = getElement(element.getFirstChild());
            List<LabeledTimePoint> suffixNodes = new ArrayList<LabeledTimePoint>();
            for (; pref != null; pref = getElement(pref.getNextSibling())) {
                LabeledTimePoint intermediateNode = getNodeReference(pref, tcnNodes);
                suffixNodes.add(intermediateNode);
            }
            nodeMapping = new SplitNodeMapping<LabeledTimePoint>(label, nodeInstance, startNode, intermediateEvents.toArray(new LabeledTimePoint[intermediateEvents.size()]), endNode, suffixNodes.toArray(new LabeledTimePoint[suffixNodes.size()]));
        } else {
            nodeMapping = new NodeMapping<LabeledTimePoint>(label, nodeInstance, startNode, intermediateEvents.toArray(new LabeledTimePoint[intermediateEvents.size()]), endNode);
        }

        return nodeMapping;
    }

    /**
     * The map is passed to each node reader while it is still being filled, so a node's label can
     * only reference observation nodes that appear earlier in the list. Nodes are filed by node
     * instance and then by event ID; a later node with the same pair replaces the earlier one.
     */
    private static Map<NodeInstance, Map<String, LabeledTimePoint>> getLabeledNodes(Element nodesElement) {
        Map<NodeInstance, Map<String, LabeledTimePoint>> nodeMap = new HashMap<>();

        LabeledTimePoint node;

        for (Element element = getElement(nodesElement.getFirstChild()); element != null; element = getElement(element.getNextSibling())) {
            // Only the exact tag "observationNode" gets the observation reader; every other child
            // tag is read as a plain labeled node.
            if (element.getTagName().equals("observationNode")) {
                node = getObservationNode(element, nodeMap);
            } else {
                node = getLabeledNode(element, nodeMap);
            }

            Map<String, LabeledTimePoint> map = nodeMap.get(node.getNodeInstance());
            if (map == null) {
                map = new HashMap<String, LabeledTimePoint>();
                nodeMap.put(node.getNodeInstance(), map);
            }
            map.put(node.getEventID(), node);
        }

        return nodeMap;
    }

    /**
     * Reads the node instance together with its eventID from the first child, then the label, then
     * an optional plugin data container.
     */
    private static LabeledTimePoint getLabeledNode(Element nodeElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        Element pdcElement = null;
        Element element = getElement(nodeElement.getFirstChild());
        NodeInstance nodeInstance = getNodeInstance(element);

        String eventID = element.getAttributeNS(CSTNUXMLExportTools.NS, "eventID");
        element = getElement(element.getNextSibling());
        Label label = getLabel(element, tcnNodes);
        element = getElement(element.getNextSibling());
        if (element != null && element.getTagName().equals("pluginDataContainer"))
            pdcElement = element;

        // the time base node is stored with the node ID Integer.MIN_VALUE
        if (nodeInstance.getNodeID() == Integer.MIN_VALUE)
            return AbstractTCN.TIMEBASE_NODE;

        DefaultLabeledNode labeledNode = new DefaultLabeledNode(nodeInstance, eventID, label);
        if (pdcElement != null)
            getPluginDataContainer(labeledNode, pdcElement);
        return labeledNode;
    }

    /**
     * Fills the container with one PluginData per child element, keyed by extension point and
     * plugin ID. Unlike the rest of the class, these attributes are read without a namespace. The
     * pluginDatas map is only filled here and not returned.
     */
    private static void getPluginDataContainer(DefaultPluginDataContainer container, Element pdcElement) {
        Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
        for (Element pdElement = getElement(pdcElement.getFirstChild()); pdElement != null; pdElement = getElement(pdElement.getNextSibling())) {
            String extensionPoint = pdElement.getAttribute("extensionPoint");
            String pluginID = pdElement.getAttribute("pluginID");
            Map<String, String> innerMap = new HashMap<String, String>();

            for (Element pdEntry = getElement(pdElement.getFirstChild()); pdEntry != null; pdEntry = getElement(pdEntry.getNextSibling())) {
                // Entry names become keys, so a repeated name keeps only the last text content.
                innerMap.put(pdEntry.getAttribute("name"), pdEntry.getTextContent());
            }
            PluginData pluginData = new DefaultPluginData(pluginID, innerMap);
            pluginDatas.put(pluginID, pluginData);

            container.addSupportedPlugin(extensionPoint, pluginID, pluginData);
        }
    }

    /**
     * The first character of nodeID is dropped before parsing, so a value such as "x7" gives 7;
     * the assertion requires at least two characters when assertions are enabled. A missing or
     * empty topologicalID becomes -1. The iteration chain is read from the first child element.
     */
    private static NodeInstance getNodeInstance(Element nodeInstanceElement) {
        String nodeIDString = nodeInstanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "nodeID");
        assert nodeIDString != null && nodeIDString.length() > 1 : ((Element)nodeInstanceElement.getParentNode()).getTagName();
        // A value with no digits after the first character throws NumberFormatException.
        int nodeID = Integer.parseInt(nodeIDString.substring(1));

        String topoIDString = nodeInstanceElement.getAttributeNS(CSTNUXMLExportTools.NS, "topologicalID");
        final int topologicalID;
        if (topoIDString == null || topoIDString.length()<=0)
            topologicalID = -1;
        else
            topologicalID = Integer.parseInt(topoIDString);

        Element element = getElement(nodeInstanceElement.getFirstChild());
        IterationChain iterationChain = getIterationChain(element);

        return new NodeInstance(nodeID, iterationChain, topologicalID);
    }

    /**
     * Collects every child as an iteration in document order; an empty chain element gives a chain
     * with no iterations.
     */
    private static IterationChain getIterationChain(Element chainElement) {
        assert chainElement.getNodeName().equals("iterationChain");

        List<IterationChain.Iteration> iterations = new ArrayList<IterationChain.Iteration>();

        for (Element element = getElement(chainElement.getFirstChild()); element != null; element = getElement(element.getNextSibling())) {
            IterationChain.Iteration iteration = getIteration(element);
            iterations.add(iteration);
        }

        IterationChain iterationChain = new IterationChain(iterations.toArray(new IterationChain.Iteration[iterations.size()]));

        return iterationChain;
    }

    /**
     * nodeID drops its first character as in getNodeInstance, while iteration is parsed whole.
     */
    private static IterationChain.Iteration getIteration(Element element) {
        assert element.getNodeName().equals("iteration");

        String nodeIDString = element.getAttributeNS(CSTNUXMLExportTools.NS, "nodeID");
        int nodeID = Integer.parseInt(nodeIDString.substring(1));
        String iterationString = element.getAttributeNS(CSTNUXMLExportTools.NS, "iteration");
        int iteration = Integer.parseInt(iterationString);

        return new IterationChain.Iteration(nodeID, iteration);
    }

    /**
     * Children are read positionally: node instance with eventID, label, optional plugin data
     * container, then a container of decision entries. Unlike getLabeledNode, the element after
     * the label must exist, because its tag name is read without a null check.
     */
    private static LabeledTimePoint getObservationNode(Element nodeElement, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        assert nodeElement.getTagName().equals("observationNode");

        Element element = getElement(nodeElement.getFirstChild());
        NodeInstance nodeInstance = getNodeInstance(element);
        String eventID = element.getAttributeNS(CSTNUXMLExportTools.NS, "eventID");

        element = getElement(element.getNextSibling());
        Label label = getLabel(element, tcnNodes);

        element = getElement(element.getNextSibling());
        Element pdcElement = null;
        if (element.getTagName().equals("pluginDataContainer")) {
            pdcElement = element;
            element = getElement(element.getNextSibling());
        }

        // collect the observation codes by edge code
        Map<Long, Integer> decisionLabels = new HashMap<>();
        // Each entry maps an edge code to an observation code; a repeated edge code keeps only the
        // last observation code.
        for (Element ds = getElement(element.getFirstChild()); ds != null; ds = getElement(ds.getNextSibling())) {
            long edgeCode = Long.parseLong(ds.getAttributeNS(CSTNUXMLExportTools.NS, "edgeCode"));
            int observationID = Integer.parseInt(ds.getAttributeNS(CSTNUXMLExportTools.NS, "observationCode"));
            decisionLabels.put(edgeCode, observationID);
        }
        // Both arrays are filled in the same loop over the map, so index i of each belongs to one
        // entry, in HashMap iteration order.
        long[] edgeCodes = new long[decisionLabels.size()];
        int[] observationIDs = new int[decisionLabels.size()];
        int i = 0;
        for (Map.Entry<Long, Integer> x : decisionLabels.entrySet()) {
            edgeCodes[i] = x.getKey().intValue();
            observationIDs[i++] = x.getValue();
        }
        

        DefaultObservationTimePoint observationTimePoint = new DefaultObservationTimePoint(nodeInstance, eventID, label, edgeCodes, observationIDs);
        if (pdcElement != null)
            getPluginDataContainer(observationTimePoint, pdcElement);
        return observationTimePoint;
    }

    /**
     * Builds a Proposition from one ObservationBinding per child; an element with no children
     * yields a proposition with no bindings.
     */
    private static Label getLabel(Element element, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        assert element.getNodeName().equals("proposition");

        List<ObservationBinding> literals = new ArrayList<ObservationBinding>();

        for (Element lit = getElement(element.getFirstChild()); lit != null; lit = getElement(lit.getNextSibling())) {
            ObservationBinding group = getObservationBinding(lit, tcnNodes);
            literals.add(group);
        }

        return new Proposition(literals);
    }

    /**
     * The referenced node must be an observation time point, as the cast below requires; otherwise
     * a ClassCastException is thrown whether or not assertions are enabled. The binding takes its
     * choice variable from that node, not from an attribute.
     */
    private static ObservationBinding getObservationBinding(Element element, Map<NodeInstance, Map<String, LabeledTimePoint>> tcnNodes) {
        assert element.getTagName().equals("observation");

        Element nv = getElement(element.getFirstChild());
        LabeledTimePoint splitNode = getNodeReference(nv, tcnNodes);
        assert splitNode instanceof DefaultObservationTimePoint;
        DefaultObservationTimePoint observationNode = (DefaultObservationTimePoint) splitNode;
        // only the lower 16 bits carry the observation value
        int value = Integer.parseInt(element.getAttributeNS(CSTNUXMLExportTools.NS, "observationCode"))&0xffff;
        // Parsed as an int and widened to long, so an edge code outside the int range throws
        // NumberFormatException here.
        long edgeCode = Integer.parseInt(element.getAttributeNS(CSTNUXMLExportTools.NS, "edgeCode"));
        return new ObservationBinding(observationNode.getObservation(), edgeCode, value);
    }
}
