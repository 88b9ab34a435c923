/*
 * Describes a business process run in parallel, pairing a lightweight process with the input
 * parameters that carry one value per run.
 */
package de.bellero.adept2.model.processmodel;

import java.util.Set;

/**
 * Executes a subprocess several times in parallel, once for each index of the indexed input parameters.
 */
public interface VariableParallelismEBP extends ExecutableBusinessProcess {

	LightWeightProcess getLightWeightProcess();

	/**
	 * @return the input parameters that hold one value per parallel execution
	 */
	Set<ProcessModelParameter> getIndexedInputParameters();
}
