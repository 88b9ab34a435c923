/*
 * Bridges process parameters and a SurveyJS survey definition: it builds the survey's JSON answer
 * object from input or stored output parameters and converts typed values (booleans, numbers,
 * dates, URIs, file and list UDTs) into the JSON form each question expects. init() first scans
 * the survey for questions that need special conversion, then builds the initial values. Nested
 * list UDTs are written into panel rows through the per-thread valueAcc target. Matrix-dropdown
 * row arrays are collected per thread in ddMatrixes and turned into row-keyed objects at the end.
 * Resumed sessions go through initCurrentValues, which restores file UDTs, fills nulls from the
 * initial values and rewrites legacy date strings.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor.PathInformation;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor.SearchElementVisitor;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor.SiblingVisitor;
import de.bellero.adept2.extensions.surveyjs.model.Column;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructors only store arguments and create empty maps; relevantQuestions, initialValues and
 * initValuesRowArrays stay unfilled until a subclass calls init().
 */
public abstract class SurveyJsInActData extends ActivityData {

	/**
	 * Can be replaced once through setAdaptedSurvey; question lookups for generated questions
	 * search whichever survey is current.
	 */
	protected JSONObject survey;

	/**
	 * Starts false in every constructor; the first setAdaptedSurvey call sets it and any later
	 * call throws.
	 */
	protected boolean surveySetFinally;

	/**
	 * Target object that hierarchical list values are written into; it is set only around
	 * getInputValue/getStoredValue calls and removed in finally blocks, so a later call on the
	 * same thread never sees a stale object.
	 */
	protected final ThreadLocal<JSONObject> valueAcc = new ThreadLocal<>();

	/**
	 * Maps (parent object, matrix name) to that matrix's row names; it exists only while
	 * createValuesObject runs, and at other times it is unset, so udtToNativeHierarchical skips
	 * recording rows.
	 */
	protected final ThreadLocal<Map<Pair<JSONObject, String>, JSONArray>> ddMatrixes = new ThreadLocal<>();

	/**
	 * Newer constructors store an empty map here, and getDateFormats returns an empty map in every
	 * case.
	 */
	@Deprecated(since = "13.0.0", forRemoval = true)
	protected final Map<String, SimpleDateFormat> dateFormats;

	protected final EBPInstanceReference ebpIr;

	protected final RichAgent agent;

	protected final boolean resumed;

	protected final String savepoint;

	protected final boolean isViewOnly;

	protected final boolean genQuestions;

	protected JSONObject initialValues;

	protected JSONObject initValuesRowArrays;

	/**
	 * Cache passed to SurveyJsTools.getParamFor when input parameters are looked up by question
	 * name.
	 */
	protected final Map<String, ProcessModelParameter> inParams;

	/**
	 * Question types whose values need more than plain copying; Column questions and text
	 * questions with date, datetime-local or time input types are added in fillRelevantQuestions.
	 */
	protected static final Collection<String> relevantTypes = Set.of("file", "boolean", "checkbox", "matrix",
			"imagepicker", "signaturepad", "tagbox", "ranking", "microphone");

	/**
	 * Holds each relevant question under its simple name and under its JSON path string; a
	 * supplied qMap is used as is, so the caller's map receives these entries.
	 */
	protected final Map<String, Question> relevantQuestions;

	protected final AbstractFileHandler fileHandler;

	// simple-question's row names in complex-questions (matrixdropdown)
	protected final Map<List<String>, JSONArray> mcMatrixRowNames;

	/**
	 * Keyed by (dynamic panel name, question name); read only by getOldPanelQuestionFor for
	 * parameters configured with Question and Column but no QuestionPath.
	 */
	@Deprecated
	protected final Map<Pair<String, String>, Question> simpleQuestionsOnPanel;

	/**
	 * Constructor - inits member variables
	 */
	@Deprecated(since = "12.0.0", forRemoval = true)
	public SurveyJsInActData(final ActivityData actData, final Map<String, SimpleDateFormat> dateFormats,
			final JSONObject survey, final AbstractFileHandler fileHandler, final EBPInstanceReference ebpIr,
			final RichAgent userId, final boolean resumed, final String savepointId, final boolean isViewOnly) {
		// Delegates with genQuestions set to false.
		this(actData, dateFormats, survey, fileHandler, ebpIr, userId, resumed, savepointId, isViewOnly, false);
	}

	/**
	 * Constructor - inits member variables
	 */
	@Deprecated(since = "13.0.0", forRemoval = true)
	public SurveyJsInActData(final ActivityData actData, final Map<String, SimpleDateFormat> dateFormats,
			final JSONObject survey, final AbstractFileHandler fileHandler, final EBPInstanceReference ebpIr,
			final RichAgent userId, final boolean resumed, final String savepointId, final boolean isViewOnly,
			final boolean genQuestions) {
		this(actData, dateFormats, survey, null, fileHandler, ebpIr, userId, resumed, savepointId, isViewOnly,
				genQuestions);
	}

