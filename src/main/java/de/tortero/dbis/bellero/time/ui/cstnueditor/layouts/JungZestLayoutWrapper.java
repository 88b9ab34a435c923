package de.tortero.dbis.bellero.time.ui.cstnueditor.layouts;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.DAGLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout;
import edu.uci.ics.jung.algorithms.layout.SpringLayout2;
import edu.uci.ics.jung.algorithms.layout.StaticLayout;
import edu.uci.ics.jung.algorithms.util.IterativeContext;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.Graph;

import java.awt.Dimension;
import java.awt.geom.Point2D;

import org.apache.commons.collections15.Transformer;
import org.eclipse.zest.layouts.algorithms.ContinuousLayoutAlgorithm;
import org.eclipse.zest.layouts.dataStructures.InternalNode;
import org.eclipse.zest.layouts.dataStructures.InternalRelationship;

/**
 * A wrapper for jung's layout algorithms
 * 
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class JungZestLayoutWrapper extends ContinuousLayoutAlgorithm
{
	/** The simple circle layout */
	public static final int	CircleLayout	= 0;

	/** The fruchterman reingold layout */
	public static final int	FRLayout		= 1;

	/** An alternative fruchterman reingold implementation */
	public static final int	FRLayout2		= 2;

	/** The isom layout */
	public static final int	ISOMLayout		= 3;

	/** The kamada kawai layout */
	public static final int	KKLayout		= 4;

	/** The spring layout (is very slow for big graphs!!!) */
	public static final int	SpringLayout	= 5;

	/** The directed acyclic graph layout */
	public static final int	DAGLayout		= 6;

	/** A faster alternative to SpringLayout. */
	public static final int	SpringLayout2	= 7;

	/** The static layout, doesn't change coordinates at all */
	public static final int	StaticLayout	= 8;

	// One of the constants above. Unknown values get a StaticLayout from getLayout and make
	// toString return "Error".
	private final int		layout;

	// Rebuilt for the current nodes and edges on every preLayoutAlgorithm call, and is null until
	// the first call.
	Layout<InternalNode, InternalRelationship>	baseLayout;

	// baseLayout is one of the constants above, not a jung layout. layoutStyles is passed on
	// unchanged to Zest.
	public JungZestLayoutWrapper(int layoutStyles, int baseLayout)
	{
		super(layoutStyles);
		this.layout = baseLayout;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#isValidConfiguration (boolean, boolean)
	 */
	@Override
	protected boolean isValidConfiguration(boolean asynchronous, boolean continuous)
	{
		// Every asynchronous/continuous combination is accepted.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#preLayoutAlgorithm(org.eclipse.zest.layouts .dataStructures.InternalNode[], org.eclipse.zest.layouts.dataStructures.InternalRelationship[],
	 * double, double, double, double)
	 */
	@Override
	protected void preLayoutAlgorithm(	InternalNode[] entitiesToLayout,
										InternalRelationship[] relationshipsToConsider,
										double x,
										double y,
										double width,
										double height)
	{
		// Fractional sizes are truncated, so a width of 300.7 becomes 300.
		Dimension size = new Dimension((int) width, (int) height);
		Graph<InternalNode, InternalRelationship> graphWrapper = initGraph(entitiesToLayout, relationshipsToConsider);
		baseLayout = getLayout(graphWrapper, size);

		// Each node starts from its current Zest coordinates, so iterative layouts refine the
		// existing drawing instead of starting from scratch.
		baseLayout.setInitializer(new Transformer<InternalNode, Point2D>()
		{
			@Override
			public Point2D transform(InternalNode entity)
			{
				return new Point2D.Double(entity.getCurrentX(), entity.getCurrentY());
			}
		});
		baseLayout.initialize();
		baseLayout.setSize(size);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#performAnotherNonContinuousIteration()
	 */
	@Override
	protected boolean performAnotherNonContinuousIteration()
	{
		// Only iterative jung layouts get further iterations. They run until done() reports
		// completion. Any other layout stops after one pass.
		if (baseLayout instanceof IterativeContext)
		{
			IterativeContext process = (IterativeContext) baseLayout;
			return !process.done();
		}
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.ContinuousLayoutAlgorithm#computeOneIteration(org.eclipse.zest.layouts .dataStructures.InternalNode[],
	 * org.eclipse.zest.layouts.dataStructures.InternalRelationship[], double, double, double, double)
	 */
	@Override
	protected void computeOneIteration(	InternalNode[] entitiesToLayout,
										InternalRelationship[] relationshipsToConsider,
										double x,
										double y,
										double width,
										double height)
	{
		// Iterative layouts advance one step and then publish. Other layouts have nothing to step,
		// so their positions are just copied.
		if (baseLayout instanceof IterativeContext)
		{
			IterativeContext process = (IterativeContext) baseLayout;
			process.step();
			applyLocations(baseLayout, entitiesToLayout);
		}
		else
			applyLocations(baseLayout, entitiesToLayout);
	}

	/**
	 * Creates the jung layout selected for this wrapper.
	 * 
	 * @param g the graph to lay out
	 * @param d the size of the layout area
	 * @return the jung layout for the graph
	 */
	private Layout<InternalNode, InternalRelationship> getLayout(	Graph<InternalNode, InternalRelationship> g,
																	Dimension d)
	{

		Layout<InternalNode, InternalRelationship> layout;
		switch (this.layout)
		{
			case CircleLayout:
				layout = new CircleLayout<InternalNode, InternalRelationship>(g);
				break;
			case FRLayout:
				layout = new FRLayout<InternalNode, InternalRelationship>(g);
				break;
			case FRLayout2:
				layout = new FRLayout2<InternalNode, InternalRelationship>(g);
				break;
			case ISOMLayout:
				layout = new ISOMLayout<InternalNode, InternalRelationship>(g);
				break;
			case KKLayout:
				layout = new KKLayout<InternalNode, InternalRelationship>(g);
				break;
			case SpringLayout:
				layout = new SpringLayout<InternalNode, InternalRelationship>(g);
				break;
			case DAGLayout:
				DAGLayout dagLayout = new DAGLayout<InternalNode, InternalRelationship>(g);
				// The root vertices are taken from the graph itself. They depend on the edge
				// direction kept by initGraph.
				dagLayout.setRoot(g);
				layout = dagLayout;
				break;
			case SpringLayout2:
				layout = new SpringLayout2<InternalNode, InternalRelationship>(g);
				break;
			case StaticLayout:
			// Unknown layout numbers fall back to a layout that keeps the coordinates as they are.
			default:
				layout = new StaticLayout<InternalNode, InternalRelationship>(g);
		}
		return layout;
	}

	/**
	 * Copies the positions computed by the jung layout to the nodes.
	 * 
	 * @param layout the jung layout
	 * @param nodes the nodes to update
	 */
	private void applyLocations(Layout<InternalNode, InternalRelationship> layout, InternalNode[] nodes)
	{
		for (InternalNode node : nodes)
		{
			// Each node gets the position the jung layout holds for it.
			Point2D p = layout.transform(node);
			node.setInternalLocation(p.getX(), p.getY());
		}
	}

	/**
	 * Builds a directed jung graph from the nodes and relationships.
	 * 
	 * @param entitiesToLayout the nodes
	 * @param relationshipsToConsider the edges
	 * @return the jung graph
	 */
	private Graph<InternalNode, InternalRelationship> initGraph(InternalNode[] entitiesToLayout,
																InternalRelationship[] relationshipsToConsider)
	{
		// A directed graph keeps each relationship's source-to-destination direction. All nodes
		// are added before any edge, so every edge endpoint is already a vertex.
		Graph<InternalNode, InternalRelationship> g = new DirectedSparseGraph<InternalNode, InternalRelationship>();
		for (InternalNode n : entitiesToLayout)
			g.addVertex(n);
		for (InternalRelationship r : relationshipsToConsider)
			g.addEdge(r, r.getSource(), r.getDestination());
		return g;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#postLayoutAlgorithm(org.eclipse.zest.layouts .dataStructures.InternalNode[],
	 * org.eclipse.zest.layouts.dataStructures.InternalRelationship[])
	 */
	@Override
	protected void postLayoutAlgorithm(InternalNode[] entitiesToLayout, InternalRelationship[] relationshipsToConsider)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#getTotalNumberOfLayoutSteps()
	 */
	@Override
	protected int getTotalNumberOfLayoutSteps()
	{
		// No step count is reported, so Zest gets no progress figures from this layout.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.zest.layouts.algorithms.AbstractLayoutAlgorithm#getCurrentLayoutStep()
	 */
	@Override
	protected int getCurrentLayoutStep()
	{
		// No step count is reported, so Zest gets no progress figures from this layout.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// These labels must stay in step with the constants. A value missing here returns "Error",
		// even though getLayout still gives it a static layout.
		switch (this.layout)
		{
			case CircleLayout:
				return "CircleLayout";
			case FRLayout:
				return "FRLayout";
			case FRLayout2:
				return "FRLayout2";
			case ISOMLayout:
				return "ISOMLayout";
			case KKLayout:
				return "KKLayout";
			case SpringLayout:
				return "SpringLayout (very slow!)";
			case DAGLayout:
				return "DAGLayout";
			case SpringLayout2:
				return "SpringLayout2 (slow)";
			case StaticLayout:
				return "StaticLayout";
		}
		return "Error";
	}

}
