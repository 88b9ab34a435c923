package de.bellero.adept2.ui.processvisualisation.model;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

/**
 * This class is a representation of the data associated with an edge in a process template.<br>
 * The meaning of the attributes is as follows:<br>
 * sourceID: The id of the source node of the edge.<br>
 * destinationID: The id of the destination node of the edge.<br>
 * type: The edge type according to the Process (or the Instance) Model <code>ProcessConstants</code> definitions.<br>
 * instance: The instance which this element is part of.<br>
 * template: The template which this element is part of.<br>
 *
 * @see ProcessConstants.EdgeType
 * @see Instance
 */
public class EdgeData {

	/**
	 * The id of the source node of the edge.
	 */
	public int sourceID;

	/**
	 * The id of the destination node of the edge.
	 */
	public int destinationID;

	/**
	 * The edge type according to the Process (or the Instance) Model <code>ProcessConstants</code> definitions.
	 * @see ProcessConstants.EdgeType
	 */
	public ProcessConstants.EdgeType type;

	/**
	 * The instance which this element is part of.
	 * @see Instance
	 */
	public Instance instance;

	/**
	 * The template which this element is part of.
	 * @see Template
	 */
	public Template template;

	/**
	 * Default constructor.
	 * @param sourceID The id of the source node of the edge.
	 * @param destinationID The id of the destination node of the edge.
	 * @param type The edge type according to the Process (or the Instance) Model <code>ProcessConstants</code> definitions.
	 * @param template The template which this element is part of.
	 * @param instance The instance which this element is part of.
	 * @see ProcessConstants.EdgeType
	 */
	public EdgeData(int sourceID, int destinationID, ProcessConstants.EdgeType type, Template template, Instance instance) {
		// Values are stored without checks, and all fields stay public and mutable.
		this.sourceID = sourceID;
		this.destinationID = destinationID;
		this.type = type;
		// The constructor takes the template before the instance, unlike the field order; swapping
		// the two arguments does not compile only if their types differ.
		this.template = template;
		this.instance = instance;
	}

	@Override
	public String toString() {
		// Source 3, destination 7 prints "3->7:" followed by the type's string form; template and
		// instance are not part of the output.
		return sourceID + "->" + destinationID + ":" + type;
	}
}
