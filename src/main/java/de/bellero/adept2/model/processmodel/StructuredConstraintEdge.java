package de.bellero.adept2.model.processmodel;

/**
 * This interface represents an edge within a process template of the LEEN domain.
 *
 */
public interface StructuredConstraintEdge extends StructuredEdge {
    /**
     * Gets the LEEN edge instance belonging to this structured edge.
     * Note that clients should not rely on this method to provide a valid edge but should prefer calling {@link #getEdge()}.
     * @return The LEEN edge
     * @see #getEdge()
     */
    public ConstraintEdge getConstraintEdge();
}
