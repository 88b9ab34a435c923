/*
 * Reads a GraphML document from a stream and builds an in-memory DefaultCSTNU from it. JUNG's
 * GraphMLReader2 first loads the raw node and edge metadata into a directed graph. TCNReader then
 * turns each node into a labeled or observation time point and each edge into a labeled edge.
 * Nodes must be converted before edges, because edges look up their endpoints in the reader's node
 * map. A node whose label names an observation letter can only be converted after that observation
 * node exists, so such nodes are retried later. Finally, opposite contingent edges are completed
 * from each other.
 */
package de.bellero.adept2.model.timemodel.tcn.graphml;

import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.Tuple;

import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.io.GraphIOException;
import edu.uci.ics.jung.io.graphml.EdgeMetadata;
import edu.uci.ics.jung.io.graphml.GraphMLReader2;
import edu.uci.ics.jung.io.graphml.GraphMetadata;
import edu.uci.ics.jung.io.graphml.HyperEdgeMetadata;
import edu.uci.ics.jung.io.graphml.NodeMetadata;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections15.Transformer;

public class GraphMLImport {
  /**
   * Edge codes used to select an observation node's binding: a plain letter in a label selects
   * TRUE_EDGE_CODE and a negated letter selects FALSE_EDGE_CODE (see parseLabel).
   */
  private static final long FALSE_EDGE_CODE = 1L;
  private static final long TRUE_EDGE_CODE = 0L;
  private static final String LABEL_REGEXP = "\u00AC?\\p{Alpha}"; // Matches a possibly negated letter

  Pattern labelSetPattern = Pattern.compile("\\(\\s*((\u00AC?\\p{Alpha})+|\u22A1)\\s*,\\s*(-?\\d+)\\s*\\)", Pattern.UNICODE_CASE);
  /**
   * Matches one "(label, triggerId, seconds)" tuple; group 1 is the label, group 3 the trigger
   * node id and group 4 the signed integer value.
   */
  Pattern contingentLabelSetPattern = Pattern.compile("\\(\\s*((\u00AC?\\p{Alpha})+|\u22A1)\\s*,\\s*(\\w+)\\s*,\\s*(-?\\d+)\\s*\\)", Pattern.UNICODE_CASE);
  Pattern propositionPattern = Pattern.compile(LABEL_REGEXP); // Matches a possibly negated letter

  private TimeModelOperations timeModelOperations;
  /**
   * Kept only by the two-argument getTCNFromStream, so that a later call can continue with the
   * same node maps.
   */
  private TCNReader lastReader;

  private Logger logger = LoggerTools.getLogger(this);


  /**
   * Internal helper class using JUNG for reading the GraphML information from the stream into an in-memory TCN.
   * Used for reading only!
   * 
   * ATTENTION: Not thread safe!
   * 
   */
  protected class TCNReader {
    /**
     * Keyed by getInternalNodeID, so ids differing only in case or a trailing "?" share one entry;
     * it grows across init calls on the same reader.
     */
    private Map<String, LabeledTimePoint> nodes = new HashMap<>();
    /**
     * Keyed by the trimmed "Obs" property, case-sensitive, and looked up by single letters in
     * parseLabel.
     */
    private Map<String, DefaultObservationTimePoint> observationNodes = new HashMap<>();
    private final NodeInstance defaultNodeInstance;
    private Reader reader;

    public TCNReader(Reader fileReader) {
      init(fileReader);
      // All nodes created by this reader share this single NodeInstance.
      this.defaultNodeInstance = new NodeInstance(0, new IterationChain(0), 0);
    }

    /**
     * Used for reading multiple files using the same instance
     */
    public void init(Reader fileReader) {
      // Only the reader is swapped; the nodes and observationNodes maps keep their contents, so
      // nodes from earlier inputs stay registered and are returned again by readTCN.
      this.reader = fileReader;
    }

