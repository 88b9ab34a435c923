package de.bellero.adept2.core.checks.processmodel.timemodel;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;

/**
 * Checks on time modeling correctness of process templates
 * 
 *
 */
public interface TemporalProcessCheckService extends ADEPT2Service {
	
	/**
	 * A static final String is a compile-time constant, so its value is copied into the classes
	 * that use it; changing it means recompiling them.
	 */
	public static final String COMPONENT_TYPE_TIME_MODEL_CHECKS = "TimeModelChecks";

	/**
	 * Standard checks to be performed before any execution of a process
	 * instance in a production. Contains checks of consistency with the
	 * structure.
	 * 
	 * @return ProcessTemplateCheck
	 */
	public abstract ProcessTemplateCheck getExecutionProductionChecks();

	/**
	 * Standard checks to be performed within the implemented test clients to
	 * quickly identify common errors
	 * 
	 * @return ProcessTemplateCheck
	 */
	public abstract ProcessTemplateCheck getExecutionTestClientChecks();

	/**
	 * Basic checks that should accompany all structural changes of a process
	 * template
	 * 
	 * @return ProcessTemplateCheck
	 */
	public abstract ProcessTemplateCheck getProcessTemplateStructureChecks();
}
