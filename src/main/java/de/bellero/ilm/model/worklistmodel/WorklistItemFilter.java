/*
 * Defines the polymorphic filter over worklist items that is read and written through both JAXB
 * and Jackson. The filter can be an AND or OR combination of nested filters, a field-by-field
 * selection, or one of the predefined enum selections. Jackson writes no type id and deduces the
 * subtype from the properties present. A custom resolver builder supplies a deserialiser that also
 * accepts the enum constants, and every subtype must be registered in both the JAXB and Jackson
 * lists on the interface.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.model.common.UserAttributesFilter;
import de.bellero.ilm.model.execution.EnquiryFilter;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.Deserialisers;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.model.globals.WorklistItemStateFilter;
import de.bellero.ilm.util.UuidFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.Collection;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A new subtype must be added to both the XmlSeeAlso list and the JsonSubTypes list below;
 * otherwise JAXB cannot bind it, or Jackson deduction never considers it.
 */
@XmlType(name = "WorklistItemFilter")
@XmlSeeAlso({ WorklistItemFilter.AndWiFilter.class, WorklistItemFilter.OrWiFilter.class,
        WorklistItemFilter.WorklistItemSelection.class, WorklistItemFilter.PredefinedWorklistItemSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(WorklistItemFilter.TypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(WorklistItemFilter.AndWiFilter.class),
        @JsonSubTypes.Type(WorklistItemFilter.OrWiFilter.class),
        @JsonSubTypes.Type(WorklistItemFilter.WorklistItemSelection.class),
        @JsonSubTypes.Type(WorklistItemFilter.PredefinedWorklistItemSelection.class) })
public interface WorklistItemFilter extends AtomicAttributeFilter<WorklistItem> {

    // Combines nested worklist item filters through the AND logic of MultipleFilter.AndFilter, and
    // each nested element is cascaded to bean validation via @Valid.
    @XmlType(name = "AndWiFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class AndWiFilter extends MultipleFilter.AndFilter<WorklistItem, @Valid WorklistItemFilter>
            implements WorklistItemFilter
    {
        private static final long serialVersionUID = 1L;
    }

    // The OR counterpart of AndWiFilter, taking its combining logic from MultipleFilter.OrFilter
    // over nested filters that are also validated through @Valid.
    @XmlType(name = "OrWiFilter")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class OrWiFilter extends MultipleFilter.OrFilter<WorklistItem, @Valid WorklistItemFilter>
            implements WorklistItemFilter
    {
        private static final long serialVersionUID = 1L;
    }

    // Holds one optional filter per worklist item attribute, and the type parameter lets a
    // subclass target a subtype of WorklistItem.
    @XmlType(name = "AbstractWorklistItemSelection")
    public static abstract class AbstractWorklistItemSelection<T extends WorklistItem>
            implements AtomicAttributeFilter<T>, Serializable
    {

        private static final long serialVersionUID = 1L;

        public UuidFilter                id;
        public StringFilter              title;
        public StringFilter              desc;
        public StringFilter              processType;
        public StringFilter              processTemplateVersion;
        public StringFilter              processTemplateName;
        public StringFilter              processInstanceName;
        public ActivityReferenceFilter   actRef;
        public UuidFilter                iconId;
        public UuidFilter                groupId;
        public WorklistItemStateFilter   state;
        public IntegerFilter             priority;
        public LongFilter                complexity;
        public InstantFilter             activationDate;
        public InstantFilter             assignmentDate;
        public InstantFilter             escalationDate;
        public InstantFilter             dueDate;
        public QualifiedAgentFilter      assignedAgent;
        public IntegerFilter             currentEscalationLevel;
        public DelegationFilter          currentDelegation;
        public EnquiryFilter             currentEnquiry;
        public EnquiryFilter             repliedEnquiry;
        public IntegerFilter             currentDelegationLevel;
        public UserAttributesFilter      userAttributes;
    }

    // Fixes the type parameter to WorklistItem so the selection matches
    // AtomicAttributeFilter<WorklistItem>, which WorklistItemFilter extends.
    @XmlType(name = "WorklistItemSelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static class WorklistItemSelection extends AbstractWorklistItemSelection<WorklistItem>
            implements WorklistItemFilter
    {
        private static final long serialVersionUID = 1L;
    }

    // Implements the filter interface directly, so each constant is itself a complete filter
    // value.
    @XmlType(name = "PredefinedWorklistItemSelection")
    @XmlSeeAlso({})
    @JsonSubTypes({})
    public static enum PredefinedWorklistItemSelection
            implements WorklistItemFilter
    {
        NO_TL,
        TL_ONLY

    }

    // Named by @JsonTypeResolver on the interface, and swaps in WorklistItemTypeDeserialiser where
    // the inherited builder would create its deducing deserialiser.
    static class TypeResolverBuilder extends MostCommonTypeResolverBuilder
    {
        @Override
        protected TypeDeserializer createDeducingDeserialiser(DeserializationConfig config, JavaType baseType,
                Collection<NamedType> subtypes, TypeIdResolver idRes, JavaType defaultImpl)
        {
            // The constructor takes its arguments in a different order from this method, with
            // config and subtypes moved after defaultImpl.
            return new WorklistItemTypeDeserialiser(baseType, idRes, defaultImpl, config, subtypes);
        }
    }

    /**
     * Deserialises work list item filters, including the predefined selections
     * given as enum values.
     */
    static class WorklistItemTypeDeserialiser
            extends
            Deserialisers.EnumValueTypeDeserialiser<WorklistItem, WorklistItemFilter, PredefinedWorklistItemSelection, WorklistItemTypeDeserialiser>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Hands PredefinedWorklistItemSelection.class to the base class, which identifies the enum
         * whose constants may appear in place of a filter object.
         */
        public WorklistItemTypeDeserialiser(JavaType bt, TypeIdResolver idRes, JavaType defaultImpl,
                DeserializationConfig config, Collection<NamedType> subtypes)
        {
            super(bt, idRes, defaultImpl, config, subtypes, PredefinedWorklistItemSelection.class);
        }

        /**
         * Builds a copy of src bound to the given property, keeping the enum class and subtype
         * data that src already holds.
         */
        public WorklistItemTypeDeserialiser(WorklistItemTypeDeserialiser src, BeanProperty property)
        {
            super(src, property);
        }

        @Override
        protected WorklistItemFilter convertEnum(PredefinedWorklistItemSelection enumValue)
        {
            // The constant is returned unchanged, because the enum already implements
            // WorklistItemFilter.
            return enumValue;
        }
    }
}
