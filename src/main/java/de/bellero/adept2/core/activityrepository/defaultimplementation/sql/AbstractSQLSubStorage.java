package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Base of the SQL sub-storages of the activity repository. It gives shared access to the storage,
 * model factory and transaction manager, and holds the conversions between model values and
 * database columns. Each setter and its getter form a pair whose encodings must match, since rows
 * written by one are read by the other.
 */
abstract class AbstractSQLSubStorage
{ 
  private final SQLActivityRepositoryStorage storage;
  protected final Logger logger;
  protected final long initialIteratorAliveTime;
  protected final long iteratorAliveTimeExtension;
  
  
  
  /**
   * The string that is used to mark a <code>null</code> value in the database
   * for {@link String}s.
   * <p>
   * All {@link String}s will be stored directly in the database, only two
   * exceptions exist: 
   * <ul>
   *  <li><code>null</code> is stored as {@link #STRING_NULL}</li>
   *  <li>the empty string is stored as {@link #STRING_EMPTY}</li>
   * </ul>
   * <p>
   * Note: The character '$' is escaped as "$$". This is the only escaping that 
   * is performed.
   */
  static final String STRING_NULL = "$AR_NULL$";
  
  
  
  /**
   * The string that is used to mark the empty string in the database
   * 
   * @see #STRING_NULL
   */
  static final String STRING_EMPTY = "$AR_EMPTY$";
  
  
  
  /**
   * Constructor
   * 
   * @param aStorage
   *          the storage this is a part of
   * @param initialIteratorAliveTime
   *          the initial alive time of iterators
   * @param iteratorAliveTimeExtension
   *          the extension of the alive time of iterators
   */
  AbstractSQLSubStorage( SQLActivityRepositoryStorage aStorage, long initialIteratorAliveTime, long iteratorAliveTimeExtension )
  { 
      ArgChecks.notNull( aStorage, "storage" );
      this.storage = aStorage;
      
      // The logger is taken from the storage, which is why the storage is checked for null first.
      this.logger = storage.getLogger();
      this.initialIteratorAliveTime = initialIteratorAliveTime;
      this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
  }
  
  
  
  /**
   * Getter
   * 
   * @return the storage
   */
  SQLActivityRepositoryStorage getStorage()
  { 
    return storage;
  }
  
  
  
  /**
   * Getter
   * 
   * @return the {@link ActivityModelFactory}
   */
  ActivityModelFactory getModelFactory()
  { 
    return getStorage().getModelFactory();
  }
  
  
  
  /**
   * Getter
   * 
   * @return the {@link TxManager} to use
   */
  TxManager<SessionToken> getTxManager()
  { 
    return getStorage().getTxManager();
  }
  
  
  
  /**
   * Checks that the given name does not contain any invalid characters
   * 
   * @param name
   *          the name to check
   * 
   * @throws IllegalArgumentException
   *           if the checks fail
   */
  static void checkName(String name) 
  { 
    // Fails on the first disallowed character in array order. A null name throws
    // NullPointerException from indexOf, and an empty name passes.
    for (char illegal : ActivityConstants.DISALLOWED_NAME_CHARACTERS)
    { 
      if (name.indexOf(illegal) > -1)
      { 
        String msg = "The name must not contain '%s' characters!";
        msg = String.format(msg, illegal);
        throw new IllegalArgumentException(msg);
      }
    }
  }
  /**
   * Ensures that the revision with the given <code>revisionNo</code> exists.
   * 
   * @param session
   *          the session
   * @param revisionNo
   *          the revision number
   */
  void ensureRevisionExists(SessionToken session, long revisionNo) 
  { 
    // The returned data is not used; the method relies on the lookup itself for the check.
    getStorage().getRevisionStorage().getRevisionData(session, revisionNo);
  }
  
  
  
  /**
   * Ensures that the branch with the given <code>branchNo</code> exists.
   * 
   * @param session
   *          the session
   * @param branchNo
   *          the branch number
   */
  void ensureBranchExists(SessionToken session, long branchNo) 
  { 
    // The returned data is not used; the method relies on the lookup itself for the check.
    getStorage().getRevisionStorage().getBranchData(session, branchNo);
  }
  
  
  
  /**
   * Retrieves all parameters for the given element ID (e.g. process type ID or 
   * activity template ID)
   * 
   * @param session
   *          the session
   * @param parameterRefIDColumnName
   *          the name of the column that contains the element ID 
   *          (e.g. process type ID).
   * @param parameterRefID
   *          the ID of the element 
   *          (e.g. process type ID or activity template ID)
   * @return
   *          a map containing all parameters
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws DataConsistencyException
   *           if the database contains values that could not be mapped to java
   *           types
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading the XML values
   */
  Map<AccessType, Map<String, StorageActivityModelParameter>> retrieveParameters(
      SessionToken session, String parameterRefIDColumnName, long parameterRefID) 
      throws SQLException, DataConsistencyException, XMLFormatException, 
      IOException
  { 
    ArgChecks.notNull( session, "session");
    
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    { 
      // The reading methods in this class pass true here, while the modifying methods pass false.
      con = getTxManager().startTransaction( session, true );
      String sql = Queries.ParameterQuery.RETRIEVE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      int col = 0;
      pstmt.setLong( ++col, parameterRefID );
      
      // execute
      rs = pstmt.executeQuery();
      
      // Both maps are present even when no row matches, so callers get empty maps rather than null
      // for either access type.
      Map<AccessType, Map<String, StorageActivityModelParameter>> result;
      result = new HashMap<AccessType, Map<String,StorageActivityModelParameter>>();
      result.put( AccessType.READ, new HashMap<String, StorageActivityModelParameter>() );
      result.put( AccessType.WRITE, new HashMap<String, StorageActivityModelParameter>() );
      
      while (rs.next())
      { 
        boolean isRemoved = rs.getBoolean("removed");
        AccessType accessType = getAccessType(rs, "accessType");        
        
        // A null value in the result marks a parameter explicitly removed, as opposed to a name
        // that is absent from the map.
        if (isRemoved)
        { 
          // no need to read the remaining values, they are null anyway,
          // instead, just add a null value to the result
          String name = rs.getString("name");
          result.get(accessType).put(name, null);
        }
        else
        {  
          StorageActivityModelParameter param = readParameter(rs);
          result.get(accessType).put(param.getName(), param);
        }
      }
      
      // Reached only when no exception was thrown; closeTransaction in the finally block runs on
      // every path.
      getTxManager().finishTransaction( rs, pstmt, session );
      return result;
    }
    finally
    {
      getTxManager().closeTransaction( rs, pstmt, session );
    }
  }
  
  
  
