package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.EntityType;

/**
 * A selection (condition on attributes) of an org policy: an atomic comparison or a
 * conjunction/disjunction of selections.
 */
public abstract class Selection {

	/**
	 * Appends the org policy form of this selection to the given builder.
	 *
	 * @param enclosingEntityType the entity type the selection is applied to; attributes of it
	 *        are written without entity type prefix
	 */
	abstract void format(StringBuilder s, EntityType enclosingEntityType);
}
