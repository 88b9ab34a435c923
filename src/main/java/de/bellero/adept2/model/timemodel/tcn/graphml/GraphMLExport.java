package de.bellero.adept2.model.timemodel.tcn.graphml;

import static de.bellero.adept2.model.timemodel.tcn.graphml.GraphMLExportConstants.EMPTY_LABEL;
import static de.bellero.adept2.model.timemodel.tcn.graphml.GraphMLExportConstants.LAYOUTING_PLUGIN_ID;
import static de.bellero.adept2.model.timemodel.tcn.graphml.GraphMLExportConstants.NEG;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Observation;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Hypergraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.io.GraphMLWriter;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.Transformer;

/**
 * Implements a GraphMLExporter to visualize TCNs using JUNG.
 */
public class GraphMLExport {

	private TimeModelOperations timeModelTools;

	private static final Dimension GRAPH_DIMENSION = new Dimension(800, 800);

	/**
	 * Converts one TCN. getGraph fills the node-to-ID map that the ID, label and observation
	 * writers read, so getGraph must run before any of them.
	 */
	private class GraphTransformation {

		/**
		 * The TCN we are currently exporting
		 */
		private final TCN<LabeledTimePoint, LabeledEdge> tcn;

		GraphTransformation(TCN<LabeledTimePoint, LabeledEdge> tcn) {
			this.tcn = tcn;
			this.nodes = new HashMap<>();
		}

		/**
		 * Mapping of all nodes to a character
		 */
		private Map<LabeledTimePoint, Integer> nodes;

		/**
		 * Transforms the gien TCN to the JUNG graph format.
		 * 
		 * @return the JUNG graph
		 */
		protected Graph<LabeledTimePoint, LabeledEdge> getGraph() {
			Graph<LabeledTimePoint, LabeledEdge> g = new DirectedSparseGraph<>();
			// IDs follow the iteration order of getTimePoints and start at 0. A different order
			// gives every node a different letter.
			int i = 0;
			for (LabeledTimePoint node : tcn.getTimePoints()) {
				g.addVertex(node);
				this.nodes.put(node, i++);
			}
			for (LabeledEdge edge : tcn.getEdges()) {
				// Contingent edges are stored reversed, as the import reads them.
				if (edge.isContingent())
					g.addEdge(edge, edge.getTargetNode(), edge.getSourceNode(), EdgeType.DIRECTED);
				else
					g.addEdge(edge, edge.getSourceNode(), edge.getTargetNode(), EdgeType.DIRECTED);
			}
			return g;
		}

