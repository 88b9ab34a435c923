package de.bellero.adept2.extensions.surveyjs.ui;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsModelTools;
import de.bellero.adept2.extensions.surveyjs.model.Column;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultActivity;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Take an ActivityConfiguration and create input/output parameters from it.
 *
 */
@SuppressWarnings("deprecation")
public class SurveyJsParameterBuilder
{

	protected final Set<ProcessModelParameter> inputs;

	protected final Set<ProcessModelParameter> outputs;

	protected final Collection<String> usedParamNames;

	protected final ProcessModelFactory pmf;

	protected String locale;

	/**
	 * Children waiting for their enclosing multi-question, keyed by that question's name path.
	 * This relies on children being visited before their parent; each entry is removed once the
	 * parent is reached.
	 */
	protected final Map<List<String>, List<ChildQuestionType>> childTypes;

	public SurveyJsParameterBuilder()
	{
		this.inputs = new HashSet<>();
		this.outputs = new HashSet<>();
		this.usedParamNames = new HashSet<>();
		this.pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		this.childTypes = new HashMap<>();
	}

	/**
	 * Returns the builder's own sets, so the next call clears results handed out earlier. locale
	 * and childTypes are reset only when a survey is loaded.
	 */
	public Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> buildParameters(ActivityConfiguration actConf)
	{
		inputs.clear();
		outputs.clear();
		usedParamNames.clear();

		// always have the survey object itself
		inputs.add(createSurveyDataJsonParameter(true));
		// The survey JSON input is optional and the output mandatory. Both are added first, so
		// their name is already in usedParamNames when question names are made unique.
		outputs.add(createSurveyDataJsonParameter(false));

		// now analyse and load all elements from the selected survey
		JSONObject survey = SurveyJsTools.loadSurveyOrNull(actConf);

		if (survey != null)
		{
			locale = survey.optString("locale", null);

			// visit all questions of the survey
			SurveyJsHierTrackVisitor.ObjectVisitor visitor = new SurveyJsHierTrackVisitor.ObjectVisitor(this::buildParametersForQuestion);
			childTypes.clear();
			SurveyJsVisiting.visitSurveyElements(survey, visitor);
		}

		return new Pair<>(inputs, outputs);
	}

	private ProcessModelParameter createSurveyDataJsonParameter(boolean isOptional)
	{
		final String name = "Survey Data";
		final String description = "The Survey's data as JSON";
		final ProcessConstants.AdeptDataType dataType = ProcessConstants.AdeptDataType.USERDEFINED;
		final String udtName = "application/json";

		return buildParameter(name, description, isOptional, dataType, udtName, null);
	}

