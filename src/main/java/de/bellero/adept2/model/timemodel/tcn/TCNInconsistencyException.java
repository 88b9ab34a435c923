/*
 * Reports an inconsistent network and carries the model it concerns. Its path-based constructors
 * also record the path's start and end points and an intermediate point. The constructor taking
 * only a message and a model leaves all three unset, so the getters return null there.
 */
package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;

public class TCNInconsistencyException
        extends InconsistencyException {

    private static final long serialVersionUID = 1188294279868009378L;
    private TCNTimePoint startEvent;
    private TCNTimePoint endEvent;
    private TCNTimePoint intermediateEvent;

    public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> TCNInconsistencyException(
            String message, Path<N> path, N intermediate, TCN<N, E> model) {
        this(message, path, intermediate, model, null);
    }

    /**
     * path must be non-null, since its endpoints are read here; intermediate may be null.
     */
    public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> TCNInconsistencyException(
            String message, Path<N> path, N intermediate, TCN<N, E> model,
            Throwable cause) {
        super(message, cause, model);
        this.startEvent = path.getFrom();
        this.endEvent = path.getTo();
        this.intermediateEvent = intermediate;
    }

    public <N extends TCNTimePoint, E extends TCNEdge<N, ?>> TCNInconsistencyException(
            String message, TCN<N, E> model) {
        super(message, model);
    }

    public TCNTimePoint getStartEvent() {
        return startEvent;
    }

    public TCNTimePoint getEndEvent() {
        return endEvent;
    }

    public TCNTimePoint getIntermediateEvent() {
        return intermediateEvent;
    }
}
