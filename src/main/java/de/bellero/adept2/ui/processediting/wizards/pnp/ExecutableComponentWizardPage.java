package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A page in a wizard of type {@link ExecutableComponentWizard}.
 * 
 */
public abstract class ExecutableComponentWizardPage extends ExtendedWizardPage implements PnPWizardChangeListener
{
    /** The ecWizard which holds this page. */
    private ExecutableComponentWizard ecWizard;
    
    /**
     * @see ExtendedWizardPage#ExtendedWizardPage(String)
     */
    public ExecutableComponentWizardPage(ExecutableComponentWizard ecWizard, String pageName)
    {
        super(pageName);
        
        // Checked after super(), because super() must be the first statement.
        ArgChecks.notNull(ecWizard, "ecWizard");
        
        this.ecWizard = ecWizard;
    }

    /**
     * @see ExtendedWizardPage#ExtendedWizardPage(String, String, ImageDescriptor)
     */
    public ExecutableComponentWizardPage(ExecutableComponentWizard ecWizard, String pageName, String title,
            ImageDescriptor titleImage)
    {
        super(pageName, title, titleImage);
        
        ArgChecks.notNull(ecWizard, "ecWizard");
        
        this.ecWizard = ecWizard;
    }

    /**
     * @return The {@link ExecutableComponentWizard} which holds this page.
     */
    protected ExecutableComponentWizard getECWizard()
    {
        return ecWizard;
    }

    /**
     * @see ExecutableComponentWizard#getLogger()
     */
    protected Logger getLogger()
    {
        return getECWizard().getLogger();
    }

    /**
     * @see ExecutableComponentWizard#getLocale()
     */
    protected Locale getLocale()
    {
        return getECWizard().getLocale();
    }

    /**
     * @see ExecutableComponentWizard#isReadOnly()
     */
    protected boolean isReadOnly()
    {
        return getECWizard().isReadOnly();
    }

    /**
     * Convenience method to access the {@link ExecutableComponentWizard#getData()} object of the
     * wizard which holds this page.
     * 
     * @return Data of the wizard which holds this page.
     */
    protected final ActivityPnPWizardData getData()
    {
        return this.ecWizard.getData();
    }

    /**
     * Convenience method to access configuration values for keys from the configuration of the
     * activity currently configured.
     * 
     * @param fieldName
     *            Key of the value in the configuration.
     * @return Value with the specified key or an empty string.
     */
    protected String confGet(String fieldName)
    {
        String value = getData().getConfiguration().getString(fieldName);
        // A missing key yields "" rather than null.
        return (value == null) ? "" : value;
    }

    /**
     * @return The configuration description of the activity template or the one inherited from
     *         the activity type, operation or executable component, or <code>null</code>.
     */
    protected ConfigurationDescription getConfigurationDescription()
    {
        // With an activity template, its description is returned as is, even if null. Otherwise
        // the most specific inherited description is used: activity type first, then operation,
        // then executable component. A level moves on to the next when the entity is unknown or
        // has a null description.
        ConfigurationDescription confDesc;
        
        if (getData().getActivityTemplate() != null)
        {
            confDesc = getData().getActivityTemplate().getConfigurationDescription();
        }
        else
        {
            String ecName = getData().getExecutableComponentName();
            String opName = getData().getOperationName();
            String atName = getData().getActivityName();

            try
            {
                ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
                ActivityRepository ar = amService.getActivityRepository();
                SessionToken session = amService.getSessionToken();

                InheritedConfigurationDescription inhConfDesc = null;
                
                try
                {
                    // All three names are passed; the lookups below drop the activity name, then
                    // the operation name.
                    inhConfDesc = ar.getATDManager().getLatestATD(session, ecName, opName, atName).getConfigurationDescription();
                }
                catch (UnknownEntityException e)
                {
                    // do nothing
                }
                
                if (inhConfDesc == null)
                {
                    try
                    {
                        inhConfDesc = ar.getOperationManager().getLatestOperation(session, ecName, opName).getConfigurationDescription();
                    }
                    catch (UnknownEntityException e)
                    {
                        // do nothing
                    }
                    
                    if (inhConfDesc == null)
                    {
                        try
                        {
                            inhConfDesc = ar.getECDManager().getLatestECD(session, ecName).getConfigurationDescription();
                        }
                        catch (UnknownEntityException e)
                        {
                            // do nothing                    
                        }
                    }
                }
                
                if (inhConfDesc != null)
                {
                    // Entries with null values are removed before the static description is
                    // created from the map.
                    Map<String, ConfigurationEntry> entries = inhConfDesc.getEntries();
                    // remove entries with null values before we create a static configuration description
                    Iterator<Entry<String, ConfigurationEntry>> it = entries.entrySet().iterator();
                    while (it.hasNext())
                    {
                        Entry<String, ConfigurationEntry> mapEntry = it.next();
                        if (mapEntry.getValue() == null)
                        {
                            it.remove();
                        }
                    }
                    // Any ADEPT2ServiceException in this block yields null rather than a partial
                    // result.
                    confDesc = amService.getActivityModelFactory().createConfigurationDescription(entries);
                }
                else
                {
                    confDesc = null;
                }
            }
            catch (ADEPT2ServiceException e)
            {
                confDesc = null;
            }   
        }
        return confDesc;
    }
    
    /**
     * @see PnPWizardChangeListener#changeNotify(PnPWizardChangeType, Object)
     */
    public void changeNotify(PnPWizardChangeType type, Object affectedObject)
    {
        // Only CONFIGURATION_CHANGED triggers a refresh; all other change types are ignored.
        if (type == PnPWizardChangeType.CONFIGURATION_CHANGED)
        {
            refresh();
        }
    }


}
