package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * The figure object to draw a node on the screen
 */
public class NodeFigure extends Figure {

  // - - - fields - - -
  protected Label primaryLabel = new Label();
  protected Label secondaryLabel = new Label();
  protected Label topLabel = new Label();
  protected Label bottomLabel = new Label();
  protected ImageFigure ebpIcon = new ImageFigure();
  protected ImageFigure sarIcon = new ImageFigure();
  protected ImageFigure descIcon = new ImageFigure();
  protected ImageFigure durationIcon = new ImageFigure();
  protected ImageFigure fixedDateIcon = new ImageFigure();
  protected ImageFigure scheduleIcon = new ImageFigure();
  protected ImageFigure validityIcon = new ImageFigure();
  protected Label toolTipLabel = new Label();
  protected Figure container, bottomContainer, focusBorder;
  private Color textColor = ColorConstants.black;
  private Figure topContainer;

  // - - - public static fields - - -
  public static final Border BORDER_NOTSELECTED = new MarginBorder(2);
  /**
   * Same 2-pixel width as the MarginBorder used when not selected, so selecting a node does not
   * move its content.
   */
  public static final Border BORDER_SELECTED = new LineBorder(ColorConstants.black, 2);
  public static final Border BORDER_NOFOCUS = new MarginBorder(2);
  /**
   * Reports 2-pixel insets, like BORDER_NOFOCUS, so toggling focus does not shift the layout.
   */
  public static final Border BORDER_FOCUS = new FocusBorder() {
    @Override
    public Insets getInsets(IFigure figure) {
      return new Insets(2);
    }
  };

  // - - - constructor - - -
  public NodeFigure() {
    initializeFigure();
  }

  // - - - methods - - -
  // - setter/getter -
  public void setToolTipText(String toolTipText) {
    toolTipLabel.setText(toolTipText);
  }

  public void setText(String primary, String secondary) {

    // Keeps the icons currently on both labels, including one set through setErrorIcon.
    setText(primary, primaryLabel.getIcon(), secondary, secondaryLabel.getIcon());

  }

  /**
   * Sets two optional text labels with icons.
   */
  public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {

    // Clears earlier labels so repeated calls do not stack them; a null text leaves its label out
    // entirely.
    if (container.getChildren().size() > 0)
      container.removeAll();

    if (primary != null) {
      String spaces = "";
      // Pads with one space per four characters, e.g. a 10-character text gets 2 trailing spaces;
      // texts under 4 characters get none.
      for (int i = 0; i < primary.length() / 4; i++)
        spaces += " ";

      primaryLabel.setText(primary + spaces);
      primaryLabel.setIcon(primaryIcon);
      container.add(primaryLabel);
    }

    if (secondary != null) {
      String spaces = "";

      for (int i = 0; i < secondary.length() / 4; i++)
        spaces += " ";

      secondaryLabel.setText(secondary + spaces);
      secondaryLabel.setIcon(secondaryIcon);
      container.add(secondaryLabel);
    }

  }

  /**
   * Sets the optional text label of the node.
   */
  public void setTopLabel(Image icon, String text) {
    // Removed first so the re-add at index 0 never adds the label twice; it stays hidden when both
    // icon and text are null.
    if (getChildren().contains(topLabel))
      remove(topLabel);

    topLabel.setIcon(icon);
    topLabel.setText(text);

    if (icon != null || text != null)
      add(topLabel, 0); // add on top of all other figures
  }

  /**
   * Sets the icon on top of the node.
   */
  public void setIcon(Image icon) {
    // Clears any text on the top label, leaving only the icon.
    setTopLabel(icon, null);
  }

  /**
   * Returns the icon which marks, if the node can be used as entry point.
   */
  public Image getEBPIcon() {
    return ebpIcon.getImage();
  }

  /**
   * Adds an icon which marks, if the node can be used as entry point.
   */
  public void setEBPIcon(Image ebpIcon) {
    // Each icon setter removes and re-adds its figure, so a non-null image moves that icon to the
    // end of the row and null hides it.
    if (bottomContainer.getChildren().contains(this.ebpIcon))
      bottomContainer.remove(this.ebpIcon);

    this.ebpIcon.setImage(ebpIcon);

    if (ebpIcon != null)
      bottomContainer.add(this.ebpIcon);
  }

  /**
   * Returns the icon which marks, if self-migration can be performed in the node.
   */
  public Image getSARIcon() {
    return sarIcon.getImage();
  }

  /**
   * Marks a node with an icon, if self-migration can be performed within the node.
   */
  public void setSARIcon(Image sarIcon) {
    if (bottomContainer.getChildren().contains(this.sarIcon))
      bottomContainer.remove(this.sarIcon);

    this.sarIcon.setImage(sarIcon);

    if (sarIcon != null)
      bottomContainer.add(this.sarIcon);
  }

  /**
   * Marks a node with an icon, if the node has got a description.
   */
  public Image getDescIcon() {
    return descIcon.getImage();
  }

  public void setDescIcon(Image descIcon) {
    if (bottomContainer.getChildren().contains(this.descIcon))
      bottomContainer.remove(this.descIcon);

    this.descIcon.setImage(descIcon);

    if (descIcon != null)
      bottomContainer.add(this.descIcon);
  }

  /**
   * Marks a node with an icon, if a duration was defined for the node.
   */
  public Image getDurationIcon() {
    return durationIcon.getImage();
  }

