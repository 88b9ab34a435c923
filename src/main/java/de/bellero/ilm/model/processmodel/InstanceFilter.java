package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A filter for instance attributes in the ILM.
 * 
 */
@XmlType(name = "InstanceFilter")
@XmlSeeAlso(
    {
        // JAXB needs the nested filter classes listed to bind the interface. Keep this list the
        // same as the Jackson subtypes below.
        InstanceFilter.AndInstFilter.class,
        InstanceFilter.OrInstFilter.class,
        InstanceFilter.InstanceSelection.class
    })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
    {
        // Deduction tells the three filters apart only by their property names.
        // InstanceSelection's field set must therefore stay different from those of the And and Or
        // filters.
        @JsonSubTypes.Type(InstanceFilter.AndInstFilter.class),
        @JsonSubTypes.Type(InstanceFilter.OrInstFilter.class),
        @JsonSubTypes.Type(InstanceFilter.InstanceSelection.class)
    })
public interface InstanceFilter
    extends AtomicAttributeFilter<Instance>
{

    // Combines nested InstanceFilters with AND. The Valid type argument makes the validator
    // descend into each nested filter.
    @XmlType(name = "AndInstFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class AndInstFilter
        extends MultipleFilter.AndFilter<Instance, @Valid InstanceFilter>
        implements InstanceFilter
    {

        // Kept fixed for serialization compatibility of stored or transferred filters.
        private static final long serialVersionUID = 1L;

    }

    // Combines nested InstanceFilters with OR. Nested filters are validated in depth through the
    // Valid type argument.
    @XmlType(name = "OrInstFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class OrInstFilter
        extends MultipleFilter.OrFilter<Instance, @Valid InstanceFilter>
        implements InstanceFilter
    {

        // Kept fixed for serialization compatibility.
        private static final long serialVersionUID = 1L;

    }

    // The field names mostly match the Instance attributes, but template and nodes filter
    // Instance's templ and nodeData. There is no filter here for locName, templId or status.
    @XmlType(name = "InstanceSelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class InstanceSelection
        implements InstanceFilter, Serializable
    {

        // Kept fixed for serialization compatibility of the selection.
        private static final long serialVersionUID = 1L;

        /** Filter on the attribute of the same name */
        public UuidFilter id;

        /** Filter on the attribute of the same name */
        public UuidFilter logId;

        /** Filter on the attribute of the same name */
        public StringFilter name;

        /** Filter on the attribute of the same name */
        public BooleanFilter modified;

        /** Filter on the attribute of the same name */
        public BooleanFilter structurallyModified;

        /** Filter on the attribute of the same name */
        public UuidFilter baseTemplId;

        /** Filter on the attribute of the same name */
        public TemplateFilter template;

        /** Filter on the attribute of the same name */
        public QualifiedAgentFilter supervisor;

        /** Filter on the attribute of the same name */
        public QualifiedAgentFilter initiator;

        /** Filter on the attribute of the same name */
        public LongFilter creationTime;

        /** Filter on the attribute of the same name */
        public NodeStatesFilter nodes;

        /** Filter on the attribute of the same name */
        public EbpInstanceReferenceFilter parentRef;

        /** Filter on the attribute of the same name */
        public UserAttributesFilter userAttributes;

    }

}
