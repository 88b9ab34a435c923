/*
 * Describes a filter on worklist item states, following the same pattern as the other enum filters
 * here. An abstract comparison base has two concrete forms, one matching states listed under in
 * and one rejecting states listed under notIn. Jackson tells the forms apart by deduction. The
 * custom Deserialiser wraps a single state or a list of states into the in form. Operator and
 * values are exposed read-only through the AtomicAttributeFilter methods.
 */
package de.bellero.ilm.model.globals;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.bellero.adept2.model.globals.WorklistConstants;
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
 * Registering the base and both forms lets JAXB resolve subclasses of the interface and lets
 * Jackson's deduction choose among them without a type property.
 */
@XmlType(name = "WorklistItemStateFilter")
@XmlSeeAlso(value = {WorklistItemStateFilter.WorklistItemStateComparison.class,
        WorklistItemStateFilter.WorklistItemStateIn.class,
        WorklistItemStateFilter.WorklistItemStateNotIn.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(WorklistItemStateFilter.WorklistItemStateComparison.class),
        @JsonSubTypes.Type(WorklistItemStateFilter.WorklistItemStateIn.class),
        @JsonSubTypes.Type(WorklistItemStateFilter.WorklistItemStateNotIn.class)})
@JsonDeserialize(using = WorklistItemStateFilter.Deserialiser.class)
public interface WorklistItemStateFilter extends AtomicAttributeFilter<WorklistConstants.WorklistItemState> {

    static class Deserialiser
            extends Deserialisers.EnumComparisonDeserialiser<WorklistConstants.WorklistItemState, WorklistItemStateComparison> {

        public Deserialiser() {
            super(WorklistItemStateComparison.class, WorklistConstants.WorklistItemState.class);
        }

        @Override
        protected WorklistItemStateComparison createSingletonComparison(WorklistConstants.WorklistItemState v) {
            WorklistItemStateIn ret = new WorklistItemStateIn();
            // Guarded because List.of throws NullPointerException for a null element; a null state
            // becomes an in-comparison with a null list.
            ret.in = (v == null ? null : List.of(v));
            return ret;
        }

        @Override
        protected WorklistItemStateComparison createInCompFromEnumValues(List<WorklistConstants.WorklistItemState> enumValues) {
            WorklistItemStateIn in = new WorklistItemStateIn();
            if (enumValues != null) {
                // The defensive copy means the returned filter keeps its states even if the
                // caller's list is later cleared or changed.
                enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
            }
            in.in = enumValues;
            return in;
        }

    }

    // This plain JsonDeserialize overrides the inherited custom deserialiser, so binding to this
    // base or its subclasses falls back to default bean handling.
    @XmlType(name = "WorklistItemStateComparison")
    @XmlSeeAlso(value = {WorklistItemStateIn.class, WorklistItemStateNotIn.class})
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({@JsonSubTypes.Type(WorklistItemStateIn.class),
            @JsonSubTypes.Type(WorklistItemStateNotIn.class)})
    @JsonDeserialize
    abstract static class WorklistItemStateComparison implements WorklistItemStateFilter, Serializable,
            AtomicAttributeFilter.EnumComparison<WorklistConstants.WorklistItemState> {

        private static final long serialVersionUID = 1L;

        // Initialised from the runtime class, for example WorklistItemStateIn. It is present on
        // both forms, so it does not decide deduction.
        @Size(min = 1)
        public String subClass = getClass().getSimpleName();

    }

    @XmlType(name = "WorklistItemStateIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class WorklistItemStateIn extends WorklistItemStateComparison {

        private static final long serialVersionUID = 1L;

        // Non-null, non-empty and free of null entries when validated; JAXB treats the element as
        // required.
        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<WorklistConstants.@NotNull @Valid WorklistItemState> in;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.IN;
        }

        @Override
        public List<WorklistConstants.WorklistItemState> getValuesAbstract() {
            List<WorklistConstants.WorklistItemState> ret = null;
            if (in != null) {
                ret = Collections.unmodifiableList(in);
            }
            return ret;
        }

    }

    @XmlType(name = "WorklistItemStateNotIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class WorklistItemStateNotIn extends WorklistItemStateComparison {

        private static final long serialVersionUID = 1L;

        // The notIn constraints match those on in, so an empty or missing exclusion list fails
        // validation.
        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<WorklistConstants.@NotNull @Valid WorklistItemState> notIn;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.NOT_IN;
        }

        @Override
        public List<WorklistConstants.WorklistItemState> getValuesAbstract() {
            List<WorklistConstants.WorklistItemState> ret = null;
            if (notIn != null) {
                // Unmodifiable view of the live field; null when notIn was never set.
                ret = Collections.unmodifiableList(notIn);
            }
            return ret;
        }

    }

}
