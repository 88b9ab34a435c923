/*
 * Validates a SurveyJS form activity. It checks the GUI context, the survey source and the "Survey
 * Data" parameters, then decides whether parameters are matched to questions by the older
 * name/"Question"/"Column" scheme or by "QuestionPath". It then walks every survey element,
 * matches each to remaining input and output parameters and compares data types. Matched
 * parameters are removed from the shared inParams/outParams collections, so whatever is left after
 * the walk is reported as unmatched. Per-activity state (parameter sets, Survey Data usage flags,
 * valueName questions) is reset at the start of each performCheckSpi call, and the element checks
 * depend on it.
 */
package de.bellero.adept2.extensions.surveyjs.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.surveyjs.JsonObjectVisiting;
import de.bellero.adept2.extensions.surveyjs.PathTrackingVisitor;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.SurveyJsVisiting;
import de.bellero.adept2.extensions.surveyjs.VariableReplacer;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsHierTrackVisitor;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsModelTools;
import de.bellero.adept2.extensions.surveyjs.model.Column;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check for SurveyJS activities.
 *
 */
public class SurveyJsComponentCheck extends AbstractExecutableComponentCheck {

    /** ID of this check. */
    private static final String CHECK_ID = "SurveyJS Activity Check";

    /**
     * Question types that need no parameter: checkPost12Params does not report "question without
     * parameter" for them. The set is filled in the constructor with "html" and "image".
     */
    protected final Collection<String> NO_PARAM_QUESTION_TYPES = new HashSet<>(2);

    /**
     * Tri-state matching mode: TRUE when every parameter lacks "QuestionPath" (older matching),
     * FALSE when none lacks it, null when the two are mixed. With null, the per-question checks
     * are skipped entirely.
     */
    protected Boolean pre12Check;

    /**
     * Input parameters not yet matched to a question. The "Survey Data" parameter and each matched
     * parameter are removed, so at the end it holds only the unmatched ones.
     */
    protected Collection<? extends Parameter> inParams;

    /**
     * Output parameters not yet matched to a question, consumed the same way as inParams.
     */
    protected Collection<? extends Parameter> outParams;

    /**
     * True only when a read "Survey Data" parameter exists and is neither unconnected nor
     * disabled.
     */
    protected boolean inSurveyDataUsed;

    protected boolean outSurveyDataUsed;

    /**
     * Questions with a valueName that were already reported while being matched to a parameter.
     * checkSurveyElement skips these so they are not reported twice.
     */
    protected final Collection<Question> valueNameQuestions;

    /**
     * Creates a new check object.
     * 
     * @param configuration configuration.
     * @param checkProvider access to all component checks.
     * @param registry registry to get required services from.
     */
    public SurveyJsComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
        // Registers the check for the SurveyJS activity type under CHECK_ID.
        super("de.bellero.form.SurveyJS", CHECK_ID, checkProvider);

        NO_PARAM_QUESTION_TYPES.add("html");
        NO_PARAM_QUESTION_TYPES.add("image");

        this.inSurveyDataUsed = false;
        this.outSurveyDataUsed = false;

