/*
 * Gives a view of a changeable CSTN restricted to the given time points, using the generic
 * ReductionProjection. Each CSTNU operation it adds (observations, controllability, contingent
 * updates) is passed straight to the underlying network, so changes land in the base and not in
 * the view.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ReductionProjection;

import java.util.Collection;
import java.util.List;

public class CSTNUReductionProjection extends ReductionProjection<LabeledTimePoint, LabeledEdge> implements ChangeableCSTNU, ChangeableCSTN
{
	public CSTNUReductionProjection(ChangeableCSTN tcn, Collection<LabeledTimePoint> nodes)
	{
		super(tcn, nodes);
	}

	@Override
	public ChangeableCSTNU getBaseTCN()
	{
		// Casts the wrapped network. The constructor accepts any ChangeableCSTN, so a base that is
		// not also a ChangeableCSTNU fails here with ClassCastException on the first CSTNU call.
		return (ChangeableCSTNU) super.getBaseTCN();
	}

	@Override
	public List<Label.ChoiceVariable> getObservations()
	{
		return getBaseTCN().getObservations();
	}

	@Override
	public boolean isControllable()
	{
		return getBaseTCN().isControllable();
	}

	@Override
	public void setControllable()
	{
		getBaseTCN().setControllable();
	}

	@Override
	public LabeledEdge updateContingentConstraint(LabeledEdge edge)
	{
		return getBaseTCN().updateContingentConstraint(edge);
	}
}
