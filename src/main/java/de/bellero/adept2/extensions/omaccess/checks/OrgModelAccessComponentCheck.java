/*
 * Validates an activity bound to the org model access component by dispatching on its operation
 * name to one check method per operation. Each check reads the activity's configuration and
 * parameters and records problems through the inherited addReportEntry, so results accumulate in
 * the base class's report rather than being returned. Entity type entries are resolved with
 * EntityType.fromPolicyToken and relation type entries with OmacTools.parseRelationType; in both
 * cases a null result counts as an unknown value and becomes a FAILURE. An unrecognised operation
 * is reported only as a WARNING.
 */
package de.bellero.adept2.extensions.omaccess.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.extensions.omaccess.common.OmacTools;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRefParser;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

/**
 * This class can check an activity which configuration uses the OrgModelAccess
 * component of the BelleRo BPM Suite.
 * It considers the configuration fields and the parameters dependent on the
 * used operation.
 */
public class OrgModelAccessComponentCheck extends AbstractExecutableComponentCheck {

	/**
	 * Identifier of this check, handed to the base class together with the component identifier it
	 * belongs to; it differs from that identifier only by the "#Check" suffix.
	 */
	public static final String ID = "de.bellero.omaccess.OrgModelAccessComponent#Check";

	/**
	 * Binds this check to the component identifier string and forwards the check provider to the
	 * base class.
	 */
	public OrgModelAccessComponentCheck(Configuration conf, AllExecutableComponentChecks checkProvider,
			Registry omRegistry) {

		super("de.bellero.omaccess.OrgModelAccessComponent", OrgModelAccessComponentCheck.ID, checkProvider);
	}

	/**
	 * The operation name is compared exactly and case-sensitively, and equals is called on it, so
	 * it must not be null. A name outside the seven handled ones, e.g. "GetAttribute" with a
	 * capital G, adds a single WARNING and runs no further checks.
	 */
	@Override
	protected void performCheckSpi(AbstractActivity activity) {

		String opName = activity.getOperationName();

		if (opName.equals("getAttribute")) {
			checkOp_getAttribute(activity);
		} else if (opName.equals("createEntity")) {
			checkOp_createEntity(activity);
		} else if (opName.equals("updateEntity")) {
			checkOp_updateEntity(activity);
		} else if (opName.equals("deleteEntity")) {
			checkOp_deleteEntity(activity);
		} else if (opName.equals("addRelation")) {
			checkOp_addRelation(activity);
		} else if (opName.equals("removeRelation")) {
			checkOp_removeRelation(activity);
		} else if (opName.equals("findEntities")) {
			checkOp_findEntities(activity);
		} else {
			String msg = new StringBuilder("Unknown operation encountered: ").append(opName).toString();
			addReportEntry(CheckReport.ResultType.WARNING, msg);
		}
	}

