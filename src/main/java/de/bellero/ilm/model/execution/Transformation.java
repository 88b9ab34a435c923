/*
 * Converts objects in both directions between the ILM model and the adept2 execution model. The
 * fromIlm methods build adept2 enquiries, parameter data contexts and process node contexts
 * through an ExecutionFactory. Other fromIlm methods turn ILM enquiry and input-data-context
 * filters into adept2 Filter trees through a FilterFactory and a shared AttributeFactory, where
 * each goDown is paired with a goUp in a finally block. The toIlm methods copy adept2 instances,
 * enquiries, execution contexts and parameter data contexts into fresh ILM objects. The fields
 * that all instance kinds share are filled by fillEbpInstance, and the typed parameter values are
 * read by fillInputDataContext.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.common.ActivityConfiguration;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.MultipleFilter;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains a number of methods for transforming objects from and to the ILM model.
 */
public class Transformation {
    /**
     * Originator and recipients are always converted. The replier decides which factory overload
     * is used, so the reply text reaches the adept2 enquiry only when a replier is present.
     */
    public static de.bellero.adept2.model.execution.Enquiry fromIlm(ExecutionFactory ef, Enquiry enq) {
        QualifiedAgent originator = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(enq.originator);
        // Each recipient is converted one by one into a set. Recipients that convert to equal
        // agents therefore collapse into one entry.
        Set<QualifiedAgent> recipients = CollectionTools.transformColl(enq.recipients, de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm);

        de.bellero.adept2.model.execution.Enquiry ret;
        if (null != enq.replier) {
            QualifiedAgent replier = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(enq.replier);
            ret = ef.createEnquiry(originator, recipients, enq.question, enq.reply, replier);
        }
        else {
            ret = ef.createEnquiry(originator, recipients, enq.question);
        }

        return ret;
    }

    /**
     * Gets a logger named after the ParameterDataContext class and delegates to the overload that
     * takes a logger.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static ParameterDataContext fromIlm(ExecutionFactory ef, InputDataContext idc) {
        Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
        return fromIlm(ef, idc, lgr);
    }

    public static ParameterDataContext fromIlm(ExecutionFactory ef, InputDataContext idc, Logger logger) {
        // Splits the ILM values into a map of parameter types and a map of parameter values, both
        // keyed by parameter name.
        Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> params = de.bellero.ilm.model.common.Transformation.createParamMaps(idc.values);
        try {
            return ef.createParameterDataContext(params.getFirst(), params.getSecond(), null, null, idc.userAttributes, logger);
        }
        finally {
            // The value objects are closed through the given logger once the factory call has
            // finished, whether it returned or threw. Anything this method passes them to must not
            // use them after this method returns.
            if (null != params.getSecond()) { IoTools.closeLogged(logger, params.getSecond().values()); }
        }
    }

    /**
     * Uses the same ParameterDataContext-class logger as the other deprecated wrapper and
     * delegates to the overload that takes a logger.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static de.bellero.adept2.model.execution.ProcessNodeContext fromIlm(ExecutionFactory ef, ProcessModelFactory pmf, ProcessNodeContext pnc) {
        Logger lgr = LoggerTools.getLogger(ParameterDataContext.class);
        return fromIlm(ef, pmf, pnc, lgr);
    }

    public static de.bellero.adept2.model.execution.ProcessNodeContext fromIlm(ExecutionFactory ef, ProcessModelFactory pmf, ProcessNodeContext pnc, Logger logger) {
        // Converts the instance and the parameter data context only when they are present. The
        // parameter context goes through the fromIlm above, so its value objects are closed as
        // well.
        Instance inst = ObjectTools.transformNullSafe(pnc.instance, i -> de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, i));

        ParameterDataContext pdc = ObjectTools.transformNullSafe(pnc.paramDataContext, p -> fromIlm(ef, p, logger));

        de.bellero.adept2.model.execution.ProcessNodeContext ret;
        // Without a converted Instance, the context is identified by pnc.instanceId alone.
        // Otherwise the full Instance is passed instead of the id.
        if (null == inst) {
            // pnc.nodeId is a boxed number unboxed with intValue, so it must be non-null in both
            // branches.
            ret = ef.createProcessNodeContext(pnc.instanceId, pnc.nodeId.intValue(), pnc.nodeIteration, pdc, null, null, pnc.userAttributes);
        }
        else {
            ret = ef.createProcessNodeContext(inst, pnc.nodeId.intValue(), pnc.nodeIteration, pdc, null, null, pnc.userAttributes);
        }

        return ret;
    }

    /**
     * Converts an ADEPT EBP instance to the corresponding ILM object.
     *
     * @param ebpi Source
     * @param logger Logger for logging
     * @return Target
     */
    public static ExecutableBusinessProcessInstance toIlm(de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance ebpi, Logger logger) {
        ExecutableBusinessProcessInstance ret;
        // An ActivityInstance goes to its own toIlm, which calls fillEbpInstance itself. Every
        // other instance gets only the common fields, copied into a plain ILM instance.
        if (ebpi instanceof de.bellero.adept2.model.execution.ActivityInstance) {
            ret = toIlm((de.bellero.adept2.model.execution.ActivityInstance) ebpi, logger);
        }
        else {
            ret = fillEbpInstance(ebpi, new ExecutableBusinessProcessInstance(), logger);
        }

        return ret;
    }

