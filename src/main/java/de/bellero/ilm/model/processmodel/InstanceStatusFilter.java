package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.InstanceExecutionStatusFilter;
import de.bellero.ilm.model.globals.InstanceMigrationStatusFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A filter for instance status attributes in the ILM.
 * 
 */
@XmlType(name = "InstanceStatusFilter")
@XmlSeeAlso(
    {
        // JAXB needs the nested filter classes listed. Keep this list the same as the Jackson
        // subtypes below.
        InstanceStatusFilter.AndInstStatFilter.class,
        InstanceStatusFilter.OrInstStatFilter.class,
        InstanceStatusFilter.InstanceStatusSelection.class
    })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    {
        // Deduction picks the subtype by its property names, so InstanceStatusSelection's fields
        // must stay distinct from those of the And and Or filters.
        @JsonSubTypes.Type(InstanceStatusFilter.AndInstStatFilter.class),
        @JsonSubTypes.Type(InstanceStatusFilter.OrInstStatFilter.class),
        @JsonSubTypes.Type(InstanceStatusFilter.InstanceStatusSelection.class)
    })
public interface InstanceStatusFilter
    extends AtomicAttributeFilter<InstanceStatus>
{

    // Combines nested status filters with AND. Each one is validated in depth through the Valid
    // type argument.
    @XmlType(name = "AndInstStatFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class AndInstStatFilter
        extends MultipleFilter.AndFilter<InstanceStatus, @Valid InstanceStatusFilter>
        implements InstanceStatusFilter
    {

        // Kept fixed for serialization compatibility.
        private static final long serialVersionUID = 1L;

    }

    // Combines nested status filters with OR. Each one is validated in depth through the Valid
    // type argument.
    @XmlType(name = "OrInstStatFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class OrInstStatFilter
        extends MultipleFilter.OrFilter<InstanceStatus, @Valid InstanceStatusFilter>
        implements InstanceStatusFilter
    {

        // Kept fixed for serialization compatibility.
        private static final long serialVersionUID = 1L;

    }

    // Covers every InstanceStatus attribute except instId, so status entries cannot be selected by
    // instance ID here.
    @XmlType(name = "InstanceStatusSelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class InstanceStatusSelection
        implements InstanceStatusFilter, Serializable
    {

        // Kept fixed for serialization compatibility.
        private static final long serialVersionUID = 1L;

        /** Filter on the attribute of the same name */
        public InstanceMigrationStatusFilter migrationStatus;

        /** Filter on the attribute of the same name */
        public InstantFilter migrationStatusDate;

        /** Filter on the attribute of the same name */
        public StringFilter migrationStatusComment;

        /** Filter on the attribute of the same name */
        public InstanceExecutionStatusFilter executionStatus;

        /** Filter on the attribute of the same name */
        public InstantFilter executionStatusDate;

        /** Filter on the attribute of the same name */
        public StringFilter executionStatusComment;

    }

}
