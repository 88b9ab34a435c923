package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.IControl;
import de.bellero.adept2.extensions.webforms.environments.controls.Subtableview;
import de.bellero.adept2.extensions.webforms.environments.udts.Container;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Responsible for building controls of variable types (e.g. button, checkbox,
 * combobox) from XML control elements. Access to all Control objects is
 * provided by this class.
 */
public class ControlManager {
	/**
	 * Insertion order is kept, so iteration follows the order in which controls were built. Keys
	 * are the real element names, with the subtable view prefix and the radio button suffix.
	 */
	private Map<String, Control> controls;
	/**
	 * Holds the last index handed out per radio button name. A name's presence also marks it as a
	 * radio group in getControl.
	 */
	private Map<String, Integer> radioButtonCount;
	private List<String> subtableViews;

	private final RuntimeContext rc;

	public ControlManager(RuntimeContext rc) {
		this.rc = rc;
		controls = new LinkedHashMap<String, Control>();
		radioButtonCount = new HashMap<String, Integer>();
		subtableViews = new ArrayList<String>();
	}

	/**
	 * Creates a Control object from a <Control> element.
	 * 
	 * @param controlElement
	 * @param subform
	 * @param subTableView
	 *            may be null.
	 */
	public void buildControl(Element controlElement, Subform subform, Subtableview subTableView) {
		Map<String, String> controlAttributes = new HashMap<String, String>();
		XMLTools.copyAttributesToMap(controlElement, controlAttributes);

		String elementType = controlAttributes.get("type");

		// overwrite attributes by localisations
		if (rc.getFormLocale() != null) {
			Map<String, String> localisations = XMLTools.getLocalisations(controlElement, rc.getFormLocale());
			// A localised textbox "text" is moved to "value" so that it becomes the textbox's
			// preselection.
			if (elementType.equalsIgnoreCase("textbox") && localisations.containsKey("text")) {
				localisations.put("value", localisations.remove("text"));
			}
			controlAttributes.putAll(localisations);
		}

		String elementName = controlAttributes.get("name");
		String elementValue;
		// labels don't have a value, but a text
		if (elementType.equalsIgnoreCase("label")) {
			elementValue = controlAttributes.get("text");
		} else {
			elementValue = controlAttributes.get("value");
		}
		// don't put null values in the HashMap. This may be unset over time.
		if (elementValue == null) {
			elementValue = "";
		}

		IControl controlObject = createControl(elementType);
		controlObject.setAttributes(controlAttributes);
		controlObject.setAttribute("originalName", elementName);
		controlObject.setAttribute("preselection", elementValue);

		String realElementName;
		// Controls inside a subtable view are keyed as "view:name", e.g. "orders:price". Other
		// managers still receive the plain elementName.
		if (subTableView != null) {
			controlObject.setSubtableViewElement(true);
			controlObject.setSubtableView(subTableView.getName());
			subTableView.addDependentControl((Control) controlObject);
			realElementName = subTableView.getName() + ":" + elementName;
		} else {
			realElementName = elementName;
		}

		if (elementType.equalsIgnoreCase("subtableview")) {
			// getElementsByTagName returns all descendant Control elements, not only direct
			// children. Child controls are built with a null subform, so they reach only the view,
			// not the subform.
			subtableViews.add(elementName);
			// build dependent controls
			NodeList subtableControls = controlElement.getElementsByTagName("Control");
			for (int i = 0; i < subtableControls.getLength(); i++) {
				Element subtableControl = (Element) subtableControls.item(i);
				buildControl(subtableControl, null, (Subtableview) controlObject);
			}
		}

		// Date controls keep their value without variable replacement. Their trimmed formats are
		// written back and registered with the date manager under the plain name.
		if (elementType.equalsIgnoreCase("date")) {
			String dateFormat = controlObject.getAttribute("dateformat").trim();
			String timeFormat = controlObject.getAttribute("timeformat").trim();
			controlObject.setAttribute("dateformat", dateFormat);
			controlObject.setAttribute("timeformat", timeFormat);

			Boolean calendar = Boolean.valueOf(controlObject.getAttribute("calendar"));
			rc.getDateManager().setDateFormat(elementName, dateFormat, timeFormat, calendar);
		} else {
			// replace variables in text attribute of e.g. links
			elementValue = new VariableReplacer(rc).replaceVariables(elementValue);
			// The preselection set above is overwritten with the value after variable replacement.
			controlObject.setAttribute("preselection", elementValue);
		}

		// assigns input data to the control. The data value will be set
		// to the control on display.
		if (elementValue.length() > 0 && !(elementType.equalsIgnoreCase("radiobutton") || elementType.equalsIgnoreCase("checkbox"))) {
			// add input value
			rc.getDataManager().addInitialInputValue(realElementName, elementValue);
		}

		// Only "true" (any case) yields the HTML word. Any other value, including a missing one,
		// yields "" or "visible".
		String readonly = Boolean.parseBoolean(controlObject.getAttribute("readonly")) ? "readonly" : "";
		controlObject.setAttribute("readonly", readonly);

		String disabled = Boolean.parseBoolean(controlObject.getAttribute("disabled")) ? "disabled" : "";
		controlObject.setAttribute("disabled", disabled);

		String hidden = Boolean.parseBoolean(controlObject.getAttribute("hidden")) ? "hidden" : "visible";
		controlObject.setAttribute("hidden", hidden);

		// copy formatting
		Element geometry = XMLTools.getChildElementByTagName(controlElement, "Geometry");
		copyGeometryAttributes(geometry, controlObject);
		Element design = XMLTools.getChildElementByTagName(controlElement, "Design");
		copyDesignAttributes(design, controlObject);

		// input and output
		String dataSource;
		String dataDestination;
		Element processdata = XMLTools.getChildElementByTagName(controlElement, "ProcessData");
		if (processdata != null) {
			dataSource = XMLTools.getChildElementByTagName(processdata, "DataSource").getAttribute("variable");
			dataDestination = XMLTools.getChildElementByTagName(processdata, "DataDestination").getAttribute("variable");
			// A blank variable name counts as no data source or destination.
			if (dataSource.trim().length() == 0)
				dataSource = null;
			if (dataDestination.trim().length() == 0)
				dataDestination = null;
		} else {
			dataSource = null;
			dataDestination = null;
		}

		if (dataSource != null) {
			rc.getDataManager().addDataSource(dataSource, elementName, subTableView);
		}
		if (dataDestination != null) {
			rc.getDataManager().addDataDestinationMapping(dataDestination, elementName);
		}

		// optional, required
		boolean isRequired;
		// A destination containing "|" addresses a container field ("parameter|field"). Such
		// controls, and controls without a destination, take optionality from their "optional"
		// attribute. Plain output parameters use the parameter's own optionality.
		if (dataDestination != null) {
			if (dataDestination.contains("|")) {
				isRequired = !Boolean.parseBoolean(controlObject.getAttribute("optional"));
			} else {
				isRequired = !rc.getOutputParameterManager().isOptional(dataDestination);
			}
		} else {
			isRequired = !Boolean.parseBoolean(controlObject.getAttribute("optional"));
		}
		controlObject.setAttribute("required", Boolean.toString(isRequired));

		// static combobox content
		if (elementType.equalsIgnoreCase("combobox") && controlObject.getAttribute("fillmode").equalsIgnoreCase("static")) {
			Element staticItems = XMLTools.getChildElementByTagName(controlElement, "StaticItems");
			NodeList items = staticItems.getElementsByTagName("Item");

			Map<String, String> values = new LinkedHashMap<String, String>();
			copyComboBoxValues(items, values);
			Map<String, String> localisedMap = XMLTools.getLocalisedMap(controlElement, rc.getFormLocale(), "StaticItems");
			values.putAll(localisedMap);

			Combobox.Entries comboBoxContent = new Combobox.Entries();
			for (Entry<String, String> entry : values.entrySet()) {
				comboBoxContent.addEntry(entry.getKey(), entry.getValue());
			}
			((Combobox) controlObject).setComboBoxContent(comboBoxContent);
		}

		// Radio buttons sharing a name get suffixes in build order: "color_0", "color_1",
		// "color_2". The counter is checked before it is stored, so the first button gets 0.
		if (elementType.equalsIgnoreCase("radiobutton")) {
			int radioCount = 0;
			if (radioButtonCount.containsKey(realElementName)) {
				radioCount = radioButtonCount.get(realElementName) + 1;
				radioButtonCount.put(realElementName, radioCount);
			} else {
				radioButtonCount.put(realElementName, 0);
			}
			realElementName += "_" + radioCount;
			controlObject.setAttribute("radio_id", realElementName);
		}

		Element scriptsElement = XMLTools.getChildElementByTagName(controlElement, "Scripts");
		// Scripts are registered under the suffixed name, before the duplicate check below.
		rc.getScriptManager().addControlScript(realElementName, scriptsElement);

		// The first control with a given real name wins. Later duplicates are not stored, although
		// their data mappings and scripts were already registered above.
		if (!controls.containsKey(realElementName)) {
			controls.put(realElementName, (Control) controlObject);
			if (subform != null) {
				subform.addControl(realElementName, (Control) controlObject);
			}
		}
	}

