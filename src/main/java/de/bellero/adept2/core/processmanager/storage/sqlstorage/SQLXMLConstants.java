package de.bellero.adept2.core.processmanager.storage.sqlstorage;

/**
 * This is a constants class containing all important queries and column names.The templates and instances will be serialised into an xml and stored within a BLOB
 * format.
 * 
 */
public class SQLXMLConstants {
	
	/**
	 * The table name for the instances.
	 */
	public static final String TABLE_INSTANCE = "Instance";

	/**
	 * The table name for the templates.
	 */
	public static final String TABLE_TEMPLATE = "Template";
	
	/**
	 * The table name of the embedded templates.
	 */
	public static final String TABLE_EMBEDDED_TEMPLATE = "EmbeddedTemplate";
	
	/**
	 * The table name one all template IDs without their version. (e.g. t-1.1, t-1.3 -> t-1)
	 */
	public static final String TABLE_BASE_TEMPLATE_IDS = "BaseTemplateIDs";
	
	
	
	/**
	 * The name of the column containing either the high 64 bits or the template, 
	 * according the instance which contains the template.
	 */
	public static final String COL_TEMPLATE_ID_HIGH  = "idHigh";

	/**
	 * The name of the column containing either the low 64 bits or the template, 
	 * according the instance which contains the template.
	 */
	public static final String COL_TEMPLATE_ID_LOW = "idLow";

	/**
	 * The name of the column containing the XML serialisation of the template.<br>
	 * The contents of that column will be a BLOB.
	 */
	public static final String COL_TEMPLATE_XML = "xmlBlob";

	/**
	 * The name of the column containing the agent id of the agent having locked this template for updates.
	 */
	public static final String COL_TEMPLATE_LOCKING_AGENT_ID = "lockingAgentID";

	/**
	 * The name of the column containing the org pos id of the org pos having locked this template for updates.
	 */
	public static final String COL_TEMPLATE_LOCKING_ORGPOS_ID = "lockingOrgPosID";

	/**
	 * The name of the column containing the name of the organisational position having locked this template for updates.
	 */
	public static final String COL_TEMPLATE_LOCKING_ORGPOS_NAME	= "lockingOrgPosName";

	/**
	 * The name of the column containing the name of the agent having locked this template for updates.
	 */
	public static final String COL_TEMPLATE_LOCKING_AGENT_NAME = "lockingAgentName";

	/**
	 * The name of the column containing the count of the locks.<br>
	 * If there is a lock inserted, then only the agent and orgpos having locked this template are allowed to read or change it.
	 */
	public static final String COL_TEMPLATE_LOCKCOUNT = "lockCount";


	/**
	 * The name of the column containing either the high 64 bits or the ID of the instance.
	 */
	public static final String COL_INSTANCE_ID_HIGH = "idHigh";

	/**
	 * The name of the column containing either the low 64 bits or the ID of the instance.
	 */
	public static final String COL_INSTANCE_ID_LOW = "idLow";
	
	/**
	 * The name of the column containing either the high 64 bits or the ID of the logID.
	 */
	public static final String COL_INSTANCE_LOGID_HIGH = "logIDHigh";

	/**
	 * The name of the column containing either the low 64 bits or the ID of the logID.
	 */
	public static final String COL_INSTANCE_LOGID_LOW = "logIDLow";
	
	/**
	 * The name of the column containing either the high 64 bits or the id of the template,
	 * from which the instance was created.
	 */
	public static final String COL_INSTANCE_TEMPLATEID_HIGH = "templateIDHigh";

	/**
	 * The name of the column containing either the low 64 bits or the id of the template
	 * from which the instance was created.
	 */
	public static final String COL_INSTANCE_TEMPLATEID_LOW = "templateIDLow";

	/**
	 * The name of the column containing the XML serialisation of the instance.
	 */
	public static final String COL_INSTANCE_XML = "xmlBlob";

	/**
	 * The name of the column containing the id of the agent which has locked this instance for updates.
	 */
	public static final String COL_INSTANCE_LOCKING_AGENT_ID = "lockingAgentID";

