/*
 * Defines a filter tree over Enquiry: AndEnqFilter and OrEnqFilter nest further filters,
 * EnquirySelection tests single attributes, and EnquiryNullEq and EnquiryNullNe compare the
 * enquiry itself with null. With JsonTypeInfo.Id.DEDUCTION, Jackson picks the subtype from the
 * property names present: "and", "or", "eq", "ne" or the selection fields. The NullPreDeserialiser
 * on the interface maps a JSON null to an EnquiryNullEq. Through contentUsing it does the same for
 * null entries inside "and" and "or" lists.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.base.sessionmanagement.CollectionQaFilter;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EnquiryFilter")
@XmlSeeAlso({EnquiryFilter.AndEnqFilter.class,
             EnquiryFilter.OrEnqFilter.class,
             EnquiryFilter.EnquirySelection.class,
             EnquiryFilter.EnquiryNullEq.class,
             EnquiryFilter.EnquiryNullNe.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(value = EnquiryFilter.AndEnqFilter.class),
               @JsonSubTypes.Type(value = EnquiryFilter.OrEnqFilter.class),
               @JsonSubTypes.Type(value = EnquiryFilter.EnquirySelection.class),
               @JsonSubTypes.Type(value = EnquiryFilter.EnquiryNullEq.class),
               @JsonSubTypes.Type(value = EnquiryFilter.EnquiryNullNe.class)
})
@JsonDeserialize(using = EnquiryFilter.NullPreDeserialiser.class)
public interface EnquiryFilter extends AtomicAttributeFilter<Enquiry>
{
    // getNullValue is what Jackson returns for a JSON null, so a null filter becomes a fresh
    // "equals null" comparison instead of a Java null.
    public static class NullPreDeserialiser extends Deserialisers.PlainNullPreDeserialiser<Enquiry, EnquiryNullEq>
    {
        @Override
        public EnquiryNullEq getNullValue(DeserializationContext ctxt)
        {
            return new EnquiryNullEq();
        }
    }

    // The bare @JsonDeserialize overrides the custom deserialiser inherited from the interface, so
    // this class is read by the default bean deserialiser and does not recurse into
    // NullPreDeserialiser.
    @XmlType(name = "AndEnqFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class AndEnqFilter extends MultipleFilter<Enquiry, @Valid EnquiryFilter> implements EnquiryFilter
    {
        private static final long serialVersionUID = 1L;

        // Must hold at least one filter. A null entry, as in {"and":[null,{...}]}, is read as
        // EnquiryNullEq, so it still passes @NotNull.
        @NotEmpty
        @XmlElement(required = true)
        @JsonDeserialize(contentUsing = NullPreDeserialiser.class)
        public List<@NotNull @Valid EnquiryFilter> and;

        public AndEnqFilter()
        {
            // Passes true to MultipleFilter; apart from the property name, this flag is all that
            // separates it from OrEnqFilter, which passes false.
            super(true);
        }

        @Override
        public List<EnquiryFilter> getFiltersAbstract()
        {
            // Returns the field list itself, so MultipleFilter sees later changes to it.
            return this.and;
        }
    }

    // Mirrors AndEnqFilter but is recognised by its "or" property and passes false to
    // MultipleFilter.
    @XmlType(name = "OrEnqFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class OrEnqFilter extends MultipleFilter<Enquiry, @Valid EnquiryFilter> implements EnquiryFilter
    {
        private static final long serialVersionUID = 1L;

        // Non-empty, and null entries arrive as EnquiryNullEq through contentUsing.
        @NotEmpty
        @XmlElement(required = true)
        @JsonDeserialize(contentUsing = NullPreDeserialiser.class)
        public List<@NotNull @Valid EnquiryFilter> or;

        public OrEnqFilter()
        {
            super(false);
        }

        @Override
        public List<EnquiryFilter> getFiltersAbstract()
        {
            return this.or;
        }
    }

    // Tests single attributes of an enquiry; every field is optional, and the field names are what
    // identify this subtype during deduction.
    @XmlType(name = "EnquirySelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class EnquirySelection implements EnquiryFilter, Serializable
    {
        private static final long serialVersionUID = 1L;

        public QualifiedAgentFilter originator;
        // recipients is a list in Enquiry, so a collection filter over qualified agents is used
        // here, not a single-agent filter.
        public CollectionQaFilter recipients;
        public StringFilter question;
        public StringFilter reply;
        public QualifiedAgentFilter replier;
    }

    @XmlType(name = "EnquiryNullEq")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class EnquiryNullEq extends AtomicAttributeFilter.NullComparison<Enquiry> implements EnquiryFilter
    {
        private static final long serialVersionUID = 1L;

        // Must be null: {"eq":null} is valid JSON, and the property only marks this subtype for
        // deduction.
        @Null
        public String eq;

        public EnquiryNullEq()
        {
            // true selects the "equals null" form of NullComparison; EnquiryNullNe passes false.
            super(true);
        }
    }

    @XmlType(name = "EnquiryNullNe")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class EnquiryNullNe extends AtomicAttributeFilter.NullComparison<Enquiry> implements EnquiryFilter
    {
        private static final long serialVersionUID = 1L;

        // Must be null; the "ne" name alone selects this subtype, as in {"ne":null}.
        @Null
        public String ne;

        public EnquiryNullNe()
        {
            super(false);
        }
    }
}
