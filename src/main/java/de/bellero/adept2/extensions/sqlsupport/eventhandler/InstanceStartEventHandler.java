/*
 * Starts one process instance for each row of a database result set and records each handled row
 * back in the database. The constructor reads the process type, the mapping from template input
 * parameters to columns, and one row-marking mode. It then resolves and validates the latest
 * template of that process type, and fails if none exists. For each unconsumed ResultSetEvent,
 * handleEvent walks the rows in order. processResultSetRow copies the mapped columns into a data
 * container through readColumnByIndex or readColumnByName, markHandledRow writes the mark, the
 * instance is started, and the connection is committed. The cached template is shared across
 * events, and several failures clear it so that the next event fetches and checks a fresh one.
 */
package de.bellero.adept2.extensions.sqlsupport.eventhandler;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConversionException;

/**
 * Event handler for starting instances due to database events.
 * 
 * <p>
 * The handler needs the name of the {@code processType}, of which the latest template is used for starting the
 * instances. As soon as an event of type {@code ResultSetEvent} occurs, columns of the result set can be mapped to
 * template parameter (values) to start a new instance of that template for each row in the result set. Columns of
 * result set rows can also be mapped to rows in other tables.
 */
@ConfigurationDescription(properties = {
    @Property(name = "IsCritical", type = Property.Type.BOOLEAN, defaultValue = "true",
        description = "Whether the event handler is critical and problems handling the event should abort all handling of the current event."),
    @Property(name = "ProcessType", isRequired = true,
        description = "The process tye of which to start the \"latest\" template as soon as the event occurs."),
    @Property(name = "IgnoreInputParameter", type = Property.Type.BOOLEAN, defaultValue = "true",
        description = "Whether the input parameters of the template to be started should be ignored. This will only work if either the template does not have any input parameters or only optional input parameters."),
    @Property(name = "<ProcessTypeName>.InputParameter.<InputParameterName>. ColumnName", documentationOnly = true,
        description = "This specifies the name of the column of the corresponding result set of which to store the value in the corresponding input parameter of the (latest template of the) designated process type. Obviously there can be several of these configuration entries."),
    @Property(name = "MarkHandledRows", isRequired = true, restrictions = "oneof/i: None, Insert, Update, Delete",
        description = "Determines if and how handled rows are marked as such. A new row can be inserted, columns of the row can be updated or the row can be deleted."),
    @Property(name = "InsertRow.Table", documentationOnly = true,
        description = "The name of the table in which to insert a new row to indicate the handling of the event (caused by another row). This is always required."),
    @Property(name = "InsertRow.<ColumName>", documentationOnly = true,
        description = "The name of the column for which to insert a new row in the appropriate table. The value of this configuration entry will be stored in this column in the new row. Obviously there can be several of these configuration entries."),
    @Property(name = "UpdateRow.Table", documentationOnly = true,
        description = "The name of the table in which to update a row to indicate the handling of the event (caused by another row). This will only be required if the updated row is in a different table. The row causing the event can be updated without specifying the table name."),
    @Property(name = "UpdateRow.<ColumName>", documentationOnly = true,
        description = "The name of the column in the result set which to update. The value of this configuration entry will be stored in this column. Obviously there can be several of these configuration entries.")})
public class InstanceStartEventHandler extends AbstractEventHandler
{
  /**
   * Configuration key to define the table name that stores the handled rows.
   */
  public static final String MARK_HANDLED_TABLE = "Table";

  /**
   * Configuration key to define the (comma-separated) ID columns identifying a handled row.
   */
  protected static final String MARK_HANDLED_ID_COLUMNS = "IdColumns";

  /**
   * Configuration key to define whether this event handler is critical.
   */
  public static final String CONF_IS_CRITICAL = "IsCritical";

  /**
   * Configuration key to define where the instance parameter values should come from.
   */
  public static final String CONF_INPUT_PARAMETER = "InputParameter";

  /**
   * Configuration key to mark the process type.
   */
  public static final String CONF_PROCESS_TYPE = "ProcessType";

  /**
   * Configuration key to define how handled rows are marked.
   */
  public static final String CONF_ROW_MARKING = "MarkHandledRows";

  /**
   * Process type for which instances should be started.
   */
  protected final String processType;

  /**
   * Flag to indicate whether rows are handled by inserting new rows into another table.
   */
  protected final boolean insertRow;

  /**
   * Flag to indicate whether rows are handled by updating the processed row or another row in another table.
   */
  protected final boolean updateRow;

  /**
   * Flag to indicate whether rows are handled by removing the processed row from the table.
   */
  protected final boolean deleteRow;

  /**
   * Configuration for handling the processed row.
   */
  protected Configuration options;

  /**
   * Reference to the most recent template reference. A check is done whenever the reference is retrieved, and a
   * {@code ConfigurationException} is thrown, if there are issues with the template configuration.
   */
  protected TemplateReference template;

  /**
   * Configuration key to signal that parameters of the input templates should be ignored.
   */
  public static final String CONF_IGNORE_INPUT_PARAMETER = "IgnoreInputParameter";

  /**
   * Flag that defines whether ignoring the input parameters of a process template instance is allowed.
   */
  protected final boolean ignoreInputParameter;

