package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.ui.processvisualisation.parts.LabelLocator;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class ProcessConnection
  extends    PolylineConnection implements ProcessConnectionInterface
{

  protected Label                 label;

  
  AbstractLocator locator;

  public final static int SELECTED_LINE_WIDTH   = 2;

  public final static int UNSELECTED_LINE_WIDTH = 1;

  public final static int FOCUS_LINE_WIDTH      = 2;
  
  public ProcessConnection()
  {
    this( null );
  }

  public ProcessConnection(String text)
  {
    createFigure();
    setText( text );
    // setImage always shows the label, so it ends visible even when text is null.
    setImage( null );

    setTargetDecoration( new PolygonDecoration() );
  }

  public void setText(String text)
  {
    if( text == null )
    {
      label.setText( null );
      label.setVisible( false );
    }
    else
    {
      label.setText( text );
      label.setVisible( true );
      label.setToolTip(new Label(text));
    }
  }

  public void setImage(Image image)
  {
    label.setIcon( image );
    label.setVisible( true );
  }

  protected void createFigure()
  {
    label = createLabel();
    add( label );

    locator = new LabelLocator(this);
    locator.setRelativePosition(PositionConstants.NORTH);
    locator.setGap( 2 );
    
    getLayoutManager().setConstraint( label, locator );
  }

  protected Label createLabel()
  {
    Label label = new Label();
    label.setOpaque( false );
    return label;
  }



  /**
   * 0 is unselected, 1 selected, 2 focused; other values leave the width unchanged.
   */
  public void setSelected(int value)
  {
    switch( value )
    {
      case 0:
        setLineWidth( UNSELECTED_LINE_WIDTH );
        break;

      case 1:
        setLineWidth( SELECTED_LINE_WIDTH );
        break;

      case 2:
        setLineWidth( FOCUS_LINE_WIDTH );
    }

  }

  public void setColor(Color color)
  {
    setForegroundColor( color );
  }



  /**
   * A dashed sync connection.
   */
  public static class SyncConnection
    extends ProcessConnection
  {

    public SyncConnection()
    {
      setTargetDecoration( new PolygonDecoration() );
      setLineStyle( Graphics.LINE_DASH );
    }
  }

  /**
   * A curved, dashed connection representing a constraint edge.
   */
  public static class ConstraintConnection
    extends ProcessConnection
  {

    private final ConstraintEdge constraintEdge;
    private int                  curveDepth = 0;
    private boolean              inverse    = false;

    public ConstraintConnection(ConstraintEdge ce)
    {
      constraintEdge = ce;
      setTargetDecoration( new PolylineDecoration() );
      setLineStyle( Graphics.LINE_CUSTOM );
      // 2 pixels drawn, 4 pixels gap.
      setLineDash( new float[] { 2, 4 } );
      curveDepth = 40;
    }
    
    public ConstraintEdge getConstraintEdge()
    {
      return constraintEdge;
    }
    
    public void setDepth( int depth )    
    {
      // A negative depth also selects the complementary arcs.
      inverse = depth < 0;
      curveDepth = depth;
      updateArc( routedPoints != null ? routedPoints : getPoints() );
    }
    
    /**
     * Runs from the superclass constructor, before this class's field initializers, so it may only
     * use inherited fields.
     */
    protected void createFigure()
    {
      label = createLabel();
      add( label );

      locator = new ConnectionLocator(this);
      locator.setRelativePosition(PositionConstants.SOUTH);
      locator.setGap( 2 );
      
      getLayoutManager().setConstraint( label, locator );
    }
    
    /**
     * Points only arrive through setPoints, where they are replaced by arcs.
     */
    public void addPoint(Point pt)
    {
      // ignore
    }
    
    public void setPoints(PointList points)
    {
      // the routed points are replaced by a curved approximation
      routedPoints = points.getCopy();
      updateArc( points );
    }
    
    /**
     * Replaces each segment of the given point list by an arc and sets the
     * resulting points on this connection.
     * 
     * @param pointList the routed points of the connection
     */
    protected void updateArc(PointList pointList)
    {
      if( pointList.size() < 2 )
      {
        return;
      }
      if( center.getParent() == this )
      {
        remove( center );
      }
      pointList.getFirstPoint();
      pointList.getLastPoint();
        
      PointList points = null;
      
      // Depth 0 keeps the routed points as straight segments.
      if(curveDepth == 0)
      {
        super.setPoints( pointList );
        return;
      }
      // The first incoming direction is straight down or up, depending on whether the route starts
      // below the source figure's center.
      PrecisionPoint prev = new PrecisionPoint(getSourceAnchor().getOwner().getBounds().getCenter());
      new PrecisionPoint(getTargetAnchor().getOwner().getBounds().getCenter());
      points = new PointList();
      
      // Integer share of the total depth per segment, e.g. depth 40 over 3 routed points gives 13;
      // with more points than the depth it becomes 0 and cd is 0.
      int d = curveDepth / pointList.size();
      
      boolean inv = inverse;
      PrecisionPoint p1 = new PrecisionPoint(pointList.getFirstPoint());
      Vector prevDir = p1.preciseY - prev.preciseY > 0 ? DOWN : UP;
      
      for( int i = 1; i < pointList.size(); i++ )
      {
        PrecisionPoint p2 = new PrecisionPoint(pointList.getPoint( i ));
        Vector v = new Vector( p1, p2 );
        // The bulge is capped at a sixth of the segment length, e.g. a 60 pixel segment with d 13
        // bulges 10.
        float cd = (float)(v.getLength()/6.0 < d ? v.getLength()/6.0f : d );
        Point lastSegPoint;
        // The sign of the cross product with the incoming direction picks the side, so every arc
        // bends the same way relative to the path; that side uses negated depth and the opposite
        // inverse flag.
        if(cd == 0)
        {
          // No bulge left for this segment, so it stays straight.
          points.addPoint( p1 );
          lastSegPoint = null;
        }
        else if(v.getCrossProduct( prevDir ) < 0)
        {          
          lastSegPoint = arcSegment( p1, p2, points, -cd, !inv );
        }
        else
        {
          lastSegPoint = arcSegment( p1, p2, points, cd, inv);
        }
        // The next segment's side is judged against the direction of this arc's last piece, not
        // against the straight chord.
        prevDir = new Vector(lastSegPoint != null ? new PrecisionPoint(lastSegPoint) : p1, p2);
        p1 = p2;
      }
      points.addPoint( p1 );
      super.setPoints( points );
    }

    private static final Vector DOWN = new Vector(0,1);
    private static final Vector UP = new Vector(0,-1);

    /**
     * Adds the points of an arc between two points to the given point list.
     * 
     * <p>The arc's center and radius are computed in cartesian coordinates
     * from the chord between the two points and the given depth. The arc
     * is then sampled in line segments of roughly 16 pixels.
     * 
     * <p>The code assumes that a y increment goes from top to bottom.
     * Mathematically this is a decrement since the origin is in the bottom
     * left of the screen.
     * 
     * @return the last point added after the start point, or
     *         <code>null</code> if no such point was added
     */
    private Point arcSegment(Point p1st, Point p2nd, PointList points, float arcDepth, boolean inverse)
    {
    	float arcStart  = 0;
    	float arcEnd    = 0;
    	float arcLength = 0;
		float cartCenterX, cartCenterY; 
		cartCenterX = cartCenterY = 0; //x/y location of the center of the arc
		float r = 0;
		
		// transform points to ensure all quadrants functional
		float x1 = p1st.x;
		// y is negated so the geometry runs with y pointing up; it is negated back at 357 and 369.
		float y1 = -p1st.y;
		float x2 = p2nd.x;
		float y2 = -p2nd.y;

		// Equal points give a full circle of diameter arcDepth, starting at its lowest point
		// (-PI/2), which is p1st itself.
		if (p1st.equals(p2nd)) 
		{
			arcStart = -PI/2;
			arcLength = PI*2;
			cartCenterX = x1;
			cartCenterY = y1 + arcDepth/2;
			r = arcDepth/2;
		}
		else 
		{
			// Chords running leftwards flip the depth so the bulge stays on the side the caller
			// asked for.
			if (x1 >= x2) arcDepth = -arcDepth;  // ensure that we get the right quadrant
			float cartChordX = (x2+x1)/2;  // x/y cartesian center of chord
			float cartChordY = (y2+y1)/2;
			float chordLength = (float)Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
			// A depth of half the chord or more is cut to a third of the chord with its sign kept,
			// e.g. chord 30 and depth 20 becomes 10.
			if (Math.abs(arcDepth) >= chordLength/2) {
				arcDepth = chordLength/3*(arcDepth/Math.abs(arcDepth));
			}
			// Radius from chord and bulge height: for chord 60 and depth 10, (900 + 100) / 20 =
			// 50; it carries the sign of the depth until 337.
			r = ((chordLength/2)*(chordLength/2)+arcDepth*arcDepth)/(2*arcDepth); 
			float chordNormal = 0;
			if (Math.abs(x1-x2) <= .000001) chordNormal = Float.NaN;  // Vertical line
			else if (Math.abs(y1-y2) <= .000001) chordNormal = Float.POSITIVE_INFINITY; // horizontal line
			else chordNormal = (float)-1*(y2-y1) / (x2-x1);
			if (Float.isNaN(chordNormal)) 
			{	// vertical chord line
				cartCenterX = y1 > y2 ? cartChordX - r + arcDepth : cartChordX + r - arcDepth;
				cartCenterY = cartChordY;
				float th1 = PI/2;
			}
			else if (Float.isInfinite(chordNormal)) 
			{  // horizontal line
				cartCenterX = cartChordX;
				cartCenterY = cartChordY + r - arcDepth;
				float th1 = 0;
			} 
			else 
			{
				float th1 = (float)Math.atan(chordNormal);
				cartCenterX = (r - arcDepth)*(float)Math.sin(th1) + cartChordX;
				cartCenterY = (r - arcDepth)*(float)Math.cos(th1) + cartChordY;
			}
			float cartArcX1 = x1 - cartCenterX;  // Translate orgin of Arc Cartesian coords for calculation of the angles
			float cartArcY1 = y1 - cartCenterY;
			float cartArcX2 = x2 - cartCenterX; 
			float cartArcY2 = y2 - cartCenterY;
			
			
			arcStart = angleRadians(cartArcX1, cartArcY1);
			arcEnd   = angleRadians(cartArcX2, cartArcY2);
			// Keeps the end angle after the start so the arc is walked counterclockwise.
			if (arcEnd < arcStart) arcEnd += PI + PI;  
			arcLength = arcEnd - arcStart;
			//add paddings at the begin and the end of the segment
			float pad = PI/Math.abs(r);
			arcStart += pad;
			arcEnd -= pad;
			arcLength = arcEnd - arcStart;
			// The inverse flag takes the complementary arc, walked clockwise from the start at
			// 352.
			if (inverse) arcLength = PI*2 - arcLength;
		}
		r = Math.abs(r);  
		// Time to make the line segments
		float x = 0;
		float y = 0;
		Point p = null;
		points.addPoint(p1st);
		float length = arcLength*r;
		// The cast comes before the division, e.g. length 100 gives 6 pieces of about 16 pixels.
		int steps = (int)length/16; // 16 pixels per line segment.
		// Minimums of 5 or 4 pieces keep short arcs round; arcs under 45 degrees get at most 6.
		if (steps < 5 && length > 10) steps = 5;
		if (arcLength < PI/4 && steps > 6) steps = 6;
		if (steps < 4 && length > 4) steps = 4;
		float stepSize = arcLength/steps;
		float step;
		if (inverse) 
		{
			step = arcStart - stepSize;
			// Only steps - 1 inner points are added; the end point is added as the next segment's
			// start or by the caller at 244.
			for (int i=1; i < steps; i++) 
			{
				x = r*(float)Math.cos(step)+cartCenterX; 
				y = r*(float)Math.sin(step)+cartCenterY;
				p = new Point(Math.round(x), Math.round(-y));   // transform back from Arc Cartesian space
				points.addPoint(p);
				step -= stepSize;
			}
		} 
		else 
		{
			step = arcStart + stepSize;  
			for (int i=1; i < steps; i++) 
			{
				x = r*(float)Math.cos(step)+cartCenterX; 
				y = r*(float)Math.sin(step)+cartCenterY;
				p = new Point(Math.round(x), Math.round(-y));   // transform back from arc cartesion space
				points.addPoint(p);
				step += stepSize;
			}
		}
		return p;
	}
    
    /**
     * the angleRadians method takes the cartesian coordinates of a point and
     * calculates the angular position (in radians) relative to the origin
     * */
    float angleRadians(float x, float y)
    {
    	// atan covers -PI/2 to PI/2 only; the quadrant shift maps the result into 0 to 2PI.
    	float theta = (float)Math.atan(y / x);
    	switch (findQuadrant(x,y)) {
    		case 1: return theta;
    		case 2:
    		case 3: return theta + PI;
    		case 4: return theta + 2*PI;
    		default: return theta;
    	}
    }
    
    /**
     * the findQuadrant returns a quadrant based on the
     * x/y given to the method.  The method returns the
     * quadrants with the following angular positions:
     * <ol>
     * <li> 0 - 90 degrees
     * <li> 90 - 180 degrees
     * <li> 180 - 270 degrees
     * <li> 270 - 360 degrees
     * </ol>
     * <p>We set a point on the line as a quadrant too.
     * */
    protected int findQuadrant(float x, float y) {
    	// Points on an axis fall into the lower-numbered neighbour in this order: positive x axis
    	// is 4, positive y axis is 2.
    	if (y > 0) {
    		if (x > 0) return 1;
    		return 2;
    	}
    	if (x > 0) return 4;
    	return 3;
    }
    
    public int getDepth()
    {
    	return curveDepth;
    }

    /**
     * Five-digit approximation used for all angle math in this class.
     */
    private final static float PI = (float)(3.14159);
    private RectangleFigure center = new RectangleFigure(); 
    /** The last routed points, before they were replaced by arcs. */
    private PointList routedPoints;
    

  }

  /**
   * A loop connection with a little circle at the source end.
   */
  public static class LoopConnection
    extends ProcessConnection
  {
    public LoopConnection()
    {
      setTargetDecoration( new PolygonDecoration() );
      setSourceDecoration(new CircleDecoration( 7 ));
      setLineStyle( Graphics.LINE_SOLID );
    }
    
    @Override
    public Object getRoutingConstraint()
    {
      return "LOOP_EDGE";
    }
  }
  
  public static class CircleDecoration
  extends Ellipse
  implements RotatableDecoration
  {
    int diameter;
    
    public CircleDecoration(int diameter)
    {
      this.diameter = diameter;
    }
    
    @Override
    public void setReferencePoint( Point p )
    {
      // Centers the circle on the current location, one pixel higher; the reference point is not
      // used.
      setBounds( new Rectangle(getLocation().x-diameter/2, getLocation().y-diameter/2-1, diameter, diameter) );
    }

    @Override
    protected void fillShape( Graphics graphics )
    {
      super.fillShape(graphics);
    }
    
    @Override
    protected void outlineShape( Graphics graphics )
    {
      super.outlineShape(graphics);
    }
  }

  
  /**
   * A data edge connection.
   */
  public static class DataEdgeConnection
    extends ProcessConnection
  {

    public DataEdgeConnection()
    {
      setTargetDecoration( new PolylineDecoration() );
      this.setLineStyle( Graphics.LINE_DASH );
      // Data edges show no label, though setText still updates it.
      this.remove( label );
    }
  }

  /** The "..." label shown on an edge that spans hidden nodes, or null. */
  private Label dots;

  public void showDotsOnProcessConnection(boolean value)
  {
    if( dots != null )
    {
      remove( dots );
      dots = null;
    }
    if( value )
    {
      dots = new Label( "..." );
      dots.setOpaque( true );
      add( dots, new ConnectionLocator( this, ConnectionLocator.MIDDLE ) );
    }
  }

  /** Dash pattern of a LINE_CUSTOM line, or null (Draw2d 3.2 shapes have no own dash pattern). */
  private int[] lineDash;

  public void setLineDash(float[] dash)
  {
    lineDash = new int[dash.length];
    for( int i = 0; i < dash.length; i++ )
      lineDash[i] = Math.round( dash[i] );
    repaint();
  }

  @Override
  protected void outlineShape(Graphics g)
  {
    if( lineDash != null )
      g.setLineDash( lineDash );
    super.outlineShape( g );
  }

  /**
   * Plane vector (Draw2d 3.2 has no geometry.Vector) with the operations the constraint arcs use.
   */
  static class Vector
  {
    final double x, y;

    Vector(double x, double y)
    {
      this.x = x;
      this.y = y;
    }

    Vector(PrecisionPoint start, PrecisionPoint end)
    {
      this( end.preciseX - start.preciseX, end.preciseY - start.preciseY );
    }

    double getLength()
    {
      return Math.sqrt( x * x + y * y );
    }

    double getCrossProduct(Vector v)
    {
      return x * v.y - y * v.x;
    }
  }
}
