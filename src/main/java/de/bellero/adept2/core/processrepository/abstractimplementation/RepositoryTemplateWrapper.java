/*
 * Decorates a Template, through AbstractWrappingTemplate, with two strings the repository assigns:
 * an internal version and a process type, both fixed at construction.
 */
package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.model.processmodel.AbstractWrappingTemplate;
import de.bellero.adept2.model.processmodel.Template;

/**
 * Wraps a template stored in the process repository with the internal version and process type the
 * repository gives it.
 */
public class RepositoryTemplateWrapper extends AbstractWrappingTemplate {

	private static final long serialVersionUID = 1L;

	private final String internalVersion;

	private final String processType;

	/**
	 * @param template The template to wrap.
	 * @param internalVersion The internal version of the template in the repository.
	 * @param processType The process type of the template.
	 */
	public RepositoryTemplateWrapper(Template template, String internalVersion, String processType) {
		// The template is handed to the base class, and neither it nor the two strings are checked
		// for null.
		super(template);
		this.internalVersion = internalVersion;
		this.processType = processType;
	}

	/** @return The internal version of the template in the repository. */
	public String getInternalVersion() {
		return this.internalVersion;
	}

	/**
	 * Returns the process type given to the constructor rather than asking the wrapped template,
	 * so the repository's value is what callers see.
	 */
	@Override
	public String getProcessType() {
		return this.processType;
	}
}
