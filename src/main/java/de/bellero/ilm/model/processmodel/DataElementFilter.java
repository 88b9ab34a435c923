/*
 * Defines the filters applied to a DataElement: an and or an or combination of nested
 * DataElementFilter instances, or a selection that tests single attributes. Jackson deduces the
 * subtype from the property names of the incoming object, so each variant needs a set of
 * properties the others lack. Unlike the interfaces here that declare a null pre-deserialiser,
 * this one declares no special handling for a JSON null.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.AdeptDataTypeFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataElementFilter")
@XmlSeeAlso(
{ DataElementFilter.AndDataElementFilter.class, DataElementFilter.OrDataElementFilter.class,
		DataElementFilter.DataElementSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
{ @JsonSubTypes.Type(DataElementFilter.AndDataElementFilter.class), @JsonSubTypes.Type(DataElementFilter.OrDataElementFilter.class),
		@JsonSubTypes.Type(DataElementFilter.DataElementSelection.class) })
public interface DataElementFilter extends AtomicAttributeFilter<DataElement>
{
	// @Valid on the type argument cascades bean validation into each nested filter;
	// OrDataElementFilter does the same.
	@XmlType(name = "AndDataElementFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class AndDataElementFilter extends MultipleFilter.AndFilter<DataElement, @Valid DataElementFilter>
			implements DataElementFilter
	{
		private static final long serialVersionUID = 1L;
	}

	@XmlType(name = "OrDataElementFilter")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class OrDataElementFilter extends MultipleFilter.OrFilter<DataElement, @Valid DataElementFilter>
			implements DataElementFilter
	{
		private static final long serialVersionUID = 1L;
	}

	// Each field filters the DataElement property of the same name. DataElement's id, locName and
	// locDesc have no counterpart here.
	@XmlType(name = "DataElementSelection")
	@XmlSeeAlso({})
	@JsonSubTypes({})
	public static class DataElementSelection implements DataElementFilter, Serializable
	{
		private static final long serialVersionUID = 1L;
		public StringFilter name;
		public StringFilter desc;
		public AdeptDataTypeFilter type;
		public StringFilter udtName;
		public UuidFilter iconId;
		public UuidFilter identifierId;
		public BooleanFilter virtual;
		public BooleanFilter publicDe;
		public UserAttributesFilter userAttributes;
	}
}
