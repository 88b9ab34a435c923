package de.bellero.ilm.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.logmanagement.CmpOperator;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;
import de.bellero.ilm.model.filter.InstantFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.filter.LongFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Transformation facilities to transform different log model objects from BelleRo Process Management Suite to ilm model objects and vice
 * versa.
 */
public class Transformation
{
  /**
   * Condition template with two placeholders. The first is filled with the column name and the
   * second with the operator symbol. For the column "code" and EQUAL it yields "{c:code s}", where
   * s is the symbol of EQUAL. The compared value is never part of the text.
   */
  protected static final String COL_COMP_TEMPL = "{c:%s %s}";

  /**
   * Transformation function to transform from BelleRo Process Management Suite ExecutionHistoryEntry model object to an ilm model object.
   *
   * @param entry
   *          The model object to transform.
   * @return The transformed ilm model object.
   */
  public static ExecutionHistoryEntry toIlm(de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry entry)
  {
    ExecutionHistoryEntry ret = new ExecutionHistoryEntry();

    ret.id = entry.getId();
    // The entry stores its timestamp as epoch milliseconds.
    ret.timestamp = Instant.ofEpochMilli(entry.getTimestamp());
    ret.instLogId = entry.getInstanceLogID();
    ret.nodeId = ObjectTools.transformNullSafe(entry.getNodeID(), Function.identity());
    ret.nodeIteration = ObjectTools.transformNullSafe(entry.getNodeIteration(), Function.identity());
    ret.stateChange = entry.getStateChange();
    ret.agentId = ObjectTools.transformNullSafe(entry.getAgentID(), Function.identity());
    ret.agentOrgPosId = ObjectTools.transformNullSafe(entry.getAgentOrgPosID(), Function.identity());
    ret.clientDelay = ObjectTools.transformNullSafe(entry.getClientDelay(), Function.identity());
    ret.arbitraryString = ObjectTools.transformNullSafe(entry.getArbitraryString(), Function.identity());
    ret.templateName = ObjectTools.transformNullSafe(entry.getTemplateName(), Function.identity());
    ret.instanceName = ObjectTools.transformNullSafe(entry.getInstanceName(), Function.identity());
    ret.nodeName = ObjectTools.transformNullSafe(entry.getNodeName(), Function.identity());

    ret.supportsViewOnly = ObjectTools.transformNullSafe(entry.getSupportViewOnly(), Function.identity());

    // ErrorData is only created when an error code is present. State and message alone are not
    // transferred.
    if (entry.getErrorCode() != null) ret.errorData = toIlm(entry.getErrorCode().longValue(), entry.getErrorState(), entry.getErrorMessage());

    ret.execMgrUris = ArrayTools.transformToList(entry.getExecutionManagerURIs(), Function.identity());

    return ret;
  }

  /**
   * Transformation function to transform from BelleRo Process Management Suite WorkHistoryEntry model object to an ilm model object.
   *
   * @param entry
   *          The model object to transform.
   * @return The transformed ilm model object.
   */
  public static WorkHistoryEntry toIlm(de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry entry)
  {
    WorkHistoryEntry ret = new WorkHistoryEntry();

    ret.id = entry.getId();
    ret.instLogId = entry.getInstanceLogID();
    ret.nodeId = entry.getNodeID();
    ret.nodeIteration = entry.getNodeIteration();
    ret.activationTime = entry.getActivationTime();
    ret.completionTime = entry.getCompletionTime();
    ret.agentId = entry.getAgentID();
    ret.agentOrgPosId = entry.getAgentOrgPosID();
    ret.templateName = entry.getTemplateName();
    ret.instanceName = entry.getInstanceName();
    ret.nodeName = entry.getNodeName();
    ret.supportsViewOnly = entry.getSupportViewOnly();

    ret.execMgrUris = ArrayTools.transformToList(entry.getExecutionManagerURIs(), Function.identity());

    return ret;
  }

