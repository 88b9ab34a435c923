/*
 * Solves CSTN time models by handing their base network to a LabelBasedPC2Solver. The generic
 * solve method checks the runtime type and forwards template and instance models to their typed
 * overloads. Any other model type raises IllegalArgumentException. Instance models may also pass a
 * change set to the underlying solver.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelSolver;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;

public class DCCSTNTemplateTimeModelSolver implements TimeModelSolver
{
	/**
	 * One solver object serves every solve call made on this instance.
	 */
	private LabelBasedPC2Solver dcSolver = new LabelBasedPC2Solver();
	
	@Override
	public void solve(TimeModel timeModel)
			throws TCNInconsistencyException, InterruptedException
	{
		if (timeModel instanceof CSTNTemplateTimeModel)
		{
			CSTNTemplateTimeModel cstnTimeModel = (CSTNTemplateTimeModel) timeModel;
			// The static type here selects the CSTNTemplateTimeModel overload, so this is not a
			// recursive call.
			solve(cstnTimeModel);
		}
		else if (timeModel instanceof CSTNInstanceTimeModel)
		{
			CSTNInstanceTimeModel cstnTimeModel = (CSTNInstanceTimeModel) timeModel;
			solve(cstnTimeModel);
		}
		else
			throw new IllegalArgumentException();
		
	}
	
	
	public void solve(CSTNTemplateTimeModel timeModel) throws TCNInconsistencyException,InterruptedException
	{
		// The base network is cast to ChangeableCSTN before it is passed to the solver.
		ChangeableCSTN cstnu = (ChangeableCSTN)timeModel.getBaseTimeModel();
		dcSolver.solve(cstnu);
	}
	
	public void solve(CSTNInstanceTimeModel timeModel) throws TCNInconsistencyException,InterruptedException
	{
		// Delegates with no change set (null).
		solve(timeModel, null);
	}
	
	public void solve(CSTNInstanceTimeModel timeModel, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException,InterruptedException
	{
		ChangeableCSTN cstnu = (ChangeableCSTN)timeModel.getBaseTimeModel();
		try
		{
			dcSolver.solve(cstnu, changeSet);
		}
		catch (TCNInconsistencyException e1)
		{
			// The inconsistency exception reaches the caller unchanged.
			throw e1;
		}
	}
}
