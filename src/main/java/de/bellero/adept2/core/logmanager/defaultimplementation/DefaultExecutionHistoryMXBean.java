/*
 * Counts execution-history rows whose state-change code matches a chosen set of node or instance
 * changes and whose timestamp falls within each of several look-back windows. The counts are
 * exposed through ExecutionHistoryMXBean. Each count method opens one read-only connection and
 * narrows the requested changes to node or instance codes with a static helper. It then runs one
 * COUNT query per window, binding the cut-off time and the codes. Results line up with the input
 * windows, and -1 marks a window that was not queried, failed or returned no row. SQL errors are
 * logged as warnings and not thrown.
 */
package de.bellero.adept2.core.logmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class DefaultExecutionHistoryMXBean implements ExecutionHistoryMXBean {

	
	
	/**
	 * After formatting, %1$s takes the OR-joined code filter and %2$s is appended to the table
	 * alias. With two codes and an empty suffix this gives "SELECT COUNT(*) FROM ExecutionHistory
	 * eh WHERE timestamp>=? AND (eh.stateChange=? OR eh.stateChange=?)".
	 */
	public static final String INSTANCE_QUERY = String.format("SELECT COUNT(*) FROM %s eh%%2$s WHERE %s>=? AND (%%1$s)", "ExecutionHistory", "timestamp");
	/**
	 * One placeholder per code. It is repeated codes.size() times with " OR " to build the filter.
	 */
	public static final String STATE_CHANGE_EQUALITY = String.format("eh.%s=?", "stateChange");
	
	
	
	/**
	 * Supplies the read-only connection that each count call opens once and shares across all its
	 * windows.
	 */
	protected final JDBCDataSource	ds;
	/**
	 * Logger specific to this class, taken from the log service. It is also passed to each quiet
	 * resource wrapper.
	 */
	protected final Logger				logger;
	
	
	
	public DefaultExecutionHistoryMXBean(JDBCDataSource ds, LogService logService) {
		this.ds = ds;
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
	}
	
	
	
	/**
	 * Returns one count per entry of timespans, each entry given in seconds. For example,
	 * timespans {60, 0} yields {node changes in the last minute, -1}. No or empty stateChanges
	 * means all fourteen node changes. Changes that are not node changes are dropped, and if none
	 * remain, every entry is -1.
	 */
	@Override
	@SneakyThrows
	public long[] getCountNodeStateChange(long[] timespans, StateChange... stateChanges) {
		ArgChecks.notNull(timespans, "timespans");
		
		// Initialise return array
		long[] ret = new long[timespans.length];
		// Each entry is pre-filled with -1, so the marker survives when no connection is obtained
		// and the loop never runs.
		for (int i=0;ret.length>i;i++) {
			ret[i] = -1;
		}
		
		try(IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(this.logger, this.ds.getConnection(true))) {
			ExtendedConnection con = qCon.getWrapped();
			
			// Computed once for all windows. An empty set sends every window to the -1 branch.
			Collection<Byte> codes = getNodeCodes(stateChanges);
			
			// Loop through timespans
			for (int i=0;ret.length>i;i++) {
				// Windows of zero or fewer seconds are not queried.
				if (0L<timespans[i] && codes.size()>0) {
					
					StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
					
					sb.append("ExecutionHistory").append(" eh WHERE eh.").append("timestamp").append(">=?");
					
					if (codes.size()>0) {
						sb.append(" AND (");
						
						sb.append(StringTools.repeat(STATE_CHANGE_EQUALITY, " OR ", codes.size()));
						
						sb.append(')');
					}
					
					try(IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(this.logger, con.prepareStatement(sb.toString()))) {
						PreparedStatement pstmt = qps.getWrapped();
						
						// Add timespan
						Timestamp since = new Timestamp(System.currentTimeMillis()-timespans[i]*1000L);
						
						// The cut-off is now minus the window in milliseconds, bound in UTC as the
						// single timestamp placeholder. For example, a 3600-second window at time
						// T ms binds T-3600000.
						pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
						
						// Add node states
						int pos = 2;
						for(Byte code : codes) {
							// Codes fill placeholders 2 onward. There is one placeholder per code,
							// so each one is bound, and their order does not matter under OR.
							pstmt.setByte(pos++, code.byteValue());
						}
						
						try(IoTools.Quiet<ResultSet> qrs = IoTools.quiet(this.logger, pstmt.executeQuery())) {
							ResultSet rs = qrs.getWrapped();
							if (rs.next()) {
								// COUNT(*) gives one row, whose int value is widened to long.
								ret[i] = rs.getInt(1);
							} else {
								// No row keeps -1 and logs the full SQL text for diagnosis.
								ret[i] = -1L;
								
								String msg = "Counting nodes in specific states in the last %,d, seconds did not return a result. There may be a problem with the query '%s'.";
								
								msg = String.format(msg, timespans[i], sb.toString());
								
								this.logger.warning(msg);
							}
						}
					} catch(SQLException sqle) {
						// A failure for one window is logged and leaves its -1, and the loop moves
						// on to the next window.
						String msg = "Problems determining the amount of nodes in specific node states in the last %,d seconds. Ignoring request for this timespan.";
						this.logger.log(Level.WARNING, String.format(msg, timespans[i]), sqle);
					}
				} else {
					ret[i] = -1L;
				}
			}
		} catch (SQLException sqle) {
			// Reached when the read-only connection cannot be obtained, in which case the array is
			// returned with every entry at -1.
			String msg = "Could not retrieve read-only connection to database for counting nodes in specific"
					+ "states.";
			this.logger.log(Level.WARNING, msg, sqle);
		}
		
		return ret;
	}

	/**
	 * Follows the same flow as the node count. The difference is that it is filtered to the six
	 * instance changes and its SQL comes from INSTANCE_QUERY.
	 */
	@Override
	@SneakyThrows
	public long[] getCountInstanceExecutionStatusChange(long[] timespans, StateChange... stateChanges) {
		ArgChecks.notNull(timespans, "timespans");
		
		// Initialise return array
		long[] ret = new long[timespans.length];
		for (int i=0;ret.length>i;i++) {
			ret[i] = -1L;
		}
		
		try(IoTools.Quiet<ExtendedConnection> qCon = IoTools.quiet(this.logger, this.ds.getConnection(true))){
			ExtendedConnection con = qCon.getWrapped();
			
			Collection<Byte> codes = getInstanceCodes(stateChanges);
			
			// Loop through timespans
			for (int i=0;ret.length>i;i++) {
				if (0L<timespans[i] && codes.size()>0) {
					String statesEqual = StringTools.repeat(STATE_CHANGE_EQUALITY, " OR ", codes.size());
					
					// The empty second argument leaves the table alias as plain eh.
					String sql = String.format(INSTANCE_QUERY, statesEqual, "");
					
					try(IoTools.Quiet<PreparedStatement> qps = IoTools.quiet(this.logger, con.prepareStatement(sql))) {
						PreparedStatement pstmt = qps.getWrapped();
						
						// Add timespan
						Timestamp since = new Timestamp(System.currentTimeMillis()-timespans[i]*1000L);
						
						pstmt.setTimestamp(1, since, JDBCTools.createUTCCalendar());
						
						// Add instance states
						int pos = 2;
						for(Byte code : codes) {
							pstmt.setByte(pos++, code.byteValue());
						}
						
						try(IoTools.Quiet<ResultSet> qrs = IoTools.quiet(this.logger, pstmt.executeQuery())) {
							ResultSet rs = qrs.getWrapped();
							if (rs.next()) {
								ret[i] = rs.getInt(1);
							} else {
								ret[i] = -1L;
								
								String msg = "Counting instances in specific instance execution statuses in the last %,d, seconds did not return a result. There may be a problem with the query '%s'.";
								
								msg = String.format(msg, timespans[i], sql);
								
								this.logger.warning(msg);
							}
						}
					} catch(SQLException sqle) {
						String msg = "Problems determining the amount of instances for specific instance execution statuses in the last %,d seconds. Ignoring request for this timespan.";
						this.logger.log(Level.WARNING, String.format(msg, timespans[i]), sqle);
					}
				} else {
					ret[i] = -1L;
				}
			}
		} catch (SQLException sqle) {
			String msg = "Could not retrieve read-only connection to database for counting instance execution "
					+ "status changes.";
			this.logger.log(Level.WARNING, msg, sqle);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Maps the requested changes to their byte codes and keeps only node changes. Null or empty
	 * input selects all fourteen. The HashSet removes duplicates, so passing NODE_STARTED twice
	 * gives one code and one query placeholder. The initial capacity of 14 matches the number of
	 * node changes and is not a limit.
	 */
	public static Collection<Byte> getNodeCodes(StateChange... stateChanges) {
		Collection<Byte> ret = new HashSet<Byte>(14);
		
		if (null==stateChanges || stateChanges.length==0) {
			ret.add(StateChange.NODE_ACTIVATED.getCode());
			ret.add(StateChange.NODE_SELECTED.getCode());
			ret.add(StateChange.NODE_DESELECTED.getCode());
			ret.add(StateChange.NODE_STARTED.getCode());
			ret.add(StateChange.NODE_SUSPENDED.getCode());
			ret.add(StateChange.NODE_RESUMED.getCode());
			ret.add(StateChange.NODE_RESET_HARD.getCode());
			ret.add(StateChange.NODE_RESET_SOFT.getCode());
			ret.add(StateChange.NODE_RESET_TO.getCode());
			ret.add(StateChange.NODE_SKIPPED.getCode());
			ret.add(StateChange.NODE_FINISHED.getCode());
			ret.add(StateChange.NODE_FAILED.getCode());
			ret.add(StateChange.NODE_SUPPRESSED.getCode());
			ret.add(StateChange.NODE_PROMOTED.getCode());
		} else {
			for(StateChange stateChange : stateChanges) {
				if (StateChange.NODE_ACTIVATED==stateChange
						|| StateChange.NODE_SELECTED==stateChange
						|| StateChange.NODE_DESELECTED==stateChange
						|| StateChange.NODE_STARTED==stateChange
						|| StateChange.NODE_SUSPENDED==stateChange
						|| StateChange.NODE_RESUMED==stateChange
						|| StateChange.NODE_RESET_HARD==stateChange
						|| StateChange.NODE_RESET_SOFT==stateChange
						|| StateChange.NODE_RESET_TO==stateChange
						|| StateChange.NODE_SKIPPED==stateChange
						|| StateChange.NODE_FINISHED==stateChange
						|| StateChange.NODE_FAILED==stateChange
						|| StateChange.NODE_SUPPRESSED==stateChange
						|| StateChange.NODE_PROMOTED==stateChange) {
					ret.add(stateChange.getCode());
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Works like getNodeCodes but for the six instance changes. Null or empty input selects all
	 * six, and node changes are dropped.
	 */
	public static Collection<Byte> getInstanceCodes(StateChange... stateChanges) {
		Collection<Byte> ret = new HashSet<Byte>(6);
		
		if (null==stateChanges || stateChanges.length==0) {
			ret.add(StateChange.INSTANCE_STARTED.getCode());
			ret.add(StateChange.INSTANCE_SUSPENDED.getCode());
			ret.add(StateChange.INSTANCE_RESUMED.getCode());
			ret.add(StateChange.INSTANCE_FINISHED.getCode());
			ret.add(StateChange.INSTANCE_FAILED.getCode());
			ret.add(StateChange.INSTANCE_CHANGED.getCode());
		} else {
			for(StateChange stateChange : stateChanges) {
				if (StateChange.INSTANCE_STARTED==stateChange
						|| StateChange.INSTANCE_SUSPENDED==stateChange
						|| StateChange.INSTANCE_RESUMED==stateChange
						|| StateChange.INSTANCE_FINISHED==stateChange
						|| StateChange.INSTANCE_FAILED==stateChange
						|| StateChange.INSTANCE_CHANGED==stateChange) {
					ret.add(stateChange.getCode());
				}
			}
		}
		
		return ret;
	}
	
}
