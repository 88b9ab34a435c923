// Stand-in for Eclipse Zest (not served by Maven Central): working copy of a node during a layout run.
package org.eclipse.zest.layouts.dataStructures;

import org.eclipse.zest.layouts.LayoutEntity;

/**
 * Holds the location of an entity while an algorithm works; the result is written back to the
 * entity at the end of the run.
 */
public class InternalNode {

	private final LayoutEntity entity;
	private double x;
	private double y;

	public InternalNode(LayoutEntity entity) {
		this.entity = entity;
		this.x = entity.getXInLayout();
		this.y = entity.getYInLayout();
	}

	public LayoutEntity getLayoutEntity() {
		return entity;
	}

	public double getCurrentX() {
		return x;
	}

	public double getCurrentY() {
		return y;
	}

	public double getWidth() {
		return entity.getWidthInLayout();
	}

	public double getHeight() {
		return entity.getHeightInLayout();
	}

	public void setInternalLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