	/**
	 * Assigns each control in the XML form a data type. The data type is determined by the DataSource and DataDestination set in the XML form. 
	 * If none of the two exist, the data type is regarded "STRING", which may result in some datatype-dependent scripts not beeing executed correctly. 
	 * This method can only be called after the DataManager has been initialised!
	 */
	public void initControlDataTypes() {
		// Call this only after buildControl has run for all controls. Types are resolved with the
		// destination first, then the source, and STRING is used when neither yields a type.
		for (Control control : controls.values()) {
			String dataSource = rc.getDataManager().getInputParameterOfControl(control.getName());
			String dataDestination = rc.getDataManager().getOutputParameterOfControl(control.getName());

			AdeptDataType dataType = null;

			// dataDestination is more important than dataSource. It determines
			// which data may be written back to the process.
			if (dataDestination != null) {
				if (dataDestination.contains("|")) {
					// container handling
					String parameterName = dataDestination.split("\\|", 2)[0];
					String fieldName = dataDestination.split("\\|", 2)[1];
					// Subtable view elements take their type from their own "datatype" attribute.
					// "DateTime" maps to DATE. Any other name, upper-cased, must match an
					// AdeptDataType constant, or valueOf throws IllegalArgumentException.
					if (control.isSubtableViewElement()) {
						String dataTypeString = control.getAttribute("datatype");
						if (dataTypeString.equalsIgnoreCase("DateTime")) {
							dataTypeString = "DATE";
						} else {
							dataTypeString = dataTypeString.toUpperCase();
						}
						dataType = AdeptDataType.valueOf(dataTypeString);
					} else {
						Container container = rc.getUDTManager().getContainer(parameterName);
						// An unknown container leaves the type null, so the source or the STRING
						// default applies.
						if (container != null) {
							dataType = container.getDataType(fieldName);
						}
					}
				} else {
					dataType = rc.getOutputParameterManager().getDataType(dataDestination);
				}
			}

			// if dataDestination is not set or null, try using the dataSource to determine the datatype
			if (dataType == null && dataSource != null) {
				if (dataSource.contains("|")) {
					// container handling
					String parameterName = dataSource.split("\\|", 2)[0];
					String fieldName = dataSource.split("\\|", 2)[1];
					if (control.isSubtableViewElement()) {
						// if the control is inside a subtableview, the datatype
						// can be read from the <dataType> attribute, but not
						// the real dataType. The data type from the attribute
						// needs to be mapped to the AdeptDataType representation.
						String dataTypeString = control.getAttribute("datatype");
						if (dataTypeString.equalsIgnoreCase("DateTime")) {
							dataTypeString = "DATE";
						} else {
							dataTypeString = dataTypeString.toUpperCase();
						}
						dataType = AdeptDataType.valueOf(dataTypeString);
					} else {
						Container container = rc.getUDTManager().getContainer(parameterName);
						if (container != null) {
							dataType = container.getDataType(fieldName);
						}
					}
				} else {
					dataType = rc.getInputParameterManager().getDataType(dataSource);
				}
			}

			if (dataType == null) {
				dataType = AdeptDataType.STRING;
			}

			control.setAttribute("datatype", dataType.toString());
		}
	}

