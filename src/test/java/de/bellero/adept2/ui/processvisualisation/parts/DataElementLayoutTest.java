/*
 * Tests DataElementLayout on a Figure lane holding data figure proxies. The proxies report a
 * preferred location, size and visibility, and keep the bounds the layout sets. One lane is laid
 * out horizontally, then again with a dependent graph figure, then vertically. Each time the test
 * checks the placed bounds and the lane's preferred size.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;

import java.lang.reflect.Proxy;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.jupiter.api.Test;

/**
 * The data flow lane places each data element at the mean position of its nodes along the graph direction; a data
 * element that would overlap the one before is pushed on, hidden ones take no room, and the lane is at least as long
 * as the graph.
 */
class DataElementLayoutTest
{
	/** A data element figure at its preferred location with its size; only what the lane asks of it. */
	static DataFigureInterface dataFigure(int location, int width, int height, boolean visible)
	{
		// A one-element array holds the bounds passed to setBounds, so getBounds returns what the
		// layout set.
		Rectangle[] bounds = { new Rectangle() };
		return (DataFigureInterface) Proxy.newProxyInstance(DataElementLayoutTest.class.getClassLoader(),
				new Class<?>[] { DataFigureInterface.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getPreferredLocation":
						return location;
					case "getPreferredSize":
						return new Dimension(width, height);
					case "isVisible":
						return visible;
					case "setBounds":
						bounds[0] = new Rectangle((Rectangle) args[0]);
						return null;
					case "getBounds":
						return bounds[0];
					// hashCode and equals work by identity, so the figures behave in the lane's
					// child list and in hashed collections.
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						Class<?> r = method.getReturnType();
						// Other methods return false, 0 or null to match their return type,
						// because a null for a primitive return would throw on unboxing.
						return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
					}
				});
	}

	@Test
	void dataElementsInOrderOfTheirNodesWithoutOverlap()
	{
		Figure lane = new Figure();
		lane.setBounds(new Rectangle(0, 0, 500, 60));
		DataElementLayout layout = new DataElementLayout();
		lane.setLayoutManager(layout);
		// The figures are added out of order, with late before early, so the layout must sort them
		// by preferred location.
		DataFigureInterface late = dataFigure(100, 40, 20, true), early = dataFigure(0, 30, 20, true);
		// At 70 by 70, hidden would overlap early and raise the height if it counted; the asserts
		// show it does neither.
		DataFigureInterface overlapping = dataFigure(110, 50, 30, true), hidden = dataFigure(0, 70, 70, false);
		for (IFigure f : new IFigure[] { late, early, overlapping, hidden })
		{
			lane.add(f);
		}

		layout.layout(lane);
		assertEquals(new Rectangle(0, 0, 30, 20), early.getBounds());
		assertEquals(new Rectangle(100, 0, 40, 20), late.getBounds());
		// 110 would overlap the element at 100..140; pushed behind it with the gap of 10
		assertEquals(new Rectangle(150, 0, 50, 30), overlapping.getBounds());
		// The preferred width of 210 is ten beyond overlapping's end at 200, and the height of 30
		// is the tallest visible element.
		assertEquals(new Dimension(210, 30), layout.getPreferredSize(lane, -1, -1));

		Figure graph = new Figure();
		graph.setPreferredSize(300, 900);
		// A dependent graph 300 wide stretches the horizontal lane from 210 to 300; the graph's
		// height of 900 plays no part here.
		layout.setDependantFigure(graph);
		assertEquals(new Dimension(300, 30), layout.getPreferredSize(lane, -1, -1));

		// a vertical graph: the same along y, the lane as wide as its widest element
		layout.setLayoutOrientation(false);
		// Positions now come from y: late spans 100 to 120, so overlapping at 110 moves to 120
		// plus the gap of 10, which is 130.
		layout.layout(lane);
		assertEquals(new Rectangle(0, 100, 40, 20), late.getBounds());
		assertEquals(new Rectangle(0, 130, 50, 30), overlapping.getBounds());
		// The width of 50 is the widest visible element, and the height takes the graph's 900,
		// which exceeds overlapping's end at 160.
		assertEquals(new Dimension(50, 900), layout.getPreferredSize(lane, -1, -1));
	}
}
