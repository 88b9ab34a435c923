/*
 * Presents a wrapped template unchanged except that, for chosen node IDs, the nodes it hands out
 * report a replacement executable business process. Every node accessor passes its result through
 * wrap, which looks up the node's ID in the ebps map and, on a hit, returns an EBPNode that
 * delegates to the original node but overrides getExecutableBusinessProcess. The map can be
 * extended later with changeEBPs, and later lookups see the change.
 */
package de.bellero.adept2.core.processmanager.abstractimplementation;

import de.bellero.adept2.model.processmodel.AbstractWrappingTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractWrappingNode;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a template and replaces the executable business processes of some of its nodes, e.g. the
 * embedded processes of a template whose embedded templates were stored under new IDs.
 */
public class EBPWrappingTemplate extends AbstractWrappingTemplate {

	private static final long serialVersionUID = 1L;

	/** The replaced executable business processes by node ID. */
	private final Map<Integer, ExecutableBusinessProcess> ebps;

	/**
	 * @param template The template to wrap.
	 * @param ebps The executable business processes that replace those of the nodes, by node ID.
	 */
	public EBPWrappingTemplate(Template template, Map<Integer, ExecutableBusinessProcess> ebps) {
		super(template);
		// Copied into a private HashMap, so later changes to the caller's map never reach this
		// template; only changeEBPs alters the replacements afterwards.
		this.ebps = new HashMap<>(ebps);
	}

	/**
	 * Replaces (further) executable business processes of nodes.
	 * 
	 * @param newEbps The executable business processes by node ID.
	 */
	public void changeEBPs(Map<Integer, ExecutableBusinessProcess> newEbps) {
		// putAll overwrites an existing entry for the same node ID, so the latest replacement for
		// a node wins.
		this.ebps.putAll(newEbps);
	}

	@Override
	public Node getNode(int nodeID) {
		return wrap(super.getNode(nodeID));
	}

	@Override
	public Node getStartNode() {
		return wrap(super.getStartNode());
	}

	@Override
	public Node getEndNode() {
		return wrap(super.getEndNode());
	}

	@Override
	public Set<Node> getNodes() {
		// A LinkedHashSet keeps the order in which the wrapped template's set yields its nodes.
		Set<Node> ret = new LinkedHashSet<>();
		for (Node node : super.getNodes()) {
			ret.add(wrap(node));
		}
		return ret;
	}

	/**
	 * A null node, such as a missing ID, passes through as null. A node without an entry is
	 * returned as is. A node with an entry gets a fresh EBPNode on every call.
	 */
	private Node wrap(Node node) {
		if (node != null) {
			ExecutableBusinessProcess ebp = this.ebps.get(node.getID());
			if (ebp != null) {
				return new EBPNode(node, ebp);
			}
		}
		return node;
	}

	/**
	 * A node with a replaced executable business process.
	 */
	private static class EBPNode extends AbstractWrappingNode {

		private static final long serialVersionUID = 1L;

		/**
		 * Returned instead of the base node's process; every other call goes to the wrapped node.
		 */
		private final ExecutableBusinessProcess ebp;

		EBPNode(Node base, ExecutableBusinessProcess ebp) {
			super(base);
			this.ebp = ebp;
		}

		@Override
		public ExecutableBusinessProcess getExecutableBusinessProcess() {
			return this.ebp;
		}
	}
}
