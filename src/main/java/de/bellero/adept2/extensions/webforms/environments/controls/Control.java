/*
 * Base class for form controls. It holds a control's attributes and event scripts in maps keyed by
 * name, the runtime context given to init, and the control's subtable position: view name, row and
 * a flag. Subclasses implement draw by appending HTML built from these lookups, and getAttribute
 * returns an empty string for absent keys. getStyle turns either the absolutely positioned style
 * map or the reduced subtable style map into CSS text, and subclasses can drop entries from those
 * maps. getValue chooses between initial input and posted value, and every method that reads the
 * runtime context requires init to have been called first.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnection;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Control is an abstract class that defines all needed elements for the
 * WebForms controls. It extends the Object class and has to be used as a base
 * class of new control types.<br>
 *
 */
public abstract class Control implements IControl {
    /**
     * The Map where the attributes of the control are stored.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * The Map where the scripts of the control are stored.
     */
    private Map<String, String> scripts = new HashMap<String, String>();

    /**
     * Subtable view the control belongs to; Combobox passes it, together with the row, to the data
     * manager's entry lookup.
     */
    private String subtableViewName;

    /**
     * The number of the row in the view (0 based). Either used or not depending on the form.
     */
    private int row = -1;

    /**
     * <code>true</code>, if the control is a subtable view element, otherwise <code>false</code>
     */
    private boolean isSubtableViewElement = false;

    /**
     * Reference to the corresponding RuntimeContext.
     */
    private RuntimeContext runtimeContext;

    public Control() {
        // default
    }

