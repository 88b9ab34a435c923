/*
 * Filter tree over single SimpleParameter values; the all/exists collection filters in
 * CollectionSpFilter use it as their element filter. And/or nodes nest further filters of this
 * interface and are validated through @Valid. SimpleParameterSelection is the leaf, whose matching
 * fields come from AbstractSimpleParameterSelection. Jackson deduces which of the three types a
 * JSON object is from its property names, and XmlSeeAlso lists the same three for JAXB.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="SimpleParameterFilter")
@XmlSeeAlso({SimpleParameterFilter.AndSpFilter.class, SimpleParameterFilter.OrSpFilter.class, SimpleParameterFilter.SimpleParameterSelection.class})
@JsonSubTypes({@JsonSubTypes.Type(SimpleParameterFilter.AndSpFilter.class), @JsonSubTypes.Type(SimpleParameterFilter.OrSpFilter.class), @JsonSubTypes.Type(SimpleParameterFilter.SimpleParameterSelection.class)})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
public interface SimpleParameterFilter extends AtomicAttributeFilter<SimpleParameter>
{
	@XmlType(name="AndSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class AndSpFilter extends MultipleFilter.AndFilter<SimpleParameter,  @Valid SimpleParameterFilter> implements SimpleParameterFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="OrSpFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class OrSpFilter extends MultipleFilter.OrFilter<SimpleParameter,  @Valid SimpleParameterFilter> implements SimpleParameterFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name="SimpleParameterSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class SimpleParameterSelection extends AbstractSimpleParameterSelection<SimpleParameter> implements SimpleParameterFilter
	{
		private static final long serialVersionUID = 1L;
	}
}
