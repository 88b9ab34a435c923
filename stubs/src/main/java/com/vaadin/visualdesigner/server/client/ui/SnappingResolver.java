/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;

/**
 * Snaps elements moved in the designer to a grid and to the edges of the other components below
 * the root, within the snapping distance, and shows guide lines at the snapped edges.
 */
public class SnappingResolver {

	/** Positions to snap to, relative to the grid origin. */
	public interface SnappingGrid {
		public int snapX(int x);

		public int snapY(int y);
	}

	/** Lines every "stepX" pixels across and every "stepY" pixels down; code "RegularGrid,stepX,stepY". */
	public static class RegularGrid implements SnappingGrid {
		private final int stepX, stepY;

		public RegularGrid(String code) {
			String[] parts = code.split(",");
			stepX = Integer.parseInt(parts[1].trim());
			stepY = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : stepX;
		}

		public int snapX(int x) {
			return nearest(x, stepX);
		}

		public int snapY(int y) {
			return nearest(y, stepY);
		}
	}

	/**
	 * Columns of "columnWidth" pixels separated by "gutter" pixels, rows every "rowHeight" pixels;
	 * code "ColumnGrid,columnWidth,gutter,rowHeight". Horizontal positions snap to the column edges.
	 */
	public static class ColumnGrid implements SnappingGrid {
		private final int columnWidth, gutter, rowHeight;

		public ColumnGrid(String code) {
			String[] parts = code.split(",");
			columnWidth = Integer.parseInt(parts[1].trim());
			gutter = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
			rowHeight = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : columnWidth;
		}

		public int snapX(int x) {
			int period = columnWidth + gutter;
			if (period <= 0)
				return x;
			int start = nearest(x, period);
			// the right edge of a column (its start plus the column width) is a snap line too
			int end = (x >= 0 ? x / period : (x + 1) / period - 1) * period + columnWidth;
			return Math.abs(end - x) < Math.abs(start - x) ? end : start;
		}

		public int snapY(int y) {
			return nearest(y, rowHeight);
		}
	}

	private static int nearest(int value, int step) {
		return step <= 0 ? value : Math.round((float) value / step) * step;
	}

	private static SnappingResolver instance;

	private Element root;
	private SnappingGrid grid;
	private int gridOffset;
	private int snappingDistance;
	private boolean snapToGrid, snapToObjects, movingGuides;
	private Element horizontalGuide, verticalGuide;

	public static SnappingResolver get() {
		if (instance == null)
			instance = new SnappingResolver();
		return instance;
	}

	public void setRoot(Element root) {
		this.root = root;
	}

	public void setGrid(SnappingGrid grid) {
		this.grid = grid;
	}

	/** Distance of the grid origin from the root's top left corner, in pixels. */
	public void setGridOffset(int gridOffset) {
		this.gridOffset = gridOffset;
	}

	public void setSnappingDistance(int snappingDistance) {
		this.snappingDistance = snappingDistance;
	}

	public void setSnapToGrid(boolean snapToGrid) {
		this.snapToGrid = snapToGrid;
	}

	public void setSnapToObjects(boolean snapToObjects) {
		this.snapToObjects = snapToObjects;
	}

	public void setMovingGuides(boolean movingGuides) {
		this.movingGuides = movingGuides;
		if (!movingGuides)
			hideGuides();
	}

	/**
	 * Moves the absolutely positioned element (left and top in page pixels) to the nearest snap
	 * position within the snapping distance.
	 */
	public void snap(Element element) {
		hideGuides();
		if (root == null)
			return;
		int originX = root.getAbsoluteLeft() + gridOffset;
		int originY = root.getAbsoluteTop() + gridOffset;
		int x = element.getAbsoluteLeft() - originX;
		int y = element.getAbsoluteTop() - originY;
		int snappedX = x, snappedY = y;
		if (snapToGrid && grid != null) {
			snappedX = within(x, grid.snapX(x), snappedX);
			snappedY = within(y, grid.snapY(y), snappedY);
		}
		if (snapToObjects) {
			NodeList<Element> divs = root.getElementsByTagName("div");
			for (int i = 0; i < divs.getLength(); i++) {
				Element other = divs.getItem(i);
				if (other == element || !other.getClassName().contains("v-absolutelayout-wrapper"))
					continue;
				snappedX = within(x, other.getAbsoluteLeft() - originX, snappedX);
				snappedY = within(y, other.getAbsoluteTop() - originY, snappedY);
			}
		}
		Style style = element.getStyle();
		style.setLeft(element.getAbsoluteLeft() + snappedX - x, Unit.PX);
		style.setTop(element.getAbsoluteTop() + snappedY - y, Unit.PX);
		if (movingGuides) {
			if (snappedX != x)
				verticalGuide = showGuide(verticalGuide, snappedX + gridOffset, -1);
			if (snappedY != y)
				horizontalGuide = showGuide(horizontalGuide, -1, snappedY + gridOffset);
		}
	}

	/** The candidate if it is nearer to the value than the current choice and within the distance. */
	private int within(int value, int candidate, int current) {
		int distance = Math.abs(candidate - value);
		return distance <= snappingDistance && (current == value || distance < Math.abs(current - value)) ? candidate : current;
	}

	private Element showGuide(Element guide, int left, int top) {
		if (guide == null) {
			guide = root.getOwnerDocument().createDivElement();
			guide.setClassName("snapping-guide");
			Style style = guide.getStyle();
			style.setPosition(Style.Position.ABSOLUTE);
			style.setBackgroundColor("#00f");
		}
		Style style = guide.getStyle();
		if (left >= 0) {
			style.setLeft(left, Unit.PX);
			style.setTop(0, Unit.PX);
			style.setWidth(1, Unit.PX);
			style.setHeight(100, Unit.PCT);
		} else {
			style.setTop(top, Unit.PX);
			style.setLeft(0, Unit.PX);
			style.setHeight(1, Unit.PX);
			style.setWidth(100, Unit.PCT);
		}
		root.appendChild(guide);
		return guide;
	}

	private void hideGuides() {
		if (horizontalGuide != null)
			horizontalGuide.removeFromParent();
		if (verticalGuide != null)
			verticalGuide.removeFromParent();
	}
}
