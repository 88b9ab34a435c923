/*
 * Extends the node anchor with flags the connection router reads to pick a bend pattern: whether
 * this anchor is a start or an end, and whether it sits on a loop. It can also hold the block edit
 * part that the router asks for the loop height.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

/**
 * Multi-Anchor Connector, computes anchor points for all connections.
 */
public class MultiAnchor extends NodeAnchor {

    protected boolean isStart;
    protected boolean isLoop;
    protected BlockEditPart part;

    public MultiAnchor(IFigure owner) {
        this(owner, false, false);
    }

    public MultiAnchor(IFigure owner, boolean isStart) {
        this(owner, isStart, false);
    }

    public MultiAnchor(IFigure owner, boolean isStart, boolean isLoop) {
        super(owner);
        setStart(isStart);
        setLoop(isLoop);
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
        return isStart;
    }

    /**
     * End is defined as not start, so each anchor is exactly one of the two.
     */
    public boolean isEnd() {
        return !isStart;
    }

    public BlockEditPart getPart() {
        return part;
    }

    public void setPart(BlockEditPart part) {
        this.part = part;
    }

    /**
     * Returns the bottom centre of the owner's bounds in the owner's own coordinates, without the
     * absolute translation the NodeAnchor methods apply.
     */
    public Point getLoopAnchor() {
        return getOwner().getBounds().getBottom();
    }

}