	/**
	 * Constructor - inits member variables
	 */
	@Deprecated(since = "14.0.0", forRemoval = true)
	public SurveyJsInActData(final ActivityData actData, final Map<String, SimpleDateFormat> dateFormats,
			final JSONObject survey, final Map<String, Question> qMap, final AbstractFileHandler fileHandler,
			final EBPInstanceReference ebpIr, final RichAgent userId, final boolean resumed, final String savepointId,
			final boolean isViewOnly, final boolean genQuestions) {
		super(actData);
		// The date-format map must be non-empty here, unlike the newer constructors, which store
		// an empty map.
		this.dateFormats = ArgChecks.notEmpty(dateFormats, "dateFormats");
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		this.resumed = resumed;
		this.savepoint = savepointId;
		this.ebpIr = ebpIr;
		this.agent = userId;
		this.isViewOnly = isViewOnly;
		this.genQuestions = genQuestions;
		this.inParams = new HashMap<>();
		// A null qMap gets a fresh map; a non-null one is kept and filled later by init().
		this.relevantQuestions = (null == qMap ? new HashMap<>() : qMap);
		this.fileHandler = fileHandler;
		this.mcMatrixRowNames = new HashMap<>();
		this.simpleQuestionsOnPanel = new HashMap<>();
	}

	public SurveyJsInActData(final ActivityData actData, final JSONObject survey, final AbstractFileHandler fileHandler,
			final EBPInstanceReference ebpIr, final RichAgent userId, final boolean resumed,
			final String savepointId, final boolean isViewOnly, final boolean genQuestions) {
		// Delegates with no question map, so init() builds a fresh one.
		this(actData, survey, null, fileHandler, ebpIr, userId, resumed, savepointId, isViewOnly, genQuestions);
	}

	public SurveyJsInActData(final ActivityData actData, final JSONObject survey, final Map<String, Question> qMap, final AbstractFileHandler fileHandler,
			final EBPInstanceReference ebpIr, final RichAgent userId, final boolean resumed,
			final String savepointId, final boolean isViewOnly, final boolean genQuestions) {
		super(actData);
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		this.resumed = resumed;
		this.savepoint = savepointId;
		this.ebpIr = ebpIr;
		this.agent = userId;
		this.isViewOnly = isViewOnly;
		this.genQuestions = genQuestions;
		this.inParams = new HashMap<>();
		this.relevantQuestions = (null == qMap ? new HashMap<>() : qMap);
		this.fileHandler = fileHandler;
		this.mcMatrixRowNames = new HashMap<>();
		this.simpleQuestionsOnPanel = new HashMap<>();
		// The date-format map is always empty on this path; date formatting goes through
		// SurveyJsTools.formatDateTime instead.
		this.dateFormats = Collections.emptyMap();
	}

	/**
	 * Constructor - inits member variables
	 */
	@Deprecated(since = "13.0.0", forRemoval = true)
	public SurveyJsInActData(final ActivityInstance ai, final DataContext dc,
			final Map<String, SimpleDateFormat> datePatterns, final JSONObject survey,
			final AbstractFileHandler fileHandler, final Logger logger, final EBPInstanceReference ebpIr,
			final RichAgent userId, final boolean resumed, final String savepointId, final boolean isViewOnly) {
		super(ai, dc, logger);
		this.dateFormats = datePatterns;
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		this.fileHandler = fileHandler;
		this.resumed = resumed;
		this.savepoint = savepointId;
		this.ebpIr = ebpIr;
		this.agent = userId;
		this.isViewOnly = isViewOnly;
		// The ActivityInstance-based constructors never enable generated questions.
		this.genQuestions = false;
		this.inParams = new HashMap<>();
		// This deprecated constructor takes no question map and always starts with an empty one.
		this.relevantQuestions = new HashMap<>();
		mcMatrixRowNames = new HashMap<>();
		this.simpleQuestionsOnPanel = new HashMap<>();
	}

	public SurveyJsInActData(final ActivityInstance ai, final DataContext dc, final JSONObject survey,
			final AbstractFileHandler fileHandler, final Logger logger, final EBPInstanceReference ebpIr,
			final RichAgent userId, final boolean resumed, final String savepointId, final boolean isViewOnly) {
		// Delegates with a null question map.
		this(ai, dc, survey, null, fileHandler, logger, ebpIr, userId, resumed, savepointId, isViewOnly);
	}

	public SurveyJsInActData(final ActivityInstance ai, final DataContext dc, final JSONObject survey, final Map<String, Question> qMap,
			final AbstractFileHandler fileHandler, final Logger logger, final EBPInstanceReference ebpIr,
			final RichAgent userId, final boolean resumed, final String savepointId, final boolean isViewOnly) {
		super(ai, dc, logger);
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		this.resumed = resumed;
		this.savepoint = savepointId;
		this.ebpIr = ebpIr;
		this.agent = userId;
		this.isViewOnly = isViewOnly;
		this.genQuestions = false;
		this.inParams = new HashMap<>();
		this.relevantQuestions = (null == qMap ? new HashMap<>() : qMap);
		this.fileHandler = fileHandler;
		mcMatrixRowNames = new HashMap<>();
		this.simpleQuestionsOnPanel = new HashMap<>();
		this.dateFormats = Collections.emptyMap();
	}

