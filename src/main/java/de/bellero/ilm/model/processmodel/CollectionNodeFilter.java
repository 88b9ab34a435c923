/*
 * Defines the filters over collections of process nodes, as one nested class per filter kind, each
 * binding a generic base filter to Node. Jackson picks among the seven classes by deduction from
 * the JSON property names. The nested classes declare no methods apart from the null comparisons'
 * constructors, so any matching behaviour is inherited from the generic bases.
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
 * The XML and JSON subtype lists hold the same seven classes. A filter kind left out of one list
 * is unknown to that format.
 */
@XmlType(name = "CollectionNodeFilter")
@XmlSeeAlso({
        CollectionNodeFilter.AllNodeFilter.class,
        CollectionNodeFilter.ExistsNodeFilter.class,
        CollectionNodeFilter.AndCollNodeFilter.class,
        CollectionNodeFilter.OrCollNodeFilter.class,
        CollectionNodeFilter.CollectionNodeSizeFilter.class,
        CollectionNodeFilter.CollectionNodeNullEq.class,
        CollectionNodeFilter.CollectionNodeNullNe.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = CollectionNodeFilter.AllNodeFilter.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.ExistsNodeFilter.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.AndCollNodeFilter.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.OrCollNodeFilter.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.CollectionNodeSizeFilter.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.CollectionNodeNullEq.class),
        @JsonSubTypes.Type(value = CollectionNodeFilter.CollectionNodeNullNe.class)
})
@JsonDeserialize(using = CollectionNodeFilter.NullPreDeserialiser.class)
public interface CollectionNodeFilter extends CollectionFilter<Node> {

    // Acts as the interface's deserializer. When the JSON value is null, Jackson asks
    // getNullValue, so a null node-collection filter is read as a CollectionNodeNullEq rather than
    // a null reference.
    class NullPreDeserialiser extends Deserialisers.PlainNullCollectionPreDeserialiser<Node, CollectionNodeNullEq> {

        @Override
        public CollectionNodeNullEq getNullValue(DeserializationContext ctxt) {
            // Returns a new object on each call, so no filter instance is shared between
            // deserialised results.
            return new CollectionNodeNullEq();
        }
    }

    // AllFilter (für Collections)
    // selektiere alle Collections, die alle mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> einschließen)
    @XmlType(name = "AllNodeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AllNodeFilter extends ContainsFilter.AllFilter<Node, @Valid NodeFilter> implements CollectionNodeFilter {
        // The bare @JsonDeserialize on each nested class overrides the interface's deserializer.
        // The concrete class is then read by Jackson's default bean deserializer.
        private static final long serialVersionUID = 1;
    }

    // ExistsFilter (für Collections)
    // selektiere alle Collections, die mindestens ein Element enthalten, welche mit einem bestimmten Filter übereinstimmen
    // (keine gematchte Collection = leere Collection -> ausschließen, kein getroffenes Element)
    @XmlType(name = "ExistsNodeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class ExistsNodeFilter extends ContainsFilter.ExistsFilter<Node, @Valid NodeFilter> implements CollectionNodeFilter {
        // Differs from AllNodeFilter only by its base: the members are Node, and the per-element
        // test is a NodeFilter.
        private static final long serialVersionUID = 1;
    }

    // AndCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (ein nicht treffender Filter -> ausschließen)
    @XmlType(name = "AndCollNodeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class AndCollNodeFilter extends MultipleCollFilter.AndCollFilter<Node, CollectionNodeFilter> implements CollectionNodeFilter {
        // Joined filters must themselves be CollectionNodeFilter, so And and Or nodes can nest
        // inside each other.
        private static final long serialVersionUID = 1;
    }

    // OrCollFilter (für Collections)
    // verknüpft mehrere Collection Filter
    // (mindestens ein treffender Filter -> einschließen)
    @XmlType(name = "OrCollNodeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class OrCollNodeFilter extends MultipleCollFilter.OrCollFilter<Node, CollectionNodeFilter> implements CollectionNodeFilter {
        private static final long serialVersionUID = 1;
    }

    // CollectionSizeFilter
    // Größe der Collection ist (nicht leer, leer, ==, >, <, !=)
    @XmlType(name = "CollectionNodeSizeFilter")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionNodeSizeFilter extends CollectionAttributeFilter.CollectionSizeFilter<Node> implements CollectionNodeFilter {
        // All size comparison behaviour is inherited. This class only binds it to Node collections
        // and to this interface.
        private static final long serialVersionUID = 1;
    }

    // NullCollectionComparison
    // Collection ist gleich bzw. ungleich null
    @XmlType(name = "CollectionNodeNullEq")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionNodeNullEq extends CollectionFilter.NullCollectionComparison<Node> implements CollectionNodeFilter {
        private static final long serialVersionUID = 1;

        // Holds no data, since @Null forbids a value. Both null classes extend the same base, so
        // the property name eq, absent from CollectionNodeNullNe, is what deduction can use to
        // tell them apart.
        @Null
        public String eq;

        public CollectionNodeNullEq() {
            // Passes true; CollectionNodeNullNe passes false to the same base constructor.
            super(true);
        }
    }

    @XmlType(name = "CollectionNodeNullNe")
    @XmlSeeAlso({})
    @JsonSubTypes(value = {})
    @JsonDeserialize
    class CollectionNodeNullNe extends CollectionFilter.NullCollectionComparison<Node> implements CollectionNodeFilter {
        private static final long serialVersionUID = 1;

        // Always null; its name ne is what separates this class from CollectionNodeNullEq under
        // deduction.
        @Null
        public String ne;

        public CollectionNodeNullNe() {
            // false here against true in CollectionNodeNullEq is the only behavioural input the
            // two classes differ in.
            super(false);
        }
    }
}