  /**
   * Configuration mapping the template input parameters to result set columns.
   */
  protected final Configuration paramMapping;

  /**
   * Event manager, which is used to retrieve process templates.
   */
  protected final AbstractEventManager eventManager;

  /**
   * Service registry.
   */
  protected final Registry registry;

  /**
   * Creates a new event handler, which starts instances as soon as an event of type {@code ResultSetEvent} occurs.
   *
   * @param conf The configuration.
   * @param eventManager The event manager.
   * @param registry The service registry.
   * @throws ConfigurationException If no template can be retrieved for the process type or the template does not
   *           fit the configured input parameters.
   */
  public InstanceStartEventHandler( Configuration conf, AbstractEventManager eventManager, Registry registry )
     throws ConfigurationException
  {
    // IsCritical goes to the base class. isCritical() then decides, for every
    // EventHandlingException thrown in this class, whether handling of the whole event is aborted.
    super( registry, true, true, conf.getBoolean( CONF_IS_CRITICAL ) );

    ArgChecks.notNull( eventManager, "eventManager" );

    this.processType = conf.getString( CONF_PROCESS_TYPE );
    this.ignoreInputParameter = conf.getBoolean( CONF_IGNORE_INPUT_PARAMETER );

    // With ProcessType 'Order', the mapping comes from the keys under 'Order.InputParameter'. So a
    // configuration entry 'Order.InputParameter.Customer.ColumnName' shows up in paramMapping as
    // 'Customer.ColumnName'.
    String key = String.format( "%s.%s", this.processType, CONF_INPUT_PARAMETER );
    this.paramMapping = BelleRoExpressionEngine.setExpressionEngine( conf.subset( key ) );

    // All three flags test the same MarkHandledRows value, so at most one of them is true, and
    // options holds only the subset of the chosen mode. For 'None', all flags stay false, options
    // stays null and markHandledRow changes nothing.
    this.insertRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Insert" );
    if( this.insertRow )
    {
      this.options = BelleRoExpressionEngine.setExpressionEngine( conf.subset( "InsertRow" ) );
    }
    this.updateRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Update" );
    if( this.updateRow )
    {
      this.options = BelleRoExpressionEngine.setExpressionEngine( conf.subset( "UpdateRow" ) );
    }
    this.deleteRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Delete" );
    if( this.deleteRow )
    {
      // Delete mode reads the 'DeleteRow' subset. markHandledRow uses its Table and IdColumns keys
      // when Table is present, and otherwise deletes the current result set row itself.
      this.options = BelleRoExpressionEngine.setExpressionEngine( conf.subset( "DeleteRow" ) );
    }

    // Both fields must be assigned before getAndCheckTemplate runs, because it reads eventManager
    // together with processType, ignoreInputParameter and paramMapping set above.
    this.eventManager = eventManager;
    this.registry = registry;

    SessionToken session = eventManager.createSession();
    this.template = getAndCheckTemplate( session );
    // A missing template is fatal only while the handler is built. During event handling, a
    // cleared template is fetched again lazily instead.
    if( this.template == null )
    {
      String msg = "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
      msg = String.format( msg, this.processType );
      throw new ConfigurationException( msg );
    }
  }

  // Fetches the latest template reference of the process type and checks it against the
  // configuration in both directions. Every mandatory input parameter must be obtainable, and
  // every mapping key must name an existing input parameter. When no template exists it returns
  // null without any check. Otherwise it throws ConfigurationException on the first mismatch it
  // finds.
  protected TemplateReference getAndCheckTemplate( SessionToken session ) throws ConfigurationException
  {
    TemplateReference ret = this.eventManager.getLatestTemplateReference( session, this.processType, true );
    if( ret != null )
    {
      // Indexing by name lets the key loop below test each mapping key in constant time. If two
      // parameters share a name, only the last one is kept.
      Map<String, Parameter> inputParams = new HashMap<>();
      for( Parameter param : ret.getInputParameters() )
      {
        inputParams.put( param.getName(), param );
      }

      // Each mandatory template input parameter must be mapped to a column.
      for( Parameter param : inputParams.values() )
      {
        final String name = param.getName();
        // Ignoring input parameters is allowed only when every input parameter is optional. A
        // single mandatory parameter rejects the template, even if a mapping exists for it.
        if( (!param.isOptional()) && this.ignoreInputParameter )
        {
          String msg = "Template input parameter '%s' of template '%s' is mandatory but the event handler is "
              + "configured to ignore all input parameters. Therefore it cannot start an instance of this template.";
          msg = String.format( msg, name, ret.getID() );
          throw new ConfigurationException( msg );
        }
        else
        {
          // The subset holds only this parameter's own keys, such as ColumnName or ColumnIndex. An
          // empty subset means no source is configured, so a mandatory parameter cannot rely on
          // processResultSetRow's fallback of reading a column named like the parameter.
          Configuration pmSubset = BelleRoExpressionEngine
             .setExpressionEngine( this.paramMapping.subset( name ) );
          if( (!param.isOptional()) && pmSubset.isEmpty() )
          {
            String msg = "Template input parameter '%s' of template '%s' is mandatory but the event handler has no "
                + "configuration on where to get its value from. Therefore it cannot start an instance of this template.";
            msg = String.format( msg, name, ret.getID() );
            throw new ConfigurationException( msg );
          }
        }
      }

      // Each configured mapping must refer to an existing input parameter.
      Iterator<String> keys = this.paramMapping.getKeys();
      while( keys.hasNext() )
      {
        String key = keys.next();
        String name;
        // The parameter name is everything before the last dot, so 'Customer.ColumnName' yields
        // 'Customer'. A key without a dot is taken whole, and a name that contains dots keeps
        // them: 'a.b.ColumnIndex' yields 'a.b'.
        int li = key.lastIndexOf( "." );
        if( li > -1 )
        {
          name = key.substring( 0, li );
        }
        else
        {
          name = key;
        }
        if( !inputParams.containsKey( name ) )
        {
          String msg = "There is a configuration for the input parameter '%s' but the template '%s' does not have "
              + "this input parameter. Please make sure that you the process template/process type is used that you "
              + "intend to use.";
          msg = String.format( msg, name, ret.getID() );
          throw new ConfigurationException( msg );
        }
      }
    }
    return ret;
  }

