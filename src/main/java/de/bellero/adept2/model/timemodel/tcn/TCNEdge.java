/*
 * Declares a directed, cloneable constraint edge between two time points, carrying a value, a flow
 * direction and flags that mark control and implicit edges.
 */
package de.bellero.adept2.model.timemodel.tcn;

public interface TCNEdge<N extends TCNTimePoint, V extends ConstraintValue>
        extends Cloneable {

    N getSourceNode();

    N getTargetNode();

    V getValue();

    TCNEdge<N, V> clone();

    FlowDirection getFlowDirection();

    boolean isControlEdge();

    boolean isImplicit();

    public enum FlowDirection {
        FORWARD,
        BACKWARD,
        UNKOWN
    }
}
