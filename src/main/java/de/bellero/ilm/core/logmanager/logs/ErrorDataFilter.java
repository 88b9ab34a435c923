/*
 * Boolean filter tree over ErrorData: the AND and OR nodes combine nested ErrorDataFilter
 * instances, and ErrorDataSelection holds the attribute conditions at the leaves. Jackson picks
 * the subtype by DEDUCTION from the properties present, so each subtype needs a property set the
 * others lack. JAXB learns the subtypes through XmlSeeAlso.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ErrorDataFilter" )
@XmlSeeAlso( { ErrorDataFilter.AndEdFilter.class, ErrorDataFilter.OrEdFilter.class, ErrorDataFilter.ErrorDataSelection.class } )
@JsonTypeInfo( use = JsonTypeInfo.Id.DEDUCTION )
@JsonSubTypes( { @JsonSubTypes.Type( ErrorDataFilter.AndEdFilter.class ), @JsonSubTypes.Type( ErrorDataFilter.OrEdFilter.class ), @JsonSubTypes.Type( ErrorDataFilter.ErrorDataSelection.class ) } )
public interface ErrorDataFilter extends AtomicAttributeFilter<ErrorData> {

	@XmlType( name = "AndEdFilter" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class AndEdFilter extends MultipleFilter.AndFilter<ErrorData, @Valid ErrorDataFilter> implements ErrorDataFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType( name = "OrEdFilter" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class OrEdFilter extends MultipleFilter.OrFilter<ErrorData, @Valid ErrorDataFilter> implements ErrorDataFilter {
		private static final long serialVersionUID = 1L;
	}

	@XmlType( name = "ErrorDataSelection" )
	@XmlSeeAlso( {} )
	@JsonSubTypes( {} )
	public static class ErrorDataSelection implements ErrorDataFilter, Serializable {

		private static final long serialVersionUID = 1L;

		// These three properties form the JSON shape from which deduction recognises a selection.
		public LongFilter errorCode;
		public StringFilter errorState;
		public StringFilter errorMessage;
	}
}
