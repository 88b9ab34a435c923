/*
 * Wizard that adds one WsSecurityPage after the base initialisation, refreshes that page when the
 * configuration changes, and on finish writes the page's widget values into the configuration.
 */
package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;

/**
 * Wizard for defining custom properties of a web service call
 */
public class WsdlWizard extends ExecutableComponentWizard
{

	protected WsSecurityPage	secPage;

	public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject)
	{
		if (type == PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED)
		{
			// secPage is null until init has run, so notifications that arrive earlier are
			// ignored.
			if (secPage != null)
				secPage.refresh();
		}
	}

	@Override
	public void init(ActivityPnPWizardData data)
	{
		super.init(data);

		secPage = new WsSecurityPage(this, "Web service call");
		addPage(secPage);
	}

	public void performFinish()
	{
		// Relies on init having created secPage.
		secPage.saveData();
	}

}