	/**
	 * The entity type may come from the EntityType configuration entry or, when that entry is not
	 * set, from the identifier of the EntityID input parameter; if neither is present one FAILURE
	 * is added. The target is then described either by an OrgPolicy entry or by EntityID, and
	 * every output parameter is checked for type and an attribute name.
	 */
	private void checkOp_getAttribute(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		// When the entry is set, its value is validated only if checkConfValueAvailable accepts
		// it; a token that fromPolicyToken does not recognise yields a FAILURE quoting that token.
		if (isConfEntrySet(conf, "EntityType")) {
			if (checkConfValueAvailable(conf, "EntityType")) {
				EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
				if (entityType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown entity type: %s";
					msg = String.format(msg, "EntityType", conf.getString("EntityType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			// Without a configured type, the type is derived from the identifier ID attached to
			// the EntityID read parameter; a null result from fromIdentifierID is a FAILURE.
			Parameter param = activity.getParameter("EntityID", ActivityConstants.AccessType.READ);
			if (param != null) {
				EntityType entityType = EntityType.fromIdentifierID(param.getIdentifierID());
				if (entityType == null) {
					String msg = "The identifier of input parameter '%s' does not identify an entity type: %s";
					msg = String.format(msg, "EntityID", param.getIdentifierID());
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			} else {
				String msg = "The entity type must either be supplied in the activity type configuration field '%s' or using an appropriate identifier at the input parameter '%s'!";
				msg = String.format(msg, "EntityType", "EntityID");
				addReportEntry(CheckReport.ResultType.FAILURE, msg);
			}
		}

		// A configured OrgPolicy takes the place of the EntityID input check in the else branch:
		// the policy text is parsed for errors and then scanned for parameter references.
		if (isConfEntrySet(conf, "OrgPolicy")) {
			if (checkConfValueAvailable(conf, "OrgPolicy")) {
				String orgPolicyPattern = conf.getString("OrgPolicy");
				/*
				 * Parse the org policy and add problems to the report
				 */
				OrgPolicyReport report = new OrgPolicyReport();
				// Parse results are collected in report, whose overall result is inspected right
				// after.
				OrgPolicyParser.getInstance().parse(orgPolicyPattern, report, true, false, false, null);
				// Only an overall ERROR produces an entry, and then exactly one FAILURE carrying a
				// description taken from the report's entries, however many entries there are.
				if (report.getOverallResult() == OrgPolicyReport.ResultType.ERROR) {
					String firstError = null;
					for (int i = 0; i < report.getEntryCount(); i++) {
						firstError = report.getEntryAt(i).getDescription();
					}
					String msg = "The org policy in the activity configuration field '%s' contains at least one problem: %s";
					msg = String.format(msg, "OrgPolicy", firstError);
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
				
				/*
				 * Check that referenced input parameters exist
				 */
				ParameterRefParser parser = SystemDataTools.getParser(orgPolicyPattern);				
				// Each parameter reference found in the policy text must match a READ parameter by
				// name and by data type. Every occurrence is checked on its own, so a policy that
				// references a missing parameter twice adds two FAILURE entries.
				while (parser.findNext()) {
					String paramName = parser.getParameterRef().getName();
					Parameter param = activity.getParameter(paramName, ActivityConstants.AccessType.READ);
					if (param == null) {
						String msg = "The referenced input parameter '%s' does not exist!";
						msg = String.format(msg, paramName);
						addReportEntry(CheckReport.ResultType.FAILURE, msg);
					} else {
						// The expected type is the one written in the reference itself, and the
						// message reports that expected type rather than the parameter's actual
						// one.
						if (parser.getParameterRef().getDataType() != param.getDataType()) {
							String msg = "The referenced input parameter '%s' does not have the expected data type %s!";
							msg = String.format(msg, paramName, parser.getParameterRef().getDataType());
							addReportEntry(CheckReport.ResultType.FAILURE, msg);
						}
					}
				}				
			}
		} else {
			/*
			 * Check input parameter EntityID
			 */
			checkDualIntegerInputParameter(activity, "EntityID");
		}

		/*
		 * Check output parameters
		 */
		Collection<? extends Parameter> outputParams = activity.getParameters(ActivityConstants.AccessType.WRITE);
		// Each WRITE parameter must have one of the five listed data types and carry an
		// AttributeName field; an activity without output parameters adds nothing here.
		for (Parameter outputParam : outputParams) {
			checkParameter(outputParam, ActivityConstants.AccessType.WRITE, ProcessConstants.AdeptDataType.INTEGER,
					ProcessConstants.AdeptDataType.FLOAT, ProcessConstants.AdeptDataType.STRING,
					ProcessConstants.AdeptDataType.DATE, ProcessConstants.AdeptDataType.USERDEFINED);
			checkATPCFieldPresent(outputParam, ActivityConstants.AccessType.WRITE, "AttributeName");
		}
	}

	/**
	 * Unlike getAttribute, EntityType is required here and there is no fallback to a parameter; a
	 * missing entry is a FAILURE.
	 */
	private void checkOp_createEntity(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		if (isConfEntrySet(conf, "EntityType")) {
			if (checkConfValueAvailable(conf, "EntityType")) {
				EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
				if (entityType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown entity type: %s";
					msg = String.format(msg, "EntityType", conf.getString("EntityType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "EntityType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// The created entity's ID is expected in a WRITE parameter named entityID of type INTEGER.
		checkParameter(activity, "entityID", ActivityConstants.AccessType.WRITE, true, false,
				ProcessConstants.AdeptDataType.INTEGER);
	}

	/**
	 * entityType stays null when the entry is missing, not available or unknown, which steers the
	 * parameter check below to entityID.
	 */
	private void checkOp_updateEntity(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		EntityType entityType = null;
		if (isConfEntrySet(conf, "EntityType")) {
			if (checkConfValueAvailable(conf, "EntityType")) {
				entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
				if (entityType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown entity type: %s";
					msg = String.format(msg, "EntityType", conf.getString("EntityType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "EntityType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// Only when the type is AGENT and an agentUserName READ parameter exists is that STRING
		// parameter checked; otherwise an INTEGER entityID READ parameter is checked. For example,
		// type AGENT without agentUserName still checks entityID, and an unknown type always does.
		if (entityType == EntityType.AGENT && activity.getParameter("agentUserName", ActivityConstants.AccessType.READ) != null) {
			checkParameter(activity, "agentUserName", ActivityConstants.AccessType.READ, false, false,
					ProcessConstants.AdeptDataType.STRING);
		} else {
			checkParameter(activity, "entityID", ActivityConstants.AccessType.READ, false, false,
					ProcessConstants.AdeptDataType.INTEGER);
		}
	}

	/**
	 * Applies the same rules as updateEntity: a required EntityType entry and the same choice
	 * between checking agentUserName and entityID.
	 */
	private void checkOp_deleteEntity(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		EntityType entityType = null;
		if (isConfEntrySet(conf, "EntityType")) {
			if (checkConfValueAvailable(conf, "EntityType")) {
				entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
				if (entityType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown entity type: %s";
					msg = String.format(msg, "EntityType", conf.getString("EntityType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "EntityType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// As in updateEntity, a null entityType from a missing or unknown entry never equals
		// AGENT, so entityID is checked then.
		if (entityType == EntityType.AGENT && activity.getParameter("agentUserName", ActivityConstants.AccessType.READ) != null) {
			checkParameter(activity, "agentUserName", ActivityConstants.AccessType.READ, false, false,
					ProcessConstants.AdeptDataType.STRING);
		} else {
			checkParameter(activity, "entityID", ActivityConstants.AccessType.READ, false, false,
					ProcessConstants.AdeptDataType.INTEGER);
		}
	}

	/**
	 * Requires a RelationType entry; parseRelationType returning null marks the value as unknown.
	 * The left and right entity IDs are each checked under a lower-case and a capitalised
	 * parameter name.
	 */
	private void checkOp_addRelation(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		if (isConfEntrySet(conf, "RelationType")) {
			if (checkConfValueAvailable(conf, "RelationType")) {
				RelationType relationType = OmacTools.parseRelationType(conf.getString("RelationType"));
				if (relationType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown relation type: %s";
					msg = String.format(msg, "RelationType", conf.getString("RelationType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "RelationType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// Both sides are checked independently, so problems on each side add their own entries.
		checkDualIntegerInputParameter(activity, "leftEntityID", "LeftEntityID");
		checkDualIntegerInputParameter(activity, "rightEntityID", "RightEntityID");
	}

	/**
	 * Applies exactly the same checks as addRelation, for a required relation type and both entity
	 * IDs.
	 */
	private void checkOp_removeRelation(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		if (isConfEntrySet(conf, "RelationType")) {
			if (checkConfValueAvailable(conf, "RelationType")) {
				RelationType relationType = OmacTools.parseRelationType(conf.getString("RelationType"));
				if (relationType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown relation type: %s";
					msg = String.format(msg, "RelationType", conf.getString("RelationType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "RelationType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		checkDualIntegerInputParameter(activity, "leftEntityID", "LeftEntityID");
		checkDualIntegerInputParameter(activity, "rightEntityID", "RightEntityID");
	}

	/**
	 * Only the EntityType entry is checked; no parameters are examined for this operation, so any
	 * parameter set passes.
	 */
	private void checkOp_findEntities(AbstractActivity activity) {

		ActivityConfiguration conf = activity.getConfiguration();

		if (isConfEntrySet(conf, "EntityType")) {
			if (checkConfValueAvailable(conf, "EntityType")) {
				EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
				if (entityType == null) {
					String msg = "The entry '%s' of the activity's configuration specifies an unknown entity type: %s";
					msg = String.format(msg, "EntityType", conf.getString("EntityType"));
					addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}
		} else {
			String msg = "The entry '%s' of the activity's configuration is missing.";
			msg = String.format(msg, "EntityType");
			addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}
	}
}