        this.valueNameQuestions = new HashSet<>();
    }

    @Override
    protected void performCheckSpi(final AbstractActivity activity) {

        // SurveyJS activities must run in the HTML GUI context. Any other context is reported as a
        // failure, but the remaining checks still run.
        if (!"HTMLContext".equals(activity.getGUIContextID())) {
            this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.ContextReq", NonLocalisedString.nonLoc("HTMLContext"));
        }

        final ActivityConfiguration conf = activity.getConfiguration();

        // store the parameters
        this.inParams = activity.getParameters(AccessType.READ);
        this.outParams = activity.getParameters(AccessType.WRITE);

        // Instance state is reset here because the same check object can be run for several
        // activities. Without the reset, matches and flags from an earlier run would leak into
        // this one.
        this.valueNameQuestions.clear();
        this.inSurveyDataUsed = false;
        this.outSurveyDataUsed = false;

        String surveyJson = SurveyJsTools.fromBase64Tolerant(conf.getString("Survey Definition"));

        // Having both a definition URL and a non-empty inline definition is only a warning, so the
        // check continues.
        if (null != conf.getURI("Survey Definition URL") && StringTools.hasValue(surveyJson)) {
            this.addReportEntry(ResultType.WARNING, "ActTypeChecks.SurveyJS.DuplSurvey");
        }

        // Generated activities stop here, after the context and duplicate-source checks and before
        // any parameter or question matching.
        if (SurveyJsTools.isGenerated(activity)) {
            return;
        }

        // inspect the SurveyData parameters
        for (AccessType at : AccessType.activityRelatedValues()) {
            // The "Survey Data" parameter is looked up once per access type and taken out of the
            // matching sets, so it is never treated as a question parameter. A usage flag is set
            // only when the parameter is connected and enabled.
            final Parameter p = activity.getParameter("Survey Data", at);
            if (null != p) {
                if (AccessType.READ == at) {
                    this.inParams.remove(p);
                    this.inSurveyDataUsed = !isParameterUnconnected("Survey Data", at)
                        && !isParameterDisabled("Survey Data", at);
                } else if (AccessType.WRITE == at) {
                    this.outParams.remove(p);
                    this.outSurveyDataUsed = !isParameterUnconnected("Survey Data", at)
                        && !isParameterDisabled("Survey Data", at);
                }

                // A failure is reported when checkParameter accepts the parameter as USERDEFINED
                // and its UDT name is not "application/json".
                if (this.checkParameter(p, at, AdeptDataType.USERDEFINED)
                    && !"application/json".equals(p.getUDTName())) {
                    this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.SurveyDataParamWrongType",
                        NonLocalisedString.nonLoc(p.getName()), NonLocalisedString.nonLoc(p.getUDTName()));
                }
            }
        }

        // determine whether we should search for parameters using the deprecated algorithm
        Collection<Parameter> allParams = new HashSet<>(this.inParams);
        allParams.addAll(outParams);

        // Counts the parameters without a "QuestionPath" configuration entry. Example: of 3
        // parameters, if 1 lacks it, count 1 < 3 means a mix, so a failure is reported and
        // pre12Check becomes null. If all 3 lack it, pre12Check is TRUE. If none lacks it, the
        // else branch sets FALSE.
        int pre12ParamCount = 0;
        Collection<String> pre12Params = new HashSet<>(allParams.size());

        for (Parameter p : allParams) {
            de.bellero.adept2.model.common.Configuration confParam = p.getConfiguration();
            String confValue = confParam.getString("QuestionPath");
            if (null == confValue) {
                pre12Params.add(p.getName());
                ++pre12ParamCount;
            }
        }

        if (!pre12Params.isEmpty()) {
            this.addReportEntry(ResultType.INFO, "ActTypeChecks.SurveyJS.ParamNoQuestionPath",
                NonLocalisedString.nonLoc(pre12Params), NonLocalisedString.nonLoc("QuestionPath"));

            // mixing parameters with and without question path is a failure,
            // if all parameters lack the question path the deprecated algorithm is used

            if (allParams.size() > pre12ParamCount) {
                this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.DeprecatedParams",
                    NonLocalisedString.nonLoc(activity.getActivityName()));
                this.pre12Check = null;
            } else if (allParams.size() <= pre12ParamCount) {
                this.pre12Check = Boolean.TRUE;
            }
        } else {
            this.pre12Check = Boolean.FALSE;
        }

        // inspect all the questions
        try {
            // loadSurvey may throw ApplicationFailedException or JSONException. Both are caught
            // below and reported as a SurveyErr failure carrying the exception message.
            final JSONObject survey = SurveyJsTools.loadSurvey(conf);

            if (null != survey) {
                // check the questions only when parameter deprecation was not detected, to avoid duplicating errors
                if (null != this.pre12Check) {
                    // Each visited element, together with its path information, goes to
                    // checkSurveyElement. That method consumes inParams/outParams, so the leftover
                    // reports below must come after this walk.
                    SurveyJsHierTrackVisitor visitor = new SurveyJsHierTrackVisitor.ObjectVisitor((element, path) -> {
                        checkSurveyElement(activity, element, path);
                    });
                    // iterate over all questions, panels, etc.
                    SurveyJsVisiting.visitSurveyElements(survey, visitor);

                    // A second, independent walk over the raw JSON reports deprecated process
                    // variables in question fields.
                    JsonObjectVisiting.visitJsonObject(survey, new VariableReporter());

                    // Input parameters still left were matched by no question. This is only a
                    // warning, whereas unmatched output parameters below are a failure.
                    if (!this.inParams.isEmpty()) {
                        String inParamNames = StringTools.join(", ",
                            this.inParams.stream().map(p -> p.getName()).collect(Collectors.toList()));
                        this.addReportEntry(ResultType.WARNING, "ActTypeChecks.SurveyJS.InParamNoQuestion",
                            NonLocalisedString.nonLoc(inParamNames));
                    }

                    if (!this.outParams.isEmpty()) {
                        String outParamNames = StringTools.join(", ",
                            this.outParams.stream().map(p -> p.getName()).collect(Collectors.toList()));
                        this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.OutParamNoQuestion",
                            NonLocalisedString.nonLoc(outParamNames));
                    }
                }

                // Runs even when pre12Check is null. A survey with an address autocomplete
                // question but no "GoogleAPIKey" setting only gets an info entry.
                if (SurveyJsTools.hasSurveyQuestionOfType(survey, "addressautocomplete")
                    && !StringTools.hasValue(conf.getString("GoogleAPIKey"))) {
                    this.addReportEntry(ResultType.INFO, "ActTypeChecks.SurveyJS.NoGoogleApiKey");
                }
            } else {
                // loadSurvey returning null means no survey could be found in the configuration,
                // which is a failure.
                this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.NoSurvey");
            }
        } catch (ApplicationFailedException | JSONException e) {
            this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.SurveyErr",
                NonLocalisedString.nonLoc(e.getMessage()));
        }
    }

    /**
     * Checks one survey element. It wraps the element in a Question (or a Column for complex
     * matrix cells), matches it to parameters in the active mode, and reports comment and
     * valueName issues. It is only called while pre12Check is non-null, so unboxing pre12Check
     * here cannot meet null.
     */
    protected void checkSurveyElement(final AbstractActivity activity, JSONObject element,
            SurveyJsHierTrackVisitor.PathInformation path) {
        Question q;
        String parentQName = null;
        // Nested elements need their parent's name for matching. This applies to every complex
        // matrix cell, and in older mode also to children of paneldynamic/matrixdynamic. Because
        // of the short-circuit, pre12Check is not read when the element is a complex matrix.
        if (path.isComplexMatrix() || (pre12Check && path.isParentTypeOf("paneldynamic", "matrixdynamic"))) {
            JSONObject parent = path.getParent();
            parentQName = parent.getString("name");

            if (path.isComplexMatrix()) {
                // A complex matrix cell becomes a Column whose default type is "dropdown", linked
                // to a Question built from the parent element.
                q = new Column(element, "dropdown", new Question(parent));
            } else {
                q = new Question(element);
            }
        } else {
            q = new Question(element);
        }

        // container elements are not checked against parameters
        if (!("panel".equals(q.getType()) || "paneldynamic".equals(q.getType())
                || "matrixdynamic".equals(q.getType()) || "matrixdropdown".equals(q.getType()))) {
            // Containers are skipped above. Leaf questions are matched by the older name scheme
            // when pre12Check is TRUE, otherwise by path.
            if (pre12Check) {
                checkPre12Params(q, parentQName, activity);
            } else {
                checkPost12Params(q, path);
            }
        }

        // Questions with a comment field get an info entry, since the comment value is not mapped
        // to a parameter.
        if (q.hasComment()) {
            this.addReportEntry(ResultType.INFO, "ActTypeChecks.SurveyJS.CommentQuestionNoParam",
                NonLocalisedString.nonLoc(q.getName()), NonLocalisedString.nonLoc(q.getType()));
        }

        // report valuename questions not yet reported when the Survey Data parameter is not used
        if (q.hasValueName() && !this.valueNameQuestions.contains(q)) {
            ResultType resType = null;
            String msgKey = null;

            if (!this.inSurveyDataUsed) {
                resType = ResultType.INFO;
                msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameNoSurveyDataIn";
            }

            if (!this.outSurveyDataUsed) {
                resType = ResultType.INFO;
                msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameNoSurveyDataOut";
            }

            if (q.isRequired() && !this.inSurveyDataUsed && !this.outSurveyDataUsed) {
                resType = ResultType.FAILURE;
                msgKey = "ActTypeChecks.SurveyJS.MandQuestionValuenameNoSurveyData";
            }

            if (null != resType) {
                this.addReportEntry(resType, msgKey, NonLocalisedString.nonLoc(q.getName()),
                    NonLocalisedString.nonLoc(q.getValueName()), NonLocalisedString.nonLoc("Survey Data"));
            }
        }
    }

    /**
     * Older matching. A question first matches a read parameter with exactly its name. Failing
     * that, it matches a remaining parameter whose "Question" setting equals the question name
     * (top level), or whose "Column" equals the question name and "Question" equals the parent
     * name (nested). Only matches found the second way go through checkQuestionValueName.
     */
    protected void checkPre12Params(Question q, String parentQName, AbstractActivity activity) {
        Parameter inputParam = null;
        final String qNameSimple = q.getName();

        inputParam = activity.getParameter(qNameSimple, AccessType.READ);
        if (null == inputParam) {
            for (Parameter p : this.inParams) {
                de.bellero.adept2.model.common.Configuration pConf = p.getConfiguration();

                if ((null == parentQName && qNameSimple.equals(pConf.getString("Question")))
                    || (null != parentQName && qNameSimple.equals(pConf.getString("Column"))
                            && parentQName.equals(pConf.getString("Question")))) {
                    inputParam = p;
                    this.checkQuestionValueName(inputParam, q, AccessType.READ);
                    break;
                }
            }
        }
        // Removing the match marks the parameter as consumed, so it is not reported as unmatched
        // at the end.
        if (null != inputParam) {
            this.inParams.remove(inputParam);
        }

        // Output parameters are matched by the same two-step rule against outParams.
        Parameter outputParam = activity.getParameter(qNameSimple, AccessType.WRITE);
        if (null == outputParam) {
            for (Parameter p : this.outParams) {
                de.bellero.adept2.model.common.Configuration pConf = p.getConfiguration();
                if ((null == parentQName && qNameSimple.equals(pConf.getString("Question")))
                    || (null != parentQName && qNameSimple.equals(pConf.getString("Column"))
                            && parentQName.equals(pConf.getString("Question")))) {
                    outputParam = p;
                    this.checkQuestionValueName(outputParam, q, AccessType.WRITE);
                    break;
                }
            }
        }
        if (null != outputParam) {
            this.outParams.remove(outputParam);
        }

        // File questions need file-typed parameters. A multi-file question needs the List-of-File
        // UDT. A single-file question needs a parameter that SurveyJsTools.containsFile accepts.
        // Every offending parameter name is gathered into one failure entry.
        if ("file".equals(q.getType())) {
            Collection<String> nonUdtParams = new HashSet<>();
            if (null == outputParam && null == inputParam) {
                if (!q.isStoreDataAsTextFileQuestion()) {
                    nonUdtParams.add(qNameSimple);
                }
            } else {
                if (q.isListFileQuestion()) {
                    // file question with multiple files must have parameters of type List.Of.File
                    if (this.checkListFileUdtParam(outputParam)) {
                        nonUdtParams.add(outputParam.getName());
                    }
                    if (this.checkListFileUdtParam(inputParam)) {
                        nonUdtParams.add(inputParam.getName());
                    }
                } else {
                    // file questions with only a single file must have parameters of having File entries
                    if (this.checkFileUdtParam(outputParam)) {
                        nonUdtParams.add(outputParam.getName());
                    }
                    if (this.checkFileUdtParam(inputParam)) {
                        nonUdtParams.add(inputParam.getName());
                    }
                }
                if (!nonUdtParams.isEmpty()) {
                    this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.FileQuestionParamUdtFile",
                        NonLocalisedString.nonLoc(nonUdtParams));
                }
            }
        }
    }

    /**
     * @param param to check.
     * @return true if the given parameter is not of User Defined Type "File".
     */
    protected boolean checkFileUdtParam(Parameter param) {
        // A missing parameter gives false, so a question with only an input or only an output
        // parameter is judged on the one that exists.
        return (null != param && !SurveyJsTools.containsFile(param));
    }

    /**
     * @param param to check.
     * @return true if the given parameter is not of the User Defined Type for a list of "File".
     */
    protected boolean checkListFileUdtParam(Parameter param) {
        // A non-null parameter fails when it is not USERDEFINED, or when its UDT name differs from
        // the List-of-File UDT name from SystemDataConstants. Null gives false.
        return null != param && (AdeptDataType.USERDEFINED != param.getDataType()
            || !SystemDataConstants.getUdtNameListUdtOfUdt("File").equals(param.getUDTName()));
    }

    /**
     * Reports a question that has both a valueName and a matched parameter. Optional parameters
     * give info for either direction. A mandatory input gives info, and a mandatory output gives a
     * failure. The question is then recorded so checkSurveyElement does not report it again.
     */
    protected void checkQuestionValueName(Parameter param, Question q, ActivityConstants.AccessType at) {
        if (q.hasValueName()) {
            ResultType resType;
            String msgKey;
            if (param.isOptional()) {
                resType = ResultType.INFO;
                if (AccessType.READ == at) {
                    msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameOptInParam";
                } else {
                    msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameOptOutParam";
                }
            } else if (AccessType.READ == at) {
                resType = ResultType.INFO;
                msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameMandInParam";
            } else {
				resType = ResultType.FAILURE;
                msgKey = "ActTypeChecks.SurveyJS.QuestionValuenameMandOutParam";
            }
            this.addReportEntry(resType, msgKey, NonLocalisedString.nonLoc(param.getName()),
                NonLocalisedString.nonLoc(q.getName()), NonLocalisedString.nonLoc(q.getValueName()));

            this.valueNameQuestions.add(q);
        }
    }

    /**
     * Path-based matching. It looks up the parameter for the element's name path and question name
     * among the remaining inputs and outputs, consumes and valueName-checks each match, and then
     * type-checks every match at the element's list depth.
     */
    protected void checkPost12Params(Question q, SurveyJsHierTrackVisitor.PathInformation path) {
        final String qNameSimple = q.getName();
        final Parameter inputParam = SurveyJsTools.getParamFor(path.getNames(), qNameSimple, this.inParams);
        final Parameter outputParam = SurveyJsTools.getParamFor(path.getNames(), qNameSimple, this.outParams);

        Collection<Parameter> coll = new ArrayList<>(2);

        if (null != inputParam) {
            coll.add(inputParam);
            this.inParams.remove(inputParam);
            this.checkQuestionValueName(inputParam, q, AccessType.READ);
        }
        if (null != outputParam) {
            coll.add(outputParam);
            this.outParams.remove(outputParam);
            this.checkQuestionValueName(outputParam, q, AccessType.WRITE);

            // Warns when an optional output parameter receives a question that SurveyJsModelTools
            // reports as required for both the question and its path.
            if (outputParam.isOptional() && SurveyJsModelTools.isRequired(q) && SurveyJsModelTools.isRequired(path)) {
                this.addReportEntry(ResultType.WARNING, "ActTypeChecks.SurveyJS.MandQuestionOptOutParam",
                    NonLocalisedString.nonLoc(outputParam.getName()), NonLocalisedString.nonLoc(qNameSimple));
            }
        }

        if (coll.isEmpty()) {
            // With no matching parameter, an info entry is given unless the type is in
            // NO_PARAM_QUESTION_TYPES or the question has a valueName, whose value goes through
            // Survey Data instead.
            if (!NO_PARAM_QUESTION_TYPES.contains(q.getType()) && !q.hasValueName()) {
                this.addReportEntry(ResultType.INFO, "ActTypeChecks.SurveyJS.QuestionNoParam",
                    NonLocalisedString.nonLoc(qNameSimple));
            }
        } else {
            for (Parameter param : coll) {
                final String pName = param.getName();
                String udtName = param.getUDTName();
                AdeptDataType innerType = param.getDataType();

                // Top-level questions compare the parameter's own type directly at depth 0, with
                // no outer type or UDT passed.
                if (path.isTopLevel()) {
                    this.checkDataTypOfParameter(q, pName, null, innerType, null, udtName, 0L);
                } else {
                    Triple<Boolean, AdeptDataType, String> type = null;
                    // get to the inner type for the given path depth
                    long pathDepth = path.getDepth();
                    long currDepth = pathDepth;
                    // Nested questions sit inside lists, so the parameter's UDT is unwrapped once
                    // per path level with getInnerType. The third element of the result becomes
                    // the next UDT name, and at the last level the second element becomes the
                    // inner simple type. Example: depth 2 makes two getInnerType calls, and
                    // innerType is taken from the second.
                    while (0 < currDepth) {
                        type = SystemDataConstants.getInnerType(udtName, true);
                        --currDepth;
                        udtName = type.getThird();
                        if ((0 > currDepth) && (null != udtName || !AdeptDataType.USERDEFINED.equals(innerType))) {
                            this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.QuestionListParamListUnequal",
                                NonLocalisedString.nonLoc(pName), NonLocalisedString.nonLoc(qNameSimple),
                                NonLocalisedString.nonLoc(pathDepth));
                        }

                        if (0 == currDepth) {
                            innerType = type.getSecond();
                        }
                    }

                    // The outer type and UDT name are passed as well, so a mismatch report shows
                    // the parameter's declared type rather than the unwrapped one.
                    this.checkDataTypOfParameter(q, pName, param.getDataType(), innerType, param.getUDTName(), udtName,
                        pathDepth);
                }
            }
        }
    }

    /**
     * Maps the question type (and inputType, rate values, single checkbox or multi-select where
     * relevant) to the expected parameter type or UDT and delegates the comparison. Question types
     * not handled by any branch produce no report.
     */
    protected void checkDataTypOfParameter(Question q, final String pName, AdeptDataType outerPType,
            AdeptDataType innerPType, String outerPUdtName, String innerPUdtName, long depth) {
        if ("boolean".equals(q.getType())) {
            // BOOLEAN type is always good as long as the correct data type is used
            this.checkAndLog(q, false, AdeptDataType.BOOLEAN, pName, outerPType, innerPType, outerPUdtName, depth);
        } else if ("file".equals(q.getType()) || "signaturepad".equals(q.getType())
                || "microphone".equals(q.getType())) {
            // File Questions, Signature and Microphone questions are recorded as UDT File (i.e., application-specific
            // file type)
            if (q.isListFileQuestion()) {
                this.checkAndLogUdt(q, SystemDataConstants.getUdtNameListUdtOfUdt("File"), pName,
                    outerPType, outerPUdtName, innerPUdtName, depth);
            } else {
                this.checkAndLogUdt(q, "File", pName, outerPType, outerPUdtName, innerPUdtName, depth);
            }
        } else if ("rating".equals(q.getType())) {
            // Rating Questions are recorded as INTEGER, or STRING (named values)
            if (q.getRateValues().isEmpty()) {
                this.checkAndLog(q, false, AdeptDataType.INTEGER, pName, outerPType, innerPType, outerPUdtName, depth);
            } else {
                this.checkAndLog(q, false, AdeptDataType.STRING, pName, outerPType, innerPType, outerPUdtName, depth);
            }
        } else if ("text".equals(q.getType())) {
            // Text Questions are recorded as the simple type corresponding to their inputType (see below)
            final String inputType = q.getInputType();

            if ("integer".equals(inputType)) {
                // Passing true adds the inputType to the question type shown in the report, for
                // example "text(integer)".
                this.checkAndLog(q, true, AdeptDataType.INTEGER, pName, outerPType, innerPType, outerPUdtName, depth);
            } else if ("number".equals(inputType) || "currency".equals(inputType)
                    || "decimal".equals(inputType)) {
                // all number, currency and decimal input fields are represented by FLOAT values
                this.checkAndLog(q, true, AdeptDataType.FLOAT, pName, outerPType, innerPType, outerPUdtName, depth);
            } else if ("date".equals(inputType) || "datetime-local".equals(inputType)
                    || "time".equals(inputType)) {
                // all date, datetime-local, and time input fields are represented by DATE values
                this.checkAndLog(q, true, AdeptDataType.DATE, pName, outerPType, innerPType, outerPUdtName, depth);
            } else if ("url".equals(inputType)) {
                // URL fields are represented by URI values
                this.checkAndLog(q, true, AdeptDataType.URI, pName, outerPType, innerPType, outerPUdtName, depth);
            } else {
                // the general value for text questions is STRING
                this.checkAndLog(q, false, AdeptDataType.STRING, pName, outerPType, innerPType, outerPUdtName, depth);
            }
        } else if ("checkbox".equals(q.getType())) {
            // Checkbox Questions are recorded as List of String values, or as BOOLEAN on single Checkboxes
            if (q.isSingleCheckbox()) {
                this.checkAndLog(q, false, AdeptDataType.BOOLEAN, pName, outerPType, innerPType, outerPUdtName, depth);
            } else {
                this.checkAndLogUdt(q, SystemDataConstants.getUdtNameListUdtOfSimpleType(AdeptDataType.STRING), pName,
                    outerPType, outerPUdtName, innerPUdtName, depth);
            }
        } else if ("matrix".equals(q.getType()) || "tagbox".equals(q.getType())
                || "ranking".equals(q.getType())) {
            // Matrix Questions, Tagboxes, and Ranking Questions are recorded as a List of String values
            this.checkAndLogUdt(q, SystemDataConstants.getUdtNameListUdtOfSimpleType(AdeptDataType.STRING), pName,
                outerPType, outerPUdtName, innerPUdtName, depth);
        } else if ("multipletext".equals(q.getType())) {
            // Multiple Text Questions are returned as JSON
            this.checkAndLogUdt(q, "application/json", pName, outerPType, outerPUdtName, innerPUdtName,
                depth);
        } else if (SurveyJsTools.getStringCompatibleTypes().contains(q.getType())) {
            // all other relevant top-level question types are recorded as simple String values
            this.checkAndLog(q, false, AdeptDataType.STRING, pName, outerPType, innerPType, outerPUdtName, depth);
        } else if ("imagepicker".equals(q.getType())) {
            // Image Pickers allow single selection of STRING values
            // or multiple-selection, results in a List.Of.STRING
            if (!q.isMultiSelect()) {
                this.checkAndLog(q, false, AdeptDataType.STRING, pName, outerPType, innerPType, outerPUdtName, depth);
            } else {
                // a simple STRING parameter is only reported as info,
                // otherwise a list of String values is required
                if (AdeptDataType.STRING.equals(innerPType)) {
                    this.addReportEntry(ResultType.INFO, "ActTypeChecks.SurveyJS.ParamTypeListReq",
                        NonLocalisedString.nonLoc(q.getName()), NonLocalisedString.nonLoc(pName),
                        NonLocalisedString.nonLoc(innerPType.toString()));
                } else {
                    this.checkAndLogUdt(q, SystemDataConstants.getUdtNameListUdtOfSimpleType(AdeptDataType.STRING),
                        pName, outerPType, outerPUdtName, innerPUdtName, depth);
                }
            }
        }
    }

    /**
     * Simple-type variant: expects no UDT, so only the inner simple type is compared.
     */
    protected void checkAndLog(Question q, boolean inputType, AdeptDataType expType, final String pName,
            AdeptDataType outerPType, AdeptDataType innerPType, String outerPUdtName, long depth) {
        this.checkAndLog(q, inputType, expType, null, pName, outerPType, innerPType, outerPUdtName, null, depth);
    }

    /**
     * UDT variant: it passes USERDEFINED as both expected and actual inner type, so the type test
     * always agrees and only the inner UDT name decides.
     */
    protected void checkAndLogUdt(Question q, String expUdt, final String pName, AdeptDataType outerPType,
            String outerPUdtName, String innerPUdtName, long depth) {
        this.checkAndLog(q, false, AdeptDataType.USERDEFINED, expUdt, pName, outerPType, AdeptDataType.USERDEFINED,
            outerPUdtName, innerPUdtName, depth);
    }

    /**
     * A failure is reported when the inner type differs from the expected one, or when a UDT is
     * expected and the inner UDT name differs. Example: a text question with inputType "integer"
     * and a STRING parameter gives "text(integer)", expected INTEGER, and the parameter shown as
     * STRING.
     */
    private void checkAndLog(Question q, boolean inputType, AdeptDataType expType, String expUdt, final String pName,
            AdeptDataType outerPType, AdeptDataType innerPType, String outerPUdtName, String innerPUdtName, long depth) {
        if (expType != innerPType || (null != expUdt && !expUdt.equals(innerPUdtName))) {
            LocalisedString qNameLoc = NonLocalisedString.nonLoc(q.getName());

            LocalisedString qTypeLoc;
            if (inputType) {
                qTypeLoc = NonLocalisedString.nonLoc(q.getType() + "(" + q.getInputType() + ")");
            } else {
                qTypeLoc = NonLocalisedString.nonLoc(q.getType());
            }

            // An expected UDT is rendered as " 'name'" and a missing one as an empty string, so
            // the message reads correctly either way.
            LocalisedString fUdtLoc;
            if (null == expUdt) {
                fUdtLoc = NonLocalisedString.nonLoc("");
            } else {
                fUdtLoc = NonLocalisedString.nonLoc(" '" + expUdt + "'");
            }

            LocalisedString pTypeLoc;
            // The outer parameter type is shown when present, otherwise the inner one. At top
            // level the outer type is null, so the inner type is shown.
            if (null == outerPType) {
                if (null == innerPType) {
                    pTypeLoc = NonLocalisedString.nonLoc("");
                } else {
                    pTypeLoc = NonLocalisedString.nonLoc(innerPType);
                }
            } else {
                pTypeLoc = NonLocalisedString.nonLoc(outerPType);
            }

            LocalisedString pUdtLoc;
            if (null == outerPUdtName) {
                if (null == innerPUdtName) {
                    pUdtLoc = NonLocalisedString.nonLoc("");
                } else {
                    pUdtLoc = NonLocalisedString.nonLoc(" '" + innerPUdtName + "'");
                }
            } else {
                pUdtLoc = NonLocalisedString.nonLoc(" '" + outerPUdtName + "'");
            }

            // <Question> and <Type> require <Type> as expected Aris Flow Datatype<udt>. List depth is <Depth>. The
            // parameter <name> has <Type>'<udt>'
            this.addReportEntry(ResultType.FAILURE, "ActTypeChecks.SurveyJS.ParamTypeQuestionTypeUnequal", qNameLoc,
                qTypeLoc, NonLocalisedString.nonLoc(expType), fUdtLoc, NonLocalisedString.nonLoc(depth),
                NonLocalisedString.nonLoc(pName), pTypeLoc, pUdtLoc);
        }
    }

    /**
     * This JsonObjectVisitor reports deprecated process variables and tracks the "path" that it visited. The path
     * constitutes the hierarchy of the names in the JSON content.
     *
     */
    protected class VariableReporter extends PathTrackingVisitor {
        /**
         * Objects with a "name" attribute are pushed under that name with index -1. Other objects
         * are pushed under their index or key in the parent, so the tracked path follows question
         * names where they exist.
         */
        @Override
        public boolean startJsonObject(int indexInParent, String nameInParent, JSONObject obj) {
            if (null != obj && null != obj.optString("name", null)) {
                // use simply "name" attribute if present
                super.push(-1, obj.getString("name"));
            } else {
                super.push(indexInParent, nameInParent);
            }
            return true;
        }

        @Override
        public boolean visitJsonObject(JSONObject object) {
            // extract the process variables used in the question fields of this JSONObject
            Map<String, Collection<String>> variables = VariableReplacer.extractVariableFromQuestionFields(object);

            // One info entry is added per field that uses process variables, each with the current
            // path, the field key and the variables found in it.
            if (!variables.isEmpty()) {
                LocalisedString currPath = NonLocalisedString.nonLoc(this.getPath());

                for (Map.Entry<String, Collection<String>> field : variables.entrySet()) {
                    SurveyJsComponentCheck.this.addReportEntry(ResultType.INFO,
                        "ActTypeChecks.SurveyJS.DeprecatedProcVar", currPath,
                        NonLocalisedString.nonLoc(field.getKey()), NonLocalisedString.nonLoc(field.getValue()));
                }
            }

            return false;
        }
    }

}
