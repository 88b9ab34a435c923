/*
 * Extends the shared wizard data with what an activity node adds: executable component and
 * operation names, an editable classpath list, a changeable configuration with a
 * test-configuration edit flag, and decision statements with a map from each edge code to an array
 * of decision IDs.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionStatement;

import java.util.List;
import java.util.Map;

public interface ActivityPnPWizardData extends EBPPnPWizardData {

	String getExecutableComponentName();

	String getOperationName();

	List<String> getClassPath();

	void setClassPath(List<String> classpath);

	ChangeableActivityConfiguration getConfiguration();

	void setEditTestConfiguration(boolean editTestConfiguration);

	boolean getEditTestConfiguration();

	String getActivityName();

	List<DecisionStatement> getDecisionStatements();

	void setDecisionStatements(List<DecisionStatement> decisionStatements);

	Map<Long, long[]> getDecisionIDsForEdgeCode();

	void setDecisionIDsForEdgeCode(Map<Long, long[]> map);

	/**
	 * Narrows the inherited return type from ExecutableBusinessProcess to Activity.
	 */
	@Override
	Activity getOriginalEBP();

	void replaceActivity(Activity activity);

}