	/**
	 * 
	 * @param controlName
	 * @return the control with the specified name or null, if there is no
	 *         element with that name.
	 */
	public Control getControl(String controlName) {
		Control control = controls.get(controlName);
		// A plain radio group name resolves to the group's first button, "name_0".
		if (control == null && radioButtonCount.containsKey(controlName)) {
			// control is a radiobutton since there was an occurence of an
			// element with the same name before
			control = controls.get(controlName + "_0");
		}

		return control;
	}

	/**
	 * 
	 * @return all control objects
	 */
	public Map<String, Control> getControls() {
		// Returns the live map, in build order.
		return controls;
	}

	/**
	 * 
	 * @param id
	 * @return true, if a Control with the given id exists, else false
	 */
	public boolean controlExists(String id) {
		return controls.containsKey(id);
	}

	/**
	 * @param id
	 * @return true, if a Control with the given id is a checkbox, else false
	 */
	public boolean controlIsCheckbox(String id) {
		if (controls.containsKey(id))
			return controls.get(id).isCheckbox();
		return false;
	}

	/**
	 * Copies each value from the <Item> elements to a map of form below: <Key,
	 * Value> is <Item key="Key" value="Value">
	 * 
	 * @param items
	 *            <Item> elements
	 * @param values
	 *            here the resulting map is put.
	 */
	private void copyComboBoxValues(NodeList items, Map<String, String> values) {
		for (int j = 0; j < items.getLength(); j++) {
			Element item = (Element) items.item(j);
			String comboBoxValue = item.getAttribute("key");
			String comboBoxLabel = item.getAttribute("value");
			values.put(comboBoxValue, comboBoxLabel);
		}
	}

