/*
 * Immutable value pairing one relation type with a direction. It defines no equals or hashCode, so
 * two instances are equal only when they are the same object.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.model.orgmodel.RelationType;

/**
 * Names a recursion table that an org policy query reads: the transitive closure of a
 * relation type in one direction.
 */
class RecTableRef
{
	final RelationType relType;
	final boolean leftToRight;

	RecTableRef(RelationType relType, boolean leftToRight)
	{
		this.relType = relType;
		this.leftToRight = leftToRight;
	}

}