	/**
	 * The name of the column containing the name of the agent which has locked this instance for updates.
	 */
	public static final String COL_INSTANCE_LOCKING_AGENT_NAME = "lockingAgentName";

	/**
	 * The name of the column containing the id of the organisational position which has locked this instance for updates.
	 */
	public static final String COL_INSTANCE_LOCKING_ORGPOS_ID = "lockingOrgPosID";

	/**
	 * The name of the column containing the name of the organisational position which has locked this instance for updates.
	 */
	public static final String COL_INSTANCE_LOCKING_ORGPOS_NAME = "lockingOrgPosName";
	
	/**
	 * The name of the column containing the count of the locks on this instance.<br>
	 * If there is one lock inserted, then only the agent and orgpos having locked this template are allowed to read or change it.
	 */
	public static final String COL_INSTANCE_LOCKCOUNT = "lockCount";


	/**
	 * The name of the column containing either the high 64 bits or the id of the embedded template.
	 */
	public static final String COL_ET_ID_HIGH	= "idHigh";
	
	/**
	 * The name of the column containing either the low 64 bits or the id of the embedded template.
	 */
	public static final String COL_ET_ID_LOW	= "idLow";
	
	/**
	 * The name of the column containing either the high 64 bits or the id of the parent (embedding) template.
	 */
	public static final String COL_ET_PARENT_ID_HIGH = "parentTemplateIDHigh";

	/**
	 * The name of the column containing either the low 64 bits or the id of the parent (embedding) template.
	 */
	public static final String COL_ET_PARENT_ID_LOW = "parentTemplateIDLow";

	
	/**
	 * The name of the column containing either the high 64 bits or the id of the 
	 * template or instance (ids without version) of the ID which is used in the column COL_BTID_BASE_IDHigh.
	 * 
	 * @see #COL_BTID_BASE_ID_HIGH
	 */
	public static final String COL_BTID_ID_HIGH = "idHigh";

	/**
	 * The name of the column containing either the low 64 bits or the id of the 
	 * template or instance (ids without version) of the ID which is used in the column COL_BTID_BASE_IDLow.
	 * 
	 * @see #COL_BTID_BASE_ID_LOW
	 */
	public static final String COL_BTID_ID_LOW = "idLow";

	/**
	 * The name of the column containing either the high 64 bits of the ID.
	 */
	public static final String COL_BTID_BASE_ID_HIGH = "baseIDHigh";
	
	/**
	 * The name of the column containing either the low 64 bits of the ID.
	 */
	public static final String COL_BTID_BASE_ID_LOW = "baseIDLow";
	
	
	// queries 
	
