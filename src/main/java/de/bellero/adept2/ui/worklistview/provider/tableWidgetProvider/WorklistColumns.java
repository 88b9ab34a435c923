package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

/**
 * Constants for the identification of worklist item columns. 
 * 
 */
public final class WorklistColumns {

	/**
	 * The instance name column.
	 */
	public static final String INSTANCE_NAME = "WTWPInstanceName";

	/**
	 * The due date after applied modification.
	 */
	public static final String DUE_DATE = "WTWPDueDate";
	/**
	 * The due date before applied modification.
	 */
	public static final String ORIGINAL_DUE_DATE = "WTWPOriginalDueDate";
	/**
	 * The individual due date of single worklist items.
	 */
	public static final String INDIVIDUAL_DUE_DATE = "WTWPIndividualDueDate";
	/**
	 * The priority after applied modification.
	 */
	public static final String PRIORITY = "WTWPPriority";
	/**
	 * The priority before applied modification.
	 */
	public static final String ORIGINAL_PRIORITY = "WTWPOriginalPriority";
	/**
	 * The individual priority of single worklist items.
	 */
	public static final String INDIVIDUAL_PRIORITY = "WTWPIndividualPriority";
	/**
	 * The activation date column.
	 */
	public static final String ACTIVATION_DATE = "WTWPActivationDate";
	/**
	 * The assignment date column.
	 */
	public static final String ASSIGNMENT_DATE = "WTWPAssignmentDate";
	/**
	 * The name of the org position column.
	 */
	public static final String NAME_OF_THE_ORG_POS = "WTWPNameOfTheOrgPos";
	/**
	 * The worklist item name column.
	 */
	public static final String ITEM_NAME = "WTWPItemName";

	/**
	 * The process template name column.
	 */
	public static final String PROCESS_TEMPLATE_NAME = "WTWPProcessTemplateName";

	/**
	 * The delegator's name column.
	 */
	public static final String DELEGATOR = "WTWDelegator";

	/**
	 * The delegator's comment column.
	 */
	public static final String DELEGATOR_COMMENT = "WTWDelegatorComment";

	/**
	 * The substitution originators column.
	 */
	public static final String SUBSTITUTION_ORIGINATORS = "WTWPSubstitutionOriginators";
}