  /**
   * Transformation function to transform from hierarchical BelleRo Process Management Suite error data to an ilm model object.
   *
   * @param entry
   *          The root (!) log entry of the hierarchical data.
   * @return The transformed ilm model object.
   */
  public static ErrorData hierErrDataToIlm(LogEntry entry)
  {
    // Only the first entry of the "error" set is used, and any further entries are ignored.
    LogEntrySet entrySet = entry.getEntrySet("error");

    return flatErrDataToIlm(entrySet.iterator().next());
  }

  /**
   * Transformation function to transform from flat BelleRo Process Management Suite error data to an ilm model object.
   *
   * @param entry
   *          The flat results of the query.
   * @return The transformed ilm model object.
   */
  public static ErrorData flatErrDataToIlm(LogEntry entry)
  {
    // Column names are taken from the error sub-schema of the execution history, so they match the
    // names the query delivered.
    Schema schema = ExecutionHistory.SCHEMA.getColumn("error").getSubSchema();
    return toIlm(entry.getLong(schema.getColumn("code").getName()), entry.getString(schema.getColumn("state").getName()), entry.getString(schema.getColumn("message").getName()));
  }

  /**
   * Transformation function to transform error data from BelleRo Process Management Suite to an ilm model object.
   *
   * @param errorCode
   *          The error code.
   * @param errorState
   *          The error state.
   * @param errorMessage
   *          The error message.
   * @return The transformed ilm model object.
   */
  protected static ErrorData toIlm(long errorCode, String errorState, String errorMessage)
  {
    ErrorData ret = new ErrorData();

    ret.errorCode = errorCode;
    ret.errorState = errorState;
    ret.errorMessage = errorMessage;

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param condTempl
   *          The template that will be used to build the final SQL condition expressions.
   * @param edf
   *          The filter containing the comparisons.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, ErrorDataFilter edf)
  {
    Pair<String, List<Serializable>> ret = null;

    // A filter that is neither a multiple filter nor a selection, including null, gives null, and
    // callers then add no condition.
    if (edf instanceof MultipleFilter)
    {
      MultipleFilter<ErrorData, ErrorDataFilter> mf = (MultipleFilter<ErrorData, ErrorDataFilter>) edf;

      // Inner filters are cast back to ErrorDataFilter so that nested multiple filters recurse
      // through this same method.
      ret = fromIlm(mf, iedf -> fromIlm(condTempl, iedf));
    }
    else if (edf instanceof ErrorDataFilter.ErrorDataSelection)
      ret = fromIlm(condTempl, (ErrorDataFilter.ErrorDataSelection) edf);

    return ret;
  }

  /**
   * Transformation function to transform from ilm ErrorDataSelection to BelleRo Process Management Suite format.
   *
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions. Use #COL_COMP_TEMPL as template.
   * @param eds
   *          The ilm ErrorDataSelection to transform.
   * @return The transformed comparison including the values to compare.
   */
  protected static Pair<String, List<Serializable>> fromIlm(String condTempl, ErrorDataFilter.ErrorDataSelection eds)
  {
    Pair<String, List<Serializable>> ret = null;

    if (eds != null)
    {
      List<String> conds = new ArrayList<>(3);
      List<Serializable> values = new ArrayList<>(3);

      // The given condTempl is not used here. Each error column is always formatted with
      // COL_COMP_TEMPL.
      Pair<String, List<Serializable>> pair = fromIlm(COL_COMP_TEMPL, "code", eds.errorCode);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "state", eds.errorState);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "message", eds.errorMessage);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      StringBuilder sb = new StringBuilder();

      // If none of code, state or message is set, the text is empty and no values are added. A
      // non-null selection still yields a non-null pair.
      if (!conds.isEmpty())
      {
        sb.append('(');
        sb.append(StringTools.join(" AND ", conds));
        sb.append(')');
      }

