/*
 * A check for the executable component "dummyExecutableComponent" that hands only fixed
 * identifiers and the shared check collection to its base class and performs no inspection of the
 * linked activity.
 */
package de.bellero.adept2.extensions;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;

import org.apache.commons.configuration2.Configuration;

/**
 * Simple dummy check.
 */
public class DummyCheck extends AbstractExecutableComponentCheck {
	
	/**
	 * Constructor.
	 */
	public DummyCheck(Configuration config, AllExecutableComponentChecks allExecCompChecks) {
		// The configuration argument is not used; the component name, the check name and the given
		// check collection are the only values passed on.
		super("dummyExecutableComponent", "dummyExecutableComponent#Check", allExecCompChecks);
	}
	
	@Override
	protected void performCheckSpi(AbstractActivity actLinkedWithExecComp) {
		// nothing to do
	}
}
