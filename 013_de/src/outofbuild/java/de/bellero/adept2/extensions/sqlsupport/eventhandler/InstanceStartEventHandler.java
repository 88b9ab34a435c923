/*
 * Starts one process instance of the latest template of a configured process type for each row of
 * a ResultSetEvent's result set, optionally filling the instance's input parameters from that row,
 * then marks the row as handled. The constructor reads the configuration, resolves and validates
 * the template through getAndCheckTemplate, and fails if there is none. handleEvent walks the rows
 * and builds an InstanceDataContainer per row via processResultSetRow, which reads each parameter
 * with readColumnByIndex or readColumnByName. It then starts the instance and calls markHandledRow
 * to insert, delete or update. Several failures reset the shared template field to null so that
 * the next event looks the template up again.
 */
package de.bellero.adept2.extensions.sqlsupport.eventhandler;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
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
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;

/**
 * This event handler starts a process instance of the latest template of a given process type for each row of the result set provided by a {@link ResultSetEvent}.
 * 
 * Unless input parameters are ignored, the values of the input parameters of each started instance are read from the columns of the corresponding result row as configured.
 */
@ConfigurationDescription(
    properties = { @Property(name = "ProcessType", description = "The process tye of which to start the \"latest\" template as soon as the event occurs.", isRequired = true),
                   @Property(name = "IgnoreInputParameter", description = "Whether the input parameters of the template to be started should be ignored. This will only work if either the template does not have any input parameters or only optional input parameters.", type = Property.Type.BOOLEAN, defaultValue = "true"),
                   @Property(name = InstanceStartEventHandler.CONF_ROW_MARKING, description = "Determines if and how handled rows are marked as such. They can either be deleted or updated according to the configured columns and values.", type = Property.Type.STRING, restrictions = "oneof/i: None, Insert, Update, Delete", isRequired = true) })
public class InstanceStartEventHandler extends AbstractEventHandler {

  // Suffix of the configuration prefix for the parameter mapping; combined with the process type
  // it forms keys such as "Order.InputParameter.Customer.ColumnName" for a process type "Order".
  protected static final String      CONF_INPUT_PARAMETER  = "InputParameter";

  protected static final String      CONF_PROCESS_TYPE     = "ProcessType";

  /**
   * When set to delete, processed rows in the given table are deleted. When set to update, the specified columns and row values are updated. When set to insert, rows are inserted
   * into the specified table using the specified ID columns' values.
   */
  public static final String         CONF_ROW_MARKING      = "MarkHandledRows";

  // Process type whose latest template is looked up in the constructor and again in handleEvent
  // whenever template has been reset to null.
  protected final String             processType;

  // Row-marking mode taken from MarkHandledRows; each flag compares the same string to a different
  // value, so at most one is true, and "None" leaves all three false.
  protected final boolean            insertRow, updateRow, deleteRow;

  // Subset "InsertRow" or "UpdateRow" of the configuration; it stays null for Delete and None, and
  // markHandledRow reads it only in the insert and update branches.
  protected Configuration            options;

  // Cached template used for every row; it is not final because handleEvent sets it to null after
  // template-related failures and then fetches it again on the next event.
  protected TemplateReference        template;

  /**
   * Configuration item determining whether the input parameters of the instance to be started are ignored.
   */
  protected static final String      CONF_IGNORE_INPUT_PARAMETER = "IgnoreInputParameter";

  // When true, no data container is built and instances are started with a null container;
  // getAndCheckTemplate then rejects templates with mandatory input parameters.
  protected final boolean            ignoreInputParameter;

  // Mapping from input parameter names to result set columns, keyed as "<param>.ColumnIndex" or
  // "<param>.ColumnName" relative to "<processType>.InputParameter".
  protected final Configuration      paramMapping;

  protected final DefaultEventManager eventManager;

  protected final Registry           registry;