  /**
   * Persists the given parameters for an element in the repository
   * 
   * @param session
   *          the current session
   * @param parameterRefIDColumnName
   *          the name of the column to store the parameters in
   * @param parameterRefID
   *          the ID of the parameterised element (e.g. the process type
   *          version ID or the activity template ID)
   * @param inputParams
   *          the input parameters
   * @param outputParams
   *          the output parameters
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws IOException
   *           if an error occurs writing the XML values
   */
  void updateParameters( SessionToken session, String parameterRefIDColumnName,
      long parameterRefID, Map<String, StorageActivityModelParameter> inputParams,
      Map<String, StorageActivityModelParameter> outputParams) 
      throws SQLException, IOException
  { 
    ExtendedConnection con = null;
    ExtendedPreparedStatement pstmt = null;
    try
    { 
      con = getTxManager().startTransaction( session, false ); 
      
      // first delete all existing parameters
      String sql = Queries.ParameterQuery.DELETE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      pstmt.setLong(1, parameterRefID);
      pstmt.executeUpdate();
      // The delete statement is closed and the reference replaced before the insert statement is
      // prepared, so the finally block only deals with the statement still in use.
      pstmt = getTxManager().close( pstmt );
      
      // now add the new parameters
      sql = Queries.ParameterQuery.CREATE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      // Input parameters are stored with AccessType.READ and output parameters with
      // AccessType.WRITE; retrieveParameters splits the rows back by the same key. HashMap
      // iteration order decides the insert order.
      Map<AccessType, Map<String, StorageActivityModelParameter>> allParameters;
      allParameters = new HashMap<AccessType, Map<String,StorageActivityModelParameter>>();
      allParameters.put(AccessType.READ, inputParams);
      allParameters.put(AccessType.WRITE, outputParams);
      
      for (Entry<AccessType, Map<String, StorageActivityModelParameter>> entry 
          : allParameters.entrySet())
      { 
        Map<String, StorageActivityModelParameter> params = entry.getValue();
        for (Entry<String, StorageActivityModelParameter> paramEntry: params.entrySet())
        { 
          StorageActivityModelParameter param = paramEntry.getValue();
    
          // col restarts for every row because the same prepared statement is rebound and executed
          // once per parameter. The name bound is the map key, not param.getName().
          int col = 0;
          pstmt.setLong(++col, parameterRefID);
          setAccessType(pstmt, ++col, entry.getKey());
          pstmt.setString(++col, paramEntry.getKey());
          
          // A null map value is stored as a row flagged removed, with all other columns null.
          // retrieveParameters turns such a row back into a null entry, so the name stays recorded
          // as removed rather than missing.
          if (param != null)
          { 
            pstmt.setBoolean(++col, false /* removed */);
            setString(pstmt, ++col, param.getDescription(), param.isDescriptionInherited());
            setString(pstmt, ++col, param.getDeveloperDescription(), param.isDeveloperDescriptionInherited());
            setDataType(pstmt, ++col, param.isDataTypeInherited() ? null : param.getDataType());
            // The UDT name follows the data type inheritance flag; parameters have no separate
            // flag for it here.
            setString(pstmt, ++col, param.getUDTName(), param.isDataTypeInherited());
            // setUUID fills two columns and returns the index of the second, so col must be
            // reassigned here or every later column would shift by one.
            col = setUUID(pstmt, ++col, param.isIdentifierIDInherited() ? null : param.getIdentifierID());
            setBoolean(pstmt, ++col, param.isOptional(), param.isOptionalInherited());
            setBoolean(pstmt, ++col, param.isVirtual(), param.isVirtualInherited());
            setBoolean(pstmt, ++col, param.isFailure(), param.isFailureInherited());
            setString(pstmt, ++col, param.getDefaultValue(), param.isDefaultValueInherited());
            setConfigurationDescription(pstmt, ++col, param.getConfigurationDescription());
            setActivityConfiguration(pstmt, ++col, param.getConfiguration());
            setPluginData(pstmt, ++col, param);
            setUserAttributes(pstmt, ++col, param.getUserAttributes());
          }
          else
          { 
            pstmt.setBoolean(++col, true /* removed */);
            pstmt.setString(++col, null /* description */);
            pstmt.setString(++col, null /* devDescription */);
            setDataType(pstmt, ++col, null /* dataType */);
            pstmt.setString(++col, null /* UDT Name */);
            col = setUUID(pstmt, ++col, null);
            pstmt.setNull(++col);
            pstmt.setNull(++col);
            pstmt.setNull(++col);
            pstmt.setString(++col, null /* default value */);
            setConfigurationDescription(pstmt, ++col, null /* configuration description */);
            setConfiguration(pstmt, ++col, null /* configuration */);
            setPluginData( pstmt, ++col, null );
            setUserAttributes(pstmt, ++col, null );
          }
          // The row ID is always the last bound column and is drawn from "AR_ParamID" once per
          // row. The bind order in both branches must match the column order of
          // Queries.ParameterQuery.CREATE.
          pstmt.setLong( ++col, con.nextID( "AR_ParamID" ) );
          pstmt.executeUpdate();
        }
      }
      getTxManager().finishTransaction( pstmt, session );
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  
  /**
   * Builds a parameter from the current row of a row not flagged removed. Columns holding SQL NULL
   * come back as null values, which is how inherited values are represented.
   */
  private StorageActivityModelParameter readParameter(ResultSet rs)
      throws SQLException, DataConsistencyException, XMLFormatException, 
      IOException
  { 
    String name = rs.getString("name");
    String description = getString(rs, "description");
    String devDescription = getString(rs, "devDescription");
    ProcessConstants.AdeptDataType dataType = getDataType( rs, "dataType" );
    // For parameters the UDT name was written through setString with escaping, so it is read back
    // through getString, unlike in readParameterTemplate.
    String udtName = getString(rs, "udtName");
    UUID identifierID = getUUID(rs, "identifierID");
    Boolean isOptional = getBoolean( rs, "isOptional" );
    Boolean isVirtual = getBoolean( rs, "isVirtual" );
    Boolean isFailure = getBoolean( rs, "isFailure" );
    String defaultValue = getString( rs, "defaultValue" );
    StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
    StorageActivityConfiguration conf = getActivityConfiguration(rs, "configuration");
    PluginDataContainer pluginData = getPluginData( rs );
    Map<String, String> userAttributes = getUserAttributes(rs);
    return getModelFactory().createStorageParameter( name, description, 
        devDescription, dataType, udtName, identifierID, isOptional, 
        isVirtual, isFailure, defaultValue, confDesc, conf, pluginData, 
        userAttributes);
  }
  
  
  
  /**
   * Deletes all parameters for the given element ID (e.g. process type ID or 
   * activity template ID) from the database. 
   * <p>
   * NOTE: There is no way to restore parameters totally! After calling this
   * method, the only way to restore all parameters in all revisions is to 
   * add them again!
   * 
   * @param session
   *          the session
   * @param parameterRefIDColumnName
   *          the name of the column that contains the element ID 
   *          (e.g. process type ID).
   * @param parameterRefID
   *          the ID of the element 
   *          (e.g. process type ID or activity template ID)
   * @throws SQLException
   *           if an error occurs accessing the database
   */
  void deleteParameters(SessionToken session, 
      String parameterRefIDColumnName, long parameterRefID) throws SQLException
  { 
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    try
    { 
      con = getTxManager().startTransaction( session, false ); 
      String sql = Queries.ParameterQuery.DELETE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      int col = 0;
      pstmt.setLong( ++col, parameterRefID );
      
      // Removes every row for the element, including rows that mark a parameter as removed.
      pstmt.executeUpdate();
      getTxManager().finishTransaction( pstmt, session );
    }
    finally
    {
      getTxManager().closeTransaction( pstmt, session );
    }
  }
  
  
  
  /**
   * Retrieves all parameter templates for the given element ID (e.g. process 
   * type ID or activity template ID)
   * 
   * @param session
   *          the session
   * @param parameterRefIDColumnName
   *          the names of the columns that contain the element ID 
   *          (e.g. process type ID). In case it is a composite key, all columns of this 
   *          composite key must be given here. The order of these column names must sort 
   *          them in the same order as the values in <code>parameterRefIDValues</code>.
   * @param parameterRefIDValues
   *          the values of the ID of the element 
   *          (e.g. process type ID or activity template ID) as described in 
   *          <code>parameterRefIDColumnName</code>.
   * @return
   *          a map containing all parameter templates
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws DataConsistencyException
   *           if the database contains values that could not be mapped to java
   *           types
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading the XML values
   */
  Map<String, StorageParameterTemplate> retrieveParameterTemplates(
      SessionToken session, String[] parameterRefIDColumnName, 
      Object... parameterRefIDValues) 
      throws SQLException, DataConsistencyException, XMLFormatException, 
      IOException
  { 
    // Passes no optional columns, so only the ID columns restrict the rows.
    return retrieveParameterTemplates(session, parameterRefIDColumnName, 
        new String[0], parameterRefIDValues);
  }

  
  
  /**
   * Retrieves all parameter templates for the given element ID (e.g. process 
   * type ID or activity template ID)
   * 
   * @param session
   *          the session
   * @param parameterRefIDColumnName
   *          the names of the columns that contain the element ID 
   *          (e.g. process type ID). In case it is a composite key, all columns of this 
   *          composite key must be given here. The order of these column names must sort 
   *          them in the same order as the values in <code>parameterRefIDValues</code>.
   * @param parameterRefOptionalColumnName
   *          optional column names which must be null in the DB
   * @param parameterRefIDValues
   *          the values of the ID of the element 
   *          (e.g. process type ID or activity template ID) as described in 
   *          <code>parameterRefIDColumnName</code>.
   * @return
   *          a map containing all parameter templates
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws DataConsistencyException
   *           if the database contains values that could not be mapped to java
   *           types
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading the XML values
   */
  Map<String, StorageParameterTemplate> retrieveParameterTemplates(
      SessionToken session, String[] parameterRefIDColumnName, 
      String[] parameterRefOptionalColumnName, Object... parameterRefIDValues) 
      throws SQLException, DataConsistencyException, XMLFormatException, 
      IOException
  { 
    ArgChecks.notNull( session, "session");
    
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    { 
      con = getTxManager().startTransaction( session, true );
      String sql;
      // Without optional columns the shorter query form is used. The overload without optional
      // columns passes an empty array to reach this branch.
      if (parameterRefOptionalColumnName.length > 0)
        sql = Queries.ParameterTemplateQuery.RETRIEVE( parameterRefIDColumnName, parameterRefOptionalColumnName );
      else
        sql = Queries.ParameterTemplateQuery.RETRIEVE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      int col = 0;
      // Values are bound at positions 1..n in array order, so they must line up with
      // parameterRefIDColumnName. Optional columns take no bound value.
      for (Object value : parameterRefIDValues)
        pstmt.setObject( ++col, value );
      
      // execute
      rs = pstmt.executeQuery();
      Map<String, StorageParameterTemplate> result;
      result = new HashMap<String, StorageParameterTemplate>();
      
      while (rs.next())
      { 
        boolean isRemoved = rs.getBoolean("removed");
        
        // A removed row carries only its template name, and the null value marks the template as
        // explicitly removed.
        if (isRemoved)
        { 
          // no need to read the remaining values, they are null anyway,
          // instead, just add a null value to the result
          String name = rs.getString("templateName");
          result.put(name, null);
        }
        else
        {  
          StorageParameterTemplate tpl = readParameterTemplate(rs);
          result.put(tpl.getTemplateName(), tpl);
        }
      }
      
      getTxManager().finishTransaction( rs, pstmt, session );
      return result;
    }
    finally
    {
      getTxManager().closeTransaction( rs, pstmt, session );
    }
  }
  
  
  
  /**
   * Persists the given parameterTemplates for an element in the repository
   * 
   * @param session
   *          the current session
   * @param parameterTemplates
   *          the {@link StorageParameterTemplate}s
   * @param parameterRefIDColumnName
   *          the names of the columns to store the parameterTemplates in. In 
   *          case of a composite key, all involved column names must be given 
   *          in the correct order.
   * @param parameterRefIDValues
   *          the values of the ID of the parameterized element as described 
   *          in <code>parameterRefIDColumnName</code> (e.g. the process 
   *          type version ID or the activity template ID)
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws IOException
   *           if an error occurs writing the XML values
   */
  void updateParameterTemplates(SessionToken session, 
      Map<String, StorageParameterTemplate> parameterTemplates, 
      String[] parameterRefIDColumnName, 
      Object... parameterRefIDValues) 
      throws SQLException, IOException
  { 
    ExtendedConnection con = null;
    ExtendedPreparedStatement pstmt = null;
    try
    { 
      con = getTxManager().startTransaction( session, false ); 
      
      // first delete all existing parameter templates
      String sql = Queries.ParameterTemplateQuery.DELETE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      int col = 0;
      for (Object value : parameterRefIDValues)
        pstmt.setObject( ++col, value );
      pstmt.executeUpdate();
      pstmt = getTxManager().close( pstmt );
      
      // now add the new parameter templates
      sql = Queries.ParameterTemplateQuery.CREATE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      for (Entry<String, StorageParameterTemplate> tplEntry : parameterTemplates.entrySet())
      { 
        StorageParameterTemplate tpl = tplEntry.getValue();
        
        // col restarts per row. The key values come first, then the template name, then the
        // remaining columns in the order of Queries.ParameterTemplateQuery.CREATE, ending with a
        // new ID from "AR_ParTempID".
        col = 0;
        for (Object value : parameterRefIDValues)
          pstmt.setObject( ++col, value );
        pstmt.setString(++col, tplEntry.getKey());
        
        // A null template is stored as a removed row with all other columns null;
        // retrieveParameterTemplates maps it back to a null entry.
        if (tpl != null)
        { 
          pstmt.setBoolean(++col, false /* isRemoved */);
          setString( pstmt, ++col, tpl.getTemplateDescription(), tpl.isTemplateDescriptionInherited() );
          // An inherited access type is stored as SQL NULL through setAccessType.
          setAccessType( pstmt, ++col, tpl.isAccessTypeInherited() ? null : tpl.getAccessType() );
          setString( pstmt, ++col, tpl.getName(), tpl.isNameInherited() );
          setString( pstmt, ++col, tpl.getDescription(), tpl.isDescriptionInherited() );
          setDataType(pstmt, ++col, tpl.isDataTypeInherited() ? null : tpl.getDataType());
          // The UDT name bypasses the '$' escaping and the null markers; readParameterTemplate
          // reads it raw to match.
          pstmt.setString(++col, tpl.isUDTNameInherited() ? null : tpl.getUDTName());
          col = setUUID(pstmt, ++col, tpl.isIdentifierIDInherited() ? null : tpl.getIdentifierID());
          setBoolean(pstmt, ++col, tpl.isOptional(), tpl.isOptionalInherited());
          setBoolean(pstmt, ++col, tpl.isVirtual(), tpl.isVirtualInherited());
          setBoolean(pstmt, ++col, tpl.isFailure(), tpl.isFailureInherited());
          setString(pstmt, ++col, tpl.getDefaultValue(), tpl.isDefaultValueInherited());
          setConfigurationDescription(pstmt, ++col, tpl.getConfigurationDescription());
          setConfiguration(pstmt, ++col, tpl.getConfiguration());
          setPluginData(pstmt, ++col, tpl);
          setUserAttributes(pstmt, ++col, tpl.getUserAttributes());
        }
        else
        { 
          pstmt.setBoolean(++col, true /* removed */);
          pstmt.setString( ++col, null /* templateDescription */);
          setAccessType( pstmt, ++col, null /* accessType */ );
          pstmt.setString( ++col, null /* name */ );
          pstmt.setString(++col, null /* description */);
          setDataType(pstmt, ++col, null /* dataType */);
          pstmt.setString(++col, null /* UDT Name */);
          col = setUUID(pstmt, ++col, null /* identifierID */);
          pstmt.setNull(++col);
          pstmt.setNull(++col);
          pstmt.setNull(++col);
          pstmt.setString(++col, null /* default value */);
          setConfigurationDescription(pstmt, ++col, null /* configuration description */);
          setConfiguration(pstmt, ++col, null /* configuration */);
          setPluginData( pstmt, ++col, null );
          setUserAttributes(pstmt, ++col, null );
        }
        pstmt.setLong( ++col, con.nextID( "AR_ParTempID" ) );
        pstmt.executeUpdate();
      }
      getTxManager().finishTransaction( pstmt, session );
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  
  /**
   * Builds a parameter template from the current row of a row not flagged removed. Columns holding
   * SQL NULL come back as null values, which is how inherited values are represented.
   */
  private StorageParameterTemplate readParameterTemplate(ResultSet rs)
      throws SQLException, DataConsistencyException, XMLFormatException, 
      IOException
  { 
    String templateName = rs.getString( "templateName" );
    String templateDescription = getString(rs, "templateDescription");
    String name = getString(rs, "name");
    String description = getString(rs, "description");
    ProcessConstants.AdeptDataType dataType = getDataType( rs, "dataType" );
    // The template's UDT name is written with plain setString, without escaping or markers, so it
    // is read raw here rather than through getString. Both sides must change together.
    String udtName = rs.getString( "udtName" );
    UUID identifierID = getUUID( rs, "identifierID" );
    AccessType accessType = getAccessType( rs, "accessType" );
    Boolean isOptional = getBoolean( rs, "isOptional" );
    Boolean isVirtual = getBoolean( rs, "isVirtual" );
    Boolean isFailure = getBoolean( rs, "isFailure" );
    String defaultValue = getString( rs, "defaultValue" );
    StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
    StorageConfiguration conf = getConfiguration(rs, "configuration");
    PluginDataContainer pluginData = getPluginData( rs );
    Map<String, String> userAttributes = getUserAttributes(rs);
    return getModelFactory().createStorageParameterTemplate( templateName, 
          templateDescription, accessType, name, description, 
          dataType, udtName, identifierID, isOptional, 
          isVirtual, isFailure, defaultValue, confDesc, conf, pluginData, 
          userAttributes);
  }
  
  
  
  
  /**
   * Deletes all parameter templates for the given element ID (e.g. process type ID or 
   * activity template ID) from the database. 
   * <p>
   * NOTE: There is no way to restore parameterTemplates totally! After calling this
   * method, the only way to restore all parameterTemplates in all revisions is to 
   * add them again!
   * 
   * @param session
   *          the session
   * @param parameterRefIDColumnName
   *          the name(s) of the column(s) that contains the element ID 
   *          (e.g. process type ID). Must contain all columns
   *          in case of a composite ID. The order of the 
   *          column names represents the order of the values in parameterRefIDValues,
   *          i.e. the first column name corresponds to the first value in parameterRefIDValues.
   * @param parameterRefIDValues
   *          the ID of the element 
   *          (e.g. process type ID or activity template ID)
   * @throws SQLException
   *           if an error occurs accessing the database
   */
  void deleteParameterTemplates(SessionToken session, 
      String[] parameterRefIDColumnName, Object... parameterRefIDValues) throws SQLException
  { 
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    try
    { 
      con = getTxManager().startTransaction( session, false ); 
      String sql = Queries.ParameterTemplateQuery.DELETE( parameterRefIDColumnName );
      pstmt = con.prepareStatement( sql );
      
      int col = 0;
      for (Object value : parameterRefIDValues)
        pstmt.setObject( ++col, value );
      
      // Removes every row matching all key values, including rows that mark a template as removed.
      pstmt.executeUpdate();
      getTxManager().finishTransaction( pstmt, session );
    }
    finally
    {
      getTxManager().closeTransaction( pstmt, session );
    }
  }
  
  
  
  
  
  /**
   * Extracts any {@link Boolean} from a {@link ResultSet}.
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the table column to extract the Boolean from
   * @return
   *          the Boolean
   * @throws SQLException
   *           if a database error occurs
   */
  Boolean getBoolean( ResultSet rs, String columnName ) throws SQLException
  { 
    // getBoolean on the result set yields false for SQL NULL, so wasNull must be checked right
    // afterwards to return null instead.
    Boolean result = rs.getBoolean( columnName );
    if (rs.wasNull()) 
      result = null;
    return result;
  }
  
  
  
  /**
   * Stores Boolean in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column in which to store the Boolean
   * @param boole
   *          the {@link Boolean} to store
   * @param isInherited
   *          true, if the Boolean is inherited and thus should be null in the 
   *          database
   * @throws SQLException
   *           if the {@link Boolean} could not be stored in the
   *           {@link PreparedStatement}
   */
  void setBoolean( ExtendedPreparedStatement pstmt, int parameterIndex, 
      Boolean boole, boolean isInherited ) throws SQLException
  { 
    // Inherited and an absent value both become SQL NULL, so getBoolean cannot tell them apart
    // when reading.
    if (isInherited)
      pstmt.setNull( parameterIndex );
    else if (boole != null)
      pstmt.setBoolean( parameterIndex, boole );
    else
      pstmt.setNull( parameterIndex );
  }
  
  
  
  /**
   * Extracts a {@link UUID} from a {@link ResultSet}.
   * <p>
   * In the table, two columns are necessary to store a UUID. One for the most
   * significant part, one for the less significant part.
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnNamePrefix
   *          the name prefix of the table columns to extract the two longs
   *          from. '_hi' and '_lo' is added to the given name.
   * @return
   *          the {@link UUID}
   * @throws SQLException
   *           if the UUID could not be retrieved from the {@link ResultSet}
   */
  UUID getUUID( ResultSet rs, String columnNamePrefix ) throws SQLException
  { 
    UUID result;
    long hi = rs.getLong( columnNamePrefix + "_hi" );
    // If the high half is NULL, the low half is never read. A UUID is only built when both columns
    // hold values.
    if (rs.wasNull()) result = null;
    else
    { 
      long lo = rs.getLong( columnNamePrefix + "_lo" );
      if (rs.wasNull()) result = null;
      else
        result = new UUID( hi, lo );
    }
    return result;
  }
  
  
  
  /**
   * Stores an {@link UUID} in a {@link PreparedStatement}.
   * <p>
   * Note: In case of a <code>null</code> UUID, 2 <code>null</code> values
   * are stored in the {@link PreparedStatement}.
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the first column in which to store the UUID.
   * @param id
   *          the UUID to store, might be <code>null</code> 
   * @return
   *          the index of the second column (i.e. parameterIndex + 1)
   * @throws SQLException
   *           if the UUID could not be stored in the {@link PreparedStatement}
   */
  int setUUID( PreparedStatement pstmt, int parameterIndex, UUID id ) throws SQLException
  { 
    // Starts one below the index so the two ++col calls write to parameterIndex and parameterIndex
    // + 1. The returned col is the last index written. For example, parameterIndex 7 fills 7 and 8
    // and returns 8, and callers assign it back to col so their next ++col lands on 9.
    int col = parameterIndex - 1;
    if (id != null)
    { 
      pstmt.setLong( ++col, id.getMostSignificantBits() );
      pstmt.setLong( ++col, id.getLeastSignificantBits() );
    }
    else
    { 
      pstmt.setNull( ++col, Types.BIGINT );
      pstmt.setNull( ++col, Types.BIGINT );
    } 
    return col;
  }
  
  
  
  /**
   * Setting an {@link AccessType} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column
   * @param accessType
   *          the {@link AccessType} to store
   * @throws SQLException
   *           if the {@link AccessType} could not be stored in the 
   *           {@link PreparedStatement}
   */
  void setAccessType( PreparedStatement pstmt, int parameterIndex, 
      AccessType accessType ) throws SQLException
  { 
    // READ is stored as 0 and WRITE as 1. getAccessType maps back with the same codes and rejects
    // anything else, so both methods must change together.
    if (accessType == null)
      pstmt.setNull( parameterIndex, Types.TINYINT );
    else if (accessType == AccessType.READ)
      pstmt.setByte( parameterIndex, (byte) 0);
    else // WRITE
      pstmt.setByte( parameterIndex, (byte) 1);
  }
  
  
  
  /**
   * Extracting an {@link AccessType} from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column to extract the {@link AccessType} from
   * @throws SQLException
   *           If the {@link AccessType} could not be retrieved
   * @throws DataConsistencyException
   *           If the value is not <code>null</code> but also not 0 or 1. Thus
   *           it could not be mapped to an {@link AccessType}.
   */
  AccessType getAccessType( ResultSet rs, String columnName ) 
      throws SQLException, DataConsistencyException
  { 
    AccessType result;
    // getByte yields 0 for SQL NULL, which would read as READ, so the wasNull check must come
    // directly after the read.
    byte value = rs.getByte( columnName );
    if (rs.wasNull())
      result = null;
    else if (value == 0)
      result = AccessType.READ;
    else if (value == 1)
      result = AccessType.WRITE;
    else
    { String msg = "The database contained an illegal value that could not "
        + "be mapped to AccessType.READ or AccessType.WRITE: %d";
      msg = String.format( msg, value );
      throw new DataConsistencyException( msg );
    }
    return result;
  }
  
  
  
  /**
   * Extracts a {@link ProcessConstants.AdeptDataType} from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the column name containing the value
   * @return
   *          the data type or <code>null</code> if no data type was stored
   * 
   * @throws SQLException
   *           if the value from the database could not be retrieved
   * @throws DataConsistencyException
   *           if the value could not be mapped to a Java {@link Enum}
   */
  ProcessConstants.AdeptDataType getDataType( ResultSet rs, String columnName ) 
      throws SQLException, DataConsistencyException
  { 
    ProcessConstants.AdeptDataType result;
    byte value = rs.getByte( columnName );
    if (rs.wasNull())
      result = null;
    else
    { 
      // valueOf yields null for a code with no matching data type; that case becomes a
      // DataConsistencyException instead of being passed on.
      result = ProcessConstants.AdeptDataType.valueOf( value );
      if (result == null)
      { 
        String msg = "The database contained an illegal value that could not be mapped to an AdeptDataType: %d";
        msg = String.format( msg, value );
        throw new DataConsistencyException( msg );
      }
    }
    return result;
  }
  
  
  
  /**
   * Sets a {@link ProcessConstants.AdeptDataType} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param dataType
   *          the data type to store
   * 
   * @throws SQLException
   *           if the data type could not be set in the 
   *           {@link PreparedStatement}
   */
  void setDataType( PreparedStatement pstmt, int parameterIndex,
      ProcessConstants.AdeptDataType dataType ) throws SQLException
  { 
    if (dataType == null)
      pstmt.setNull( parameterIndex, Types.TINYINT );
    else
      pstmt.setByte( parameterIndex, (byte) dataType.getCode() );
  }
  
  
  
  /**
   * Sets a {@link Branch} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param branch
   *          the {@link Branch} to store
   * 
   * @throws SQLException
   *           if the {@link Branch} could not be set in the 
   *           {@link PreparedStatement}
   */
  void setBranch( PreparedStatement pstmt, int parameterIndex, Branch branch ) throws SQLException
  { 
    if (branch != null)
      pstmt.setLong( parameterIndex, branch.getBranch() );
    else
      pstmt.setNull( parameterIndex, Types.BIGINT );
  }
  
  
  
  /**
   * Gets the execution {@link State} from a {@link ResultSet}. Assumes the
   * column name "state".
   * 
   * @param rs
   *          the {@link ResultSet}
   * @return
   *          the {@link State}
   * 
   * @throws SQLException
   *           if the value from the database could not be retrieved
   */
  State getState( ResultSet rs ) throws SQLException
  { 
    // Assumes the column is named "state" and makes no NULL check.
    byte value = rs.getByte( "state" );
    return State.valueOf( value );
  }
  
  
  
  /**
   * Sets a {@link State} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param state
   *          the {@link State} to store
   * 
   * @throws SQLException
   *           if the {@link State} could not be set in the 
   *           {@link PreparedStatement}
   */
  void setState( PreparedStatement pstmt, int parameterIndex,
      State state ) throws SQLException
  { 
    pstmt.setByte( parameterIndex, state.getCode() );
  }
  
  
  
  /**
   * Gets the system component signature from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column containing the system component signature
   * @return
   *          the system component signature or <code>null</code>
   * 
   * @throws SQLException
   *           if the value from the database could not be retrieved
   */
  byte[] getSystemComponentSignature( ResultSet rs, String columnName ) throws SQLException
  { 
    return rs.getBytes( columnName );
  }
  
  
  
  /**
   * Sets a system component signature in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param systemComponentSignature
   *          the system component signature to store
   * @param isInherited
   *          true, if the system component signature is inherited and thus 
   *          should be null in the database
   * @throws SQLException
   *           if the system component signature could not be set in the 
   *           {@link PreparedStatement}
   */
  void setSystemComponentSignature( PreparedStatement pstmt, 
      int parameterIndex, byte[] systemComponentSignature, boolean isInherited ) 
      throws SQLException
  { 
    // Inherited becomes SQL NULL, while a missing own signature becomes an empty array, so the two
    // stay distinguishable in the database. getSystemComponentSignature returns whichever was
    // stored.
    if (isInherited)
      pstmt.setBytes( parameterIndex, null );
    else if (systemComponentSignature == null)
      pstmt.setBytes( parameterIndex, new byte[0] );
    else
      pstmt.setBytes( parameterIndex, systemComponentSignature );
  }
  
  
  
  /**
   * Gets a system component class path from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column containing the class path
   * @return
   *          the class path as list of Strings, empty if no class path
   *          is stored
   * 
   * @throws SQLException
   *           if the value from the database could not be retrieved
   */
  List<String> getClassPath( ResultSet rs, String columnName ) 
      throws SQLException
  {   
    List<String> result;
    String value = rs.getString( columnName );
    // NULL, empty and whitespace-only values all read as an empty list, never as null.
    if ((value == null) || value.trim().equals("")) 
      result = new ArrayList<String>(0);
    else
    {  
      // Elements are separated by newlines, matching setClassPath; e.g. "a.jar\nb.jar" gives
      // ["a.jar", "b.jar"]. String.split drops trailing empty elements.
      String[] classPathElems = value.split("\\n");
      result = new ArrayList<String>(classPathElems.length);
      for(String classPathElem: classPathElems)
        result.add( classPathElem );
    }
    
    return result;
  }
  
  
  
  /**
   * Sets a system component class path in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param classPath
   *          the class path to store
   * @throws SQLException
   *           if the system component class path could not be set in the 
   *           {@link PreparedStatement}
   */
  void setClassPath( PreparedStatement pstmt, int parameterIndex, 
      List<String> classPath ) throws SQLException
  { 
    String value;
    // A null or empty list is stored as SQL NULL, which getClassPath reads back as an empty list.
    if ((classPath != null) && (classPath.size() > 0))
      value = StringTools.join( "\n", classPath );
    else
      value = null;
    
    pstmt.setString( parameterIndex, value );
  }
  
  
  
  /**
   * Gets the {@link ExecutionControlProperties} from a {@link ResultSet}. 
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column containing the data
   * @return
   *          the {@link ExecutionControlProperties}
   * 
   * @throws SQLException
   *           if the value from the database could not be retrieved
   */
  ExecutionControlProperties getECP( ResultSet rs, String columnName ) throws SQLException
  { 
    ExecutionControlProperties result;
    
    byte value = rs.getByte( columnName );
    if (rs.wasNull())
      result = null;
    else
    { 
      // Bit 0 (1) is suspensible, bit 1 (2) resettable and bit 2 (4) closable; higher bits are
      // ignored. For example, 6 means resettable and closable but not suspensible.
      boolean isSuspensible = (value & 0x1) != 0;
      boolean isResettable = (value & 0x2) != 0;
      boolean isClosable = (value & 0x4) != 0;
      result = new ExecutionControlProperties( isSuspensible, isResettable, isClosable );
    }
    return result;
  }
  
  
  
  /**
   * Sets {@link ExecutionControlProperties} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of position of the parameter to be set
   * @param ecp
   *          the {@link ExecutionControlProperties} to store
   * 
   * @throws SQLException
   *           if the value could not be set in the {@link PreparedStatement}
   */
  void setECP( PreparedStatement pstmt, int parameterIndex, ExecutionControlProperties ecp ) 
      throws SQLException
  { 
    if (ecp == null)
      pstmt.setNull( parameterIndex, Types.TINYINT );
    else
    { 
      // Builds the same bit mask getECP decodes. All three flags give 7, and no flags give 0,
      // which is distinct from the SQL NULL stored for a null ecp.
      byte value = 0;
      if (ecp.isSuspensible())
        value |= 0x1;
      if (ecp.isResettable())
        value |= 0x2;
      if (ecp.isClosable())
        value |= 0x4;
      pstmt.setByte( parameterIndex, value );
    }
  }
  
  
  
  /**
   * Extracts a {@link StorageConfigurationDescription} from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * @return
   *          the {@link StorageConfigurationDescription}
   * @throws SQLException
   *           if an error accessing the database occurs
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading XML content from the byte array
   */
  StorageConfigurationDescription getConfigurationDescription( 
      ResultSet rs, String columnName ) 
      throws SQLException, XMLFormatException, IOException
  { 
    StorageConfigurationDescription result;
    byte[] value = rs.getBytes( columnName );
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport( getModelFactory() ).getConfigurationDescription( value );
    return result;
  }
  
  
  
  /**
   * Setting a {@link StorageConfigurationDescription} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column
   * @param configurationDescription
   *          the {@link StorageConfigurationDescription} to store
   * @throws SQLException
   *           if an error accessing the database occurs
   * @throws IOException
   *           if an error occurs writing XML content into the byte array
   */
  void setConfigurationDescription( PreparedStatement pstmt, int parameterIndex, 
      StorageConfigurationDescription configurationDescription ) 
      throws SQLException, IOException
  { 
    byte[] value;
    // An empty description is stored as SQL NULL, so it reads back as null rather than as an empty
    // description.
    if (configurationDescription != null && configurationDescription.getEntries().size() > 0)
      value = new ActivityModelXMLExport().configurationDescriptionToBytes( configurationDescription );
    else
      value = null;
    pstmt.setBytes( parameterIndex, value );
  }
  
  
  
  /**
   * Extracts a {@link StorageConfiguration} from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * @return
   *          the {@link StorageConfiguration}
   * @throws SQLException
   *           if an error accessing the database occurs
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading XML content from the byte array
   */
  StorageConfiguration getConfiguration( ResultSet rs, String columnName ) 
      throws SQLException, XMLFormatException, IOException
  { 
    StorageConfiguration result;
    byte[] value = rs.getBytes( columnName );
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport( getModelFactory() ).getConfiguration( value );
    return result;
  }
  
  
  
  /**
   * Setting a {@link StorageConfiguration} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column
   * @param configuration
   *          the {@link StorageConfiguration} to store
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws IOException
   *           if an error occurs writing the configuration values as XML
   *           into the database
   */
  void setConfiguration( PreparedStatement pstmt, int parameterIndex, 
      StorageConfiguration configuration ) throws SQLException, IOException
  { 
    byte[] value;
    // A configuration with neither values nor fixed-for-children entries is stored as SQL NULL and
    // reads back as null.
    if (configuration != null && 
        (configuration.getValues().size() > 0 || configuration.getFixedForChildren().size() > 0) )
      value = new ActivityModelXMLExport().configurationToBytes( configuration );
    else
      value = null;
    
    pstmt.setBytes( parameterIndex, value );
  }
  
  
  
  /**
   * Extracts a {@link StorageActivityConfiguration} from a {@link ResultSet}
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * @return
   *          the {@link StorageActivityConfiguration}
   * @throws SQLException
   *           if an error accessing the database occurs
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading XML content from the byte array
   */
  StorageActivityConfiguration getActivityConfiguration( ResultSet rs, String columnName ) throws SQLException, XMLFormatException, IOException
  { 
    StorageActivityConfiguration result;
    byte[] value = rs.getBytes( columnName );
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport( getModelFactory() ).getActivityConfiguration( value );
    return result;
  }
  
  
  
  /**
   * Setting a {@link StorageActivityConfiguration} in a {@link PreparedStatement}
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column
   * @param configuration
   *          the {@link StorageActivityConfiguration} to store
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws IOException
   *           if an error occurs writing the configuration values as XML
   *           into the database
   */
  void setActivityConfiguration( PreparedStatement pstmt, int parameterIndex, 
      StorageActivityConfiguration configuration ) throws SQLException, IOException
  { 
    byte[] value;
    // Stored as SQL NULL only when all four collections are empty; any non-empty one keeps the
    // XML.
    if (configuration != null && 
        (configuration.getValues().size() > 0 || configuration.getFixedForChildren().size() > 0 || configuration.getFromInputParameters().size() > 0 || configuration.getFromProcessConfigurations().size() > 0) )
      value = new ActivityModelXMLExport().activityConfigurationToBytes( configuration );
    else
      value = null;
    
    pstmt.setBytes( parameterIndex, value );
  }
  
  
  
  /**
   * Extracts a ClassLoaderUsage from its byte code. SQL NULL gives null, and a code with no
   * matching value throws DataConsistencyException.
   */
  ClassLoaderUsage getClassLoaderUsage( ResultSet rs, String columnName ) 
      throws SQLException, DataConsistencyException
  { 
    ClassLoaderUsage ret;
    byte value = rs.getByte( columnName );
    // Checked right after getByte, since a NULL column reads as 0.
    if (rs.wasNull())
      ret = null;
    else
    { 
      ret = ClassLoaderUsage.valueOf( value );
      if (ret == null)
      { 
        String msg = "The database contained an illegal value that could not be mapped to a ClassLoaderUsage: %d";
        msg = String.format( msg, value );
        throw new DataConsistencyException( msg );
      }
    }
    return ret;
  }
  
  
  
  /**
   * Stores a ClassLoaderUsage as its byte code, or a TINYINT NULL for null; getClassLoaderUsage
   * reads the same encoding.
   */
  void setClassLoaderUsage( PreparedStatement pstmt, int parameterIndex, 
      ClassLoaderUsage clu ) throws SQLException
  { 
    if (clu == null)
      pstmt.setNull( parameterIndex, Types.TINYINT );
    else
      pstmt.setByte( parameterIndex, clu.getCode() );
  }
  
  
  
  /**
   * Extracts a ParameterChangePolicy from its byte code. SQL NULL gives null, and a code with no
   * matching value throws DataConsistencyException.
   */
  ParameterChangePolicy getParameterChangePolicy( ResultSet rs, String columnName ) 
      throws SQLException, DataConsistencyException
  { 
    ParameterChangePolicy result;
    byte value = rs.getByte( columnName );
    if (rs.wasNull())
      result = null;
    else
    { 
      result = ParameterChangePolicy.valueOf( value );
      if (result == null)
      { 
        String msg = "The database contained an illegal value that could not be mapped to an ParameterChangePolicy: %d";
        msg = String.format( msg, value );
        throw new DataConsistencyException( msg );
      }
    }
    return result;
  }
  
  
  
  /**
   * Stores a ParameterChangePolicy as its byte code, or a TINYINT NULL for null;
   * getParameterChangePolicy reads the same encoding.
   */
  void setParameterChangePolicy( PreparedStatement pstmt, int parameterIndex, 
      ParameterChangePolicy pcp ) throws SQLException
  { 
    if (pcp == null)
      pstmt.setNull( parameterIndex, Types.TINYINT );
    else
      pstmt.setByte( parameterIndex, pcp.getCode() );
  }
  
  
  
  /**
   * Extracts a {@link PluginDataContainer} from a {@link ResultSet}.
   * 
   * @param rs
   *          the ResultSet to use
   * @return
   *          the {@link PluginDataContainer}
   * @throws SQLException
   *           if an error occurs reading the data from the database
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading XML content from the byte array
   */
  PluginDataContainer getPluginData( ResultSet rs ) throws SQLException, XMLFormatException, IOException
  { 
    PluginDataContainer result;
    byte[] value = rs.getBytes( "pluginData" );
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport( getModelFactory() ).getPluginData( value );
    return result;
  }
  
  
  
  /**
   * Sets a {@link PluginDataContainer} in a {@link PreparedStatement}.
   * 
   * @param pstmt
   *          the {@link PreparedStatement} to use
   * @param parameterIndex
   *          the index of the column to store in the data in
   * @param pluginData
   *          the {@link PluginDataContainer}
   * @throws SQLException
   *           if an error occurs accessing the database
   * @throws IOException
   *           if an error occurs writing XML contents to a byte array
   */
  void setPluginData( PreparedStatement pstmt, int parameterIndex, 
      PluginDataContainer pluginData ) throws SQLException, IOException
  { 
    byte[] value;
    // A container without supported plugins is stored as SQL NULL and reads back as null.
    if ((pluginData != null) && (pluginData.getSupportedPlugins().size() > 0))
      value = new ActivityModelXMLExport().pluginDataToBytes( pluginData );
    else
      value = null;
    
    pstmt.setBytes( parameterIndex, value );
  }
  
  
  
  /**
   * Deserializes the given User Attributes from the serialized user attributes
   * in the database.
   * 
   * @param rs
   *          the ResultSet to use
   * @return
   *          the deserialized user attributes
   * @throws SQLException
   *           if an error occurs reading the data from the database
   * @throws XMLFormatException
   *           if the database contains XML values which do not conform to the
   *           expected XML Format
   * @throws IOException
   *           if an error occurs reading XML content from the byte array
   */
  Map<String, String> getUserAttributes( ResultSet rs ) throws SQLException, XMLFormatException, IOException
  { 
    Map<String, String> result;
    byte[] value = rs.getBytes( "userAttributes" );
    
    // SQL NULL gives null, so callers must handle missing user attributes.
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport( getModelFactory() ).getUserAttributes( value );
    return result;
  }
  
  
  
  /**
   * Stores user attributes as XML bytes, using the same encoding that getUserAttributes reads.
   */
  void setUserAttributes( PreparedStatement pstmt, int parameterIndex, 
      Map<String, String> userAttributes ) throws SQLException, IOException
  { 
    byte[] value;
    // An empty map is stored as SQL NULL, so getUserAttributes returns null for it, not an empty
    // map.
    if ((userAttributes != null) && (userAttributes.size() > 0))
      value = new ActivityModelXMLExport().userAttributesToBytes( userAttributes );
    else
      value = null;
    
    pstmt.setBytes( parameterIndex, value );
  }
  
  
  
  /**
   * Extracts a {@link String} from the database and maps <code>null</code>
   * (including the {@link #STRING_NULL} marker) to the empty string
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * 
   * @return
   *          the {@link String} from the database
   */
  String getStringNN( ResultSet rs, String columnName ) throws SQLException
  { 
    String result;
    // Both SQL NULL and STRING_NULL map to "" here, as does STRING_EMPTY, so the result is never
    // null.
    result = getString( rs, columnName );
    if (result == null)
      result = "";
    return result;
  }
  
  
  
  /**
   * Checks if the value in the database is an explicit <code>null</code> value
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * 
   * @return
   *          true, if the value in the database is an explicit <code>null</code>
   *          value
   */
  boolean getStringExplicitNull( ResultSet rs, String columnName ) throws SQLException
  { 
    boolean result;
    // Reads the raw column without unescaping. SQL NULL gives false and only the marker itself
    // gives true; an escaped user value such as "$$AR_NULL$$" never matches.
    String value = rs.getString( columnName );
    result = STRING_NULL.equals( value );
    return result;
  }
  
  
  
  /**
   * Extracts a {@link String} from a {@link ResultSet}.
   * <p>
   * The following distinctions are made:
   * <ul>
   *  <li>If the extracted value is {@link #STRING_NULL}, <code>null</code> 
   *      is returned.</li>
   * <li>If the extracted value is {@link #STRING_EMPTY}, the empty string
   *     ("") is returned.</li>
   * <li>Any other value is returned with "$$" unescaped to "$"</li>
   * </ul>
   * 
   * @param rs
   *          the {@link ResultSet}
   * @param columnName
   *          the name of the column
   * 
   * @return
   *          the {@link String} from the database
   * @throws SQLException
   *           if the extraction fails
   */
  String getString( ResultSet rs, String columnName ) throws SQLException
  { 
    String result;
    String value = rs.getString( columnName );
    // SQL NULL (inherited) and STRING_NULL both come back as null here. Callers that need to tell
    // them apart must use getStringExplicitNull.
    if (value == null)
      result = null;
    else if (STRING_NULL.equals( value ))
      result = null;
    else if (STRING_EMPTY.equals( value))
      result = "";
    else
      result = value.replace("$$", "$");
    return result;
  }
  
  
  
  /**
   * Stores a {@link String} into the prepared statement.
   * 
   * @param pstmt
   *          the {@link PreparedStatement}
   * @param parameterIndex
   *          the index of the column to store the string in
   * @param string
   *          the {@link String} to store
   * @param isInherited
   *          true, if the String in the database must be <code>null</code>
   *          as it is inherited
   * @throws SQLException
   *           if an error accessing the database occurs
   */
  void setString( PreparedStatement pstmt, int parameterIndex, 
      String string, boolean isInherited ) throws SQLException
  { 
    String value;
    // Three cases reach the database differently: inherited becomes SQL NULL, an explicit null
    // becomes STRING_NULL and "" becomes STRING_EMPTY. getStringExplicitNull relies on inherited
    // being kept apart from explicit null.
    if (isInherited)
      value = null;
    else if (string == null)
      value = STRING_NULL;
    else if ("".equals( string ))
      value = STRING_EMPTY;
    else
      value = string.replace("$", "$$");
    
    pstmt.setString( parameterIndex, value );
  }
}
