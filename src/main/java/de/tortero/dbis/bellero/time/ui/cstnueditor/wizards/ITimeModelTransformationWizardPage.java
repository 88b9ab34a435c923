package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * <p>
 * The interface for the wizard pages of the Advanced Transformation Wizard.
 * </p>
 * 
 */
public interface ITimeModelTransformationWizardPage extends IWizardPage
{

    /**
     * Writes this page's settings into the configuration the wizard shares among its pages.
     */
    void getConfiguration(Configuration configuration);

}
