package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.util.LoggerTools;

import java.text.Collator;
import java.util.Locale;
import java.util.logging.Logger;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A generic wizard page which allows editing of the activity configuration of an activity type.
 */
public class GenericActivityConfigurationPage extends WizardPage
{
    /**
     * Page name passed to the WizardPage constructor.
     */
    public static final String PAGE_NAME = "activityConfiguration";
    
    /** The data object from the wizard. */
    protected ActivityPnPWizardData data;

    /** The table displaying the configuration settings. */
    protected ConfigurationEditingTable editTable;

    /** Logger for this instance. */
    protected final Logger logger;
    
    /** The Collator for the configuration editing table. */
    protected final Collator collator;
    
    /** The ConfigurationDescription to check the configuration against */
    private final ConfigurationDescription confDesc; 

    /**
     * Creates a new {@link GenericActivityConfigurationPage}.
     * 
     * @param data
     *            Holding the configuration to display and edit.
     * @param locale
     *            The locale to create the collator for the configuration editing table.
     */
    public GenericActivityConfigurationPage(ActivityPnPWizardData data,
            ConfigurationDescription confDesc, Locale locale)
    {
        // Builds the collator from the locale, so table sorting follows that locale's rules.
        this(data, confDesc, Collator.getInstance(locale));
    }
    
    /**
     * Creates a new {@link GenericActivityConfigurationPage}.
     * 
     * @param data
     *            Holding the configuration to display and edit.
     * @param collator
     *            The Collator for the configuration editing table.
     */
    public GenericActivityConfigurationPage(ActivityPnPWizardData data,
            ConfigurationDescription confDesc, Collator collator)
    {
        // Title "Activity Configuration", no title image.
        super(PAGE_NAME, "Activity Configuration", null);
        this.logger = LoggerTools.getLogger(this);

        this.data = data;
        this.confDesc = confDesc;
        this.collator = collator;
        
        setDescription("Here you can edit the activity configuration.");
    }

    /**
     * Set by the container's SWT.Activate and SWT.Deactivate events and read by the change
     * listener in createControl.
     */
    protected boolean active = false;
    
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        container.addListener(SWT.Activate, new Listener() {
            public void handleEvent(Event event) {
                active = true; // ignore configuration changes from the data while active
            }
        });
        container.addListener(SWT.Deactivate, new Listener() {
            public void handleEvent(Event event) {
                active = false;
            }
        });
        container.setLayout(new FillLayout());
        
        editTable = new ConfigurationEditingTable(container, "Key", "Value", true, true, collator);
      
        // The configuration is loaded before the optional description is set.
        editTable.setConfiguration(data.getConfiguration());
        // A null description leaves the table without one.
        if (confDesc != null)
        {
        	editTable.setConfigurationDescription(confDesc);
        }
        
        setControl(container);

        // Reloads the table from the data only while the page is inactive, so changes coming from
        // the data do not overwrite edits in progress.
        data.addChangeListener(new PnPWizardChangeListener()
        {
            @Override
            public void changeNotify(PnPWizardChangeType type, Object affectedObject)
            {
                if (type == PnPWizardChangeType.CONFIGURATION_CHANGED && !active)
                {
                    editTable.setConfiguration(data.getConfiguration());
                }
            }
        });
    }
}
