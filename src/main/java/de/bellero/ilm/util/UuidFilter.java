/*
 * Models a filter on a UUID attribute as a tree of JSON- and XML-bindable types: equality and
 * inequality comparisons are the leaves, and AND and OR nodes hold lists of further UuidFilters.
 * For JSON, the concrete type is deduced from which properties are present. TypeResolverBuilder
 * plugs UuidFilterTypeDeserialiser into that deduction, and that deserialiser can merge several
 * filters into one OrUuidFilter. Deserialiser reads a bare UUID value as a UuidEq, both at the top
 * level and inside the and/or lists.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Filter on UUID attributes supporting only equality comparisons.
 *
 */
@XmlType(name = "UuidFilter")
@XmlSeeAlso(
{
    // JAXB only binds subtypes it is told about, so every concrete branch of the hierarchy is
    // listed here.
    UuidFilter.AndUuidFilter.class
    ,UuidFilter.OrUuidFilter.class
    ,UuidFilter.UuidComparison.class
})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(UuidFilter.TypeResolverBuilder.class)
@JsonSubTypes(
{
    // These are the candidates that deduction chooses between, by matching the JSON properties
    // against each type's properties.
    @JsonSubTypes.Type(UuidFilter.AndUuidFilter.class)
    ,@JsonSubTypes.Type(UuidFilter.OrUuidFilter.class)
    ,@JsonSubTypes.Type(UuidFilter.UuidComparison.class)
})
@JsonDeserialize(using=UuidFilter.Deserialiser.class)
public interface UuidFilter
    extends
        AtomicAttributeFilter<UUID> {

    /**
     * Type deserialiser for {@link UuidFilter}s which combines several
     * filters into an {@link OrUuidFilter}.
     *
     */
    public class UuidFilterTypeDeserialiser
        extends
            Deserialisers.FilterTypeDeserialiser<UUID, ComparisonOperator.Equality, UuidFilter,
                    UuidComparison, OrUuidFilter,
                    UuidFilterTypeDeserialiser> {
        private static final long serialVersionUID = 1L;

        /**
         * Takes the arguments Jackson's deducing type deserialiser expects, plus UuidComparison as
         * the comparison root that the base class is given.
         */
        public UuidFilterTypeDeserialiser(JavaType bt, TypeIdResolver idRes,
                JavaType defaultImpl, DeserializationConfig config,
                Collection<NamedType> subtypes) {
            super(bt, idRes, defaultImpl, config, subtypes, UuidComparison.class);
        }

        public UuidFilterTypeDeserialiser(
                UuidFilterTypeDeserialiser src, BeanProperty property) {
            // Copy constructor used by createCopy to bind the same settings to a different
            // property.
            super(src, property);
        }

        @Override
        protected UuidFilterTypeDeserialiser createCopy(BeanProperty prop) {
            return new UuidFilterTypeDeserialiser(this, prop);
        }

        @Override
        protected OrUuidFilter combineFilters(List<UuidFilter> filters) {
            final OrUuidFilter ret = new OrUuidFilter();
            ret.or = filters;

            return ret;
        }

    }
    /**
     * Deserialises a plain UUID value as an equality comparison.
     *
     */
    public static class Deserialiser
        extends
            Deserialisers.AbstractDeserialiser<UUID,UuidComparison> {

        public Deserialiser() {
            // Registers UuidComparison as the type that non-plain JSON values are read as.
            super(UuidComparison.class);
        }
        @Override
        protected UuidComparison createSingletonComparison(UUID t) {
            // A bare value always becomes an equality test, for example
            // "550e8400-e29b-41d4-a716-446655440000" becomes UuidEq with eq set to that UUID.
            final UuidEq ret = new UuidEq();
            // On a null value eq stays null, so the result is a UuidEq with no value rather than
            // an exception.
            if(t != null) {
                ret.eq = t;
            }

            return ret;
        }

        @Override
        protected UUID parsePlainValue(JsonParser p, DeserializationContext ctxt)
                throws IOException {

            // Delegates to Jackson's own UUID deserialisation of the current token.
            return ctxt.readValue(p, UUID.class);
        }
    }
    /**
     * Equality comparison on a UUID.
     *
     */
    @XmlType(name = "UuidEq")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public static class UuidEq extends UuidComparison {
        private static final long serialVersionUID = 1L;

        // The property name "eq" is what lets deduction tell this type apart from UuidNe.
        public UUID eq;

        @Override
        public ComparisonOperator.Equality getOperatorAbstract() {
            return ComparisonOperator.Equality.EQ;
        }

        @Override
        public UUID getValueAbstract() {
            return eq;
        }
    }
    /**
     * Inequality comparison on a UUID.
     *
     */
    @XmlType(name = "UuidNe")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public static class UuidNe extends UuidComparison {
        private static final long serialVersionUID = 1L;

        // The property name "ne" is what lets deduction tell this type apart from UuidEq.
        public UUID ne;

        @Override
        public ComparisonOperator.Equality getOperatorAbstract() {
            return ComparisonOperator.Equality.NE;
        }

        @Override
        public UUID getValueAbstract() {
            return ne;
        }
    }
    /**
     * Conjunction of {@link UuidFilter}s.
     *
     */
    @XmlType(name = "AndUuidFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public static class AndUuidFilter
        extends
            MultipleFilter<UUID, UuidFilter>
        implements
            UuidFilter {
        private static final long serialVersionUID = 1L;

        // Validation requires at least one element, and each element must be non-null and is
        // validated recursively. Elements go through Deserialiser, so a bare UUID inside the list
        // becomes a UuidEq.
        @XmlElement(required=true)
        @NotEmpty
        @JsonDeserialize(contentUsing = UuidFilter.Deserialiser.class)
        public List<@NotNull @Valid UuidFilter> and;

        public AndUuidFilter() {
            // Passes true to MultipleFilter; OrUuidFilter passes false, and that flag is the only
            // constructor difference between the two.
            super(true);
        }

        @Override
        public List<UuidFilter> getFiltersAbstract() {
            return and;
        }
    }
    /**
     * Disjunction of {@link UuidFilter}s.
     *
     */
    @XmlType(name = "OrUuidFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    @JsonDeserialize
    public static class OrUuidFilter
        extends
            MultipleFilter<UUID, UuidFilter>
        implements
            UuidFilter {
        private static final long serialVersionUID = 1L;

        // Same rules as AndUuidFilter.and: not empty, no null elements, and bare UUIDs read as
        // UuidEq.
        @XmlElement(required=true)
        @NotEmpty
        @JsonDeserialize(contentUsing = UuidFilter.Deserialiser.class)
        public List<@NotNull @Valid UuidFilter> or;

        public OrUuidFilter() {
            super(false);
        }

        @Override
        public List<UuidFilter> getFiltersAbstract() {
            return or;
        }
    }

    /**
     * Base of the equality comparisons on UUIDs.
     *
     */
    @XmlType(name = "UuidComparison")
    @XmlSeeAlso(
    {
        UuidFilter.UuidEq.class
        ,UuidFilter.UuidNe.class
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes(
    {
        @JsonSubTypes.Type(UuidFilter.UuidEq.class)
        ,@JsonSubTypes.Type(UuidFilter.UuidNe.class)
    })
    @JsonDeserialize(using=UuidFilter.Deserialiser.class)
    public abstract static class UuidComparison
        implements
            UuidFilter,
            Serializable,
            AtomicAttributeFilter.Comparison<ComparisonOperator.Equality, UUID> {
        private static final long serialVersionUID = 1L;

        // Set at construction from the runtime class, for example "UuidEq" for a UuidEq, and
        // exposed as a public property; any non-null value must have at least one character.
        @Size(min = 1)
        public String subClass = getClass().getSimpleName();
    }

    /**
     * Uses a {@link UuidFilterTypeDeserialiser} for deduction-based typing.
     *
     */
    public class TypeResolverBuilder extends MostCommonTypeResolverBuilder {

        /**
         * Overrides the builder hook so that deduction for UuidFilter uses
         * UuidFilterTypeDeserialiser instead of the generic deserialiser.
         */
        @Override
        protected TypeDeserializer createDeducingDeserialiser(
                DeserializationConfig config, JavaType baseType,
                Collection<NamedType> subtypes, TypeIdResolver idRes,
                JavaType defaultImpl) {

            return new UuidFilterTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
        }
    }
}
