package de.bellero.ilm.model.orgmodel;

import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.orgmodel.EntityType EntityType}: the types of entities
 * in the organization model. The constants have the same names as those of the model, so {@link Transformation} maps
 * them by name.
 */
@XmlType(name = "EntityType")
public enum EntityType {

	/** @see de.bellero.adept2.model.orgmodel.EntityType#AGENT */
	AGENT,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#ORG_POSITION */
	ORG_POSITION,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#ORG_UNIT */
	ORG_UNIT,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#ORG_GROUP */
	ORG_GROUP,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#PROJECT_GROUP */
	PROJECT_GROUP,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#ABILITY */
	ABILITY,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#ROLE */
	ROLE,

	/** @see de.bellero.adept2.model.orgmodel.EntityType#SUBSTITUTION_RULE */
	SUBSTITUTION_RULE

}
