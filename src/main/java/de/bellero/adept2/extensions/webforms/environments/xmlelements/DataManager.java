/*
 * Holds a web form's values and its mappings between controls, process parameters and database
 * queries. processDataNode reads the form's data definition first: it creates container and
 * subtable data objects for the mapped parameters and hands control-to-query and control-to-column
 * maps to the connection manager. addDataSource then fills the initial input values, formatted for
 * display by formatValueByLocale. Queries run against the initial values for action 1 and against
 * the posted values otherwise, and the combo box and textbox getters read their cached results. On
 * submit, setPostedValues and then setPostedFiles take in the request, and
 * getValueForOutputParameter turns the posted text back into stored form through
 * parseValueByLocale.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.SerializableAttachment;
import de.bellero.adept2.extensions.webforms.environments.TempFileAttachment;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox;
import de.bellero.adept2.extensions.webforms.environments.controls.Subtableview;
import de.bellero.adept2.extensions.webforms.environments.udts.Container;
import de.bellero.adept2.extensions.webforms.environments.udts.Subtable;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataManager {

  /**
   * Keyed by control name, or by "view:control:row" for subtable cells. Filled by addDataSource
   * and addInitialInputValue, and used as query input when the action is 1.
   */
  private Map<String, String>             initialInputValues;
  /**
   * Replaced as a whole by setPostedValues. setPostedFiles adds URI strings for upload controls,
   * and the map also carries the "<view>_count" entries that getValueForOutputParameter reads.
   */
  private Map<String, String>             postedValues;
  /**
   * Outlives single setPostedFiles calls, so an empty upload field keeps the attachment from an
   * earlier request. setRestoredPostedFiles replaces the whole map.
   */
  private Map<String, TempFileAttachment> postedFiles;
  /**
   * Output parameter name, or "parameter|udtElement", mapped to a control name. Reverse lookups
   * scan it linearly and take the first match in hash order.
   */
  private Map<String, String>             dataDestinationMapping;
  /**
   * Control name mapped to its data source: a plain input parameter name or "udt|element".
   */
  private Map<String, String>             dataSourceMapping;
  private Map<String, DBConnection.Query> controlQueryMappings;
  /**
   * Keys are plain control names or "view:control" for columns inside a subtable view.
   */
  private Map<String, String>             controlColumnMappings;
  /**
   * Run in insertion order by executeAllQueries.
   */
  private List<DBConnection.Query>        queries;
  /**
   * UDT name mapped to its kind, compared case-insensitively against "container" and "subtable".
   */
  private Map<String, String>             dataSourceToUDTTypeMapping;

  private final RuntimeContext            rc;

  public DataManager(RuntimeContext rc) {
    this.rc = rc;
    this.initialInputValues = new HashMap<>();
    this.postedValues = new HashMap<>();
    this.postedFiles = new HashMap<>();
    this.dataDestinationMapping = new HashMap<>();
    this.dataSourceMapping = new HashMap<>();
    this.controlQueryMappings = new HashMap<>();
    this.controlColumnMappings = new HashMap<>();
    this.queries = new ArrayList<>();
    this.dataSourceToUDTTypeMapping = new HashMap<>();
  }

  public void addDataSourceToUDTType(String dataSource, String udtType) {
    dataSourceToUDTTypeMapping.put(dataSource, udtType);
  }

  /**
   * Returns "" for an unmapped name, which matches neither kind in addDataSource, so such a source
   * yields no value.
   */
  public String getUDTTypeMappedToDataSource(String dataSource) {
    String udtType = "";
    if (dataSourceToUDTTypeMapping.containsKey(dataSource)) {
      udtType = dataSourceToUDTTypeMapping.get(dataSource);
    }

    return udtType;
  }

  public void addControlQueryMapping(String controlName, DBConnection.Query query) {
    controlQueryMappings.put(controlName, query);
  }

  /**
   * Returns null when no query is mapped to the control.
   */
  public DBConnection.Query getQueryMappedToControl(String controlName) {
    return controlQueryMappings.get(controlName);
  }

  public void addControlColumnMapping(String controlName, String columnName) {
    controlColumnMappings.put(controlName, columnName);
  }

  public String getColumnMappedToControl(String controlName) {
    return controlColumnMappings.get(controlName);
  }

  public void addQuery(DBConnection.Query newQuery) {
    queries.add(newQuery);

  }

  /**
   * Runs every registered query in addQuery order with no subtable view and row 0, so results are
   * not tied to any subtable row. Row-bound re-execution happens later in the combo box and
   * textbox getters.
   */
  public void executeAllQueries() {
    Logger logger = rc.getLogger();
    logger.log(Level.INFO, "executeAllQueries started");
    for (Iterator<DBConnection.Query> it = queries.iterator(); it.hasNext();) {
      DBConnection.Query query = it.next();

      logger.info("executing query: " + query.getName());
      // action 1 uses the initial input values, all others the posted values
      if (rc.getAction() != 1) {
        query.execute(postedValues, null, 0);
      } else {
        query.execute(initialInputValues, null, 0);

      }
    }
    logger.info("executeAllQueries completed");
  }

  /**
   * Ignores an empty data source completely, without recording a mapping. A source with a bar is
   * read as "udt|element": only the first two tokens are used. A container yields one formatted
   * value. A subtable yields one entry per row under "view:control:i", with rows counted from 1.
   * For example, view "items", control "qty" and 3 rows give items:qty:1 to items:qty:3.
   * subtableView is only read in the subtable branch, where it must not be null.
   */
  public void addDataSource(String dataSource, String controlName, Subtableview subtableView) {
    if (!dataSource.equals("")) {
      this.dataSourceMapping.put(controlName, dataSource);
      String dataSourceValue = "";

      if (dataSource.contains("|")) {
        // The bar is a regex metacharacter, so it is escaped for split.
        String[] dataSources = dataSource.split("\\|");
        String udtType = getUDTTypeMappedToDataSource(dataSources[0]);

        if ("container".equals(udtType.toLowerCase())) {
          Container container = rc.getUDTManager().getContainer(dataSources[0]);
          dataSourceValue = container.getValueFromUDT(dataSources[1]);
          ProcessConstants.AdeptDataType dataType = container.getDataType(dataSources[1]);
          dataSourceValue = formatValueByLocale(controlName, dataSourceValue, dataType);
        } else if ("subtable".equals(udtType.toLowerCase())) {
          Subtable subtable = rc.getUDTManager().getSubtable(dataSources[0]);

          int rowCount = subtable.getRowCount();
          for (int i = 1; i <= rowCount; i++) {
            dataSourceValue = subtable.getValueFromUDT(dataSources[1], i);
            ProcessConstants.AdeptDataType dataType = subtable.getDataType(dataSources[1]);
            dataSourceValue = formatValueByLocale(controlName, dataSourceValue, dataType);
            String newElementName = subtableView.getName() + ":" + controlName + ":" + i;
            this.initialInputValues.put(newElementName, dataSourceValue);
          }
          // An empty subtable leaves the view's row count as it was.
          if (rowCount != 0) {
            subtableView.setRowCount(rowCount);
          }
        }
      } else {
        dataSourceValue = rc.getInputParameterManager().getInputParameterValue(dataSource);
      }
      // Keeps an existing initial value when the new one is empty, for example one stored earlier
      // by addInitialInputValue. A non-empty value, or a first value even when empty, is stored.
      if (!this.initialInputValues.containsKey(controlName) || !dataSourceValue.equals("")) {
        this.initialInputValues.put(controlName, dataSourceValue);
      }

    }

  }

  /**
   * Turns stored text into the control's display form through the value converter. FLOAT and DATE
   * text that does not parse is returned unchanged. BOOLEAN accepts "true" or "false" in any case
   * and otherwise treats non-empty text as true, so "yes" becomes true and "" becomes false. Any
   * other type passes through untouched.
   */
  private String formatValueByLocale(String controlName, String dsValue, ProcessConstants.AdeptDataType dataType) {
    switch (dataType) {
      case FLOAT:
        try {
          double value = Double.parseDouble(dsValue);
          dsValue = rc.getValueConverter().formatFloat(controlName, value);
          break;
        } catch (NumberFormatException e) {
          // keep the oldValue
          break;
        }
      case BOOLEAN: {
        boolean value = false;
        if ("true".equalsIgnoreCase(dsValue)) {
          value = true;
        } else if ("false".equalsIgnoreCase(dsValue)) {
          value = false;
        } else {
          value = dsValue.length() > 0;
        }
        dsValue = rc.getValueConverter().formatBoolean(controlName, value);
        break;
      }
      case DATE:
        try {
          // Same pattern and UTC zone as parseValueByLocale writes, so stored dates round-trip
          // between the two methods.
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
          df.setTimeZone(TimeZone.getTimeZone("UTC"));
          Date value = df.parse(dsValue);
          dsValue = rc.getValueConverter().formatDate(controlName, value);
          break;
        } catch (ParseException e) {
          // keep the oldValue
          break;
        }
      default:
        break;
    }

    return dsValue;
  }

  /**
   * Copies the entries, so later changes to the caller's map have no effect here. Clearing also
   * drops URI entries added by an earlier setPostedFiles, so this must run before setPostedFiles
   * in each request.
   */
  public void setPostedValues(Map<String, String> intermediateValues) {
    this.postedValues.clear();
    this.postedValues.putAll(intermediateValues);
  }

  /**
   * For each upload control, either keeps the earlier attachment (the field arrived empty) or
   * stores the new upload and deletes the temp file it replaces. It then finds the output
   * parameter mapped to the control. A URI parameter gets the stored file's URI as the control's
   * posted value. USERDEFINED parameters are left alone here; subtable file cells are stored in
   * getValueForOutputParameter. Any other type is logged and skipped.
   */
  public void setPostedFiles(Map<String, HTMLContext.Attachment> intermediateFileValues) {

    for (String elementName : intermediateFileValues.keySet()) {
      HTMLContext.Attachment att = intermediateFileValues.get(elementName);
      TempFileAttachment attachment = null;

      // A null attachment, or an empty file name with size zero, means nothing was uploaded for
      // this control in this request.
      if (null == att || (att.getFileName().length() == 0 && att.getSize() == 0l)) {
        // reuse attachment from old postedFiles
        attachment = postedFiles.get(elementName);

      } else {
        // attachment is newly uploaded, replace old one and delete its temp file
        attachment = new TempFileAttachment(att);
        TempFileAttachment replaced = this.postedFiles.put(elementName, attachment);
        if (replaced != null) {
          replaced.delete();
        }

      }

      String outputParamName = null;
      // Same reverse lookup as getOutputParameterOfControl: the first parameter mapped to this
      // control wins.
      for (Map.Entry<String, String> entry : this.dataDestinationMapping.entrySet()) {
        if (entry.getValue().equals(elementName)) {
          outputParamName = entry.getKey();
          break;
        }
      }

      if (outputParamName != null) {
        // The mapped output parameter must exist in the activity data, because its data type is
        // read directly.
        ProcessModelParameter outputParam = rc.getActivityData().getOutputParam(outputParamName);
        if (outputParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
          if (outputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {
            // attachment is null when the control never had an upload. In that case, or when the
            // attachment is empty, "" is posted for the control.
            if (attachment != null && (attachment.getFileName().length() != 0 || attachment.getSize() != 0l)) {
              // Each call writes a new timestamped file, even when the attachment was kept from an
              // earlier request.
              URI storedFile = storePostedFile(elementName, attachment).toURI();
              this.postedValues.put(elementName, storedFile.toString());
            } else {
              this.postedValues.put(elementName, "");
            }
          } else {
            String msg = "File uploads can only be mapped to output parameters with type URI or USERDEFINED! "
                + "'%s' has the data type %s. Skipping.";
            msg = String.format(msg, outputParamName, outputParam.getDataType());
            this.rc.getLogger().severe(msg);
          }
        }

      }
    }
  }

  /**
   * Writes the attachment to <FileStorePath>/<instance log id>/<node
   * id>/<yyyyMMdd-HHmmss>$<encoded control>$<base file name>. For example, control "items:file:2"
   * with upload "C:\docs\a.pdf" gives a name ending "$items%3Afile%3A2$a.pdf". Throws
   * ApplicationEnvironmentException when FileStorePath is not configured or the directory cannot
   * be created.
   */
  public File storePostedFile(String controlName, TempFileAttachment attachment) {
    File fileStoreRoot;
    String fileStorePath = rc.getActivityData().getConfString("FileStorePath");
    if (fileStorePath == null) {
      String msg = "Cannot store Attachment to file system because no FileStorePath was configured!";
      throw new ApplicationEnvironmentException(msg, 1L);
    } else {
      fileStoreRoot = new File(fileStorePath);
    }

    File instanceDir =
        new File(fileStoreRoot, rc.getSessionContext().getEBPInstanceReference().getInstanceLogId().toString());
    File nodeDir = new File(instanceDir, Integer.toString(rc.getSessionContext().getEBPInstanceReference().getNodeID()));

    // Creates missing parent directories as well. A failure is both logged and thrown.
    if (!nodeDir.isDirectory()) {
      if (!nodeDir.mkdirs()) {
        String msg = "Attachment directory '%s' could not be created!";
        msg = String.format(msg, nodeDir.toString());
        rc.getLogger().severe(msg);
        throw new ApplicationEnvironmentException(msg, 1L);
      }
    }

    DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
    String fileName = df.format(new Date());
    try {
      // URL-encoding turns characters such as ':' and '/' in subtable cell names into escapes, so
      // the control name cannot add path segments. '$' separates the three name parts.
      fileName += "$" + URLEncoder.encode(controlName, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      String msg = "UTF-8 encoding is required but not available!";
      throw new ApplicationEnvironmentException(msg, 1L, ex);
    }
    fileName += "$" + getBaseFileName(attachment.getFileName());
    File storedFile = new File(nodeDir, fileName);
    Helper.inputStreamToFile(attachment.getData(), storedFile.getPath(), this.rc.getLogger());

    return storedFile;
  }

  /**
   * Keeps only the part after the last '/' or '\', so "C:\docs\a.pdf" becomes "a.pdf" and
   * "x/y.txt" becomes "y.txt". With no separator, lastIndexOf gives -1 and the whole name is kept.
   */
  private static String getBaseFileName(String fileName) {
    int separatorIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return fileName.substring(separatorIndex + 1);
  }

  /**
   * For a control inside a subtable view, and unless the action is 4, re-runs the query for that
   * row with the initial or posted values. Otherwise it uses the result of the query's last run.
   * An unmapped control is logged and yields an empty entry list.
   */
  public Combobox.Entries getComboBoxEntries(String elementName, String subtableView, int rowIndex) {
    Combobox.Entries result = new Combobox.Entries();

    if (this.controlQueryMappings.containsKey(elementName)) {
      DBConnection.Query query = controlQueryMappings.get(elementName);
      if (this.rc.getAction() != 4 && subtableView != null) {
        this.rc.getLogger().info("executing query for subtable row: " + query.getName());
        if (this.rc.getAction() != 1) {
          query.execute(this.postedValues, subtableView, rowIndex);
        } else {
          query.execute(this.initialInputValues, subtableView, rowIndex);
        }
      }
      CachedQueryResult queryResult = query.getQueryResult();

      // With a mapped column, each non-null value serves as both value and label.
      if (this.controlColumnMappings.containsKey(elementName)) {
        String mappedColumnName = this.controlColumnMappings.get(elementName);
        for (CachedQueryResult.Row row : queryResult) {
          String value = row.getString(mappedColumnName);
          if (value != null) {
            result.addEntry(value, value);
          } else {
            String msg = "Skipping entry of combo box '%s' because it has a null value.";
            msg = String.format(msg, elementName);
            this.rc.getLogger().log(Level.SEVERE, msg);
          }
        }
      } else {
        // Named "label" and "value" columns take priority; indexOfColumn gives -1 for a missing
        // name, so both columns must exist.
        boolean labelValueColumns = queryResult.indexOfColumn("label") > -1 && queryResult.indexOfColumn("value") > -1;
        for (CachedQueryResult.Row row : queryResult) {
          String label;
          String value;
          if (labelValueColumns) {
            label = row.getString("label");
            value = row.getString("value");
          } else if (queryResult.getColumnCount() > 1) {
            // Columns are counted from 1, so a query returning (name, id) shows names and submits
            // ids.
            label = row.getString(1);
            value = row.getString(2);
          } else {
            value = row.getString(1);
            label = value;
          }
          // A missing label gets a placeholder so the entry stays selectable. A missing value, by
          // contrast, drops the entry.
          if (label == null) {
            label = "<label missing>";
            String msg = "Label missing for entry of combo box '%s'.";
            msg = String.format(msg, elementName);
            this.rc.getLogger().log(Level.SEVERE, msg);
          }
          if (value != null) {
            result.addEntry(value, label);
          } else {
            String msg = "Skipping entry of combo box '%s' because it has a null value.";
            msg = String.format(msg, elementName);
            this.rc.getLogger().log(Level.SEVERE, msg);
          }
        }
      }
    } else {
      this.rc.getLogger().severe("ComboBox " + elementName + " (fillmode=database) isn't mapped to a query!");
    }

    return result;
  }

  /**
   * Covers three cases. If the control has its own query, the first result row is used. If it sits
   * in a subtable view that has a query, the view's result row at rowIndex is used. If neither
   * holds, the method logs and returns "". A null value becomes "". The value is formatted for
   * display only when a data type could be found.
   */
  public String getQueryResultForTextbox(String elementName, String subtableView, int rowIndex) {
    String value = null;
    ProcessConstants.AdeptDataType type = null;
    if (this.controlQueryMappings.containsKey(elementName)) {
      // The output parameter's type is tried first, then the input parameter's. In this branch, a
      // non-empty result then overrides it with the column's own type.
      String param = getOutputParameterOfControl(elementName);
      if (param != null) {
        type = this.rc.getOutputParameterManager().getDataType(param);
      }

      if (param == null || type == null) {
        param = getInputParameterOfControl(elementName);
        if (param != null) {
          type = this.rc.getInputParameterManager().getDataType(param);
        }
      }

      DBConnection.Query query = controlQueryMappings.get(elementName);
      if (4 != rc.getAction() && subtableView != null) {
        this.rc.getLogger().info("executing query for subtable row: " + query.getName());
        if (1 != rc.getAction()) {
          query.execute(this.postedValues, subtableView, rowIndex);
        } else {
          query.execute(this.initialInputValues, subtableView, rowIndex);
        }
      }

      CachedQueryResult queryResult = query.getQueryResult();

      if (queryResult.getRowCount() > 0) {
        String colName = this.controlColumnMappings.get(elementName);
        // Rows are counted from 1. A textbox shows only the first row, and without a mapped column
        // the first column.
        CachedQueryResult.Row row = queryResult.getRow(1);
        if (colName != null) {
          value = row.getString(colName);
          type = row.getDataType(colName);
        } else {
          value = row.getString(1);
          type = row.getDataType(1);
        }
      }
    } else if (subtableView != null && this.controlQueryMappings.containsKey(subtableView)) {
      // A rowIndex of 0 or below is not a data row and yields "".
      if (rowIndex > 0) {

        String subtableParameterName = getOutputParameterOfControl(elementName);

        if (subtableParameterName == null) {
          subtableParameterName = getInputParameterOfControl(elementName);
        }

        // A limit of 2 keeps everything after the first bar as the column name, so "items|price"
        // gives subtable "items" and column "price".
        if (subtableParameterName != null && subtableParameterName.contains("|")) {
          String[] subtableParameterNameTokens = subtableParameterName.split("\\|", 2);
          String subtableName = subtableParameterNameTokens[0];
          String subtableColumnName = subtableParameterNameTokens[1];

          Subtable table = this.rc.getUDTManager().getSubtable(subtableName);
          String subtableKey = subtableView + ":" + elementName;
          // The type is taken only when a "view:control" column mapping exists. Otherwise it stays
          // null and the value is returned unformatted.
          if (table != null && this.controlColumnMappings.containsKey(subtableKey)) {
            type = table.getDataType(subtableColumnName);
          }
        }

        DBConnection.Query query = controlQueryMappings.get(subtableView);

        // Does not re-execute the query; it reads the view query's last result.
        CachedQueryResult queryResult = query.getQueryResult();

        // Rows beyond the result give "", for example rowIndex 5 against 3 result rows.
        if (queryResult.getRowCount() >= rowIndex) {
          CachedQueryResult.Row row = queryResult.getRow(rowIndex);

          if (this.controlColumnMappings.containsKey(subtableView + ":" + elementName)) {
            String columnName = this.controlColumnMappings.get(subtableView + ":" + elementName);
            value = row.getString(columnName);
          } else {
            value = row.getString(1);
          }
        } else {
          value = "";
        }
      } else {
        value = "";
      }
    } else {
      this.rc.getLogger().severe("TextBox " + elementName + " (fillmode=database) isn't mapped to a query!");
    }

    if (value == null) {
      value = "";
    }

    return type != null ? formatValueByLocale(elementName, value, type) : value;
  }

  public Map<String, String> getPostedValues() {
    return postedValues;
  }

  public Map<String, String> getInitialInputValues() {
    return initialInputValues;
  }

  public Map<String, String> getDataDestinationMapping() {
    return dataDestinationMapping;
  }

  /**
   * An empty destination is ignored. A repeated destination replaces its control.
   */
  public void addDataDestinationMapping(String dataDestination, String elementName) {
    if (!dataDestination.equals("")) {
      dataDestinationMapping.put(dataDestination, elementName);
    }
  }

  public String getInputParameterOfControl(String elementName) {
    return dataSourceMapping.get(elementName);
  }

  /**
   * Returns the first parameter mapped to the control in hash iteration order, or null when none
   * is.
   */
  public String getOutputParameterOfControl(String elementName) {
    for (Map.Entry<String, String> entry : dataDestinationMapping.entrySet()) {
      if (entry.getValue().equals(elementName)) {
        return entry.getKey();
      }
    }

    return null;
  }

  /**
   * Handles input mappings and then output mappings. For each parameter not yet reported by
   * containerExists, it creates a container or subtable data object from the named definition.
   * containername takes priority over subtablename. A named definition that is missing throws
   * RuntimeException, and a mapping naming neither only logs a warning. Afterwards it gathers the
   * database mappings and creates one connection per Connection element.
   */
  public void processDataNode(Element dataElement, Element[] subforms) {

    Element containersNode;
    Element subtablesNode;
    Element parameterMappings;
    Element[] inputParameterMappings;
    Element[] outputParameterMappings;

    containersNode = XMLTools.getChildElementByTagName(dataElement, "Containers");
    subtablesNode = XMLTools.getChildElementByTagName(dataElement, "Subtables");
    parameterMappings = XMLTools.getChildElementByTagName(dataElement, "ParameterMappings");
    inputParameterMappings =
        XMLTools.getChildElementsByTagName(XMLTools.getChildElementByTagName(parameterMappings, "Input"), "Mapping");
    outputParameterMappings =
        XMLTools.getChildElementsByTagName(XMLTools.getChildElementByTagName(parameterMappings, "Output"), "Mapping");

    Element ipm;
    for (int i = 0; i < inputParameterMappings.length; i++) {
      ipm = inputParameterMappings[i];
      String parameterName = ipm.getAttribute("parametername");

      // A parameter already reported by containerExists is skipped, so its existing data object is
      // not rebuilt from the definition.
      if (!rc.getUDTManager().containerExists(parameterName)) {
        String containerName = ipm.getAttribute("containername");
        String subtableName = ipm.getAttribute("subtablename");

        if (!containerName.equals("")) {

          Element containerContentElement =
              XMLTools.getChildElementWithAttributeValue(containersNode, "name", containerName);
          if (containerContentElement != null) {
            rc.getUDTManager().createNewContainer(parameterName, containerContentElement);
          } else {
            String msg = "The container '%s' (mapped to input parameter '%s') " + "was not found in the form definition.";
            msg = String.format(msg, containerName, parameterName);
            throw new RuntimeException(msg);
          }
        } else if (!subtableName.equals("")) {
          Element subtableContentElement =
              XMLTools.getChildElementWithAttributeValue(subtablesNode, "name", subtableName);
          if (subtableContentElement != null) {
            Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName, subtableContentElement);
            // The subtable is linked to the view named like its definition.
            newSubtable.setSubtableView(subtableName);
          } else {
            String msg = "The subtable '%s' (mapped to input parameter '%s') " + "was not found in the form definition.";
            msg = String.format(msg, subtableName, parameterName);
            throw new RuntimeException(msg);
          }
        } else {
          this.rc.getLogger().warning("UDT element name for input parameter <" + parameterName + "> not given!");
        }
      }
    }
    Element opm;
    for (int i = 0; i < outputParameterMappings.length; i++) {
      opm = outputParameterMappings[i];
      String parameterName = opm.getAttribute("parametername");

      if (!rc.getUDTManager().containerExists(parameterName)) {

        String containerName = opm.getAttribute("containername");
        String subtableName = opm.getAttribute("subtablename");

        if (!containerName.equals("")) {
          Element containerContentNode =
              XMLTools.getChildElementWithAttributeValue(containersNode, "name", containerName);
          if (containerContentNode != null) {
            rc.getUDTManager().createNewContainer(parameterName, containerContentNode);
          } else {
            String msg = "The container '%s' (mapped to output parameter '%s') " + "was not found in the form definition.";
            msg = String.format(msg, containerName, parameterName);
            throw new RuntimeException(msg);
          }
        } else if (!subtableName.equals("")) {
          Element subtableContentElement =
              XMLTools.getChildElementWithAttributeValue(subtablesNode, "name", subtableName);
          if (subtableContentElement != null) {
            Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName, subtableContentElement);
            newSubtable.setSubtableView(subtableName);
          } else {
            String msg = "The subtable '%s' (mapped to output parameter '%s') "
                + "was not found in the form definition.";
            msg = String.format(msg, subtableName, parameterName);
            throw new RuntimeException(msg);
          }
        } else {
          this.rc.getLogger().warning("UDT element name for output parameter <" + parameterName + "> not given!");
        }
      }
    }

    Pair<Map<String, String>, Map<String, String>> databaseMappings = getDatabaseMappingsForSubforms(subforms);
    Map<String, String> controlQueryMapping = databaseMappings.getFirst();
    Map<String, String> controlColumnMapping = databaseMappings.getSecond();

    // getElementsByTagName searches every descendant in document order, not only direct children.
    NodeList connectionNodes = dataElement.getElementsByTagName("Connection");
    for (int i = 0; i < connectionNodes.getLength(); i++) {
      Element connectionElement = (Element) connectionNodes.item(i);
      String id = connectionElement.getAttribute("id");
      String name = connectionElement.getAttribute("name");
      if (name == null) {
        name = "";
      }
      this.rc.getDBConnectionManager().createConnection(id, name, connectionElement, controlQueryMapping,
          controlColumnMapping);
    }

  }

  /**
   * Scans the direct Control children of each subform. A control with fillmode "database", or of
   * type Subtableview (case-insensitive), maps its name to its databasequery when that is not
   * blank. Inside a view, each database-filled column control maps "view:column" to its
   * databasecolumn. If the column also has its own query, both the query and the column are mapped
   * under the bare column name too, replacing earlier entries. LinkedHashMap keeps document order.
   */
  private Pair<Map<String, String>, Map<String, String>> getDatabaseMappingsForSubforms(Element[] subforms) {
    Map<String, String> controlQueryMapping = new LinkedHashMap<>();
    Map<String, String> controlColumnMapping = new LinkedHashMap<>();

    for (Element subform : subforms) {
      final Element[] controls = XMLTools.getChildElementsByTagName(subform, "Control");
      for (final Element control : controls) {
        boolean isSubtableView = (control.getAttribute("type").equalsIgnoreCase(Subtableview.class.getSimpleName()));
        if (control.getAttribute("fillmode").equalsIgnoreCase("database") || isSubtableView) {
          String controlName = control.getAttribute("name");
          String dbQuery = control.getAttribute("databasequery");
          // DOM getAttribute returns "" for a missing attribute, so the blank check is what
          // filters controls without a query.
          if (dbQuery != null && !dbQuery.trim().isEmpty()) {
            controlQueryMapping.put(controlName, dbQuery);
          }

          if (isSubtableView) {
            Element[] columnControls = XMLTools.getChildElementsByTagName(control, "Control");
            for (Element columnControl : columnControls) {
              if (columnControl.getAttribute("fillmode").equalsIgnoreCase("database")) {
                String columnControlName = columnControl.getAttribute("name");
                String columnDbQuery = columnControl.getAttribute("databasequery");
                String dbColumn = columnControl.getAttribute("databasecolumn");
                // For example, view "items" and column "price" with databasecolumn "cost" give
                // "items:price" -> "cost".
                String fullColumnName = controlName + ":" + columnControlName;
                if (columnDbQuery != null && !columnDbQuery.trim().isEmpty()) {
                  // On subtable single column queries the inner name mappings override the outer (SubtableView) mappings
                  controlQueryMapping.put(columnControlName, columnDbQuery);

                  if (dbColumn != null && !dbColumn.trim().isEmpty()) {
                    // On subtable single column queries the inner name mappings override the outer (SubtableView) mappings
                    controlColumnMapping.put(columnControlName, dbColumn);
                  }
                }
                if (dbColumn != null && !dbColumn.trim().isEmpty()) {
                  controlColumnMapping.put(fullColumnName, dbColumn);
                }
              }
            }
          } else {
            String dbColumn = control.getAttribute("databasecolumn");
            if (dbColumn != null && !dbColumn.trim().isEmpty()) {
              controlColumnMapping.put(controlName, dbColumn);
            }
          }
        }
      }
    }

    return new Pair<>(controlQueryMapping, controlColumnMapping);
  }

  /**
   * For a non-USERDEFINED type, returns the posted value of the mapped control, or "" when there
   * is none. For a container or subtable, it writes the parsed posted values into the data object
   * and returns "". Any other UDT kind also returns "".
   */
  public String getValueForOutputParameter(String pmpName, String pmpDataType, String pmpUDTName) {
    String outputValue = "";
    String elementName = "";

    if ("USERDEFINED".equals(pmpDataType)) {

      if ("container".equals(pmpUDTName.toLowerCase())) {
        for (String key : dataDestinationMapping.keySet()) {

          // Destination keys have the form "parameter|element"; only keys for this parameter are
          // handled.
          String[] keyArray = key.split("\\|");
          if (keyArray[0].equals(pmpName)) {
            String udtElementID = keyArray[1];
            elementName = getControlMappedToOutputParameter(key);

            String udtElementValue = getPostedValue(elementName);
            Container container = rc.getUDTManager().getContainer(pmpName);

            ProcessConstants.AdeptDataType dataType = container.getDataType(udtElementID);
            udtElementValue = parseValueByLocale(elementName, udtElementValue, dataType);

            container.insertValueIntoUDT(udtElementID, udtElementValue);

          }
        }

        return outputValue;
      } else if ("subtable".equals(pmpUDTName.toLowerCase())) {
        Subtable subtable = rc.getUDTManager().getSubtable(pmpName);

        //clear subtable before writing into it
        subtable.clearSubtableRows();

        for (String key : dataDestinationMapping.keySet()) {

          String[] keyArray = key.split("\\|");
          // The length check skips the bare "parameter" key, which maps the parameter to its
          // subtable view rather than to a column.
          if (keyArray[0].equals(pmpName) && keyArray.length > 1) {

            String udtElementID = keyArray[1];
            elementName = getControlMappedToOutputParameter(key);

            // The bare parameter key names the view control, whose posted "<view>_count" gives the
            // number of submitted rows.
            String subtableViewName = getControlMappedToOutputParameter(keyArray[0]);

            // The posted values must hold "<view>_count" as an integer, because parseInt throws on
            // a missing or non-numeric entry. For example, view "items", control "price" and count
            // 2 read items:price:1 and items:price:2.
            int rowCount = Integer.parseInt(this.postedValues.get(subtableViewName + "_count"));

            for (int i = 1; i <= rowCount; i++) {

              String controlName = subtableViewName + ":" + elementName + ":" + i;
              String udtElementValue;
              if (i == 0) {
                udtElementValue = "";
              } else {
                udtElementValue = getPostedValues().get(controlName);

                if (udtElementValue == null) {
                  // Upload cells have no posted text. A non-empty upload is stored now and its
                  // file URI becomes the cell value.
                  TempFileAttachment attachment = getPostedFiles().get(controlName);
                  if (attachment != null
                      && (attachment.getFileName().length() != 0 || attachment.getSize() != 0l)) {
                    File storedFile = storePostedFile(controlName, attachment);
                    udtElementValue = storedFile.toURI().toString();
                  } else {
                    udtElementValue = "";
                  }
                }
                if (udtElementValue == null) {
                  udtElementValue = "";
                }
              }

              ProcessConstants.AdeptDataType dataType = subtable.getDataType(udtElementID);
              udtElementValue = parseValueByLocale(controlName, udtElementValue, dataType);
              subtable.insertValueIntoUDT(udtElementID, udtElementValue, i);
            }
          }
        }
        return outputValue;
      }
    } else {
      elementName = getControlMappedToOutputParameter(pmpName);
      outputValue = getPostedValue(elementName);
    }

    return outputValue;
  }

  /**
   * Reverses formatValueByLocale. FLOAT and DATE text the converter cannot parse (null) is kept as
   * it is. A parsed float is written with Double.toString, for example "3.5". Dates are written in
   * the UTC pattern that formatValueByLocale reads. BOOLEAN needs a non-null result from the
   * converter and is written as "true" or "false".
   */
  private String parseValueByLocale(String controlName, String udtElementValue, ProcessConstants.AdeptDataType dataType) {
    switch (dataType) {
      case FLOAT:
        Double value = rc.getValueConverter().parseFloat(controlName, udtElementValue);
        if (value != null) {
          udtElementValue = value.toString();
        }
        break;
      case BOOLEAN:
        Boolean value2 = rc.getValueConverter().parseBoolean(controlName, udtElementValue);
        udtElementValue = value2.toString();
        break;
      case DATE:
        Date value3 = rc.getValueConverter().parseDate(controlName, udtElementValue);
        if (value3 != null) {
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
          df.setTimeZone(TimeZone.getTimeZone("UTC"));
          udtElementValue = df.format(value3);
        }
        break;
      default:
        break;
    }

    return udtElementValue;
  }

  /**
   * Returns "" for an unmapped parameter, so getPostedValue then also yields "" unless a control
   * was posted under an empty name.
   */
  public String getControlMappedToOutputParameter(String pmpName) {
    String controlName = "";

    if (dataDestinationMapping.containsKey(pmpName)) {
      controlName = dataDestinationMapping.get(pmpName);
    }

    return controlName;

  }

  /**
   * Returns "" for an unknown element rather than null.
   */
  public String getInitialInputValue(String elementName) {
    String value = "";
    if (initialInputValues.containsKey(elementName)) {
      value = initialInputValues.get(elementName);
    }

    return value;
  }

  public void addInitialInputValue(String elementName, String inputValue) {
    initialInputValues.put(elementName, inputValue);
  }

  /**
   * Returns "" for an element that was not posted.
   */
  public String getPostedValue(String elementName) {
    String value = "";
    if (postedValues.containsKey(elementName)) {
      value = postedValues.get(elementName);
    }

    return value;
  }

  /**
   * Returns null when nothing was uploaded for the element.
   */
  public TempFileAttachment getPostedFileForUDT(String elementName) {
    return this.postedFiles.get(elementName);
  }

  public Map<String, TempFileAttachment> getPostedFiles() {
    return postedFiles;
  }

  /**
   * Rebuilds temp attachments from their serialized form and replaces the posted files map as a
   * whole. An entry whose rebuild throws IOException is logged and left out.
   */
  public void setRestoredPostedFiles(Map<String, SerializableAttachment> postedFiles) {
    final String msg = "Attachment for '%1$s' had a invalid size. "
        + "Creating a BufferedRereadableContent for retrieving the size failed. Ignoring attachment.";
    Map<String, TempFileAttachment> attachments = new HashMap<>();
    Logger logger = rc.getLogger();

    for (Map.Entry<String, SerializableAttachment> entry : postedFiles.entrySet()) {
      try {
        attachments.put(entry.getKey(), new TempFileAttachment(entry.getValue()));
      } catch (IOException ioe) {
        // The check skips building the message when warnings are not logged.
        if (logger.isLoggable(Level.WARNING)) {
          logger.log(Level.WARNING, String.format(msg, entry.getKey()), ioe);
        }
      }
    }

    this.postedFiles = attachments;
  }
}
