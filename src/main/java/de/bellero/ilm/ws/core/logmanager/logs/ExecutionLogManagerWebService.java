/*
 * Exposes the execution and work history of a LogManager as web service operations. Each query
 * converts the ILM session token to the core session type, reads entries from the service's
 * ExecutionHistory, and wraps the resulting list in a MemoryBasedCopyingRemoteIterator. That
 * iterator is then passed, with the caller's count, to one of three iterator web services whose
 * init result becomes the response. The alive times and the default entry limit are read once in
 * the constructor and shared by every query. Core DataSourceExceptions caught by a query are
 * rethrown as this layer's DataSourceException.
 */
package de.bellero.ilm.ws.core.logmanager.logs;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.logmanagement.Column;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.logmanager.logs.ErrorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecutionHistoryFilter;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

import org.apache.commons.configuration2.Configuration;

public class ExecutionLogManagerWebService extends AbstractRootResourceWebService<LogManager> {

  /**
   * Key for the alive time given to every new remote iterator; the constructor reads it with
   * getLong without a default, so the key must be present in pmConf.
   */
  final public static String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";
  final protected long REM_IT_INIT_ALIVE_TIME;

  /**
   * Key for how far an iterator's life is extended; when absent, the extension equals the initial
   * alive time.
   */
  final public static String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";
  final protected long REM_IT_ALIVE_TIME_EXTENSION;

  /**
   * Key read from lmConf for the entry limit used whenever a caller passes no maxEntries; without
   * lmConf the limit is 100.
   */
  final public static String CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT = "ExecutionLogMaxEntriesDefault";
  final protected int EXEC_LOG_MAX_ENTRIES;

  /**
   * One iterator service per element type: execution history entries, work history entries and raw
   * error log entries; each is built with this instance and later stopped by shutdown.
   */
  final protected ExecHistEntryRemoteIteratorWebService eheriws;
  final protected WorkHistEntryRemoteIteratorWebService wheriws;
  final protected ErrorDataRemoteIteratorWebService edriws;

  /**
   * Passes a null lmConf, so EXEC_LOG_MAX_ENTRIES falls back to 100.
   */
  @Deprecated(since = "15.4.0", forRemoval = true)
  public ExecutionLogManagerWebService(LogManager service, ServiceMetaData smd, Configuration pmConf) throws ServiceNotKnownException {
    this(service, smd, pmConf, null);
  }

  public ExecutionLogManagerWebService(LogManager service, ServiceMetaData smd, Configuration pmConf, Configuration lmConf) throws ServiceNotKnownException {
    super(service, smd);

    REM_IT_INIT_ALIVE_TIME = pmConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
    REM_IT_ALIVE_TIME_EXTENSION = pmConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
    // The null check lets the deprecated constructor work without a log manager configuration;
    // when lmConf is given, the key must be set there.
    EXEC_LOG_MAX_ENTRIES = (null != lmConf) ? lmConf.getInt(CONF_EXEC_LOG_MAX_ENTRIES_DEFAULT) : 100;

    // The iterator services are created after the configuration fields are set, and each receives
    // this fully configured instance.
    this.eheriws = new ExecHistEntryRemoteIteratorWebService(this);
    this.wheriws = new WorkHistEntryRemoteIteratorWebService(this);
    this.edriws = new ErrorDataRemoteIteratorWebService(this);
  }

  @Override
  public void shutdown() {
    // The base service is shut down first, then the three iterator services in the order they were
    // created.
    super.shutdown();
    this.eheriws.shutdown();
    this.wheriws.shutdown();
    this.edriws.shutdown();
  }

  public ExecHistEntryRemoteIteratorWebService getExecutionHistoryRemoteIteratorWebService() {
    return this.eheriws;
  }

  public WorkHistEntryRemoteIteratorWebService getWorkHistoryRemoteIteratorWebService() {
    return this.wheriws;
  }

  public ErrorDataRemoteIteratorWebService getErrorDataRemoteIteratorWebService() {
    return this.edriws;
  }