	/*
	 *  'Instance' queries  * * * * * * * * * * * * * * * * * * *
	 */
	public static final String QUERY_INSTANCE_GETCHANGELOCKS = "SELECT "+COL_INSTANCE_ID_LOW+", "+
																		COL_INSTANCE_ID_HIGH+", "+
																		COL_INSTANCE_LOCKING_AGENT_ID+", "+
																		COL_INSTANCE_LOCKING_AGENT_NAME+", "+
																		COL_INSTANCE_LOCKING_ORGPOS_NAME+", "+
																		COL_INSTANCE_LOCKING_ORGPOS_ID+
																		" FROM "+TABLE_INSTANCE+" "+
																		"WHERE "+COL_INSTANCE_LOCKCOUNT+" > 0";
	/**
	 * Every ID is stored as two 64-bit halves, and each statement binds the low half before the
	 * high half. The lock is re-entrant: the row only changes when it is unlocked (count 0) or
	 * already held by the same agent ID and org pos ID. For example, the count goes 0 → 1 on the
	 * first lock and 1 → 2 when the same holder locks again. A different holder matches no row, so
	 * an update count of 0 means the lock was refused. A re-lock overwrites the stored names. The
	 * parameters are the agent ID, agent name, org pos ID, org pos name, ID low, ID high, then the
	 * agent ID and org pos ID again for the comparison.
	 */
	public static final String QUERY_INSTANCE_LOCK = "UPDATE "+TABLE_INSTANCE+" SET "+
													COL_INSTANCE_LOCKCOUNT+" = "+
													COL_INSTANCE_LOCKCOUNT+"+1,"+
													COL_INSTANCE_LOCKING_AGENT_ID+"=?,"+
													COL_INSTANCE_LOCKING_AGENT_NAME+"=?,"+
													COL_INSTANCE_LOCKING_ORGPOS_ID+"=?,"+
													COL_INSTANCE_LOCKING_ORGPOS_NAME+"=? WHERE "+
													COL_INSTANCE_ID_LOW+"=? AND "+
													COL_INSTANCE_ID_HIGH+"=? AND ("+
													COL_INSTANCE_LOCKCOUNT+"=0 OR ("+
													COL_INSTANCE_LOCKING_AGENT_ID+"=? AND "+ 
													COL_INSTANCE_LOCKING_ORGPOS_ID+"=?))";
	/**
	 * This decrements without checking the holder and without a floor at zero. It must therefore
	 * only follow a successful lock, once per lock.
	 */
	public static final String QUERY_INSTANCE_UNLOCK = "UPDATE "+TABLE_INSTANCE+" SET "+COL_INSTANCE_LOCKCOUNT+" = "+COL_INSTANCE_LOCKCOUNT+"-1 "+
														"WHERE "+COL_INSTANCE_ID_LOW+"=? AND "+COL_INSTANCE_ID_HIGH+"=?";
	/**
	 * Run this after UNLOCK. It clears the holder only once the count has reached 0, so releasing
	 * one of several nested locks keeps the holder recorded. Run before UNLOCK, it would see a
	 * count of 1 and clear nothing.
	 */
	public static final String QUERY_INSTANCE_UNLOCK_CLEAR = "UPDATE "+TABLE_INSTANCE+" SET "+
															COL_INSTANCE_LOCKING_AGENT_ID+"=NULL, "+
															COL_INSTANCE_LOCKING_AGENT_NAME+"=NULL, "+
															COL_INSTANCE_LOCKING_ORGPOS_ID+"=NULL, "+
															COL_INSTANCE_LOCKING_ORGPOS_NAME+"=NULL "+
															"WHERE "+COL_INSTANCE_ID_LOW+"=? AND "+
															COL_INSTANCE_ID_HIGH+"=? AND "+
															COL_INSTANCE_LOCKCOUNT+"=0";
	/**
	 * Returns no row when no instance has that ID.
	 */
	public static final String QUERY_INSTANCE_GETLOCKCOUNT = "SELECT "+COL_INSTANCE_LOCKCOUNT+" FROM "+TABLE_INSTANCE+" WHERE "+COL_INSTANCE_ID_LOW+"=? AND "+COL_INSTANCE_ID_HIGH+"=?";
	/**
	 * New rows start unlocked, with the holder columns NULL and a count of 0, so the first LOCK
	 * matches through lockCount=0. The seven parameters are the ID, log ID and template ID (each
	 * low then high), followed by the XML.
	 */
	public static final String QUERY_INSTANCE_INSERT = "INSERT INTO "+TABLE_INSTANCE+" ("+
														COL_INSTANCE_ID_LOW+", "+
														COL_INSTANCE_ID_HIGH+", "+
														COL_INSTANCE_LOGID_LOW+", "+
														COL_INSTANCE_LOGID_HIGH+", "+
														COL_INSTANCE_TEMPLATEID_LOW+", "+
														COL_INSTANCE_TEMPLATEID_HIGH+", "+
														COL_INSTANCE_LOCKING_AGENT_ID+", "+
														COL_INSTANCE_LOCKING_ORGPOS_ID+", "+
														COL_INSTANCE_LOCKING_AGENT_NAME+", "+
														COL_INSTANCE_LOCKING_ORGPOS_NAME+", "+
														COL_INSTANCE_LOCKCOUNT+", "+
														COL_INSTANCE_XML+
														") VALUES (?, ?, ?, ?, ?, ?, NULL,NULL, NULL, NULL, 0, ?)";
	/**
	 * This can change the row's own ID as well as its template ID and XML. Parameters 1–2 are the
	 * new ID, 3–4 the template ID, 5 the XML, and 6–7 the current ID. The lock columns and the log
	 * ID stay untouched.
	 */
	public static final String QUERY_INSTANCE_UPDATE = "UPDATE "+TABLE_INSTANCE+" SET "+
														COL_INSTANCE_ID_LOW+"=?, "+
														COL_INSTANCE_ID_HIGH+"=?, "+
														COL_INSTANCE_TEMPLATEID_LOW+"=?, "+
														COL_INSTANCE_TEMPLATEID_HIGH+"=?, "+
														COL_INSTANCE_XML+"=?  WHERE "+
														COL_INSTANCE_ID_LOW+"=? AND "+
														COL_INSTANCE_ID_HIGH+"=?";
	/**
	 * Result columns in order: 1 is the XML, 2 the template ID low half, 3 the template ID high
	 * half.
	 */
	public static final String QUERY_INSTANCE_GET = "SELECT "+COL_INSTANCE_XML+", "+COL_INSTANCE_TEMPLATEID_LOW+", "+COL_INSTANCE_TEMPLATEID_HIGH+" "+
													"FROM "+TABLE_INSTANCE+" WHERE "+
													COL_INSTANCE_ID_LOW+"=? AND "+
													COL_INSTANCE_ID_HIGH+"=?";
	public static final String QUERY_INSTANCE_GET_TEMPLATEID = "SELECT "+
																COL_INSTANCE_TEMPLATEID_LOW+", "+
																COL_INSTANCE_TEMPLATEID_HIGH+" "+
																"FROM "+TABLE_INSTANCE+" WHERE "+
																COL_INSTANCE_ID_LOW+"=? AND "+
																COL_INSTANCE_ID_HIGH+"=?";

