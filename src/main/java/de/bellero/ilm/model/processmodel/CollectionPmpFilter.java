/*
 * Defines the filters over collections of process model parameters, as one nested class per filter
 * kind, each binding a generic base filter to ProcessModelParameter. Jackson chooses among the
 * seven classes by deduction from the property names found in the JSON. Apart from the null
 * comparisons' constructors the nested classes declare no methods, so any matching behaviour is
 * inherited from the generic bases.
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
 * The XmlSeeAlso and JsonSubTypes lists name the same seven classes in the same order. A new kind
 * has to be added to both, or one format will not know it.
 */
@XmlType(name = "CollectionPmpFilter")
@XmlSeeAlso({
        CollectionPmpFilter.AllPmpFilter.class,
        CollectionPmpFilter.ExistsPmpFilter.class,
        CollectionPmpFilter.AndCollPmpFilter.class,
        CollectionPmpFilter.OrCollPmpFilter.class,
        CollectionPmpFilter.CollectionPmpSizeFilter.class,
        CollectionPmpFilter.CollectionPmpNullEq.class,
        CollectionPmpFilter.CollectionPmpNullNe.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = CollectionPmpFilter.AllPmpFilter.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.ExistsPmpFilter.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.AndCollPmpFilter.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.OrCollPmpFilter.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.CollectionPmpSizeFilter.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.CollectionPmpNullEq.class),
        @JsonSubTypes.Type(value = CollectionPmpFilter.CollectionPmpNullNe.class)
})
@JsonDeserialize(using = CollectionPmpFilter.NullPreDeserialiser.class)
public interface CollectionPmpFilter extends CollectionFilter<ProcessModelParameter> {

    // Registered as the interface's deserializer. For a JSON null, Jackson calls getNullValue, so
    // the result is a CollectionPmpNullEq and never a null reference.
    class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<ProcessModelParameter, CollectionPmpNullEq> {

        @Override
        public CollectionPmpNullEq getNullValue(DeserializationContext ctxt) {
            // A new object per call, so no filter instance is shared between results.
            return new CollectionPmpNullEq();
        }
    }

    // AllFilter (für Collections)
    // selektiere alle Collections, die alle mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> einschließen)
    @XmlType(name = "AllPmpFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AllPmpFilter extends ContainsFilter.AllFilter<ProcessModelParameter, @Valid ProcessModelParameterFilter> implements CollectionPmpFilter {
        // The plain @JsonDeserialize on this and each sibling class overrides the interface's
        // custom deserializer. The concrete class is then read with Jackson's default bean
        // deserializer.
        private static final long serialVersionUID = 1;
    }

    // ExistsFilter (für Collections)
    // selektiere alle Collections, die mindestens ein Element enthalten, welche mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> ausschließen, kein getroffenes Element)
    @XmlType(name = "ExistsPmpFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class ExistsPmpFilter extends ContainsFilter.ExistsFilter<ProcessModelParameter, @Valid ProcessModelParameterFilter> implements CollectionPmpFilter {
        // Only the type arguments are fixed here: members are ProcessModelParameter, and each is
        // tested with a ProcessModelParameterFilter.
        private static final long serialVersionUID = 1;
    }

    // AndCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (ein nicht treffender Filter -> ausschließen)
    @XmlType(name = "AndCollPmpFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AndCollPmpFilter extends MultipleCollFilter.AndCollFilter<ProcessModelParameter, CollectionPmpFilter> implements CollectionPmpFilter {
        // The combined filters must be CollectionPmpFilter, so And and Or nodes can nest each
        // other and any sibling filter.
        private static final long serialVersionUID = 1;
    }

    // OrCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (mindestens ein treffender Filter -> einschließen)
    @XmlType(name = "OrCollPmpFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class OrCollPmpFilter extends MultipleCollFilter.OrCollFilter<ProcessModelParameter, CollectionPmpFilter> implements CollectionPmpFilter {
        private static final long serialVersionUID = 1;
    }

    // CollectionSizeFilter
    // Größe der Collection ist (nicht leer, leer, ==, >, <, !=)
    @XmlType(name = "CollectionPmpSizeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionPmpSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<ProcessModelParameter> implements CollectionPmpFilter {
        // Size comparisons are inherited unchanged. This class binds them to parameter collections
        // so both formats can resolve it as a CollectionPmpFilter.
        private static final long serialVersionUID = 1;
    }

    // NullCollectionComparison
    // Collection ist gleich bzw. ungleich null
    @XmlType(name = "CollectionPmpNullEq")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionPmpNullEq extends CollectionFilter.NullCollectionComparison<ProcessModelParameter> implements CollectionPmpFilter {
        private static final long serialVersionUID = 1;

        // Carries no data, as @Null forbids a value. Both null classes share one base, so the
        // property name eq, absent from CollectionPmpNullNe, is what deduction can use to tell the
        // two apart.
        @Null
        public String eq;

        public CollectionPmpNullEq() {
            // true is passed to the shared base; CollectionPmpNullNe passes false, and that flag
            // plus the field name are the only differences.
            super(true);
        }
    }

    @XmlType(name = "CollectionPmpNullNe")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionPmpNullNe extends CollectionFilter.NullCollectionComparison<ProcessModelParameter> implements CollectionPmpFilter {
        private static final long serialVersionUID = 1;

        // Mirrors eq: always null, kept so deduction can distinguish this class from
        // CollectionPmpNullEq.
        @Null
        public String ne;

        public CollectionPmpNullNe() {
            // Calls the same base constructor as CollectionPmpNullEq, but with false instead of
            // true.
            super(false);
        }
    }
}