    /**
     * Performs the whole TCN transformation from Reader to in-memory TCN.
     */
    protected TCN<LabeledTimePoint, LabeledEdge> readTCN() {
      // The graph factory always yields a directed graph, and the node and edge transformers are
      // identities, so the loaded graph holds the raw GraphML metadata that the transform methods
      // read afterwards.
      Transformer<GraphMetadata, Graph<NodeMetadata, EdgeMetadata>> graphTransformer = new Transformer<GraphMetadata, Graph<NodeMetadata, EdgeMetadata>>() {
        @Override
        public Graph<NodeMetadata, EdgeMetadata> transform(GraphMetadata arg0) {
          return new DirectedSparseGraph<>();
        }
      };
      Transformer<NodeMetadata, NodeMetadata> vertexTransformer = new Transformer<NodeMetadata, NodeMetadata>() {
        @Override
        public NodeMetadata transform(NodeMetadata arg0) {
          return arg0;
        }
      };
      Transformer<EdgeMetadata, EdgeMetadata> edgeTransformer = new Transformer<EdgeMetadata, EdgeMetadata>() {
        @Override
        public EdgeMetadata transform(EdgeMetadata arg0) {
          return arg0;
        }
      };
      Transformer<HyperEdgeMetadata, EdgeMetadata> hyperEdgeTransformer = new Transformer<HyperEdgeMetadata, EdgeMetadata>() {
        @Override
        public EdgeMetadata transform(HyperEdgeMetadata arg0) {
          // Any hyperedge in the input aborts reading with this exception.
          throw new RuntimeException("HyperEdges are not supported");
        }
      };

      GraphMLReader2<Graph<NodeMetadata, EdgeMetadata>, NodeMetadata, EdgeMetadata> graphReader = new GraphMLReader2<>(this.reader,
          graphTransformer, vertexTransformer, edgeTransformer, hyperEdgeTransformer);

      Graph<NodeMetadata, EdgeMetadata> gra;
      try {
        gra = graphReader.readGraph();
        graphReader.close();
      } catch (GraphIOException e) {
        // GraphML parse errors surface to callers as IllegalArgumentException, with the JUNG
        // exception kept as the cause.
        throw new IllegalArgumentException("Input is not a valid graph!", e);
      }

      Collection<LabeledEdge> edges = new ArrayList<>();

      // Parsing nodes
      Queue<NodeMetadata> queue = new ArrayDeque<>(gra.getVertices());
      // Retry budget for nodes put back on the queue: with 3 vertices at most 9 polls are made,
      // enough for chains of label dependencies between observation nodes but bounded if they
      // never resolve.
      int maxIteration = queue.size() * queue.size();
      while (!queue.isEmpty() && maxIteration-- > 0) {
        NodeMetadata nodeMetadata = queue.poll();
        LabeledTimePoint labeledNode = transform(nodeMetadata);
        // transform returns null before it registers anything, so offering the same metadata again
        // is harmless.
        if (labeledNode == null) {
          // Transformation failed, the node label refers to an observation node which has not yet been parsed (see also transform(nodeMetadata))
          queue.offer(nodeMetadata);
        }
      }
      // Reaching a zero budget is taken to mean the observation dependencies could not be
      // resolved.
      if (maxIteration <= 0) {
        throw new IllegalArgumentException("Graph cannot be parsed as there seem to by cyclic dependencies between observation nodes");
      }

      // Parsing edges
      for (EdgeMetadata edgeMetadata : gra.getEdges()) {
        LabeledEdge labeledEdge = transform(edgeMetadata);
        // Edges without any surviving value (null) and self-loops are left out of the network.
        if (labeledEdge != null && labeledEdge.getSourceNode() != labeledEdge.getTargetNode()) {
          edges.add(labeledEdge);
        }
      }

      // The choice variables of the network are collected from every observation node registered
      // so far, including nodes kept from earlier inputs on a reused reader.
      Set<Label.ChoiceVariable> labels = new HashSet<>();

      for (LabeledTimePoint node : this.nodes.values()) {
        if (node instanceof DefaultObservationTimePoint) {
          labels.add(((DefaultObservationTimePoint) node).getObservation());
        }
      }
      edges = processContingentDurationConstraints(edges);
      return new DefaultCSTNU(this.nodes.values(), edges, labels);
    }