		/**
		 * Retruns an input stream to the visualization of the TCN. It uses the JUNG graph to convert the tcn to XML
		 * 
		 * @return the stream for the visualization
		 * @throws IOException
		 *             if error occurs
		 * @throws IllegalArgumentException
		 *             if an observation has more than two options
		 */
		protected InputStream getInputStream() throws IOException, IllegalArgumentException {

			Graph<LabeledTimePoint, LabeledEdge> graph = getGraph();

			// The layout runs until it is done before anything is written, because the x and y
			// writers read its final positions.
			FRLayout<LabeledTimePoint, LabeledEdge> layout = new FRLayout<>(graph, GRAPH_DIMENSION);
			layout.initialize();
			while (!layout.done()) {
				layout.step();
			}

			GraphMLWriter<LabeledTimePoint, LabeledEdge> graphWriter = new GraphMLWriter<>();

			graphWriter.addGraphData("Name", "Graph File Name", "", new Transformer<Hypergraph<LabeledTimePoint, LabeledEdge>, String>() {
				@Override
				public String transform(Hypergraph<LabeledTimePoint, LabeledEdge> graph) {
					return tcn.getClass().getSimpleName();
				}
			});

			graphWriter.setVertexIDs(new Transformer<LabeledTimePoint, String>() {
				@Override
				public String transform(LabeledTimePoint node) {
					// Unboxing fails with a NullPointerException for any node that getGraph did
					// not number.
					int id = nodes.get(node);
					// For example, ID 2 gives "C", and an observation time point with ID 2 gives
					// "C?".
					String nodeID = "" + nodeIDToChar(id);
					if (node instanceof DefaultObservationTimePoint) {
						nodeID += "?";
					}
					return nodeID;
				}
			});

			graphWriter.addVertexData("Obs", "Proposition Observed. Format: [a-zA-Z]", "", new Transformer<LabeledTimePoint, String>() {
				@Override
				public String transform(LabeledTimePoint timePoint) {
					if (timePoint instanceof DefaultObservationTimePoint) {
						DefaultObservationTimePoint node = (DefaultObservationTimePoint) timePoint;

						// We only support two options
						if (node.getObservation().getOptions() > 2) {
							// This is thrown during save, so it leaves getInputStream as an
							// IllegalArgumentException, not an IOException.
							throw new IllegalArgumentException("This file format only supports at most two options for observations!");
						}
						String observation = convertObservation(node.getObservation());

						// A single character holds only while node IDs map to single chars.
						assert observation.length() == 1;
						return observation;
					}
					return null;
				}
			});

			graphWriter.addVertexData("Label", "Label. Format: [\u00AC[a-zA-Z]|[a-zA-Z]]+|\u22A1", "", new Transformer<LabeledTimePoint, String>() {
				@Override
				public String transform(LabeledTimePoint node) {
					Label label = node.getLabel();
					if (label.isEmptyLabel()) {
						return EMPTY_LABEL;
					}
					return convertLabel(label);
				}
			});

			graphWriter.addVertexData("y", "The y coordinate for the visualitation. A positive value.", "", new Transformer<LabeledTimePoint, String>() {
				@Override
				public String transform(LabeledTimePoint node) {
					// Stored editor coordinates take precedence over the computed layout.
					PluginData pluginData = node.getPluginData(LAYOUTING_PLUGIN_ID);
					if (pluginData != null) {
						String yCoord = pluginData.getPluginDataEntry("y");
						return yCoord;
					}

					// The cast truncates toward zero, so 123.9 is written as "123".
					return "" + (int) layout.getY(node);
				}
			});

			graphWriter.addVertexData("x", "The x coordinate for the visualitation. A positive value.", "", new Transformer<LabeledTimePoint, String>() {
				@Override
				public String transform(LabeledTimePoint node) {
					PluginData pluginData = node.getPluginData(LAYOUTING_PLUGIN_ID);
					if (pluginData != null) {
						String xCoord = pluginData.getPluginDataEntry("x");
						return xCoord;
					}

					return "" + (int) layout.getX(node);
				}
			});

			graphWriter.addEdgeData("Value", "Value. Format: an integer.", "", new Transformer<LabeledEdge, String>() {
				@Override
				public String transform(LabeledEdge edge) {
					// A contingent edge is written with its contingent value negated, so 300
					// seconds becomes "-300".
					if (edge.isContingent()) {
						assert edge.getValue().getLabeledValues().size() == 1;
						ContingentLabeledValue value = (ContingentLabeledValue) edge.getValue().getLabeledValues().iterator().next();
						return "" + (-value.getContingentValue().toSeconds());
					}

					// A plain value is written only for a single value with an empty label.
					// Otherwise this returns null and the values go to LabeledValues.
					if (edge.getValue().getLabeledValues().size() == 1) {
						LabeledValue value = edge.getValue().getLabeledValues().iterator().next();
						if (value.getLabel().isEmptyLabel()) {
							return "" + value.getValue().toSeconds();
						}
					}

					return null;
				}
			});

			graphWriter.addEdgeData("Type", "Type: Possible values: normal|contingent|constraint.", "", new Transformer<LabeledEdge, String>() {
				@Override
				public String transform(LabeledEdge edge) {

					// Contingent is checked first, so a contingent edge is never reported as
					// normal even if it is also a control edge.
					if (edge.isContingent()) {
						return "contingent";
					}

					if (edge.isControlEdge()) {
						// It is a simple control edge
						return "normal";
					}
					// It is a constraint!
					return "constraint";
				}
			});

			graphWriter.addEdgeData("LabeledValues", "Labeled Values. Format: {[[\\(label,integer\\) ]+}|{}", "", new Transformer<LabeledEdge, String>() {

				@Override
				public String transform(LabeledEdge edge) {
					// Abort conditions
					if (edge.getValue().getLabeledValues().size() == 1) {
						LabeledValue value = edge.getValue().getLabeledValues().iterator().next();
						if (value.getLabel().isEmptyLabel()) {
							return "{}";
						}
					}
					if (edge.isContingent()) {
						return "{}";
					}

					StringBuilder builder = new StringBuilder();
					builder.append("{");

					// We need at least one value since if there is only one value, we checked the value earlier
					for (LabeledValue value : edge.getValue().getLabeledValues()) {
						// Each pair is followed by a space, so the text ends in " }". For example,
						// "{(A, 10) (¬B, -5) }".
						builder.append("(");
						builder.append(convertLabel(value.getLabel()));
						builder.append(", ");
						builder.append(value.getValue().toSeconds());
						builder.append(")");
						builder.append(" ");
					}

					builder.append("}");

					return builder.toString();
				}
			});

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			// UTF-8 is needed because labels contain ¬ and ⊡.
			Writer writer = new OutputStreamWriter(outputStream, Charset.forName("utf8"));
			graphWriter.save(graph, writer);

			// The whole document is held in memory, and the returned stream reads from a copy of
			// those bytes.
			InputStream stream = new ByteArrayInputStream(outputStream.toByteArray());

			return stream;
		}

