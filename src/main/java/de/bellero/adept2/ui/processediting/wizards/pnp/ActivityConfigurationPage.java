/*
 * Wizard page that shows the activity configuration held in the wizard data in an editable
 * key/value table. A configuration description is attached to the table when one is given. The
 * controls are created only in createControl, so editTable is null until JFace calls that method.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.LoggerTools;

import java.text.Collator;
import java.util.logging.Logger;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ActivityConfigurationPage extends WizardPage
{
    
    public static final String PAGE_NAME = "activityConfiguration";
    
    protected ActivityPnPWizardData data;
    
    protected ConfigurationEditingTable editTable;
    
    /**
     * Per-instance logger obtained from LoggerTools in the constructor.
     */
    protected final Logger logger;
    
    private final ConfigurationDescription confDesc;
    
    public ActivityConfigurationPage(ActivityPnPWizardData _data,
	    ConfigurationDescription _confDesc)
    {
	super(PAGE_NAME, "Activity Configuration", null);
	logger = LoggerTools.getLogger(this);
	this.data = _data;
	this.confDesc = _confDesc;
	setDescription("Here you can edit the activity configuration.");
    }

    @Override
    public void createControl(Composite _parent)
    {
	Composite container = new Composite(_parent, SWT.NONE);
	// FillLayout makes the single table fill the whole page.
	container.setLayout(new FillLayout());
	
	// Collator.getInstance() gives locale-sensitive string comparison for the default locale.
	editTable = new ConfigurationEditingTable(container, "Key", "Value", true, true, Collator.getInstance());
	editTable.setConfiguration(data.getConfiguration());
	// The description is optional; with null the table gets no description.
	if (confDesc != null)
	{
	    editTable.setConfigurationDescription(confDesc);
	}
	
	// JFace requires setControl so that the wizard can show this page's container.
	setControl(container);
    }
}