  /**
   * The "top" icons go to the same row as the bottom icons, because topContainer is the same
   * figure as bottomContainer.
   */
  public void setDurationIcon(Image durationIcon) {
    if (topContainer.getChildren().contains(this.durationIcon))
      topContainer.remove(this.durationIcon);

    this.durationIcon.setImage(durationIcon);

    if (durationIcon != null)
      topContainer.add(this.durationIcon);
  }

  /**
   * Marks a node with an icon, if a fixed start or end date was defined.
   */
  public ImageFigure getFixedDateIcon() {
    return fixedDateIcon;
  }

  public void setFixedDateIcon(Image fixedDateIcon) {
    if (topContainer.getChildren().contains(this.fixedDateIcon))
      topContainer.remove(this.fixedDateIcon);

    this.fixedDateIcon.setImage(fixedDateIcon);

    if (fixedDateIcon != null)
      topContainer.add(this.fixedDateIcon);
  }

  /**
   * Marks a node with an icon, if the node is a starting or ending point of a time schedule.
   */
  public ImageFigure getScheduleIcon() {
    return scheduleIcon;
  }

  public void setScheduleIcon(Image scheduleIcon) {
    if (topContainer.getChildren().contains(this.scheduleIcon))
      topContainer.remove(this.scheduleIcon);

    this.scheduleIcon.setImage(scheduleIcon);

    if (scheduleIcon != null)
      topContainer.add(this.scheduleIcon);
  }

  /**
   * Marks a node with an icon, if it defines a new validity time.
   */
  public ImageFigure getValidityIcon() {
    return validityIcon;
  }

  public void setValidityIcon(Image validityIcon) {
    if (topContainer.getChildren().contains(this.validityIcon))
      topContainer.remove(this.validityIcon);

    this.validityIcon.setImage(validityIcon);

    if (validityIcon != null)
      topContainer.add(this.validityIcon);
  }

  /**
   * Adds a comment label to a node.
   */
  public void setComment(String comment) {
    if (getChildren().contains(bottomLabel))
      remove(bottomLabel);

    bottomLabel.setText(comment);

    // Appended last, so the comment appears below the icon row.
    if (comment != null)
      add(bottomLabel);
  }

  protected Figure createContainer() {
    final RoundedRectangle r = new RoundedRectangle() {
      @Override
      public Insets getInsets() {
        // A fixed 5-pixel padding plus the current border's insets, e.g. 7 pixels on each side
        // with a 2-pixel border.
        Insets decoration = new Insets(5);
        if (this.getBorder() != null)
          decoration.add(this.getBorder().getInsets(this));
        return decoration;
      }
    };
    r.setCornerDimensions(new Dimension(5, 5));
    return r;
  }

  protected void initializeFigure() {

    FlowLayout layout = new FlowLayout(false);
    this.setLayoutManager(layout);
    layout.setMinorAlignment(2);
    layout.setMajorSpacing(0);
    layout.setMinorSpacing(0);

    setBorder(BORDER_NOTSELECTED);

    // Child order sets the vertical stacking: an optional top label at index 0, then the shape,
    // then the icon row.
    container = createContainer();
    container.setLayoutManager(new ToolbarLayout(false));
    container.setBorder(BORDER_NOTSELECTED);

    bottomContainer = new Figure();
    ToolbarLayout bottomlayout = new ToolbarLayout(true);
    bottomlayout.setMinorAlignment(2);
    bottomContainer.setLayoutManager(bottomlayout);
    // Both names refer to one icon row.
    topContainer = bottomContainer;
    
    // Draws nothing itself; only its border is visible, as the focus marker around the shape.
    focusBorder = new RectangleFigure() {

      @Override
      public Insets getInsets() {
        Insets inset = new Insets(2);
        return inset;
      }

      @Override
      protected void fillShape(Graphics graphics) {
        // nichts
      }

      @Override
      protected void outlineShape(Graphics graphics) {
        // nichts
      }

    };
    
    focusBorder.setLayoutManager(new ToolbarLayout(false));
    focusBorder.setBorder(BORDER_NOFOCUS);
    focusBorder.add(container);
    
    add(focusBorder);

    add(bottomContainer);
    setToolTip(toolTipLabel);
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
    primaryLabel.setForegroundColor(textColor);
    secondaryLabel.setForegroundColor(textColor);
    topLabel.setForegroundColor(textColor);
    bottomLabel.setForegroundColor(textColor);
  }

  public void setBorderColor(Color borderColor) {
    this.container.setForegroundColor(borderColor);
    // Re-applies the stored text color so the labels keep their own color instead of taking the
    // border color set on the container.
    setTextColor(textColor);
  }

  @Override
  public void setForegroundColor(Color fg) {
    // Sets text and border only; the outer figure's own foreground is left unchanged.
    setTextColor(fg);
    setBorderColor(fg);
  }

  @Override
  public void setBackgroundColor(Color bg) {
    container.setBackgroundColor(bg);
  }

  public void setSelected(boolean selected) {
    container.setBorder(selected ? BORDER_SELECTED : BORDER_NOTSELECTED);
    repaint();
  }

  public void setFocused(boolean value) {
    focusBorder.setBorder(value ? BORDER_FOCUS : BORDER_NOFOCUS);
    repaint();
  }

  public IFigure getAnchorFigure() {
    // Connections should attach to the shape itself, not to the outer margins, labels or icons.
    return container;
  }

  public void setErrorIcon(Image errorIcon) {
    // Replaces whatever icon the primary label had.
    primaryLabel.setIcon(errorIcon);

  }

  public Label getPrimaryLabel() {
    return primaryLabel;
  }

}
