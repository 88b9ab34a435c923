/*
 * Validates an activity's configuration and parameter bindings for the org model access component,
 * recording failures, warnings and infos through the inherited addReportEntry. performCheckSpi
 * dispatches on the activity's operation name to one private check per operation. Each check reads
 * the activity configuration, validates entity or relation type tokens, and checks the required
 * input or output parameters by name, access type and data type. getAttribute is the most
 * involved: its entity type may come from configuration or from the identifier of the EntityID
 * parameter, and an optional OrgPolicy pattern is parsed, compared with that entity type and
 * scanned for parameter references.
 */
package de.bellero.adept2.extensions.omaccess.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;
import static de.bellero.adept2.util.CheckReport.ResultType.INFO;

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
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

/**
 * Activity type check for the org model access component.
 */
public class OrgModelAccessComponentCheck  extends AbstractExecutableComponentCheck {
	/**The unique component check id.*/
	public static final String ID = "de.bellero.omaccess.OrgModelAccessComponent#Check";
	
	/**
	 * Creates a new instance of this check for the org model access component.
	 * @param data
	 *          The configuration of this check.
	 * @param checkProvider
	 *          The check provider.
	 * @param services
	 *          Reference to AF2 platform services.
	 */
	public OrgModelAccessComponentCheck(Configuration data, AllExecutableComponentChecks checkProvider, Registry services) {
		// The component identifier passed to the base class is this check's ID without the
		// trailing "#Check" suffix.
		super("de.bellero.omaccess.OrgModelAccessComponent", ID, checkProvider);
	}
	
	/**
	 * Operation names are matched exactly and case-sensitively; a name outside the seven handled
	 * ones yields only a warning, and no configuration or parameter checks run for it.
	 */
	@Override
	protected void performCheckSpi(AbstractActivity activityType) {
		String operationName = activityType.getOperationName();
		if(operationName.equals("getAttribute")) {
			checkOp_getAttribute(activityType);
		} else 	if(operationName.equals("createEntity")) {
			checkOp_createEntity(activityType);
		} else 	if(operationName.equals("updateEntity")) {
			checkOp_updateEntity(activityType);
		} else 	if(operationName.equals("deleteEntity")) {
			checkOp_deleteEntity(activityType);
		} else 	if(operationName.equals("addRelation")) {
			checkOp_addRelation(activityType);
		} else 	if(operationName.equals("removeRelation")) {
			checkOp_removeRelation(activityType);
		} else 	if(operationName.equals("findEntities")) {
			checkOp_findEntities(activityType);
		} else {
      // Unknown op name
      addReportEntry(ResultType.WARNING, "ActTypeChecks.OmAccess.UnknownOperationEncountered", nonLoc(operationName));
		}
	}
	
