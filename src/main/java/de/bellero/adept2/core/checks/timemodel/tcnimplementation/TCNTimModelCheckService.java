/*
 * Provides time-model checks for TCN-based time models. Both getters wrap a newly built
 * TCNTimeModelConsistencyCheck in a TimeModelCheckRunner that uses its default stop-on-error
 * setting. Each call therefore constructs a new consistency check. That check authenticates at the
 * registry's security manager and looks up the TimeManager service, so the registry must already
 * offer that service when a getter is called.
 */
package de.bellero.adept2.core.checks.timemodel.tcnimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheck;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckRunner;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckService;

import org.apache.commons.configuration2.Configuration;

/***
 * Time model checks based on TCN-time modeling.
 * 
 *
 */
public class TCNTimModelCheckService extends AbstractADEPT2Service implements TimeModelCheckService {

	private Configuration configuration;

	public TCNTimModelCheckService(Configuration configuration, Registry registry) {
		super(configuration, registry, TCNTimModelCheckService.class);
		this.configuration = configuration;
	}

	/**
	 * Also hands the lists of services required at startup and at run time on to the base service.
	 */
	public TCNTimModelCheckService(Configuration configuration, Registry registry , String[] startupRequiredServices
			, String[] runtimeRequiredServices) {
		super(configuration, registry , startupRequiredServices , runtimeRequiredServices, TCNTimModelCheckService.class);
		this.configuration = configuration;
	}

	@Override
	public TimeModelCheck getExecutionProductionChecks() {
		return new TimeModelCheckRunner(new TCNTimeModelConsistencyCheck(configuration, this, registry));
	}

	@Override
	public TimeModelCheck getExecutionTestClientChecks() {
		return new TimeModelCheckRunner(new TCNTimeModelConsistencyCheck(configuration, this, registry));
	}
}
