/*
 * Hands out the check objects for process templates: two fixed checks for consistency and
 * structure, and three more whose getters match by name the constants of CheckSet, which carries
 * the label shown to users. Each getter returns a ProcessTemplateCheck, and that check is run on a
 * template through its performCheck method.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The service (component type "ProcessChecks") that provides the sets of checks for process
 * templates.
 */
public interface ProcessCheckService extends ADEPT2Service {

	/**
	 * The sets of checks a template can be checked with beyond the consistency and structure checks.
	 */
	public enum CheckSet {
		/** Checks for modelling a template. */
		BASIC_MODELLING("Basic modelling"),
		/** Checks before a template is executed in a test client. */
		EXECUTION_TEST_CLIENT("Execution in a test client"),
		/** Checks before a template is executed in production. */
		EXECUTION_PRODUCTION("Execution in production");

		/** The label shown to the user. */
		public final String label;

		/**
		 * Each constant gets its label once, when it is created, so callers read the public final
		 * field directly and need no getter.
		 */
		private CheckSet(String label) {
			this.label = label;
		}
	}

	/** @return The checks of the consistency of a template. */
	ProcessTemplateCheck getConsistencyChecks();

	/** @return The checks of the structure of a template. */
	ProcessTemplateCheck getStructureChecks();

	/** @return The basic checks while a template is modelled. */
	ProcessTemplateCheck getBasicModellingChecks();

	/** @return The checks before an instance of a template is executed in a test client. */
	ProcessTemplateCheck getExecutionTestClientChecks();

	/** @return The checks before an instance of a template is executed in production. */
	ProcessTemplateCheck getExecutionProductionChecks();
}
