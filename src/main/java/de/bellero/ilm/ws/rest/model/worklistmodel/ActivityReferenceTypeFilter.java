/*
 * Describes the JSON shapes an activity-reference-type filter may take: a single type, an array,
 * an in or notIn list, or an eq/ne test with a null value. Each nested class is a one-field shape
 * whose limits are set by Bean Validation.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.worklistmodel.ActivityReferenceType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

/**
 * Compare with a set of {@link ActivityReferenceType}.
 *
 */
@Schema(oneOf = { ActivityReferenceType.class, ActivityReferenceType[].class,
		ActivityReferenceTypeFilter.ActivityReferenceTypeIn.class,
		ActivityReferenceTypeFilter.ActivityReferenceTypeNotIn.class,
		ActivityReferenceTypeFilter.ActivityReferenceTypeNullEq.class,
		ActivityReferenceTypeFilter.ActivityReferenceTypeNullNe.class })
public interface ActivityReferenceTypeFilter extends AtomicAttributeFilter<ActivityReferenceType> {

	public static class ActivityReferenceTypeIn {
		/**
		 * An empty list is rejected, and no element may be null.
		 */
		@NotEmpty
		public List<@NotNull ActivityReferenceType> in;
	}

	public static class ActivityReferenceTypeNotIn {

		@NotEmpty
		public List<@NotNull ActivityReferenceType> notIn;

	}

	public static class ActivityReferenceTypeNullEq {

		@Null
		public String eq;

	}

	public static class ActivityReferenceTypeNullNe {

		@Null
		public String ne;

	}
}