	/**
	 * Copies values from the <Geometry> element of the XML to the map of
	 * attributes of the Control.
	 * 
	 * @param geometry
	 *            Geometry element from XML
	 * @param control
	 *            Control is decorated with its geometry
	 */
	private void copyGeometryAttributes(Element geometry, IControl control) {
		control.setAttribute("top", geometry.getAttribute("top"));
		control.setAttribute("left", geometry.getAttribute("left"));
		control.setAttribute("height", geometry.getAttribute("height"));
		control.setAttribute("width", geometry.getAttribute("width"));
		control.setAttribute("zorder", geometry.getAttribute("zorder"));
	}

	/**
	 * Keys are compared case-sensitively with the control's "type" attribute as written in the
	 * XML. Values are 8-digit hex colours whose first two digits are the alpha.
	 */
	private static final Map<String, String> defaultBackgroundColors = new HashMap<String, String>();
	static {
		defaultBackgroundColors.put("Label", "00FFFFFF");
		defaultBackgroundColors.put("GroupBox", "00FFFFFF");
		defaultBackgroundColors.put("RadioButton", "00FFFFFF");
		defaultBackgroundColors.put("CheckBox", "00FFFFFF");
		defaultBackgroundColors.put("Link", "00FFFFFF");
		defaultBackgroundColors.put("Button", "FFDCDCDC");
	}

	/**
	 * Copies values from the <Design> element to the Control attributes.
	 * 
	 * @param design
	 *            Design element from XML
	 * @param control
	 *            IControl
	 */
	private void copyDesignAttributes(Element design, IControl control) {
		// background and foreground colors
		String foreColor = design.getAttribute("forecolor");
		// The two alpha digits are dropped, e.g. "FF336699" becomes "336699". Black is never set
		// explicitly, whatever its alpha.
		foreColor = foreColor.substring(2);
		if (!foreColor.equalsIgnoreCase("000000"))
			control.setAttribute("foreColor", "#" + foreColor);

		String backColor = design.getAttribute("backcolor");
		// A background equal to the type's default, or to opaque white "FFFFFFFF" for unlisted
		// types, sets no attribute.
		String defaultBackgroundColor = defaultBackgroundColors.get(control.getAttribute("type"));
		if (defaultBackgroundColor == null)
			defaultBackgroundColor = "FFFFFFFF";
		if (!backColor.equalsIgnoreCase(defaultBackgroundColor)) {
			// 00FF2200 -> transparent or orange
			if (backColor.startsWith("00"))
				control.setAttribute("backColor", "transparent");
			else
				control.setAttribute("backColor", "#" + backColor.substring(2));
		}

		// font attributes
		control.setAttribute("fontFamily", design.getAttribute("font-name"));
		control.setAttribute("fontSize", Helper.convertToPixel(design.getAttribute("font-size")));

		if (Boolean.parseBoolean(design.getAttribute("font-bold"))) {
			control.setAttribute("fontWeight", "bold");
		}
		if (Boolean.parseBoolean(design.getAttribute("font-italic"))) {
			control.setAttribute("fontStyle", "italic");
		}
		if (Boolean.parseBoolean(design.getAttribute("font-underline"))) {
			control.setAttribute("textDecoration", "underline");
		}
	}

	private IControl createControl(String elementType) {
		// within an subtable element, the type subtable is specified instead of
		// subtableview
		elementType = "subtable".equalsIgnoreCase(elementType) ? "subtableview" : elementType;

		// The class name is the type with its first letter upper-cased and the rest lower-cased:
		// "comboBox" and "COMBOBOX" both give "Combobox".
		String className = elementType.substring(0, 1).toUpperCase() + elementType.substring(1).toLowerCase();

		if (rc.isInPrintMode()) {
			// different class for printmode
			if (className.equals("Image"))
				className = "PrintImage";
			else if (className.equals("Combobox"))
				className = "PrintCombobox";
		}

		// The controls package must hold a class with a no-argument constructor for every type.
		// Any reflection or init failure is rethrown as ApplicationFailedException.
		className = "de.bellero.adept2.extensions.webforms.environments.controls." + className;

		try {
			Class<?> classDefinition = Class.forName(className);
			IControl control = (IControl) classDefinition.getDeclaredConstructor().newInstance();
			control.init(rc);
			return control;
		} catch (Exception ex) {
			String msg = "The control type '%s' ('%s') could not be created.";
			msg = String.format(msg, elementType, className);
			throw new ApplicationFailedException(msg, "", 0, ex);
		}

	}

	public List<String> getSubtableViews() {
		// Returns the live list of subtable view names in build order.
		return subtableViews;
	}

	public String getSubtableViewForControl(String fieldName) {
		// Matching is by name prefix and the first view in build order wins, so fieldName is
		// expected in the "view:control" form used for keys.
		for (String subtableView : getSubtableViews()) {
			if(fieldName.startsWith(subtableView)){
				return subtableView;
			}
		}
		return null;
	}

}
