package de.bellero.adept2.model.timemodel;

/**
 * Obtained per model class from TimeModelFactory.getTimeModelSolver; solve writes its results into
 * the given model.
 */
public interface TimeModelSolver {
	
	/**
	 * Calculate consistent intervals for a {@link TimeModel} ({@link TemplateTimeModel}, {@link InstanceTimeModel}, ...).
	 * If a consistent solution is found, a valid interval is assigned to all interval constraints
	 * of the given time model (update operation). Alternatively, an {@link InconsistencyException}
	 * is thrown. 
	 * 
	 * @param model
	 * 		the model to solve. Must not be null.  
	 * @throws InconsistencyException
	 * 		if the model is inconsistent
	 * @throws InterruptedException
	 * 		if the running thread is interrupted
	 */
	public void solve(TimeModel model) throws InconsistencyException, InterruptedException;
	
}
