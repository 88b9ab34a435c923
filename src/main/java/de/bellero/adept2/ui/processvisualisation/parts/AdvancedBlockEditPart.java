/*
 * Builds the figure for a block edit part and lets the user collapse it. For any node whose type
 * in the template is not a start-flow node, the figure from the superclass is wrapped in a
 * container that has a flow layout and a dashed gray one-pixel border, followed by a "-" label.
 * Pressing that label toggles the visibility of the wrapped figure. Start-flow nodes keep the
 * plain superclass figure, and refreshVisuals adds nothing to the superclass behaviour.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.globals.ProcessConstants;

import org.eclipse.draw2d.CoordinateListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class AdvancedBlockEditPart extends BlockEditPart {

  protected void refreshVisuals() {
    super.refreshVisuals();
  }

  
  /**
   * Creates a figure for this edit part.
   * 
   * @return the created figure.
   */
  public IFigure createFigure() {
    IFigure figure = super.createFigure();
    // The node type is looked up in the template by the model's ID, so the check depends on the
    // template holding that ID.
    if (!ProcessConstants.NodeType.NT_STARTFLOW.equals(getTemplate().getNodeType(getCastedModel().getID()))) {
      final Label label = new Label("-");
      final IFigure oldFigure = figure;
      // wraps the original figure together with a label toggling its visibility
      figure = new Figure() {
        // Hit testing counts only the label and the wrapped figure, so clicks on the border or on
        // gaps in the flow layout fall through to whatever lies beneath.
        @Override
        public boolean containsPoint(int x, int y) {
          if (label.containsPoint(x, y))
            return true;
          return oldFigure.containsPoint(x, y);
        }
      };
      // The wrapped figure is added before the label, so the flow layout places the label after
      // it.
      figure.add(oldFigure);
      figure.setLayoutManager(new FlowLayout());
      // The line style is set to dashed before the inherited painting runs, so the one-pixel gray
      // border is drawn dashed.
      figure.setBorder(new LineBorder(Display.getDefault().getSystemColor(SWT.COLOR_GRAY), 1) { @Override public void paint(IFigure f, org.eclipse.draw2d.Graphics g, org.eclipse.draw2d.geometry.Insets i) { g.setLineStyle(SWT.LINE_DASH); super.paint(f, g, i); } });
      label.addCoordinateListener(new CoordinateListener() {
        @Override
        public void coordinateSystemChanged(IFigure source) {
          System.out.println("changed");
          // Each time the coordinate system changes, the label is moved back to the container's
          // origin.
          label.setLocation(new Point(0,0));
        }
      });
      label.addMouseListener(new MouseListener() {
        @Override
        public void mouseReleased(MouseEvent me) {
          System.out.println("Released");
          
        }
        @Override
        public void mousePressed(MouseEvent me) {
          // Only the wrapped figure is hidden; the label stays visible so that a second press
          // shows the figure again.
          oldFigure.setVisible(!oldFigure.isVisible());
          System.out.println("Pressed");
        }
        @Override
        public void mouseDoubleClicked(MouseEvent me) {
          System.out.println("Double");
        }
      });
      label.addFigureListener(new FigureListener() {
        @Override
        public void figureMoved(IFigure source) {
        }
      });
      figure.add(label);
    }
    return figure;
  }

}
