package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * A ConnectionAnchor to anchor a constraint edge at the start or completion side of a figure.
 */
public class ConstraintAnchor extends AbstractConnectionAnchor implements ConnectionAnchor {

  private final ReferencePoint referencePoint;
  @SuppressWarnings("unused")
  private boolean source;

  /**
   * Constructor, init of ConstraintAnchor.
   * 
   * @param owner the figure owning this anchor
   * @param referencePoint the side of the owner to anchor at, may be null for the center
   * @param source whether this anchor is the source of the connection
   */
  public ConstraintAnchor(IFigure owner, ReferencePoint referencePoint, boolean source) {
    super(owner);
    this.referencePoint = referencePoint;
    this.source = source;
  }


  /**
   * Return the location.
   */
  public Point getLocation(Point reference) {
    // The bounds are copied so that translating them to absolute coordinates leaves the owner's
    // bounds untouched.
    Rectangle r = getOwner().getBounds().getCopy();
    getOwner().translateToAbsolute(r);
    int horizontal;
    // A null reference point anchors at the horizontal center.
    if (referencePoint != null) {
      switch (referencePoint) {
        case START:
          horizontal = SWT.LEFT;
          break;
        case COMPLETION:
          horizontal = SWT.RIGHT;
          break;
        default:
          horizontal = SWT.CENTER;
          break;
      }
    } else
      horizontal = SWT.CENTER;
    Point point = getCornerLocation(r, horizontal);
    return point;
  }
  
  private Point getCornerLocation(Rectangle r, int horizontal) {
    // The y value is always the vertical center. Only x depends on the side.
    int y = r.getCenter().y;
    int x;
    switch (horizontal) {
      case SWT.RIGHT:
        // Subtracting 1 keeps the point on the last pixel inside the bounds, e.g. x=10 and
        // width=20 give 29.
        x = r.x + r.width - 1; 
        break;
      case SWT.LEFT:
        x = r.x; 
        break;
      default:
        // E.g. x=10 and width=20 give 20.
        x = r.x + r.width / 2;
        break;
    }
    Point point = new Point(x, y);
    return point;
  }


  public static enum ReferencePoint {
    START,
    COMPLETION
  }
}
