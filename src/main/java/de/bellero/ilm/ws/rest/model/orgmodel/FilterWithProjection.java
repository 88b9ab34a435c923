/*
 * Request body that pairs a required, validated entity filter with an optional list of attribute
 * names to return.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class FilterWithProjection implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The field holds the core filter type, while the schema documents it with the REST
	 * EntityFilter shapes.
	 */
	@NotNull
	@Valid
	@Schema(implementation = EntityFilter.class)
	public de.bellero.ilm.core.orgmodelmanager.EntityFilter filter;
	
	public List<@NotBlank String> attributeNames;

}
