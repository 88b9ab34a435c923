/*
 * Second wizard page that shows two unchecked checkboxes and copies their states into the shared
 * transformation Configuration as boolean properties. The wizard calls getConfiguration after the
 * main page has written its values. The "No instance start event" box is stored under the key
 * TCNTransformation.NoDistinctTimeBaseEvent.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * <p>
 * The wizard page in the advanced mode of the Transformation Wizard.
 * </p>
 * 
 */
public class AdvancedTransformationAdvancedWizardPage extends WizardPage implements ITimeModelTransformationWizardPage
{
    private Button btnNoInstanceCreation;
    private Button btnNoInstanceStart;

    /**
     * Create the wizard page.
     */
    protected AdvancedTransformationAdvancedWizardPage()
    {
        super("AdvancedSettings");
        setDescription("Advanced Settings");
        setTitle("Time Model");
    }

    /**
     * Create contents of the wizard page.
     * 
     * @param parent
     */
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);

        setControl(container);
        container.setLayout(new GridLayout(1, false));
        
        btnNoInstanceCreation = new Button(container, SWT.CHECK);
        btnNoInstanceCreation.setText("No instance creation event");
        
        btnNoInstanceStart = new Button(container, SWT.CHECK);
        btnNoInstanceStart.setText("No instance start event");

        // Both boxes are optional and start unchecked, so the page is complete as soon as it is
        // built.
        setPageComplete(true);
    }

    @Override
    public void getConfiguration(Configuration configuration)
    {
        // addProperty appends rather than replaces, so a repeated key would become a list. The
        // wizard builds a fresh BaseConfiguration on each Finish, so each key is added once.
        configuration.addProperty("TCNTransformation.NoInstanceCreationEvent", btnNoInstanceCreation.getSelection());
        configuration.addProperty("TCNTransformation.NoDistinctTimeBaseEvent", btnNoInstanceStart.getSelection());
    }
}