	private void buildParametersForQuestion(JSONObject questionElement, SurveyJsHierTrackVisitor.PathInformation path)
	{
		/* Determine question or column and interface to said element */
		Object question;
		// A complex matrix element is a column. It is wrapped in a Column with type "dropdown" and
		// its parent question, and used through the Question interface below.
		if (path.isComplexMatrix())
		{
			// matrix question having nested elements further defining the columns, use the Column child
			question = new Column(questionElement, "dropdown", new Question(path.getParent()));
		}
		else
		{
			question = new Question(questionElement);
		}
		final String qNameSimple = ((Question) question).getName();
		final String description = ((Question) question).getTitle(locale);
		final String type = ((Question) question).getType();
		final Pair<AdeptDataType, String> dtPair = getDataTypeOfQuestion((Question) question);
		final boolean isOptional = !SurveyJsModelTools.isRequired((Question) question);

		if (path.isTopLevel())
		{
			// Multi-question types yield parameters only through their collected children. Without
			// children they yield nothing.
			if ("paneldynamic".equals(type) || "matrixdynamic".equals(type) || "matrixdropdown".equals(type))
			{
				/* May be a multi-question, so there must be some children about now */
				if (childTypes.get(Collections.singletonList(qNameSimple)) != null)
				{
					buildParamForChildren(qNameSimple, isOptional);
				}
			}
			else if (dtPair != null && !((Question) question).hasValueName())
			{
				/* No multi-question, create configuration and complete the parameter directly */
				final AdeptDataType dataType = dtPair.getFirst();
				final String udtName = dtPair.getSecond();
				final ChangeableActivityConfiguration conf = new DefaultChangeableActivityConfiguration();

				/* The Question needs to be identified for the Activity to work with it */
				conf.setString("QuestionPath", SurveyJsTools.getQuestionPathJson(path.getNames(), new String[]
				{ qNameSimple }));
				conf.setString("Question", qNameSimple);

				/*
				 * For addressautocomplete the parameter name may be configured in the question.
				 */
				String paramName = null;
				// For addressautocomplete a configured paramName is preferred and made unique.
				// Only a null result falls back to the question name.
				if ("addressautocomplete".equals(type))
				{
					paramName = ((Question) question).getLocalisedValue("paramName", locale);
					if (StringTools.hasValue(paramName))
					{
						paramName = StringTools.getUniqueName(paramName, usedParamNames);
					}
				}

				/* If that was not possible then use a param name based on the question name */
				if (paramName == null)
				{
					paramName = StringTools.getUniqueName(qNameSimple, usedParamNames);
				}

				// The input is always optional. The output is optional unless the question is
				// required.
				inputs.add(buildParameter(paramName, description, true, dataType, udtName, conf));
				outputs.add(buildParameter(paramName, description, isOptional, dataType, udtName, conf));
			}
		}
		else
		{
			// Collects this question into the list for the name path of its enclosing elements;
			// the list is created on first use.
			final List<String> pathNames = path.getNames();
			final List<ChildQuestionType> siblings;
			/* Part of a multi-question, add to its children */
			if (childTypes.containsKey(pathNames))
			{
				siblings = childTypes.get(pathNames);
			}
			else
			{
				siblings = new ArrayList<>();
				childTypes.put(pathNames, siblings);
			}

			if ("paneldynamic".equals(type) || "matrixdynamic".equals(type) || "matrixdropdown".equals(type))
			{
				/* May be its own multi-Question, so again there must be some children about now */
				// Lists one level deeper for our child
				List<String> childPathNames = new ArrayList<>(pathNames.size() + 1);
				childPathNames.addAll(pathNames);
				childPathNames.add(qNameSimple);
				// The children of a nested multi-question are lifted one level into the enclosing
				// list, wrapped by forParent. The question itself gets no entry of its own.
				List<ChildQuestionType> children = childTypes.remove(childPathNames);
				if (children != null)
				{
					// The question itself has partially become a parameter
					// via its children, so there is no actual need to add it
					// here anymore
					for (ChildQuestionType child : children)
					{
						siblings.add(child.forParent(qNameSimple, isOptional));
					}
					return;
				}
			}
			else if (dtPair != null)
			{
				siblings.add(new ChildQuestionType(qNameSimple, description, dtPair.getFirst(), dtPair.getSecond(), isOptional, path.isComplexMatrix()));
			}
		}
	}

	private void buildParamForChildren(String qName, boolean isOptional)
	{
		// The caller has checked that children exist. Removing the entry means each child list is
		// consumed only once.
		List<ChildQuestionType> children = childTypes.remove(Collections.singletonList(qName));
		for (ChildQuestionType child : children)
		{
			final ChildQuestionType current = child.forParent(qName, isOptional);
			// Create the config
			final JSONArray arr = current.getPathAsJsonArray();

			final ChangeableActivityConfiguration conf = new DefaultChangeableActivityConfiguration();
			conf.setString("QuestionPath", arr.toString(0));

			// The parameter is named after the innermost question, made unique against names
			// already used.
			String pName = arr.getJSONObject(arr.length() - 1).getString("name");
			// Question and Column keys are set only for a one-level path, or for a two-level path
			// whose child is a matrix column. Deeper paths carry only QuestionPath.
			if (1 == arr.length() || (2 == arr.length() && current.isColumn()))
			{
				// also add Question/Column strings for a single question or a matrix column
				conf.setString("Question", arr.getJSONObject(0).getString("name"));
				if (2 == arr.length() && current.isColumn())
				{
					conf.setString("Column", arr.getJSONObject(1).getString("name"));
				}
			}
			pName = StringTools.getUniqueName(pName, usedParamNames);
			inputs.add(buildParameter(pName, current, true, conf));
			// The output is optional if the enclosing question or any level of the child was
			// optional.
			outputs.add(buildParameter(pName, current, isOptional || current.isOptional, conf));
		}
	}

