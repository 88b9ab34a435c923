/*
 * Request body pairing an execution history filter with preferred locales.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class ExecutionHistoryFilterWithLocales implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	@Schema(implementation = ExecutionHistoryFilter.class)
	public de.bellero.ilm.core.logmanager.logs.ExecutionHistoryFilter filter;
	public List<@NotBlank String> preferredLocales;
}
