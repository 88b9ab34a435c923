/*
 * Describes the shapes of a filter over a collection of Delegation entries. all or exists applies
 * a DelegationFilter to the elements, and/or combines nested collection filters, size tests the
 * element count, and eq/ne with null test for absence.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.worklistmodel.Delegation;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

@Schema(oneOf = { CollectionDelFilter.AllDelFilter.class, CollectionDelFilter.ExistsDelFilter.class,
		CollectionDelFilter.AndCollDelFilter.class, CollectionDelFilter.OrCollDelFilter.class,
		CollectionDelFilter.CollectionDelSizeFilter.class, CollectionDelFilter.CollectionDelNullEq.class,
		CollectionDelFilter.CollectionDelNullNe.class })
public interface CollectionDelFilter extends CollectionFilter<Delegation> {

	public static class AllDelFilter {
		@NotEmpty
		public DelegationFilter all;
	}

	public static class ExistsDelFilter {
		@NotEmpty
		public DelegationFilter exists;
	}

	public static class AndCollDelFilter {
		/**
		 * The ref points back to CollectionDelFilter, so filters nest recursively, and minItems 1
		 * forbids an empty list.
		 */
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "CollectionDelFilter"), schema = @Schema(ref = "CollectionDelFilter"))
		public Object and;
	}

	public static class OrCollDelFilter {
		@NotEmpty
		@ArraySchema(minItems = 1, items = @Schema(ref = "CollectionDelFilter"), schema = @Schema(ref = "CollectionDelFilter"))
		public Object or;
	}

	public static class CollectionDelSizeFilter {

		@NotNull
		public IntegerFilter size; // IS NOT NULL

	}

	public static class CollectionDelNullEq {
		@Null
		public String eq;
	}

	public static class CollectionDelNullNe {
		@Null
		public String ne;
	}
}