	/**
	 * Returns null for types that map to no parameter. The UDT name is set only when the type is
	 * USERDEFINED.
	 */
	private Pair<AdeptDataType, String> getDataTypeOfQuestion(Question question)
	{
		AdeptDataType ret = null;
		String udtName = null;
		final String type = question.getType();

		if ("boolean".equals(type))
		{
			ret = ProcessConstants.AdeptDataType.BOOLEAN;
		}
		else if ("file".equals(type) || "signaturepad".equals(type) || "microphone".equals(type))
		{
			ret = ProcessConstants.AdeptDataType.USERDEFINED;
			if (question.isListFileQuestion())
			{
				udtName = SystemDataConstants.getUdtNameListUdtOfUdt("File");
			}
			else
			{
				udtName = "File";
			}
		}
		else if ("rating".equals(type))
		{
			/* If visual, use the String, otherwise an int (1-n) */
			if (question.getRateValues().isEmpty())
			{
				ret = AdeptDataType.INTEGER;
			}
			else
			{
				ret = AdeptDataType.STRING;
			}
		}
		else if ("text".equals(type))
		{
			final String inputType = question.getInputType();
			if ("integer".equals(inputType))
			{
				ret = ProcessConstants.AdeptDataType.INTEGER;
			}
			else if ("number".equals(inputType) || "currency".equals(inputType) ||
					"decimal".equals(inputType))
			{
				ret = ProcessConstants.AdeptDataType.FLOAT;
			}
			else if ("date".equals(inputType) || "datetime-local".equals(inputType) ||
					"time".equals(inputType))
			{
				ret = ProcessConstants.AdeptDataType.DATE;
			}
			else if ("url".equals(inputType))
			{
				ret = ProcessConstants.AdeptDataType.URI;
			}
			else
			{
				ret = ProcessConstants.AdeptDataType.STRING;
			}
		}
		else if ("checkbox".equals(type))
		{
			/* May be a single Checkbox (Boolean) or a [multi] checkbox (List of String)! */
			if (question.isSingleCheckbox())
			{
				ret = ProcessConstants.AdeptDataType.BOOLEAN;
			}
			else
			{
				ret = ProcessConstants.AdeptDataType.USERDEFINED;
				udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(ProcessConstants.AdeptDataType.STRING);
			}
		}
		else if ("matrix".equals(type) || "tagbox".equals(type) || "ranking".equals(type))
		{
			ret = ProcessConstants.AdeptDataType.USERDEFINED;
			udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(ProcessConstants.AdeptDataType.STRING);
		}
		else if ("imagepicker".equals(type))
		{
			if (question.isMultiSelect())
			{
				ret = ProcessConstants.AdeptDataType.USERDEFINED;
				udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(ProcessConstants.AdeptDataType.STRING);
			}
			else
			{
				ret = ProcessConstants.AdeptDataType.STRING;
			}
		}
		else if ("multipletext".equals(type))
		{
			ret = ProcessConstants.AdeptDataType.USERDEFINED;
			udtName = "application/json";
		}

		// The string fallback applies only to types not matched above.
		if (ret == null && SurveyJsTools.getStringCompatibleTypes().contains(type))
		{
			ret = AdeptDataType.STRING;
		}

		Pair<AdeptDataType, String> pair;

		if (ret != null)
		{
			pair = new Pair<>(ret, udtName);
		}
		else
		{
			pair = null;
		}

		return pair;
	}

	/**
	 * Builds a ProcessModelParameter with the name, all other details provided by the ChildQuestionType object. All
	 * further parameters as in {@link #buildParameter(String, String, boolean, AdeptDataType,
	 * String, ActivityConfiguration)}.
	 *
	 * @param name
	 *            Name of new ProcessModelParameter.
	 * @param child
	 *            The provider of the details for the ProcessModelParameter.
	 * @param isOptional
	 *            The Optional property of this ProcessModelParameter; the one in {@link ChildQuestionType} is not
	 *            taken into account.
	 * @param paramConf
	 *            Parameter Configuration, null means no configuration.
	 * @return New ProcessModelParameter with all details provided, but different name.
	 */
	private ProcessModelParameter buildParameter(String name, ChildQuestionType child, boolean isOptional,
			ActivityConfiguration paramConf)
	{
		return buildParameter(name, child.description, isOptional, child.adt, child.udtName, paramConf);
	}

