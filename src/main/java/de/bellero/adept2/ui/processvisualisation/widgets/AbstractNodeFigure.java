/*
 * Builds a process-node figure as a vertical stack. The stack holds a top label, then a focus
 * frame wrapping the subclass-made container with the primary and secondary labels, then a row of
 * status icons, and an optional comment label at the bottom. Setters rebuild or reorder these
 * children in place, and colour, selection and focus changes go to the container or frame rather
 * than the whole figure. The container comes from createContainer(), which runs during
 * construction, before any subclass constructor body. highlightLine() and unHighlightLine() also
 * need that container to be a Shape.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractNodeFigure extends Figure implements NodeFigureInterface {

    /**
     * Sits in the container only while the last setText call passed non-null text for it; its icon
     * also carries the error icon.
     */
    private final Label primaryLabel;
    private final Label secondaryLabel;
    protected Label topLabel;
    /**
     * Child of this figure only while a non-null comment is set, always placed after the icon row.
     */
    private final Label bottomLabel;
    /**
     * Each of these icons is added to bottomContainer on its first setter call and stays there,
     * even with a null image.
     */
    private final ImageFigure ebpIcon;
    private final ImageFigure groupingIcon;
    private final ImageFigure sarIcon;
    private final ImageFigure descIcon;
    protected Label toolTipLabel;

    protected Figure container;
    protected Figure bottomContainer;
    protected Figure focusBorder;

    /**
     * Kept so setBorderColor can reapply the current text colour to the labels.
     */
    private Color textColor = ColorConstants.black;

    /**
     * Only stored and reported here; changing it does not relayout the figure.
     */
    protected boolean isHorizontal;

    protected AbstractNodeFigure()
    {
        this.primaryLabel = new Label();
        this.secondaryLabel = new Label();
        this.topLabel = new Label();
        this.bottomLabel = new Label();
        this.ebpIcon = new ImageFigure();
        this.groupingIcon = new ImageFigure();
        this.sarIcon = new ImageFigure();
        this.descIcon = new ImageFigure();
        this.toolTipLabel = new Label();
        this.isHorizontal = true;
        // Must follow the field setup above because initializeFigure adds topLabel and
        // toolTipLabel and calls the subclass's createContainer.
        initializeFigure();
    }

    protected void initializeFigure()
    {
        // A vertical flow: children stack as top label, focus frame, icon row, then the comment
        // label when present.
        FlowLayout layout = new FlowLayout(false);
        setLayoutManager(layout);
        layout.setMinorAlignment(0);
        layout.setMajorSpacing(0);
        layout.setMinorSpacing(0);
        // Stretching the minor axis gives every stacked child the full figure width.
        layout.setStretchMinorAxis(true);
        setBorder(NodeFigureInterface.BORDER_NOTSELECTED);

        // Index 0 keeps the top label first even if children were added earlier.
        add(topLabel, 0);

        container = this.createContainer();
        container.setLayoutManager(new ToolbarLayout(false));
        container.setBorder(NodeFigureInterface.BORDER_NOTSELECTED);
        // The icon row flows horizontally; the setters append icons to it in call order.
        bottomContainer = new Figure();
        FlowLayout bottomContainerLayout = new FlowLayout(true);
            bottomContainerLayout.setMajorAlignment(2);
        bottomContainerLayout.setMinorSpacing(0);
        bottomContainer.setLayoutManager(bottomContainerLayout);

        // The frame holds only the container, so its focus border draws around the node body and
        // not around the top label or icon row.
        focusBorder = this.createFocusBorder();
        FlowLayout focusBorderLayout = new FlowLayout(true);
            focusBorderLayout.setMajorAlignment(0);
        focusBorder.setLayoutManager(focusBorderLayout);
        focusBorder.setBorder(NodeFigureInterface.BORDER_NOFOCUS);
        focusBorder.add(container);
        add(focusBorder);
        add(bottomContainer);

        // One tooltip label is reused; setToolTipText only changes its text.
        setToolTip(this.toolTipLabel);
    }

    /**
     * Create the container containing the primary and secondary label.
     * Subclasses must define the layout within the container.
     *
     * @return newly created container figure
     */
    protected abstract Figure createContainer();

    /**
     * The default frame paints nothing itself; its 2-pixel insets reserve room so switching
     * between focus borders does not shift the container.
     */
    protected Figure createFocusBorder() {
        Figure fig = new RectangleFigure()
        {
            @Override
            public Insets getInsets()
            {
                return new Insets(2);
            }

            @Override
            protected void fillShape(Graphics graphics)
            {
            }

            @Override
            protected void outlineShape(Graphics graphics)
            {
            }
        };
        return fig;
    }

    @Override
    public void setToolTipText(String text)
    {
        this.toolTipLabel.setText(text);
    }

    @Override
    public void setText(String text, String text2)
    {
        // Reuses the labels' current icons, including an error icon, so only the texts change.
        setText(text, primaryLabel.getIcon(), text2, secondaryLabel.getIcon());
    }

    @Override
    public void setText(String text1, Image icon1, String text2, Image icon2)
    {
        // Keeps a non-Label child across the rebuild and re-adds it last; with several such
        // children only the last survives. Example: [primary, secondary, X] with setText("A",
        // null, null, null) becomes [primary "A", X].
        IFigure plusFigure = null;
        if ( container.getChildren().size() > 0 )
        {
            for ( Object object : container.getChildren() )
                if ( ! (object instanceof Label) )
                    plusFigure = (IFigure) object;
            container.removeAll();
        }
        // A null text leaves that label out of the container entirely.
        if (text1 != null)
        {
            primaryLabel.setText(text1);
            primaryLabel.setIcon(icon1);
            container.add(primaryLabel);
        }
        if (text2 != null)
        {
            secondaryLabel.setText(text2);
            secondaryLabel.setIcon(icon2);
            container.add(secondaryLabel);
        }
        if (plusFigure != null)
            container.add(plusFigure);
    }

    @Override
    public void setTopLabel(Image icon, String text)
    {
        topLabel.setIcon(icon);
        topLabel.setText(text);
    }

    @Override
    public void setIcon(Image icon)
    {
        setTopLabel(icon, null);
    }

    @Override
    public Image getEBPIcon()
    {
        return ebpIcon.getImage();
    }

    @Override
    public void setEBPIcon(Image icon)
    {
        // Removing before adding moves the icon to the end of the row. Example: setSARIcon,
        // setEBPIcon, setSARIcon gives the order ebp, sar.
        if (bottomContainer.getChildren().contains(ebpIcon))
        {
            bottomContainer.remove(ebpIcon);
        }
        ebpIcon.setImage(icon);
        bottomContainer.add(ebpIcon);
    }

    @Override
    public void setGroupingIcon(Image icon)
    {
        if (bottomContainer.getChildren().contains(groupingIcon))
        {
            bottomContainer.remove(groupingIcon);
        }
        groupingIcon.setImage(icon);
        bottomContainer.add(groupingIcon);
    }

    @Override
    public Image getSARIcon()
    {
        return sarIcon.getImage();
    }

    @Override
    public void setSARIcon(Image icon)
    {
        if (bottomContainer.getChildren().contains(sarIcon))
        {
            bottomContainer.remove(sarIcon);
        }
        sarIcon.setImage(icon);
        bottomContainer.add(sarIcon);
    }

    @Override
    public Image getDescIcon() {
        return descIcon.getImage();
    }

    @Override
    public void setDescIcon(Image icon) {
        if (bottomContainer.getChildren().contains(descIcon))
        {
            bottomContainer.remove(descIcon);
        }
        descIcon.setImage(icon);
        bottomContainer.add(descIcon);
    }

    @Override
    public void setComment(String comment)
    {
        // Removing first avoids adding the label twice; a null comment leaves it out, and a
        // non-null one is appended after the icon row.
        if (this.getChildren().contains(bottomLabel))
            this.remove(bottomLabel);
        bottomLabel.setText(comment);
        if (comment!= null)
            this.add(bottomLabel);
    }

    @Override
    public void setTextColor(Color textColor)
    {
        this.textColor = textColor;
        primaryLabel.setForegroundColor(textColor);
        secondaryLabel.setForegroundColor(textColor);
        topLabel.setForegroundColor(textColor);
        bottomLabel.setForegroundColor(textColor);
    }

    @Override
    public void setBorderColor(Color borderColor)
    {
        // The border colour is the container's foreground; the stored text colour is then
        // reapplied to the labels.
        container.setForegroundColor(borderColor);
        setTextColor(textColor);
    }

    @Override
    public void setForegroundColor(Color color)
    {
        // Routes to the text and border setters only; this figure's own foreground is not set.
        setTextColor(color);
        setBorderColor(color);
    }

    @Override
    public void setBackgroundColor(Color backgroundColor)
    {
        // set background for the container only
        container.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setSelected(boolean selected)
    {
        // Selection changes the container's border and focus changes the frame's border, so both
        // can show at once.
        container.setBorder(selected?NodeFigureInterface.BORDER_SELECTED:NodeFigureInterface.BORDER_NOTSELECTED);
        repaint();
    }

    @Override
    public void setFocused(boolean focus) {
        focusBorder.setBorder(focus?NodeFigureInterface.BORDER_FOCUS:NodeFigureInterface.BORDER_NOFOCUS);
        repaint();
    }

    @Override
    public IFigure getAnchorFigure() {
        // Connections attach to the container, so their anchors ignore the top label, icon row and
        // comment.
        return container;
    }

    @Override
    public void setErrorIcon(Image icon) {
        // Replaces the primary label's icon; later two-argument setText calls keep it.
        primaryLabel.setIcon(icon);
    }

    @Override
    public Label getPrimaryLabel() {
       return primaryLabel;
    }

    @Override
    public void highlightLine()
    {
        // Throws ClassCastException unless createContainer returned a Shape.
        Shape fig = (Shape) container;
        fig.setLineWidth(2);
    }

    @Override
    public void unHighlightLine()
    {
        Shape fig = (Shape) container;
        // Besides the width, also resets the line style to solid.
        fig.setLineStyle(Graphics.LINE_SOLID);
        fig.setLineWidth(1);
    }

    @Override
    public String getNameOfClickedFigureElement(MouseEvent e)
    {
        // Tests the icons in the fixed order sar, desc, ebp against the event's absolute x and y;
        // the grouping icon is never tested and null means no tested icon was hit.
        String result = null;

        // check whether an icon (e.g. The Activity Repository Icon) inside the NodeFigure has been clicked
        Rectangle r = sarIcon.getBounds().getCopy();
        sarIcon.translateToAbsolute(r);
        result = (r.contains(e.x, e.y)) ? "sarIcon" : null;

        if ( result == null )
        {
            r = descIcon.getBounds().getCopy();
            descIcon.translateToAbsolute(r);
            result = (r.contains(e.x, e.y)) ? "descIcon" : null;
        }

        if ( result == null )
        {
            r = ebpIcon.getBounds().getCopy();
            ebpIcon.translateToAbsolute(r);
            result = (r.contains(e.x, e.y)) ? "subprocessIcon" : null;
        }

        return result;
    }

    @Override
    public void setLayoutOrientation(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    @Override
    public boolean hasHorizontalLayout() {
        return this.isHorizontal;
    }
}