    /**
     * Finds algorithmical contingent duration constraints
     */
    protected Collection<LabeledEdge> processContingentDurationConstraints(Collection<LabeledEdge> edges) {
      // Keyed by (source, target), so if two edges share the same ordered pair, only the last one
      // put remains in the result.
      Map<Tuple<LabeledTimePoint, LabeledTimePoint>, LabeledEdge> edgeMap = new HashMap<>();
      for (LabeledEdge edge : edges) {
        edgeMap.put(new Tuple<>(edge.getSourceNode(), edge.getTargetNode()), edge);
      }

      for (LabeledEdge edge : edges) {
        // Complete unbounded contingent edges with the bound of the opposite contingent edge
        if (!edge.isContingentDuration()) {
          continue;
        }
        ContingentLabeledValue value = getContingentLabeledValue(edge);

        // Only contingent edges whose ordinary value is still positive infinity are completed,
        // which holds for those built from a "Value" property in transform. Example: an edge whose
        // opposite contingent edge has contingent value 2 gets ordinary value -2 and keeps its own
        // contingent value.
        if (value.getValue().equals(DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE)) {
          // The opposite edge is looked up in the map, but its contingent value is never changed
          // by this loop, so the order of processing does not affect the result.
          LabeledEdge opEdge = edgeMap.get(new Tuple<>(edge.getTargetNode(), edge.getSourceNode()));
          if (opEdge != null && opEdge.isContingentDuration()) {
            ContingentLabeledValue otherValue = getContingentLabeledValue(opEdge);

            ContingentLabeledValue reversedValue = new DefaultContingentLabeledValue(value.getLabel(), value.getCase(),
                otherValue.getContingentValue().neg(), value.getTrigger(), value.getContingentValue());

            // Replaces the original edge under the same key with a new edge carrying only the
            // completed value and the original flags and flow direction.
            edgeMap.put(new Tuple<>(edge.getSourceNode(), edge.getTargetNode()), new DefaultLabeledEdge(edge.getSourceNode(),
                edge.getTargetNode(), new DefaultLabeledValueSet(reversedValue), edge.isControlEdge(), edge.isImplicit(),
                edge.getFlowDirection()));
          }
        }
      }
      return edgeMap.values();
    }

    /**
     * Expects exactly one labeled value of contingent type on the edge; the casts rely on
     * transform building contingent edges that way.
     */
    private ContingentLabeledValue getContingentLabeledValue(LabeledEdge edge) {
      Collection<LabeledValue> labeledValues = edge.getValue().getLabeledValues();
      assert (labeledValues.size() == 1);
      LabeledValue labeledValue = labeledValues.iterator().next();
      assert (labeledValue instanceof ContingentLabeledValue);
      ContingentLabeledValue value = (ContingentLabeledValue) labeledValue;
      return value;
    }

