package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * Base class for executable component wizards, which configure activities through a set of
 * wizard pages.
 * 
 * 
 */
public abstract class ExecutableComponentWizard implements PnPWizardChangeListener
{
    /** Wizard pages of this wizard */
    protected final List<IWizardPage> pages = new ArrayList<IWizardPage>();

    /** Reference to data object of the wizards. */
    private ActivityPnPWizardData data;

    /**
     * Read by isReadOnly() and by the pages through ExecutableComponentWizardPage.isReadOnly().
     */
    protected boolean readOnly = false;

    /**
     * Protected constructor to prevent direct instantiation.
     */
    protected ExecutableComponentWizard()
    {
    }

    /**
     * Initialize this Wizard.
     * 
     * @param data
     *            Data container for the wizard.
     */
    public void init(ActivityPnPWizardData data)
    {
        // Re-initialising detaches this wizard from the previous data object, so it is registered
        // with at most one data object at a time.
        ArgChecks.notNull(data, "data");

        if (this.data != null)
        {
            this.data.removeChangeListener(this);
        }

        this.data = data;
        this.data.addChangeListener(this);
    }

    /**
     * @return Logger for this instance.
     */
    protected Logger getLogger()
    {
        return LoggerTools.getLogger(this);
    }

    /**
     * @return Locale used for the active agent of the modelling client service.
     */
    protected Locale getLocale()
    {
        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        // The locale belongs to the modelling client's currently active agent.
        return mcService.getUsedLocale(mcService.getActiveAgent());
    }

    /**
     * @return <code>true</code> if this wizard is read-only, <code>false</code> otherwise.
     */
    protected boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Add the given page to this wizard.
     * 
     * @param page
     *            The page to add.
     * @see #pages
     */
    protected void addPage(IWizardPage page)
    {
        pages.add(page);
    }

    /**
     * @return The data object of this wizard.
     */
    public ActivityPnPWizardData getData()
    {
        return data;
    }

    /**
     * @return The pages which have been added to this wizard, beginning with the start page (the
     *         one which is shown first).
     */
    public IWizardPage[] getPages()
    {
        // Returns a new array in the order the pages were added, so the first page added is the
        // start page.
        return pages.toArray(new IWizardPage[pages.size()]);
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public void performFinish()
    {
    }

    /**
     * @see PnPWizardChangeListener#changeNotify(PnPWizardChangeType, Object)
     */
    public void changeNotify(PnPWizardChangeType type, Object affectedObject)
    {
        // Forwards every change to ExecutableComponentWizardPage instances only; other pages are
        // not notified.
        for (IWizardPage wizardPage : pages)
        {
            if (wizardPage instanceof ExecutableComponentWizardPage)
            {
                ((ExecutableComponentWizardPage) wizardPage).changeNotify(type, affectedObject);
            }
        }
    }

    /**
     * Call {@link ExecutableComponentWizardPage#refresh()} of the pages of this wizard.
     */
    protected void refreshAllPages()
    {
        for (IWizardPage wizardPage : pages)
        {
            if (wizardPage instanceof ExecutableComponentWizardPage)
            {
                ((ExecutableComponentWizardPage) wizardPage).refresh();
            }
        }
    }
    
    /**
     * Finds and returns the search results for the specified filter options. If the value of a
     * parameter is <code>null</code> it will not be taken into account for filtering.
     * 
     * @param accessType
     *            Access type of the parameters to search for.
     * @param dataType
     *            Adept data type of the parameters to search for.
     * @param udtName
     *            User defined data type name of the parameters to search for.
     * @param identifierID
     *            Identifier of the parameters to search for.
     * @return Parameters which match the filter criteria.
     */
    protected ProcessModelParameter[] findParameters(AccessType accessType, AdeptDataType dataType, String udtName,
            UUID identifierID)
    {
        // Array wrapper around the collecting overload below.
        List<ProcessModelParameter> found = new ArrayList<ProcessModelParameter>();
        findParameters(found, accessType, dataType, udtName, identifierID);
        return found.toArray(new ProcessModelParameter[found.size()]);
    }

    /**
     * Finds all process parameters with the specified access type matching the other filter
     * options. A filter option which is <code>null</code> is not taken into account.
     * 
     * @param found
     *            All parameters that were found will be added to this collection.
     * @param accessType
     *            Access type of the parameters.
     * @param dataType
     *            Adept data type of the parameters.
     * @param udtName
     *            User defined data type name of the parameters.
     * @param identifierID
     *            Identifier of the parameters.
     */
    protected void findParameters(Collection<ProcessModelParameter> found, AccessType accessType, AdeptDataType dataType,
            String udtName, UUID identifierID)
    {
        // found and accessType are mandatory; dataType, udtName and identifierID act as wildcards
        // when null.
        ArgChecks.notNull(found, "found");
        ArgChecks.notNull(accessType, "accessType");

        Set<ProcessModelParameter> params = getData().getParameters(accessType);
        
        for (ProcessModelParameter param : params)
        {
            // If dataType is USERDEFINED and udtName is null, every USERDEFINED parameter of the
            // access type matches.
            if (dataType == null || dataType == param.getDataType()) // DataType
            {
                // A non-null udtName never matches a parameter whose UDT name is null.
                if (udtName == null || udtName.equals(param.getUDTName())) // UDTName
                {
                    if (identifierID == null || identifierID.equals(param.getIdentifierID())) // Identifier
                    {
                        // Results follow the iteration order of the data's parameter set.
                        found.add(param);
                    }
                }
            }
        }
    }

}
