/*
 * Declares the JSON shapes of a filter on an EbpInstanceReference, as documented through OpenAPI
 * and checked by bean validation. A value is an and/or list that recurses into this schema, an
 * attribute selection, or an eq/ne comparison with null. The selection covers the instance, log
 * and template UUIDs, node id and iteration, the process type and two URI collections.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.globals.EbpTypeFilter;
import de.bellero.ilm.ws.rest.util.CollectionUriFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Null;

/**
 * EbpInstanceReferenceFilter encapsulates all attributes for a filter expression regarding a
 * {@link EbpInstanceReference}.
 */
@Schema(oneOf =
{
		EbpInstanceReferenceFilter.AndEirFilter.class,
		EbpInstanceReferenceFilter.OrEirFilter.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceSelection.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceNullEq.class,
		EbpInstanceReferenceFilter.EbpInstanceReferenceNullNe.class
} )
public interface EbpInstanceReferenceFilter extends AtomicAttributeFilter< EbpInstanceReference >
{

	static class AndEirFilter
	{
		/**
		 * Typed Object, so only ArraySchema documents it. It must be a list of one or more
		 * EbpInstanceReferenceFilter values, and the ref string has to stay equal to the interface
		 * name.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "EbpInstanceReferenceFilter" ), items = @Schema( ref = "EbpInstanceReferenceFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrEirFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "EbpInstanceReferenceFilter" ), items = @Schema( ref = "EbpInstanceReferenceFilter" ), minItems = 1 )
		public Object or;
	}

	// No field carries a constraint, so a selection may name any combination of attributes. The
	// two manager URI fields take collection filters rather than single-value filters.
	public static class EbpInstanceReferenceSelection
	{
		public EbpTypeFilter type;
		public UuidFilter instanceId;
		public UuidFilter instanceLogId;
		public UuidFilter baseTemplateId;
		public IntegerFilter nodeId;
		public IntegerFilter nodeIteration;
		public CollectionUriFilter executionManagerUris;
		public CollectionUriFilter runtimeManagerUris;
	}

	public static class EbpInstanceReferenceNullEq
	{
		@Null
		public String eq;
	}

	public static class EbpInstanceReferenceNullNe
	{
		@Null
		public String ne;
	}

}