    /**
     * Adds the filter transformed from <code>ef</code> to <code>filters</code> if the transformation yields one.
     */
    public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, EnquiryFilter ef, Collection<Filter> filters) {
        // Skipping null results lets callers collect only the criteria that were actually set.
        Filter ret = fromIlm(ff, af, attrName, ef);
        if (null != ret) { filters.add(ret); }
    }

    /**
     * Recognizes three filter shapes. Any other type, including a null ef, yields null, which
     * addFilter then ignores.
     */
    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, EnquiryFilter ef) {
        Filter ret = null;

        if (ef instanceof MultipleFilter) {
            @SuppressWarnings("unchecked")
            MultipleFilter<Enquiry, EnquiryFilter> mf = (MultipleFilter<Enquiry, EnquiryFilter>) ef;
            // Each child of a composite filter is converted recursively with the same attrName.
            // How the children are joined is left to the shared filter transformation.
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, ief -> fromIlm(ff, af, attrName, ief));
        }
        else if (ef instanceof EnquiryFilter.EnquirySelection) {
            // Only a selection moves the attribute factory down into attrName. With a null
            // attrName, the selection applies at the factory's current position. The finally block
            // restores the position even if conversion throws.
            if (null != attrName) { af.goDown(attrName); }
            try {
                ret = fromIlm(ff, af, (EnquiryFilter.EnquirySelection) ef);
            }
            finally {
                if (null != attrName) { af.goUp(); }
            }
        }
        else if (ef instanceof AtomicAttributeFilter.NullComparison) {
            // A null comparison receives attrName directly and performs no goDown/goUp of its own.
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (AtomicAttributeFilter.NullComparison) ef);
        }

        return ret;
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, EnquiryFilter.EnquirySelection es) {
        Filter ret = null;

        if (null != es) {
            // The capacity of five matches the five enquiry criteria below. Criteria that are not
            // set add nothing to fs.
            Collection<Filter> fs = new ArrayList<>(5);

            // Agent-valued attributes are passed by name, so the session-management helper handles
            // its own navigation.
            de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getOriginator", es.originator, fs);
            de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getRecipients", es.recipients, fs);
            // Question and reply are plain values, so the attribute is selected here and handed
            // over ready to use.
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getQuestion"), es.question, fs);
            de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getReply"), es.reply, fs);
            de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getReplier", es.replier, fs);

            // All collected criteria are merged into one filter with the flag true.
            ret = ff.combineFilters(true, fs);
        }

        return ret;
    }

    /**
     * Adds the filter transformed from <code>idcf</code> to <code>filters</code> if the transformation yields one.
     */
    public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, InputDataContextFilter idcf, Collection<Filter> filters) {
        // Skips null results in the same way as the enquiry variant.
        Filter ret = fromIlm(ff, af, attrName, idcf);
        if (null != ret) { filters.add(ret); }
    }

    /**
     * Mirrors the enquiry filter dispatch: composite, selection with goDown/goUp around attrName,
     * or null comparison. Anything else yields null.
     */
    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, InputDataContextFilter idcf) {
        Filter ret = null;

        if (idcf instanceof MultipleFilter) {
            @SuppressWarnings("unchecked")
            MultipleFilter<InputDataContext, InputDataContextFilter> mf = (MultipleFilter<InputDataContext, InputDataContextFilter>) idcf;
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, ief -> fromIlm(ff, af, attrName, ief));
        }
        else if (idcf instanceof InputDataContextFilter.InputDataContextSelection) {
            if (null != attrName) { af.goDown(attrName); }
            try {
                ret = fromIlm(ff, af, (InputDataContextFilter.InputDataContextSelection) idcf);
            }
            finally {
                if (null != attrName) { af.goUp(); }
            }
        }
        else if (idcf instanceof AtomicAttributeFilter.NullComparison) {
            ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (AtomicAttributeFilter.NullComparison) idcf);
        }

        return ret;
    }

    protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, InputDataContextFilter.InputDataContextSelection idcs) {
        Filter ret = null;

        if (null != idcs) {
            // The capacity of two matches the two criteria: parameters and user attributes.
            Collection<Filter> fs = new ArrayList<>(2);

            // Parameters are passed by attribute name. User attributes below are instead navigated
            // into here, since their helper takes no name.
            de.bellero.ilm.model.common.Transformation.addFilter(ff, af, "getParameters", idcs.parameters, fs);

            // The goDown into getUserAttributes is undone in finally, so the factory is back at
            // the selection level before combineFilters runs.
            af.goDown("getUserAttributes");
            try {
                de.bellero.ilm.model.common.Transformation.addFilter(ff, af, idcs.userAttributes, fs);
            }
            finally {
                af.goUp();
            }

            ret = ff.combineFilters(true, fs);
        }

        return ret;
    }

    public static ActivityInstance toIlm(de.bellero.adept2.model.execution.ActivityInstance ai, Logger logger) {
        // The common fields are filled first. This order matters because actConf at the end is
        // read from ret.conf, which fillEbpInstance sets.
        ActivityInstance ret = fillEbpInstance(ai, new ActivityInstance(), logger);
        // Each locally overrideable attribute is stored together with its origin looked up here.
        // Attributes with no entry get a null origin, and the map itself must be non-null.
        Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> origins = ai.getAttributeOrigins();

        ret.id = ai.getID();
        ret.execCompName = ai.getExecutableComponentName();
        ret.opName = ai.getOperationName();
        ret.confName = ai.getConfigurationName();

        ret.actName = ai.getActivityName();
        // The localized activity name is assigned through a callback, so ret.locActName is set
        // only if the i18n helper invokes it.
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ai, "Name", n -> ret.locActName = n);
        ret.descOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION);

        ret.implClass = ai.getImplementationClass();
        ret.implClassOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS);

        ret.classPath = ai.getClassPath();

        // Stays null when the source map is null or empty, so the ILM side never receives an empty
        // map.
        Map<ActivityConstants.ActivityModelEntityType, ArrayList<String>> sepClassPaths = null;
        Map<ActivityConstants.ActivityModelEntityType, List<String>> sepClassPathLists = ai.getSeparatedClassPaths();
        if (null != sepClassPathLists && !sepClassPathLists.isEmpty()) {
            sepClassPaths = new HashMap<>(sepClassPathLists.size());

            for (Map.Entry<ActivityConstants.ActivityModelEntityType, List<String>> entry : sepClassPathLists.entrySet()) {
                ArrayList<String> arrayList;
                // An ArrayList from the source is reused as the same object. Other list types,
                // such as a LinkedList, are copied into a new ArrayList so the value type matches.
                if (entry.getValue() instanceof ArrayList) {
                    arrayList = (ArrayList<String>) entry.getValue();
                }
                else {
                    arrayList = new ArrayList<>(entry.getValue());
                }
                sepClassPaths.put(entry.getKey(), arrayList);
            }
        }

        // The result reaches ret.sepClassPaths only through the callback, which receives the
        // possibly null map built above.
        de.bellero.ilm.util.Transformation.toIlm(sepClassPaths, c -> ret.sepClassPaths = c);

        ret.clUsage = ai.getClassLoaderUsage();
        ret.clUsageOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE);

        ret.systemComp = ai.getSystemComponent();
        ret.systemCompOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT);

        ret.guiContextId = ai.getGUIContextID();
        ret.guiContextIdOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID);

        ret.execControlPropertiesOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES);

        ret.supportsViewOnly = ai.supportsViewOnly();
        ret.supportsViewOnlyOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY);

        ret.iconIdOrigin = origins.get(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID);

        // Reinterprets the configuration converted in fillEbpInstance. It throws
        // ClassCastException if that conversion returned a different configuration type.
        ret.actConf = (ActivityConfiguration) ret.conf;

        return ret;
    }

    /**
     * Copies the fields shared by all instance kinds into the given ret and returns that same
     * object. This lets callers pass in a subclass such as ActivityInstance and keep its type.
     */
    protected static <T extends de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance, I extends ExecutableBusinessProcessInstance> I fillEbpInstance(T ebpInst, I ret, Logger logger) {
        ret.processType = ebpInst.getProcessType();
        ret.processTemplateVersion = ebpInst.getProcessTemplateVersion();

        ret.processTemplateName = ebpInst.getProcessTemplateName();
        // Each plain text field is followed by its localized variant, looked up by a key such as
        // "ProcessTemplateName" and stored through a callback.
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "ProcessTemplateName", t -> ret.locProcessTemplateName = t);

        ret.processInstanceName = ebpInst.getProcessInstanceName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "ProcessInstanceName", t -> ret.locProcessInstanceName = t);

        ret.name = ebpInst.getName();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "Name", t -> ret.locName = t);

        ret.desc = ebpInst.getDescription();
        de.bellero.ilm.model.common.i18n.Transformation.toIlm(ebpInst, "Description", t -> ret.locDesc = t);

        ret.iconId = ebpInst.getIconID();

        ret.execControlProperties = de.bellero.ilm.model.common.Transformation.toIlm(ebpInst.getExecutionControlProperties());
        ret.conf = de.bellero.ilm.model.common.Transformation.toIlm(ebpInst.getConfiguration());

        // Parameters are gathered by a function that asks the instance for its parameters for each
        // value the helper supplies, with the flags true and false.
        ret.parameters = de.bellero.ilm.model.processmodel.Transformation.toIlm(true, false, at -> ebpInst.getParameters(at));

        // The attached data context is converted without a null check, so getAttachedDataContext
        // must return a value.
        ret.attachedDataContext = toIlm(ebpInst.getAttachedDataContext(), logger);

        ret.groupName = ebpInst.getGroupName();
        ret.groupExecutionContext = ebpInst.getGroupExecutionContext();

        // User attributes are set through a callback, in the same way as for execution contexts
        // and input data contexts.
        de.bellero.ilm.model.common.Transformation.toIlm(ebpInst, u -> ret.userAttributes = u);

        return ret;
    }

    public static Enquiry toIlm(de.bellero.adept2.model.execution.Enquiry enq) {
        Enquiry ret = new Enquiry();

        // The originator is converted unconditionally. Only the replier below is null-safe,
        // because an enquiry may not have been answered yet.
        ret.originator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(enq.getOriginator());
        // Recipients become a list here, the reverse of fromIlm, which builds a set.
        ret.recipients = CollectionTools.transformList(enq.getRecipients(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);

        ret.question = enq.getQuestion();
        ret.reply = enq.getReply();
        ret.replier = ObjectTools.transformNullSafe(enq.getReplier(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);

        return ret;
    }

    public static ExecutionContext toIlm(SessionToken session, de.bellero.adept2.model.execution.ExecutionContext ec, Logger logger) throws InvalidDataContainerException {
        ExecutionContext ret = new ExecutionContext();

        ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ec.getAgent());
        de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance ebpi = ec.getEBPInstance();
        // The instance goes through the dispatching toIlm, so an ActivityInstance keeps its
        // activity-specific fields.
        ret.ebpInstance = toIlm(ebpi, logger);
        // The data container conversion is the only step that declares
        // InvalidDataContainerException, which propagates to the caller.
        ret.dataContainer = de.bellero.ilm.model.datamanagement.Transformation.toIlm(session, ec.getDataContainer(), logger);
        // The execution mode is carried over as the same value, via identity.
        ret.execMode = ObjectTools.transformNullSafe(ec.getExecutionMode(), Function.identity());
        ret.resumed = ec.resume();
        // The current and replied enquiries are converted only when present.
        ret.currentEnq = ObjectTools.transformNullSafe(ec.getCurrentEnquiry(), Transformation::toIlm);
        ret.repliedEnq = ObjectTools.transformNullSafe(ec.getRepliedEnquiry(), Transformation::toIlm);

        de.bellero.ilm.model.common.Transformation.toIlm(ec, u -> ret.userAttributes = u);

        return ret;
    }

    public static InputDataContext toIlm(ParameterDataContext pdc, Logger logger) {
        // The context's own parameter map supplies both the names and the types to read.
        return fillInputDataContext(pdc, pdc.getParameters(), new InputDataContext(), logger);
    }

    public static <T extends de.bellero.adept2.model.execution.InputDataContext, I extends InputDataContext> I fillInputDataContext(T idc, Map<String, ProcessConstants.AdeptDataType> params, I ret, Logger logger) {
        // With no parameters, ret.values is left as the new object had it, and only the user
        // attributes are copied.
        if (!params.isEmpty()) {
            ret.values = new ArrayList<>(params.size());

            for (Map.Entry<String, ProcessConstants.AdeptDataType> param : params.entrySet()) {
                String name = param.getKey();
                ProcessConstants.AdeptDataType type = param.getValue();

                try {
                    // Null is checked before any value is read. For a null parameter the switch is
                    // skipped and only the defaults below are passed, with isNull set to true.
                    boolean isNull = idc.isNull(name);

                    // These defaults fill every slot that the parameter's type does not use,
                    // because the common toIlm takes all value kinds at once.
                    long intValue = 0;
                    double floatValue = 0.0;
                    String stringValue = null;
                    boolean booleanValue = false;
                    Date dateValue = null;
                    URI uriValue = null;

                    byte[] udtValue = null;
                    String udtName = null;

                    if (!isNull) {
                        switch (type) {
                            case INTEGER:
                                intValue = idc.retrieveIntegerParameterValue(name);
                                break;
                            case FLOAT:
                                floatValue = idc.retrieveFloatParameterValue(name);
                                break;
                            case STRING:
                                stringValue = idc.retrieveStringParameterValue(name);
                                break;
                            case BOOLEAN:
                                booleanValue = idc.retrieveBooleanParameterValue(name);
                                break;
                            case DATE:
                                dateValue = idc.retrieveDateParameterValue(name);
                                break;
                            case URI:
                                uriValue = idc.retrieveURIParameterValue(name);
                                break;
                            // A user-defined value keeps its type name and its bytes.
                            case USERDEFINED:
                                UDTValue udt = idc.retrieveUDTParameterValue(name);
                                udtName = udt.getUserDefinedType();
                                try {
                                    udtValue = udt.getBytes();
                                }
                                catch (IOException ioe) {
                                    String msg = "Retrieving value of UDT '%1$s' of input parameter '%2$s' for transformation to InputDataContext ILM failed.";
                                    msg = String.format(msg, udtName, name);
                                    throw new UncheckedIOException(msg, ioe);
                                }
                                break;
                            // Types not listed add an entry that carries only the defaults.
                            default:
                                // Do nothing.
                        }
                    }

                    // Exactly one entry is added per parameter that was read. For example, {a:
                    // INTEGER 5, b: STRING null} yields two entries: a with intValue 5, and b with
                    // isNull true and a null stringValue.
                    ret.values.add(de.bellero.ilm.model.common.Transformation.toIlm(name, type, udtName, isNull, intValue, floatValue, stringValue, booleanValue, dateValue, uriValue, udtValue));
                }
                catch (InvalidDataTypeException idte) {
                    String msg = "Failed to convert parameter '%s' to ILM data structure. Parameters say it is of type '%s' but retrieving its value fails with an invalid data type exception.";
                    msg = String.format(msg, name, type);
                    logger.log(Level.WARNING, msg, idte);
                }
                catch (NoSuchParameterException nspe) {
                    String msg = "Failed to convert parameter '%s' of type '%s' to ILM data structure. Parameters say it exists but cannot retrieve its value.";
                    msg = String.format(msg, name, type);
                    logger.log(Level.WARNING, msg, nspe);
                }
            }
        }

        // User attributes are copied even when there are no parameters.
        de.bellero.ilm.model.common.Transformation.toIlm(idc, u -> ret.userAttributes = u);

        return ret;
    }
}
