/*
 * Composable filter over ProcessModelParameter: AndPmpFilter and OrPmpFilter combine child filters
 * through MultipleFilter, and ProcessModelParameterSelection is the leaf with per-attribute
 * conditions. JSON carries no type tag, so Jackson deduces the variant from the property names
 * present. A change that makes two variants share one property set would leave payloads ambiguous.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.AbstractSimpleParameterSelection;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessModelParameterFilter")
@XmlSeeAlso({ProcessModelParameterFilter.AndPmpFilter.class, ProcessModelParameterFilter.OrPmpFilter.class,
		ProcessModelParameterFilter.ProcessModelParameterSelection.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(ProcessModelParameterFilter.AndPmpFilter.class),
		@JsonSubTypes.Type(ProcessModelParameterFilter.OrPmpFilter.class),
		@JsonSubTypes.Type(ProcessModelParameterFilter.ProcessModelParameterSelection.class)})
public interface ProcessModelParameterFilter extends AtomicAttributeFilter<ProcessModelParameter> {

	@XmlType(name = "AndPmpFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class AndPmpFilter extends MultipleFilter.AndFilter<ProcessModelParameter, @Valid ProcessModelParameterFilter>
			implements ProcessModelParameterFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrPmpFilter")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class OrPmpFilter extends MultipleFilter.OrFilter<ProcessModelParameter, @Valid ProcessModelParameterFilter>
			implements ProcessModelParameterFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "ProcessModelParameterSelection")
	@XmlSeeAlso({})

	@JsonSubTypes({})
	public class ProcessModelParameterSelection extends AbstractSimpleParameterSelection<ProcessModelParameter> implements ProcessModelParameterFilter {

		private static final long serialVersionUID = 1L;

		public StringFilter desc;
		// Matched through UuidFilter, the only filter type here that comes from the util package.
		public UuidFilter identifierId;
		public BooleanFilter optional;
		// One BooleanFilter per required flag on ProcessModelParameter: optional, virtual and
		// failure.
		public BooleanFilter virtual;
		public BooleanFilter failure;
		public StringFilter defaultValue;
		
		// Conditions on the parameter's userAttributes map.
		public UserAttributesFilter userAttributes;

	}
}