    /**
     * Returns the {@link LabeledTimePoint} for the given node or <code>null</code> if the node label refers to an observation node which has not yet been
     * parsed.
     */
    public LabeledTimePoint transform(NodeMetadata nodeMetadata) {
      String nodeID = nodeMetadata.getId();
      // Node properties read: "Obs" marks an observation node, "Label" its proposition, and "x"
      // and "y" optional layout coordinates.
      String obs = nodeMetadata.getProperty("Obs");
      String lbl = nodeMetadata.getProperty("Label");
      String xCoord = nodeMetadata.getProperty("x");
      String yCoord = nodeMetadata.getProperty("y");

      Label labels;

      if (lbl != null && lbl.length() != 0 && !lbl.equals("\u22A1")) {
        Proposition prop = parseLabel(lbl);
        if (prop == null) {
          // Returning null here happens before the node is registered, so readTCN can retry it
          // once more observation nodes exist.
          return null;
        }
        labels = prop;
      } else {
        labels = Proposition.EMPTY_PROPOSITION;
      }

      LabeledTimePoint node;
      if (obs != null && obs.length() > 0)// this node is a observation-node
      {
        // Each observation node gets two bindings, one per edge code, which parseLabel later
        // selects by negation.
        long[] edgeCodes = new long[] { TRUE_EDGE_CODE, FALSE_EDGE_CODE }; // NOSONAR Simple code
        int[] observationIDs = new int[] { 0, 1 };
        node = new DefaultObservationTimePoint(this.defaultNodeInstance, nodeID, labels, edgeCodes, observationIDs);
        // Registered under the trimmed Obs text so that later labels can refer to it by that
        // letter.
        this.observationNodes.put(obs.trim(), (DefaultObservationTimePoint) node);
      } else {
        node = new DefaultLabeledNode(this.defaultNodeInstance, nodeID, labels);
      }

      if (xCoord != null && xCoord.length() > 0 && yCoord != null && yCoord.length() > 0) {
        // There is some layout information
        Map<String, String> attributes = new HashMap<>();
        // Coordinates may be decimals and are truncated toward zero: "12.7" becomes 12 and "-3.9"
        // becomes -3.
        int x = (int) Double.parseDouble(xCoord);
        int y = (int) Double.parseDouble(yCoord);
        attributes.put("x", Integer.toString(x));
        attributes.put("y", Integer.toString(y));
        ((DefaultPluginDataContainer) node).addSupportedPlugin("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
            "de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
            new DefaultPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting", attributes));
      }

      // Register node
      LabeledTimePoint previousNode = this.nodes.get(getInternalNodeID(nodeID));
      // A node already known under the same internal id is reused only if it is equal; this is
      // what allows a reused reader to read several inputs that share nodes.
      if (previousNode != null) {
        if (previousNode.equals(node)) {
          node = previousNode;
        } else {
          throw new IllegalStateException("Found duplicate node which is note same! Are you re-using TCN Reader on non-fitting CSTNUs?");
        }
      } else {
        this.nodes.put(getInternalNodeID(nodeID), node);
      }

      return node;
    }

    public LabeledEdge transform(EdgeMetadata edgeMetadata) {
      // Both endpoint ids must already be registered by node parsing, since their labels are
      // dereferenced below.
      LabeledTimePoint sourceNode = this.nodes.get(getInternalNodeID(edgeMetadata.getSource()));
      LabeledTimePoint targetNode = this.nodes.get(getInternalNodeID(edgeMetadata.getTarget()));
      TCNEdge.FlowDirection flowDirection = TCNEdge.FlowDirection.UNKOWN;

      String type = edgeMetadata.getProperty("Type");
      // An absent Type or "normal" marks a control edge, "derived" an implicit edge and
      // "contingent" a contingent duration.
      boolean contingentDuration = type != null && type.trim().equals("contingent");
      boolean controledge = type == null || type.trim().equals("normal");
      boolean implicit = type != null && type.trim().equals("derived");

      List<LabeledValue> values = new ArrayList<>();

      String simpleValue = edgeMetadata.getProperty("Value");
      String complexValue = edgeMetadata.getProperty("LabeledValues");
      String contingentValues = edgeMetadata.getProperty("UpperCaseLabeledValues");

      if (contingentDuration) {
        // For contingent edges the direction stored in the file is reversed before any value is
        // built.
        LabeledTimePoint temp = sourceNode;
        sourceNode = targetNode;
        targetNode = temp;
      }

      // Labeled and uppercase value lists are read only for non-contingent edges; a contingent
      // edge gets its value only from the "Value" property.
      if ((complexValue != null) && (complexValue.length() > 0) && !complexValue.trim().equals("{}") && !contingentDuration) {
        List<LabeledValue> labeledValues = parseLabeledValues(complexValue);
        assert !contingentDuration || (labeledValues.size() == 1 && labeledValues.get(0).getLabel().isEmptyLabel()) : "Trouble with " + complexValue;
        assert labeledValues != null;

        if (!contingentDuration) { // only add non-contingent values
          values.addAll(labeledValues);
        }
      }
      if ((contingentValues != null) && (contingentValues.length() > 0) && !contingentValues.trim().equals("{}") && !contingentDuration) {
        List<LabeledValue> labeledValues = parseContingentLabeledValues(contingentValues);
        assert labeledValues != null : "Trouble parsing " + contingentValues;
        values.addAll(labeledValues);
      }
      if ((simpleValue != null) && (simpleValue.length() > 0)) {
        long seconds = Long.parseLong(simpleValue);
        TimeDistance timeDistance = GraphMLImport.this.timeModelOperations.secondsToTimeDistance(seconds);
        // The value's label is the merge of both endpoint labels.
        Label label = sourceNode.getLabel().merge(targetNode.getLabel());
        LabeledValue timeValue;
        if (contingentDuration) {
          ContingentLabeledValue.ConstraintCase constraintCase;
          // A negative value gives a lowercase constraint triggered by the target node and FORWARD
          // flow; zero or positive gives uppercase, triggered by the source node, with BACKWARD
          // flow. Example: Value -2 becomes LOWERCASE with contingent value 2.
          if (timeDistance.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) < 0) {
            constraintCase = ContingentLabeledValue.ConstraintCase.LOWERCASE;
          } else {
            constraintCase = ContingentLabeledValue.ConstraintCase.UPPERCASE;
          }
          LabeledTimePoint trigger = constraintCase.equals(ContingentLabeledValue.ConstraintCase.LOWERCASE) ? targetNode : sourceNode;
          // The ordinary value starts as positive infinity and is completed later by
          // processContingentDurationConstraints from the opposite edge.
          timeValue = new DefaultContingentLabeledValue(label, constraintCase, DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE, trigger, timeDistance.neg());
          flowDirection = constraintCase.equals(ContingentLabeledValue.ConstraintCase.LOWERCASE) ? TCNEdge.FlowDirection.FORWARD : TCNEdge.FlowDirection.BACKWARD;
        } else {
          // A non-contingent edge is FORWARD only for a strictly positive value; zero or negative
          // leaves the direction UNKOWN.
          flowDirection = timeDistance.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) > 0 ? TCNEdge.FlowDirection.FORWARD : TCNEdge.FlowDirection.UNKOWN;
          timeValue = new DefaultLabeledValue(label, timeDistance);
        }
        values.add(timeValue);
      }
      Iterator<LabeledValue> iterator = values.iterator();
      while (iterator.hasNext()) {
        LabeledValue value = iterator.next();
        // Values whose label conflicts with either endpoint label are dropped with a severe log
        // message; values whose label does not subsume both endpoint labels are dropped with a
        // warning.
        if (!(value.getLabel().satisfiable(sourceNode.getLabel()) && value.getLabel().satisfiable(targetNode.getLabel()))) {
          GraphMLImport.this.logger.severe(String.format(
              "Ignoring illegal value '%s' because edge label is not satisfiable in combination with respective nodes labels '%s:%s'-'%s:%s'!", value,
              sourceNode, sourceNode.getLabel(), targetNode, targetNode.getLabel()));
          iterator.remove();
        } else if (!(value.getLabel().subsumes(sourceNode.getLabel()) && value.getLabel().subsumes(targetNode.getLabel()))) {
          GraphMLImport.this.logger.warning(String.format(
              "Ignoring illegal value '%s' because label does not subsume respective nodes labels '%s:%s'-'%s:%s'!", value, sourceNode,
              sourceNode.getLabel(), targetNode, targetNode.getLabel()));
          iterator.remove();
        }
      }
      if (values.isEmpty()) {
        // With no value left the edge is discarded; readTCN filters out this null.
        return null;
      }

