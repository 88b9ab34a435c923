/*
 * Filter tree over ExecutionControlProperties. And/or nodes combine nested filters of this same
 * interface, and ExecutionControlPropertiesSelection is the leaf that tests single boolean
 * properties. Jackson chooses among these three types by deduction from the JSON property names,
 * while JAXB learns them from XmlSeeAlso, so any new subtype must be added to both lists.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.MultipleFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ExecutionControlPropertiesFilter")
@XmlSeeAlso({ExecutionControlPropertiesFilter.AndEcpFilter.class, ExecutionControlPropertiesFilter.OrEcpFilter.class, ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection.class})
@JsonSubTypes({@JsonSubTypes.Type(ExecutionControlPropertiesFilter.AndEcpFilter.class), @JsonSubTypes.Type(ExecutionControlPropertiesFilter.OrEcpFilter.class), @JsonSubTypes.Type(ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection.class)})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
public interface ExecutionControlPropertiesFilter extends AtomicAttributeFilter<ExecutionControlProperties>
{
	@XmlType(name="AndEcpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class AndEcpFilter extends MultipleFilter.AndFilter<ExecutionControlProperties,  @Valid ExecutionControlPropertiesFilter> implements ExecutionControlPropertiesFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="OrEcpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class OrEcpFilter extends MultipleFilter.OrFilter<ExecutionControlProperties,  @Valid ExecutionControlPropertiesFilter> implements ExecutionControlPropertiesFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="ExecutionControlPropertiesSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class ExecutionControlPropertiesSelection implements ExecutionControlPropertiesFilter, Serializable
	{
		private static final long serialVersionUID = 1L;

		public BooleanFilter suspensible;
		
		public BooleanFilter resettable;
		
		public BooleanFilter closable;
	}
}