  // Handles only ResultSetEvents that no earlier handler consumed, and only while the current
  // thread is not interrupted. In every other case the incoming consumed flag is returned
  // unchanged. It returns true once at least one row has been marked and all rows finished. Every
  // failure leaves as an EventHandlingException whose critical flag comes from isCritical().
  @Override
  public boolean handleEvent( Event eve, boolean consumed ) throws EventHandlingException
  {
    boolean ret = consumed;
    if( (eve instanceof ResultSetEvent) && !consumed && !Thread.currentThread().isInterrupted() )
    {
      try
      {
        ResultSetEvent event = (ResultSetEvent)eve;
        // One session serves the template lookup, the container creation and every instance start
        // for this event.
        SessionToken session = this.eventManager.createSession();

        // A null template means that an earlier event cleared it after a failure. The latest
        // template is fetched and validated again before any row is processed.
        if( this.template == null )
        {
          try
          {
            // A ConfigurationException here means the latest template no longer fits the mapping.
            // The catch below reports it as an event failure, and template stays null, so the next
            // event tries again.
            this.template = getAndCheckTemplate( session );

            String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
            msg = String.format( msg, this.template.getID(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                eve.getID() );
            logger.finer( msg );
          }
          catch( ConfigurationException ce )
          {
            String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') since "
                + "there are problems with the configured input parameter.";
            msg = String.format( msg, this.processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                eve.getID(), Arrays.toString( eve.getEventManager() ) );
            throw new EventHandlingException( msg, ce, isCritical() );
          }
        }
        // templateID is captured before the row loop, so the messages in the catch blocks can
        // still name the template after they set the cached field to null.
        UUID templateID = this.template.getID();

        Connection con = null;
        try
        {
          // Marks and commits use the connection that produced the result set, so each row's mark
          // shares that connection's transaction.
          ResultSet rs = event.getResultSet();
          con = rs.getStatement().getConnection();

          // JDBC rejects first() on a forward-only result set, so the event must deliver a
          // scrollable one. An empty result set makes first() return false: no instance is started
          // and the incoming consumed flag is returned.
          boolean moreRows = rs.first();
          while( moreRows )
          {
            // When input parameters are ignored, no container is created and the start call gets a
            // null dc. Otherwise each row gets a fresh container, wrapped so that it is closed
            // when the iteration ends.
            try( IoTools.Quiet<InstanceDataContainer> q = this.ignoreInputParameter ? null
               : IoTools.quiet( logger, this.eventManager.createInstanceDataContainer( session, templateID ) ) )
            {
              InstanceDataContainer dc = q != null ? q.getWrapped() : null;
              if( dc != null )
              {
                Collection<? extends Parameter> inParams = this.template.getInputParameters();
                // The row is read into the container before the mark, so a bad column value fails
                // before anything is written for this row.
                processResultSetRow( rs, inParams, dc, this.paramMapping, templateID );
              }
              // The row is marked before the instance is started, and the mark is committed only
              // after the start. A failed start therefore never leaves a committed mark. Where the
              // handler rolls back (missing template, wrong template state, bad data container, Error), the
              // uncommitted mark is undone.
              markHandledRow( rs );
              // ret becomes true as soon as the first row is marked. It is only returned if the
              // loop finishes, because any failure later on leaves through an exception.
              ret = true;

              UUID instanceID;
              try
              {
                instanceID = this.eventManager.startInstance( session, templateID, dc ).getFirst();
              }
              catch( UndeclaredThrowableException ute )
              {
                // Fall back to creating and starting the instance in one step.
                instanceID = this.eventManager.createAndStartInstance( session, templateID, dc );
              }
              String msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
              msg = String.format( msg, instanceID, templateID, eve.getEventType(), eve.getSourceType(),
                  eve.getSourceID(), eve.getID() );
              logger.fine( msg );

              try
              {
                // Each row is committed on its own. Rows handled before a later failure therefore
                // keep their started instances and their committed marks.
                con.commit();
                msg = "Marked result set row of event '%s/%s/%s/%s' as handled for instance '%s' of template '%s'.";
                msg = String.format( msg, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
                    instanceID, templateID );
                logger.fine( msg );
              }
              catch( SQLException ex )
              {
                // At this point the instance is already running, but its mark has been rolled
                // back, so the row stays unmarked. That combination is why the message is logged
                // as severe.
                JDBCTools.rollbackQuietly( con );

                msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s', "
                    + "but failed to mark the event as handled.";
                msg = String.format( msg, instanceID, templateID, eve.getEventType(), eve.getSourceType(),
                    eve.getSourceID(), eve.getID() );
                logger.severe( msg );

                throw new EventHandlingException( msg, ex, isCritical() );
              }
              // next() returns false after the last row, which ends the loop.
              moreRows = rs.next();
            }
            catch( Error er )
            {
              // An Error is neither a checked exception nor a RuntimeException, so none of the
              // handlers below catch it. The pending mark is therefore rolled back here before the
              // error propagates, including the AssertionError from an unsupported data type.
              JDBCTools.rollbackQuietly( con );
              throw er;
            }
          }
        }
        catch( IllegalArgumentException iae )
        {
          // An IllegalArgumentException from the event manager calls is reported as a removed
          // template. The pending mark is rolled back and the cached template is cleared, so the
          // next event looks up the latest template of the process type.
          JDBCTools.rollbackQuietly( con );

          this.template = null;

          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "since the template does not exist any more. "
              + "For the next event a new template of the process type will be retrieved.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, iae, isCritical() );
        }
        catch( InvalidTemplateStateException itse )
        {
          // Applies the same recovery as above when the template cannot be instantiated in its
          // current state: rollback, clear the cache, refetch on the next event.
          JDBCTools.rollbackQuietly( con );

          this.template = null;

          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "since the template is in the wrong state. "
              + "For the next event a new template of the process type will be retrieved.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, itse, isCritical() );
        }
        catch( InvalidDataContainerException idce )
        {
          // Rolls back and clears the template in the same way when the event manager rejects the
          // instance data container.
          JDBCTools.rollbackQuietly( con );

          this.template = null;

          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to problems with the instance data container. "
              + "For the next event a new template of the process type will be retrieved.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, idce, isCritical() );
        }
        catch( SQLException sqle )
        {
          // SQLExceptions from reading rows, writing marks or advancing the cursor are wrapped
          // without a rollback or a template reset. The cached template stays in use for the next
          // event.
          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to problems when accessing the result set.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, sqle, isCritical() );
        }
        catch( ApplicationEnvironmentException aee )
        {
          // processResultSetRow throws ApplicationEnvironmentException for a column index outside
          // the result set without declaring it, so it is unchecked. This catch takes it before
          // the RuntimeException catch further out.
          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to problems with the mapping of result set columns to parameter.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, aee, isCritical() );
        }
        catch( InvalidDataTypeException idte )
        {
          // A parameter of the wrong data type clears the cached template, so the next event
          // validates whatever template is then the latest.
          this.template = null;

          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to an input parameter having the wrong data type. "
              + "For the next event a new template of the process type will be retrieved.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, idte, isCritical() );
        }
        catch( NoSuchParameterException nspe )
        {
          // A parameter that the data container does not know also clears the cached template for
          // revalidation on the next event.
          this.template = null;

          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to an input parameter not being present in the instance data container. "
              + "For the next event a new template of the process type will be retrieved.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, nspe, isCritical() );
        }
        catch( URISyntaxException urise )
        {
          // A non-null column value that java.net.URI cannot parse ends up here. The cached
          // template is kept.
          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due to the result set not providing a valid value for an URI input parameter.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, urise, isCritical() );
        }
        catch( IOException ioe )
        {
          // IOException comes from creating or closing an ADEPT2UDTValue for a USERDEFINED
          // parameter.
          String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
              + "due problems creating the UDTValue for a USERDEFINED input parameter.";
          msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
              Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, ioe, isCritical() );
        }
      }
      catch( RuntimeException re )
      {
        // Catches the unchecked exceptions that the specific handlers above do not cover,
        // including those thrown during the template lookup. The message states whether handling
        // goes on, based on isCritical().
        String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
        msg = String.format( msg, isCritical() ? "Aborting" : "Continuing", eve.getEventType(), eve.getSourceType(),
            eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, re, isCritical() );
      }
    }

    return ret;
  }

  // Copies one result set row into the data container, one template input parameter at a time. For
  // each parameter, a ColumnIndex mapping wins over ColumnName, and without either, the column
  // named like the parameter is read. It stops at the first value that cannot be read or stored.
  private void processResultSetRow( ResultSet rs, Collection<? extends Parameter> inParams,
     InstanceDataContainer dataContainer, Configuration parMapping, UUID templateID ) throws URISyntaxException,
     IOException, SQLException, InvalidDataTypeException, NoSuchParameterException
  {
    String msg = "Processing result set row for starting instance of template '%s' to handle DB event.";
    logger.finest( String.format( msg, templateID ) );

    for( Parameter param : inParams )
    {
      final String paramName = param.getName();
      final String confIndex = String.format( "%s.%s", paramName, "ColumnIndex" );
      final String confName = String.format( "%s.%s", paramName, "ColumnName" );
      if( parMapping.getString( confIndex ) != null )
      {
        int columnCount = rs.getMetaData().getColumnCount();
        // The configured index is parsed on every row. A value that is not an integer makes
        // parseInt throw NumberFormatException.
        int columnIndex = Integer.parseInt( parMapping.getString( confIndex ) );
        // ColumnIndex is 0-based, while JDBC columns start at 1. With 3 columns, index 2 passes
        // and reads JDBC column 3, and index 3 is rejected here.
        if( columnIndex >= columnCount )
        {
          msg = "The result set produced by the SQL statement for starting an instance of template '%s' "
              + "only contains %d columns, but the configuration specifies the column with the (0-based) index %,d "
              + "for the instance input parameter '%s'!";
          msg = String.format( msg, templateID, columnCount, columnIndex, paramName );
          throw new ApplicationEnvironmentException( msg, 0L );
        }

        readColumnByIndex( param, rs, dataContainer, columnIndex );
      }
      else
      {
        String columnName;
        if( parMapping.getString( confName ) != null )
        {
          columnName = parMapping.getString( confName );
        }
        else
        {
          columnName = paramName;
        }

        // findColumn runs first, so a missing column raises SQLException before any value is read.
        try
        {
          rs.findColumn( columnName );
          readColumnByName( param, rs, dataContainer, columnName );
        }
        catch( SQLException sqle )
        {
          // An optional parameter may lack its column. If a column with that name exists (compared
          // case-insensitively), the SQLException came from reading its value and is rethrown. If
          // no column matches, the parameter is simply not set.
          if( param.isOptional() )
          {
            // check whether a column exists with the given name. If it exist, the failure can't be ignored
            ResultSetMetaData metaData = rs.getMetaData();
            for( int i = 1; i <= metaData.getColumnCount(); i++ )
            {
              String col = metaData.getColumnName( i );
              if( columnName.equalsIgnoreCase( col ) )
              {
                throw sqle;
              }
            }
            // no such column, so the optional parameter is skipped
          }
          else
          {
            // For a mandatory parameter, a missing or unreadable column always fails the row and,
            // with it, the event.
            throw sqle;
          }
        }
      }
    }

    msg = "Processed result set row for starting instance of template '%s' to handle DB event.";
    logger.finest( String.format( msg, templateID ) );
  }

  // Reads the column at a 0-based index and stores it under the parameter's name, using the
  // container setter that matches the parameter's data type. SQL NULL stores a null value instead.
  // A data type without a case raises AssertionError.
  private void readColumnByIndex( Parameter param, ResultSet rs, InstanceDataContainer dataContainer, int columnIndex )
     throws NoSuchParameterException, InvalidDataTypeException, SQLException, URISyntaxException, IOException
  {
    final String paramName = param.getName();
    // Turns the 0-based configured index into JDBC's 1-based column number, so configured index 0
    // reads column 1.
    columnIndex++;
    switch( param.getDataType() )
    {
      case INTEGER:
      {
        long value = rs.getLong( columnIndex );
        // wasNull must come right after the getter, because getLong returns 0 for SQL NULL and
        // only wasNull tells a real 0 apart from NULL. Every case below follows the same order.
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setInteger( paramName, value );
        }
        break;
      }
      case FLOAT:
      {
        double value = rs.getDouble( columnIndex );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setFloat( paramName, value );
        }
        break;
      }
      case STRING:
      {
        String value = rs.getString( columnIndex );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setString( paramName, value );
        }
        break;
      }
      case BOOLEAN:
      {
        boolean value = rs.getBoolean( columnIndex );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setBoolean( paramName, value );
        }
        break;
      }
      case DATE:
      {
        Date value;
        // The column's SQL type picks getDate, getTime or getTimestamp, each given a calendar from
        // JDBCTools.createUTCCalendar(). Any type other than DATE or TIME is read as a timestamp.
        int typeCode = rs.getMetaData().getColumnType( columnIndex );
        if( typeCode == Types.DATE )
        {
          value = rs.getDate( columnIndex, JDBCTools.createUTCCalendar() );
        }
        else if( typeCode == Types.TIME )
        {
          value = rs.getTime( columnIndex, JDBCTools.createUTCCalendar() );
        }
        else
        {
          value = rs.getTimestamp( columnIndex, JDBCTools.createUTCCalendar() );
        }
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setDate( paramName, value );
        }
        break;
      }
      case URI:
      {
        String valueString = rs.getString( columnIndex );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          // A non-null string that is not a valid URI throws URISyntaxException, which fails the
          // whole event.
          URI value = new URI( valueString );
          dataContainer.setURI( paramName, value );
        }
        break;
      }
      case USERDEFINED:
      {
        byte[] valueBytes = rs.getBytes( columnIndex );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          // try-with-resources closes the UDT value right after setUDT stores it. Building or
          // closing the value may throw IOException.
          try( UDTValue value = new ADEPT2UDTValue( valueBytes, param.getUDTName() ) )
          {
            dataContainer.setUDT( paramName, value );
          }
        }
        break;
      }
      default:
      {
        // Reached for a data type this switch has no case for. As an Error, it is caught by the
        // row loop in handleEvent, which rolls back and rethrows it.
        throw new AssertionError( param.getDataType() + " not supported/implemented" );
      }
    }
  }

  // Works like readColumnByIndex, but addresses columns by label. Under JDBC, labels match
  // case-insensitively, and when several columns share a label the first one is used.
  private void readColumnByName( Parameter param, ResultSet rs, InstanceDataContainer dataContainer, String columnName )
     throws NoSuchParameterException, InvalidDataTypeException, SQLException, URISyntaxException, IOException
  {
    final String paramName = param.getName();
    switch( param.getDataType() )
    {
      case INTEGER:
      {
        long value = rs.getLong( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setInteger( paramName, value );
        }
        break;
      }
      case FLOAT:
      {
        double value = rs.getDouble( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setFloat( paramName, value );
        }
        break;
      }
      case STRING:
      {
        String value = rs.getString( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setString( paramName, value );
        }
        break;
      }
      case BOOLEAN:
      {
        boolean value = rs.getBoolean( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setBoolean( paramName, value );
        }
        break;
      }
      case DATE:
      {
        // Metadata gives a column's SQL type only by index, so the DATE case finds that index with
        // a case-insensitive name scan. If no name matches, the type of column 1 is used.
        int columnIndex = 1;
        ResultSetMetaData meta = rs.getMetaData();
        for( int i = 1; i <= meta.getColumnCount(); i++ )
        {
          if( meta.getColumnName( i ).equalsIgnoreCase( columnName ) )
          {
            columnIndex = i;
            break;
          }
        }

        Date value;
        // As in readColumnByIndex, DATE and TIME columns use their own getters, and every other
        // type is read as a timestamp, all with a UTC calendar.
        int typeCode = meta.getColumnType( columnIndex );
        if( typeCode == Types.DATE )
        {
          value = rs.getDate( columnName, JDBCTools.createUTCCalendar() );
        }
        else if( typeCode == Types.TIME )
        {
          value = rs.getTime( columnName, JDBCTools.createUTCCalendar() );
        }
        else
        {
          value = rs.getTimestamp( columnName, JDBCTools.createUTCCalendar() );
        }
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          dataContainer.setDate( paramName, value );
        }
        break;
      }
      case URI:
      {
        String valueString = rs.getString( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          URI value = new URI( valueString );
          dataContainer.setURI( paramName, value );
        }
        break;
      }
      case USERDEFINED:
      {
        // getBytes returns the raw column bytes. They are wrapped as a UDT together with the
        // parameter's UDT name.
        byte[] valueBytes = rs.getBytes( columnName );
        if( rs.wasNull() )
        {
          dataContainer.setNull( paramName );
        }
        else
        {
          try( UDTValue value = new ADEPT2UDTValue( valueBytes, param.getUDTName() ) )
          {
            dataContainer.setUDT( paramName, value );
          }
        }
        break;
      }
      default:
      {
        throw new AssertionError( param.getDataType() + " not supported/implemented" );
      }
    }
  }

  /**
   * This method marks the current row of {@code rs} as "handled" as configured, either by inserting a new row into a
   * table, by deleting the row or by updating the row (or a row in another table).
   * 
   * @param rs The result set for which the current row should be marked.
   * @throws SQLException If problems with the result set occur.
   * @throws EventHandlingException If the configuration is missing (mandatory) options, a configuration value has
   *           the wrong format or a column type is not supported.
   */
  private void markHandledRow( ResultSet rs ) throws SQLException, EventHandlingException
  {
    PreparedStatement stmt = null;
    try
    {
      // The mark runs on the result set's connection, so it joins the transaction that handleEvent
      // commits after the instance starts, or rolls back.
      Connection con = rs.getStatement().getConnection();
      if( this.insertRow )
      {
        try
        {
          String tableName = this.options.getString( MARK_HANDLED_TABLE );
          // IdColumns is split on commas, and the whitespace around them is dropped: 'ID , NAME'
          // gives ID and NAME. Their values are read from the current row under the same names, so
          // the target table needs columns named like those result set columns.
          String[] columnNames = this.options.getString( MARK_HANDLED_ID_COLUMNS ).split( "\\s*,\\s*" );
          String sql = "INSERT INTO %s (%s) VALUES (%s)";
          sql = String.format( sql, tableName, StringTools.join( ", ", columnNames ),
             StringTools.repeat( "?", ", ", columnNames.length ) );
          stmt = con.prepareStatement( sql );

          for( int i = 0; i < columnNames.length; i++ )
          {
            // Values are bound as plain objects, which leaves type conversion to the driver. JDBC
            // parameters are 1-based, hence i + 1.
            stmt.setObject( i + 1, rs.getObject( columnNames[i] ) );
          }

          stmt.executeUpdate();
          stmt = JDBCTools.close( stmt );
        }
        finally
        {
          JDBCTools.closeQuietly( stmt );
        }
      }
      else if( this.deleteRow )
      {
        String tableName = null;
        String[] idColumnNames = null;
        // With a Table key, the matching row is deleted from that table by the ID column values of
        // the current row. Without one, the current result set row itself is deleted, which
        // requires an updatable result set.
        if( this.options.containsKey( MARK_HANDLED_TABLE ) )
        {
          tableName = this.options.getString( MARK_HANDLED_TABLE );
          idColumnNames = this.options.getString( MARK_HANDLED_ID_COLUMNS ).split( "\\s*,\\s*" );

          // Rejects an empty ID column list, so the DELETE is never built without a condition.
          if( idColumnNames.length == 0 )
          {
            String msg = "At least one ID column must be specified.";
            throw new EventHandlingException( msg, isCritical() );
          }

          String sql = "DELETE FROM %s WHERE %s";
          // Each ID column gets an equality placeholder, and these are joined by AND. With
          // IdColumns 'A, B', both A and B must equal the current row's values.
          sql = String.format( sql, tableName,
             StringTools.join( " AND ", StringTools.suffix( " = ?", idColumnNames ) ) );

          try
          {
            stmt = con.prepareStatement( sql );

            for( int i = 0; i < idColumnNames.length; i++ )
            {
              stmt.setObject( 1 + i, rs.getObject( idColumnNames[i] ) );
            }

            stmt.executeUpdate();
            stmt = JDBCTools.close( stmt );
          }
          finally
          {
            JDBCTools.closeQuietly( stmt );
          }
        }
        else
        {
          rs.deleteRow();
        }
      }
      else if( this.updateRow )
      {
        String tableName = null;
        String[] idColumnNames = null;
        // With a Table key, a separate UPDATE is issued against that table. Without one, the
        // current result set row is updated in place.
        if( this.options.containsKey( MARK_HANDLED_TABLE ) )
        {
          tableName = this.options.getString( MARK_HANDLED_TABLE );
          idColumnNames = this.options.getString( MARK_HANDLED_ID_COLUMNS ).split( "\\s*,\\s*" );

          if( idColumnNames.length == 0 )
          {
            String msg = "At least one ID column must be specified.";
            throw new EventHandlingException( msg, isCritical() );
          }

          List<String> updateColumns = new ArrayList<>();
          Iterator<String> keys = this.options.getKeys();
          while( keys.hasNext() )
          {
            String columnName = keys.next();
            // Table and IdColumns are control keys. Every other key in the subset is a column to
            // set: keys Table, IdColumns and STATUS produce a single SET column, STATUS.
            if( !(columnName.equals( MARK_HANDLED_TABLE ) || columnName.equals( MARK_HANDLED_ID_COLUMNS )) )
            {
              updateColumns.add( columnName );
            }
          }

          String sql = "UPDATE %s SET %s WHERE %s";
          sql = String.format( sql, tableName, StringTools.join( ", ", StringTools.suffix( " = ?", updateColumns ) ),
             StringTools.join( " AND ", StringTools.suffix( " = ?", idColumnNames ) ) );

          try
          {
            stmt = con.prepareStatement( sql );
            ParameterMetaData meta = stmt.getParameterMetaData();

            for( int i = 0; i < updateColumns.size(); i++ )
            {
              String columnName = updateColumns.get( i );
              // The SET placeholders come first, numbered 1 to n in updateColumns order, and the
              // WHERE placeholders follow them.
              int columnIndex = i + 1;

              int columnType;
              try
              {
                // Not every driver supports parameter metadata. On SQLException, the type comes
                // from the ExtendedConnection lookup, or else from a result set column with the
                // same name, which must then exist.
                columnType = meta.getParameterType( columnIndex );
              }
              catch( SQLException e )
              {
                if( con instanceof ExtendedConnection )
                {
                  ExtendedConnection econ = (ExtendedConnection)con;
                  columnType = econ.getColumnType( columnName, tableName );
                }
                else
                {
                  int rsIndex = rs.findColumn( columnName );
                  columnType = rs.getMetaData().getColumnType( rsIndex );
                }
              }
              // The configured value is converted to the Java type that matches the column.
              // commons-configuration throws ConversionException for a value that does not
              // convert, and the catch at the end of this method reports it.
              switch( columnType )
              {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.CLOB:
                case Types.LONGVARCHAR:
                  stmt.setString( columnIndex, this.options.getString( columnName ) );
                  break;

                case Types.INTEGER:
                  stmt.setInt( columnIndex, this.options.getInt( columnName ) );
                  break;

                case Types.SMALLINT:
                  stmt.setShort( columnIndex, this.options.getShort( columnName ) );
                  break;

                case Types.TINYINT:
                  stmt.setByte( columnIndex, this.options.getByte( columnName ) );
                  break;

                case Types.REAL:
                  stmt.setFloat( columnIndex, this.options.getFloat( columnName ) );
                  break;

                case Types.BIGINT:
                  stmt.setLong( columnIndex, this.options.getLong( columnName ) );
                  break;

                case Types.FLOAT:
                case Types.DOUBLE:
                  stmt.setDouble( columnIndex, this.options.getDouble( columnName ) );
                  break;

                case Types.DECIMAL:
                case Types.NUMERIC:
                  // Decimals with a scale are bound as double. Integral ones use the narrowest
                  // setter for their precision: 12 binds as long, 8 as int, 4 as short, and 3 or
                  // less as byte.
                  if( meta.getScale( columnIndex ) > 0 )
                  {
                    stmt.setDouble( columnIndex, this.options.getDouble( columnName ) );
                  }
                  else
                  {
                    int precision = meta.getPrecision( columnIndex );
                    if( precision > 10 )
                    {
                      stmt.setLong( columnIndex, this.options.getLong( columnName ) );
                    }
                    else if( precision > 5 )
                    {
                      stmt.setInt( columnIndex, this.options.getInt( columnName ) );
                    }
                    else if( precision > 3 )
                    {
                      stmt.setShort( columnIndex, this.options.getShort( columnName ) );
                    }
                    else
                    {
                      stmt.setByte( columnIndex, this.options.getByte( columnName ) );
                    }
                  }
                  break;

                case Types.TIMESTAMP:
                  // TIMESTAMP and DATE columns ignore any configured value and always receive the
                  // current time.
                  stmt.setTimestamp( columnIndex, new Timestamp( System.currentTimeMillis() ),
                     JDBCTools.createUTCCalendar() );
                  break;

                case Types.DATE:
                  stmt.setDate( columnIndex, new java.sql.Date( System.currentTimeMillis() ),
                     JDBCTools.createUTCCalendar() );
                  break;

                // Any other SQL type aborts the mark with a message that gives the type name and
                // code.
                default:
                  String columnTypeName = meta.getParameterTypeName( columnIndex );
                  String msg = "The column type %s (%d) of column '%s' is not supported.";
                  msg = String.format( msg, columnTypeName, columnType, columnName );
                  throw new EventHandlingException( msg, isCritical() );
              }
            }

            // With 2 update columns and 1 ID column, the SET values take positions 1 and 2, and
            // the ID value takes position 3.
            int colOffset = updateColumns.size() + 1;
            for( int i = 0; i < idColumnNames.length; i++ )
            {
              stmt.setObject( colOffset + i, rs.getObject( idColumnNames[i] ) );
            }

            stmt.executeUpdate();
            stmt = JDBCTools.close( stmt );
          }
          finally
          {
            JDBCTools.closeQuietly( stmt );
          }
        }
        else
        {
          // Without a Table key, every subset key must name a column of the result set, and values
          // are written through the updatable result set itself.
          Iterator<String> keys = this.options.getKeys();
          while( keys.hasNext() )
          {
            String columnName = keys.next();

            int columnIndex;
            try
            {
              // A configured column that is missing from the result set is reported as an
              // EventHandlingException, not as a plain SQLException.
              columnIndex = rs.findColumn( columnName );
            }
            catch( SQLException ex )
            {
              String msg = "The column '%s' - configured to be updated by this" + "handler - could not be found in "
                  + "the result set.";
              msg = String.format( msg, columnName );
              throw new EventHandlingException( msg, ex, isCritical() );
            }
            // Here the column type comes from result set metadata by index. The type-to-setter
            // mapping and the precision rules match the table branch above.
            int columnType = rs.getMetaData().getColumnType( columnIndex );
            switch( columnType )
            {
              case Types.CHAR:
              case Types.VARCHAR:
              case Types.CLOB:
              case Types.LONGVARCHAR:
                rs.updateString( columnIndex, this.options.getString( columnName ) );
                break;

              case Types.INTEGER:
                rs.updateInt( columnIndex, this.options.getInt( columnName ) );
                break;

              case Types.SMALLINT:
                rs.updateShort( columnIndex, this.options.getShort( columnName ) );
                break;

              case Types.TINYINT:
                rs.updateByte( columnIndex, this.options.getByte( columnName ) );
                break;

              case Types.REAL:
                rs.updateFloat( columnIndex, this.options.getFloat( columnName ) );
                break;

              case Types.BIGINT:
                rs.updateLong( columnIndex, this.options.getLong( columnName ) );
                break;

              case Types.FLOAT:
              case Types.DOUBLE:
                rs.updateDouble( columnIndex, this.options.getDouble( columnName ) );
                break;

              case Types.DECIMAL:
              case Types.NUMERIC:
                if( rs.getMetaData().getScale( columnIndex ) > 0 )
                {
                  rs.updateDouble( columnIndex, this.options.getDouble( columnName ) );
                }
                else
                {
                  int precision = rs.getMetaData().getPrecision( columnIndex );
                  if( precision > 10 )
                  {
                    rs.updateLong( columnIndex, this.options.getLong( columnName ) );
                  }
                  else if( precision > 5 )
                  {
                    rs.updateInt( columnIndex, this.options.getInt( columnName ) );
                  }
                  else if( precision > 3 )
                  {
                    rs.updateShort( columnIndex, this.options.getShort( columnName ) );
                  }
                  else
                  {
                    rs.updateByte( columnIndex, this.options.getByte( columnName ) );
                  }
                }
                break;

              case Types.TIMESTAMP:
                rs.updateTimestamp( columnIndex, new Timestamp( System.currentTimeMillis() ) );
                break;

              case Types.DATE:
                rs.updateDate( columnIndex, new java.sql.Date( System.currentTimeMillis() ) );
                break;

              default:
                String columnTypeName = rs.getMetaData().getColumnTypeName( columnIndex );
                String msg = "The column type %s (%d) of column '%s' is not supported.";
                msg = String.format( msg, columnTypeName, columnType, columnName );
                throw new EventHandlingException( msg, isCritical() );
            }
            // updateRow runs inside the loop, so each configured column is pushed to the database
            // with its own call right after its value is set.
            rs.updateRow();
          }
        }
      }

    }
    catch( ConversionException ex )
    {
      // ConversionException comes from the typed getters on options, for example getInt on a
      // non-numeric value. It is reported as a configuration problem.
      String msg = "A configuration value did not have the expected format.";
      throw new EventHandlingException( msg, ex, isCritical() );
    }
  }
}
