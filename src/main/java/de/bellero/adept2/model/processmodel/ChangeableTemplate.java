/*
 * Combines the read view of a template with the graph primitives and adds setters for the ID, the
 * descriptive fields, configurations and parameter sets.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;

import java.util.Set;
import java.util.UUID;

/**
 * A template that can be changed. Changes are grouped into transactions.
 */
public interface ChangeableTemplate extends Template, ChangePrimitives {

	/**
	 * Replaces the UUID of the template itself, whereas the setters below change only its
	 * descriptive fields.
	 */
	void updateID(UUID newID);

	/**
	 * Pairs with endTransaction; the changes made between the two calls form one transaction.
	 */
	void startTransaction();

	void endTransaction();

	void setName(String name);

	void setDescription(String description);

	void setVersion(String version);

	void setProcessType(String processType);

	void setInstanceNameTemplate(String instanceNameTemplate);

	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	void setConfigurationDescription(ConfigurationDescription desc);

	void setConfiguration(Configuration conf);

	void setTestConfiguration(Configuration conf);

	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
