/*
 * Presents a Template as a TemporalTemplate. Template-level temporal data is read by passing the
 * base template to TimeModelTools. Time lags come from the constraint edge between two nodes. Node
 * lookups are rewrapped as DefaultTemporalNode, so callers get the temporal view of each node.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.AbstractWrappingTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;
import de.bellero.adept2.util.NullArgumentException;

import java.util.HashSet;
import java.util.Set;

public class DefaultTemporalTemplate extends AbstractWrappingTemplate implements TemporalTemplate {
	/**
	 * Fixed serialization version; changing it stops earlier serialized forms from being read
	 * back.
	 */
	private static final long serialVersionUID = -3495014167149036655L;

	/**
	 * Java requires the super call first, so the superclass constructor receives a null template
	 * before the NullArgumentException here is thrown.
	 */
	public DefaultTemporalTemplate(Template template) {
		super(template);

		if (template == null) {
			throw new NullArgumentException();
		}
	}

	public Template getBaseTemplate() {
		return template;
	}

	@Override
	public ProcessDuration getProcessDuration() {
		return TimeModelTools.getProcessDuration(this.getBaseTemplate());
	}

	@Override
	public ValidityPeriod getStartValidityPeriod() {
		return TimeModelTools.getStartValidityPeriod(this.getBaseTemplate());
	}

	@Override
	public ValidityPeriod getCompletionValidityPeriod() {
		return TimeModelTools.getCompletionValidityPeriod(this.getBaseTemplate());
	}

	@Override
	public FixedDate getStartFixedDate() {
		return TimeModelTools.getStartFixedDate(this.getBaseTemplate());
	}

	@Override
	public FixedDate getCompletionFixedDate() {
		return TimeModelTools.getCompletionFixedDate(this.getBaseTemplate());
	}

	@Override
	public ScheduleRestrictedElement getStartScheduleRestrictedElement() {
		return TimeModelTools.getStartSchedule(this.getBaseTemplate());
	}

	@Override
	public ScheduleRestrictedElement getCompletionScheduleRestrictedElement() {
		return TimeModelTools.getCompletionSchedule(this.getBaseTemplate());
	}

	@Override
	public TimeLag getTimeLagConstraint(int srcNodeID, int destNodeID, TimeModelConstants.RelationType relationType) {
		// A lag is returned only when a constraint edge exists between the two nodes. With no such
		// edge the method returns null, whatever the relation type.
		ConstraintEdge edge = getConstraintEdge(srcNodeID, destNodeID);
		if (edge != null) {
			return TimeModelTools.getTimeLag(edge, relationType);
		} else if (TimeModelConstants.RelationType.END_START.equals(relationType) && (getEdge(srcNodeID, destNodeID, ProcessConstants.EdgeType.ET_CONTROL) != null || getEdge(srcNodeID, destNodeID, ProcessConstants.EdgeType.ET_SYNC) != null)) {
			return null;
		}

		return null;
	}

	@Override
	public TimeLag[] getTimeLagsConstraint(int srcNodeID, int destNodeID) {
		// The edge is passed on without a null check, so the no-edge case is left to
		// TimeModelTools.getTimeLags.
		ConstraintEdge edge = getConstraintEdge(srcNodeID, destNodeID);
		return TimeModelTools.getTimeLags(edge);
	}

	@Override
	public TemporalNode getNode(int nodeID) {
		// Each call builds a fresh wrapper, so two lookups of the same ID give different objects
		// over one node. A null lookup stays null.
		Node node = super.getNode(nodeID);
		if (node != null) {
			return new DefaultTemporalNode(node);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return this.getBaseTemplate().getName();
	}

	@Override
	public Set<TemporalNode> getTemporalNodes() {
		Set<Node> nodes = super.getNodes();
		// A new set is built on each call, so changing it does not touch the template. The
		// wrappers keep identity equality, so three nodes give three entries, and none of them
		// equals a wrapper obtained from getNode.
		Set<TemporalNode> temporalNodes = new HashSet<>();
		for (Node node : nodes) {
			temporalNodes.add(new DefaultTemporalNode(node));
		}

		return temporalNodes;
	}
}
