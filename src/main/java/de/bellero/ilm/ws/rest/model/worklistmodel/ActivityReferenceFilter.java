package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.ActivityReference;
import de.bellero.ilm.ws.rest.model.common.ExecutionControlPropertiesFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.EbpTypeFilter;
import de.bellero.ilm.ws.rest.util.CollectionUriFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

/**
 * Select a set of {@link ActivityReference}s based on filter criteria.
 *
 */
@Schema(oneOf = { ActivityReferenceFilter.AndActRefFilter.class, ActivityReferenceFilter.OrActRefFilter.class,
		ActivityReferenceFilter.ActivityReferenceSelection.class })
public interface ActivityReferenceFilter extends AtomicAttributeFilter<ActivityReference> {

	// Conjunction of nested filters. The array needs at least one element, and each element is
	// again an ActivityReferenceFilter, so And and Or can nest to any depth. The field is typed
	// Object, so the schema refs alone define the element type.
	public static class AndActRefFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "ActivityReferenceFilter"), schema = @Schema(ref = "ActivityReferenceFilter"))
		public Object and;
	}

	// Disjunction counterpart of AndActRefFilter, with the same at-least-one-element rule.
	public static class OrActRefFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "ActivityReferenceFilter"), schema = @Schema(ref = "ActivityReferenceFilter"))
		public Object or;
	}

	// Criteria shared by every activity reference. The subtype list names the more specific
	// selections, and each of them adds fields on top of these two.
	@JsonSubTypes({ @JsonSubTypes.Type(AfInstanceReferenceSelection.class),
			@JsonSubTypes.Type(GroupReferenceSelection.class) })
	public static class ActivityReferenceSelection {

		/**
		 * Compare with the type of the {@link ActivityReference} (e.g., USER).
		 */
		public ActivityReferenceTypeFilter refType;

		/**
		 * Compare based on the user attributes attached to the {@link UserActivityReference} (if any).
		 */
		public UserAttributesFilter userAttributes;
	}

	// Adds criteria on the process instance and its execution managers. AfEbpReferenceSelection
	// narrows further.
	@JsonSubTypes({ @JsonSubTypes.Type(AfEbpReferenceSelection.class) })
	public static class AfInstanceReferenceSelection extends ActivityReferenceSelection {

		private static final long serialVersionUID = 1L;

		public UuidFilter instanceId;

		public UuidFilter instanceLogId;

		public UuidFilter baseTemplateId;

		/**
		 * Returns the catUris of the {@link ExecutionManagerReference}.
		 *
		 * @see {@link ExecutionManagerReference#getCatUri()}
		 */
		@SuppressWarnings("rawtypes")
		public CollectionUriFilter executionManagerUris;
	}

	// Adds criteria on the execution point: node, node iteration, runtime managers and execution
	// control properties.
	@JsonSubTypes({ @JsonSubTypes.Type(AfActivityReferenceSelection.class) })
	public static class AfEbpReferenceSelection extends AfInstanceReferenceSelection {

		private static final long serialVersionUID = 1L;

		public EbpTypeFilter type;

		public IntegerFilter nodeId;

		public IntegerFilter nodeIteration;

		/**
		 * {@link Comparison} based on the respective value set in the {@link EbpReference}
		 * ({@link EbpReference#getRuntimeMgrId()}).
		 */
		@SuppressWarnings("rawtypes")
		public CollectionUriFilter runtimeManagerUris;

		/**
		 * {@link ExecutionControlProperties} related filters.
		 */
		public ExecutionControlPropertiesFilter execControlProps;

	}

	// Most specific activity selection. The empty subtype list makes it a leaf of the hierarchy.
	@JsonSubTypes({})
	public static class AfActivityReferenceSelection extends AfEbpReferenceSelection {

		private static final long serialVersionUID = 1L;

		/**
		 * Compare based on the value returned by {@link ActivityReference#getExecutableComponentName()}.
		 */
		public StringFilter executableComponentName;

		/**
		 * Returns the guiContextId of {@link ActivityReference}.
		 *
		 * @see {@link ActivityReference#getGuiContextId()}
		 */
		public StringFilter guiContextId;

		/**
		 * Returns the "supportViewOnly" flag.
		 *
		 * @see {@link ActivityReference#isSupportViewOnly()}
		 */
		public BooleanFilter supportsViewOnly;

	}

	// Selection for group references. It is a sibling of AfInstanceReferenceSelection, so none of
	// the instance or node fields apply here.
	@JsonSubTypes({})
	public static class GroupReferenceSelection extends ActivityReferenceSelection {

		private static final long serialVersionUID = 1L;

		/**
		 * Compare based on the group ID of the {@link GroupReference} (if any).
		 */
		public UuidFilter groupId;

		/**
		 * Compare based on the group name of the {@link GroupReference} (if any).
		 */
		public StringFilter groupName;

		/**
		 * Compare based on the group execution context of the {@link GroupReference} (if any).
		 */
		public StringFilter groupExecutionContext;
	}
}
