/*
 * Reports a time model as inconsistent when the solver for its runtime class rejects it. The
 * solver comes from the factory that the base constructor obtains from the TimeManager. The base
 * performCheck resets the per-thread result, calls performCheckSpi, and derives the boolean from
 * the most severe entry added.
 */
package de.bellero.adept2.core.checks.timemodel.tcnimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheck;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckService;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelSolver;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration2.Configuration;

/***
 * Checks for consistency of given time model
 * 
 *
 */
public class TCNTimeModelConsistencyCheck extends AbstractTimeModelCheck implements TimeModelCheck {

	public TCNTimeModelConsistencyCheck(Configuration configuration, TimeModelCheckService checkService, Registry registry) {
		super("TCNTimeModelConsistencyCheck", configuration, checkService, registry);
	}

	@Override
	protected void performCheckSpi(TimeModel timeModel, Template processTemplate, NodeRelations nodeRelations) {
		// The solver is looked up by the model's concrete class rather than by the TimeModel
		// interface.
		TimeModelSolver timeModelSolver = factory.getTimeModelSolver(timeModel.getClass());
		try {
			try {
				timeModelSolver.solve(timeModel);
			} catch (InterruptedException e) {
				// an interrupted solver run reports no issue
			}
		} catch (InconsistencyException ie) {
			// No elements are passed, so the entry carries an empty URI array and points at no
			// node or data element.
			addReportEntry(CheckReport.ResultType.FAILURE, "Inconsistent Time Model");
		}
	}

}