		/**
		 * Returns the String represenation of the given label in the XML file
		 * 
		 * @param observationLabel
		 *            the label to convert
		 * @return the string representation of the label
		 */
		String convertLabel(Label observationLabel) {
			if (observationLabel.isEmptyLabel()) {
				return EMPTY_LABEL;
			}

			StringBuilder builder = new StringBuilder();
			// A non-empty label must be a Proposition, or this throws a ClassCastException.
			Proposition proposition = (Proposition) observationLabel;
			// The result is the bindings concatenated with no separator, for example "A¬B".
			for (ObservationBinding observation : proposition.getObservations()) {
				String string = convertObservationBinding(observation);
				builder.append(string);
			}

			return builder.toString();

		}

		/**
		 * Returns the String representation of the given observation binding in the XML file
		 * 
		 * @param observation
		 *            the observation binding to convert
		 * @return the letter of the observed node, preceded by a negation if the binding is false
		 */
		String convertObservationBinding(ObservationBinding observation) {
			StringBuilder observationString = new StringBuilder();

			// The decision time point must belong to this TCN, or unboxing throws a
			// NullPointerException.
			int observationID = nodes.get(observation.getVariable().getDecisionTimePoint());
			char observationLetter = nodeIDToChar(observationID);

			// Value 1 is written negated. Any other value is written as the plain letter.
			if (observation.getValue() == 1) {
				// We add a negation
				observationString.append(NEG);
			}
			observationString.append(observationLetter);
			return observationString.toString();
		}

		/**
		 * Returns the String representation of the given observation in the XML file.
		 * 
		 * @param observation
		 *            the observation to convert
		 * @return the letter of the decision time point of the observation
		 */
		String convertObservation(Observation observation) {
			int observationID = nodes.get(observation.getDecisionTimePoint());
			char observationLetter = nodeIDToChar(observationID);
			return String.valueOf(observationLetter);
		}

		/**
		 * Returns the char representation of the nodeID.
		 * 
		 * @param nodeID
		 *            the node ID of a node
		 * @return the char for this nodeID.
		 */
		char nodeIDToChar(int nodeID) {
			// 0 gives 'A' and 25 gives 'Z'. 26 to 31 give '[' through '`', and 32 gives 'a'.
			char letter = (char) ('A' + nodeID);
			return letter;
		}
	}

	public GraphMLExport(TimeModelOperations timeModelOperations) {
		this.timeModelTools = timeModelOperations;
	}

	/**
	 * Each call numbers the nodes afresh. The returned graph holds the TCN's own node and edge
	 * objects.
	 */
	public Graph<LabeledTimePoint, LabeledEdge> getGraphForTCN(TCN<LabeledTimePoint, LabeledEdge> tcn) {
		GraphTransformation transformation = new GraphTransformation(tcn);
		return transformation.getGraph();
	}

	/**
	 * Retruns an input stream to the visualization of the TCN. It uses the JUNG graph to convert the tcn to XML
	 * 
	 * @param tcn
	 *            the TCN to export
	 * @return the stream for the visualization
	 * @throws IOException
	 *             if error occurs
	 * @throws IllegalArgumentException
	 *             if an observation has more than two options
	 */
	public InputStream getInputStreamForTCN(TCN<LabeledTimePoint, LabeledEdge> tcn) throws IOException, IllegalArgumentException {
		// A new transformation per call, so letters depend only on this TCN's time point order.
		GraphTransformation transformation = new GraphTransformation(tcn);
		return transformation.getInputStream();

	}
}