	/**
	 *
	 * @param name
	 *            Name of new ProcessModelParameter.
	 * @param description
	 *            Description of new ProcessModelParameter.
	 * @param isOptional
	 *            Optional property of new ProcessModelParameter.
	 * @param dataType
	 *            AdeptDataType of new ProcessModelParameter.
	 * @param udtName
	 *            Name of UDT in New ProcessModelParameter, null for non-UDTs.
	 * @param paramConf
	 *            Parameter Configuration, null means no configuration.
	 * @return New ProcessModelParameter with all details provided.
	 */
	private ProcessModelParameter buildParameter(String name, String description, boolean isOptional, AdeptDataType dataType,
			String udtName, ActivityConfiguration paramConf)
	{
		// Every parameter is non-list, uses the universal identifier, and has no conditions or
		// deadlines. A null description becomes "".
		final UUID identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
		final boolean isList = false;
		final boolean isMandatorySecondPart = false;
		description = Optional.ofNullable(description).orElse("");

		// The name is recorded so that later getUniqueName calls avoid it.
		usedParamNames.add(name);

		return pmf.createProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isList,
				isMandatorySecondPart, null, paramConf, null, null);
	}

	/**
	 *
	 * Rewrites the input and output Parameters of the <b>source</b> Activity with the new ActivityConfiguration
	 * <b>newConfiguration</b> and returns a new DefaultActivity with new Parameters.
	 *
	 * @param source
	 *            Will load new Parameters from this Activity and copy most other details to the result.
	 * @param newConfiguration
	 *            ActivityConfiguration that new parameters will be built from.
	 * @param paramsWoExDe
	 *            Maps of all parameters without extended editing data.
	 * @param paramsWExDe
	 *            Maps of all parameters with extended editing data.
	 * @return Source Activity with newly built Parameters, mirrored mapping data for ParametersWithMapping (defaults to
	 *         DISABLE otherwise).
	 */
	public Activity createUpdatedActivity(Activity source, ChangeableActivityConfiguration newConfiguration,
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWoExDe,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe)
	{
		// This rebuilds the parameters and resets the builder's state, so sets from earlier calls
		// change.
		final Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> newParameters = buildParameters(newConfiguration);

		final Set<ProcessModelParameter> newInputs = newParameters.getFirst();
		final Set<ProcessModelParameter> newOutputs = newParameters.getSecond();

		// adapt the given mapping maps to the new Parameters
		adaptParameterMappings(newInputs, paramsWoExDe, paramsWExDe, AccessType.READ);
		adaptParameterMappings(newOutputs, paramsWoExDe, paramsWExDe, AccessType.WRITE);

		// create new Activity with renewed Parameters and parameter maps and the copied most other data from source
		return new DefaultActivity(source.getType(), source.getID(), source.getExecutableComponentName(),
				source.getOperationName(), source.getConfigurationName(), source.getActivityName(),
				source.getDescription(), source.getImplementationClass(), source.getSeparatedClassPaths(),
				source.getClassLoaderUsage(), source.getSystemComponent(), source.getGUIContextID(),
				source.getExecutionControlProperties(), source.supportsViewOnly(), source.supportsTestExecution(),
				source.getIconID(), source.getAttributeOrigins(), newConfiguration, source.getTestConfiguration(),
				source.getParameterChangePolicy(), newInputs, newOutputs, source, source.getUserAttributes());
	}

	/**
	 * Adapts the given mapping maps to the new {@link ProcessModelParameter}s, matching them by name, data type and
	 * UDT name.
	 *
	 * @param newParams
	 *            new input or output Parameters
	 * @param allParamsWithoutMapping
	 *            All Parameters without mapping. Cleared and filled with the new Parameters that have no mapping.
	 * @param allParamsWithMapping
	 *            All Parameters with mapping. These will have adapted mapping data.
	 * @param accessType
	 *            READ/Input for inputs, WRITE/Output for outputs.
	 */
	private void adaptParameterMappings(Set<ProcessModelParameter> newParams,
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> allParamsWithoutMapping,
			Map<AccessType, Map<ProcessModelParameter, Integer>> allParamsWithMapping,
			AccessType accessType)
	{

		final Map<String, ProcessModelParameter> newParamsByName = new HashMap<>();

		// fill map for name look-ups
		for (ProcessModelParameter param : newParams)
		{
			newParamsByName.put(param.getName(), param);
		}

		// check ParametersWithMapping
		final Map<ProcessModelParameter, Integer> withMapping = allParamsWithMapping.get(accessType);

		// construct new ParametersWithMapping
		final Map<ProcessModelParameter, Integer> withMappingNew = new HashMap<>();
		for (ProcessModelParameter param : withMapping.keySet())
		{
			final ProcessModelParameter newParam = newParamsByName.get(param.getName());
			// only re-use mapping data for Parameters that were not changed in name, data type and UDT name
			if (newParam != null && param.getDataType() == newParam.getDataType() && StringTools.equal(param.getUDTName(), newParam.getUDTName()))
			{
				withMappingNew.put(newParam, withMapping.get(param));
				newParamsByName.remove(param.getName());
			}
		}

		// overwrite old ParametersWithMapping map in origin argument map
		withMapping.clear();
		withMapping.putAll(withMappingNew);

		// the remaining new Parameters have no mapping data
		final Map<ProcessModelParameter, DataMappingType> withoutMapping = allParamsWithoutMapping.get(accessType);

		// Old entries are dropped. Every new parameter left unmatched gets DISABLE.
		withoutMapping.clear();

		for (ProcessModelParameter newParam : newParamsByName.values())
		{
			withoutMapping.put(newParam, DataMappingType.DISABLE);
		}
	}
}
