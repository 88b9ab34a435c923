/*
 * Defines the node state filter in the same shape: an interface whose abstract comparison base has
 * an inclusive (in) form and an exclusive (notIn) form. Jackson deduces the form from the property
 * present. The interface-level Deserialiser maps a lone state or a list of states to the inclusive
 * form. Callers read the operator and values through the AtomicAttributeFilter methods each form
 * overrides.
 */
package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.Deserialisers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Both concrete forms and their base are registered for JAXB and for Jackson deduction, so a
 * payload holding in or notIn resolves to the matching class.
 */
@XmlType(name = "NodeStateFilter")
@XmlSeeAlso(value = {NodeStateFilter.NodeStateComparison.class, NodeStateFilter.NodeStateIn.class,
        NodeStateFilter.NodeStateNotIn.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(NodeStateFilter.NodeStateComparison.class),
        @JsonSubTypes.Type(NodeStateFilter.NodeStateIn.class),
        @JsonSubTypes.Type(NodeStateFilter.NodeStateNotIn.class)})
@JsonDeserialize(using = NodeStateFilter.Deserialiser.class)
public interface NodeStateFilter extends AtomicAttributeFilter<ProcessConstants.NodeState> {

    static class Deserialiser extends Deserialisers.EnumComparisonDeserialiser<ProcessConstants.NodeState, NodeStateComparison> {

        public Deserialiser() {
            super(NodeStateComparison.class, ProcessConstants.NodeState.class);
        }

        @Override
        protected NodeStateComparison createSingletonComparison(ProcessConstants.NodeState v) {
            NodeStateIn ret = new NodeStateIn();
            // A null state is kept as a null list, because List.of would throw on a null element.
            ret.in = (v == null ? null : List.of(v));
            return ret;
        }

        @Override
        protected NodeStateComparison createInCompFromEnumValues(List<ProcessConstants.NodeState> enumValues) {
            NodeStateIn in = new NodeStateIn();
            if (enumValues != null) {
                // Copying into a new ArrayList detaches the filter from the caller's list; the
                // wrapper then blocks mutation through the returned object.
                enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
            }
            in.in = enumValues;
            return in;
        }

    }

    // Resetting JsonDeserialize here stops the interface's custom deserialiser from being reused
    // when Jackson binds to this base or its subclasses.
    @XmlType(name = "NodeStateComparison")
    @XmlSeeAlso(value = {NodeStateIn.class, NodeStateNotIn.class})
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({@JsonSubTypes.Type(NodeStateIn.class),
            @JsonSubTypes.Type(NodeStateNotIn.class)})
    @JsonDeserialize
    abstract static class NodeStateComparison implements NodeStateFilter, Serializable,
            AtomicAttributeFilter.EnumComparison<ProcessConstants.NodeState> {

        private static final long serialVersionUID = 1L;

        // Holds the concrete class name, for example NodeStateNotIn. It carries a Size constraint
        // of at least one character.
        @Size(min = 1)
        public String subClass = getClass().getSimpleName();

    }

    @XmlType(name = "NodeStateIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class NodeStateIn extends NodeStateComparison {

        private static final long serialVersionUID = 1L;

        // Validation requires a list with at least one entry, each entry non-null and itself
        // validated, and JAXB marks the element as required.
        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<ProcessConstants.@NotNull @Valid NodeState> in;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.IN;
        }

        @Override
        public List<ProcessConstants.NodeState> getValuesAbstract() {
            List<ProcessConstants.NodeState> ret = null;
            if (in != null) {
                // Wraps the field itself without copying it, so the caller cannot modify the list,
                // while changes made through the field remain visible.
                ret = Collections.unmodifiableList(in);
            }
            return ret;
        }

    }

    @XmlType(name = "NodeStateNotIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class NodeStateNotIn extends NodeStateComparison {

        private static final long serialVersionUID = 1L;

        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<ProcessConstants.@NotNull @Valid NodeState> notIn;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.NOT_IN;
        }

        @Override
        public List<ProcessConstants.NodeState> getValuesAbstract() {
            List<ProcessConstants.NodeState> ret = null;
            if (notIn != null) {
                ret = Collections.unmodifiableList(notIn);
            }
            return ret;
        }

    }

}
