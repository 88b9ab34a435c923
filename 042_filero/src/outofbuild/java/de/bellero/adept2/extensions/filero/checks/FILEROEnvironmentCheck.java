/*
 * Registers an executable component check under CHECK_ID for the component name given to the base
 * class, but its check body is empty, so it adds no findings of its own.
 */
package de.bellero.adept2.extensions.filero.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;

import org.apache.commons.configuration2.Configuration;

public class FILEROEnvironmentCheck extends AbstractExecutableComponentCheck {

	private static final String CHECK_ID = "de.bellero.filero.FILEROBatch#Checks";

	public FILEROEnvironmentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
		// The configuration and registry arguments are not used; only the component name, the
		// check id and the provider reach the base class.
		super("de.bellero.filero.FILEROBatch", CHECK_ID, checkProvider);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity) {
	}

}
