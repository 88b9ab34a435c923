/*
 * Defines the filters over collections of data elements, as one nested class per filter kind, each
 * binding a generic base filter to DataElement. Jackson picks among the seven classes by deduction
 * from the property names present in the JSON. The nested classes declare no methods apart from
 * the null comparisons' constructors, so any matching behaviour is inherited from the generic
 * bases.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.MultipleCollFilter;

import javax.validation.Valid;
import javax.validation.constraints.Null;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Both subtype lists name the same seven classes in the same order. A new filter kind must go into
 * both, or only one of the two formats will know it.
 */
@XmlType(name = "CollectionDeFilter")
@XmlSeeAlso({
        CollectionDeFilter.AllDeFilter.class,
        CollectionDeFilter.ExistsDeFilter.class,
        CollectionDeFilter.AndCollDeFilter.class,
        CollectionDeFilter.OrCollDeFilter.class,
        CollectionDeFilter.CollectionDeSizeFilter.class,
        CollectionDeFilter.CollectionDeNullEq.class,
        CollectionDeFilter.CollectionDeNullNe.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = CollectionDeFilter.AllDeFilter.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.ExistsDeFilter.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.AndCollDeFilter.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.OrCollDeFilter.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.CollectionDeSizeFilter.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.CollectionDeNullEq.class),
        @JsonSubTypes.Type(value = CollectionDeFilter.CollectionDeNullNe.class)
})
@JsonDeserialize(using = CollectionDeFilter.NullPreDeserialiser.class)
public interface CollectionDeFilter extends CollectionFilter<DataElement> {

    // Serves as the interface's deserializer. When the JSON value is null, Jackson calls
    // getNullValue, so a null filter becomes a CollectionDeNullEq instead of a null reference.
    class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<DataElement, CollectionDeNullEq> {

        @Override
        public CollectionDeNullEq getNullValue(DeserializationContext ctxt) {
            return new CollectionDeNullEq();
        }
    }

    // AllFilter (für Collections)
    // selektiere alle Collections, die alle mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> einschließen)
    @XmlType(name = "AllDeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AllDeFilter extends ContainsFilter.AllFilter<DataElement, @Valid DataElementFilter> implements CollectionDeFilter {
        // The bare @JsonDeserialize on this and each sibling class overrides the interface's
        // custom deserializer. Jackson therefore reads the concrete class with its default bean
        // deserializer.
        private static final long serialVersionUID = 1;
    }

    // ExistsFilter (für Collections)
    // selektiere alle Collections, die mindestens ein Element enthalten, welche mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> ausschließen, kein getroffenes Element)
    @XmlType(name = "ExistsDeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class ExistsDeFilter extends ContainsFilter.ExistsFilter<DataElement, @Valid DataElementFilter> implements CollectionDeFilter {
        // Only the type arguments differ from AllDeFilter: the members are DataElement, and the
        // test applied to each is a DataElementFilter.
        private static final long serialVersionUID = 1;
    }

    // AndCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (ein nicht treffender Filter -> ausschließen)
    @XmlType(name = "AndCollDeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AndCollDeFilter extends MultipleCollFilter.AndCollFilter<DataElement, CollectionDeFilter> implements CollectionDeFilter {
        // The type argument limits the joined filters to CollectionDeFilter, so And and Or nodes
        // can nest each other and any other filter of this family.
        private static final long serialVersionUID = 1;
    }

    // OrCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (mindestens ein treffender Filter -> einschließen)
    @XmlType(name = "OrCollDeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class OrCollDeFilter extends MultipleCollFilter.OrCollFilter<DataElement, CollectionDeFilter> implements CollectionDeFilter {
        private static final long serialVersionUID = 1;
    }

    // CollectionSizeFilter
    // Größe der Collection ist (nicht leer, leer, ==, >, <, !=)
    @XmlType(name = "CollectionDeSizeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionDeSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<DataElement> implements CollectionDeFilter {
        // Size comparisons are inherited whole. This class only binds them to DataElement
        // collections and to this interface.
        private static final long serialVersionUID = 1;
    }

    // NullCollectionComparison
    // Collection ist gleich bzw. ungleich null
    @XmlType(name = "CollectionDeNullEq")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionDeNullEq extends CollectionFilter.NullCollectionComparison<DataElement> implements CollectionDeFilter {
        private static final long serialVersionUID = 1;

        // Carries no data, since @Null forbids a value. Both null classes share the same base, so
        // this property name eq, absent from CollectionDeNullNe, is what deduction can use to tell
        // the two apart.
        @Null
        public String eq;


        public CollectionDeNullEq() {
            // The flag true and the field name are the only differences from CollectionDeNullNe,
            // which passes false.
            super(true);
        }
    }

    @XmlType(name = "CollectionDeNullNe")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionDeNullNe extends CollectionFilter.NullCollectionComparison<DataElement> implements CollectionDeFilter {
        private static final long serialVersionUID = 1;

        // Mirrors eq above: it is always null and exists so deduction can tell this class from
        // CollectionDeNullEq.
        @Null
        public String ne;


        public CollectionDeNullNe() {
            // false goes to the same base constructor that CollectionDeNullEq calls with true.
            super(false);
        }
    }
}