      // Keeps at most one value per label; DefaultLabeledValueSet.addOrReplaceIfNecessary decides
      // which of two values with the same label is kept.
      Map<Label, LabeledValue> compressedValues = new HashMap<>();
      for (LabeledValue value : values) {
        DefaultLabeledValueSet.addOrReplaceIfNecessary(compressedValues, value);
      }
      LabeledValueSet labelSet = new DefaultLabeledValueSet(compressedValues.values());

      return new DefaultLabeledEdge(sourceNode, targetNode, labelSet, controledge, implicit, flowDirection);
    }

    protected Proposition parseLabel(String lbl) {
      List<ObservationBinding> observations = new ArrayList<>();

      Matcher labelMatcher = GraphMLImport.this.propositionPattern.matcher(lbl);
      while (labelMatcher.find()) { // Iterate all letters in node label
        String letter = labelMatcher.group();
        String observationID;
        boolean negative;
        if (letter.length() == 2) {// Match was a negated choice variable
          observationID = letter.charAt(1) + "";
          negative = true;
        } else { // Match was a choice variable
          observationID = letter.charAt(0) + "";
          negative = false;
        }
        // Fetch observation from node
        DefaultObservationTimePoint observationNode = this.observationNodes.get(observationID);
        // A single unknown letter makes the whole label unresolved, so no partial proposition is
        // returned.
        if (observationNode == null) {
          // When this observation node cannot be found, maybe it was not yet parsed. Come back later for re-trying
          return null;
        }
        ObservationBinding observation = observationNode.getEdgeCodeMapping().get(negative ? FALSE_EDGE_CODE : TRUE_EDGE_CODE);
        observations.add(observation);
      }

      if (observations.isEmpty()) {
        return Proposition.EMPTY_PROPOSITION;
      }

      return new Proposition(observations);
    }

