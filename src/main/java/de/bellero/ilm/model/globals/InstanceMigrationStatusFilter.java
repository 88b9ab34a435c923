/*
 * Models a filter on instance migration status values as an interface with two concrete forms
 * under one abstract comparison base: one form keeps the listed values (in) and the other excludes
 * them (notIn). Jackson picks the form by deduction from which of those properties is present. The
 * Deserialiser's overrides turn a single value or a list of values into an in-comparison. Each
 * form reports its operator and an unmodifiable view of its values through the
 * AtomicAttributeFilter contract.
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
 * Names the base and both forms so JAXB can bind their schema types when only the interface is
 * referenced. Under DEDUCTION, Jackson writes no type id property and chooses the subtype from the
 * fields actually present.
 */
@XmlType(name = "InstanceMigrationStatusFilter")
@XmlSeeAlso(value = {InstanceMigrationStatusFilter.InstanceMigrationStatusComparison.class, InstanceMigrationStatusFilter.InstanceMigrationStatusIn.class,
        InstanceMigrationStatusFilter.InstanceMigrationStatusNotIn.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(InstanceMigrationStatusFilter.InstanceMigrationStatusComparison.class),
        @JsonSubTypes.Type(InstanceMigrationStatusFilter.InstanceMigrationStatusIn.class),
        @JsonSubTypes.Type(InstanceMigrationStatusFilter.InstanceMigrationStatusNotIn.class)})
@JsonDeserialize(using = InstanceMigrationStatusFilter.Deserialiser.class)
public interface InstanceMigrationStatusFilter extends AtomicAttributeFilter<ProcessConstants.InstanceMigrationStatus> {

    // Supplies the in-comparison built from one enum value or from a value list, while the
    // inherited EnumComparisonDeserialiser handles the surrounding parsing.
    static class Deserialiser
            extends Deserialisers.EnumComparisonDeserialiser<ProcessConstants.InstanceMigrationStatus, InstanceMigrationStatusComparison> {

        public Deserialiser() {
            super(InstanceMigrationStatusComparison.class, ProcessConstants.InstanceMigrationStatus.class);
        }

        @Override
        protected InstanceMigrationStatusComparison
                createSingletonComparison(ProcessConstants.InstanceMigrationStatus v) {
            InstanceMigrationStatusIn ret = new InstanceMigrationStatusIn();
            // List.of rejects null elements, so a null value yields a comparison whose list is
            // null instead of throwing NullPointerException. Such an object then fails the NotNull
            // check on in when validated.
            ret.in = (v == null ? null : List.of(v));
            return ret;
        }

        @Override
        protected InstanceMigrationStatusComparison
                createInCompFromEnumValues(List<ProcessConstants.InstanceMigrationStatus> enumValues) {
            InstanceMigrationStatusIn in = new InstanceMigrationStatusIn();
            if (enumValues != null) {
                // Copies the caller's list before wrapping it, so later changes to that list
                // cannot alter the filter; a null list passes through unchanged.
                enumValues = Collections.unmodifiableList(new ArrayList<>(enumValues));
            }
            in.in = enumValues;
            return in;
        }

    }

    // The empty JsonDeserialize replaces the custom deserialiser inherited from the interface.
    // Binding directly to this base or its subclasses therefore uses Jackson's default bean
    // deserialisation, deducing In or NotIn.
    @XmlType(name = "InstanceMigrationStatusComparison")
    @XmlSeeAlso(value = {InstanceMigrationStatusIn.class, InstanceMigrationStatusNotIn.class})
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({@JsonSubTypes.Type(InstanceMigrationStatusIn.class),
            @JsonSubTypes.Type(InstanceMigrationStatusNotIn.class)})
    @JsonDeserialize
    abstract static class InstanceMigrationStatusComparison implements InstanceMigrationStatusFilter,
            Serializable, AtomicAttributeFilter.EnumComparison<ProcessConstants.InstanceMigrationStatus> {

        private static final long serialVersionUID = 1L;

        // Set on each new instance to the runtime simple class name, for example
        // InstanceMigrationStatusIn. Both subclasses carry it, so deduction separates them only by
        // in versus notIn.
        @Size(min = 1)
        public String subClass = getClass().getSimpleName();

    }

    @XmlType(name = "InstanceMigrationStatusIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class InstanceMigrationStatusIn extends InstanceMigrationStatusComparison {

        private static final long serialVersionUID = 1L;

        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<ProcessConstants.@NotNull @Valid InstanceMigrationStatus> in;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.IN;
        }

        @Override
        public List<ProcessConstants.InstanceMigrationStatus> getValuesAbstract() {
            List<ProcessConstants.InstanceMigrationStatus> ret = null;
            if (in != null) {
                // A read-only view rather than a copy: later edits to the in list still show
                // through, and an unset list yields null.
                ret = Collections.unmodifiableList(in);
            }
            return ret;
        }

    }

    @XmlType(name = "InstanceMigrationStatusNotIn")
    @XmlSeeAlso(value = {})
    @JsonSubTypes({})
    static class InstanceMigrationStatusNotIn extends InstanceMigrationStatusComparison {

        private static final long serialVersionUID = 1L;

        @NotNull
        @XmlElement(required = true)
        @Size(min = 1)
        public List<ProcessConstants.@NotNull @Valid InstanceMigrationStatus> notIn;

        @Override
        public ComparisonOperator.Collection getOperatorAbstract() {
            return ComparisonOperator.Collection.NOT_IN;
        }

        @Override
        public List<ProcessConstants.InstanceMigrationStatus> getValuesAbstract() {
            List<ProcessConstants.InstanceMigrationStatus> ret = null;
            if (notIn != null) {
                ret = Collections.unmodifiableList(notIn);
            }
            return ret;
        }

    }

}
