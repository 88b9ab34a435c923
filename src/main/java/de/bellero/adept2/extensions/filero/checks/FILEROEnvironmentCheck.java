package de.bellero.adept2.extensions.filero.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;

import org.apache.commons.configuration2.Configuration;

/**
 * Basic check for FILERO activities. At the moment, there is no behaviour for.
 *
 */
public class FILEROEnvironmentCheck extends AbstractExecutableComponentCheck {

	/**
	 * Check ID under which this check is registered; it is the component ID with a "#Checks"
	 * suffix.
	 */
	private static final String CHECK_ID = "de.bellero.filero.FILEROBatch#Checks";

	/**
	 * Creates a new instance of the {@link FILEROEnvironmentCheck} class.
	 * 
	 * @param configuration
	 *            The configuration of the check service implementation.
	 * @param checkProvider
	 *            The check provider that is checked.
	 * @param registry
	 *            The registry that can be used to access required services.
	 */
	@SuppressWarnings("unused")
	public FILEROEnvironmentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
		// The configuration and registry are not used; only the component ID and the check
		// provider are passed on.
		super("de.bellero.filero.FILEROBatch", CHECK_ID, checkProvider);
	}

	/**
	 * Adds no report entries, whatever the activity.
	 */
	@Override
	protected void performCheckSpi(AbstractActivity activity) {

		// no FILERO specific checks available so far
	}

}