	/** Get all instances of the template with the given id. (the query gets instances based on the specific version and on the general version without a version. since
	 * this method does not parse any xml data, we do not need to differentiate between template and ad-hoc template/embedded template. if no base ID of the given one
	 * exists a null-object will be inserted, therefore the instances of the given template are not ignored and the query works also if the base IDs table is not
	 * available.) */
	public static final String QUERY_INSTANCE_GET_INSTANCES_OF_TEMPLATE = "SELECT DISTINCT inst."+COL_INSTANCE_ID_LOW+", "+
																			" inst."+COL_INSTANCE_ID_HIGH+" "+
																			"FROM "+TABLE_INSTANCE+" inst "+
																			" LEFT OUTER JOIN "+TABLE_BASE_TEMPLATE_IDS+" base ON"+
																			" base."+COL_BTID_BASE_ID_LOW+"=? AND "+
																			" base."+COL_BTID_BASE_ID_HIGH+"=? "+
																			"WHERE (inst."+COL_INSTANCE_TEMPLATEID_LOW+"=? AND "+
																			" inst."+COL_INSTANCE_TEMPLATEID_HIGH+"=?) OR "+
																			" (base."+COL_BTID_ID_LOW+"=inst."+COL_INSTANCE_TEMPLATEID_LOW+" AND "+
																			" base."+COL_BTID_ID_HIGH+"=inst."+COL_INSTANCE_TEMPLATEID_HIGH+")";

	/**
	 * The parameters are the log ID, low half first.
	 */
	public static final String QUERY_INSTANCE_GET_ID_BY_LOGID = "SELECT "+COL_INSTANCE_ID_LOW+", "+COL_INSTANCE_ID_HIGH+" FROM "+
																TABLE_INSTANCE+" WHERE "+COL_INSTANCE_LOGID_LOW+"=? AND "+COL_INSTANCE_LOGID_HIGH+"=?";

