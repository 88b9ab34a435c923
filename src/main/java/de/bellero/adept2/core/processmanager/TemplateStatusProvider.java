package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.util.UUID;

/**
 * Provides the current status of a process template, e.g. when a storage builds the references of its
 * templates and instances.
 */
public interface TemplateStatusProvider {

	/**
	 * @param templateID The ID of the template.
	 * @return The status of the template.
	 * @throws DataSourceException If the status could not be read.
	 */
	TemplateStatus getTemplateStatus(UUID templateID) throws DataSourceException;
}
