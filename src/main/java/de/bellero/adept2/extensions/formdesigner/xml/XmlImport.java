/*
 * Rebuilds a form designer worksheet model from XML, either a Base64 string or a plain file, using
 * DOM parsing. The parsed document goes to generateModelFromDocument, which reads data sets and
 * subtables, locales, scripts and messages, and then each layout with its controls. readControl
 * creates each control or subtable column by reflection from the two static type maps and fills it
 * through setElementProperties and setAttributeValue. Those turn attribute values back into typed
 * values, and look up queries, subtables and subtable columns through the form. Because of that
 * lookup, the form's data must exist before any control is read.
 */
package de.bellero.adept2.extensions.formdesigner.xml;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSetType;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsAttachment;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCheckBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsComboBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsCustomControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsDate;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsFile;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsGroupBox;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsImage;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLabel;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLink;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsRadioButton;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsSubtable;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsTextBox;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.DesignProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.EventActionProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.JavaScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.SupportedLocalisationsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.VBScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.AttachmentColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.ButtonColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.CheckColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.DropDownColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.FileColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.ImageColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.LinkColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.TextColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableColumn;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class does the XML Import for the FormDesigner. It builds the worksheet model from an XML
 * written by {@link XmlExport}.
 */
public class XmlImport {

    private static final Logger logger = Logger.getLogger(XmlImport.class.getName());

    /** Model classes of the controls, keyed by their "type" attribute. */
    private static final Map<String, Class<? extends WsControl>> controlTypes = new HashMap<String, Class<? extends WsControl>>();

    /** Model classes of the subtable view columns, keyed by their "type" attribute. */
    private static final Map<String, Class<? extends AbstractWorksheetNode>> columnTypes = new HashMap<String, Class<? extends AbstractWorksheetNode>>();

    static {
        // Fourteen control types are mapped. A <Control> whose type is missing here is logged and
        // skipped in readControl, together with all its nested elements.
        controlTypes.put("Attachment", WsAttachment.class);
        controlTypes.put("Button", WsButton.class);
        controlTypes.put("CheckBox", WsCheckBox.class);
        controlTypes.put("ComboBox", WsComboBox.class);
        controlTypes.put("CustomControl", WsCustomControl.class);
        controlTypes.put("Date", WsDate.class);
        controlTypes.put("File", WsFile.class);
        controlTypes.put("GroupBox", WsGroupBox.class);
        controlTypes.put("Image", WsImage.class);
        controlTypes.put("Label", WsLabel.class);
        controlTypes.put("Link", WsLink.class);
        controlTypes.put("RadioButton", WsRadioButton.class);
        controlTypes.put("SubtableView", WsSubtable.class);
        controlTypes.put("TextBox", WsTextBox.class);

        // Only these eight types can be columns of a subtable view. A Label nested in a
        // SubtableView, for example, is logged and dropped even though it is a known control type.
        columnTypes.put("Attachment", AttachmentColumnProperties.class);
        columnTypes.put("Button", ButtonColumnProperties.class);
        columnTypes.put("CheckBox", CheckColumnProperties.class);
        columnTypes.put("ComboBox", DropDownColumnProperties.class);
        columnTypes.put("File", FileColumnProperties.class);
        columnTypes.put("Image", ImageColumnProperties.class);
        columnTypes.put("Link", LinkColumnProperties.class);
        columnTypes.put("TextBox", TextColumnProperties.class);
    }

    /**
     * Builds the model from the Base64 encoded (and gzipped) XML that
     * {@link XmlExport#generateXmlFromModel(WsForm)} returns.
     */
    public static WsForm generateModelFromXml(String xmlForm, ModelObjectCount count)
            throws ParserConfigurationException, SAXException, IOException {
        // The decoded bytes are parsed in memory. Malformed XML ends the import with a
        // SAXException, and no partial model is returned.
        byte[] xml = Base64.decode(xmlForm);
        return generateModelFromDocument(newDocumentBuilder().parse(new ByteArrayInputStream(xml)), count);
    }