  /**
   * Returns the history of one instance log, paged from a start entry id in the chosen direction
   * and capped at max entries.
   */
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readInstanceHistory(@NotNull @Valid SessionToken session, @NotNull UUID instLogId, @PositiveOrZero Integer maxEntries, @Default("false") Boolean sortAscending,
      @Default("false") Boolean newerEntries, @PositiveOrZero @Default("9223372036854775807") Long startEntryId, List<String> preferredLocales, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    // Missing flags are resolved here rather than by the annotations alone. With everything null:
    // sortAsc=false, newerEntr=false, start=Long.MAX_VALUE, max=EXEC_LOG_MAX_ENTRIES, so reading
    // begins at the newest possible id and goes older. With only sortAscending=true: newerEntr
    // becomes true and start 0.
    boolean sortAsc = (null == sortAscending) ? false : sortAscending.booleanValue();
    boolean newerEntr = (null == newerEntries) ? sortAsc : newerEntries.booleanValue();
    long start = (null == startEntryId) ? (newerEntr) ? 0 : Long.MAX_VALUE : startEntryId.longValue();
    int max = (null == maxEntries) ? EXEC_LOG_MAX_ENTRIES : maxEntries.intValue();

    ExecutionHistory eh = getService().getExecutionHistory();

    // A null list gives a null array; otherwise each string is turned into a Locale with
    // Locale.forLanguageTag, keeping the list order.
    Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));

    try {
      List<ExecutionHistoryEntry> list = eh.readInstanceHistory(Transformation.fromIlm(getSessionFactory(), session), instLogId, start, newerEntr, max, sortAsc, locArr);

      // The whole result list is held in memory; the two alive times control how long the iterator
      // stays available between client calls.
      RemoteIterator<List<ExecutionHistoryEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
      // The iterator and the requested count go to the execution history iterator service, whose
      // init result is returned to the caller.
      return eheriws.init(remIt, count);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Same flow as readInstanceHistory, but the entries are selected by a filter condition instead
   * of by one instance log id.
   */
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readHistory(@NotNull @Valid SessionToken session, @NotNull @Valid ExecutionHistoryFilter ehFilter, @PositiveOrZero Integer maxEntries,
      @Default("false") Boolean sortAscending, @Default("false") Boolean newerEntries, @PositiveOrZero @Default("9223372036854775807") Long startEntryId, List<String> preferredLocales,
      @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    boolean sortAsc = (null == sortAscending) ? false : sortAscending.booleanValue();
    boolean newerEntr = (null == newerEntries) ? sortAsc : newerEntries.booleanValue();
    long start = (null == startEntryId) ? (newerEntr) ? 0 : Long.MAX_VALUE : startEntryId.longValue();
    int max = (null == maxEntries) ? EXEC_LOG_MAX_ENTRIES : maxEntries.intValue();

    // The session is transformed once because it is used both to format the condition and to read
    // the history.
    de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
    ExecutionHistory eh = getService().getExecutionHistory();

    Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));

    // The filter is split into a condition string (first) and its parameter values (second). The
    // values are copied into an array because formatCondition takes them as an array.
    Pair<String, List<Serializable>> filter = de.bellero.ilm.core.logmanager.logs.Transformation.fromIlm(ehFilter);
    List<Serializable> valueList = filter.getSecond();
    Serializable[] valueArr = valueList.toArray(new Serializable[valueList.size()]);

    try {
      // The condition must be formatted with the session before readHistory, which takes only the
      // formatted string.
      String formatCondition = eh.formatCondition(jSession, filter.getFirst(), valueArr);
      List<ExecutionHistoryEntry> list = eh.readHistory(jSession, formatCondition, start, newerEntr, max, sortAsc, locArr);

      RemoteIterator<List<ExecutionHistoryEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
      return eheriws.init(remIt, count);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Counts the entries of one instance log without building an iterator.
   */
  @NotNull
  public Long countInstanceHistoryEntries(@NotNull @Valid SessionToken session, @NotNull UUID instLogId) throws ParameterException, DataSourceException {

    ExecutionHistory eh = getService().getExecutionHistory();

    try {
      return eh.countInstanceHistoryEntries(Transformation.fromIlm(getSessionFactory(), session), instLogId);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Returns the log entries of the steps before one node iteration of an instance, as an iterator
   * over execution history entries.
   */
  @Valid
  public ExecHistEntryInitialRemoteIteratorData readPreviousSteps(@NotNull @Valid SessionToken session, @NotNull UUID instLogId, @NotNull Integer nodeId, @NotNull Integer nodeIteration,
      @Positive Integer count) throws ParameterException, DataSourceException, DataConsistencyException {

    ExecutionHistory eh = getService().getExecutionHistory();

    try {
      LogEntrySet les = eh.readPreviousSteps(Transformation.fromIlm(getSessionFactory(), session), instLogId, nodeId, nodeIteration);
      List<ExecutionHistoryEntry> list = new ArrayList<>();

      // Each LogEntry is converted to an ExecutionHistoryEntry. An entry whose execution manager
      // URIs fail to parse is dropped, so the list may hold fewer entries than the set.
      Iterator<LogEntry> it = les.iterator();
      while (it.hasNext()) {
        LogEntry entry = it.next();
        try {
          list.add(new ExecutionHistoryEntry(entry));
        }
        catch (URISyntaxException urise) {
          // The message is built only when WARNING is loggable. It names the raw URI string and
          // the entry's id column value, and the exception is attached to the log record.
          if (getLogger().isLoggable(Level.WARNING)) {
            String msg = "Failed to convert the execution manager URIs '%s' of log entry '%s'. Ignoring this log entry and continuing with other log entries.";
            msg = String.format(msg, entry.getString("executionManagerURIs"), Long.valueOf(entry.getLong(Column.ID_COLUMN.getName())));
            getLogger().log(Level.WARNING, msg, urise);
          }
        }
      }

      RemoteIterator<List<ExecutionHistoryEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
      return eheriws.init(remIt, count);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Reads the steps an agent completed between two timestamps. There are no direction or start id
   * parameters; ordering and the limit work as in the other reads.
   */
  @Valid
  public WorkHistEntryInitialRemoteIteratorData readCompletedStepsTime(@NotNull @Valid SessionToken session, @NotNull Long agentId,
      List<Long> orgPosIds, @NotNull Long fromTimestamp, @NotNull Long toTimestamp,
      @PositiveOrZero Integer maxEntries, @Default("false") Boolean sortAscending, List<String> preferredLocales, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    // A null maxEntries falls back to the configured limit, and a null sortAscending means
    // descending.
    int max = (null == maxEntries) ? EXEC_LOG_MAX_ENTRIES : maxEntries.intValue();
    boolean sortAsc = (null == sortAscending) ? false : sortAscending.booleanValue();

    ExecutionHistory eh = getService().getExecutionHistory();

    Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));

    // This overload takes the time range. Any DataSourceException it raises is not wrapped here,
    // unlike in the execution history reads.
    List<WorkHistoryEntry> list = eh.readCompletedSteps(Transformation.fromIlm(getSessionFactory(), session), agentId.longValue(), orgPosIds,
        fromTimestamp.longValue(), toTimestamp.longValue(), max, sortAsc, locArr);

    RemoteIterator<List<WorkHistoryEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    return wheriws.init(remIt, count);
  }

  /**
   * Reads an agent's completed steps paged by entry id instead of by time.
   */
  @Valid
  public WorkHistEntryInitialRemoteIteratorData readCompletedStepsEntries(@NotNull @Valid SessionToken session, @NotNull Long agentId, List<Long> orgPosIds,
      @PositiveOrZero Integer maxEntries, @Default("false") Boolean sortAscending, @Default("false") Boolean newerEntries,
      @PositiveOrZero @Default("9223372036854775807") Long startEntryId, List<String> preferredLocales, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    // Same defaults as readInstanceHistory: newerEntries follows sortAscending when absent, and
    // start is 0 for newer entries and Long.MAX_VALUE for older ones.
    boolean sortAsc = (null == sortAscending) ? false : sortAscending.booleanValue();
    boolean newerEntr = (null == newerEntries) ? sortAsc : newerEntries.booleanValue();
    long start = (null == startEntryId) ? (newerEntr) ? 0 : Long.MAX_VALUE : startEntryId.longValue();
    int max = (null == maxEntries) ? EXEC_LOG_MAX_ENTRIES : maxEntries.intValue();

    ExecutionHistory eh = getService().getExecutionHistory();

    Locale[] locArr = ObjectTools.transformNullSafe(preferredLocales, l -> ArrayTools.transformToArray(l, Locale::forLanguageTag, Locale.class));

    // This overload takes the start id and direction instead of a time range.
    List<WorkHistoryEntry> list = eh.readCompletedSteps(Transformation.fromIlm(getSessionFactory(), session), agentId.longValue(), orgPosIds,
        start, newerEntr, max, sortAsc, locArr);

    RemoteIterator<List<WorkHistoryEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    return wheriws.init(remIt, count);
  }

  /**
   * Returns the error data of one instance log, or null when the history yields no entry.
   */
  @Valid
  public ErrorData readInstanceErrorInformation(@NotNull @Valid SessionToken session, @NotNull UUID instLogId) throws ParameterException, DataSourceException {

    ExecutionHistory eh = getService().getExecutionHistory();

    try {
      LogEntry le = eh.readInstanceErrorInformation(Transformation.fromIlm(getSessionFactory(), session), instLogId);
      // A null LogEntry yields null without calling flatErrDataToIlm; otherwise the entry is
      // flattened into ErrorData.
      return ObjectTools.transformNullSafe(le, de.bellero.ilm.core.logmanager.logs.Transformation::flatErrDataToIlm);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }

  /**
   * Returns every error entry recorded for one node iteration, served through the error data
   * iterator service.
   */
  @Valid
  public ErrorDataInitialRemoteIteratorData readNodeErrorInformation(@NotNull @Valid SessionToken session, @NotNull UUID instLogId, @NotNull Integer nodeId, @NotNull Integer nodeIteration, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    ExecutionHistory eh = getService().getExecutionHistory();

    try {
      LogEntrySet les = eh.readAllNodeErrorInformation(Transformation.fromIlm(getSessionFactory(), session), instLogId, nodeId, nodeIteration);
      // The entries are copied unchanged into a list because the remote iterator is built from a
      // List.
      List<LogEntry> list = new ArrayList<>();

      Iterator<LogEntry> it = les.iterator();
      while (it.hasNext()) {
        LogEntry entry = it.next();
        list.add(entry);
      }

      // Unlike the other iterators, this one carries raw LogEntry objects with no conversion.
      RemoteIterator<List<LogEntry>> remIt = new MemoryBasedCopyingRemoteIterator<>(list, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
      return edriws.init(remIt, count);
    }
    catch (de.bellero.adept2.util.DataSourceException dse) {
      throw new DataSourceException(dse);
    }
  }
}
