/*
 * Composable filter over Node: AndNodeFilter and OrNodeFilter combine child NodeFilters through
 * MultipleFilter, while NodeSelection is the leaf that holds conditions on single node attributes.
 * No type name appears in JSON, so Jackson tells the three variants apart by which properties a
 * payload contains. Any change to their property names must keep them distinguishable.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.EbpTypeFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NodeFilter")
@XmlSeeAlso({NodeFilter.AndNodeFilter.class, NodeFilter.OrNodeFilter.class, NodeFilter.NodeSelection.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(NodeFilter.AndNodeFilter.class), @JsonSubTypes.Type(NodeFilter.OrNodeFilter.class),
		@JsonSubTypes.Type(NodeFilter.NodeSelection.class)})
public interface NodeFilter extends AtomicAttributeFilter<Node> {

	@XmlType(name = "AndNodeFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class AndNodeFilter extends MultipleFilter.AndFilter<Node, @Valid NodeFilter> implements NodeFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrNodeFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class OrNodeFilter extends MultipleFilter.OrFilter<Node, @Valid NodeFilter> implements NodeFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "NodeSelection")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class NodeSelection implements NodeFilter, Serializable {

		private static final long serialVersionUID = 1L;

		public StringFilter name;
		public StringFilter desc;
		// Targets the kind of process a node executes, not a field of Node itself.
		public EbpTypeFilter ebpType;
		public BooleanFilter autoStart;
		public StringFilter groupName;
		public StringFilter groupExecutionContext;

		public UserAttributesFilter userAttributes;
		
	}
}
