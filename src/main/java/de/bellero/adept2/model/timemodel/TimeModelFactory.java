/*
 * Declares the entry point that builds template and instance time models and hands out the
 * operations and the solver for them.
 */
package de.bellero.adept2.model.timemodel;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;

public interface TimeModelFactory {

	public TemplateTimeModel createTimeModelForTemplate(TemporalTemplate template);

	/**
	 * An instance model is built from the instance, its recorded time context and the time model
	 * of its template.
	 */
	public InstanceTimeModel createTimeModelForInstance(Instance instance, InstanceTimeContext context, TemplateTimeModel baseTimeModelOfTemplate);

	public TimeModelOperations getTimeModelOperations();

	public void setCreateChangeable(boolean createChangeable);

	public TemporalTemplate createTemporalTemplate(Template template);

	/**
	 * @param modelClass
	 *            the class of the time model to be solved by the solver
	 */
	public TimeModelSolver getTimeModelSolver(Class<? extends TimeModel> modelClass);

}
