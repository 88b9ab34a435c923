package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

import java.io.Serializable;

/**
 * A control, synchronisation or loop edge of a process graph. The nodes it connects are held by the
 * {@link StructuredEdge}.
 */
public interface Edge extends UserAttributeContainer, Serializable {

	/**
	 * @return the type of the edge
	 */
	EdgeType getType();

	/**
	 * @return the edge code (e.g. the selection code of a branch of an XOR split)
	 */
	long getEdgeCode();
}
