/*
 * Counts node instances and process instances for a monitoring bean by building parameterised SQL
 * COUNT queries over the instance storage's tables and running them through the storage's
 * transaction manager. Each counting method appends join clauses, then filter clauses whose '?'
 * placeholders are collected in the same order in a parameter list. It trims dangling ' OR ', '
 * AND ' or ' WHERE ' connectors by character counts, binds the list by position and reads the
 * single count column. The static appendWhereForNodeType supplies the node-type filter. Both
 * counters log a warning and return -1 when the query yields no row or an SQLException is caught,
 * instead of throwing.
 */
package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.processmanager.ProcessManagerMXBean;
import de.bellero.adept2.core.processmanager.sqlprocessmanager.SQLProcessManager;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.util.ArrayTools;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Management and monitoring bean of the SQL process manager which counts nodes
 * and instances directly in the instance storage.
 */
public class SqlPmMXBean extends AbstractSubService<SQLProcessManager> implements ProcessManagerMXBean
{
   
   /**
    * Source of the transaction manager that runs every query and of the sqlConstants object naming
    * the process, activity and subprocess tables; assigned once in the constructor.
    */
   protected final SQLInstanceStorage sis;
   
   /**
    * @param pm the process manager this bean belongs to
    * @param sis the instance storage used for the queries
    */
   public SqlPmMXBean(SQLProcessManager pm, SQLInstanceStorage sis)
   {
      super(pm);
      this.sis = sis;
   }
   
   /**
    * @return the transaction manager of the instance storage
    */
   public ThreadTxManager getStorageTxManager()
   {
      // Exposes the same manager the counting methods start, finish and close their transactions
      // on.
      return this.sis.txMgr;
   }
   
