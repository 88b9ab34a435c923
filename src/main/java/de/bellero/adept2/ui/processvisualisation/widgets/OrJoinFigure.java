/*
 * Draws a node whose body is a pentagon pointing left by supplying a different container shape to
 * NodeFigure, which still places its labels and icons inside that shape. tipSize sets how far in
 * from the left edge the slanted sides meet the top and bottom edges.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;

public class OrJoinFigure extends NodeFigure {
  int tipSize = 10;

  @Override
  protected Figure createContainer() {
    return new RectangleFigure() {
      @Override
      public Insets getInsets() {
        // Insets take top, left, bottom, right, so the extra tipSize goes on the left and keeps
        // content off the point; any border's insets are added on top.
        Insets decoration = new Insets(5, tipSize + 5, 5, 5);
        if (this.getBorder() != null)
          decoration.add(this.getBorder().getInsets(this));
        return decoration;
      }

      @Override
      protected void fillShape(Graphics graphics) {
        PointList points = new PointList(5);
        // Subtracting 1 puts the right and bottom edges on the last pixel inside bounds.
        points.addPoint(bounds.x + bounds.width - 1, bounds.y);
        points.addPoint(bounds.x + tipSize, bounds.y);
        // getLeft is the middle of the left edge, which is the tip of the point.
        points.addPoint(bounds.getLeft());
        points.addPoint(bounds.x + tipSize, bounds.y + bounds.height - 1);
        points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
        graphics.fillPolygon(points);
      }

      @Override
      protected void outlineShape(Graphics graphics) {
        PointList points = new PointList(5);
        points.addPoint(bounds.x + bounds.width - 1, bounds.y);
        points.addPoint(bounds.x + tipSize, bounds.y);
        points.addPoint(bounds.getLeft());
        points.addPoint(bounds.x + tipSize, bounds.y + bounds.height - 1);
        points.addPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 1);
        graphics.drawPolygon(points);
        // Inner line marks off the point; with bounds.x 0 and tipSize 10 it runs down at x 10.
        graphics.drawLine(bounds.x + tipSize, bounds.y, bounds.x + tipSize, bounds.y + bounds.height - 1);
      }
    };
  }
}
