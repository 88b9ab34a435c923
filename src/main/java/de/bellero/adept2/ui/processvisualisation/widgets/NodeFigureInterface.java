package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Widget class representing a node in the process model
 */
public interface NodeFigureInterface extends IFigure
{

    /**
     * The not-selected and not-focused borders are 2-pixel margins, the same insets as the
     * selected line border and the focus border. Toggling selection or focus therefore neither
     * resizes the figure nor moves its content. These border instances are shared by every figure.
     */
    public static final Border BORDER_NOTSELECTED = new MarginBorder(2);
    public static final Border BORDER_SELECTED = new LineBorder(ColorConstants.black, 2);
    public static final Border BORDER_NOFOCUS = new MarginBorder(2);
    /**
     * The insets are overridden to 2 so that they match BORDER_NOFOCUS.
     */
    public static final Border BORDER_FOCUS = new FocusBorder()
    {
        @Override
        public Insets getInsets(IFigure figure)
        {
            return new Insets(2);
        }
    };

    /**
     * Sets the ToolTip text for the activity.
     *
     * @param text tooltip text
     */
    public void setToolTipText(String text);

    /**
     * Sets the text of the activity label shown in the center of the figure.
     *
     * @param primary Primary standard label
     * @param secondary optional secondary label
     */
    void setText(String primary, String secondary);

    /**
     * Sets the text of the activity label shown in the center of the figure.
     *
     * @param text1 Primary standard label
     * @param icon1 Icon for primary label. Can be null.
     * @param text2 optional secondary label. Can be null.
     * @param icon2 Icon for secondary label. Can ve null. Ignored if <code>text2</code> is <code>null</code>
     */
    public void setText(String text1, Image icon1, String text2, Image icon2);

    /**
     * Sets an icon and text above the node.
     *
     * @param icon icon
     * @param text label text
     */
    public void setTopLabel(Image icon, String text);

    /**
     * Sets an icon at the top of the node.
     * (calls setTopLabel(icon, null))
     *
     * @param icon icon
     */
    public void setIcon(Image icon);

    /**
     * Returns the icon symbolizing EBP activities.
     * @return ebp icon
     */
    public Image getEBPIcon();

    /**
     * Sets the icon displayed at the bottom of the node and referencing an EBP activity.
     * @param icon icon referencing EBP activity
     */
    public void setEBPIcon(Image icon);

    /**
     * Sets the icon displayed at the bottom of the node and indicating a grouping.
     * @param icon grouping icon
     */
    public void setGroupingIcon(Image icon);

    /**
     * Returns the icon symbolizing Search&Reuse activities
     * @return SaR icon
     */
    public Image getSARIcon();

    /**
     * Sets the icon displayed at the bottom of the node and indicating a reuse activity.
     * @param icon search and reuse icon
     */
    public void setSARIcon(Image icon);

    /**
     * Returns the icon symbolizing activities with descriptions.
     * @return description icon
     */
    public Image getDescIcon();

    /**
     * Sets the icon displayed at the bottom of the node and indicating a linked description document.
     * @param icon description icon
     */
    public void setDescIcon(Image icon);

    /**
     * Sets the text display under of the node
     *
     * @param comment text display under of the node
     */
    public void setComment(String comment);

    /**
     * Set the text color for the activity node.
     *
     * @param textColor color
     */
    public void setTextColor(Color textColor);

    /**
     * Set the border color for the activity node.
     *
     * @param borderColor color
     */
    public void setBorderColor(Color borderColor);

    /**
     * Set the background color for the container
     */
    @Override
    public void setBackgroundColor(Color backgroundColor);

    /**
     * Set the text and border color
     */
    @Override
    public void setForegroundColor(Color color);

    /**
     * This method is called when the activity node is selected or deselected.
     *
     * @param selected boolean
     */
    public void setSelected(boolean selected);

    /**
     * This method is called when the activity node is focused or unfocused.
     *
     * @param focus boolean
     */
    public void setFocused(boolean focus);

    /**
     * Returns a reference to the IFigure the used as an Anchor.
     *
     * @return IFigure used as an Anchor.
     */
    public IFigure getAnchorFigure();

    /**
     * This method sets an error icon to the NodeFigure
     *
     * @param icon adds an error icon to the figure
     */
    public void setErrorIcon(Image icon);

    /**
     * This method returns the primary label
     *
     * @return Label the primary label of the NodeFigure
     */
    public Label getPrimaryLabel();

    /**
     * Highlight the line surrounding the node figure in bold
     * and additionally change the color of the NodeFigure.
     *
     */
    public void highlightLine();

    /**
     * Undo highlighting (normal font style + original color)
     */
    public void unHighlightLine();

    /**
     * This method identifies the name of the outer and inner
     * NodeFigure element which has been clicked.
     *
     * @param e MouseEvent containing x,y-coordinates of the location hovered over.
     * @return Name of the clicked element as String.
     */
    public String getNameOfClickedFigureElement(MouseEvent e);

    /**
     * Set a flag whether the layout should be horizontal or vertical.
     * @param isHorizontal
     */
    public void setLayoutOrientation(boolean isHorizontal);

    /**
     * Returns true if the layout is horizontal or false if the layout is vertical
     * @return
     */
    public boolean hasHorizontalLayout();
}