	/**
	 * The order matters: createValuesObject relies on relevantQuestions for per-question
	 * conversion and on mcMatrixRowNames for the row-array clone, and both are filled by
	 * fillRelevantQuestions.
	 */
	protected void init() {
		fillRelevantQuestions(this.survey);

		final Pair<JSONObject, JSONObject> pair = createInitialValues();
		this.initialValues = pair.getFirst();
		this.initValuesRowArrays = pair.getSecond();
	}

	@SuppressWarnings("removal")
	protected void fillRelevantQuestions(final JSONObject unadaptedSurvey) {
		// The sibling visitor hands over the sibling array, the element's index in it and the path
		// of enclosing elements.
		Consumer<Triple<JSONArray, Integer, PathInformation>> filler = t -> fillRelevantQuestions(relevantQuestions, t.getFirst(), t.getSecond(), t.getThird());
		SurveyJsHierTrackVisitor visitor = new SiblingVisitor(filler);
		SurveyJsVisiting.visitSurveyElements(unadaptedSurvey, visitor);
	}

	@SuppressWarnings("removal")
	protected void fillRelevantQuestions(final Map<String, Question> relevantQ, final JSONArray siblings,
			final int index, final PathInformation path) {
		Question q = new Question(siblings.getJSONObject(index));
		// Inside a complex matrix the element is a column, so the question is rebuilt from the
		// parent matrix's definition by looking up the column name.
		if (path.isComplexMatrix()) {
			String colName = q.getName();
			q = new Question(path.getParent()).getSubquestion(colName);
		} else if (path.isParentTypeOf("paneldynamic")) {
			String panelNameSimple = path.getParent().optString("name");
			String qNameSimple = q.getName();
			Pair<String, String> namePair = new Pair<>(panelNameSimple, qNameSimple);
			this.simpleQuestionsOnPanel.put(namePair, q);
		}
		fillRelevantQuestions(relevantQ, q, path);
	}

	@SuppressWarnings("removal")
	protected void fillRelevantQuestions(final Map<String, Question> relevantQ, Question q, final PathInformation path) {
		String type = q.getType();
		// Any Column counts as relevant whatever its type.
		boolean relevant = (null != type && relevantTypes.contains(type)) || q instanceof Column;
		// Text questions count only for date and time input types; type then holds the input type,
		// so the matrixdropdown check below cannot match them.
		if (!relevant && "text".equals(type)) {
			type = q.getInputType();
			relevant = "date".equals(type) || "datetime-local".equals(type) || "time".equals(type);
		}
		if (relevant) {
			String qNameSimple = q.getName();
			// The first question found under a simple name keeps it, but a top-level question
			// always overwrites. For example, if panel question "a" is visited before top-level
			// "a", the entry ends up holding the top-level one.
			if (!relevantQ.containsKey(qNameSimple) || path.isTopLevel()) {
				relevantQ.put(qNameSimple, q);
			}
			// The path-keyed entry is always written, so nested questions that share a simple name
			// stay reachable by path.
			String qPathJson = SurveyJsTools.getQuestionPathJson(path.getNames() , qNameSimple);
			relevantQ.put(qPathJson, q);
		}
		// Row names are stored under the path names plus the matrix name, e.g. ["panel","m"], for
		// cloning the initial values into row arrays.
		if ("matrixdropdown".equals(type)) {
			List<String> pathNames = path.getNames();
			pathNames.add(q.getName());
			mcMatrixRowNames.put(pathNames, q.getPlainRowNames());
		}
	}
	
	protected Pair<JSONObject, JSONObject> createInitialValues() {
		return createValuesObject(true, null);
	}

