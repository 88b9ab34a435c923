/*
 * Adds variable-parallelism editing to the template wizard data: a flag setter and three parameter
 * sets (indexed input, input and output), each readable and replaceable as a whole. Parameters are
 * looked up by name to read or set their UDT names, and both UDT setters return a
 * ProcessModelParameter. changeToIndexed and changeToNonIndexed switch a parameter between indexed
 * and non-indexed form.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Set;

public interface VarParWizardData extends LWPPnPWizardData {

	public void setVariableParallelism(boolean vp);

	public Set<ProcessModelParameter> getIndexedInputParameters();

	public String getUdtNameOfIndexedInputParameter(String parameterName);

	public void changeToIndexed(String parameterName, String indexedUdtName);

	public void changeToNonIndexed(ProcessModelParameter indexed);

	public Set<ProcessModelParameter> getInputParameters();

	public Set<ProcessModelParameter> getOutputParameters();

	public String getUdtNameOfOutputParameter(String parameterName);

	public void setIndexedInputParameters(Set<ProcessModelParameter> indexedParameters);

	public ProcessModelParameter setUdtNameOfInputParameter(String parameterName, String udtName);

	public void setInputParameters(Set<ProcessModelParameter> inputParameters);

	public void setOutputParameters(Set<ProcessModelParameter> outputParameters);

	public ProcessModelParameter setUdtNameOfOutputParameter(String parameterName, String udtName);

}
