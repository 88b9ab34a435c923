/*
 * Contains-filter on node states whose match set comes from the states field. It also carries two
 * optional flags for referenced and embedded processes.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.globals.NodeStateFilter;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NodeStatesFilter")

public class NodeStatesFilter extends ContainsFilter<ProcessConstants.NodeState, NodeStateFilter> {

	private static final long serialVersionUID = 1L;

	public Boolean ignoreRefs;
	public Boolean ignoreEmbds;

	@NotNull
	@XmlElement(required = true)
	public NodeStateFilter states;
	
	/**
	 * Protected, so instances come from subclasses or binders that can reach this constructor.
	 */
	protected NodeStatesFilter() {
		super(false);
	}

	@Override
	public boolean isMatchAll() {
		// Match-all only when the state filter is a NodeStateNotIn; any other filter, or a null
		// states field, yields false.
		return states instanceof NodeStateFilter.NodeStateNotIn;
	}

	@Override
	public NodeStateFilter getFilterAbstract() {
		return states;
	}

}
