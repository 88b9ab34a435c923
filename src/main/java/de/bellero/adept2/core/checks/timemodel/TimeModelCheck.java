package de.bellero.adept2.core.checks.timemodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.util.CheckReport;

/***
 * Interface for all components checking time models for consistency and correctness
 * 
 *
 */
public interface TimeModelCheck {

	/***
	 * Performs a check on a time model add the given processTemplate and a current snapshot.
	 * 
	 * @param timeModel
	 * @param processTemplate
	 * @param nodeRelations
	 * @param report
	 * @return true if positive
	 */
	public boolean performCheck(TimeModel timeModel, Template processTemplate, NodeRelations nodeRelations, CheckReport report);
	
	/***
	 * Performs a check on a time model
	 * 
	 * @param timeModel
	 * @param report
	 * @return true if positive
	 */
	public boolean performCheck(TimeModel timeModel, CheckReport report);
}
