/*
 * Builds the wizard for the database access component. It always shows a connection page and adds
 * either a statements page or a dynamic-insert page, depending on the activity's operation name.
 * When the configuration changes, it refreshes whichever pages exist.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;

public class DatabaseAccessComponentWizard extends ExecutableComponentWizard
{
    /**
     * Each page is null until init creates it; the statements page reads connPage to get its
     * connection.
     */
    DACConnectionPage connPage = null;
    DACExecuteStatementsPage statPage = null;
    DACDynamicInsertPage insPage = null;

    public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject)
    {
        if (type == PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED)
        {
            if (connPage != null) connPage.refresh();
            if (statPage != null) statPage.refresh();
            if (insPage != null) insPage.refresh();
        }
    }

    @Override
    public void init(ActivityPnPWizardData data)
    {
        super.init(data);
        connPage = new DACConnectionPage(this, "Connection");
        addPage(connPage);
        // Only one operation page is added; any other operation name leaves just the connection
        // page.
        if (getData().getOperationName().equals("executeStatements"))
        {
            statPage = new DACExecuteStatementsPage(this, "Execute Statements");
            addPage(statPage);
        }
        else if (getData().getOperationName().equals("dynamicInsert"))
        {
            insPage = new DACDynamicInsertPage(this, "Dynamic Insert");
            addPage(insPage);
        }
    }

}
