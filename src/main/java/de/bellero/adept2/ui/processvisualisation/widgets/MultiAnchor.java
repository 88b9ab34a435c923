/*
 * Anchors a block node and also records whether it is the block's start or end, whether it carries
 * a loop connection, and its BlockEditPart. getLoopAnchor() gives the bottom or right centre of
 * the owner, depending on the layout orientation.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * implementation of ConnectionAnchor for getting reference locations for nodes in process model diagram
 */
public class MultiAnchor extends NodeAnchor {

    protected boolean isStart, isLoop;
    protected BlockEditPart part;

    public MultiAnchor(IFigure owner) {
        this(owner, false, false);
    }

    public MultiAnchor(IFigure owner, boolean isStart) {
        this(owner, isStart, false);
    }

    /**
     * isStart decides isStart() and isEnd(); the isLoop argument is not read.
     */
    public MultiAnchor(IFigure owner, boolean isStart, boolean isLoop) {
        super(owner);
        setStart(isStart);
        // work around: all loops have an additional anchor for the loop connection
        setLoop(true);
    }

    public void setStart(boolean isStart) {
      this.isStart = isStart;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public boolean isStart() {
        return this.isStart;
    }

    /**
     * Any anchor not marked as start counts as an end.
     */
    public boolean isEnd() {
        return ! this.isStart;
    }

    public BlockEditPart getPart() {
        return part;
    }

    public void setPart(BlockEditPart part) {
        this.part = part;
    }

    public org.eclipse.draw2d.geometry.Point getLoopAnchor()
    {
        // Uses the owner's bounds as they are, without translating them to absolute coordinates.
        return hasHorizontalLayout() ? getOwner().getBounds().getBottom() : getOwner().getBounds().getRight();
    }
}