  // Reads all settings before resolving the template, because getAndCheckTemplate depends on
  // processType, ignoreInputParameter and paramMapping being set already.
  public InstanceStartEventHandler( Configuration conf, DefaultEventManager eventManager, Registry registry ) throws ConfigurationException {

    super( registry, true, false );
    ArgChecks.checkForNull( eventManager, "eventManager" );
    processType = conf.getString( CONF_PROCESS_TYPE );
    
    ignoreInputParameter = conf.getBoolean( CONF_IGNORE_INPUT_PARAMETER );

    // Builds the mapping prefix from the process type, for example "Order.InputParameter" for the
    // process type "Order".
    String key = String.format( "%s.%s", processType, CONF_INPUT_PARAMETER );
    paramMapping = conf.subset( key );

    // The string is compared ignoring case, so "insert" and "INSERT" both select the insert mode.
    insertRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Insert" );
    if ( insertRow ) {
      options = conf.subset( "InsertRow" );
    }
    updateRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Update" );
    if ( updateRow ) {
      options = conf.subset( "UpdateRow" );
    }
    deleteRow = conf.getString( CONF_ROW_MARKING ).equalsIgnoreCase( "Delete" );

    this.eventManager = eventManager;
    this.registry = registry;
    // A dedicated session is created only to fetch and check the template at construction time;
    // handleEvent creates its own session per event.
    SessionToken session = eventManager.createSession();
    template = getAndCheckTemplate( session );
    // Fails construction when no template exists; a template that exists but does not fit the
    // mapping already fails inside getAndCheckTemplate.
    if ( template == null ) {
      String msg = "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
      msg = String.format( msg, processType );
      throw new ConfigurationException( String.format( msg, processType ) );
    }


  }

  // Fetches the latest template of processType and checks it against the configuration: mandatory
  // inputs need a mapping and ignoring must be off, and every mapped name must be a real input.
  // Returns null without any checks when no template exists.
  protected TemplateReference getAndCheckTemplate( SessionToken session ) throws ConfigurationException {

    TemplateReference ret = eventManager.getLatestTemplateReference( session, processType );
    if ( ret != null ) {
      // Indexes the inputs by name; if two inputs share a name, the later one replaces the earlier
      // one.
      Map<String, Parameter> inputParams = new HashMap<String, Parameter>(); 
      for( Parameter param : ret.getInputParameters() ) {
        inputParams.put( param.getName(), param );
      }
      
      for( Parameter param : inputParams.values() ) {
        String name = param.getName();
        // With input parameters ignored, a single mandatory input makes the template unusable,
        // because no value could ever be supplied for it.
        if( !param.isOptional() && ignoreInputParameter ) {
          String msg = "Template input parameter '%s' of template '%s' is mandatory but the event handler is configured to ignore all input parameters. Therefore it cannot start an instance of this template.";
          msg = String.format( msg, name, ret.getID() );
          throw new ConfigurationException( msg );
        }
        // A mandatory input needs an explicit mapping entry; the fallback to a same-named column
        // in processResultSetRow applies to it only when some key under its name exists.
        if( !param.isOptional() && paramMapping.subset( name ).isEmpty()  ) {
          String msg = "Template input parameter '%s' of template '%s' is mandatory but the event handler has no configuration on where to get its value from. Therefore it cannot start an instance of this template.";
          msg = String.format( msg, name, ret.getID() );
          throw new ConfigurationException( msg );
        }
      }

      // Reverse check: every mapping key must belong to a real input, so a typo or a stale mapping
      // is rejected instead of being silently ignored.
      Iterator<String> keys = paramMapping.getKeys();
      while( keys.hasNext() ) {
        String key = keys.next();
        String name;
        // Strips the last dotted segment, so "Customer.ColumnIndex" yields "Customer"; a key with
        // no dot is taken as the parameter name itself.
        int li = key.lastIndexOf( "." );
        if( li > -1 ) {
          name = key.substring( 0, li );
        } else {
          name = key;
        }
        if( !inputParams.containsKey( name ) ) {
          String msg = "There is a configuration for the input parameter '%s' but the template '%s' does not have this input parameter. Please make sure that you the process template/process type is used that you intend to use.";
          msg = String.format( msg, name, ret.getID() );
          throw new ConfigurationException( msg );
        }
      }

    }
    
    return ret;

  }

