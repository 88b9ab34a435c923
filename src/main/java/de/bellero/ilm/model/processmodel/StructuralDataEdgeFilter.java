/*
 * Composable filter over StructuralDataEdge: two combinators join child filters with AND or OR
 * through MultipleFilter, and StructuralDataEdgeSelection is the leaf holding attribute
 * conditions. JSON has no type tag, so Jackson picks the variant from the property names present.
 * Property sets must stay distinct across variants, or deduction cannot choose.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.globals.AccessTypeFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StructuralDataEdgeFilter")
@XmlSeeAlso({StructuralDataEdgeFilter.AndStructuralDataEdgeFilter.class, StructuralDataEdgeFilter.OrStructuralDataEdgeFilter.class,
		StructuralDataEdgeFilter.StructuralDataEdgeSelection.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(StructuralDataEdgeFilter.AndStructuralDataEdgeFilter.class),
		@JsonSubTypes.Type(StructuralDataEdgeFilter.OrStructuralDataEdgeFilter.class),
		@JsonSubTypes.Type(StructuralDataEdgeFilter.StructuralDataEdgeSelection.class)})
public interface StructuralDataEdgeFilter extends AtomicAttributeFilter<StructuralDataEdge> {

	@XmlType(name = "AndStructuralDataEdgeFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class AndStructuralDataEdgeFilter extends MultipleFilter.AndFilter<StructuralDataEdge, @Valid StructuralDataEdgeFilter>
			implements StructuralDataEdgeFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrStructuralDataEdgeFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class OrStructuralDataEdgeFilter extends MultipleFilter.OrFilter<StructuralDataEdge, @Valid StructuralDataEdgeFilter>
			implements StructuralDataEdgeFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "StructuralDataEdgeSelection")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class StructuralDataEdgeSelection implements StructuralDataEdgeFilter, Serializable {

		private static final long serialVersionUID = 1L;

		// accessType and optional are not declared on StructuralDataEdge itself.
		public AccessTypeFilter accessType;

		public BooleanFilter optional;

		public IntegerFilter nodeId;

		public IntegerFilter connId;

		public IntegerFilter dataElementId;
		
		// Conditions on the edge's user attributes.
		public UserAttributesFilter userAttributes;
	}
}