    /**
     * Builds the model from the plain XML file that
     * {@link XmlExport#generateXmlFromModel(WsForm, File)} writes.
     */
    public static WsForm generateModelFromXml(File file, ModelObjectCount count)
            throws ParserConfigurationException, SAXException, IOException {
        return generateModelFromDocument(newDocumentBuilder().parse(file), count);
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature any input holding a DOCTYPE declaration fails to parse. A parser
        // factory that does not support the feature throws ParserConfigurationException here.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    private static WsForm generateModelFromDocument(Document doc, ModelObjectCount count) {
        Element formElement = doc.getDocumentElement();
        // child gives only the first direct child of that name. Without a <Data> element the form
        // gets empty data set and subtable lists.
        Element dataElement = child(formElement, "Data");

        // data sets and subtables come first, as the controls refer to them
        List<DataSet> dataSets = new ArrayList<DataSet>();
        List<Subtable> subtables = new ArrayList<Subtable>();
        if (dataElement != null) {
            for (Element connection : children(dataElement, "Connection")) {
                dataSets.add(readDataSet(connection));
            }
            Element subtablesElement = child(dataElement, "Subtables");
            if (subtablesElement != null) {
                for (Element subtableElement : children(subtablesElement, "Subtable")) {
                    List<SubtableColumn> columns = new ArrayList<SubtableColumn>();
                    for (Element column : children(subtableElement, "Element")) {
                        // valueOf throws IllegalArgumentException for an unknown column type,
                        // which aborts the whole import.
                        columns.add(new SubtableColumn(column.getAttribute("name"), SubtableDataType.valueOf(column.getAttribute("type"))));
                    }
                    subtables.add(new Subtable(subtableElement.getAttribute("name"), subtableElement.getAttribute("description"), columns));
                }
            }
        }

        List<Locale> supportedLocales = new ArrayList<Locale>();
        Element supportedElement = child(formElement, "SupportedLocalisations");
        if (supportedElement != null) {
            for (Element localeElement : children(supportedElement, "Locale")) {
                supportedLocales.add(toLocale(localeElement.getTextContent()));
            }
        }

        // Queries, subtables and subtable columns are found later through the form's
        // DataSetProperties and SubtableProperties children, so they are handed to the form before
        // any control is read.
        WsForm form = new WsForm(null, dataSets, subtables, supportedLocales);
        // These two are set only when the attribute is present. Otherwise the form keeps the value
        // it was constructed with.
        setAttributeValue(form, formElement, "version", form);
        setAttributeValue(form, formElement, "gridalign", form);
        Element defaultLocale = child(formElement, "DefaultLocale");
        // An empty or missing <DefaultLocale> leaves the form's default locale untouched.
        if (defaultLocale != null && !defaultLocale.getTextContent().isEmpty()) {
            form.setPropertyValue("default locale", toLocale(defaultLocale.getTextContent()));
        }

        // <JavaScript>, <VBScript>, <Scripts>
        setElementProperties(form, child(formElement, "JavaScript"), form.getChildOfClass(JavaScriptProperties.class));
        setElementProperties(form, child(formElement, "VBScript"), form.getChildOfClass(VBScriptProperties.class));
        // Scripts are not plain properties: each <EventAction> child becomes its own node, see
        // readScripts.
        readScripts(form, child(formElement, "Scripts"), form.getChildOfClass(ScriptsProperties.class));

        // <Messages> with their <Localisations>
        Element messages = child(formElement, "Messages");
        if (messages != null) {
            // The translations come from the form element's <Localisations> whose <stringlist> has
            // the key "Messages", not from the <Messages> element itself.
            Map<String, List<Pair<Locale, String>>> translations = readTranslations(formElement, "Messages");
            List<LocalisedText> texts = new ArrayList<LocalisedText>();
            for (Element message : children(messages, "Message")) {
                String key = message.getAttribute("key");
                // translationsOf gives an empty list for a key without translations, so every
                // message gets a non-null translation list.
                texts.add(new LocalisedText(key, message.getTextContent(), translationsOf(translations, key)));
            }
            ((LocalisedTextProperties) form.getChildOfClass(LocalisedTextProperties.class)).setLocalisedTexts(texts);
        }

        // <Layout> with its <Control> elements
        for (Element layoutElement : children(formElement, "Layout")) {
            // Each <Layout> element yields its own WsLayout under the form, and its controls are
            // read in document order.
            WsLayout layout = new WsLayout(form);
            setElementProperties(form, layoutElement, layout);
            for (Element controlElement : children(layoutElement, "Control")) {
                readControl(form, controlElement, layout, count);
            }
        }
        return form;
    }

