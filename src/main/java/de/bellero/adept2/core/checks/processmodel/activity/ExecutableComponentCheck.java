package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

/**
 * A check of the activities of one executable component (activity type), e.g. of their parameters and
 * configuration.
 */
public interface ExecutableComponentCheck {

	/**
	 * Checks an activity on its own (e.g. in the activity repository).
	 * 
	 * @param activity The activity to check.
	 * @param checkReport The report to add the findings to.
	 * @param affectedNode The identifier the findings are reported for.
	 * @return <code>true</code> if no failure was found.
	 */
	boolean performCheck(AbstractActivity activity, CheckReport checkReport, URI affectedNode);

	/**
	 * Checks the activity of a node of a template.
	 * 
	 * @param template The template holding the node.
	 * @param node The node the activity is assigned to.
	 * @param activity The activity to check.
	 * @param checkReport The report to add the findings to.
	 * @param affectedNode The identifier of the node.
	 * @return <code>true</code> if no failure was found.
	 */
	boolean performCheck(Template template, Node node, AbstractActivity activity, CheckReport checkReport, URI affectedNode);
}
