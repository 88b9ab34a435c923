package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.swt.graphics.Image;

/**
 * Widget class for representing connections of nodes in the process model diagram.
 */
public interface ProcessConnectionInterface extends Connection {

    /**
     * Text shown on the connection; where it is placed is up to the implementation.
     */
    void setText(String text);

    /**
     * Sets whether the process arrow should be a dotted line
     *
     * @param showDots
     */
    void showDotsOnProcessConnection(boolean showDots);

    /**
     * Sets the icon, which is displayed somewhere on the arrow
     *
     * @param icon
     */
    void setImage(Image icon);

    /**
     * A RotatableDecoration is turned to follow the line's direction at that end.
     */
    void setSourceDecoration(RotatableDecoration decoration);

    void setTargetDecoration(RotatableDecoration decoration);
}
