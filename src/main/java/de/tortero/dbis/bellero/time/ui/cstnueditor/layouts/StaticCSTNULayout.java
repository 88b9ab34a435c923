/*
 * Places each Zest layout node at x and y coordinates stored in the plugin data of the graph item
 * behind it, instead of computing positions. For each node, applyLayoutInternal looks for a
 * PluginDataContainer on the GraphItem and CSTNULayouting data inside it, then reads the
 * coordinates through a ModelViewer view. Nodes lacking either keep their current position. The
 * pre and post hooks do nothing, and a single layout step is reported.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.layouts;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting;

import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

public class StaticCSTNULayout extends AbstractLayoutAlgorithm
{

	public StaticCSTNULayout(int styles)
	{
		super(styles);
	}

	public void setLayoutArea(double x, double y, double width, double height)
	{
		// the stored coordinates are used as they are, so the area is ignored
	}

	@Override
	protected boolean isValidConfiguration(boolean asynchronous, boolean continuous)
	{
		return true;
	}

	@Override
	protected void applyLayoutInternal(	InternalNode[] entitiesToLayout,
										InternalRelationship[] relationshipsToConsider,
										double boundsX,
										double boundsY,
										double boundsWidth,
										double boundsHeight)
	{
		// get data from nodes
		for (InternalNode n : entitiesToLayout)
		{
			// The cast assumes every layout entity's graph data is a GraphItem; any other object
			// throws ClassCastException.
			GraphItem gi = (GraphItem) n.getLayoutEntity().getGraphData();
			Object data = gi.getData();

			// A null data value also fails instanceof, so such nodes are skipped too.
			if (data instanceof PluginDataContainer == false)
				continue;
			PluginDataContainer pdc = (PluginDataContainer) data;
			// The lookup key is the fully qualified name of CSTNULayouting.
			PluginData pd = pdc.getPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting");

			// nodes without stored layout data keep their position
			if (pd == null)
				continue;

			CSTNULayouting layouting = ModelViewer.createView(pd.getPluginData(), CSTNULayouting.class);
			n.setInternalLocation(layouting.getXCoord(), layouting.getYCoord());
		}
		updateLayoutLocations(entitiesToLayout);
	}

	@Override
	protected void postLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider)
	{
		// nothing to do here
	}

	@Override
	protected void preLayoutAlgorithm(	InternalNode[] entitiesToLayout,
										InternalRelationship[] relationshipsToConsider,
										double x,
										double y,
										double width,
										double height)
	{
		// nothing to do here
	}

	@Override
	protected int getTotalNumberOfLayoutSteps()
	{
		// Total and current step are both 1, so progress always reads as finished.
		return 1;
	}

	@Override
	protected int getCurrentLayoutStep()
	{
		return 1;
	}

}
