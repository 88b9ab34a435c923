/*
 * Builds the template-level time model on a CSTNU. The superclass gets a CSTNU2STNProjection of
 * the network, and the unprojected network is kept for getBaseTimeModel. Edge values are read
 * through the projection's STN edges.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CSTNUTemplateTimeModel extends TCNTemplateTimeModel<LabeledTimePoint, STNEdge> implements TemplateTimeModel
{
	/**
	 * The network as passed in, before projection. getBaseTimeModel returns it.
	 */
	protected CSTNU baseCstnu;

	public CSTNUTemplateTimeModel(Template template, CSTNU cstnu, Collection<NodeMapping<LabeledTimePoint>> nodeMapping, LabeledTimePoint processCreationNode, LabeledTimePoint processStartNode, LabeledTimePoint processEndNode, Map<Integer, List<URI>> updateTriggers)
	{
		super(template, new CSTNU2STNProjection(cstnu), nodeMapping, processCreationNode, processStartNode, processEndNode, updateTriggers);
		baseCstnu = cstnu;
	}

	@Override
	protected TimeDistance getValue(STNEdge edge)
	{
		// Dereferences the edge without a check, so callers must pass a non-null edge, unlike the
		// instance model's version, which returns null.
		TimeDistance value = edge.getValue().getValue();
		return value;
	}

	@Override
	public CSTNU getBaseTimeModel()
	{
		return baseCstnu;
	}
}