	/**
	 * In input mode this builds the values from input parameters; in output mode it builds them
	 * from stored output values on top of spData. The second element of the pair is a row-array
	 * clone, produced only in input mode.
	 */
	private Pair<JSONObject, JSONObject> createValuesObject(boolean input, JSONObject spData) {
		JSONObject ret = null, matrixRows = null;
		// The base object is the "Survey Data" parameter value; failing that, a new object is
		// stamped with the version key, so adaptValues later leaves its dates untouched.
		if (input && this.hasInputParam("Survey Data")
				&& this.hasInputValue("Survey Data")) {
			ret = (JSONObject) this.getInputValue("Survey Data");
		} else if (!input && (null != spData || this.hasOutputParam("Survey Data")
				&& this.hasStoredValue("Survey Data"))) {
			if (null != spData) {
				ret = spData;
			} else {
				ret = (JSONObject) this.getStoredValue("Survey Data");
			}
		} else {
			ret = new JSONObject();
			ret.put("BelleRoSurveyDataVersion", "13.0.2");
		}
		Map<Pair<JSONObject, String>, JSONArray> matrixesMap = new HashMap<>();
		// Registered for this thread so that matrix column conversions can report their row names.
		this.ddMatrixes.set(matrixesMap);
		try {
			Collection<ProcessModelParameter> params;
			if (input) {
				params = this.getInputParams();
			} else {
				params = this.getOutputParams();
			}
			for (ProcessModelParameter param : params) {
				String pName = param.getName();
				// "Survey Data" is the base object itself, not a single answer.
				if ("Survey Data".equals(pName)) {
					continue;
				}
				Triple<Boolean, String, List<String>> triple = getQPathFromParam(
						(input ? ActivityConstants.AccessType.READ : ActivityConstants.AccessType.WRITE), param);
				List<String> qPath = triple.getThird();
				boolean retrieveInputForOutput = input;
				// An output parameter that has no stored value but whose name is in initialValues
				// falls back to the matching input parameter. For example, if output "x" was never
				// written, its initial value is reused. This relies on init() having set
				// initialValues.
				if (!retrieveInputForOutput && !this.hasStoredValue(pName)
						&& this.initialValues.has(pName)) {
					ProcessModelParameter inParam = getInputParam(triple.getSecond());
					if (null != inParam) {
						param = inParam;
						retrieveInputForOutput = true;
					}
				}
				// This means (generated question without a path) or a path of at most one element,
				// in which case the value is put directly under the key. For example, path ["age"]
				// is flat, while ["panel","age"] is written hierarchically.
				if (this.genQuestions && !triple.getFirst() || 1 >= qPath.size()) {
					String key = qPath.get(0);
					Object value;
					if (input) {
						value = this.getInputValue(param, true, !param.isOptional());
					} else if (retrieveInputForOutput){
						value = this.initialValues.get(key);
					} else {
						value = this.getStoredValue(param, true);
					}
					// Input values always overwrite; output values never replace keys already
					// present in the base object.
					if (null != value && (input || !ret.has(key))) {
						ret.put(key, value);
					}
				} else {
					// The conversion's return value is ignored here; the list converter writes
					// rows into ret through valueAcc.
					this.valueAcc.set(ret);
					try {
						if (retrieveInputForOutput) {
							this.getInputValue(param, true, !param.isOptional());
						} else {
							this.getStoredValue(param, true);
						}
					} finally {
						this.valueAcc.remove();
					}
				}
			}
			// Each collected matrix row array becomes an object keyed by row name. For example,
			// [{"c":1},{"c":2}] with names ["r1","r2"] becomes {"r1":{"c":1},"r2":{"c":2}}.
			for (Entry<Pair<JSONObject, String>, JSONArray> mmEntry : matrixesMap.entrySet()) {
				JSONObject parent = mmEntry.getKey().getFirst();
				String qNameSimple = mmEntry.getKey().getSecond();
				JSONArray rows = parent.getJSONArray(qNameSimple);
				parent.put(qNameSimple, rows.toJSONObject(mmEntry.getValue()));
			}
			// Only the initial build produces the row-array clone and notifies the file handler.
			if (input) {
				matrixRows = JsonDataCloningVisitor.clone(ret, mcMatrixRowNames);
				this.fileHandler.initalisationComplete();
			}
		} finally {
			// Cleared even on failure, so later conversions on this thread do not collect rows.
			this.ddMatrixes.remove();
		}
		return new Pair<>(ret, matrixRows);
	}