	private void checkOp_getAttribute(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: getAttribute
		ActivityConfiguration conf = activityType.getConfiguration();
    // Remains null when neither the configuration nor the EntityID parameter determines a known
    // type, which later skips the comparison against the policy's entity type.
    EntityType entityType = null;
		if(isConfEntrySet(conf, "EntityType")) {
      if(checkConfValueAvailable(conf, "EntityType")) {
        // fromPolicyToken gives null for an unrecognised token, which is reported as a failure
        // together with the raw configured value.
        entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownEntityType", nonLoc("EntityType"), nonLoc(conf.getString("EntityType")));
        }
      }
		} else {
			// check, if parameter is defined as alternative
			Parameter param = activityType.getParameter("EntityID", AccessType.READ);
			// Without an EntityType entry, the type is inferred from the identifier ID attached to
			// the READ parameter EntityID, and an identifier that maps to no entity type is a
			// failure.
			if(param != null) {
        entityType = EntityType.fromIdentifierID(param.getIdentifierID());
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.ParamIdentifierNotIndentifyEntityType", param, nonLoc(param.getIdentifierID()), nonLoc("EntityID"));
        }
			}	else if(!isConfEntrySet(conf, "OrgPolicy")) {
				addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UsageOfEntityType", nonLoc("EntityType"), nonLoc("EntityID"));
			}
		}

		String orgPolicyPattern = null;
		if(isConfEntrySet(conf, "OrgPolicy")) {
			// OrgPolicy pattern
      if(checkConfValueAvailable(conf, "OrgPolicy")) {
        orgPolicyPattern = conf.getString("OrgPolicy");
        // check OrgPolicy
        OrgPolicyReport report = new OrgPolicyReport();
        OrgPolicyParser.getInstance().parse(orgPolicyPattern, report, true, false, false, null);
        // Only an overall ERROR result from the parser produces a failure; any other overall
        // result adds nothing to this report.
        if(report.getOverallResult() == OrgPolicyReport.ResultType.ERROR) {
          String firstError = null;
          for(int i = 0; i < report.getEntryCount(); i++) {
            firstError = report.getEntryAt(i).getDescription();
          }
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.ProblemWithOrgPolicy", nonLoc("OrgPolicy"), nonLoc(firstError));
                }
        
        if(entityType != null) {
          // check the entity type against the one of the policy
          EntityType policyEntityType = OmacTools.detectEntityTypeOfOrgPolicy(orgPolicyPattern);
          // A configured AGENT type skips the comparison entirely, and so does a policy whose
          // entity type cannot be detected; otherwise a configured type that differs from the
          // policy's type is a failure.
          if(policyEntityType != null && entityType != EntityType.AGENT) {
            if(entityType != policyEntityType) {
              addReportEntry(FAILURE, "ActTypeChecks.OmAccess.EntityTypesNotMatch", nonLoc(entityType), nonLoc(policyEntityType));
            }
          }
        }

        // all data references present? check types?
        ParameterRefParser parser = SystemDataTools.getParser(orgPolicyPattern);
        // Each parameter reference found in the pattern must match a READ parameter of the same
        // name and data type; a missing parameter and a type mismatch give different failures, and
        // a name referenced twice is checked, and reported, twice.
        while(parser.findNext()) {
          String paramName = parser.getParameterRef().getName();
          Parameter param = activityType.getParameter(paramName, AccessType.READ);
          if(param == null) {
            addReportEntry(FAILURE, "ActTypeChecks.OmAccess.ReferencedInputParameterNotExist", nonLoc(paramName));
          }	else if(parser.getParameterRef().getDataType() != param.getDataType()) {
            addReportEntry(FAILURE, "ActTypeChecks.OmAccess.ReferencedInputParamNotHaveExpectedDT", param, nonLoc(parser.getParameterRef().getDataType()));
          }
        }
      }	
		} else {
			// without an OrgPolicy the entity ID input parameter is checked
			checkDualIntegerInputParameter(activityType, "EntityID");
		}
		
		// check output parameter
		Collection<? extends Parameter> outputParams = activityType.getParameters(AccessType.WRITE);
		// Every WRITE parameter must have one of these five data types; an activity with no output
		// parameters adds nothing here.
		for(Parameter outputParam : outputParams) {
			checkParameter(outputParam, AccessType.WRITE, AdeptDataType.INTEGER, AdeptDataType.FLOAT, AdeptDataType.STRING, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
		}
	}

	/**
	 * createEntity requires an EntityType entry, and a missing entry is a failure rather than a
	 * fallback to a parameter as in getAttribute; the new entity's ID is expected as an INTEGER
	 * output named entityID.
	 */
	private void checkOp_createEntity(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: createEntity
		ActivityConfiguration conf = activityType.getConfiguration();
		if(isConfEntrySet(conf, "EntityType")) {
      if(checkConfValueAvailable(conf, "EntityType")) {
        EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownEntityType", nonLoc("EntityType"), nonLoc(conf.getString("EntityType")));
        }
      }
		} else {
			addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("EntityType"));
		}
		
		// check output parameter
		checkParameter(activityType, "entityID", AccessType.WRITE, true, false, AdeptDataType.INTEGER);
	}

	private void checkOp_updateEntity(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: updateEntity
    ActivityConfiguration conf = activityType.getConfiguration();
    // Stays null when the entry is missing or its token is unknown, which sends the parameter
    // check below to the entityID branch.
    EntityType entityType = null;
    if(isConfEntrySet(conf, "EntityType")) {
      if(checkConfValueAvailable(conf, "EntityType")) {
        entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownEntityType", nonLoc("EntityType"), nonLoc(conf.getString("EntityType")));
        }
      }
    } else {
      addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("EntityType"));
    }
    
		// agentUserName is validated only when the type is AGENT and that READ parameter exists,
		// so an AGENT update without it, and every other type, is validated against the INTEGER
		// input entityID.
		if(entityType == EntityType.AGENT && activityType.getParameter("agentUserName", AccessType.READ) != null) {
			// check for username parameter
      checkParameter(activityType, "agentUserName", AccessType.READ, false, false, AdeptDataType.STRING);
		}	else {
			// check for all other entities and agent if it's defined as alternative
      checkParameter(activityType, "entityID", AccessType.READ, false, false, AdeptDataType.INTEGER);
		}
	}

	/**
	 * Applies the same EntityType validation as createEntity, but here entityID is an INTEGER
	 * input instead of an output.
	 */
	private void checkOp_deleteEntity(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: deleteEntity
		ActivityConfiguration conf = activityType.getConfiguration();
		if(isConfEntrySet(conf, "EntityType")) {
      if(checkConfValueAvailable(conf, "EntityType")) {
        EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownEntityType", nonLoc("EntityType"), nonLoc(conf.getString("EntityType")));
        }
      }
		} else {
			addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("EntityType"));
		}
		
		// check input parameter
		checkParameter(activityType, "entityID", AccessType.READ, false, false, AdeptDataType.INTEGER);
	}

	/**
	 * The relation type token is parsed by OmacTools; a null result means the token is not
	 * recognised and is reported together with the raw value.
	 */
	private void checkOp_addRelation(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: addRelation
		ActivityConfiguration conf = activityType.getConfiguration();
		if(isConfEntrySet(conf, "RelationType")) {
      if(checkConfValueAvailable(conf, "RelationType")) {
        RelationType relationType = OmacTools.parseRelationType(conf.getString("RelationType"));
        if(relationType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownRelationType", nonLoc("RelationType"), nonLoc(conf.getString("RelationType")));
        }
      }
		} else {
			addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("RelationType"));
		}
		
		// IncludeDisabled is optional, so its absence is reported only as INFO and never fails the
		// check.
		if(!isConfEntrySet(conf, "IncludeDisabled")) {
			addReportEntry(INFO, "ActTypeChecks.OmAccess.IncludeDisabledNotSet", nonLoc("IncludeDisabled"));
		}
		
		// check input parameters
    checkDualIntegerInputParameter(activityType, "leftEntityID", "LeftEntityID");
    checkDualIntegerInputParameter(activityType, "rightEntityID", "RightEntityID");
	}

	/**
	 * Mirrors addRelation for the relation type and both entity ID inputs, but does not report on
	 * IncludeDisabled.
	 */
	private void checkOp_removeRelation(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: removeRelation
		ActivityConfiguration conf = activityType.getConfiguration();
		if(isConfEntrySet(conf, "RelationType")) {
      if(checkConfValueAvailable(conf, "RelationType")) {
        RelationType relationType = OmacTools.parseRelationType(conf.getString("RelationType"));
        if(relationType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownRelationType", nonLoc("RelationType"), nonLoc(conf.getString("RelationType")));
        }
      }
		} else {
			addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("RelationType"));
		}
		
		// check input parameters
		checkDualIntegerInputParameter(activityType, "leftEntityID", "LeftEntityID");
    checkDualIntegerInputParameter(activityType, "rightEntityID", "RightEntityID");
	}

	/**
	 * findEntities validates only the EntityType entry; no parameters are checked for this
	 * operation.
	 */
	private void checkOp_findEntities(AbstractActivity activityType) {
		// check configuration, parameters and parameter binding: findEntities
		ActivityConfiguration conf = activityType.getConfiguration();
		if(isConfEntrySet(conf, "EntityType")) {
      if(checkConfValueAvailable(conf, "EntityType")) {
        EntityType entityType = EntityType.fromPolicyToken(conf.getString("EntityType"));
        if(entityType == null) {
          addReportEntry(FAILURE, "ActTypeChecks.OmAccess.UnknownEntityType", nonLoc("EntityType"), nonLoc(conf.getString("EntityType")));
        }
      }
		}	else {
			addReportEntry(FAILURE, "ActTypeChecks.OmAccess.MissingEntry", nonLoc("EntityType"));
		}
	}
}
