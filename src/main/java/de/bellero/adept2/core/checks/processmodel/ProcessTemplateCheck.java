package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

/**
 * A check of a process template. Its findings are added to the given check report.
 */
public interface ProcessTemplateCheck {

	/**
	 * Checks the template.
	 * 
	 * @param template The template to check.
	 * @param relations The relations of the nodes of the template.
	 * @param checkReport The report to add the findings to.
	 * @return <code>true</code> if the template passed the check (no failure found).
	 */
	boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport);
}
