/*
 * Serves temporal process-template checks. Each getter builds a new BasicTemporalProcessCheck from
 * the stored configuration, this service as the check service, and the registry field inherited
 * from the base service. The three TemporalProcessCheckService getters and the four further
 * getters all return this same kind of check. Callers therefore get a fresh, unshared instance on
 * every call, whichever check set they ask for.
 */
package de.bellero.adept2.core.checks.processmodel.timemodel;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;

import org.apache.commons.configuration2.Configuration;

/**
 * Provides standard implementations for ProcessCheckService checks
 * 
 *
 */
public class DefaultTimedProcessModelCheckService extends AbstractADEPT2Service implements TemporalProcessCheckService, ProcessCheckService {

	/**
	 * Kept after the base constructor has used it, because every check built later is given this
	 * configuration.
	 */
	private Configuration configuration;

	/**
	 * Constructor for DefaultTimedProcessModelCheckService
	 * 
	 * @param configuration
	 */
	public DefaultTimedProcessModelCheckService(Configuration configuration, Registry registry) {
		super(configuration, registry, DefaultTimedProcessModelCheckService.class);
		this.configuration = configuration;
	}

	@Override
	public ProcessTemplateCheck getExecutionProductionChecks() {
		return new BasicTemporalProcessCheck(configuration, this, this.registry);
	}

	@Override
	public ProcessTemplateCheck getExecutionTestClientChecks() {
		return new BasicTemporalProcessCheck(configuration, this, this.registry);
	}

	@Override
	public ProcessTemplateCheck getProcessTemplateStructureChecks() {
		return new BasicTemporalProcessCheck(configuration, this, this.registry);
	}

	/**
	 * checkID is ignored, so any ID returns the structure check.
	 */
	public ProcessTemplateCheck getProcessTemplateCheck(String checkID) {
		return getProcessTemplateStructureChecks();
	}

	public ProcessTemplateCheck getConsistencyChecks() {
		return getProcessTemplateStructureChecks();
	}

	public ProcessTemplateCheck getStructureChecks() {
		return getProcessTemplateStructureChecks();
	}

	public ProcessTemplateCheck getBasicModellingChecks() {
		return getProcessTemplateStructureChecks();
	}
}