	/**
	 * Re-runs stored-value conversion for file output parameters, with currentValues as the write
	 * target; a null argument does nothing.
	 */
	public void restoreWrittenFileUdts(final JSONObject currentValues) {
		if (null != currentValues) {
			for (ProcessModelParameter param : this.getOutputParams()) {
				String pName = param.getName();
				boolean isFileParam = SurveyJsTools.containsFile(param);
				if (!pName.equals("Survey Data") && isFileParam) {
					String qName = getQPathFromParam(ActivityConstants.AccessType.WRITE, param).getSecond();
					boolean extFile = false;
					Question q = null;
					// Only file questions that do not store data as text file questions are
					// restored; parameters whose question is unknown are skipped.
					if (this.relevantQuestions.containsKey(qName)) {
						q = this.relevantQuestions.get(qName);
						extFile = "file".equals(q.getType()) && !q.isStoreDataAsTextFileQuestion();
					}
					if (extFile) {
						this.valueAcc.set(currentValues);
						try {
							this.getStoredValue(qName, ProcessConstants.AdeptDataType.USERDEFINED, true);
						} finally {
							this.valueAcc.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Allowed exactly once; a second call throws IllegalStateException. Returns this for chaining.
	 */
	public SurveyJsInActData setAdaptedSurvey(final JSONObject survey) {
		if (this.surveySetFinally) {
			throw new IllegalStateException("The survey definition can not be changed.");
		}
		this.survey = survey;
		this.surveySetFinally = true;
		return this;
	}

	@Override
	public ProcessModelParameter getInputParam(String qName) {
		ProcessModelParameter ret;
		// Generated questions and "Survey Data" use the plain superclass lookup; other names go
		// through the cached question-to-parameter mapping.
		if (genQuestions || "Survey Data".equals(qName)) {
			ret = super.getInputParam(qName);
		} else {
			ret = SurveyJsTools.getParamFor(qName, this.inParams, this::getInputParams);
		}
		return ret;
	}

	@Override
	public Object booleanToNativeTypedValue(final Boolean value, final ProcessModelParameter param,
			final boolean output) {
		Object ret = value;
		AccessType at = output ? ActivityConstants.AccessType.WRITE : ActivityConstants.AccessType.READ;
		// For checkbox questions the boolean becomes a choice array: true gives [first choice] and
		// false gives []. Other questions keep the Boolean.
		Question cb = getQAttribute(at, param, Function.identity(), null);
		if (null != cb && "checkbox".equals(cb.getType())) {
			ret = new JSONArray();
			if (value) {
				((JSONArray) ret).put(cb.getChoices().get(0));
			}
		}
		return ret;
	}

	@Override
	public Object integerToNativeTypedValue(final Long value, final ProcessModelParameter param,
			final boolean output) {
		// Going through the string form yields a JSON number, e.g. 42L becomes 42.
		return JSONObject.stringToValue(value.toString());
	}

	@Override
	public Object floatToNativeTypedValue(final Double value, final ProcessModelParameter param,
			final boolean output) {
		return JSONObject.stringToValue(value.toString());
	}

	@Override
	public Object stringToNativeTypedValue(final String value, final ProcessModelParameter param, final boolean output) {
		String ret;
		// An optional parameter with null or empty text gives null, and fillRows then removes the
		// key.
		if (param.isOptional() && (null == value || value.isEmpty())) {
			ret = null;
		} else {
			ret = value;
		}
		return ret;
	}

	@SuppressWarnings("removal")
	protected Object stringToNativeTypedValue(final String value, final ProcessModelParameter param,
			final boolean output, final Question stringListPanelQuestion) {
		Object ret;
		if (null != stringListPanelQuestion) {
			String type = stringListPanelQuestion.getType();
			if ("boolean".equals(type)) {
				ret = Boolean.parseBoolean(value);
			} else if ("rating".equals(type)) {
				try {
					ret = Long.parseLong(value);
				} catch (NumberFormatException nfe) {
					ret = stringToNativeTypedValue(value, param, output);
				}
			} else if ("checkbox".equals(type)) {
				try {
					ret = new JSONArray(value);
				} catch (JSONException je) {
					ret = new JSONArray();
					((JSONArray) ret).put(value);
				}
			} else {
				ret = stringToNativeTypedValue(value, param, output);
			}
		} else {
			ret = stringToNativeTypedValue(value, param, output);
		}
		return ret;
	}

	@Override
	public Object dateToNativeTypedValue(final Date value, final ProcessModelParameter param, final boolean output) {
		AccessType at = output ? ActivityConstants.AccessType.WRITE : ActivityConstants.AccessType.READ;
		// The question's input type (e.g. date or time) picks the output format; with no known
		// question it is null.
		String type = getQAttribute(at, param, q -> q.getInputType(), null);
		return SurveyJsTools.formatDateTime(type, value, param.getName(), logger);
	}

	@Override
	public Object uriToNativeTypedValue(final URI value, final ProcessModelParameter param, final boolean output) {
		// Non-ASCII characters are escaped in the result.
		return value.toASCIIString();
	}

	@Override
	public Object userdefinedToNativeTypedValue(final UDTValue value, final ProcessModelParameter param,
			final boolean output) {
		return userdefinedToNativeTypedValue(value, param.getUDTName(), param, output);
	}
	
	@SuppressWarnings("removal")
	protected Object userdefinedToNativeTypedValue(final UDTValue value, final String udtName, final ProcessModelParameter param,
			final boolean output) {
		Object ret = null;
		AccessType at = output ? ActivityConstants.AccessType.WRITE : ActivityConstants.AccessType.READ;
		// An empty optional value yields null before any question lookup.
		if ((param.isOptional() && (null == value || value.isEmpty()))) {
			return ret;
		}
		Question q = getQAttribute(at, param, Function.identity(), null);
		if ("File".equals(udtName)) {
			try {
				// Signature and microphone answers are stored as inline content;
				// try-with-resources closes the FileUDT afterwards.
				if (null != q && ("signaturepad".equals(q.getType()) || "microphone".equals(q.getType()))) {
					try (FileUDT fu = new FileUDT(value, true)) {
						ret = this.fileHandler.createInlineContent(fu);
					}
				} else {
					// Other file values become a one-element file array, inline when the question
					// stores data as text files.
					boolean inline = null != q && q.isStoreDataAsTextFileQuestion();
					ret = this.fileHandler.createFileJsonInArray(inline , new FileUDT(value, true));
				}
			} catch (IOException ioe) {
				String msg = "Cannot convert value of UDT value of type '%1$s' of parameter '%2$s' for question '%3$s' to FileUDT. Please check the content of the value. It has to be a valid XML representation.";
				msg = String.format(msg, udtName, param.getName(), null != q ? q.getName() : null);
				// Unreadable file content is reported as an ApplicationEnvironmentException with
				// code -401003.
				throw new ApplicationEnvironmentException(msg, -401003L);
			}
		} else if ("application/json".equals(udtName)) {
			try {
				ret = JsonUdtValue.fromUdtValue(value);
				if ("Survey Data".equals(param.getName())) {
					// A whole "Survey Data" JSON value also goes through the legacy date rewrite.
					ret = adaptValues((JSONObject) ret);
				}
			} catch (IOException ioe) {
				String msg = "Cannot convert value of UDT value of type '%1$s' of parameter '%2$s' for question '%3$s' to JsonUdtValue. Please check the content of the value. It has to be an UTF-8 string containing a valid JSON object.";
				msg = String.format(msg, udtName, param.getName(), null != q ? q.getName() : null);
				throw new ApplicationEnvironmentException(msg, -401003L);
			}
		} else if (SystemDataConstants.isListUdt(udtName) || SystemDataConstants.isSerialisedList(udtName)) {
			boolean closeElems = true;
			List<Serializable> list = readInputList(param.getName(), value, udtName);
			try {
				Pair<AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
				// A list of File values for a list-file question becomes one file array.
				if ("File".equals(innerType.getSecond()) && null != q && q.isListFileQuestion()) {
					boolean inline = q.isStoreDataAsTextFileQuestion();
					ret = this.fileHandler.createFileArray(inline, list);
				} else if (AdeptDataType.STRING == innerType.getFirst() && null != q 
						&& ("checkbox".equals(q.getType()) || "matrix".equals(q.getType()) 
								|| "imagepicker".equals(q.getType()) && q.isMultiSelect()
								|| "tagbox".equals(q.getType())
								|| "ranking".equals(q.getType()))) {
					closeElems = false;
					ret = new JSONArray(list);
					if ("matrix".equals(q.getType())) {
						ret = ((JSONArray) ret).toJSONObject(q.getPlainRowNames());
					}
				} else {
					// Otherwise the list fills panel rows; the question is kept only if it is a
					// legacy panel question or a Column, and it then drives string typing in
					// fillRows.
					Question opq = getOldPanelQuestionFor(at, param);
					if (null != opq) {
						q = opq;
					} else if (!(q instanceof Column)) {
						q = null;
					}
					Triple<Boolean, String, List<String>> triple = getQPathFromParam(at, param);
					// A generated question without a found path cannot be placed in panels, so
					// this throws with code -501000.
					if (this.genQuestions && !triple.getFirst()) {
						String msg = "Cannot determine the question path for generated question '%1$s'. The path is required for filling the value of the corresponding UDT parameter '%2$s' into the hierarchical panels.";
						msg = String.format(msg, triple.getSecond(), param.getName());
						throw new ApplicationEnvironmentException(msg, -501000L);
					}
					// With no valueAcc target a standalone array is built and returned; with a
					// target, rows are written into it.
					ret = udtToNativeHierarchical(param, output, triple.getThird(), 0, this.valueAcc.get(), list, udtName, q);
				}
			} finally {
				if (closeElems) {
					closeElemsIfCreated(list);
				}
			}
		}
		return ret;
	}

	/**
	 * Walks qPath one level per call: qPath[depth] names the array in parent, and the last element
	 * names the column. For example, with ["p","inner","q"], depth 0 gives each row of "p" an
	 * "inner" array from its child list, and depth 1 fills column "q".
	 */
	@SuppressWarnings("removal")
	protected JSONArray udtToNativeHierarchical(final ProcessModelParameter param, final boolean output,
			final List<String> qPath, final int depth, final JSONObject parent, final List<Serializable> list,
			final String udtName, Question q) {
		String pName = qPath.get(depth);
		String paramName = param.getName();
		JSONArray ret;
		if (null != parent) {
			// An existing array is reused, so several parameters writing different columns of the
			// same panel share its rows.
			ret = parent.optJSONArray(pName);
			if (null == ret) {
				ret = new JSONArray();
				parent.put(pName, ret);
			}
		} else {
			ret = new JSONArray();
		}
		Pair<AdeptDataType, String> pair = SystemDataConstants.getInnerType(udtName);
		if (qPath.size() > depth + 2) {
			// Deeper levels require the list's inner type to be a user-defined list, otherwise
			// this throws with code -401200.
			if (null == pair || null == pair.getSecond() || AdeptDataType.USERDEFINED != pair.getFirst()) {
				String msg = "The type of the parameter '%1$s' with nested lists for hierarchical panels needs to consist of a list within the hierarchy recursion. The UDT '%2$s' for the path element '%3$s' is not a valid list.";
				msg = String.format(msg, paramName, udtName, qPath.subList(0, depth + 2));
				throw new ApplicationEnvironmentException(msg, -401200L);
			}
			String childUdtName = pair.getSecond();
			for (int  i = 0; list.size() > i; i++) {
				// Rows are reused or created by index, so the array grows to the list length.
				JSONObject row = ret.optJSONObject(i);
				if (null == row) {
					row = new JSONObject();
					ret.put(i, row);
				}
				UDTValue value = (UDTValue) list.get(i);
				List<Serializable> childList = readInputList(paramName, value, childUdtName);
				// A child list read as null leaves that row untouched.
				if (null != childList) {
					try {
						udtToNativeHierarchical(param, output, qPath, depth + 1, row, childList, childUdtName, q);
					} finally {
						closeElemsIfCreated(childList);
					}
				}
			}
		} else {
			String cName = qPath.get(depth + 1);
			fillRows(param, output, list, pair.getSecond(), ret, cName, q);
			closeElemsIfCreated(list);
			// A matrix column records its row names once per (parent, matrix name), and only while
			// ddMatrixes is active.
			if (q instanceof Column) {
				JSONArray rowNames = q.getPlainRowNames();
				if (null != rowNames) {
					Map<Pair<JSONObject, String>, JSONArray> rowInfo = ddMatrixes.get();
					Pair<JSONObject, String> parentPair = new Pair<>(parent, qPath.get(depth));
					if (null != rowInfo && !rowInfo.containsKey(parentPair)) {
						rowInfo.put(parentPair, rowNames);
					}
				}
			}
		}
		// Null means the rows went into parent; otherwise the caller receives the new array.
		return null != parent ? null : ret;
	}

	@SuppressWarnings("removal")
	private JSONArray fillRows(final ProcessModelParameter param, final boolean output, final List<Serializable> list,
			final String udtName, final JSONArray jArr, final String colName, Question stringListPanelQuestion) {
		// Each element is converted by its runtime type and written into row i under colName;
		// existing rows beyond the list's length are left as they are.
		for (int i = 0; i < list.size(); i++) {
			JSONObject row = jArr.optJSONObject(i);
			if (null == row) {
				row = new JSONObject();
				jArr.put(i, row);
			}
			Object o = list.get(i);
			if (null == o) {
				// do nothing but override the value
				o = toNativeNull(param, output);
			} else if (o instanceof Boolean) {
				o = booleanToNativeTypedValue((Boolean) o, param, output);
			} else if (o instanceof Long) {
				o = integerToNativeTypedValue((Long) o, param, output);
			} else if (o instanceof Double) {
				o = floatToNativeTypedValue((Double) o, param, output);
			} else if (o instanceof Date) {
				o = dateToNativeTypedValue((Date) o, param, output);
			} else if (o instanceof URI) {
				o = uriToNativeTypedValue((URI) o, param, output);
			} else if (o instanceof UDTValue) {
				o = userdefinedToNativeTypedValue((UDTValue) o, udtName, param, output);
			} else if (o instanceof String) {
				// Strings are typed only for a legacy panel question or a Column; otherwise they
				// are stored unchanged.
				if (null != stringListPanelQuestion) {
					o = stringToNativeTypedValue((String) o, param, output, stringListPanelQuestion);
				}
			} else if (this.logger.isLoggable(Level.WARNING)) {
				// Unknown types are stored unchanged; a warning is logged only when that level is
				// enabled.
				String msg = "Could not convert object '%s' of type '%s' to native type. Storing this type directly in the parameter JSON but some operations may fail.";
				msg = String.format(msg, o, o.getClass());
				this.logger.warning(msg);
			}

			// A null result deletes the column from the row, so an earlier value does not survive.
			if (null != o) {
				row.put(colName, o);
			} else {
				row.remove(colName);
			}
		}
		return jArr;
	}

	@SuppressWarnings("removal")
	public <T> T getQAttribute(final AccessType at, final Parameter param, final Function<Question, T> attrRetr,
			final T elseVal) {
		String qName = getQNameFromParam(at, param).getSecond();
		// Gives elseVal when no relevant question matches, and also when attrRetr returns null,
		// because Optional.map then yields an empty result.
		return Optional.ofNullable(this.relevantQuestions.get(qName)).map(attrRetr).orElse(elseVal);
	}

	/**
	 * Returns (is it a path, name or path string). With generated questions the survey is searched
	 * for an element named like the parameter. Otherwise the configuration is used in this order:
	 * QuestionPath, then Question, then the parameter name.
	 */
	private Pair<Boolean, String> getQNameFromParam(final AccessType at, final Parameter param) {
		boolean isPath = true;
		String pName = param.getName();
		String qName;
		if (this.genQuestions) {
			JSONArray arr = new JSONArray();
			isPath = SurveyJsVisiting.visitSurveyElements(this.survey, new SearchElementVisitor((e, p) -> {
				boolean ret = pName.equals(e.getString("name"));
				if (ret) {
					for (String s : p.getNames()) {
						// The ancestor names plus the element's own name form the path, e.g. "q"
						// inside panel "p" gives [{"name":"p"},{"name":"q"}].
						arr.put(new JSONObject().put("name", s));
					}
					arr.put(new JSONObject().put("name", pName));
				}
				return ret;
			}));
			if (isPath) {
				qName = arr.toString();
			} else {
				qName = pName;
			}
		} else {
			Object confValue = null;
			if (this.hasParamConf(at, param, "QuestionPath")) {
				confValue = this.requireParamConfString(at, param, "QuestionPath");
			}
			if (null == confValue) {
				isPath = false;
				if (this.hasParamConf(at, param, "Question")) {
					confValue = this.requireParamConfString(at, param, "Question");
				} else {
					confValue = pName;
				}
			}
			qName = (String) confValue;
		}
		return new Pair<>(isPath, qName);
	}

	/**
	 * Non-path names give [question], or [question, column] when a Column is configured. For
	 * example, Question "grid" with Column "c" gives ["grid","c"].
	 */
	protected Triple<Boolean, String, List<String>> getQPathFromParam(final AccessType at, final Parameter param) {
		List<String> path = null;
		Pair<Boolean, String> pair = getQNameFromParam(at, param);
		String qName = pair.getSecond();
		if (pair.getFirst()) {
			path = SurveyJsTools.parseQuestionPathJson(qName);
		} else {
			String colName = null;
			if (this.hasParamConf(at, param, "Column")) {
				colName = this.requireParamConfString(at, param, "Column");
			}
			if (null == colName) {
				path = Collections.singletonList(qName);
			} else {
				path = new ArrayList<>(2);
				path.add(qName);
				path.add(colName);
			}
		}
		return new Triple<>(pair.getFirst(), qName, path);
	}

	@SuppressWarnings("removal")
	protected Question getOldPanelQuestionFor(final AccessType at, final ProcessModelParameter param) {
		Question ret = null;
		if (!this.hasParamConf(at, param, "QuestionPath")
				&& this.hasParamConf(at, param, "Question")
				&& this.hasParamConf(at, param, "Column")) {
			Pair<String, String> pair = new Pair<>(
					this.getParamConfString(at, param, "Question", null),
					this.getParamConfString(at, param, "Column", null));
			ret = this.simpleQuestionsOnPanel.get(pair);
		}
		return ret;
	}

	public JSONObject getSurvey() {
		return this.survey;
	}

	@Deprecated(since = "13.0.0", forRemoval = true)
	public Map<String, SimpleDateFormat> getDateFormats() {
		// Always empty, whatever was passed to a constructor.
		return Collections.emptyMap();
	}

	public AbstractFileHandler getFileHandler() {
		return this.fileHandler;
	}

	/**
	 * Null until init() has run.
	 */
	public JSONObject getInitialValues() {
		return this.initialValues;
	}

	/**
	 * On resume, written file UDTs are restored into diff first, then null entries are filled and
	 * dates adapted. Otherwise the initialValues object itself is returned, not a copy.
	 */
	public JSONObject initCurrentValues(final JSONObject diff) {
		JSONObject ret;
		if (this.resumed) {
			restoreWrittenFileUdts(diff);
			ret = restoreDiff(diff);
			ret = adaptValues(ret);
		} else {
			ret = this.initialValues;
		}
		return ret;
	}

	@Deprecated(since = "12.0.0", forRemoval = true)
	public JSONObject restoreDiff(final JSONObject diffValues) {
		if (null != diffValues) {
			for (String key : diffValues.keySet()) {
				if (diffValues.get(key).equals(null)) {
					diffValues.put(key, this.initialValues.get(key));
				}
			}
		}
		return diffValues;
	}

	/**
	 * Null input gives null; otherwise stored output values are merged into diffValues itself,
	 * which is then returned.
	 */
	public JSONObject restoreStored(final JSONObject diffValues) {
		JSONObject ret = null;
		if (null != diffValues) {
			ret = createValuesObject(false, diffValues).getFirst();
		}
		return ret;
	}

	@SuppressWarnings("removal")
	public JSONObject adaptValues(final JSONObject values) {
		if (!values.has("BelleRoSurveyDataVersion")) {
			SurveyJsHierTrackVisitor.QuestionOfTypeCollector dates = 
					new SurveyJsHierTrackVisitor.QuestionOfTypeCollector("date");
			SurveyJsVisiting.visitSurveyElements(this.survey, dates);
			PathApplier.replaceValues(dates.getQuestionPaths(), values, s -> {
				if (null != s) {
					String[] formats = new String[] { "dd.MM.y", "dd/MM/yy", "M/d/y", "dd/MM/y" };
					String[] zoneIds = new String[] { "Europe/Berlin", "Europe/London", "America/Chicago", "Europe/Rome" };
					for (int i = 0; formats.length > i; i++) {
						DateFormat df = new SimpleDateFormat(formats[i]);
						df.setTimeZone(TimeZone.getTimeZone(zoneIds[i]));
						try {
							Instant inst = df.parse(s).toInstant();
							LocalDate ld = LocalDate.ofInstant(inst, ZoneId.of(zoneIds[i]));
							s = DateTimeFormatter.ISO_DATE.format(ld);
							break;
						} catch (ParseException pe) {
							// nothing to do
						}
					}
				}
				return s;
			});
		}
		return values;
	}

	public ActivityInstance getActivityInstance() {
		return this.activityInstance;
	}

	public EBPInstanceReference getEbpInstanceReference() {
		return this.ebpIr;
	}

	public RichAgent getAgent() {
		return this.agent;
	}

	public boolean isResumed() {
		// Chooses between restoring a diff and using the initial values in initCurrentValues.
		return this.resumed;
	}

	public String getSavepoint() {
		return this.savepoint;
	}

	/**
	 * Stored as given to the constructor; nothing in this class reads it.
	 */
	public boolean getIsViewOnly() {
		return this.isViewOnly;
	}

	/**
	 * Also used here for warnings about values that cannot be converted.
	 */
	public Logger getLogger() {
		return this.logger;
	}
}
