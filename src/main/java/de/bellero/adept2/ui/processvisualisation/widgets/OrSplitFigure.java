/*
 * Draws a node whose body is a pentagon pointing right by supplying a different container shape to
 * NodeFigure, which still places its labels and icons inside that shape. tipSize sets how far in
 * from the right edge the slanted sides meet the top and bottom edges.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;

public class OrSplitFigure extends NodeFigure {
  int tipSize = 10;

  @Override
  protected Figure createContainer() {
    return new RectangleFigure() {
      @Override
      public Insets getInsets() {
        // Insets take top, left, bottom, right, so the extra tipSize goes on the right and keeps
        // content off the point; any border's insets are added on top.
        Insets decoration = new Insets(5, 5, 5, tipSize + 5);
        if (this.getBorder() != null)
          decoration.add(this.getBorder().getInsets(this));
        return decoration;
      }

      @Override
      protected void fillShape(Graphics graphics) {
        PointList points = new PointList(5);
        points.addPoint(bounds.getTopLeft());
        // For bounds.x 0, width 100 and tipSize 10, the slant starts at x 90.
        points.addPoint(bounds.x + bounds.width - tipSize, bounds.y);
        // getRight is the middle of the right edge, which is the tip of the point.
        points.addPoint(bounds.getRight());
        points.addPoint(bounds.x + bounds.width - tipSize, bounds.y + bounds.height - 1);
        points.addPoint(bounds.x, bounds.y + bounds.height - 1);
        graphics.fillPolygon(points);
      }

      @Override
      protected void outlineShape(Graphics graphics) {
        PointList points = new PointList(5);
        points.addPoint(bounds.getTopLeft());
        points.addPoint(bounds.x + bounds.width - tipSize, bounds.y);
        points.addPoint(bounds.getRight());
        points.addPoint(bounds.x + bounds.width - tipSize, bounds.y + bounds.height - 1);
        points.addPoint(bounds.x, bounds.y + bounds.height - 1);
        graphics.drawPolygon(points);
        // Inner line at the same x as where the slants start marks off the point from the body.
        graphics.drawLine(bounds.x + bounds.width - tipSize, bounds.y, bounds.x + bounds.width - tipSize, bounds.y
            + bounds.height - 1);
      }
    };
  }
}
