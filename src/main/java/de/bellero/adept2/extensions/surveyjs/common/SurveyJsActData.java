/*
 * Converts SurveyJS answer JSON into typed values for an activity's output parameters, checks them
 * and writes them back. For each parameter, ParamValueRetrievingVisitor walks the question path
 * through the answer data. Per-type getters turn each element found into a value, paired with a
 * flag telling whether it differs from the initial value in initValuesRowArrays. Values found at
 * list positions are assembled into nested ListUdt values by setValue and transformToListUdt.
 * checkParameters converts everything, collects problems into a report and, when there are none,
 * caches the converted values; writeParameters reuses that cache if the data and file hashes still
 * match. During a run, the report and the current question path reach the objectTo* overrides
 * through thread-local fields, and UDT values created along the way are registered in closeables.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import static de.bellero.adept2.model.globals.SystemDataConstants.getInnerMostType;
import static de.bellero.adept2.model.globals.SystemDataConstants.getUdtNameListUdtOfSimpleType;
import static de.bellero.adept2.model.globals.SystemDataConstants.getUdtNameListUdtOfUdt;
import static de.bellero.adept2.model.globals.SystemDataConstants.isListUdt;
import static de.bellero.adept2.model.globals.SystemDataConstants.isSerialisedList;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity processing utilities for SurveyJS.
 */
