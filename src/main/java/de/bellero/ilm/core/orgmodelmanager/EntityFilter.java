/*
 * Models an entity filter as a tree. AND and OR nodes hold nested entity filters, and
 * EntitySelection leaves map attribute names to flat attribute selections. Transformation.fromIlm
 * walks this tree and turns it into an adept2 Filter: the AND and OR nodes become conjunction or
 * disjunction filters, and the leaves become attribute selections.
 */
package de.bellero.ilm.core.orgmodelmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.orgmodel.Entity;
import de.bellero.ilm.model.orgmodel.FlatAttributeSelection;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson DEDUCTION picks the concrete subtype from the set of properties present in the JSON,
 * with no type field. The three listed subtypes must therefore stay distinguishable by their
 * fields, and any new subtype must be added here and to XmlSeeAlso so that JSON and JAXB both know
 * it.
 */
@XmlType(name = "EntityFilter")
@XmlSeeAlso(value = { EntityFilter.AndEntFilter.class, EntityFilter.OrEntFilter.class, EntityFilter.EntitySelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(value = { @JsonSubTypes.Type(EntityFilter.AndEntFilter.class), @JsonSubTypes.Type(EntityFilter.OrEntFilter.class),
        @JsonSubTypes.Type(EntityFilter.EntitySelection.class) })
public interface EntityFilter
    extends
    AtomicAttributeFilter<Entity>
{

    /**
     * {@link MultipleFilter.AndFilter} of entity filters.
     */
    @XmlType(name = "AndEntFilter")
    @XmlSeeAlso(value = {})
    @JsonSubTypes(value = {

    })
    public static class AndEntFilter
        extends
        MultipleFilter.AndFilter<Entity, @Valid EntityFilter>
        implements
        EntityFilter
    {

        private static final long serialVersionUID = 1L;
    }

    /**
     * {@link MultipleFilter.OrFilter} of entity filters.
     */
    @XmlType(name = "OrEntFilter")
    @XmlSeeAlso(value = {})
    @JsonSubTypes(value = {

    })
    public static class OrEntFilter
        extends
        MultipleFilter.OrFilter<Entity, @Valid EntityFilter>
        implements
        EntityFilter
    {

        private static final long serialVersionUID = 1L;
    }

    /**
     * Selection of entities by attribute name and attribute selection.
     */
    @XmlType(name = "EntitySelection")
    @XmlSeeAlso(value = {})
    @JsonSubTypes(value = {

    })
    public static class EntitySelection
        implements
        EntityFilter,
        Serializable
    {

        private static final long serialVersionUID = 1L;
        // The map must have at least one entry, with non-blank keys and validated values.
        // Transformation uses each key as the attribute name in Filter.addSelection, and the value
        // supplies the operator and the compared value.
        @NotEmpty
        public Map<@NotBlank String, @Valid FlatAttributeSelection<?, ?>> sel;
    }
}
