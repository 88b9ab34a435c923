/*
 * Builds a process-model Activity from an ActivityTemplate through the given ProcessModelFactory.
 * performConversion first turns the template's parameters into input and output sets with
 * convertTemplateParameters, then creates a plain activity from the template's attributes and
 * those sets. When the template is flagged as a decision, it turns that activity into a decision
 * activity keyed on its single output parameter.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Runtime implementation class of the convert activity template to activity change operation.
 */
public class ConvertActivityTemplateToActivity {

	/**
	 * Common logger for this class.
	 */
	protected final static Logger logger = LoggerTools.getLogger(ConvertActivityTemplateToActivity.class);

	/**
	 * Creates an activity from the provided activity template. If the template is marked as decision, a decision
	 * activity with its single output parameter as decision parameter is created.
	 */
	public static Activity performConversion(ProcessModelFactory pmf,
			SessionToken session,
			ActivityTemplate at,
			String instanceName) {

		// Boolean.parseBoolean is true only for the text "true" in any case; a missing attribute
		// (null) or any other value yields false, giving a plain activity.
		boolean decision = Boolean.parseBoolean(at.getUserAttributeValue("decision"));
		Set<ProcessModelParameter> inputParams = new HashSet<ProcessModelParameter>();
		Set<ProcessModelParameter> outputParams = new HashSet<ProcessModelParameter>();
		// Must run before createActivity, which receives the filled input and output sets.
		convertTemplateParameters(pmf, at, inputParams, outputParams);
		Activity activity =
			pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
					at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(),
					at.getClassLoaderUsage(), at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(),
					at.supportsViewOnly(), at.supportsTestExecution(), at.getIconID(), at.getAttributeOrigins(),
					at.getConfiguration(), at.getTestConfiguration(), at.getParameterChangePolicy(), inputParams, outputParams,
					at, at.getUserAttributes());

		if (decision) {
			// For example, a decision template with zero or two output parameters is logged and
			// rejected here; the activity created above is discarded.
			if (outputParams.size() != 1) {
				String message = "Decision activity templates must have exactly one output parameter of type integer.";
				logger.severe(message);
				throw new RuntimeException(message);
			}
			// The set holds exactly one element here, so the unordered HashSet iteration still
			// returns that parameter.
			ProcessModelParameter decisionParameter = outputParams.iterator().next();
			// The decision mapping starts empty, so the decision activity is created without any
			// decision statements.
			Map<Long, Collection<DecisionStatement>> decisionMapping =
				new HashMap<Long, Collection<DecisionStatement>>();
			activity = pmf.createDecisionActivity(activity, decisionParameter, decisionMapping);
		}

		return activity;
	}

	/**
	 * Converts the read and write parameters of the activity template to process model parameters and adds them to
	 * the provided input and output collections.
	 */
	public static void convertTemplateParameters(ProcessModelFactory pmf,
			ActivityTemplate activityTemplate,
			Collection<ProcessModelParameter> inParameters,
			Collection<ProcessModelParameter> outParameters) {
		// Every type returned by activityRelatedValues is walked; only READ and WRITE are handled
		// below, and any other type reaches the AssertionError.
		for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues()) {
			for (ATParameter param : activityTemplate.getParameters(accessType)) {
				// A copy is made so that adding the key below leaves the map returned by the
				// template parameter unchanged.
				Map<String, String> userAttributes = new HashMap<String, String>(param.getUserAttributes());
				// Records the template parameter's name, replacing any existing "fromParameter"
				// entry.
				userAttributes.put("fromParameter", param.getName());
				ProcessModelParameter parameter =
					pmf.createProcessModelParameter(param.getName(), param.getDescription(), param.getDataType(),
							param.getUDTName(), param.getIdentifierID(), param.isOptional(), param.isVirtual(),
							param.isFailure(), param.getDefaultValue(), param.getConfiguration(), param, userAttributes);
				switch (accessType) {
					case READ:
						inParameters.add(parameter);
						break;
					case WRITE:
						outParameters.add(parameter);
						break;
					default:
						throw new AssertionError("An unknown access type was found!");
				}
			}
		}
	}

}