    /**
     * Must run before any method that reads the runtime context, such as getValue,
     * getDependentControlsForReload or the subclasses' rendering.
     */
    @Override
	public void init(final RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    protected RuntimeContext getRuntimeContext() {
        return runtimeContext;
    }

	/**
	 * Any non-empty value counts, so readonly="false" still makes the control read-only;
	 * isDisabled below uses the same rule.
	 */
	public boolean isReadOnly() {
        // The control is only readonly if there is a 'readonly' attribute with a length>0
        if (getAttribute("readonly").length() > 0) {
            return true;
        }
        return false;
    }

	public boolean isDisabled() {
        if (getAttribute("disabled").length() > 0) {
            return true;
        }
        return false;
    }

	/**
	 * Only "true", in any letter case, makes a control required.
	 */
	public boolean isRequired() {
        return getAttribute("required").equalsIgnoreCase("true");

    }

	/**
	 * Returns null when there is no datatype attribute; a value that is not the name of an
	 * AdeptDataType constant makes valueOf throw IllegalArgumentException.
	 */
	public AdeptDataType getDataType() {
        AdeptDataType dataType = null;
        if (hasAttribute("datatype")) {
            dataType = AdeptDataType.valueOf(getAttribute("datatype"));
        }
        return dataType;
    }

    @Override
	public void setSubtableViewElement(final boolean isSubtableElement) {
        isSubtableViewElement = isSubtableElement;
    }

    @Override
	public boolean isSubtableViewElement() {
        return isSubtableViewElement;
    }

	public String getName() {
        return getAttribute("name");
    }

	public String getDefaultValue() {
        return getAttribute("preselection");
    }

    @Override
    public int getRow() {
        return row;
    }

    @Override
    public void setRow(final int row) {
        this.row = row;
    }

    /**
     * Returns the live map, so changes made by callers affect the control directly.
     */
    @Override
	public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
	public boolean hasAttribute(final String attributeName) {
        return attributes.containsKey(attributeName);
    }

    /**
     * An absent attribute and an empty one both read as "", so hasAttribute is the only way to
     * tell them apart.
     */
    @Override
	public String getAttribute(final String attributeName) {
        String attribute = attributes.get(attributeName);
        if (attribute == null) {
            attribute = "";
        }
        return attribute;
    }

    /**
     * A null value removes the key, so hasAttribute reports false afterwards.
     */
    @Override
	public void setAttribute(final String attributeName, final String attributeValue) {
        if (attributeValue == null) {
            attributes.remove(attributeName);
        } else {
            attributes.put(attributeName, attributeValue);
        }
    }

    /**
     * The given map is stored as it is, so the caller and the control share it.
     */
    @Override
	public void setAttributes(final Map<String, String> controlAttributes) {
        attributes = controlAttributes;
    }

    @Override
	public abstract void draw(final StringBuilder sb);

    @Override
	public Map<String, String> getScripts() {
        return scripts;
    }

    @Override
	public void setScripts(final Map<String, String> controlScripts) {
        scripts = controlScripts;
    }

    /**
     * An absent script reads as "", so it can be appended into an event attribute directly.
     */
    @Override
	public String getScript(final String scriptName) {
        String script = "";
        if (scripts.containsKey(scriptName)) {
            script = scripts.get(scriptName);
        }
        return script;
    }

    @Override
	public void setScript(final String scriptName, final String scriptValue) {
        scripts.put(scriptName, scriptValue);
    }

    /**
     * Returns the names of the controls referenced by the query mapped to this control; without a
     * mapping it logs a warning and returns an empty list.
     */
    @Override
	public List<String> getDependentControlsForReload() {
        final DBConnection.Query query = getRuntimeContext().getDataManager().getQueryMappedToControl(getName());
        if (query == null) {
            getRuntimeContext().getLogger().warning(
                    "Control to reload doesn't have a mapped query: " + getName());
            return new ArrayList<String>();
        }
        return query.getReferencedControls();
    }

    @Override
	public boolean isCheckbox() {
        return false;
    }

    @Override
	public void setSubtableView(final String subtableName) {
        subtableViewName = subtableName;
    }

    @Override
	public String getSubtableView() {
        return subtableViewName;
    }

    /**
     * An empty value leaves any existing "value" attribute in place. Setting one makes
     * hasAttribute("value") true, which switches Checkbox to its comparison mode.
     */
    @Override
	public void setValue(final String value) {
        if (!value.equals("")) {
            attributes.put("value", value);
        }
    }

    public String getValidationCall() {
        return getValidationCall(true);
    }

    /**
     * Produces the client call __validateControl(this, true) or __validateControl(this, false),
     * which subclasses place before their configured event scripts.
     */
    public String getValidationCall(final boolean showError) {
        return "__validateControl(this, " + Boolean.toString(showError) + ");";
    }

    /**
     * Builds a new map on each call, so subclasses may remove entries. Size and position get a px
     * suffix, so width 120 and top 40 give "width: 120px" and "top: 40px". The hidden attribute is
     * used unchanged as the visibility value, and colors and font options are set only when their
     * attributes exist.
     */
    protected Map<String, String> getStyleMap() {
        final Map<String, String> styleMap = new HashMap<String, String>();
        styleMap.put("position", "absolute");
        styleMap.put("width", getAttribute("width") + "px");
        styleMap.put("height", getAttribute("height") + "px");
        styleMap.put("top", getAttribute("top") + "px");
        styleMap.put("left", getAttribute("left") + "px");
        styleMap.put("z-index", getAttribute("zorder"));
        styleMap.put("visibility", getAttribute("hidden"));
        if (hasAttribute("foreColor")) {
            styleMap.put("color", getAttribute("foreColor"));
        }
        if (hasAttribute("backColor")) {
            styleMap.put("background-color", getAttribute("backColor"));
        }
        styleMap.put("font-family", getAttribute("fontFamily"));
        styleMap.put("font-size", getAttribute("fontSize") + "px");
        if (hasAttribute("fontWeight")) {
            styleMap.put("font-weight", getAttribute("fontWeight"));
        }
        if (hasAttribute("fontStyle")) {
            styleMap.put("font-style", getAttribute("fontStyle"));
        }
        if (hasAttribute("textDecoration")) {
            styleMap.put("text-decoration", getAttribute("textDecoration"));
        }
        return styleMap;
    }

    /**
     * Subtable cells get no position or size and inherit visibility; only the color and font
     * settings remain.
     */
    protected Map<String, String> getSVStyleMap() {
        final Map<String, String> styleMap = new HashMap<String, String>();
        styleMap.put("visibility", "inherit");
        if (hasAttribute("foreColor")) {
            styleMap.put("color", getAttribute("foreColor"));
        }
        if (hasAttribute("backColor")) {
            styleMap.put("background-color", getAttribute("backColor"));
        }
        styleMap.put("font-family", getAttribute("fontFamily"));
        styleMap.put("font-size", getAttribute("fontSize") + "px");
        if (hasAttribute("fontWeight")) {
            styleMap.put("font-weight", getAttribute("fontWeight"));
        }
        return styleMap;
    }

    /**
     * Each entry becomes "key: value; ", so {color=red} gives "color: red; ". HashMap iteration
     * order is unspecified, so declarations may appear in any order.
     */
    protected static String toStyleString(final Map<String, String> styleMap) {
        final StringBuilder style = new StringBuilder();
        for (final Map.Entry<String, String> entry : styleMap.entrySet()) {
            style.append(entry.getKey());
            style.append(": ");
            style.append(entry.getValue());
            style.append("; ");
        }
        return style.toString();
    }

    protected String getStyle() {
        final Map<String, String> styleMap;
        if (isSubtableViewElement()) {
            styleMap = getSVStyleMap();
        } else {
            styleMap = getStyleMap();
        }
        return toStyleString(styleMap);
    }

    /**
     * "2" maps to right, "1" to center, and anything else, including an absent attribute, to left.
     */
    protected String getAlignment() {
        String alignment = "";
        if (getAttribute("alignment").equals("2")) {
            alignment = "right";
        } else if (getAttribute("alignment").equals("1")) {
            alignment = "center";
        } else {
            alignment = "left";
        }
        return alignment;
    }

    /**
     * "2" maps to bottom, "1" to middle, and anything else to top.
     */
    protected String getSubtableValign() {
        String valign;
        if (getAttribute("sub-valign").equals("2")) {
            valign = "bottom";
        } else if (getAttribute("sub-valign").equals("1")) {
            valign = "middle";
        } else {
            valign = "top";
        }
        return valign;
    }

    @Override
	public String getValue() {
        final DataManager dm = getRuntimeContext().getDataManager();
        String value;
        // On action 1, or on a view-only form with nothing posted under this name, the initial
        // input is used and an empty one falls back to the preselection. Otherwise the posted
        // value is returned without any default.
        if ((getRuntimeContext().getAction() == 1) ||
                (getRuntimeContext().isViewOnly() && (dm.getPostedValues().containsKey(getName()) == false))) {
            value = dm.getInitialInputValue(getName());
            if (value.length() == 0) {
                value = getDefaultValue();
            }
        } else {
            value = dm.getPostedValue(getName());

        }
        return value;
    }

    /**
     * The type is lower-cased, or is "default" when absent. Subtable elements add the prefix "sv"
     * and capitalize the first letter, so type "Text" gives "svText" and no type gives
     * "svDefault".
     */
    @Override
	public String getClassName() {
        String type = "default";
        if (getAttributes().containsKey("type")) {
            type = getAttribute("type").toLowerCase();
        }
        if (isSubtableViewElement()) {
            type = "sv" + type.substring(0, 1).toUpperCase() + type.substring(1);
        }
        return type;
    }

    protected static String escape(final String string) {
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "a<b" becomes "a&lt;b".
        return string.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * "\r\n" is replaced first so a Windows line break becomes a single <br /> rather than a tag
     * preceded by a stray carriage return.
     */
    protected static String breakNewlines(final String string) {
        return string.replace("\r\n", "<br />").replace("\n", "<br />");
    }

}
