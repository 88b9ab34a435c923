package de.bellero.adept2.extensions.omaccess.common;

/**
 * Defines Constants of the OrgModelAccess Extension.
 */
public class OmacConstants {
	/** The unique name of the runtime extension component */
	public static final String EC_NAME = "de.bellero.omaccess.OrgModelAccessComponent";

	/**
	 * Configuration field naming the type of entity an OMAC operation works on.
	 */
	public static final String CONF_ENTITY_TYPE = "EntityType";

	/**
	 * PARAM_IN_ENTITY_ID and PARAM_OUT_ENTITY_ID both use "entityID", so this configuration key
	 * and those parameter names differ only in letter case.
	 */
	public static final String CONF_ENTITY_ID = "EntityID";

	// get an attribute:
	public static final String OP_GET_ATTRIBUTE = "getAttribute";

	// configuration field for OMAC operation
	public static final String CONF_ORG_POLICY = "OrgPolicy";

	// configuration field for OMAC operation
	public static final String CONF_AS_LIST = "AsList";

	// configuration field for OMAC operation
	public static final String PCONF_ATTRIBUTE_NAME = "AttributeName";

	// create entity:
	public static final String OP_CREATE_ENTITY = "createEntity";

	// configuration field for OMAC operation
	public static final String CONF_ORG_POSITION_ID = "OrgPositionID";

	// input parameter for OMAC operation
	public static final String PARAM_IN_ORG_POSITION_ID = "orgPositionID";

	// output parameter for OMAC operation
	public static final String PARAM_OUT_ENTITY_ID = "entityID";

	// update entity:
	public static final String OP_UPDATE_ENTITY = "updateEntity";

	// delete entity:
	public static final String OP_DELETE_ENTITY = "deleteEntity";

	// input parameter for OMAC operation
	public static final String PARAM_IN_ENTITY_ID = "entityID";

	// input parameter for OMAC operation
	public static final String PARAM_IN_USERNAME = "agentUserName";

	// add relation:
	public static final String OP_ADD_RELATION = "addRelation";

	// remove relation:
	public static final String OP_REMOVE_RELATION = "removeRelation";

	// find entities:
	public static final String OP_FIND_ENTITIES = "findEntities";

	// output parameter for OMAC operation
	public static final String PARAM_OUT_ENTITY_IDS = "entityIDs";

	// configuration field for OMAC operation
	public static final String CONF_RELATION_TYPE = "RelationType";

	// configuration field for OMAC operation
	public static final String CONF_LEFT_ENTITY_ID = "LeftEntityID";

	// configuration field for OMAC operation
	public static final String CONF_RIGHT_ENTITY_ID = "RightEntityID";

	// configuration field for OMAC operation
	public static final String CONF_FAIL_ON_EXIST = "FailOnExist";

	// configuration field for OMAC operation
	public static final String CONF_FAIL_ON_NOT_EXIST = "FailOnNotExist";

	// input parameter for OMAC operation
	public static final String PARAM_IN_LEFT_ENTITY_ID = "leftEntityID";

	// input parameter for OMAC operation
	public static final String PARAM_IN_RIGHT_ENTITY_ID = "rightEntityID";

	/**
	 * Private constructor, because the class only holds constants and is never instantiated.
	 */
	private OmacConstants() {
	}

}