   /**
    * Counts node instance rows matching the requested node states and the node-type bit mask. Node
    * data is joined to its instance, the instance's status row and the executable process row.
    * Activity and subprocess rows are left-joined so the type filter can test them without
    * dropping nodes that lack either. With null or empty states, both optional blocks below apply
    * on their own. Returns -1 if no row comes back or an SQLException is caught.
    */
   @Override
   public long getCountNodeState(int nodeType, NodeState... states)
   {
      this.service.logMethodEntry("SqlPmMXBean.getCountNodeState()", null, "method entry");
      try
      {
         // prepare query
         long ret = -1;
         // Bind values in placeholder order; binding is positional, so the order of adds must
         // match the order of the '?' marks in the SQL.
         List<Object> params = new ArrayList<>();
         StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
         sb.append(SQLConstants.TABLE_NODE_INSTANCE_DATA).append(" nid JOIN ");
         sb.append(SQLConstants.TABLE_INSTANCE).append(" i ON nid.");
         sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[0]).append("=i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[0]).append(" AND nid.");
         sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[1]).append("=i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[1]);
         sb.append(" JOIN ").append(SQLConstants.TABLE_INSTANCE_STATUS).append(" status ON i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[2]).append("=status.");
         sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[0]).append(" AND i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[3]).append("=status.");
         sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[1]);
         sb.append(" JOIN ").append(this.sis.sqlConstants.TABLE_EBP).append(" ebp ON i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[18]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append(" AND i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[19]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append(" AND nid.");
         sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[2]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[0]);
         sb.append(" LEFT OUTER JOIN ").append(this.sis.sqlConstants.TABLE_ACTIVITY).append(" act ON ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=act.");
         sb.append(SQLConstants.COL_ACTIVITY_ALL[1]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=act.");
         sb.append(SQLConstants.COL_ACTIVITY_ALL[2]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=act.");
         sb.append(SQLConstants.COL_ACTIVITY_ALL[0]);
         sb.append(" LEFT OUTER JOIN ").append(this.sis.sqlConstants.TABLE_SUBPROCESS).append(" sp ON ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[1]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[2]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[0]);
         sb.append(" WHERE (");
         boolean prevCond = false;
         // - add requested node states of running instances
         if (states != null && states.length > 0)
         {
            // Nodes of an instance whose status equals IE_RUNNING and whose state is one of those
            // requested. Each state writes 'nid.col=? OR ', and the last four characters are then
            // replaced by the closing parentheses. Example: two states give (status.c=? AND
            // (nid.s=? OR nid.s=?)) with three params.
            sb.append("(status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[5]).append("=? AND (");
            params.add(InstanceExecutionStatus.IE_RUNNING.getCode());

            for (NodeState state : states)
            {
               sb.append("nid.").append(SQLConstants.COL_NODEINSTANCEDATA_ALL[5]).append("=? OR ");
               params.add(state.getCode());
            }
            sb.delete(sb.length() - 4, sb.length()).append("))");
            prevCond = true;
         }
         // - add running node or running process state
         if (states == null || states.length <= 0 || ArrayTools.contains(states, NodeState.NS_RUNNING))
         {
            // After the state block this is just another OR alternative. Otherwise nothing
            // precedes it, so the clause opens with an IE_RUNNING status test that matches every
            // node of such an instance; setting prevCond keeps the enquired block from adding that
            // test again.
            if(prevCond)
            {
               sb.append(" OR ");
            }
            else
            {
               sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[5]).append("=? OR ");
               params.add(InstanceExecutionStatus.IE_RUNNING.getCode());
               prevCond = true;
            }
            
            // Also matches NS_RUNNING nodes of instances whose status is IE_SOFTLY_SUSPENDED or
            // IE_SOFTLY_ABORTED. The three params are added between appends, but still in the
            // order of their three '?' marks.
            sb.append("((status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[5]).append("=? OR status.");
            params.add(InstanceExecutionStatus.IE_SOFTLY_SUSPENDED.getCode());
            sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[5]).append("=?) AND nid.");
            sb.append(SQLConstants.COL_NODEINSTANCEDATA_ALL[5]);
            params.add(InstanceExecutionStatus.IE_SOFTLY_ABORTED.getCode());
            sb.append("=?)");
            params.add(NodeState.NS_RUNNING.getCode());
         }
         // - add enquired state
         if (states == null || states.length <= 0 || ArrayTools.contains(states, NodeState.NS_ENQUIRED))
         {
            // Same joining rule as the running block: OR after an earlier block, else open with
            // the IE_RUNNING status test.
            if(prevCond) 
            {
               sb.append(" OR ");
            }
            else
            {
               sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[5]).append("=? OR ");
               params.add(InstanceExecutionStatus.IE_RUNNING.getCode()); 
               prevCond = true;
            }
            // Enquired nodes match whatever their instance's status is.
            sb.append("(nid.").append(SQLConstants.COL_NODEINSTANCEDATA_ALL[5]).append("=?)");
            params.add(NodeState.NS_ENQUIRED.getCode());
         }
         // Closes the parenthesis opened after WHERE, so the node-type clause is ANDed with the
         // whole state disjunction. Example with null states: WHERE (status.c=? OR ((status.c=? OR
         // status.c=?) AND nid.s=?) OR (nid.s=?)), params IE_RUNNING, IE_SOFTLY_SUSPENDED,
         // IE_SOFTLY_ABORTED, NS_RUNNING, NS_ENQUIRED.
         sb.append(')');
         // - add clause for node type
         Integer extraChars = appendWhereForNodeType(sb, nodeType, params);
         // The helper returns null when it writes nothing and 0 after a complete clause, so either
         // way nothing is deleted here.
         int trailingChars = extraChars == null ? 0 : extraChars.intValue();
         sb.delete(sb.length() - trailingChars, sb.length());
         
         
         // execute query
         try
         {
            // It lies inside the outer try, so an SQLException it throws is caught and logged like
            // a query failure.
            ExtendedConnection conn = this.sis.txMgr.startTransaction(true);
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try
            {
               pstmt = conn.prepareStatement(sb.toString());
               int pos = 1;
               // Positions start at 1. Only Integer and Boolean values are bound; any other object
               // is skipped without advancing pos, which would shift later values against their
               // placeholders.
               for (Object param : params)
               {
                  if (param instanceof Integer)
                  {
                     pstmt.setInt(pos++, (int)param);
                  }
                  else if (param instanceof Boolean)
                  {
                     pstmt.setBoolean(pos++, (boolean)param);
                  }
               }
               rs = pstmt.executeQuery();
               // COUNT(*) gives one row; if none arrives, ret stays -1 and the query text is
               // logged.
               if (rs.next())
               {
                  ret = rs.getLong(1);
               } 
               else
               {
                  String msg = "Counting nodes in states with query '%s' did not return a result. There may be a problem with the query.";
                  msg = String.format(msg, sb.toString());
                  this.logger.warning(msg);
               }
               // Reached only without an exception; the finally below closes in every case, with
               // rs or pstmt still null if preparing or executing failed.
               this.sis.txMgr.finishTransaction(rs, pstmt);
            } 
            finally
            {
               this.sis.txMgr.closeTransaction(rs, pstmt);
            }
         } 
         catch (SQLException sqle)
         {
            // Logged with the query text and not rethrown, so the method returns -1.
            String msg = "Counting nodes in states with query '%s' failed with an SQL exception.";
            msg = String.format(msg, sb.toString());
            this.logger.log(Level.WARNING, msg, sqle);
         }
         return ret;
      } 
      finally
      {
         // Pairs with the entry log so the exit is logged on every return path.
         this.service.logMethodExit("method exit");
      }
   }
   
   /**
    * Helper method to append where clause string for nodes of this type.
    * @param sql	StringBuilder with the query to optionally build upon
    * @param nodeType	bit mask of the node types for which nodes are counted
    * @param params	list collecting the parameters of the query
    * @return	number of superfluous trailing characters to be removed from the query or null in case no clause has been appended
    */
   public static Integer appendWhereForNodeType(StringBuilder sql, int nodeType, List<Object> params)
   {
      // Null tells the caller no clause was written; a completed clause returns 0.
      Integer trailingChars = null;
      // no restriction if no bit or all bits of the node type are set
      if(nodeType > 0 && 63 != (63 & nodeType))
      {
         // Each set bit from 1 to 32 adds one alternative joined by OR, and the group is ANDed
         // after the caller's closing parenthesis. SQL binds AND tighter than OR, so each
         // alternative's conjunction stays intact without its own parentheses. A nodeType of zero,
         // a negative one, or one with all six low bits set, such as 63 or 127, writes nothing.
         sql.append(" AND (");
         // Six is the length of ' AND ('; each alternative below resets it to 4, the length of its
         // trailing ' OR '.
         trailingChars = 6;
         
         // Bits 2 and 1 test the same process column against 1 and differ only in the activity
         // flag, true for bit 2 and false for bit 1. Example: nodeType 3 writes ' AND (ebp.c=? AND
         // act.f=? OR ebp.c=? AND act.f=?)' with params 1, true, 1, false.
         if((2 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND act.");
            params.add(1);
            sql.append(SQLConstants.COL_ACTIVITY_ALL[13]).append("=? OR ");
            params.add(true);
            trailingChars = 4;
         }
         
         if((1 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND act.");
            params.add(1);
            sql.append(SQLConstants.COL_ACTIVITY_ALL[13]).append("=? OR ");
            params.add(false);
            trailingChars = 4;
         }

         // Bits 4 and 16 require the subprocess column to equal 3, and bits 8 and 32 accept 1 or 2
         // there; within each pair the subprocess boolean is false for the lower bit and true for
         // the higher.
         if((4 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
            sql.append("=? AND sp.");
            params.add(3);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
            params.add(false);
            trailingChars = 4;
         }

         if((8 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND (sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
            sql.append("=? OR sp.");
            params.add(1);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=?) AND sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
            params.add(false);
            trailingChars = 4;
         }

         if((16 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
            sql.append("=? AND sp.");
            params.add(3);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
            params.add(true);
            trailingChars = 4;
         }

         if((32 & nodeType) != 0)
         {
            sql.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
            sql.append("=? AND (sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
            sql.append("=? OR sp.");
            params.add(1);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=?) AND sp.");
            params.add(2);
            sql.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
            params.add(true);
            trailingChars = 4;
         }
         // Cuts the last connector and closes the group. Example: nodeType 4 leaves ' AND (ebp.c=?
         // AND sp.t=? AND sp.b=?)' with params 2, 3, false.
         sql.delete(sql.length() - trailingChars, sql.length());
         sql.append(')');
         // the clause is complete, nothing left to remove
         trailingChars = 0;
      }
      return trailingChars;
   }
   
   /**
    * Counts process instances whose status is any of the given ones and whose type matches the
    * instType bit mask. The instance is joined to its status row. It is then left-joined to its
    * parent reference, the parent instance, the parent's executable process row and that row's
    * subprocess entry, so an instance without a parent stays in the result with null parent
    * columns. The type filter therefore inspects how the parent embeds the instance. Returns -1 if
    * no row comes back or an SQLException is caught.
    */
   @Override
   public long getCountInstanceExecutionStatus(int instType, InstanceExecutionStatus... statuses)
   {
      this.service.logMethodEntry("SqlPmMXBean.getCountInstanceExecutionStatus()", null, "method entry");
      try
      {
         // prepare query
         long ret = -1;
         List<Object> params = new ArrayList<>();
         StringBuilder sb = new StringBuilder("SELECT COUNT(*) FROM ");
         sb.append(SQLConstants.TABLE_INSTANCE_STATUS).append(" status JOIN ").append(
               SQLConstants.TABLE_INSTANCE).append(" i ON status.");
         sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[0]).append("=i.").append(
               SQLConstants.COL_INSTANCE_ALL[2]).append(" AND status.");
         sb.append(SQLConstants.COL_INSTANCESTATUS_ALL[1]).append("=i.").append(
               SQLConstants.COL_INSTANCE_ALL[3]);
         sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_PARENT_EBP_INSTANCE_REFERENCE);
         sb.append(" eir ON i.").append(SQLConstants.COL_INSTANCE_ALL[0]).append("=eir.");
         sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[0]).append(" AND i.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[1]).append("=eir.");
         sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[1]);
         // The parent instance and its process row are reached only through the reference row, so
         // all later parent columns are null when the reference is missing.
         sb.append(" LEFT OUTER JOIN ").append(SQLConstants.TABLE_INSTANCE).append(" par ON eir.");
         sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[5]).append("=par.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[2]).append(" AND eir.");
         sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[6]).append("=par.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[3]);
         sb.append(" LEFT OUTER JOIN ").append(this.sis.sqlConstants.TABLE_EBP).append(" ebp ON par.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[18]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append(" AND par.");
         sb.append(SQLConstants.COL_INSTANCE_ALL[19]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append(" AND eir.");
         sb.append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[4]).append("=ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[0]);
         sb.append(" LEFT OUTER JOIN ").append(this.sis.sqlConstants.TABLE_SUBPROCESS).append(" sp ON ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[1]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[1]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[2]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[2]).append(" AND ebp.");
         sb.append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[0]).append("=sp.");
         sb.append(SQLConstants.COL_SUBPROCESS_ALL[0]).append(" WHERE ");
         // Length of ' WHERE ', cut at the end when neither filter applies; each filter sets it to
         // 5, the length of the ' AND ' it leaves behind. Example: null statuses and instType 0
         // give the join with no WHERE clause, counting the rows of the unfiltered join.
         int trailingChars = 7;
         // - add range of states
         if(statuses != null && statuses.length > 0) 
         {
            // Any listed status matches; the final ' OR ' is cut and ' AND ' is appended for a
            // following filter. Example: two statuses write (status.e=? OR status.e=?) AND with
            // two params.
            sb.append('(');
            for (InstanceExecutionStatus status : statuses)
            {

               sb.append("status.").append(SQLConstants.COL_INSTANCESTATUS_ALL[5]);
               sb.append("=? OR ");
               params.add(status.getCode());
            }
            sb.delete(sb.length() - 4, sb.length()).append(") AND ");
            trailingChars = 5;
         }
         // - add instance type, derived from the parent reference
         if(instType > 0 && 127 != (127 & instType))
         {
            // Applies when instType is positive and not all seven low bits are set, so 0 or 127
            // add no restriction. Bit 1 matches instances with no parent reference row. The other
            // bits test the parent's process and subprocess columns in the order 4, 8, 2, 16, 32,
            // 64, and params follow that same order.
            sb.append('(');
            if((1 & instType) != 0)
            {
               sb.append("eir.").append(SQLConstants.COL_PARENTEBPINSTANCEREFERENCE_ALL[0]);
               sb.append(" IS NULL OR ");
            }
            if((4 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(3);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(false);
            }
            // Bits 4 and 16 require the subprocess column to equal 3, bits 8 and 32 require 1, and
            // bits 2 and 64 require 2; bits 4, 8 and 2 want the boolean false, and 16, 32 and 64
            // want it true.
            if((8 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=? AND sp.");
               params.add(1);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(false);
            }
            if((2 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(false);
            }
            if((16 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(3);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(true);
            }
            if((32 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=? AND sp.");
               params.add(1);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(true);
            }
            if((64 & instType) != 0)
            {
               sb.append("ebp.").append(SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL[6]);
               sb.append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[6]).append("=? AND sp.");
               params.add(2);
               sb.append(SQLConstants.COL_SUBPROCESS_ALL[5]).append("=? OR ");
               params.add(true);
            }
            // Cuts the trailing ' OR ' and closes the group. Example: one status and instType 1
            // give WHERE (status.e=?) AND (eir.r IS NULL) AND, and the final cut removes that last
            // ' AND '.
            sb.delete(sb.length() - 4, sb.length());
            sb.append(')').append(" AND ");
            trailingChars = 5;            
         }
         // Removes whichever connector is left: ' WHERE ' (7 characters) when no filter was added,
         // otherwise the last ' AND ' (5).
         sb.delete(sb.length() - trailingChars, sb.length());
         try
         {
            // Inside the outer try, so an SQLException thrown here is logged like a query failure.
            ExtendedConnection conn = this.sis.txMgr.startTransaction(true);
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try
            {
               // create query string and set conditions as fields of the PreparedStatement
               pstmt = conn.prepareStatement(sb.toString());
               int pos = 1;
               // Same positional binding as in getCountNodeState: only Integer and Boolean values
               // are bound, in the order the filters added them.
               for (Object param : params)
               {
                  if (param instanceof Integer)
                  {
                     pstmt.setInt(pos++, (int)param);
                  }
                  else if (param instanceof Boolean)
                  {
                     pstmt.setBoolean(pos++, (boolean)param);
                  }
               }
               // execute query and retrieve count
               rs = pstmt.executeQuery();
               // A missing row leaves ret at -1 after a warning with the query text.
               if(rs.next())
               {
                ret = rs.getLong(1);
               }
               else
               {
                  String msg = "Counting node states with query '%s' did not return a result."
                               + " There may be a problem with the query.";
                  msg = String.format(msg, sb.toString());
                  this.logger.warning(msg);
               }
               // Finishes only on success; the finally closes rs and pstmt on every path.
               this.sis.txMgr.finishTransaction(rs, pstmt);
            } 
            finally
            {
               this.sis.txMgr.closeTransaction(rs, pstmt);
            }
         }
         catch (SQLException sqle)
         {
            // Logged with the query and not rethrown, so callers receive -1.
            String msg = "Counting node states with query '%s' failed with an SQL exception.";
            msg = String.format(msg, sb.toString());
            this.logger.log(Level.WARNING, msg, sqle);
         }
         return ret;
      }
      finally
      {
         // Pairs with the entry log on every exit path.
         this.service.logMethodExit("method exit");
      }
   }
   
   
}