	/*
	 *  'Template' queries * * * * * * * * * * * * * * * * * * *
	 */
	public static final String QUERY_TEMPLATE_GETUPDATELOCKS = "SELECT "+COL_TEMPLATE_ID_LOW+", "+
																		COL_TEMPLATE_ID_HIGH+", "+
																		COL_TEMPLATE_LOCKING_AGENT_ID+", "+
																		COL_TEMPLATE_LOCKING_AGENT_NAME+", "+
																		COL_TEMPLATE_LOCKING_ORGPOS_NAME+", "+
																		COL_TEMPLATE_LOCKING_ORGPOS_ID+
																		" FROM "+TABLE_TEMPLATE+" "+
																		"WHERE "+COL_TEMPLATE_LOCKCOUNT+" > 0";
	/**
	 * The same re-entrant rule as QUERY_INSTANCE_LOCK, applied to templates. An update count of 0
	 * means another holder keeps the lock.
	 */
	public static final String QUERY_TEMPLATE_LOCK = "UPDATE "+TABLE_TEMPLATE+" SET "+
													COL_TEMPLATE_LOCKCOUNT+" = "+
													COL_TEMPLATE_LOCKCOUNT+"+1,"+
													COL_TEMPLATE_LOCKING_AGENT_ID+"=?,"+
													COL_TEMPLATE_LOCKING_AGENT_NAME+"=?,"+
													COL_TEMPLATE_LOCKING_ORGPOS_ID+"=?,"+
													COL_TEMPLATE_LOCKING_ORGPOS_NAME+"=? WHERE "+
													COL_TEMPLATE_ID_LOW+"=? AND "+
													COL_TEMPLATE_ID_HIGH+"=? AND ("+
													COL_TEMPLATE_LOCKCOUNT+"=0 OR ("+
													COL_TEMPLATE_LOCKING_AGENT_ID+"=? AND "+
													COL_TEMPLATE_LOCKING_ORGPOS_ID+"=?))";
	public static final String QUERY_TEMPLATE_GETLOCKCOUNT = "SELECT "+COL_TEMPLATE_LOCKCOUNT+" FROM "+TABLE_TEMPLATE+" WHERE "+
															COL_TEMPLATE_ID_LOW+"=? AND "+
															COL_TEMPLATE_ID_HIGH+"=?";
	/**
	 * The same pairing rule as QUERY_INSTANCE_UNLOCK: one call per successful lock, with no floor
	 * at zero.
	 */
	public static final String QUERY_TEMPLATE_UNLOCK = "UPDATE "+TABLE_TEMPLATE+" SET "+COL_TEMPLATE_LOCKCOUNT+" = "+COL_TEMPLATE_LOCKCOUNT+"-1 "+
														"WHERE "+COL_TEMPLATE_ID_LOW+"=? AND "+COL_TEMPLATE_ID_HIGH+"=?";
	/**
	 * Run this after QUERY_TEMPLATE_UNLOCK. It only clears the holder once the count is 0.
	 */
	public static final String QUERY_TEMPLATE_UNLOCK_CLEAR = "UPDATE "+TABLE_TEMPLATE+" SET "+
															COL_TEMPLATE_LOCKING_AGENT_ID+"=NULL, "+
															COL_TEMPLATE_LOCKING_AGENT_NAME+"=NULL, "+
															COL_TEMPLATE_LOCKING_ORGPOS_ID+"=NULL, "+
															COL_TEMPLATE_LOCKING_ORGPOS_NAME+"=NULL "+
															"WHERE "+COL_TEMPLATE_ID_LOW+"=? AND "+
															COL_TEMPLATE_ID_HIGH+"=? AND "+
															COL_TEMPLATE_LOCKCOUNT+"=0";
	/**
	 * Three parameters: ID low, ID high, XML. The template starts unlocked with a count of 0.
	 */
	public static final String QUERY_TEMPLATE_INSERT = "INSERT INTO "+TABLE_TEMPLATE+
														" ("+COL_TEMPLATE_ID_LOW+","+
														COL_TEMPLATE_ID_HIGH+","+
														COL_TEMPLATE_LOCKING_AGENT_ID+","+
														COL_TEMPLATE_LOCKING_AGENT_NAME+","+
														COL_TEMPLATE_LOCKING_ORGPOS_ID+","+
														COL_TEMPLATE_LOCKING_ORGPOS_NAME+","+
														COL_TEMPLATE_LOCKCOUNT+","+
														COL_TEMPLATE_XML+")"+
														" VALUES (?, ?, NULL, NULL, NULL, NULL, 0, ?)";
	/**
	 * Reads the ID of every template without any filter.
	 */
	public static final String QUERY_TEMPLATE_GET_ALL_IDS = "SELECT "+COL_TEMPLATE_ID_LOW+", "+COL_TEMPLATE_ID_HIGH+" FROM "+TABLE_TEMPLATE;
	public static final String QUERY_TEMPLATE_GET = "SELECT "+COL_TEMPLATE_XML+" FROM "+ SQLXMLConstants.TABLE_TEMPLATE+
													" WHERE "+COL_TEMPLATE_ID_LOW+"=? AND "+COL_TEMPLATE_ID_HIGH+"=?";
	/**
	 * Only the XML changes. The lock count and holder columns keep their values.
	 */
	public static final String QUERY_TEMPLATE_UPDATE = "UPDATE "+TABLE_TEMPLATE+" SET "+COL_TEMPLATE_XML+"=? "+
														"WHERE "+COL_TEMPLATE_ID_LOW+"=? AND "+COL_TEMPLATE_ID_HIGH+"=?";
	
