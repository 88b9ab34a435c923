package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.processmodel.Template;

import java.util.Set;

/**
 * Template variant of the wizard data. Its usage is one of PossibleTemplateUsage, or no usage at
 * all, which noUsage reports.
 */
public interface LWPPnPWizardData extends EBPPnPWizardData {

	/**
	 * Returns the current {@link Template}.
	 */
	public Template getTemplate();
	
	/**
	 * Returns the current {@link PossibleTemplateUsage}.
	 */
	public PossibleTemplateUsage getTemplateUsage();
	
	/**
	 * Sets the {@link PossibleTemplateUsage} to the given value.
	 */
	public void setTemplateUsage(PossibleTemplateUsage usage);
	
	/**
	 * Returns all possible {@link PossibleTemplateUsage} values.
	 */
	public Set<PossibleTemplateUsage> getPossibleTemplateUsageValues();
	
	/**
	 * Returns <i>true</i> if the template is neither embedded, referenced or forked.
	 * 
	 * @return <i>true</i> if the template is neither embedded, referenced or forked.
	 */
	public boolean noUsage();
	
	/**
	 * Only readable here; VarParWizardData adds setVariableParallelism to change it.
	 */
	public boolean isVariableParallelism();
}