  // Returns true only for an unconsumed ResultSetEvent whose rows were all processed; other events
  // and consumed events are left alone and yield false.
  @Override
  public boolean handleEvent( Event eve, boolean consumed ) throws EventHandlingException {

    boolean ret = false;

    if ( eve instanceof ResultSetEvent && !consumed ) {
      ResultSetEvent event = (ResultSetEvent) eve;
      // A fresh session per event is used both for a template lookup and for creating and starting
      // every instance of this event.
      SessionToken session = eventManager.createSession();

      // The template is null only after an earlier event reset it, because the constructor fails
      // without one; this branch retries the lookup and turns failures into
      // EventHandlingException.
      if ( template == null ) {
        try {
          template = getAndCheckTemplate( session );
        } catch( ConfigurationException ce ) {
          String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') since there are problems with the configured input parameter.";
          msg = String.format( msg, processType, eve.getEventType(), eve.getSourceType(),
                               eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg, ce );
        }
        if ( template == null ) {
          String msg = "No template for the process type '%s' to be instantiated for event '%s/%s/%s/%s' (service: '%s') found.";
          msg = String.format( msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
          throw new EventHandlingException( msg );
        }
      }
      // Captured before the loop so the error messages can name the template even after a catch
      // block has cleared the field.
      UUID templateID = template.getID();

      try {
        ResultSet rs = event.getResultSet();

        // first() rewinds to the first row, which JDBC only allows on a scrollable result set; an
        // empty result set starts nothing and still yields true.
        if ( rs.first() ) {
          do {
            InstanceDataContainer dataContainer = null;
            // The input parameters are taken from the template for every row and filled into a new
            // container per row, so values never leak from one row to the next.
            if ( !ignoreInputParameter ) {
              Collection<? extends Parameter> inParams = template.getInputParameters();
              dataContainer = eventManager.createInstanceDataContainer( session, templateID );
              processResultSetRow( rs, inParams, dataContainer, paramMapping, templateID );
            }

            // Instances of earlier rows are already started when a later row fails, because the
            // exception leaves the loop without undoing them.
            eventManager.createAndStartInstance( session, templateID, dataContainer );
            // Marking happens after the start, so a row whose start threw is never marked as
            // handled.
            markHandledRow( rs );
          } while ( rs.next() );
        }
      } catch( IllegalArgumentException iae ) {
        // Failures that point at the template itself clear the cache so the next event fetches the
        // latest template; SQL, mapping, URI and IO failures keep the template.
        template = null;
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template does not exist any more. For the next event a new template of the process type will be retrieved.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, iae );
      } catch( InvalidTemplateStateException itse ) {
        template = null;
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template is in the wrong state. For the next event a new template of the process type will be retrieved.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, itse );
      } catch( InvalidDataContainerException idce ) {
        template = null;
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to problems with the instance data container. For the next event a new template of the process type will be retrieved.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(),
                             eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, idce );
      } catch( SQLException sqle ) {
        // Also covers a missing column reported by findColumn in processResultSetRow and rows that
        // markHandledRow could not mark.
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to problems when accessing the result set.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(),
                             eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, sqle );
      } catch( ApplicationEnvironmentException aee ) {
        // Raised by processResultSetRow when a configured ColumnIndex lies beyond the columns of
        // the result set.
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to problems with the mapping of result set columns to parameter.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(),
                             eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, aee );
      } catch( InvalidDataTypeException idte ) {
        template = null;
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter having the wrong data type. For the next event a new template of the process type will be retrieved.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(),
                             eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, idte );
      } catch( NoSuchParameterException nspe ) {
        template = null;
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter not being present in the instance data container. For the next event a new template of the process type will be retrieved.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, nspe );
      } catch( URISyntaxException urise ) {
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to the result set not providing a valid value for an URI input parameter.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, urise );
      } catch( IOException ioe ) {
        String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to a problem when creating an UDT value for an input parameter.";
        msg = String.format( msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString( eve.getEventManager() ) );
        throw new EventHandlingException( msg, ioe );
      }
      ret = true;
    }

    return ret;
  }

  /**
   * Determines values for the input parameter of a new instance to be started.
   * 
   * @param rs
   * @param inParams
   * @param dataContainer
   * @param paramMapping
   * @param templateID
   * @throws URISyntaxException
   * @throws SQLException
   * @throws InvalidDataTypeException
   * @throws NoSuchParameterException
   * @throws IOException 
   */
  private void processResultSetRow( ResultSet rs, Collection<? extends Parameter> inParams, InstanceDataContainer dataContainer, Configuration paramMapping, UUID templateID ) throws URISyntaxException, SQLException, InvalidDataTypeException, NoSuchParameterException,
      IOException {

    // For every input parameter of the template, ColumnIndex is used if it is set; otherwise
    // ColumnName is used, and failing both, a column named like the parameter.
    for ( Parameter param : inParams ) {
      String paramName = param.getName();
      String confIndex = String.format( "%s.%s", paramName, "ColumnIndex" );
      String confName = String.format( "%s.%s", paramName, "ColumnName" );
      // ColumnIndex wins when both ColumnIndex and ColumnName are configured for the same
      // parameter.
      if ( paramMapping.getString( confIndex ) != null ) {
        // param defined by ColumnIndex
        int columnCount = rs.getMetaData().getColumnCount();
        // The index is 0-based in the configuration; a non-numeric value throws
        // NumberFormatException, which handleEvent does not catch.
        int columnIndex = Integer.parseInt( paramMapping.getString( confIndex ) );
        // With 3 columns, indexes 0 to 2 pass and 3 is rejected, since readColumnByIndex adds 1 to
        // reach JDBC's 1-based numbering.
        if ( columnIndex >= columnCount ) {
          String msg = "The result set produced by the SQL statement for starting an instance of template '%s' only contains %d columns, but the configuration specifies the column with the the (0-based) index %d for the instance input parameter '%s'!";
          msg = String.format( msg, templateID, columnCount, columnIndex, paramName );
          throw new ApplicationEnvironmentException( msg, 0L );
        }
        readColumnByIndex( param, rs, dataContainer, columnIndex );
      } else {
        String columnName;
        if ( paramMapping.getString( confName ) != null ) {
          // param defined by ColumnName
          columnName = paramMapping.getString( confName );
        } else {
          // neither ColumnIndex nor ColumnName is set
          // let's assume the column name to be the same as parameter name (validation is done below)
          columnName = paramName;
        }
        // check column name to prevent too little feedback if the sql statement is misconfigured
        rs.findColumn( columnName );
        // findColumn throws SQLException for an unknown name, so a misconfigured column fails here
        // with a column-related message before any value is read.
        readColumnByName( param, rs, dataContainer, columnName );
      }
    }
  }

  // Reads one column by position and stores it in the container under the parameter's name, using
  // the getter that matches the parameter's data type; an SQL NULL becomes an explicit null value.
  private void readColumnByIndex( Parameter param, ResultSet rs, InstanceDataContainer dataContainer, int columnIndex ) throws NoSuchParameterException,
      InvalidDataTypeException, SQLException, URISyntaxException {

    String paramName = param.getName();
    // Configured index 0 becomes JDBC column 1.
    columnIndex += 1; // count from 1 instead of 0 as specified in configuration

    switch ( param.getDataType() ) {
      case INTEGER: {
        long value = rs.getLong( columnIndex );
        // wasNull must follow the getter directly, because primitive getters return 0 or false for
        // NULL and only wasNull tells the two apart.
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setInteger( paramName, value );
        }
        break;
      }
      case FLOAT: {
        double value = rs.getDouble( columnIndex );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setFloat( paramName, value );
        }
        break;
      }
      case STRING: {
        String value = rs.getString( columnIndex );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setString( paramName, value );
        }
        break;
      }
      case BOOLEAN: {
        boolean value = rs.getBoolean( columnIndex );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setBoolean( paramName, value );
        }
        break;
      }
      case DATE: {
        Date value;
        // Chooses getDate, getTime or getTimestamp from the column's SQL type, using the calendar
        // from JDBCTools.createUTCCalendar; all other types are read as a timestamp.
        int typeCode = rs.getMetaData().getColumnType( columnIndex );
        if ( typeCode == java.sql.Types.DATE ) {
          value = rs.getDate( columnIndex, JDBCTools.createUTCCalendar() );
        } else if ( typeCode == java.sql.Types.TIME ) {
          value = rs.getTime( columnIndex, JDBCTools.createUTCCalendar() );
        } else {
          value = rs.getTimestamp( columnIndex, JDBCTools.createUTCCalendar() );
        }
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setDate( paramName, value );
        }
        break;
      }
      case URI: {
        String valueString = rs.getString( columnIndex );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          // A string that is not a valid URI throws URISyntaxException, which handleEvent reports
          // as an invalid URI value.
          URI value = new URI( valueString );
          dataContainer.setURI( paramName, value );
        }
        break;
      }
      case USERDEFINED: {
        byte[] valueBytes = rs.getBytes( columnIndex );
        // The raw bytes are wrapped with the parameter's UDT name to form the value stored for
        // user-defined types.
        UDTValue value = new ADEPT2UDTValue( param.getUDTName(), valueBytes );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setUDT( paramName, value );
        }
        break;
      }
      // Reached only by a data type that has no case above; it throws AssertionError, which is not
      // one of the exceptions handleEvent catches.
      default:
        throw new AssertionError( param.getDataType() + " not supported/implemented" );
    }
  }

  // Same conversions as readColumnByIndex, but the columns are addressed by label;
  // processResultSetRow has already confirmed with findColumn that the column exists.
  private void readColumnByName( Parameter param, ResultSet rs, InstanceDataContainer dataContainer, String columnName ) throws NoSuchParameterException,
      InvalidDataTypeException, SQLException, URISyntaxException {

    String paramName = param.getName();

    switch ( param.getDataType() ) {
      case INTEGER: {
        long value = rs.getLong( columnName );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setInteger( paramName, value );
        }
        break;
      }
      case FLOAT: {
        double value = rs.getDouble( columnName );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setFloat( paramName, value );
        }
        break;
      }
      case STRING: {
        String value = rs.getString( columnName );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setString( paramName, value );
        }
        break;
      }
      case BOOLEAN: {
        boolean value = rs.getBoolean( columnName );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setBoolean( paramName, value );
        }
        break;
      }
      case DATE: {
        Date value;
        // The SQL type must be read from metadata by position, so the columns are searched for a
        // name matching case-insensitively; if none matches, the index stays at 1.
        int columnIndex = 1;
        ResultSetMetaData meta = rs.getMetaData();
        for ( int i = 1; i <= meta.getColumnCount(); i++ ) {
          if ( meta.getColumnName( i ).equalsIgnoreCase( columnName ) ) {
            columnIndex = i;
            break;
          }
        }
        // The type code only picks the getter, while the value itself is still read by column
        // name.
        int typeCode = meta.getColumnType( columnIndex );
        if ( typeCode == java.sql.Types.DATE ) {
          value = rs.getDate( columnName, JDBCTools.createUTCCalendar() );
        } else if ( typeCode == java.sql.Types.TIME ) {
          value = rs.getTime( columnName, JDBCTools.createUTCCalendar() );
        } else {
          value = rs.getTimestamp( columnName, JDBCTools.createUTCCalendar() );
        }
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setDate( paramName, value );
        }
        break;
      }
      case URI: {
        String valueString = rs.getString( columnName );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          URI value = new URI( valueString );
          dataContainer.setURI( paramName, value );
        }
        break;
      }
      case USERDEFINED: {
        byte[] valueBytes = rs.getBytes( columnName );
        UDTValue value = new ADEPT2UDTValue( param.getUDTName(), valueBytes );
        if ( rs.wasNull() ) {
          dataContainer.setNull( paramName );
        } else {
          dataContainer.setUDT( paramName, value );
        }
        break;
      }
      default:
        throw new AssertionError( param.getDataType() + " not supported/implemented" );
    }
  }

  /**
   * Marks row, either by inserting into a table, by deletion, or by updating columns.
   * 
   * @param rs
   * @throws SQLException
   * @throws EventHandlingException
   */
  private void markHandledRow( ResultSet rs ) throws SQLException, EventHandlingException {

    // Runs once per started instance, before the cursor moves on, so it acts on the row that
    // supplied the instance's data.
    if ( insertRow ) {
      // The insert uses the connection of the statement that produced the result set.
      Connection con = rs.getStatement().getConnection();
      PreparedStatement stmt = null;
      try {
        String tableName = options.getString( "Table" );
        // Splitting on commas with surrounding whitespace turns "id , src" into "id" and "src".
        String[] columnNames = options.getString( "IdColumns" ).split( "\\s*,\\s*" );
        String sql = "INSERT INTO %s (%s) VALUES (%s)";
        // Table and column names are placed into the SQL text as configured, and each value is
        // bound as a parameter, one placeholder per ID column.
        sql = String.format( sql, tableName, StringTools.join( ", ", columnNames ), StringTools.repeat( "?", ", ", columnNames.length ) );
        stmt = con.prepareStatement( sql );
        for ( int i = 0; i < columnNames.length; ++i ) {
          // The values are copied from the current row's columns of the same names, so each
          // IdColumns entry must also be a column of the result set.
          stmt.setObject( i + 1, rs.getObject( columnNames[i] ) );
        }
        stmt.executeUpdate();
        // The finally block closes the statement quietly, so a failed executeUpdate still releases
        // it and the SQLException reaches handleEvent.
        stmt = JDBCTools.close( stmt );
      } finally {
        JDBCTools.closeQuietly( stmt );
      }
    } else if ( deleteRow ) {
      // Deletes the current row through the result set, which JDBC allows only for an updatable
      // result set.
      rs.deleteRow();
    } else if ( updateRow ) {
      // Mark the rows as handled as configured
      for ( Iterator<String> keys = options.getKeys(); keys.hasNext(); ) {
        // Every key in the UpdateRow subset is a column name, and its value is the mark written
        // into that column.
        String columnName = keys.next();
        int columnIndex;
        try {
          // An unknown column is reported with the column's name instead of the bare SQLException.
          columnIndex = rs.findColumn( columnName );
        } catch( SQLException ex ) {
          String msg = "The column '%s' - configured to be updated by this" + "handler - could not be found in the result set.";
          msg = String.format( msg, columnName );
          throw new EventHandlingException( msg, ex );
        }

        // The JDBC type of the column selects the updater and how the configured string value is
        // converted.
        int columnType = rs.getMetaData().getColumnType( columnIndex );
        switch ( columnType ) {
          case Types.CHAR:
          case Types.CLOB:
          case Types.LONGVARCHAR:
          case Types.VARCHAR:
            rs.updateString( columnIndex, options.getString( columnName ) );
            break;
          case Types.BIGINT:
            rs.updateLong( columnIndex, options.getLong( columnName ) );
            break;
          case Types.NUMERIC:
          case Types.DECIMAL: {
            // A positive scale means the column holds fractions, so the value is written as a
            // double.
            if ( rs.getMetaData().getScale( columnIndex ) > 0 ) {
              // scale > 0 means it is decimal point prone
              rs.updateDouble( columnIndex, options.getDouble( columnName ) );
            } else {
              // For whole numbers the precision selects the updater: above 10 long, 6 to 10 int, 4
              // to 5 short, otherwise byte; a NUMERIC(8,0) column is therefore updated with
              // updateInt.
              int precision = rs.getMetaData().getPrecision( columnIndex );
              if ( precision > 10 ) {
                rs.updateLong( columnIndex, options.getLong( columnName ) );
              } else if ( precision > 5 ) {
                rs.updateInt( columnIndex, options.getInt( columnName ) );
              } else if ( precision > 3 ) {
                rs.updateShort( columnIndex, options.getShort( columnName ) );
              } else {
                rs.updateByte( columnIndex, options.getByte( columnName ) );
              }
            }
            break;
          }
          case Types.TINYINT:
            rs.updateByte( columnIndex, options.getByte( columnName ) );
            break;
          case Types.INTEGER:
            rs.updateInt( columnIndex, options.getInt( columnName ) );
            break;
          case Types.SMALLINT:
            rs.updateShort( columnIndex, options.getShort( columnName ) );
            break;
          case Types.REAL:
            rs.updateFloat( columnIndex, options.getFloat( columnName ) );
            break;
          case Types.DOUBLE:
          case Types.FLOAT:
            rs.updateDouble( columnIndex, options.getDouble( columnName ) );
            break;
          case Types.DATE:
            // DATE and TIMESTAMP columns receive the current time, so their configured value only
            // names the column.
            rs.updateDate( columnIndex, new java.sql.Date( System.currentTimeMillis() ) );
            break;
          case Types.TIMESTAMP:
            rs.updateTimestamp( columnIndex, new Timestamp( System.currentTimeMillis() ) );
            break;
          default:
            // Any other column type stops marking with an error that names the type and its
            // numeric code.
            String columnTypeName = rs.getMetaData().getColumnTypeName( columnIndex );
            String msg = "The column type %s (%d) of column '%s' is not supported.";
            msg = String.format( msg, columnTypeName, columnType, columnName );
            throw new EventHandlingException( msg );
        }
        // Writes the pending column change back to the database; it runs after each configured
        // column rather than once per row.
        rs.updateRow();
      }
    }
  }
}