	/*
	 * 'EmbeddedTemplate' queries * * * * * * * * * * * * * * * * * *
	 */
	public static final String QUERY_ET_GET_PARENT = "SELECT "+COL_ET_PARENT_ID_LOW+", "+COL_ET_PARENT_ID_HIGH+" FROM "+TABLE_EMBEDDED_TEMPLATE+" "+
													"WHERE "+COL_ET_ID_LOW+"=? AND "+COL_ET_ID_HIGH+"=?";
	/**
	 * Records which template embeds the given one. The parameters are the embedded ID, then the
	 * parent ID, each low half first.
	 */
	public static final String QUERY_ET_INSERT = "INSERT INTO "+TABLE_EMBEDDED_TEMPLATE+
												" ("+COL_ET_ID_LOW+","+
												COL_ET_ID_HIGH+","+
												COL_ET_PARENT_ID_LOW+","+
												COL_ET_PARENT_ID_HIGH+")"+
												" VALUES (?, ?, ?, ?)";
	/**
	 * The parent ID is bound first and the embedded ID second, in the WHERE clause. This is the
	 * reverse of the insert order.
	 */
	public static final String QUERY_ET_UPDATE = "UPDATE "+TABLE_EMBEDDED_TEMPLATE+" SET "+COL_ET_PARENT_ID_LOW+"=?, "+COL_ET_PARENT_ID_HIGH+"=? "+
												"WHERE "+COL_ET_ID_LOW+"=? AND "+COL_ET_ID_HIGH+"=?";
	
	/*
	 *  'BaseTemplateIDs' queries * * * * * * * * * * * * * * * * ** * * * 
	 */
	public static final String QUERY_BTID_GET = "SELECT "+COL_BTID_BASE_ID_LOW+", "+COL_BTID_BASE_ID_HIGH+" FROM "+TABLE_BASE_TEMPLATE_IDS+" "+
												"WHERE "+COL_BTID_ID_LOW+"=? AND "+COL_BTID_ID_HIGH+"=?";
	/**
	 * Maps a versioned template ID to its ID without version, e.g. t-1.3 → t-1. The rows feed the
	 * LEFT OUTER JOIN in QUERY_INSTANCE_GET_INSTANCES_OF_TEMPLATE. Parameters: ID low/high, then
	 * base ID low/high.
	 */
	public static final String QUERY_BTID_INSERT = "INSERT INTO "+TABLE_BASE_TEMPLATE_IDS+
													" ("+COL_BTID_ID_LOW+","+
													COL_BTID_ID_HIGH+","+
													COL_BTID_BASE_ID_LOW+","+
													COL_BTID_BASE_ID_HIGH+")"+
													" VALUES (?, ?, ?, ?)";
	/**
	 * The base ID is bound first and the versioned ID second. This is the reverse of the insert
	 * order.
	 */
	public static final String QUERY_BTID_UPDATE = "UPDATE "+TABLE_BASE_TEMPLATE_IDS+" SET "+COL_BTID_BASE_ID_LOW+"=?, "+COL_BTID_BASE_ID_HIGH+"=? "+
													"WHERE "+COL_BTID_ID_LOW+"=? AND "+COL_BTID_ID_HIGH+"=?";
	

}
