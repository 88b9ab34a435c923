/*
 * Solves CSTNU template and instance time models by routing each one, according to its runtime
 * type, to a single CSTNUDCSolver created at construction. Template models go to the solver's
 * solve with just the network. Instance models go to the overload that also takes a change set,
 * which the one-argument instance method passes as null. Any other time model type is rejected
 * with an IllegalArgumentException.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelSolver;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;

public class DCCSTNUTemplateTimeModelSolver implements TimeModelSolver
{

    /**
     * One solver instance is reused for every solve call on this object.
     */
    final CSTNUDCSolver dcSolver;

    public DCCSTNUTemplateTimeModelSolver()
    {
        // initSolver is a protected hook called from the constructor, so an override runs before
        // any subclass fields are initialized.
        dcSolver = initSolver();
    }

    protected CSTNUDCSolver initSolver()
    {
        return new CSTNUDCSolver();
    }


    @Override
    public void solve(TimeModel timeModel) throws TCNInconsistencyException, InterruptedException
    {
        // The template type is tested first, then the instance type.
        if (timeModel instanceof CSTNUTemplateTimeModel)
        {
            CSTNUTemplateTimeModel cstnuTimeModel = (CSTNUTemplateTimeModel) timeModel;
            solve(cstnuTimeModel);
            return;
        }
        if (timeModel instanceof CSTNUInstanceTimeModel)
        {
            CSTNUInstanceTimeModel cstnuTimeModel = (CSTNUInstanceTimeModel) timeModel;
            solve(cstnuTimeModel);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void solve(CSTNUTemplateTimeModel timeModel) throws TCNInconsistencyException, InterruptedException
    {
        // The network is passed to the solver as stored in the model.
        final ChangeableCSTNU cstnu = (ChangeableCSTNU) timeModel.getBaseTimeModel();
        dcSolver.solve(cstnu);
    }


    public void solve(CSTNUInstanceTimeModel timeModel) throws TCNInconsistencyException, InterruptedException
    {
        solve(timeModel, null);
    }

    public void solve(CSTNUInstanceTimeModel timeModel, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet)
            throws TCNInconsistencyException, InterruptedException
    {
        ChangeableCSTNU cstnu = (ChangeableCSTNU) timeModel.getBaseTimeModel();

        try
        {
            // changeSet may be null, as passed by the one-argument overload.
            cstnu = dcSolver.solve(cstnu, changeSet);
        }
        catch (TCNInconsistencyException e1)
        {
            // Inconsistency is reported to the caller unchanged.
            throw e1;
        }
    }

}
