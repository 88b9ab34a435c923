/*
 * Defines a filter tree over InputDataContext with the same shape as EnquiryFilter. AndIdcFilter
 * and OrIdcFilter combine nested filters, InputDataContextSelection tests parameters and user
 * attributes, and InputDataContextNullEq and InputDataContextNullNe compare the context itself
 * with null. Jackson deduces the subtype from whichever of "and", "or", "eq", "ne" or the
 * selection properties appear. The interface-level NullPreDeserialiser turns a JSON null into an
 * InputDataContextNullEq, and contentUsing applies the same mapping to null entries of the nested
 * lists.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.common.CollectionSpFilter;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleFilter;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InputDataContextFilter")
@XmlSeeAlso({InputDataContextFilter.AndIdcFilter.class,
             InputDataContextFilter.OrIdcFilter.class,
             InputDataContextFilter.InputDataContextSelection.class,
             InputDataContextFilter.InputDataContextNullEq.class,
             InputDataContextFilter.InputDataContextNullNe.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(value = InputDataContextFilter.AndIdcFilter.class),
               @JsonSubTypes.Type(value = InputDataContextFilter.OrIdcFilter.class),
               @JsonSubTypes.Type(value = InputDataContextFilter.InputDataContextSelection.class),
               @JsonSubTypes.Type(value = InputDataContextFilter.InputDataContextNullEq.class),
               @JsonSubTypes.Type(value = InputDataContextFilter.InputDataContextNullNe.class)
})
@JsonDeserialize(using = InputDataContextFilter.NullPreDeserialiser.class)
public interface InputDataContextFilter extends AtomicAttributeFilter<InputDataContext>
{
    // getNullValue supplies the result Jackson uses for a JSON null, so a null filter becomes a
    // fresh "equals null" comparison.
    public static class NullPreDeserialiser extends Deserialisers.PlainNullPreDeserialiser<InputDataContext, InputDataContextNullEq>
    {
        @Override
        public InputDataContextNullEq getNullValue(DeserializationContext ctxt)
        {
            return new InputDataContextNullEq();
        }
    }

    // The plain @JsonDeserialize replaces the interface's custom deserialiser, so the default bean
    // deserialiser reads this class without looping back into NullPreDeserialiser.
    @XmlType(name = "AndIdcFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class AndIdcFilter extends MultipleFilter<InputDataContext, @Valid InputDataContextFilter>
            implements InputDataContextFilter
    {
        private static final long serialVersionUID = 1L;

        // At least one filter is required. A null entry, as in {"and":[null]}, becomes
        // InputDataContextNullEq and so satisfies @NotNull.
        @NotEmpty
        @XmlElement(required = true)
        @JsonDeserialize(contentUsing = NullPreDeserialiser.class)
        public List<@NotNull @Valid InputDataContextFilter> and;

        public AndIdcFilter()
        {
            // Passes true to MultipleFilter; OrIdcFilter passes false, and this flag plus the
            // property name is the whole difference between the two.
            super(true);
        }

        @Override
        public List<InputDataContextFilter> getFiltersAbstract()
        {
            // Returns the field list directly, not a copy.
            return this.and;
        }
    }

    // Same structure as AndIdcFilter, recognised by its "or" property and constructed with false.
    @XmlType(name = "OrIdcFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class OrIdcFilter extends MultipleFilter<InputDataContext, @Valid InputDataContextFilter>
            implements InputDataContextFilter
    {
        private static final long serialVersionUID = 1L;

        // Non-empty; null entries are read as InputDataContextNullEq.
        @NotEmpty
        @XmlElement(required = true)
        @JsonDeserialize(contentUsing = NullPreDeserialiser.class)
        public List<@NotNull @Valid InputDataContextFilter> or;

        public OrIdcFilter()
        {
            super(false);
        }

        @Override
        public List<InputDataContextFilter> getFiltersAbstract()
        {
            return this.or;
        }
    }

    // Both fields are optional; their names are what deduction matches to pick this subtype.
    @XmlType(name = "InputDataContextSelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class InputDataContextSelection implements InputDataContextFilter, Serializable
    {
        private static final long serialVersionUID = 1L;

        // Filters the values list of InputDataContext through a collection filter despite the
        // field being named parameters.
        public CollectionSpFilter parameters;
        public UserAttributesFilter userAttributes;
    }

    @XmlType(name = "InputDataContextNullEq")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class InputDataContextNullEq extends AtomicAttributeFilter.NullComparison<InputDataContext> implements InputDataContextFilter
    {
        private static final long serialVersionUID = 1L;

        // Must be null, so {"eq":null} is the only valid form; the property exists to mark this
        // subtype.
        @Null
        public String eq;

        public InputDataContextNullEq()
        {
            // true selects the "equals null" comparison; InputDataContextNullNe passes false.
            super(true);
        }
    }

    @XmlType(name = "InputDataContextNullNe")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public class InputDataContextNullNe extends AtomicAttributeFilter.NullComparison<InputDataContext> implements InputDataContextFilter
    {
        private static final long serialVersionUID = 1L;

        // Must be null; {"ne":null} selects this subtype during deduction.
        @Null
        public String ne;

        public InputDataContextNullNe()
        {
            super(false);
        }
    }
}
