/*
 * Builds a constraint connection between two 20 by 20 figures whose left edges are 600 apart, and
 * checks what getPoints returns after setPoints. The helpers give each test a fresh connection and
 * turn flat x,y pairs into a PointList. The two tests cover the default case, where arcs replace
 * the routed points, the case after setDepth(0), and a dense route whose points come back
 * unchanged. The last step of the class disposes the display that measuring the label text
 * created.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * A constraint edge replaces its routed points by arcs; depth 0 shows the routed points again, and a segment without
 * room for a bulge stays straight.
 */
class ProcessConnectionTest
{
	static ProcessConnection.ConstraintConnection constraintConnection()
	{
		ProcessConnection.ConstraintConnection connection = new ProcessConnection.ConstraintConnection(null);
		Figure source = new Figure(), target = new Figure();
		source.setBounds(new Rectangle(0, 0, 20, 20));
		target.setBounds(new Rectangle(600, 0, 20, 20));
		// Chopbox anchors put the ends on the borders of the two boxes.
		connection.setSourceAnchor(new ChopboxAnchor(source));
		connection.setTargetAnchor(new ChopboxAnchor(target));
		return connection;
	}

	/**
	 * The connection's label measures its text on a display, which SWT makes on this thread. It is disposed, so that the
	 * image renderer of a later test in this JVM can make its own display thread (SWT allows one display at a time).
	 */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	/**
	 * Reads the values in x,y pairs, so it expects an even count: with an odd count the last x has
	 * no y and xy[i + 1] throws ArrayIndexOutOfBoundsException.
	 */
	static PointList route(int... xy)
	{
		PointList points = new PointList();
		for (int i = 0; i < xy.length; i += 2)
		{
			points.addPoint(xy[i], xy[i + 1]);
		}
		return points;
	}

	@Test
	void depthZeroShowsTheRoutedPoints()
	{
		ProcessConnection.ConstraintConnection connection = constraintConnection();
		PointList route = route(20, 10, 200, 10, 200, 150);
		// A copy is passed so that route keeps the routed points for the comparisons below,
		// whatever the connection does with the list it is given.
		connection.setPoints(route.getCopy());
		// At the default depth the arcs replace the three routed points, so the arrays differ.
		assertFalse(Arrays.equals(route.toIntArray(), connection.getPoints().toIntArray()));

		// The same connection now returns exactly the earlier routed points, so setDepth must
		// rebuild the points from the route it stored.
		connection.setDepth(0);
		assertArrayEquals(route.toIntArray(), connection.getPoints().toIntArray());
	}

	@Test
	void segmentsWithoutBulgeStayStraight()
	{
		// more routed points than the depth of 40: no bulge is left for a segment
		int[] xy = new int[100];
		// Builds 50 points on the line x = 300, with y running from 20 to 510 in steps of 10,
		// which gives 49 segments of 10 pixels each.
		for (int i = 0; i < 50; i++)
		{
			xy[2 * i] = 300;
			xy[2 * i + 1] = 20 + 10 * i;
		}
		ProcessConnection.ConstraintConnection connection = constraintConnection();
		connection.setPoints(route(xy));
		// The output equals the input pairs in order, so no arc was inserted.
		assertArrayEquals(xy, connection.getPoints().toIntArray());
	}
}