      ret = new Pair<>(sb.toString(), values);
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param scf
   *          The ilm StateChangeFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, StateChangeFilter scf)
  {
    Pair<String, List<Serializable>> ret = null;

    // Only comparisons are transformed. Any other StateChangeFilter, or null, gives null and
    // therefore no condition.
    if (scf instanceof StateChangeFilter.StateChangeComparison)
    {
      AtomicAttributeFilter.EnumComparison<ExecutionHistory.StateChange> scc = (StateChangeFilter.StateChangeComparison) scf;

      // This dispatches to the generic enum comparison, which expands IN and NOT_IN into one
      // comparison per value.
      ret = de.bellero.ilm.core.logmanager.logs.Transformation.fromIlm(condTempl, colName, scc);
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param ehf
   *          The ilm filter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(ExecutionHistoryFilter ehf)
  {
    Pair<String, List<Serializable>> ret = null;

    if (ehf instanceof MultipleFilter)
    {
      MultipleFilter<ExecutionHistoryEntry, ExecutionHistoryFilter> mf = (MultipleFilter<ExecutionHistoryEntry, ExecutionHistoryFilter>) ehf;

      // The recursion lets multiple filters nest selections or further multiple filters.
      ret = fromIlm(mf, iehf -> fromIlm(iehf));
    }
    else if (ehf instanceof ExecutionHistoryFilter.ExecutionHistorySelection)
      ret = fromIlm((ExecutionHistoryFilter.ExecutionHistorySelection) ehf);

    return ret;
  }

  /**
   * Transformation function to transform from ilm ExecutionHistorySelection to BelleRo Process Management Suite format.
   *
   * @param ehs
   *          The ilm selection to transform.
   * @return The transformed selection including the values to compare.
   */
  protected static Pair<String, List<Serializable>> fromIlm(ExecutionHistoryFilter.ExecutionHistorySelection ehs)
  {
    Pair<String, List<Serializable>> ret = null;

    if (ehs != null)
    {
      List<String> conds = new ArrayList<>(15);
      List<Serializable> values = new ArrayList<>(15);
      // An unset attribute filter is not a MultipleFilter or a Comparison, so its fromIlm returns
      // null and it adds no condition. Conditions and values are appended in the same attribute
      // order so that the values line up with their conditions.
      Pair<String, List<Serializable>> pair = fromIlm(COL_COMP_TEMPL, Column.ID_COLUMN.getName(), ehs.id);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "timestamp", ehs.timestamp);
      if (pair != null)
      {
        conds.add(pair.getFirst());

        // Timestamp values are bound as java.sql.Timestamp built from epoch milliseconds, so
        // precision below a millisecond is dropped. For example, an Instant 1.5 ms after the epoch
        // is bound as 1 ms.
        for (Serializable serialisable : pair.getSecond())
        {
          long longValue = ((Instant) serialisable).toEpochMilli();
          values.add(new Timestamp(longValue));
        }
      }

      pair = fromIlm(COL_COMP_TEMPL, "instanceLogID", ehs.instLogId);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "nodeID", ehs.nodeId);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "iteration", ehs.nodeIteration);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "stateChange", ehs.stateChange);
      if (pair != null)
      {
        conds.add(pair.getFirst());

        // State changes are bound by their code rather than by the enum constant.
        for (Serializable serialisable : pair.getSecond())
          values.add(((ExecutionHistory.StateChange) serialisable).getCode());
      }

      pair = fromIlm(COL_COMP_TEMPL, "agentID", ehs.agentId);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "agentOrgPositionID", ehs.agentOrgPosId);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "clientTimestamp", ehs.clientDelay);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "arbitraryString", ehs.arbitraryString);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "templateName", ehs.templateName);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "instanceName", ehs.instanceName);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "nodeName", ehs.nodeName);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "supportsViewOnly", ehs.supportsViewOnly);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      // The error data selection is always built with COL_COMP_TEMPL and adds one parenthesised
      // AND group of its own.
      pair = fromIlm(COL_COMP_TEMPL, ehs.errorData);
      if (pair != null && !pair.getFirst().isEmpty())
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      pair = fromIlm(COL_COMP_TEMPL, "executionManagerURIs", ehs.execMgrUris);
      if (pair != null)
      {
        conds.add(pair.getFirst());
        values.addAll(pair.getSecond());
      }

      StringBuilder sb = new StringBuilder();

      // If no attribute is set, the text is empty and the value list is empty, but the pair itself
      // is still returned.
      if (!conds.isEmpty())
      {
        sb.append('(');
        sb.append(StringTools.join(" AND ", conds));
        sb.append(')');
      }

      ret = new Pair<>(sb.toString(), values);
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param co
   *          The ilm comparison operator to transform.
   *
   * @return The transformed comparison operator enum entry.
   */
  public static CmpOperator fromIlm(ComparisonOperator.Equality co)
  {
    CmpOperator ret = null;

    // A null operator throws NullPointerException in the switch. Any constant not listed leaves
    // the result null.
    switch (co) {
      case EQ: ret = CmpOperator.EQUAL; break;
      case NE: ret = CmpOperator.NOT_EQUAL; break;
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param co
   *          The ilm comparison operator to transform.
   *
   * @return The transformed comparison operator enum entry.
   */
  protected static CmpOperator fromIlm(ComparisonOperator.Number co)
  {
    CmpOperator ret = null;

    // A null operator throws NullPointerException in the switch. Any constant not listed leaves
    // the result null.
    switch (co) {
      case EQ: ret = CmpOperator.EQUAL; break;
      case NE: ret = CmpOperator.NOT_EQUAL; break;
      case LT: ret = CmpOperator.LESS_THAN; break;
      case LE: ret = CmpOperator.LESS_THAN_OR_EQUAL; break;
      case GE: ret = CmpOperator.GREATER_THAN_OR_EQUAL; break;
      case GT: ret = CmpOperator.GREATER_THAN; break;
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param co
   *          The ilm comparison operator to transform.
   *
   * @return The transformed comparison operator enum entry.
   */
  protected static CmpOperator fromIlm(ComparisonOperator.String co)
  {
    CmpOperator ret = null;

    switch (co) {
      case EQ: ret = CmpOperator.EQUAL; break;
      case NE: ret = CmpOperator.NOT_EQUAL; break;
      case LIKE: ret = CmpOperator.LIKE; break;
      case UNLIKE: ret = CmpOperator.NOT_LIKE; break;
      case iLIKE: ret = CmpOperator.LIKE_IGNORECASE; break;
      case iUNLIKE: ret = CmpOperator.NOT_LIKE_IGNORECASE; break;

      default:
      {
        String msg = "The operator %1$s of ComparisonOperator.String is not yet supported.";
        msg = String.format(msg, co.name());
        throw new IllegalArgumentException(msg);
      }
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param <T>
   *          The type of the elements of the filters.
   * @param <F>
   *          The class of the filters.
   * @param mFilter
   *          The ilm filter to transform.
   * @param innerFilter
   *          The lambda gets the inner filter and returns its transformed comparison including the values to compare.
   *
   * @return The transformed multiple filter including the values to compare.
   */
  protected static <T extends Serializable, F extends AtomicAttributeFilter<T>> Pair<String, List<Serializable>> fromIlm(MultipleFilter<T, F> mFilter, Function<F, Pair<String, List<Serializable>>> innerFilter)
  {
    Pair<String, List<Serializable>> ret = null;

    if (mFilter != null)
    {
      Collection<F> fs = mFilter.getFiltersAbstract();
      if (fs != null)
      {
        List<String> compOps = new ArrayList<>(fs.size());
        List<Serializable> values = new ArrayList<>(fs.size());

        // Values are collected in the same order as the inner conditions, which keeps each
        // placeholder matched to its value.
        for (F f : fs)
        {
          Pair<String, List<Serializable>> pair = innerFilter.apply(f);
          compOps.add(pair.getFirst());
          values.addAll(pair.getSecond());
        }

        StringBuilder sb = new StringBuilder();
        // An empty filter collection yields an empty condition text, and a null collection yields
        // null.
        if (!compOps.isEmpty())
        {
          // The combined group is wrapped in parentheses so that an OR combination keeps its
          // precedence when it sits inside an outer AND.
          String combiner = mFilter.isConjunction() ? " AND " : " OR ";

          sb.append('(');
          sb.append(StringTools.join(combiner, compOps));
          sb.append(')');
        }

        ret = new Pair<>(sb.toString(), values);
      }
    }

    return ret;
  }

  /**
   * This method formats the condition template with the passed values and checks also if the comparison operator is possible for the passed
   * value. If the value is null, then the comparison operator must be EQUAL or NOT_EQUAL. If the operator is LIKE, NOT_LIKE, LIKE_IGNORECASE
   * or NOT_LIKE_IGNORECASE, then the wildcard characters of the value are converted to SQL wildcards.
   *
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param op
   *          The comparison operator.
   * @param value
   *          The value to compare the column with.
   *
   * @throws IllegalArgumentException
   *           Thrown if the passed comparison operator does not work for the passed value.
   *
   * @return A pair of the formated string template and the passed value.
   */
  protected static Pair<String, Serializable> formatCond(String condTempl, String colName, CmpOperator op, Serializable value)
  {
    // if the value is null, the operator must be CmpOperator.EQUAL or CmpOperator.NOT_EQUAL!
    if (value == null && CmpOperator.EQUAL != op && CmpOperator.NOT_EQUAL != op)
    {
      String msg = "Comparison operator %1$s cannot be applied to a null value. Only %2$s and %3$s are possible.";
      msg = String.format(msg, op.toString(), CmpOperator.EQUAL, CmpOperator.NOT_EQUAL);
      throw new IllegalArgumentException(msg);
    }

    // translate possible wildcard characters
    if (CmpOperator.LIKE == op || CmpOperator.NOT_LIKE == op || CmpOperator.LIKE_IGNORECASE == op || CmpOperator.NOT_LIKE_IGNORECASE == op)
    {
      value = de.bellero.ilm.util.Transformation.convertWildcardsToSql((String) value);
    }

    // The value is never put into the text. The template gets the column name and the operator
    // symbol, and the value travels separately in the pair. Callers must keep values in the same
    // order as the conditions they belong to.
    String opString = String.format(condTempl, colName, op.getSymbol());

    return new Pair<>(opString, value);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param bf
   *          The ilm filter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, BooleanFilter bf)
  {
    Function<ComparisonOperator.Equality, CmpOperator> opTrans = op -> fromIlm(op);

    return fromIlm(condTempl, colName, opTrans, bf);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param insF
   *          The ilm InstantFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, InstantFilter insF)
  {
    Function<ComparisonOperator.Number, CmpOperator> opTrans = op -> fromIlm(op);
    return fromIlm(condTempl, colName, opTrans, insF);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param intF
   *          The ilm IntegerFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, IntegerFilter intF)
  {
    Function<ComparisonOperator.Number, CmpOperator> opTrans = op -> fromIlm(op);
    return fromIlm(condTempl, colName, opTrans, intF);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param lf
   *          The ilm LongFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, LongFilter lf)
  {
    Function<ComparisonOperator.Number, CmpOperator> opTrans = op -> fromIlm(op);
    return fromIlm(condTempl, colName, opTrans, lf);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param sf
   *          The ilm StringFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, StringFilter sf)
  {
    Function<de.bellero.ilm.model.filter.ComparisonOperator.String, CmpOperator> opTrans = op -> fromIlm(op);
    return fromIlm(condTempl, colName, opTrans, sf);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions.
   * @param uf
   *          The ilm UuidFilter to transform.
   *
   * @return The transformed comparison including the values to compare.
   */
  public static Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, UuidFilter uf)
  {
    Function<ComparisonOperator.Equality, CmpOperator> opTrans = op -> fromIlm(op);
    return fromIlm(condTempl, colName, opTrans, uf);
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param <T>
   *          The type of the elements of the filter.
   *
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions. Use #COL_COMP_TEMPL as template.
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param ec
   *          The ilm comparison to transform.
   *
   * @throws NullPointerException
   *           Thrown if {@code ec.operatorAbstract} is null.
   * @throws IllegalArgumentException
   *           Thrown if {@code ec.operatorAbstract} is unknown.
   *
   * @return The transformed comparison including the values to compare.
   */
  protected static <T extends Enum<T>> Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, AtomicAttributeFilter.EnumComparison<T> ec)
  {
    Pair<String, List<Serializable>> ret = null;

    List<? extends Serializable> values = ec.getValuesAbstract();
    ComparisonOperator.Collection collOp = ec.getOperatorAbstract();
    CmpOperator op;
    String combiner;

    // A collection operator becomes one comparison per value. IN becomes EQUAL joined by OR, and
    // NOT_IN becomes NOT_EQUAL joined by AND. For IN with values A and B under COL_COMP_TEMPL the
    // result is "({c:col s} OR {c:col s})" with values [A, B], where s is the symbol of EQUAL. A
    // null operator makes this switch throw NullPointerException.
    switch (collOp) {
      case IN:
      {
        op = CmpOperator.EQUAL;
        combiner = " OR ";
        break;
      }
      case NOT_IN:
      {
        op = CmpOperator.NOT_EQUAL;
        combiner = " AND ";
        break;
      }
      default:
      {
        String msg = "No transformation for enum comparison operator '%s%' defined.";
        throw new IllegalArgumentException(String.format(msg, collOp));
      }
    }

    if (values != null && !values.isEmpty())
    {
      StringBuilder sb = new StringBuilder();
      int len = combiner.length();

      sb.append('(');

      for (Serializable value : values)
      {
        // Both operators used here are EQUAL or NOT_EQUAL, so formatCond accepts null values. Only
        // the condition text is kept, because the values are returned as a whole list below.
        sb.append(formatCond(condTempl, colName, op, value).getFirst());
        sb.append(combiner);
      }

      // remove the trailing combiner
      sb.delete(sb.length() - len, sb.length());
      sb.append(')');

      ret = new Pair<>(sb.toString(), CollectionTools.transformList(values, Function.identity()));
    }

    return ret;
  }

  /**
   * Transformation function to transform from an ilm model object to BelleRo Process Management Suite format.
   *
   * @param <T>
   *          The type of the elements of the filter.
   * @param <O>
   *          The type of the operators.
   * @param <F>
   *          The type of the filter.
   * @param condTempl
   *          The condition expression template to build the final SQL condition expressions. Use #COL_COMP_TEMPL as template.
   * @param colName
   *          The column name from BelleRo Process Management Suite to compare against.
   * @param opTrans
   *          The operator transformer.
   * @param filter
   *          The ilm filter to transform.
   *
   * @throws NullPointerException
   *           Thrown if {@code condTempl} or {@code opTrans} is null.
   *
   * @return The transformed comparison including the values to compare.
   */
  protected static <T extends Serializable & Comparable<T>, O extends Enum<O>, F extends AtomicAttributeFilter<T>> Pair<String, List<Serializable>> fromIlm(String condTempl, String colName, Function<O, CmpOperator> opTrans, F filter)
  {
    Pair<String, List<Serializable>> ret = null;

    // Any other filter kind, including null, returns null, meaning the filter adds no condition.
    if (filter instanceof MultipleFilter)
      ret = fromIlm((MultipleFilter<T, F>) filter, inner -> fromIlm(condTempl, colName, opTrans, inner));
    else if (filter instanceof AtomicAttributeFilter.Comparison)
    {
      AtomicAttributeFilter.Comparison<O, T> sc = (AtomicAttributeFilter.Comparison<O, T>) filter;
      T valueAbstract = sc.getValueAbstract();
      // The filter's own operator type is mapped through opTrans. The String mapping throws
      // IllegalArgumentException for an operator it does not handle.
      CmpOperator co = opTrans.apply(sc.getOperatorAbstract());
      Pair<String, Serializable> pair = formatCond(condTempl, colName, co, valueAbstract);
      // A single comparison carries exactly one value, which matches the one placeholder in its
      // condition.
      ret = new Pair<>(pair.getFirst(), Collections.singletonList(pair.getSecond()));
    }
    return ret;
  }

}