    /**
     * Ids are compared case-insensitively and without one trailing "?", so "x?" and "X" both map
     * to "X".
     */
    protected String getInternalNodeID(String nodeID) {
      String n = nodeID;
      if (n.endsWith("?")) {
        n = n.substring(0, n.length() - 1);
      }
      return n.toUpperCase();
    }

    protected List<LabeledValue> parseLabeledValues(String complexValue) {
      Matcher labelSetMatcher = GraphMLImport.this.labelSetPattern.matcher(complexValue);
      List<LabeledValue> values = new ArrayList<>();
      while (labelSetMatcher.find()) {
        // Tuple structure is (label, value)
        String label = labelSetMatcher.group(1);
        Proposition proposition = parseLabel(label);
        String valueString = labelSetMatcher.group(3);
        long seconds = Long.parseLong(valueString);
        TimeDistance timeDistance = GraphMLImport.this.timeModelOperations.secondsToTimeDistance(seconds);
        values.add(new DefaultLabeledValue(proposition, timeDistance));
      }
      if (values.isEmpty()) {
        return null;
      }
      return values;
    }

    protected List<LabeledValue> parseContingentLabeledValues(String complexValue) {
      Matcher labelSetMatcher = GraphMLImport.this.contingentLabelSetPattern.matcher(complexValue);
      List<LabeledValue> values = new ArrayList<>();
      while (labelSetMatcher.find()) {
        // Tuple structure is (label, trigger node, value)
        String label = labelSetMatcher.group(1);
        Proposition proposition = parseLabel(label);
        String letter = labelSetMatcher.group(3);
        // The trigger id is normalised like node ids, so it resolves only if that node has already
        // been registered.
        LabeledTimePoint triggerNode = this.nodes.get(getInternalNodeID(letter));
        String valueString = labelSetMatcher.group(4);
        long seconds = Long.parseLong(valueString);
        TimeDistance timeDistance = GraphMLImport.this.timeModelOperations.secondsToTimeDistance(seconds);
        // Every value from this list is uppercase, with positive-infinite ordinary value and the
        // parsed seconds as contingent value, not negated as in the "Value" case of transform.
        LabeledValue labeledValue = new DefaultContingentLabeledValue(proposition, ContingentLabeledValue.ConstraintCase.UPPERCASE, DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE,
            triggerNode, timeDistance);
        values.add(labeledValue);
      }
      // Null, not an empty list, signals that nothing matched.
      if (values.isEmpty()) {
        return null;
      }
      return values;
    }

  }

  public GraphMLImport(TimeModelOperations timeModelOperations) {
    this.timeModelOperations = timeModelOperations;
  }

  /**
   * Decodes the stream as UTF-8 and uses a fresh reader, so no nodes carry over from earlier
   * calls.
   */
  public TCN<LabeledTimePoint, LabeledEdge> getTCNFromStream(InputStream inputStream) {
    Reader fileReader = new InputStreamReader(inputStream, Charset.forName("utf8"));
    TCNReader reader = new TCNReader(fileReader);
    return reader.readTCN();
  }

  public TCN<LabeledTimePoint, LabeledEdge> getTCNFromStream(InputStream inputStream, boolean reuseReader) {
    Reader fileReader = new InputStreamReader(inputStream, Charset.forName("utf8"));
    // With reuseReader set and a previous reader present, nodes already read stay registered and
    // must match equal nodes in the new input; otherwise a new reader replaces the stored one.
    if (reuseReader && this.lastReader != null) {
      if (!reuseReader) {
        throw new IllegalArgumentException();
      }
      this.lastReader.init(fileReader);
    } else {
      this.lastReader = new TCNReader(fileReader);
    }
    return this.lastReader.readTCN();

  }

}
