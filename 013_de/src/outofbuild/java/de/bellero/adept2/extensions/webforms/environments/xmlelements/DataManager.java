/*
 * Keeps a web form's data for one activity step and maps form controls to process parameters,
 * user-defined types (containers and subtables) and database queries. processDataNode reads the
 * form definition, creates the user-defined types and database connections, and the add methods
 * register the mappings. addDataSource then fills the initial values shown before the first post.
 * setPostedValues and setPostedFiles take a post's fields and uploads, and
 * getValueForOutputParameter turns them back into output values or writes them into user-defined
 * types. Each query runs against the initial values when the runtime context's action code is 1
 * and against the posted values otherwise.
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
	 * Keyed by control name, or by "view:control:row" for subtable cells. Holds display-formatted
	 * values. Queries read it as their parameter source when the action code is 1.
	 */
	private Map<String, String> initialInputValues;
	/**
	 * setPostedValues replaces its contents and setPostedFiles adds stored-file URIs to it. It
	 * also carries "<view>_count" row counts, which getValueForOutputParameter reads.
	 */
	private Map<String, String> postedValues;
	/**
	 * Kept across posts so that a later post with an empty upload field reuses the earlier upload
	 * for that element.
	 */
	private Map<String, TempFileAttachment> postedFiles;

	/**
	 * Maps an output parameter name, or "parameter|element" for a user-defined type field, to a
	 * control name. Reverse lookups scan it linearly.
	 */
	private Map<String, String> dataDestinationMapping;
	/**
	 * Maps a control name to its data source: either an input parameter name or "udt|element".
	 */
	private Map<String, String> dataSourceMapping;

	/**
	 * Keyed by control name, or by subtable view name for queries that feed a whole view.
	 */
	private Map<String, DBConnection.Query> controlQueryMappings;
	/**
	 * Keys are control names, or "view:control" for column controls inside a subtable view.
	 */
	private Map<String, String> controlColumnMappings;
	/**
	 * executeAllQueries runs these in the order they were added.
	 */
	private List<DBConnection.Query> queries;

	/**
	 * The type strings are compared case-insensitively against "container" and "subtable".
	 */
	private Map<String, String> dataSourceToUDTTypeMapping;

	private final RuntimeContext rc;

	public DataManager(RuntimeContext rc) {
		this.rc = rc;

		initialInputValues = new HashMap<String, String>();
		postedValues = new HashMap<String, String>();
		postedFiles = new HashMap<String, TempFileAttachment>();
		dataDestinationMapping = new HashMap<String, String>();
		dataSourceMapping = new HashMap<String, String>();
		controlQueryMappings = new HashMap<String, DBConnection.Query>();
		controlColumnMappings = new HashMap<String, String>();
		queries = new ArrayList<DBConnection.Query>();
		dataSourceToUDTTypeMapping = new HashMap<String, String>();
	}

	/**
	 * A later call for the same data source replaces the earlier type.
	 */
	public void addDataSourceToUDTType(String dataSource, String udtType) {
		dataSourceToUDTTypeMapping.put(dataSource, udtType);
	}

	/**
	 * Returns "" when the source is unmapped, so callers can call toLowerCase on the result
	 * safely. An unmapped source then matches neither branch in addDataSource.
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
	 * Returns null when no query is registered for the control.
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
	 * Runs each registered query with the whole value map, no subtable view and row 0.
	 * getComboBoxEntries and getQueryResultForTextbox later read the outcome through
	 * getQueryResult.
	 */
	public void executeAllQueries() {
		rc.getLogger().log(Level.INFO, "executeAllQueries started");
		for (Iterator<DBConnection.Query> it = queries.iterator(); it.hasNext();) {
			DBConnection.Query query = it.next();
			rc.getLogger().info("executing query: " + query.getName());
			if (rc.getAction() != 1)
				query.execute(postedValues, null, 0);
			else
				query.execute(initialInputValues, null, 0);
		}
		rc.getLogger().info("executeAllQueries completed");
	}

	/**
	 * An empty data source is ignored. For "udt|element", the value is read from the container, or
	 * from every subtable row, and formatted for display. Otherwise the value is read from the
	 * input parameter. For a subtable source, subtableView must be non-null.
	 */
	public void addDataSource(String dataSource, String controlName, Subtableview subtableView) {
		if (!dataSource.equals("")) {
			dataSourceMapping.put(controlName, dataSource);
			String dataSourceValue = "";
			if (dataSource.contains("|")) {
				String[] dataSources = dataSource.split("\\|");
				// Only the first two pipe-separated tokens are used. The first is the user-defined
				// type name and the second is the element inside it.
				String udtType = getUDTTypeMappedToDataSource(dataSources[0]);
				if ("container".equals(udtType.toLowerCase())) {
					Container container = rc.getUDTManager().getContainer(dataSources[0]);
					dataSourceValue = container.getValueFromUDT(dataSources[1]);
					ProcessConstants.AdeptDataType dataType = container.getDataType(dataSources[1]);
					dataSourceValue = formatValueByLocale(controlName, dataSourceValue, dataType);
				} else if ("subtable".equals(udtType.toLowerCase())) {
					Subtable subtable = rc.getUDTManager().getSubtable(dataSources[0]);
					int rowCount = subtable.getRowCount();
					// Subtable rows are 1-based.
					for (int i = 1; i <= rowCount; i++) {
						dataSourceValue = subtable.getValueFromUDT(dataSources[1], i);
						ProcessConstants.AdeptDataType dataType = subtable.getDataType(dataSources[1]);
						dataSourceValue = formatValueByLocale(controlName, dataSourceValue, dataType);

						// For example, view "items", control "qty" and row 2 give the key
						// "items:qty:2". getValueForOutputParameter reads the posted values back
						// under this same key shape.
						String newElementName = subtableView.getName() + ":" + controlName + ":" + i;
						initialInputValues.put(newElementName, dataSourceValue);
					}

					// A subtable with zero rows leaves the view's row count as it was.
					if (rowCount != 0) {
						subtableView.setRowCount(rowCount);
					}
				}
			} else {
				dataSourceValue = rc.getInputParameterManager().getInputParameterValue(dataSource);
			}

			// After the subtable loop, dataSourceValue holds the last row's value, or "" if there
			// are no rows. An empty value never overwrites a value already stored under the
			// control name, for example one set by addInitialInputValue.
			if (!initialInputValues.containsKey(controlName) || !dataSourceValue.equals("")) {
				initialInputValues.put(controlName, dataSourceValue);
			}
		}
	}

	/**
	 * Converts a stored value into its display form for the control through the value converter.
	 * If a value cannot be parsed, it is returned unchanged. Types other than BOOLEAN, FLOAT and
	 * DATE pass through as they are.
	 */
	private String formatValueByLocale(String controlName, String dsValue, ProcessConstants.AdeptDataType dataType) {
		switch (dataType) {
		case BOOLEAN:
			boolean value;
			if ("true".equalsIgnoreCase(dsValue)) {
				value = true;
			} else if ("false".equalsIgnoreCase(dsValue)) {
				value = false;
			} else {
				// Any other non-empty text counts as true, so "yes" gives true and "" gives false.
				value = (0 < dsValue.length());
			}
			dsValue = rc.getValueConverter().formatBoolean(controlName, value);
			break;
		case FLOAT:
			try {
				// Parsed in Java's locale-independent double syntax. A NumberFormatException
				// leaves dsValue as the raw text.
				double v = Double.parseDouble(dsValue);
				dsValue = rc.getValueConverter().formatFloat(controlName, v);
			} catch (NumberFormatException e) {
			}
			break;
		case DATE:
			try {
				// Dates are stored as UTC text in this pattern. parseValueByLocale writes the same
				// pattern, so values survive a round trip.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date v = df.parse(dsValue);
				dsValue = rc.getValueConverter().formatDate(controlName, v);
			} catch (ParseException e) {
			}
			break;
		default:
			break;
		}
		return dsValue;
	}

	/**
	 * Clears and refills the existing map rather than replacing it, so a map obtained earlier from
	 * getPostedValues stays current. Call this before setPostedFiles, because the clear would
	 * otherwise drop the file URIs that setPostedFiles adds.
	 */
	public void setPostedValues(Map<String, String> intermediateValues) {
		postedValues.clear();
		postedValues.putAll(intermediateValues);
	}

	/**
	 * For each uploaded element, it picks the attachment, finds the output parameter mapped to the
	 * element and, for URI parameters, stores the file and posts its URI. Elements mapped to no
	 * output parameter are only kept in postedFiles.
	 */
	public void setPostedFiles(Map<String, HTMLContext.Attachment> intermediateFileValues) {
		for (String elementName : intermediateFileValues.keySet()) {
			HTMLContext.Attachment att = intermediateFileValues.get(elementName);
			TempFileAttachment attachment;
			// A null attachment, or one with no file name and zero size, means no file was chosen
			// in this post.
			if (att == null || (att.getFileName().length() == 0 && att.getSize() == 0)) {
				// if no file was selected, the content has the size 0 and a
				// file is reused
				attachment = postedFiles.get(elementName);
			} else {
				attachment = new TempFileAttachment(att);
				TempFileAttachment replaced = postedFiles.put(elementName, attachment);
				// the replaced upload's temporary file is no longer used
				if (replaced != null) {
					// Once the new upload is in the map, the replaced upload's temporary file is
					// deleted.
					replaced.delete();
				}
			}
			String outputParamName = null;
			// Same linear scan as getOutputParameterOfControl. When several parameters map to the
			// element, the first found in HashMap iteration order wins.
			for (Map.Entry<String, String> entry : dataDestinationMapping.entrySet()) {
				if (entry.getValue().equals(elementName)) {
					outputParamName = entry.getKey();
					break;
				}
			}
			if (outputParamName != null) {
				ProcessModelParameter outputParam = rc.getActivityData().getOutputParam(outputParamName);
				// USERDEFINED targets are skipped here. getValueForOutputParameter stores subtable
				// uploads itself.
				if (outputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					// nothing is stored directly
					continue;
				}
				if (outputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {
					// The attachment can still be null when no earlier upload exists for this
					// element.
					if (attachment == null || (attachment.getFileName().length() == 0 && attachment.getSize() == 0)) {
						// user left file upload empty
						postedValues.put(elementName, "");
					} else {
						// attachment is valid -> store it
						File storedFile = storePostedFile(elementName, attachment);
						URI storedFileLocation = storedFile.toURI();
						postedValues.put(elementName, storedFileLocation.toString());
					}
				} else {
					String msg = "File uploads can only be mapped to output parameters with type URI or USERDEFINED! '%s' has the data type %s. Skipping.";
					msg = String.format(msg, outputParamName, outputParam.getDataType());
					rc.getLogger().severe(msg);
				}
			}
		}
	}

	/**
	 * Writes the upload to FileStorePath/<instance log id>/<node id>/<timestamp>$<encoded
	 * control>$<base file name>. For example, control "items:doc:1" and upload "C:\docs\a.pdf"
	 * give a name ending in "$items%3Adoc%3A1$a.pdf". It throws ApplicationEnvironmentException
	 * when no store path is configured or the directory cannot be made.
	 */
	public File storePostedFile(String controlName, TempFileAttachment attachment) {
		String fileStorePath = rc.getActivityData().getConfString("FileStorePath");
		if (fileStorePath == null) {
			String msg = "Cannot store Attachment to file system because no FileStorePath was configured!";
			throw new ApplicationEnvironmentException(msg, 1L);
		}

		File fileStoreRoot = new File(fileStorePath);
		File instanceDir = new File(fileStoreRoot, rc.getSessionContext().getEBPInstanceReference().getInstanceLogId().toString());
		File nodeDir = new File(instanceDir, Integer.toString(rc.getSessionContext().getEBPInstanceReference().getNodeID()));
		// An existing directory is accepted. mkdirs creates the missing instance and node
		// directories together.
		if (!nodeDir.isDirectory() && !nodeDir.mkdirs()) {
			String msg = "Attachment directory '%s' could not be created!";
			msg = String.format(msg, nodeDir.toString());
			rc.getLogger().severe(msg);
			throw new ApplicationEnvironmentException(msg, 1L);
		}

		// Uses local time with second resolution, so the same control and file name stored twice
		// within one second get the same path.
		DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String fileName = df.format(new Date());

		try {
			// URL-encoding keeps characters such as ':' and '/' in control names from acting as
			// path parts.
			fileName += '$' + URLEncoder.encode(controlName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			// may not happen
			String msg = "UTF-8 encoding is required but not available!";
			throw new ApplicationEnvironmentException(msg, 1L, ex);
		}
		fileName += '$' + baseFileName(attachment.getFileName());

		File storedFile = new File(nodeDir, fileName);

		Helper.inputStreamToFile(attachment.getData(), storedFile.getPath(), rc.getLogger());

		return storedFile;
	}

	/**
	 * Strips any client-side path, whether it uses '/' or '\'. For "C:\docs\a.pdf" the index is 7
	 * and the result is "a.pdf". With no separator the index is -1 and the whole name is returned.
	 */
	private static String baseFileName(String name) {
		int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(idx + 1);
	}

	/**
	 * Builds combo box entries from the control's query. For a subtable row, the query is rerun
	 * with the view name and row index unless the action code is 4. Otherwise it uses whatever
	 * result the query already holds. An unmapped control is logged and gets an empty list.
	 */
	public Combobox.Entries getComboBoxEntries(String elementName, String subtableView, int rowIndex) {
		Combobox.Entries result = new Combobox.Entries();
		if (controlQueryMappings.containsKey(elementName)) {
			DBConnection.Query query = controlQueryMappings.get(elementName);
			if (rc.getAction() != 4 && subtableView != null) {
				rc.getLogger().info("executing query for subtable row: " + query.getName());
				if (rc.getAction() != 1)
					query.execute(postedValues, subtableView, rowIndex);
				else
					query.execute(initialInputValues, subtableView, rowIndex);
			}
			
			CachedQueryResult queryResult = query.getQueryResult();
			if (controlColumnMappings.containsKey(elementName)) {
				String mappedColumnName = controlColumnMappings.get(elementName);
				// With a mapped column, each row's value in that column serves as both the value
				// and the label.
				for (CachedQueryResult.Row row : queryResult) {
					String value = row.getString(mappedColumnName);
					if (value == null) {
						String msg = "Skipping entry of combo box '%s' because it has a null value.";
						msg = String.format(msg, elementName);
						rc.getLogger().log(Level.SEVERE, msg);
						
					} else {
						result.addEntry(value, value);
					}
				}
			} else {
				// Columns named "label" and "value" are used only when both exist, since
				// indexOfColumn returns -1 for a missing column.
				boolean labelValueColumns = queryResult.indexOfColumn("label") > -1
						&& queryResult.indexOfColumn("value") > -1;
				for (CachedQueryResult.Row row : queryResult) {
					String label, value;
					if (labelValueColumns) {
						label = row.getString("label");
						value = row.getString("value");
					} else {
						// Columns are 1-based. For example, "select name, id" gives label name and
						// value id, and a single-column result uses that column for both.
						if (queryResult.getColumnCount() > 1) {
							label = row.getString(1);
							value = row.getString(2);
						} else {
							value = row.getString(1);
							label = value;
						}
					}

					// A null label is shown as a placeholder and is also logged.
					if (label == null) {
						label = "<label missing>";
						String msg = "Label missing for entry of combo box '%s'.";
						msg = String.format(msg, elementName);
						rc.getLogger().log(Level.SEVERE, msg);
					}

					// A null value cannot be submitted, so that row is skipped.
					if (value == null) {
						String msg = "Skipping entry of combo box '%s' because it has a null value.";
						msg = String.format(msg, elementName);
						rc.getLogger().log(Level.SEVERE, msg);
					} else {
						result.addEntry(value, label);
					}
				}
			}
		} else {
			rc.getLogger().severe("ComboBox " + elementName + " (fillmode=database) isn't mapped to a query!");
		}
		
		return result;
	}

	/**
	 * Returns the display text for a database-filled text box. A null result becomes "", and the
	 * text is formatted when a data type is known.
	 */
	public String getQueryResultForTextbox(String elementName, String subtableView, int rowIndex) {
		String value = null;
		ProcessConstants.AdeptDataType type = null;
		
		// First case: the control has its own query. The type comes from the mapped output
		// parameter, falling back to the input parameter, and the query is rerun per row just as
		// in getComboBoxEntries.
		if (controlQueryMappings.containsKey(elementName)) {
			String param = getOutputParameterOfControl(elementName);
			if (null != param) {
				type = rc.getOutputParameterManager().getDataType(param);
			}
			if (null == param || null == type) {
				param = getInputParameterOfControl(elementName);
				if (null != param) {
					type = rc.getInputParameterManager().getDataType(param);
				}
			}

			DBConnection.Query query = controlQueryMappings.get(elementName);
			if (4 != rc.getAction() && null != subtableView) {
				rc.getLogger().info("executing query for subtable row: " + query.getName());
				if (1 != rc.getAction()) {
					query.execute(postedValues, subtableView, rowIndex);
				} else {
					query.execute(initialInputValues, subtableView, rowIndex);
				}
			}
			
			CachedQueryResult queryResult = query.getQueryResult();
			// Only the first result row is read. Its column type replaces the type found from the
			// parameters.
			if (queryResult.getRowCount() > 0) {
				String colName = controlColumnMappings.get(elementName);
				CachedQueryResult.Row row = queryResult.getRow(1);
				if (null != colName) {
					value = row.getString(colName);
					type = row.getDataType(colName);
				}
				else {
					value = row.getString(1);
					type = row.getDataType(1);
				}
			}
		} else if (subtableView != null && controlQueryMappings.containsKey(subtableView)) {
			// rowIndex is 1-based. Zero or a negative index yields "".
			if (rowIndex > 0) {
				String subtableParameterName = getOutputParameterOfControl(elementName);
				if (null == subtableParameterName) {
					subtableParameterName = getInputParameterOfControl(elementName);
				}
				if (null != subtableParameterName && subtableParameterName.contains("|")) {
					// The limit of 2 keeps everything after the first pipe, so "orders|price"
					// gives table "orders" and column "price".
					String[] subtableParameterNameTokens = subtableParameterName.split("\\|", 2);
					String subtableName = subtableParameterNameTokens[0];
					String subtableColumnName = subtableParameterNameTokens[1];
					Subtable table = rc.getUDTManager().getSubtable(subtableName);
					String subtableKey = subtableView + ":" + elementName;
					// The type is taken from the subtable column only when the cell has a
					// "view:control" column mapping.
					if (null != table && controlColumnMappings.containsKey(subtableKey)) {
						type = table.getDataType(subtableColumnName);
					}
				}

				DBConnection.Query query = controlQueryMappings.get(subtableView);
				// The view's query is not run here. It uses the result from an earlier execution.
				CachedQueryResult queryResult = query.getQueryResult();

				if (queryResult.getRowCount() >= rowIndex) {
					CachedQueryResult.Row row = queryResult.getRow(rowIndex);

					if (controlColumnMappings.containsKey(subtableView + ":" + elementName)) {
						String columnName = controlColumnMappings.get(subtableView + ":" + elementName);
						value = row.getString(columnName);
					} else {
						value = row.getString(1);
					}
				} else {
					// Rows beyond the end of the result show as empty.
					value = "";
				}
			} else {
				value = "";
			}
		} else {
			rc.getLogger().severe("TextBox " + elementName + " (fillmode=database) isn't mapped to a query!");
		}
		
		if (null == value) {
			value = "";
		}
		return (null != type) ? formatValueByLocale(elementName, value, type) : value;
	}

	/**
	 * Returns the live map, so changes made by callers change this manager's state.
	 */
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
	 * An empty destination is ignored. A repeated destination replaces its control, and several
	 * destinations may name the same control.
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
	 * Returns null when no parameter maps to the control, whereas
	 * getControlMappedToOutputParameter returns "" for an unmapped parameter.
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
	 * Creates user-defined types for input mappings first, then for output mappings, and then
	 * creates one database connection per Connection element. A parameter for which the UDT
	 * manager already reports a container is skipped. A named container or subtable missing from
	 * the definition throws a RuntimeException, and a mapping that names neither is logged as a
	 * warning.
	 */
	public void processDataNode(Element dataElement, Element[] subforms) {
		Element containersNode = XMLTools.getChildElementByTagName(dataElement, "Containers");
		Element subtablesNode = XMLTools.getChildElementByTagName(dataElement, "Subtables");

		Element parameterMappings = XMLTools.getChildElementByTagName(dataElement, "ParameterMappings");
		Element[] inputParameterMappings = XMLTools.getChildElementsByTagName(
				XMLTools.getChildElementByTagName(parameterMappings, "Input"), "Mapping");
		Element[] outputParameterMappings = XMLTools.getChildElementsByTagName(
				XMLTools.getChildElementByTagName(parameterMappings, "Output"), "Mapping");

		for (int i = 0; i < inputParameterMappings.length; i++) {
			Element ipm = inputParameterMappings[i];
			String parameterName = ipm.getAttribute("parametername");
			if (!rc.getUDTManager().containerExists(parameterName)) {
				String containerName = ipm.getAttribute("containername");
				String subtableName = ipm.getAttribute("subtablename");
				// When a mapping has both attributes, the container attribute takes precedence.
				if (!containerName.equals("")) {
					// is mapped to container
					Element containerContentElement = XMLTools.getChildElementWithAttributeValue(containersNode,
							"name", containerName);
					if (containerContentElement == null) {
						String msg = "The container '%s' (mapped to input parameter '%s') was not found in the form definition.";
						msg = String.format(msg, containerName, parameterName);
						throw new RuntimeException(msg);
					} else {
						rc.getUDTManager().createNewContainer(parameterName, containerContentElement);
					}
				} else if (!subtableName.equals("")) {
					// is mapped to subtable
					Element subtableContentElement = XMLTools.getChildElementWithAttributeValue(subtablesNode,
							"name", subtableName);
					if (subtableContentElement == null) {
						String msg = "The subtable '%s' (mapped to input parameter '%s') was not found in the form definition.";
						msg = String.format(msg, subtableName, parameterName);
						throw new RuntimeException(msg);
					} else {
						Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName,
								subtableContentElement);
						// The subtable records its view name, which is the same as the subtable
						// name in the definition.
						newSubtable.setSubtableView(subtableName);
					}
				} else
					rc.getLogger().warning("UDT element name for input parameter <" + parameterName + "> not given!");
			}
		}

		for (int i = 0; i < outputParameterMappings.length; i++) {
			Element opm = outputParameterMappings[i];
			String parameterName = opm.getAttribute("parametername");
			if (!rc.getUDTManager().containerExists(parameterName)) {
				String containerName = opm.getAttribute("containername");
				String subtableName = opm.getAttribute("subtablename");
				if (!containerName.equals("")) {
					Element containerContentNode = XMLTools.getChildElementWithAttributeValue(containersNode,
							"name", containerName);
					if (containerContentNode == null) {
						String msg = "The container '%s' (mapped to output parameter '%s') was not found in the form definition.";
						msg = String.format(msg, containerName, parameterName);
						throw new RuntimeException(msg);
					} else {
						rc.getUDTManager().createNewContainer(parameterName, containerContentNode);
					}
				} else if (!subtableName.equals("")) {
					Element subtableContentElement = XMLTools.getChildElementWithAttributeValue(subtablesNode,
							"name", subtableName);
					if (subtableContentElement == null) {
						String msg = "The subtable '%s' (mapped to output parameter '%s') was not found in the form definition.";
						msg = String.format(msg, subtableName, parameterName);
						throw new RuntimeException(msg);
					} else {
						Subtable newSubtable = rc.getUDTManager().createNewSubtable(parameterName,
								subtableContentElement);
						newSubtable.setSubtableView(subtableName);
					}
				} else {
					rc.getLogger().warning("UDT element name for output parameter <" + parameterName + "> not given!");
				}
			}
		}

		// All control-to-query and control-to-column mappings are collected first and passed to
		// every connection.
		Pair<Map<String, String>, Map<String, String>> databaseMappings = getDatabaseMappingsForSubforms(subforms);
		Map<String, String> controlQueryMapping = databaseMappings.getFirst();
		Map<String, String> controlColumnMapping = databaseMappings.getSecond();

		// getElementsByTagName finds Connection elements at any depth, in document order.
		NodeList connectionNodes = dataElement.getElementsByTagName("Connection");
		for (int i = 0; i < connectionNodes.getLength(); ++i) {
			Element connectionElement = (Element) connectionNodes.item(i);

			String id = connectionElement.getAttribute("id");
			String name = connectionElement.getAttribute("name");
			if (name == null) {
				name = "";
			}

			rc.getDBConnectionManager().createConnection(id, name, connectionElement, controlQueryMapping,
					controlColumnMapping);
		}

	}

	/**
	 * Scans the direct Control children of each subform. Only controls whose fillmode is
	 * "database" (case-insensitive), and subtable views, are considered. Blank attributes are
	 * treated as absent. Because LinkedHashMaps are used, a later control with the same key
	 * overwrites an earlier one.
	 */
	private Pair<Map<String, String>, Map<String, String>> getDatabaseMappingsForSubforms(Element[] subforms) {
		Map<String, String> controlQueryMapping = new LinkedHashMap<String, String>();
		Map<String, String> controlColumnMapping = new LinkedHashMap<String, String>();
		for (Element subform : subforms) {
			Element[] controls = XMLTools.getChildElementsByTagName(subform, "Control");
			for (Element control : controls) {
				boolean isSubtableView = control.getAttribute("type")
						.equalsIgnoreCase(Subtableview.class.getSimpleName());
				if (control.getAttribute("fillmode").equalsIgnoreCase("database") || isSubtableView) {
					String controlName = control.getAttribute("name");
					String dbQuery = control.getAttribute("databasequery");
					if (dbQuery != null && !dbQuery.trim().isEmpty()) {
						controlQueryMapping.put(controlName, dbQuery);
					}

					// A column control with its own query is keyed by its bare name, so same-named
					// columns in two views share one entry. Its column is also stored under
					// "view:column", even when the column has no query of its own. For example,
					// view "items" with column "qty" and databasecolumn "amount" gives "items:qty"
					// → "amount".
					if (isSubtableView) {
						Element[] columnControls = XMLTools.getChildElementsByTagName(control, "Control");
						for (Element columnControl : columnControls) {
							if (columnControl.getAttribute("fillmode").equalsIgnoreCase("database")) {
								String columnControlName = columnControl.getAttribute("name");
								String columnDbQuery = columnControl.getAttribute("databasequery");
								String dbColumn = columnControl.getAttribute("databasecolumn");

								String fullColumnName = controlName + ":" + columnControlName;
								if (columnDbQuery != null && !columnDbQuery.trim().isEmpty()) {
									controlQueryMapping.put(columnControlName, columnDbQuery);
									if (dbColumn != null && !dbColumn.trim().isEmpty()) {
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
	 * For non-USERDEFINED parameters, returns the posted value of the mapped control, or "". For
	 * USERDEFINED, it writes the posted values into the container or subtable and returns "".
	 */
	public String getValueForOutputParameter(String pmpName, String pmpDataType, String pmpUDTName) {
		String outputValue = "";
		if ("USERDEFINED".equals(pmpDataType)) {
			if ("container".equals(pmpUDTName.toLowerCase())) {
				// Each destination key "parameter|field" contributes its control's posted value,
				// parsed from display form and inserted into the container.
				for (String key : dataDestinationMapping.keySet()) {
					String[] keyArray = key.split("\\|");
					if (keyArray[0].equals(pmpName)) {
						String udtElementID = keyArray[1];
						String controlName = getControlMappedToOutputParameter(key);
						String udtElementValue = getPostedValue(controlName);
						Container container = rc.getUDTManager().getContainer(pmpName);
						ProcessConstants.AdeptDataType dataType = container.getDataType(udtElementID);
						udtElementValue = parseValueByLocale(controlName, udtElementValue, dataType);
						container.insertValueIntoUDT(udtElementID, udtElementValue);
					}
				}
			} else if ("subtable".equals(pmpUDTName.toLowerCase())) {
				Subtable subtable = rc.getUDTManager().getSubtable(pmpName);
				// Rows are cleared first, so the subtable ends up holding exactly the posted rows.
				subtable.clearSubtableRows();

				for (String key : dataDestinationMapping.keySet()) {
					String[] keyArray = key.split("\\|");
					// The length check skips the bare parameter key, which maps the parameter to
					// the subtable view itself.
					if (keyArray[0].equals(pmpName) && keyArray.length > 1) {
						String udtElementID = keyArray[1];
						String elementName = getControlMappedToOutputParameter(key);
						String subtableViewName = getControlMappedToOutputParameter(keyArray[0]);
						// The row count comes from the posted "<view>_count" field. A missing or
						// non-numeric count makes Integer.parseInt throw NumberFormatException.
						int rowCount = Integer.parseInt(postedValues.get(subtableViewName + "_count"));
						for (int i = 1; i <= rowCount; i++) {
							String udtElementValue;
							// For example, view "items", element "qty" and row 3 give
							// "items:qty:3", matching the keys addDataSource wrote.
							String controlName = subtableViewName + ":" + elementName + ":" + i;

							if (i == 0) {
								udtElementValue = "";
							} else {
								udtElementValue = getPostedValues().get(controlName);
								if (udtElementValue == null) {
									// Subtable file cells have no posted text, so a non-empty
									// upload is stored to disk here and its URI becomes the cell
									// value.
									TempFileAttachment attachment = getPostedFiles().get(controlName);
									if (attachment != null
											&& (attachment.getFileName().length() != 0 || attachment.getSize() != 0)) {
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
			}
		} else {
			String elementName = getControlMappedToOutputParameter(pmpName);
			outputValue = getPostedValue(elementName);
		}

		return outputValue;
	}

	/**
	 * Converts a control's display text into the stored form. Booleans become "true" or "false", a
	 * parsed float becomes Double.toString text (1.5 gives "1.5"), and a date becomes UTC text in
	 * the pattern formatValueByLocale reads. A null float or date result leaves the text
	 * unchanged.
	 */
	private String parseValueByLocale(String controlName, String udtElementValue, ProcessConstants.AdeptDataType dataType) {
		switch (dataType) {
		case BOOLEAN:
			Boolean value = rc.getValueConverter().parseBoolean(controlName, udtElementValue);
			udtElementValue = value.toString();
			break;
		case FLOAT:
			Double v = rc.getValueConverter().parseFloat(controlName, udtElementValue);
			if (v != null) {
				udtElementValue = v.toString();
			}
			break;
		case DATE:
			Date date = rc.getValueConverter().parseDate(controlName, udtElementValue);
			if (date != null) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				udtElementValue = df.format(date);
			}
			break;
		default:
			break;
		}
		return udtElementValue;
	}

	/**
	 * Returns "" when the parameter has no mapped control.
	 */
	public String getControlMappedToOutputParameter(String pmpName) {
		String controlName = "";
		if (dataDestinationMapping.containsKey(pmpName)) {
			controlName = dataDestinationMapping.get(pmpName);
		}
		return controlName;
	}

	/**
	 * Returns "" for unknown elements rather than null.
	 */
	public String getInitialInputValue(String elementName) {
		String value = "";
		if (initialInputValues.containsKey(elementName))
			value = initialInputValues.get(elementName);
		return value;
	}

	public void addInitialInputValue(String elementName, String inputValue) {
		initialInputValues.put(elementName, inputValue);
	}

	/**
	 * Returns "" for elements that were not posted, so unposted controls yield empty output
	 * values.
	 */
	public String getPostedValue(String elementName) {
		String value = "";
		if (postedValues.containsKey(elementName))
			value = postedValues.get(elementName);
		return value;
	}

	// Returns null if no file is known for the element.
	public TempFileAttachment getPostedFileForUDT(String elementName) {
		return postedFiles.get(elementName);
	}

	public Map<String, TempFileAttachment> getPostedFiles() {
		return postedFiles;
	}

	/**
	 * Rebuilds temporary-file attachments from their serialized form. An entry whose rebuild
	 * throws IOException is logged and dropped.
	 */
	public void setRestoredPostedFiles(Map<String, SerializableAttachment> postedFiles) {
		final String msg = "Attachment for '%1$s' had a invalid size. Creating a BufferedRereadableContent "
				+ "for retrieving the size failed. Ignoring attachment.";
		
		Map<String, TempFileAttachment> attachments = new HashMap<>();
		Logger logger = rc.getLogger();
		for (Map.Entry<String, SerializableAttachment> entry : postedFiles.entrySet()) {
			try {
				attachments.put(entry.getKey(), new TempFileAttachment(entry.getValue()));
			} catch (IOException ioe) {
				if (logger.isLoggable(Level.WARNING)) logger.log(Level.WARNING, String.format(msg, entry.getKey()), ioe);
			}
		}
		// Replaces the map instance, unlike setPostedValues, so a map obtained earlier from
		// getPostedFiles no longer reflects the current uploads.
		this.postedFiles = attachments;
	}
}