public class SurveyJsActData extends SurveyJsInActData
{
	/**
	 * Report of the current check or write run. checkAndWriteParameters sets it for its whole loop
	 * and removes it afterwards; the objectTo* overrides read it and hand it to the getters, which
	 * add entries keyed by question name. Outside such a run it holds null, so conversions then
	 * produce no report entries.
	 */
	protected final ThreadLocal<JSONObject> outParamReport = new ThreadLocal<>();
	/**
	 * Question path triple of the output parameter being converted, set per parameter by
	 * checkAndWriteParameters and writeFileUdts. When present, getValueFor and objectToUserdefined
	 * use it instead of calling getQPathFromParam again. The second element is the key into
	 * relevantQuestions and the third is the list of question names along the path.
	 */
	protected final ThreadLocal<Triple<Boolean, String, List<String>>> currOutParamQPath = new ThreadLocal<>();
	/**
	 * Consulted by getOutputParam through SurveyJsTools.getParamFor, which also receives
	 * getOutputParams as a supplier.
	 */
	protected final Map<String, ProcessModelParameter> outParams = new HashMap<>();
	/**
	 * Result of the last checkParameters run that found no problems: the checked data JSON, the
	 * file hashes at that time and the converted values by parameter name. writeParameters writes
	 * these cached values while the data and hashes still match. A later check, or a write with
	 * changed data, releases the cached values and clears this field.
	 */
	private Triple<JSONObject, Map<String, byte[]>, Map<String, Serializable>> lastCheckedParamValues;

	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for EBP Sandbox tests and
	 * <b>not yet executed tasks</b> at runtime.
	 * 
	 * @param actData
	 * @param dateFormats
	 * @param survey
	 * @param fileHandler
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 */
	@Deprecated(since = "12.0.0", forRemoval = true)
	public SurveyJsActData(ActivityData actData, Map<String, SimpleDateFormat> dateFormats,
			JSONObject survey,
			AbstractFileHandler fileHandler, EBPInstanceReference ebpIr, RichAgent agent, boolean resumed,
			String savepoint, boolean isViewOnly)
	{
		// Every constructor either delegates with this(...) or calls super and then super.init(),
		// so init runs exactly once per object.
		super(actData,
				dateFormats,
				survey,
				fileHandler,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly);

		// super.init() runs after this class's field initialisers, so outParams and the
		// thread-locals already exist by then; calling it through super selects the superclass
		// implementation.
		super.init();
	}
	
	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for EBP Sandbox tests and
	 * <b>not yet executed tasks</b> at runtime.
	 * 
	 * @param actData
	 * @param dateFormats
	 * @param survey
	 * @param fileHandler
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 * @param genQuestions
	 * @deprecated Use
	 *             {@link #SurveyJsActData(ActivityData, Map, JSONObject, Map, AbstractFileHandler, EBPInstanceReference, RichAgent, boolean, String, boolean, boolean)}
	 *             instead.
	 */
	@Deprecated(since = "13.0.0", forRemoval = true)
	public SurveyJsActData(ActivityData actData, Map<String, SimpleDateFormat> dateFormats,
		JSONObject survey, AbstractFileHandler fileHandler, EBPInstanceReference ebpIr, RichAgent agent,
	  boolean resumed, String savepoint, boolean isViewOnly, boolean genQuestions)
	{
		// Passes null for the question map; init is run by the target constructor.
		this(actData,
				dateFormats,
				survey,
				null,
				fileHandler,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly,
				genQuestions);
	}
	
	/**
	 * @deprecated Use
	 *             {@link #SurveyJsActData(ActivityData, JSONObject, Map, AbstractFileHandler, EBPInstanceReference, RichAgent, boolean, String, boolean, boolean)}
	 *             instead.
	 */
	@Deprecated(since = "14.0.0", forRemoval = true)
	public SurveyJsActData(ActivityData actData, Map<String, SimpleDateFormat> dateFormats,
			JSONObject survey, Map<String, Question> qMap, AbstractFileHandler fileHandler,
			EBPInstanceReference ebpIr, RichAgent agent, boolean resumed, String savepoint, boolean isViewOnly,
			boolean genQuestions)
	{
		super(actData,
				dateFormats,
				survey,
				qMap,
				fileHandler,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly,
				genQuestions);

		super.init();
	}

	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for EBP Sandbox tests and
	 * <b>not yet executed tasks</b> at runtime.
	 * 
	 * @param actData
	 * @param survey
	 * @param fileHandler
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 * @param genQuestions
	 */
	public SurveyJsActData(ActivityData actData, JSONObject survey, AbstractFileHandler fileHandler,
			EBPInstanceReference ebpIr, RichAgent agent, boolean resumed, String savepoint, boolean isViewOnly,
			boolean genQuestions)
	{
		// Passes null for the question map; the target constructor runs init.
		this(actData, survey, null, fileHandler, ebpIr, agent, resumed, savepoint, isViewOnly, genQuestions);
	}
	
	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for EBP Sandbox tests and
	 * <b>not yet executed tasks</b> at runtime.
	 * 
	 * @param actData
	 * @param survey
	 * @param qMap
	 * @param fileHandler
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 * @param genQuestions
	 */
	public SurveyJsActData(ActivityData actData, JSONObject survey, Map<String, Question> qMap,
			AbstractFileHandler fileHandler, EBPInstanceReference ebpIr, RichAgent agent, boolean resumed,
			String savepoint, boolean isViewOnly, boolean genQuestions)
	{
		super(actData,
				survey,
				qMap,
				fileHandler,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly,
				genQuestions);

		super.init();
	}

	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for activities that were
	 * executed at least once.
	 * 
	 * @deprecated uses
	 *             {@link #SurveyJsActData(ActivityInstance, DataContext, JSONObject, AbstractFileHandler, Logger, EBPInstanceReference, RichAgent, boolean, String, boolean)}
	 *             instead.
	 * @param actInst
	 * @param dc
	 * @param datePatterns
	 * @param survey
	 * @param fileHandler
	 * @param logger
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 */
	@Deprecated(since = "13.0.0", forRemoval = true)
	public SurveyJsActData(ActivityInstance actInst, DataContext dc, Map<String, SimpleDateFormat> datePatterns,
			JSONObject survey, AbstractFileHandler fileHandler, Logger logger, EBPInstanceReference ebpIr,
			RichAgent agent, boolean resumed, String savepoint, boolean isViewOnly)
	{
		super(actInst,
				dc,
				datePatterns,
				survey,
				fileHandler,
				logger,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly);

		super.init();
	}

	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for activities that were
	 * executed at least once.
	 * 
	 * @param actInst
	 * @param dc
	 * @param survey
	 * @param fileHandler
	 * @param logger
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 */
	public SurveyJsActData(ActivityInstance actInst, DataContext dc, JSONObject survey,
			AbstractFileHandler fileHandler, Logger logger, EBPInstanceReference ebpIr, RichAgent agent,
			boolean resumed, String savepoint, boolean isViewOnly)
	{
		// Passes null for the question map; the target constructor runs init.
		this(actInst, dc, survey, null, fileHandler, logger, ebpIr, agent, resumed, savepoint, isViewOnly);
	}
	
	/**
	 * Constructor.<br>
	 * <br>
	 * This is the constructor that needs to be used for activities that were
	 * executed at least once.
	 * 
	 * @param actInst
	 * @param dc
	 * @param survey
	 * @param qMap
	 * @param fileHandler
	 * @param logger
	 * @param ebpIr
	 * @param agent
	 * @param resumed
	 *          if <code>true</code>, an interrupted session is resumed
	 * @param savepoint
	 *          only used if <code>resumed</code> is <code>true</code>
	 * @param isViewOnly
	 */
	public SurveyJsActData(ActivityInstance actInst, DataContext dc, JSONObject survey,
			Map<String, Question> qMap, AbstractFileHandler fileHandler, Logger logger,
			EBPInstanceReference ebpIr, RichAgent agent, boolean resumed, String savepoint,
			boolean isViewOnly)
	{
		super(actInst,
				dc,
				survey,
				qMap,
				fileHandler,
				logger,
				ebpIr,
				agent,
				resumed,
				savepoint,
				isViewOnly);

		super.init();
	}

	@Override
	public ProcessModelParameter getOutputParam(String qName)
	{
		ProcessModelParameter ret;
		// The whole-survey parameter and activities with generated questions keep the superclass
		// lookup; every other name is resolved against outParams.
		if (genQuestions || "Survey Data".equals(qName))
		{
			ret = super.getOutputParam(qName);
		}
		else
		{
			ret = SurveyJsTools.getParamFor(qName, outParams, () -> getOutputParams());
		}
		
		return ret;
	}

	/**
	 * Returns the value stored under the last path name in parent, together with whether it
	 * differs from the value at the same path and list indexes in initValuesRowArrays. A null
	 * parent yields (null, true). A missing value counts as changed only if an initial value
	 * existed. A present value is unchanged if it equals the initial value or, for JSONObject and
	 * JSONArray, is structurally similar. E.g. current {"a":1} against initial {"a":1} gives
	 * false; current 5 against no initial value gives true.
	 */
	protected Pair<Object, Boolean> getValueIfChanged(JSONObject parent, List<String> pathNames,
			List<Integer> indexes)
	{
		Object ret = null;
		boolean changed = true;

		if (null != parent)
		{
			String qName = pathNames.get(pathNames.size() - 1);
			ret = parent.opt(qName);

			// Null when the initial data has no element at that position, in which case initValue
			// stays null.
			Object initValue = SurveyJsTools.getParentJsonElement(initValuesRowArrays, pathNames, indexes);
			if (null != initValue)
			{
				initValue = ((JSONObject) initValue).opt(qName);
			}

			if (null == ret)
			{
				changed = null != initValue;
			}
			else
			{
				changed = !(ret.equals(initValue)
						|| (ret instanceof JSONObject && ((JSONObject) ret).similar(initValue))
						|| (ret instanceof JSONArray && ((JSONArray) ret).similar(initValue)));
			}
		}

		return new Pair<>(ret, changed);
	}

	/**
	 * Returns the answer as text with the changed flag from getValueIfChanged. A missing value on
	 * a required output parameter adds an "A value is required" entry under the question's name
	 * when a report is given; optional parameters and input reads are never reported.
	 */
	protected Pair<String, Boolean> getSimpleType(JSONObject parent, boolean isOptional, boolean output,
			Question question, List<String> pathNames, List<Integer> indexes, JSONObject report,
			boolean stringListPanel)
	{
		String ret = null;
		String qNameSimple = question.getName();

		Pair<Object, Boolean> valuePair = getValueIfChanged(parent, pathNames, indexes);
		Object value = valuePair.getFirst();

		// old question types store text parameters of list elements
		// in the first position of an array
		if (stringListPanel && null != value && question.isSingleCheckbox() && value instanceof JSONArray)
		{
			// Only the first element is taken; any further elements of such an array are ignored.
			value = ((JSONArray) value).opt(0);
		}

		if (null != value)
		{
			// toString turns JSON numbers and booleans into their text, which getLong, getDouble
			// and getBoolean then parse.
			ret = value.toString();
		}
		else if (null != report && output && !isOptional)
		{
			report.put(qNameSimple, SurveyJsValidationTools.createReportEntry("A value is required"));
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	protected Pair<Boolean, Boolean> getBoolean(String pName, boolean isOptional, boolean output,
			JSONObject parent, Question question, List<String> pathNames, List<Integer> indexes,
			JSONObject report, boolean stringListPanel)
	{
		Boolean ret = null;

		Pair<Object, Boolean> valuePair = getValueIfChanged(parent, pathNames, indexes);
		Object object = valuePair.getFirst();

		// For a single-checkbox question, the answer is true exactly when it is an array with one
		// element. A missing or empty answer therefore gives false rather than null, and no
		// required-value report is made.
		if (question.isSingleCheckbox())
		{
			ret = null != object && object instanceof JSONArray && 1 == ((JSONArray) object).length();
		}

		// Otherwise a JSON boolean is used as is, and any other value is parsed by
		// Boolean.parseBoolean, which yields true only for "true" in any letter case; e.g. "yes"
		// gives false.
		if (null == ret)
		{
			if (object instanceof Boolean)
			{
				ret = (Boolean) object;
			}
			else
			{
				// getSimpleType reads the value again and also files the required-value report for
				// a missing answer.
				String booleString = getSimpleType(parent,
						isOptional,
						output,
						question,
						pathNames,
						indexes,
						report,
						stringListPanel).getFirst();
				if (null != booleString)
				{
					ret = Boolean.parseBoolean(booleString);
				}
			}
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	/**
	 * JSON numbers are narrowed with longValue, which drops any fraction (3.7 becomes 3). Text
	 * goes through Long.parseLong; its NumberFormatException on input such as "3.5" or "abc" is
	 * not caught here, and checkAndWriteParameters catches and reports it per parameter.
	 */
	protected Pair<Long, Boolean> getLong(String pName, boolean isOptional, boolean output, JSONObject parent,
			Question question, List<String> pathNames, List<Integer> indexes, JSONObject report,
			boolean stringListPanel)
	{
		Long ret = null;

		Pair<Object, Boolean> valuePair = getValueIfChanged(parent, pathNames, indexes);
		Object object = valuePair.getFirst();

		if (object instanceof Number)
		{
			ret = ((Number) object).longValue();
		}
		else
		{
			String longString = getSimpleType(parent,
					isOptional,
					output,
					question,
					pathNames,
					indexes,
					report,
					stringListPanel).getFirst();
			if (null != longString)
			{
				ret = Long.parseLong(longString);
			}
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	/**
	 * Like getLong but for floating point: numbers via doubleValue, text via Double.parseDouble,
	 * whose NumberFormatException propagates to the caller.
	 */
	protected Pair<Double, Boolean> getDouble(String pName, boolean isOptional, boolean output,
			JSONObject parent, Question question, List<String> pathNames, List<Integer> indexes,
			JSONObject report, boolean stringListPanel)
	{
		Double ret = null;

		Pair<Object, Boolean> valuePair = getValueIfChanged(parent, pathNames, indexes);
		Object object = valuePair.getFirst();

		if (object instanceof Number)
		{
			ret = ((Number) object).doubleValue();
		}
		else
		{
			String doubleString = getSimpleType(parent,
					isOptional,
					output,
					question,
					pathNames,
					indexes,
					report,
					stringListPanel).getFirst();
			if (null != doubleString)
			{
				ret = Double.parseDouble(doubleString);
			}
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	/**
	 * Plain delegate to getSimpleType, since strings need no parsing and hence no parameter name
	 * for messages.
	 */
	protected Pair<String, Boolean> getString(String pName, boolean isOptional, boolean output,
			JSONObject parent, Question question, List<String> pathNames, List<Integer> indexes,
			JSONObject report, boolean stringListPanel)
	{
		return getSimpleType(parent,
				isOptional,
				output,
				question,
				pathNames,
				indexes,
				report,
				stringListPanel);
	}

	/**
	 * Reads the answer as text and parses it with SurveyJsTools.parseDateTime according to the
	 * question's input type. A null result means the input type is unsupported, and a
	 * DateTimeParseException means the text does not match. Both cases are logged as warnings and,
	 * with a report, recorded under the question's name, while the returned date stays null. Text
	 * for which StringTools.hasValue is false is not parsed and yields null without a message.
	 */
	protected Pair<Date, Boolean> getDate(String pName, boolean isOptional, boolean output, JSONObject parent,
			Question question, List<String> pathNames, List<Integer> indexes, JSONObject report,
			boolean stringListPanel)
	{
		Date ret = null;

		// Dates are stored in the JSONObject as Strings!
		Pair<String, Boolean> valuePair = getSimpleType(parent,
				isOptional,
				output,
				question,
				pathNames,
				indexes,
				report,
				stringListPanel);
		String dateString = valuePair.getFirst();

		if (StringTools.hasValue(dateString))
		{
			// A value wrapped in double quotes at both ends loses exactly those two characters
			// before parsing.
			if (dateString.startsWith("\"") && dateString.endsWith("\""))
			{
				dateString = dateString.substring(1, dateString.length() - 1);
			}

			String msg = null;
			Throwable t = null;
			try
			{
				String type = question.getInputType();

				ret = SurveyJsTools.parseDateTime(type, dateString);

				if (null == ret)
				{
					msg = "The SurveyJS datetype '%1$s' (parameter '%2$s', question '%3$s') is not supported.";
					msg = String.format(msg, type, pName, pathNames);
				}
			}
			catch (DateTimeParseException e)
			{
				t = e;
				msg = String.format("Parameter '%1$s' (question: '%2$s') is not a valid date '%3$s', cause: %4$s",
						pName,
						pathNames,
						dateString,
						e.getMessage());
			}

			if (null != msg)
			{
				if (null == t)
				{
					logger.log(Level.WARNING, msg);
				}
				else
				{
					logger.log(Level.WARNING, msg, t);
				}

				if (null != report)
				{
					report.put(question.getName(), SurveyJsValidationTools.createReportEntry(msg));
				}
			}
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	/**
	 * Builds a URI from the answer text. A syntax error is logged with its cause and, with a
	 * report, recorded under the question name; the result is then null, but the changed flag is
	 * still returned.
	 */
	protected Pair<URI, Boolean> getUri(String pName, boolean isOptional, boolean output, JSONObject parent,
			Question question, List<String> pathNames, List<Integer> indexes, JSONObject report,
			boolean stringListPanel)
	{
		URI ret = null;

		// URIs are stored in the JSONObject as Strings!
		Pair<String, Boolean> valuePair = getSimpleType(parent,
				isOptional,
				output,
				question,
				pathNames,
				indexes,
				report,
				stringListPanel);
		String uriString = valuePair.getFirst();
		if (null != uriString)
		{
			try
			{
				ret = new URI(uriString);
			}
			catch (URISyntaxException e)
			{
				String qNameSimple = question.getName();
				String msg = String.format("Parameter '%s' (question: '%s') is not a valid URI '%s', cause: %s",
						pName,
						qNameSimple,
						uriString,
						e.getMessage());
				logger.log(Level.WARNING, msg, e);

				if (null != report)
				{
					report.put(qNameSimple, SurveyJsValidationTools.createReportEntry(msg));
				}
			}
		}

		return new Pair<>(ret, valuePair.getSecond());
	}

	/**
	 * Turns one answer into a UDT value chosen by question type. Signaturepad and microphone
	 * answers are read as inline data, single file questions go through the file handler, and
	 * other JSON objects (except matrix answers) become JSON UDTs. File lists become a list of
	 * File UDTs, and checkbox, matrix, imagepicker, tagbox and ranking answers become a list UDT
	 * of strings. Any other type with a non-object answer gives null. Every UDT produced here is
	 * added to closeables for later release, and a required output without a result is reported.
	 */
	protected Pair<UDTValue, Boolean> getUdt(String pName, boolean isOptional, boolean output, JSONObject parent,
			Question question, List<String> pathNames, List<Integer> indexes, JSONObject report)
	{
		UDTValue ret = null;
		String qNameSimple = question.getName();
		String qType = question.getType();

		Pair<Object, Boolean> valuePair = getValueIfChanged(parent, pathNames, indexes);
		Object object = valuePair.getFirst();
		boolean changed = valuePair.getSecond();

		if (null != object)
		{
			if ("signaturepad".equals(qType) || "microphone".equals(qType))
			{
				ret = fileHandler.getFileUdtFromInlineData(parent, qNameSimple, pName, report);

				closeables.add(ret);
			}
			else if ("file".equals(qType) && !question.isListFileQuestion())
			{
				Pair<UDTValue, Boolean> filePair = fileHandler.getFileUdt(parent, question, report);
				ret = filePair.getFirst();

				closeables.add(ret);

				// The file handler's own change flag is OR-ed in, since it can report a change the
				// JSON comparison does not show; a null flag counts as false.
				changed |= Optional.ofNullable(filePair.getSecond()).orElse(Boolean.FALSE);
			}
			else if (object instanceof JSONObject && !"matrix".equals(qType))
			{
				try
				{
					// An IOException while building the JSON UDT becomes an
					// ApplicationFailedException naming the parameter.
					ret = new JsonUdtValue((JSONObject) object, true);
					closeables.add(ret);
				}
				catch (IOException e)
				{
					String msg = String.format("Failed serialising JSONObject: %s", pName);
					throw new ApplicationFailedException(msg, "JSON object IO Exception", 123003L);
				}
			}
			else
			{
				try
				{
					ListUdt listUdt = null;
					try
					{
						if (question.isListFileQuestion())
						{
							Pair<ListUdt, Boolean> listUdtPair = fileHandler.getFilesListUdt(parent, question,
									report);
							listUdt = listUdtPair.getFirst();
							changed |= Optional.ofNullable(listUdtPair.getSecond()).orElse(Boolean.FALSE);

							if (null == listUdt)
							{
								// An absent file list becomes an empty list of File UDTs, so a
								// list-file question always yields a value here.
								listUdt = new ListUdt("File");
							}
						}
						else if ("checkbox".equals(qType)
								|| "matrix".equals(qType)
								|| "imagepicker".equals(qType)
								|| "tagbox".equals(qType)
								|| "ranking".equals(qType))
						{
							JSONArray jArr;
							if ("matrix".equals(qType))
							{
								// the matrix values in the order of the row names
								jArr = ((JSONObject) object).toJSONArray(question.getPlainRowNames());
							}
							else
							{
								// The other multi-valued types must deliver a JSON array here.
								jArr = (JSONArray) object;
							}

							List<String> list = new ArrayList<>(jArr.length());
							for (Object o : jArr)
							{
								// JSON null entries become Java null and every other entry becomes
								// its text, so [1, null, "b"] becomes "1", null and "b".
								list.add(JSONObject.NULL.equals(o) ? null : o.toString());
							}

							listUdt = new ListUdt(list, AdeptDataType.STRING);
						}

						if (null != listUdt)
						{
							// The list is serialised into a UDT value that is kept, while the
							// ListUdt itself is closed in the finally block whether or not saving
							// succeeded.
							ret = listUdt.saveToUdtValue();
							closeables.add(ret);
						}
					}
					finally
					{
						listUdt = IoTools.close(listUdt);
					}
				}
				catch (IOException e)
				{
					String msg = String.format("Failed serialising List UDT: %s", pName);
					throw new ApplicationFailedException(msg, "List UDT IO Exception", 123003L);
				}
			}
		}

		// Types matching no branch also leave ret null, so a required output answered with such a
		// type is reported like a missing one.
		if (null == ret && null != report && output && !isOptional)
		{
			report.put(qNameSimple, SurveyJsValidationTools.createReportEntry("A value is required"));
		}

		return new Pair<>(ret, changed);
	}

	/**
	 * Finds all values of the parameter's question path in dataJson through
	 * ParamValueRetrievingVisitor, which keys them by list indexes and converts each with
	 * elemRetrieval. If the path crosses lists and yields several values, a report entry notes the
	 * extras, and only the value the map's iterator yields first is returned. If nothing is found,
	 * the result is (null, changed), where changed is true when the parameter had an input value,
	 * so a cleared answer still counts as a change.
	 */
	protected <T extends Serializable> Pair<T, Boolean> getValueFor(Parameter param, boolean output,
			JSONObject dataJson, JSONObject report,
			BiFunction<Triple<JSONObject, List<String>, List<Integer>>, Question, Pair<T, Boolean>> elemRetrieval)
	{
		Pair<T, Boolean> ret = null;

		Triple<Boolean, String, List<String>> triple = currOutParamQPath.get();
		if (null == triple)
		{
			// Outside checkAndWriteParameters and writeFileUdts the path is derived here, with the
			// access type following the direction of the conversion.
			triple = getQPathFromParam(output ? AccessType.WRITE : AccessType.READ, param);
		}

		List<String> qPath = triple.getThird();
		String qNameSimple = qPath.get(qPath.size() - 1);

		Question q;
		if (relevantQuestions.containsKey(triple.getSecond()))
		{
			q = relevantQuestions.get(triple.getSecond());
		}
		else
		{
			// Questions missing from relevantQuestions are still given a question carrying the
			// last path name, which the getters use for report entries.
			q = new NameOnlyQuestion(qNameSimple);
		}

		Map<List<Integer>, Pair<T, Boolean>> values = ParamValueRetrievingVisitor.getValuesOf(qPath,
				dataJson,
				t -> elemRetrieval.apply(t, q));

		if (!values.isEmpty())
		{
			if (1 < values.size() && null != report)
			{
				String msg = "Parameter '%1$s' has several values (%2$s) but only one is expected. The other values will be ignored.";
				msg = String.format(msg,
						param.getName(),
						SurveyJsTools.getRuntimePaths(qPath, values.keySet()));
				report.put(qNameSimple, SurveyJsValidationTools.createReportEntry(msg));
			}

			ret = values.values().iterator().next();
		}
		else
		{
			// The input value is looked up under the configured QuestionPath, falling back to the
			// parameter name, which is the same key nullIfUnchanged uses.
			String qName = param.getConfiguration().getString("QuestionPath");
			if (null == qName)
			{
				qName = param.getName();
			}
			// data was not filled by user
			Object inValue = getInputValue(qName, param.getDataType(), false, false);
			ret = new Pair<>(null, null != inValue) ;
		}

		return ret;
	}

	/**
	 * JSON data is resolved through getValueFor with getBoolean, and anything else goes to the
	 * superclass; output conversions then pass through nullIfUnchanged.
	 */
	@Override
	public Boolean objectToBoolean(Object dataJson, ProcessModelParameter param, boolean output)
	{
		Boolean ret = null;

		if (dataJson instanceof JSONObject)
		{
			JSONObject report = outParamReport.get();

			BiFunction<Triple<JSONObject, List<String>, List<Integer>>, Question, Pair<Boolean, Boolean>> elemRetrieval = (
					t, q) -> getBoolean(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false);
			ret = getValueFor(param, output, (JSONObject) dataJson, report, elemRetrieval).getFirst();
		}
		else
		{
			ret = super.objectToBoolean(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	/**
	 * Same pattern as objectToBoolean with getLong; parse errors from text answers propagate to
	 * the caller.
	 */
	@Override
	public Long objectToInteger(Object dataJson, ProcessModelParameter param, boolean output)
	{
		Long ret = null;

		if (dataJson instanceof JSONObject)
		{
			JSONObject report = outParamReport.get();

			ret = getValueFor(param,
					output,
					(JSONObject) dataJson,
					report,
					(t, q) -> getLong(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false)).getFirst();
		}
		else
		{
			ret = super.objectToInteger(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	/**
	 * Same pattern with getDouble; parse errors from text answers propagate to the caller.
	 */
	@Override
	public Double objectToFloat(Object dataJson, ProcessModelParameter param, boolean output)
	{
		Double ret = null;

		if (dataJson instanceof JSONObject)
		{
			JSONObject report = outParamReport.get();

			ret = getValueFor(param,
					output,
					(JSONObject) dataJson,
					report,
					(t, q) -> getDouble(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false)).getFirst();
		}
		else
		{
			ret = super.objectToFloat(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	@Override
	public String objectToString(Object dataJson, ProcessModelParameter param, boolean output)
	{
		String ret = null;

		if (dataJson instanceof JSONObject)
		{
			JSONObject report = outParamReport.get();

			Pair<String, Boolean> pair = getValueFor(param,
					output,
					(JSONObject) dataJson,
					report,
					(t, q) -> getString(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false));

			ret = pair.getFirst();
			
			// For output, a missing answer is written as the empty string when it was cleared
			// relative to the initial data or when the WriteNullAsEmpty configuration is true;
			// otherwise it stays null. E.g. initial "abc" and no answer now gives changed true, so
			// "" is written.
			if (null == ret && output && (pair.getSecond()
					|| Optional.ofNullable(param.getConfiguration().getBoolean("WriteNullAsEmpty"))
							.orElse(Boolean.FALSE)))
			{
				ret = "";
			}
		}
		else
		{
			ret = super.objectToString(dataJson, param, output);
		}

		if (output)
		{
			// Runs after the empty-string substitution, so an optional parameter whose input value
			// was "" also ends up null.
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	/**
	 * Same pattern with getDate; unparsable or unsupported dates come back as null with a report
	 * entry.
	 */
	@Override
	public Date objectToDate(Object dataJson, ProcessModelParameter param, boolean output)
	{
		Date ret = null;

		JSONObject report = outParamReport.get();

		if (dataJson instanceof JSONObject)
		{
			ret = getValueFor(param,
					output,
					(JSONObject) dataJson,
					report,
					(t, q) -> getDate(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false)).getFirst();
		}
		else
		{
			ret = super.objectToDate(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	/**
	 * Same pattern with getUri; malformed URIs come back as null with a report entry.
	 */
	@Override
	public URI objectToUri(Object dataJson, ProcessModelParameter param, boolean output)
	{
		URI ret = null;

		JSONObject report = outParamReport.get();

		if (dataJson instanceof JSONObject)
		{
			ret = getValueFor(param,
					output,
					(JSONObject) dataJson,
					report,
					(t, q) -> getUri(param.getName(),
							param.isOptional(),
							output,
							t.getFirst(),
							q,
							t.getSecond(),
							t.getThird(),
							report,
							false)).getFirst();
		}
		else
		{
			ret = super.objectToUri(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}
		
		return ret;
	}

	/**
	 * Converts answer JSON to a UDT parameter in one of two ways. Plain UDTs take a single value
	 * from getUdt. List UDTs, including serialised lists, retrieve one value per list position
	 * with the getter for the innermost element type and assemble them in udtValuesToListUdt.
	 */
	@Override
	public UDTValue objectToUserdefined(Object dataJson, ProcessModelParameter param, boolean output)
	{
		UDTValue ret = null;

		if (dataJson instanceof JSONObject)
		{
			Triple<Boolean, String, List<String>> triple = currOutParamQPath.get();

			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			if (null == triple)
			{
				triple = getQPathFromParam(at, param);
			}
			List<String> qPath = triple.getThird();

			Question q;
			// An old-style panel question takes precedence and switches the simple-type getters
			// into stringListPanel mode, where the value of a single-checkbox answer is the first
			// array element.
			Question oldPanel = getOldPanelQuestionFor(at, param);
			if (null != oldPanel)
			{
				q = oldPanel;
			}
			else if (relevantQuestions.containsKey(triple.getSecond()))
			{
				q = relevantQuestions.get(triple.getSecond());
			}
			else
			{
				q = new NameOnlyQuestion(qPath.get(qPath.size() - 1));
			}

			String pName = param.getName();
			boolean optional = param.isOptional();
			JSONObject jObj = (JSONObject) dataJson;

			String udtName = param.getUDTName();

			JSONObject report = outParamReport.get();
			if (!isListUdt(udtName) && !isSerialisedList(udtName))
			{
				Map<List<Integer>, Pair<UDTValue, Boolean>> values = ParamValueRetrievingVisitor
						.getValuesOf(qPath,
								jObj,
								t -> getUdt(pName, optional, output, t.getFirst(), q, t.getSecond(), t.getThird(), report));

				// With no value found, changed stays true, so an output conversion produces an
				// empty UDT below.
				boolean changed = true;
				if (!values.isEmpty())
				{
					Pair<UDTValue, Boolean> pair = values.values().iterator().next();

					ret = pair.getFirst();
					changed = pair.getSecond();

					// Values from further path positions are discarded and handed to
					// closeIfCreated; the identity check keeps the returned value open.
					for (Pair<UDTValue, Boolean> closingPair : values.values())
					{
						UDTValue toClose = closingPair.getFirst();
						if (ret != toClose)
						{
							closeIfCreated(toClose);
						}
					}
				}

				// A zero-byte UDT of the parameter's type stands for a cleared answer or a
				// WriteNullAsEmpty parameter. It is returned directly, so nullIfUnchanged is not
				// applied to it.
				if (null == ret && output
						&& (changed || Optional.ofNullable(param.getConfiguration().getBoolean("WriteNullAsEmpty"))
								.orElse(Boolean.FALSE)))
				{
					try
					{
						UDTValue eUdt = new ADEPT2UDTValue(new byte[0], udtName);
						closeables.add(eUdt);

						return eUdt;
					}
					catch (IOException ioe)
					{
						throw new UncheckedIOException(ioe);
					}
				}
			}
			else
			{
				// The innermost element type, with its UDT name, decides which getter converts
				// each element.
				Pair<AdeptDataType, String> innerMostType = getInnerMostType(udtName);
				AdeptDataType imt = innerMostType.getFirst();
				String imUdt = innerMostType.getSecond();

				Map<List<Integer>, Pair<? extends Serializable, Boolean>> values;
				switch (imt)
				{
					case BOOLEAN:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getBoolean(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report,
										null != oldPanel));
						break;
					case INTEGER:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getLong(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report,
										null != oldPanel));
						break;
					case FLOAT:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getDouble(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report,
										null != oldPanel));
						break;
					case STRING:
						// Multi-valued question types already give a list UDT of strings per
						// answer via getUdt. A single answer with no list index keeps the STRING
						// element type, and udtValuesToListUdt returns that list UDT itself. When
						// the path crosses lists, each element is itself a list of strings, so the
						// result is a list of such lists.
						if (("checkbox".equals(q.getType()) && null == oldPanel)
							|| "matrix".equals(q.getType())
							|| "imagepicker".equals(q.getType()) && q.isMultiSelect()
							|| "tagbox".equals(q.getType())
							|| "ranking".equals(q.getType()))
						{
							values = ParamValueRetrievingVisitor.getValuesOf(qPath,
									jObj,
									t -> getUdt(pName,
											optional,
											output,
											t.getFirst(),
											q,
											t.getSecond(),
											t.getThird(),
											report));

							if (1 == values.size() && values.keySet().iterator().next().isEmpty())
							{
								break;
							}
							else
							{
								imt = AdeptDataType.USERDEFINED;
								imUdt = getUdtNameListUdtOfSimpleType(AdeptDataType.STRING);

								break;
							}
						}
						else
						{
							values = ParamValueRetrievingVisitor.getValuesOf(qPath,
									jObj,
									t -> getString(pName,
											optional,
											output,
											t.getFirst(),
											q,
											t.getSecond(),
											t.getThird(),
											report,
											null != oldPanel));
						}
						break;
					case DATE:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getDate(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report,
										null != oldPanel));
						break;
					case URI:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getUri(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report,
										null != oldPanel));
						break;
					case USERDEFINED:
						values = ParamValueRetrievingVisitor.getValuesOf(qPath,
								jObj,
								t -> getUdt(pName,
										optional,
										output,
										t.getFirst(),
										q,
										t.getSecond(),
										t.getThird(),
										report));

						// A list-file question answered at list positions yields one File list per
						// position, so the element type becomes a list of File UDTs; a single
						// answer without indexes keeps its File list as is.
						if (q.isListFileQuestion()
								&& (1 != values.size() || !values.keySet().iterator().next().isEmpty()))
						{
							imt = AdeptDataType.USERDEFINED;
							imUdt = getUdtNameListUdtOfUdt("File");
							break;
						}
						break;
					default:
						String msg = String.format("Unsupported inner list data type: %s", param.getDataType());
						throw new ApplicationFailedException(msg, "Unsupported Type", -401001L);
				}

				// With emptyForNull set, a list path that produced no values still becomes an
				// empty list of the parameter's type.
				ret = udtValuesToListUdt(param, output, values, imt, imUdt, true);
			}
		}
		else
		{
			ret = super.objectToUserdefined(dataJson, param, output);
		}

		if (output)
		{
			ret = nullIfUnchanged(ret, param);
		}

		return ret;
	}
	
	/**
	 * For optional parameters, a non-null value equal by Objects.equals to the parameter's input
	 * value is replaced by null. Required parameters and null values pass through unchanged. E.g.
	 * input 5 and output 5 on an optional parameter gives null, while output 6 is kept.
	 */
	protected <T> T nullIfUnchanged(T value, Parameter param)
	{
		T ret = value;
		
		// if parameter is optional and value has not changed,
		// we send null to avoid saving redundant data
		if (null != value && param.isOptional())
		{
			// Same lookup key as the no-value case in getValueFor: QuestionPath if configured,
			// else the parameter name.
			String qName = param.getConfiguration().getString("QuestionPath");
			if (null == qName)
			{
				qName = param.getName();
			}
			Object inValue = getInputValue(qName, param.getDataType(), false, false);
			if (Objects.equals(value, inValue))
			{
				ret = null;
			}
		}
		
		return ret;
	}

	/**
	 * Builds the UDT for a list parameter from values keyed by list indexes. A single value with
	 * no indexes means the path crossed no list; that value is returned, or an empty list UDT if
	 * it is null and emptyForNull is set. Otherwise the values are placed into nested lists by
	 * setValue, turned into a ListUdt by transformToListUdt and converted by the superclass, with
	 * serialised-list parameters receiving the plain Java list. If there are no values at all, the
	 * result is an empty list when emptyForNull is set and null otherwise.
	 */
	protected UDTValue udtValuesToListUdt(ProcessModelParameter param, boolean output,
			Map<List<Integer>, Pair<? extends Serializable, Boolean>> values, AdeptDataType imt, String imUdt,
			boolean emptyForNull)
	{
		UDTValue ret = null;

		String pName = param.getName();
		try
		{
			// if path had no lists (but this would not be the expected result)
			if (1 == values.size() && values.keySet().iterator().next().isEmpty())
			{
				Pair<? extends Serializable, Boolean> valuePair = values.values().iterator().next();

				UDTValue listUdt = null;
				try
				{
					if (null == valuePair.getFirst() && emptyForNull)
					{
						listUdt = ListUdt.createListUdt(null, imt, imUdt);
						valuePair = new Pair<>(listUdt, valuePair.getSecond());
					}
					ret = (UDTValue) valuePair.getFirst();
				}
				finally
				{
					// A list created here is registered in closeables if it is the returned value
					// and otherwise closed with logging.
					if (null != listUdt)
					{
						if (listUdt == ret)
						{
							closeables.add(listUdt);
						}
						else
						{
							IoTools.closeLogged(logger, listUdt);
						}
					}
				}
			}
			else
			{
				Triple<AdeptDataType, String, Boolean> triple = null;
				Object listValue = null;
				String udtName = param.getUDTName();
				if (!values.isEmpty())
				{
					boolean changed = false;
					List<Object> list = new ArrayList<>();
					for (Entry<List<Integer>, Pair<? extends Serializable, Boolean>> entry : values.entrySet())
					{
						// setValue pads gaps that later entries fill, so entries may arrive in any
						// index order; the type triple of the last entry is used for the whole
						// list.
						triple = setValue(pName, list, entry.getKey(), entry.getValue(), imt, imUdt);
						changed |= triple.getThird();
					}

					ListUdt listUdt = transformToListUdt(new TypeEnrichedList(triple.getFirst(),
							triple.getSecond(),
							changed,
							list), emptyForNull);
					closeables.add(listUdt);

					// Serialised-list parameters take the plain Java list. A null ListUdt, meaning
					// nothing changed and emptyForNull is off, leaves listValue null and so the
					// result null.
					if (null != listUdt && SystemDataConstants.isSerialisedList(udtName))
					{
						listValue = listUdt.getList();
					}
					else
					{
						listValue = listUdt;
					}

					if (null != listValue)
					{
						ret = super.objectToUserdefined(listValue, param, output);
					}
				}
				else if (emptyForNull)
				{
					// The empty ListUdt exists only for the superclass conversion and is closed by
					// try-with-resources afterwards; names that are not list UDTs get an empty
					// Java list instead.
					try (ListUdt listUdt = getEmptyListUdt(udtName))
					{
						if (null == listUdt)
						{
							listValue = Collections.emptyList();
						}
						else
						{
							listValue = listUdt;
						}

						ret = super.objectToUserdefined(listValue, param, output);
					}
				}
			}

			return ret;
		}
		catch (IOException e)
		{
			String msg = String.format("Failed serialising List UDT: %s", pName);
			throw new ApplicationFailedException(msg, "List UDT IO Exception", 123003L);
		}
	}
	
	/**
	 * Creates an empty ListUdt whose element type comes from a list UDT name: a simple inner type
	 * by its data type, a user-defined one by its UDT name. Names that are not list UDTs give
	 * null.
	 */
	private ListUdt getEmptyListUdt(String udtName)
	{
		ListUdt ret = null;
		if (SystemDataConstants.isListUdt(udtName))
		{
			Pair<AdeptDataType, String> type = SystemDataConstants.getInnerType(udtName);
			if (AdeptDataType.USERDEFINED != type.getFirst())
			{
				ret = new ListUdt(type.getFirst());
			}
			else
			{
				ret = new ListUdt(type.getSecond());
			}
		}

		return ret;
	}

	/**
	 * Places one value into a tree of nested lists along its index path, the first index selecting
	 * the position at this level. With more indexes, a TypeEnrichedList at that position is reused
	 * or created, and the rest of the path is placed recursively. Returns this level's element
	 * type and UDT name, and whether the placed value changed. E.g. indexes [1, 0] into an empty
	 * list with innermost STRING: position 0 gets an empty unchanged child, position 1 a child
	 * holding the pair, and the result is USERDEFINED with the list-of-STRING UDT name.
	 */
	protected Triple<AdeptDataType, String, Boolean> setValue(String pName, List<Object> nestedLists,
			List<Integer> indexes, Pair<? extends Serializable, Boolean> valuePair, AdeptDataType innerMostType,
			String innerMostUdtName)
	{
		boolean changed = false;

		Integer pos = indexes.get(0);

		AdeptDataType innerType;
		String innerUdtName;

		// An occupied position, such as padding, is overwritten; otherwise (null, false) pairs
		// extend the list up to pos before the value is appended.
		if (1 >= indexes.size())
		{
			if (nestedLists.size() > pos)
			{
				nestedLists.set(pos, valuePair);
			}
			else
			{
				if (nestedLists.size() < pos)
				{
					for (int i = nestedLists.size(); pos > i; ++i)
					{
						nestedLists.add(i, new Pair<>(null, false));
					}
				}

				nestedLists.add(pos, valuePair);
			}

			innerType = innerMostType;
			innerUdtName = innerMostUdtName;
			changed |= valuePair.getSecond();
		}
		else
		{
			TypeEnrichedList tel = null;
			if (nestedLists.size() > pos)
			{
				tel = (TypeEnrichedList) nestedLists.get(pos);
			}

			List<Object> childList;
			if (null == tel)
			{
				childList = new ArrayList<>();
			}
			else
			{
				childList = tel.list;
			}

			innerType = AdeptDataType.USERDEFINED;

			Triple<AdeptDataType, String, Boolean> triple = setValue(pName,
					childList,
					indexes.subList(1, indexes.size()),
					valuePair,
					innerMostType,
					innerMostUdtName);

			AdeptDataType adt = triple.getFirst();
			if (AdeptDataType.USERDEFINED != adt)
			{
				innerUdtName = getUdtNameListUdtOfSimpleType(adt);
			}
			else
			{
				innerUdtName = getUdtNameListUdtOfUdt(triple.getSecond());
			}

			// changed reflects only this placement, while tel.hasChanged accumulates over all
			// placements into the same child.
			changed = triple.getThird();

			if (null == tel)
			{
				tel = new TypeEnrichedList(innerType, innerUdtName, changed, childList);

				if (nestedLists.size() > pos)
				{
					nestedLists.set(pos, tel);
				}
				else
				{
					if (nestedLists.size() < pos)
					{
						// Gap positions get empty, unchanged children of the same type, which
						// later placements can reuse.
						for (int i = nestedLists.size(); pos > i; ++i)
						{
							nestedLists.add(i,
									new TypeEnrichedList(innerType, innerUdtName, false, new ArrayList<>()));
						}
					}

					nestedLists.add(pos, tel);
				}
			}

			tel.hasChanged |= changed;
		}

		return new Triple<>(innerType, innerUdtName, changed);
	}

	/**
	 * Converts a TypeEnrichedList tree into a ListUdt typed by the node's data type or UDT name.
	 * Child nodes are converted recursively and stored as saved UDT values, or null where a child
	 * collapsed, while leaf pairs contribute their values. When no element changed and
	 * emptyForNull is false, the node collapses to null, which writeFileUdts turns into
	 * unwriteOutputValue.
	 */
	protected ListUdt transformToListUdt(TypeEnrichedList list, boolean emptyForNull) throws IOException
	{
		ListUdt ret;

		if (AdeptDataType.USERDEFINED != list.dataType)
		{
			ret = new ListUdt(list.dataType);
		}
		else
		{
			ret = new ListUdt(list.udtName);
		}

		List<Serializable> udtList = ret.getList();

		boolean oneChanged = false;
		for (Object o : list.list)
		{
			if (o instanceof TypeEnrichedList)
			{
				// Each child ListUdt is closed once its content has been saved into the parent's
				// element.
				try (ListUdt child = transformToListUdt((TypeEnrichedList) o, emptyForNull))
				{
					if (null != child)
					{
						udtList.add(child.saveToUdtValue());
					}
					else
					{
						udtList.add(null);
					}
				}

				oneChanged |= ((TypeEnrichedList) o).hasChanged;
			}
			else
			{
				// Non-node elements are the value pairs that setValue places, including its (null,
				// false) padding.
				Pair<? extends Serializable, Boolean> valuePair = (Pair<? extends Serializable, Boolean>) o;
				oneChanged |= valuePair.getSecond();

				udtList.add(valuePair.getFirst());
			}
		}

		if (!oneChanged && !emptyForNull)
		{
			ret = null;
		}

		return ret;
	}

	/**
	 * Checks if values of the output parameters of this activity instance are
	 * correct and returns a report of all parameters that have faulty values.
	 * 
	 * @param currentValues
	 *          the locally stored current values
	 * 
	 * @return if this result is empty, all values are valid, otherwise all
	 *         parameters whose values are wrong or empty are reported here
	 * @throws ApplicationEnvironmentException
	 *           if a parameter has an unsupported type
	 */
	public JSONObject checkParameters(JSONObject currentValues)
	{
		// writeParameters can reuse the converted values only after this check has run on the same
		// data and reported nothing.
		return checkAndWriteParameters(currentValues, false);
	}

	/**
	 * Writes the local values of the output parameters back to the
	 * {@link DataContext} of the associated activity.
	 * 
	 * @param currentValues
	 *          the locally stored current values
	 * @return if there are parameters whose values cannot be written back to the
	 *         {@link DataContext}, the reports of those failed write back
	 *         operations are returned here
	 * @throws ApplicationEnvironmentException
	 *           if a parameter has an unsupported type
	 */
	public JSONObject writeParameters(JSONObject currentValues)
	{
		// If the data or file hashes differ from the last clean check, every parameter is
		// converted again while writing, and conversion problems are still returned.
		return checkAndWriteParameters(currentValues, true);
	}

	/**
	 * Runs over all output parameters in one of two modes. Checking converts each value from a
	 * clone of the data into a cache and returns the problems collected; when there are none, the
	 * data, current file hashes and cache are kept in lastCheckedParamValues. Writing reuses that
	 * cache if the data is equal or similar to the checked data and the file hashes match;
	 * otherwise it converts from a fresh clone. JSON and number-parsing errors are logged and
	 * reported per parameter instead of aborting the loop.
	 */
	protected JSONObject checkAndWriteParameters(JSONObject dataJson, boolean writeParameters)
	{
		JSONObject ret = new JSONObject();

		Collection<ProcessModelParameter> outPs = getOutputParams();
		Map<String, Serializable> valueCache;
		JSONObject dataJsonRowRepl;
		if (writeParameters)
		{
			boolean changed = null == lastCheckedParamValues;
			if (!changed)
			{
				JSONObject lastDataJson = lastCheckedParamValues.getFirst();
				// equals catches the very same object, and similar compares content.
				changed = !(lastDataJson.equals(dataJson) || lastDataJson.similar(dataJson));

				if (!changed)
				{
					// Files can change without the JSON changing, so matching file hashes are also
					// required before the cache is reused.
					Map<String, byte[]> fileRevs = fileHandler.getFileHashes();
					changed = !fileRevs.equals(lastCheckedParamValues.getSecond());
				}
			}

			// we have pre-checked parameters and they have not changed
			// thus, we can write the cached values
			if (!changed)
			{
				valueCache = lastCheckedParamValues.getThird();
				dataJsonRowRepl = null;
			}
			else
			{
				if (null != lastCheckedParamValues)
				{
					// Cached values that will not be written are released before they are dropped.
					closeElemsIfCreated(lastCheckedParamValues.getThird().values());
				}
				valueCache = null;
				// Converters work on the clone, which takes mcMatrixRowNames into account, while
				// the original dataJson goes to the whole-survey parameter and into error
				// messages.
				dataJsonRowRepl = JsonDataCloningVisitor.clone(dataJson, mcMatrixRowNames);
				lastCheckedParamValues = null;
			}
		}
		else
		{
			if (null != lastCheckedParamValues)
			{
				closeElemsIfCreated(lastCheckedParamValues.getThird().values());
			}

			valueCache = new HashMap<>(outPs.size());
			// clone the data taking the matrix row names into account
			dataJsonRowRepl = JsonDataCloningVisitor.clone(dataJson, mcMatrixRowNames);
			lastCheckedParamValues = null;
		}

		// The report is published before conversion so the getters, reached through the objectTo*
		// overrides, add their entries to ret; the finally block removes it even if an exception
		// escapes the loop.
		outParamReport.set(ret);
		try
		{
			for (ProcessModelParameter param : outPs)
			{
				String pName = param.getName();

				Triple<Boolean, String, List<String>> triple = getQPathFromParam(AccessType.WRITE, param);
				List<String> qPath = triple.getThird();

				// The path triple reaches getValueFor and objectToUserdefined through the
				// thread-local so they need not derive it again; it is removed after each
				// parameter.
				currOutParamQPath.set(triple);
				try
				{
					// if verify only, we still need to verify all parameters
					if (writeParameters)
					{
						if (!"Survey Data".equals(pName))
						{
							if (null != valueCache)
							{
								// The cached value was produced by convertOutputValue and is
								// passed with false, whereas uncached parameters pass the cloned
								// JSON with true.
								writeOutputValue(param, false, valueCache.get(pName));
							}
							else
							{
								writeOutputValue(param, true, dataJsonRowRepl);
							}
						}
						else
						{
							// write main JSON
							writeOutputValue(param, true, new JSONObject().put("Survey Data", dataJson));
						}
					}
					else if (!"Survey Data".equals(pName))
					{
						// The whole-survey parameter is not converted during checks. If two
						// parameters share a name, the value displaced from the cache is passed to
						// closeIfCreated.
						closeIfCreated(valueCache.put(pName, convertOutputValue(param, dataJsonRowRepl)));
					}
				}
				catch (JSONException | NumberFormatException e)
				{
					String msg = "Value of parameter '%s' (question: '%s') could not be converted to its type %s,"
							+ " due to '%s': '%s'";
					msg = String.format(msg,
							pName,
							qPath,
							param.getDataType(),
							e.getMessage(),
							dataJson);
					logger.log(Level.WARNING, msg, e);

					// Entries here are keyed by the question path's text, such as "[Panel, Q1]",
					// unlike the getters' entries, which are keyed by question name.
					ret.put(qPath.toString(), SurveyJsValidationTools.createReportEntry(msg));
				}
				finally
				{
					currOutParamQPath.remove();
				}
			}
		}
		finally
		{
			outParamReport.remove();
		}

		// Only a check without problems is cached. A write never stores a cache, and a write with
		// unchanged data leaves the previous cache in place for further writes.
		if (!writeParameters && ret.isEmpty())
		{
			lastCheckedParamValues = new Triple<>(dataJson, fileHandler.getFileHashes(), valueCache);
		}

		return ret;
	}

	/**
	 * Dispatches on the parameter's data type to the matching objectTo* override with output true;
	 * unsupported types raise an ApplicationEnvironmentException.
	 */
	protected Serializable convertOutputValue(ProcessModelParameter param, JSONObject dataJson)
	{
		ArgChecks.notNull(param, "param");

		Serializable ret = null;

		AdeptDataType type = param.getDataType();

		switch (type)
		{
			case BOOLEAN:
				ret = objectToBoolean(dataJson, param, true);
				break;

			case INTEGER:
				ret = objectToInteger(dataJson, param, true);
				break;

			case FLOAT:
				ret = objectToFloat(dataJson, param, true);
				break;

			case STRING:
				ret = objectToString(dataJson, param, true);
				break;

			case DATE:
				ret = objectToDate(dataJson, param, true);
				break;

			case URI:
				ret = objectToUri(dataJson, param, true);
				break;

			case USERDEFINED:
				ret = objectToUserdefined(dataJson, param, true);
				break;

			default:
				String msg = "Unsupported data type '%s' of parameter '%s'.";
				msg = String.format(msg, type, param.getName());
				throw new ApplicationEnvironmentException(msg, -401001L);
		}

		return ret;
	}

	/**
	 * Writes the local values of the external files to the
	 * {@link DataContext} of the associated activity.
	 * 
	 * @param currentValues
	 *          the locally stored current values
	 * @throws ApplicationEnvironmentException
	 *           if a parameter has an unsupported type
	 */
	public void writeFileUdts(JSONObject currentValues)
	{
		// Writes the answers of external file questions directly as UDTs under the question name.
		// For each such parameter, the file UDTs are retrieved without a report, with the
		// parameter treated as optional, and assembled with emptyForNull false. If nothing
		// changed, the result is null and unwriteOutputValue is called instead of writing.
		// Parameters whose question is unknown, not of type file, or stored as a text file are
		// skipped.
		for (ProcessModelParameter param : getOutputParams())
		{
			String pName = param.getName();

			// only implemented for file question
			if (!pName.equals("Survey Data") && SurveyJsTools.containsFile(param))
			{
				Triple<Boolean, String, List<String>> triple = getQPathFromParam(AccessType.WRITE, param);
				String qName = triple.getSecond();
				List<String> qPath = triple.getThird();

				boolean output = true;
				boolean optional = true;
				boolean extFile = false;
				Question q;
				if (relevantQuestions.containsKey(qName))
				{
					q = relevantQuestions.get(qName);

					// Only a known file question that does not keep its data as a text file counts
					// as external; q is null only when extFile stays false, so q is non-null in
					// the branch below.
					extFile = "file".equals(q.getType()) && !q.isStoreDataAsTextFileQuestion();
				}
				else
				{
					q = null;
				}

				if (extFile)
				{
					currOutParamQPath.set(triple);
					try
					{
						Map<List<Integer>, Pair<? extends Serializable, Boolean>> values = ParamValueRetrievingVisitor
								.getValuesOf(qPath,
										currentValues,
										t -> getUdt(pName,
												optional,
												output,
												t.getFirst(),
												q,
												t.getSecond(),
												t.getThird(),
												null));
						try
						{
							AdeptDataType imt;
							String imUdt;
							// List-file questions produce File lists per position, while other
							// parameters use their declared innermost type.
							if (q.isListFileQuestion())
							{
								imt = AdeptDataType.USERDEFINED;
								imUdt = getUdtNameListUdtOfUdt("File");
							}
							else
							{
								Pair<AdeptDataType, String> innerMostType = getInnerMostType(param.getUDTName());
								imt = innerMostType.getFirst();
								imUdt = innerMostType.getSecond();
							}

							try (IoTools.Quiet<UDTValue> udtValue = IoTools
									.quiet(logger, udtValuesToListUdt(param, output, values, imt, imUdt, false)))
							{
								if (null != udtValue.getWrapped())
								{
									writeOutputUDT(qName, udtValue.getWrapped());

									// udt is written back, thus, it can not be closed further
									closeables.remove(udtValue.getWrapped());
								}
								else
								{
									unwriteOutputValue(qName);
								}
							}
						}
						finally
						{
							// The per-position values from getUdt are handed to
							// closeElemsIfCreated whether or not the write succeeded.
							closeElemsIfCreated(values.values());
						}
					}
					catch (JSONException e)
					{
						String msg = "Value of parameter '%s' (file question: '%s') could not be converted to its type %s,"
								+ " due to '%s': '%s'";
						msg = String.format(msg,
								param.getName(),
								qPath,
								param.getDataType(),
								e.getMessage(),
								currentValues);
						logger.log(Level.WARNING, msg, e);
					}
					finally
					{
						currOutParamQPath.remove();
					}
				}
			}
		}
	}

	/**
	 * Node of the nested list tree built by setValue. It holds the element type and UDT name of
	 * its list, whether any element placed into it changed, and its elements, which are either
	 * value pairs or child nodes.
	 */
	protected static class TypeEnrichedList
	{
		protected final AdeptDataType dataType;
		protected final String udtName;
		/**
		 * Mutable because setValue OR-s in the changed flag of each further placement into an
		 * existing node.
		 */
		protected boolean hasChanged;
		protected final List<Object> list;

		public TypeEnrichedList(AdeptDataType dataType, String udtName, boolean hasChanged, List<Object> list)
		{
			this.dataType = dataType;
			this.udtName = udtName;
			this.hasChanged = hasChanged;
			this.list = list;
		}
	}
}
