/*
 * Lays out the data flow lane along one axis. major and minor map width and height to the graph
 * direction, so the same code serves both orientations. getDataFigures gives the visible data
 * figures sorted by preferred location. calculatePreferredSize and layout then walk that list with
 * the same rule: each figure starts at its preferred location or just after the previous figure
 * plus GAP, whichever is further along. The setters invalidate the layout so the next pass uses
 * the new orientation or dependant figure.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Layout of the data flow lane. Each visible data element figure is placed along the graph
 * direction at its preferred location (the mean position of the nodes it is connected to); figures
 * that would overlap are pushed on in the graph direction. Along the graph direction the lane is at
 * least as long as the graph figure it depends on.
 */
public class DataElementLayout extends AbstractLayout
{
	/** Space between two data element figures */
	private static final int GAP = 10;

	/** <code>true</code> if the graph runs horizontally */
	private boolean horizontal = true;

	/** The graph figure, whose extent the lane follows */
	private IFigure dependantFigure;

	/**
	 * @param isHorizontal <code>true</code> if the graph runs horizontally
	 */
	public void setLayoutOrientation(boolean isHorizontal)
	{
		this.horizontal = isHorizontal;
		// Invalidating drops any cached preferred size, so the swapped axes are used on the next
		// pass.
		invalidate();
	}

	/**
	 * @param figure the graph figure, whose extent the lane follows
	 */
	public void setDependantFigure(IFigure figure)
	{
		this.dependantFigure = figure;
		invalidate();
	}

	private int major(Dimension d)
	{
		return horizontal ? d.width : d.height;
	}

	private int minor(Dimension d)
	{
		return horizontal ? d.height : d.width;
	}

	/**
	 * @return the visible data element figures, sorted by their preferred location
	 */
	@SuppressWarnings("unchecked")
	private List<DataFigureInterface> getDataFigures(IFigure container)
	{
		List<DataFigureInterface> figures = new ArrayList<DataFigureInterface>();
		// Hidden figures and children that are not data figures are skipped here; those children
		// only count toward the size.
		for (IFigure child : (List<IFigure>) container.getChildren())
		{
			if (child instanceof DataFigureInterface && child.isVisible())
				figures.add((DataFigureInterface) child);
		}
		final List<Integer> locations = new ArrayList<Integer>();
		for (DataFigureInterface figure : figures)
			locations.add(figure.getPreferredLocation());
		final List<DataFigureInterface> unsorted = new ArrayList<DataFigureInterface>(figures);
		Collections.sort(figures, new Comparator<DataFigureInterface>()
		{
			@Override
			public int compare(DataFigureInterface f1, DataFigureInterface f2)
			{
				// The sort is stable, so figures with equal preferred locations keep their child
				// order.
				return Integer.compare(locations.get(unsorted.indexOf(f1)), locations.get(unsorted.indexOf(f2)));
			}
		});
		return figures;
	}

	@Override
	protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint)
	{
		// the preferred locations are in the coordinates of the container's bounds
		Rectangle area = container.getClientArea();
		int origin = horizontal ? area.x : area.y;
		int minorSize = 0;
		int end = origin;
		for (DataFigureInterface figure : getDataFigures(container))
		{
			Dimension size = figure.getPreferredSize();
			// Example, horizontal with origin 0: a figure preferring 0 with width 50 moves end to
			// 60; the next, preferring 30 with width 40, is pushed to 60 and moves end to 110,
			// which includes the trailing GAP.
			end = Math.max(figure.getPreferredLocation(), end) + major(size) + GAP;
			minorSize = Math.max(minorSize, minor(size));
		}
		int majorSize = end - origin;
		// the placeholders (e.g. the invisible minimum extent figure) count with their size
		for (Object child : container.getChildren())
		{
			if (!(child instanceof DataFigureInterface))
			{
				// Placeholders count with their current size, not their preferred size.
				Dimension size = ((IFigure) child).getSize();
				majorSize = Math.max(majorSize, major(size));
				minorSize = Math.max(minorSize, minor(size));
			}
		}
		if (dependantFigure != null)
			majorSize = Math.max(majorSize, major(dependantFigure.getPreferredSize()));

		Dimension result = horizontal ? new Dimension(majorSize, minorSize) : new Dimension(minorSize, majorSize);
		// The insets are added after the axes are mapped back to width and height.
		return result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
	}

	@Override
	public void layout(IFigure container)
	{
		Rectangle area = container.getClientArea();
		int origin = horizontal ? area.x : area.y;
		int end = origin;
		for (DataFigureInterface figure : getDataFigures(container))
		{
			Dimension size = figure.getPreferredSize();
			// The same push rule as in calculatePreferredSize; in the earlier example the second
			// figure is placed at 60, not 30, and across the graph direction every figure sits at
			// the client area's edge.
			int location = Math.max(figure.getPreferredLocation(), end);
			if (horizontal)
				figure.setBounds(new Rectangle(location, area.y, size.width, size.height));
			else
				figure.setBounds(new Rectangle(area.x, location, size.width, size.height));
			end = location + major(size) + GAP;
		}
	}
}