    private static DBDataSet readDataSet(Element connection) {
        // UUID.fromString throws IllegalArgumentException for a missing or malformed id, and so
        // does DBDataSetType.valueOf for an unknown type.
        UUID id = UUID.fromString(connection.getAttribute("id"));
        List<DBQuery> queries = new ArrayList<DBQuery>();
        for (Element query : children(connection, "Query")) {
            // Each query is tied to its connection by the connection's id. The last constructor
            // argument is always null on import.
            queries.add(new DBQuery(UUID.fromString(query.getAttribute("id")), id, query.getAttribute("name"),
                    query.getAttribute("commandtext"), null));
        }
        return new DBDataSet(id, connection.getAttribute("name"), connection.getAttribute("username"),
                connection.getAttribute("password"), connection.getAttribute("database"), connection.getAttribute("server"),
                DBDataSetType.valueOf(connection.getAttribute("type")), queries);
    }

    /**
     * Creates the control node of a &lt;Control> element below the given parent (a layout or, for
     * subtable columns, the subtable view properties) and fills it.
     */
    private static void readControl(WsForm form, Element controlElement, AbstractWorksheetNode parent, ModelObjectCount count) {
        String type = controlElement.getAttribute("type");
        AbstractWorksheetNode node;
        try {
            // The parent decides the mapping: below SubtableViewProperties the same type name
            // gives a column properties class, elsewhere a WsControl.
            if (parent instanceof SubtableViewProperties) {
                Class<? extends AbstractWorksheetNode> columnClass = columnTypes.get(type);
                if (columnClass == null) {
                    logger.log(Level.WARNING, "readControl, unknown subtable column type: " + type);
                    return;
                }
                // Column classes are built with a one-argument (parent) constructor, and controls
                // with (parent, count). A class lacking that constructor ends in the
                // IllegalStateException below.
                node = columnClass.getConstructor(AbstractWorksheetNode.class).newInstance(parent);
            } else {
                Class<? extends WsControl> controlClass = controlTypes.get(type);
                if (controlClass == null) {
                    logger.log(Level.WARNING, "readControl, unknown control type: " + type);
                    return;
                }
                node = controlClass.getConstructor(AbstractWorksheetNode.class, ModelObjectCount.class).newInstance(parent, count);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the model node for control type " + type, e);
        }

        // Attributes are applied before the generated index is read, so the index reflects the
        // imported values rather than the ones the constructor assigned.
        setElementProperties(form, controlElement, node);
        // generated names of imported controls must not be handed out again
        if (node instanceof WsControl) {
            Integer index = ((WsControl) node).getGeneratedIndex();
            if (index != null) {
                count.checkAndFixIndex(node.getClass(), index);
            }
        }

        // A missing <Geometry>, <Design> or <Scripts> element, or a node without the matching
        // child, is simply skipped.
        setElementProperties(form, child(controlElement, "Geometry"), node.getChildOfClass(GeometryProperties.class));
        setElementProperties(form, child(controlElement, "Design"), node.getChildOfClass(DesignProperties.class));
        readScripts(form, child(controlElement, "Scripts"), node.getChildOfClass(ScriptsProperties.class));

        AbstractWorksheetNode data = node.getChildOfClass(DataProperties.class);
        if (data != null) {
            // the data properties are written as attributes of the <Control> element
            for (String name : new String[] { "databasecolumn", "databasequery", "fillmode", "subtable", "subtablecolumn", "datatype" }) {
                if (data.getProperty(name) != null) {
                    setAttributeValue(data, controlElement, name, form);
                }
            }
            Element processData = child(controlElement, "ProcessData");
            if (processData != null) {
                // The input parameter comes from <DataSource> and the output parameter from
                // <DataDestination>. Each is set only if both the property and the element exist.
                setParameter(data, "input parameter", child(processData, "DataSource"));
                setParameter(data, "output parameter", child(processData, "DataDestination"));
            }

            LocalisedTextProperties staticItems = (LocalisedTextProperties) data.getChildOfClass(LocalisedTextProperties.class);
            Element itemsElement = child(controlElement, "StaticItems");
            if (staticItems != null && itemsElement != null) {
                // As with messages, item translations are read from the control's <Localisations>,
                // filtered to the <stringlist> with key "StaticItems".
                Map<String, List<Pair<Locale, String>>> translations = readTranslations(controlElement, "StaticItems");
                List<LocalisedText> items = new ArrayList<LocalisedText>();
                for (Element item : children(itemsElement, "Item")) {
                    String key = item.getAttribute("key");
                    // Unlike messages, the item's default text comes from its "value" attribute,
                    // not from its element text.
                    items.add(new LocalisedText(key, item.getAttribute("value"), translationsOf(translations, key)));
                }
                staticItems.setLocalisedTexts(items);
            }

            // the columns of a subtable view are nested <Control> elements
            AbstractWorksheetNode columns = data.getChildOfClass(SubtableViewProperties.class);
            if (columns != null) {
                // Only direct <Control> children count. Because the parent passed is the
                // SubtableViewProperties node, these are read as columns. The view's own
                // "subtable" property is already set at this point, which the column lookup in
                // setAttributeValue relies on.
                for (Element columnElement : children(controlElement, "Control")) {
                    readControl(form, columnElement, columns, count);
                }
            }
        }
    }

    /**
     * Sets a parameter name from the "variable" attribute. A subtable column's parameter is written
     * as "&lt;subtable parameter>|&lt;column>", which the column itself does not hold.
     */
    private static void setParameter(AbstractWorksheetNode data, String propertyName, Element element) {
        WorksheetProperty property = data.getProperty(propertyName);
        if (property == null || element == null) {
            return;
        }
        String variable = element.getAttribute("variable");
        // For example, "Orders|Amount" on a node with a "subtablecolumn" property is ignored, and
        // the property keeps its value. A plain "Amount" is set.
        if (data.getProperty("subtablecolumn") != null && variable.contains("|")) {
            return;
        }
        property.setValue(variable);
    }

    private static void readScripts(WsForm form, Element scriptsElement, AbstractWorksheetNode scripts) {
        if (scriptsElement == null || scripts == null) {
            return;
        }
        for (Element eventElement : children(scriptsElement, "EventAction")) {
            // Each <EventAction> creates a fresh EventActionProperties with scripts as its parent,
            // and fills it from that element's attributes.
            setElementProperties(form, eventElement, new EventActionProperties(scripts));
        }
    }

    /**
     * Reverse of XmlExport's setElementProperties: inner strings come from the element's text,
     * localised texts from its &lt;Localisations>, all other properties from the attribute of the
     * same name. Properties without an attribute keep their value.
     */
    private static void setElementProperties(WsForm form, Element element, AbstractWorksheetNode node) {
        if (element == null || node == null) {
            return;
        }
        for (WorksheetProperty property : node.getPropertyList()) {
            if (property.getType() == WorksheetPropertyType.INNER_STRING) {
                // Inner strings are always overwritten, with an empty string when the element has
                // no direct text. This differs from attributes, which are left alone when absent.
                property.setValue(ownText(element));
            } else if (property.getType() == WorksheetPropertyType.LOCALISED_TEXT) {
                List<Pair<Locale, String>> translations = new ArrayList<Pair<Locale, String>>();
                // a control may also hold the <Localisations> of its static items (in a <stringlist>)
                for (Element localisations : children(element, "Localisations")) {
                    for (Element localisation : children(localisations, "Localisation")) {
                        Element string = child(localisation, "string");
                        if (string != null) {
                            translations.add(new Pair<Locale, String>(toLocale(localisation.getAttribute("locale")), string.getTextContent()));
                        }
                    }
                }
                // An existing LocalisedText keeps its other content and only has its translations
                // replaced. Any other value is replaced by a new LocalisedText.
                LocalisedText text = property.getValue() instanceof LocalisedText ? (LocalisedText) property.getValue() : new LocalisedText();
                text.setTranslations(translations);
                property.setValue(text);
            } else {
                setAttributeValue(node, element, property.getName(), form);
            }
        }
    }

    /**
     * Sets a property from the attribute of the same name, turning the names of queries,
     * subtables and subtable columns back into the objects of the form.
     */
    private static void setAttributeValue(AbstractWorksheetNode node, Element element, String name, WsForm form) {
        WorksheetProperty property = node.getProperty(name);
        // A missing attribute keeps the current value, whereas an empty attribute does change it,
        // for example to null for a locale.
        if (property == null || !element.hasAttribute(name)) {
            return;
        }
        String value = element.getAttribute(name);
        switch (property.getType()) {
        case LOCALE:
            property.setValue(value.isEmpty() ? null : toLocale(value));
            break;
        case QUERY_SELECT:
            Object query = null;
            for (Object candidate : ((DataSetProperties) form.getChildOfClass(DataSetProperties.class)).getAllQueries()) {
                // Queries are matched by their toString form. The first match wins, and no match
                // sets the property to null.
                if (value.equals(String.valueOf(candidate))) {
                    query = candidate;
                    break;
                }
            }
            property.setValue(query);
            break;
        case SUBTABLE_SELECT:
            // findSubtable returns the first subtable with that name, or null, which is then
            // stored.
            property.setValue(findSubtable(form, value));
            break;
        case SUBTABLE_COLUMN_SELECT:
            // the column belongs to the subtable selected in the owning subtable view
            SubtableColumn column = null;
            for (Subtable subtable : ((SubtableProperties) form.getChildOfClass(SubtableProperties.class)).getSubtables()) {
                for (SubtableColumn candidate : subtable.getColumns()) {
                    // Example: subtables A and B both have column "x". If the view selects B, A's
                    // x is taken first and then replaced by B's. If the view selects A or nothing,
                    // A's x stays, because a later match replaces it only when its subtable is the
                    // selected one.
                    if (value.equals(candidate.getName()) && (column == null || subtable == selectedSubtable(node))) {
                        column = candidate;
                    }
                }
            }
            property.setValue(column);
            break;
        default:
            property.setValue(value);
        }
    }

    private static Subtable findSubtable(WsForm form, String name) {
        for (Subtable subtable : ((SubtableProperties) form.getChildOfClass(SubtableProperties.class)).getSubtables()) {
            if (name.equals(subtable.getName())) {
                return subtable;
            }
        }
        return null;
    }

    /** The subtable selected in the subtable view a column's data properties belong to. */
    private static Object selectedSubtable(AbstractWorksheetNode columnData) {
        // The walk goes up the parents from the column's data properties until the first
        // WsSubtable. Outside a subtable view it reaches the root and returns null.
        for (AbstractWorksheetNode node = columnData; node != null; node = node.getParent()) {
            if (node instanceof WsSubtable) {
                AbstractWorksheetNode data = node.getChildOfClass(DataProperties.class);
                // Returns null when the view has no data properties or no "subtable" property,
                // otherwise that property's current value, which may itself be null.
                return data == null || data.getProperty("subtable") == null ? null : data.getProperty("subtable").getValue();
            }
        }
        return null;
    }

    /**
     * Reads the &lt;Localisations> of an element that hold a &lt;stringlist> with the given key:
     * the translations of each item key.
     */
    private static Map<String, List<Pair<Locale, String>>> readTranslations(Element parent, String listKey) {
        Map<String, List<Pair<Locale, String>>> translations = new HashMap<String, List<Pair<Locale, String>>>();
        for (Element localisations : children(parent, "Localisations")) {
            for (Element localisation : children(localisations, "Localisation")) {
                // The locale is taken from the <Localisation> element and shared by all strings in
                // its lists.
                Locale locale = toLocale(localisation.getAttribute("locale"));
                for (Element stringlist : children(localisation, "stringlist")) {
                    // Only lists whose key attribute equals listKey are read, for example
                    // "Messages" or "StaticItems". Others in the same <Localisation> are ignored.
                    if (!listKey.equals(stringlist.getAttribute("key"))) {
                        continue;
                    }
                    for (Element string : children(stringlist, "string")) {
                        // Translations are appended in document order, so two locales for key "k"
                        // give a list of two pairs under "k".
                        translationsOf(translations, string.getAttribute("key")).add(new Pair<Locale, String>(locale, string.getTextContent()));
                    }
                }
            }
        }
        return translations;
    }

    /**
     * Gets the list for a key, creating and storing an empty one if absent. The returned list is
     * the stored one, so additions to it show in the map.
     */
    private static List<Pair<Locale, String>> translationsOf(Map<String, List<Pair<Locale, String>>> translations, String key) {
        List<Pair<Locale, String>> list = translations.get(key);
        if (list == null) {
            list = new ArrayList<Pair<Locale, String>>();
            translations.put(key, list);
        }
        return list;
    }

    /** Reverse of Locale.toString: "de", "de_DE" or "de_DE_variant". */
    private static Locale toLocale(String text) {
        // The limit of 3 keeps further underscores in the variant: "de_DE_a_b" gives variant
        // "a_b", while "de" gives empty country and variant. Surrounding whitespace is trimmed
        // first, and an empty text gives a locale with all parts empty.
        String[] parts = text.trim().split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    /** The text directly inside the element, without that of its child elements. */
    private static String ownText(Element element) {
        StringBuilder text = new StringBuilder();
        // Only direct text and CDATA children are joined. For <e>a<b>x</b>c</e> the result is
        // "ac", and comments and nested element text are left out.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(node.getNodeValue());
            }
        }
        return text.toString();
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        // Only direct children are scanned, matched by exact node name and returned in document
        // order. A name that never occurs gives an empty list, never null.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
