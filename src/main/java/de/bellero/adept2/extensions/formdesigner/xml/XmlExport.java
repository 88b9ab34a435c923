package de.bellero.adept2.extensions.formdesigner.xml;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsSubtable;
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
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewProperties;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableColumn;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class does the XML Export for the FormDesigner. It produces an XML from the given worksheet model.
 *
 */
public class XmlExport {

    /**
     * Used only to warn about model nodes that have no XML mapping.
     */
    private static final Logger logger = Logger.getLogger(XmlExport.class.getName());

    /**
     * This Method generates an XML with all content from the WorksheetModel that is
     * important to have a valid form. 
     * 
     * @param wsModel   A WorksheetModel which should be converted to a XML 
     * @return          Returns a XML as string in base64 encoded format
     * @throws ParserConfigurationException
     * @throws TransformerException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static String generateXmlFromModel (WsForm wsModel) throws ParserConfigurationException, TransformerException, UnsupportedEncodingException, IOException {
        String xmlForm = null;

        DocumentBuilderFactory docBFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuild = docBFac.newDocumentBuilder();
        Document doc = docBuild.newDocument();

        Element formElement = null;

        // When no document is produced, null is returned and nothing is encoded.
        if (doc != null) {
            formElement = createFormElement(doc, wsModel);
            doc.appendChild(formElement);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This namespaced output key is understood by the Apache-based transformers. Per the
            // Transformer contract, a processor that does not recognise a namespaced key ignores
            // it rather than throwing.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // The StringWriter receives characters, and the declaration names the transformer's
            // default encoding, UTF-8. The text is then turned into UTF-8 bytes so that the bytes
            // match that declaration.
            transformer.transform(source, new StreamResult(writer));

          xmlForm = Base64.encodeBytes(writer.toString().getBytes("UTF-8"), 2);

        }

        return xmlForm;
    }
    
    /**
     * This Method generates an XML with all content from the WorksheetModel that is
     * important to have a valid form.
     *
     * @param wsModel   A WorksheetModel which should be converted to a XML
     * @param exportTarget The file where to generate the export to
     * @return  <code>True</code> if successful, <code>False</code> otherwise
     * @throws ParserConfigurationException
     * @throws TransformerException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static boolean generateXmlFromModel (WsForm wsModel, File exportTarget) throws Exception {

        DocumentBuilderFactory docBFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuild = docBFac.newDocumentBuilder();
        Document doc = docBuild.newDocument();

        Element formElement = null;

        if (doc != null) {
            formElement = createFormElement(doc, wsModel);
            doc.appendChild(formElement);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // Unlike the String variant, the file gets the plain XML without Base64 encoding.
            // false is only returned when no document was created.
            StreamResult result = new StreamResult(exportTarget);
            transformer.transform(source, result);
            return true;
        }

        return false;
    }

    /**
     * Creates the &lt;Form> Element in the generated document object.
     * 
     * @param doc   The document object that should get the &lt;Form> Element.
     * @param form  Reference to the core data model.
     * @return      The &lt;Form> Element object which should be appended in the returning document.
     */
    private static Element createFormElement (Document doc, WsForm form) {
        Element formElement = doc.createElement("Form");
        // Both properties must exist on the form, since their values are read without a null
        // check.
        formElement.setAttribute("version", form.getProperty("version").getStringValue());
        formElement.setAttribute("gridalign", form.getProperty("gridalign").getStringValue());

        // create Script elements (<EventAction>, <JavaScript>, <VBScript>, <Scripts>)
        createScriptElements(doc, formElement, form);

        // create Internationalisation elements (<DefaultLocale>, <SupportedLocalisations>, <Messages>, <Localisations>)
        createI10nElements(doc, formElement, form);

        // create Data elements (<Data>)
        createDataElement(doc, formElement, form);

        return formElement;
    }

    /**
     * Creates the Internationalisation elements in the generated document object, as
     * sub-elements of the &lt;Form> element.
     * 
     * @param doc           The document object that should get the various Internationalisation elements.
     * @param formElement   The &lt;Form> Element the new sub-elements are to be appended to
     * @param form          Reference to the core data model.
     */
    private static void createI10nElements(Document doc, Element formElement, WsForm form) {
        // <DefaultLocale>
        Element defaultLocaleElement = doc.createElement("DefaultLocale");
        formElement.appendChild(defaultLocaleElement);
        // Only the language is written. A default locale of de_DE is therefore exported as "de",
        // while supported locales below use Locale.toString and appear as "de_DE".
        Locale defaultLocale = (Locale) form.getProperty("default locale").getValue();
        defaultLocaleElement.setTextContent(defaultLocale.getLanguage());

        // <SupportedLocalisations>
        Element supportedLocalisationsElement = doc.createElement("SupportedLocalisations");
        formElement.appendChild(supportedLocalisationsElement);
        AbstractWorksheetNode slPropertiesNode = form.getChildOfClass(SupportedLocalisationsProperties.class);

        // Without a SupportedLocalisationsProperties child, an empty SupportedLocalisations
        // element is still emitted.
        if (slPropertiesNode != null) {
            SupportedLocalisationsProperties slProperties = (SupportedLocalisationsProperties) slPropertiesNode;

            for (Locale locale : slProperties.getLocales()) {
                Element localeElement = doc.createElement("Locale");
                localeElement.setTextContent(locale.toString());
                supportedLocalisationsElement.appendChild(localeElement);
            }
        }

        // <Messages> & <Localisations>
        AbstractWorksheetNode ltp = form.getChildOfClass(LocalisedTextProperties.class);
        // The form must have a LocalisedTextProperties child. The callee casts it and reads its
        // parent without a null check.
        createAndFillLocalisedTextProperties(doc, ltp, formElement);

        // <Layout> (recurse further down from here)
        for (AbstractWorksheetNode layout : form.getChildsOfClassRecursivly(WsLayout.class)) {
            createLayoutElement(doc, formElement, form, (WsLayout) layout);
        }
    }

    /**
     * Creates the <Scripts> elements <JavaScript>, <VBScript>, <Scripts> in the generated document object, as
     * sub-elements of the &lt;Form> element.
     * 
     * @param doc           The document object that should get the <JavaScript>, <VBScript>, <Scripts> elements.
     * @param formElement   The &lt;Form> Element the new sub-elements are to be appended to
     * @param form          Reference to the core data model.
     */
    private static void createScriptElements(Document doc, Element formElement, WsForm form) {
        Element javaScriptElement = doc.createElement("JavaScript");
        Element vbScriptElement = doc.createElement("VBScript");
        Element scriptsElement = doc.createElement("Scripts");

        /*
         * Set <JavaScript> properties and append them to <Form>
         */
        JavaScriptProperties jsp = (JavaScriptProperties) form.getChildOfClass(JavaScriptProperties.class);
        // The form must have JavaScriptProperties and VBScriptProperties children, because
        // setElementProperties reads their property list directly.
        setElementProperties(doc, javaScriptElement, jsp);

        /*
         * Set <VBScript> properties and append them to <Form>
         */
        VBScriptProperties vbsp = (VBScriptProperties) form.getChildOfClass(VBScriptProperties.class);
        setElementProperties(doc, vbScriptElement, vbsp);

        /*
         * Recursivly iterate through all <Scripts> nodes in the model and process the node (<EventAction>)
         */
        ScriptsProperties sp = (ScriptsProperties) form.getChildOfClass(ScriptsProperties.class);
        // The form must have a ScriptsProperties child. EventAction nodes at any depth are
        // flattened into one level under Scripts.
        for (AbstractWorksheetNode event : sp.getChildsOfClassRecursivly(EventActionProperties.class)) {
            Element eventElement = doc.createElement("EventAction");
            setElementProperties(doc, eventElement, event);
            scriptsElement.appendChild(eventElement);
        }

        /*
         * Append <JavaScript>, <VBScript> and <Scripts> to <Form>
         */
        formElement.appendChild(javaScriptElement);
        formElement.appendChild(vbScriptElement);
        formElement.appendChild(scriptsElement);
    }

    /**
     * Creates the &lt;Layout> Element in the generated document object, as a sub-element of the &lt;Form> 
     * element. Layout elements contain Control elements and may contain child Layout elements.
     * 
     * @param doc           The document object that should get the &lt;Layout> Element.
     * @param formElement   The &lt;Form> Element the new sub-element is to be appended to
     * @param form          Reference to the core data model.
     * @param layout        The LayoutPropertie node of the data model.
     */
    private static void createLayoutElement(Document doc, Element formElement, WsForm form, WsLayout layout) {
        Element layoutElement = doc.createElement("Layout");
        formElement.appendChild(layoutElement);

        // add properties
        setElementProperties(doc, layoutElement, layout);

        // add control elements (recurve  further down from here)
        for (AbstractWorksheetNode child : layout.getChildNodes()) {
            createControlElement(doc, layoutElement, child);
        }
    }

    /**
     * Creates the &lt;Control> Elements in the generated document object, as 
     * sub-element of the parent Element. 
     * 
     * Control elements may have the following child elements: Control, Layout, StaticItems, EventAction,
     * ProcessData, Design, Geometry
     * 
     * The hierarchy is therefore equal to that of the data model. Whenever the node is 
     * <ul>
     * <li> a <code>WsControl</code>, an element for the <code>WsControl</code> node is created
     * <li> a <code>SubtableViewColumnProperties</code>, an element for the <code>WsControl</code> node is created
     * <li> a <code>SubtableViewProperties</code>, no element is created as the view properties are embedded in the parent <code>WsControl</code> element.
     * <li> a <code>DataProperties</code>, an element for the <code>ProcessData</code> node is created
     * <li> a <code>DesignProperties</code>, an element for the <code>Design</code> node is created
     * <li> a <code>GeometryProperties</code>, an element for the <code>Geometry</code> node is created
     * <li> a <code>ScriptsProperties</code>, an element for the <code>Scripts</code> node is created
     * <li> a <code>EventActionProperties</code>, an element for the <code>EventAction</code> node is created
     * </ul>
     * 
     * @param doc           The document object that should get the <Control> Elements.
     * @param parent        The parent Element the new sub-element is to be appended to
     * @param node          The data model node (one of the above)
     * @return              The newly created Element
     */
    private static Element createControlElement(Document doc, Element parent, AbstractWorksheetNode node) {
        // A null parent or node is rejected before any element is created.
        if (parent == null || node == null) {
            throw new IllegalArgumentException("Parent and node must not be null!");
        }

        Element nodeElement = null;
        // <Control> elements are created for WsControl and ColumnProperties.
        // The SubtableViewProperties are processed directly, without creating an XML node
        if (node instanceof WsControl || node instanceof SubtableViewColumnProperties) {
            nodeElement = doc.createElement("Control");
        } else if (node instanceof SubtableViewProperties) {
            // Reusing the parent as the element means the view's own properties are not written
            // (see the check before setElementProperties). Its children are still recursed into,
            // and they land directly inside the parent element.
            nodeElement = parent;
        } else if (node instanceof DataProperties) {
            // The returned ProcessData element is not appended yet. The common append step below
            // attaches it to the Control. Meanwhile this call also writes data attributes onto the
            // Control itself.
            nodeElement = createAndFillProcessDataElement(doc, parent, node);
        } else if (node instanceof DesignProperties) {
            nodeElement = doc.createElement("Design");
        } else if (node instanceof GeometryProperties) {
            nodeElement = doc.createElement("Geometry");
        } else if (node instanceof ScriptsProperties) {
            nodeElement = doc.createElement("Scripts");
        } else if (node instanceof EventActionProperties) {
            nodeElement = doc.createElement("EventAction");
        } else {
            // An unrecognised node leaves nodeElement null, so nothing is appended for it.
            logger.log(Level.WARNING, "createControlElement, unknown model node: " + node);
            return null;
        }

        // append element to parent if it is not already there (as it is the case for subtableView objects)
        if (nodeElement != null && !parent.equals(nodeElement)) {
            parent.appendChild(nodeElement);
        }

        // set properties
        // Data properties are processed in separate method, the subtable view is actually appended to the
        // parent
        if (node instanceof DataProperties) {
            AbstractWorksheetNode subtablePropertiesNode = node.getChildOfClass(SubtableViewProperties.class);
            if (subtablePropertiesNode != null) {
                createControlElement(doc, parent, subtablePropertiesNode);
            }
        } else {
            // set property
            if (nodeElement != parent) {
                setElementProperties(doc, nodeElement, node);
            }

            // recurse further
            for (AbstractWorksheetNode child : node.getChildNodes()) {
                createControlElement(doc, nodeElement, child);
            }
        }

        return nodeElement;
    }

    /**
     * Creates the &lt;ProcessData> Element in the generated document object, as a sub-element of the &lt;Control> 
     * Element. A &lt;ProcessData> element is just a container for sub-Elements &lt;DataSource> and &lt;DataDestination>.
     * 
     * Furthermore, the &lt;Control> Element that is already generated is updated with attributes that are 
     * directly derived from the data model properties 
     * 
     * @param doc           The document object that should get the &lt;Control> Elements.
     * @param parent        The &lt;Control> Element
     * @param node          The <DataProperties> node of the data model
     * @return              The newly created Element &lt;ProcessData>
     */
    private static Element createAndFillProcessDataElement(Document doc, Element parent, AbstractWorksheetNode node) {
        DataProperties dataProperties = (DataProperties) node;        
        // add attributes
                        
        if(!(node.getParent() instanceof WsSubtable)){
            String databasecolumn = "";
            WorksheetProperty property = dataProperties.getProperty("databasecolumn");
            if (property != null) {
                databasecolumn = property.getStringValue();
            }
            parent.setAttribute("databasecolumn", databasecolumn);  
        }
        
        String databaseQuery = "";
        WorksheetProperty property = dataProperties.getProperty("databasequery");
        if (property != null) {
            databaseQuery = property.getStringValue();
        }
        // databasequery is always set, possibly empty. The attributes below are only set when
        // their property exists.
        parent.setAttribute("databasequery", databaseQuery);
        
        property = dataProperties.getProperty("fillmode");
        if (property != null) {
            parent.setAttribute("fillmode", property.getStringValue());
        }
        property = dataProperties.getProperty("subtable");
        if (property != null) {
            parent.setAttribute("subtable", property.getStringValue());
        }
        property = dataProperties.getProperty("subtablecolumn");
        if (property != null) {
            parent.setAttribute("subtablecolumn", property.getStringValue());
        }
        property = dataProperties.getProperty("datatype");
        if (property != null) {
            parent.setAttribute("datatype", property.getStringValue());
        }

        // create <ProcessData> element with child Elements <DataSource> and <DataDestination>
        // its attributes are also synthesized from the data model
        Element processDataElement = doc.createElement("ProcessData");
        Element inputParamElement = doc.createElement("DataSource");
        Element outputParamElement = doc.createElement("DataDestination");

        WorksheetProperty outputParamProperty = dataProperties.getProperty("output parameter");
        String outputParamValue = "";
        if (outputParamProperty != null) {
            outputParamValue = outputParamProperty.getStringValue();
        }
        WorksheetProperty inputParamProperty = dataProperties.getProperty("input parameter");
        // Parameters default to empty strings, so both DataSource and DataDestination always carry
        // a "variable" attribute.
        String inputParamValue = "";
        if (inputParamProperty != null) {
            inputParamValue = inputParamProperty.getStringValue();
        }
        WorksheetProperty subtableColumnProperty = dataProperties.getProperty("subtablecolumn");
        
        // When the data node has a "subtablecolumn" property, the parameter names of the node
        // three levels up are joined with the column name. For example, "orders" and "amount" give
        // "orders|amount". That ancestor must carry both parameter properties, because no null
        // check is made on them. The combined value replaces the plain one only when both parts
        // have a value according to StringTools.hasValue.
        if(subtableColumnProperty!=null) {
            String subtableOutputParamName = node.getParent().getParent().getParent().getProperty("output parameter").getStringValue();
            String subtableColumnOutputParamName = subtableColumnProperty.getStringValue();
            if(StringTools.hasValue(subtableOutputParamName)&&StringTools.hasValue(subtableColumnOutputParamName)) {
                outputParamValue=subtableOutputParamName+"|"+subtableColumnOutputParamName;
            }
            String subtableInputParamName = node.getParent().getParent().getParent().getProperty("input parameter").getStringValue();
            String subtableColumnInputParamName = subtableColumnProperty.getStringValue();
            if(StringTools.hasValue(subtableInputParamName)&&StringTools.hasValue(subtableColumnInputParamName)) {
                inputParamValue=subtableInputParamName + "|" + subtableColumnInputParamName;
            }
        }
        inputParamElement.setAttribute("variable", inputParamValue);
        outputParamElement.setAttribute("variable", outputParamValue);

        processDataElement.appendChild(inputParamElement);
        processDataElement.appendChild(outputParamElement);

        // LocalisationText nodes are children of the NodeProperties. 
        AbstractWorksheetNode sip = node.getChildOfClass(LocalisedTextProperties.class);
        if (sip != null) {
            // These localised texts go into the Control before ProcessData does, because
            // ProcessData is appended only after this method returns. So StaticItems and
            // Localisations come before ProcessData inside the Control.
            createAndFillLocalisedTextProperties(doc, sip, parent);
        }

        return processDataElement;
    }

    /**
     * Generates the Messages and Localisations Elements for a data model node.
     * 
     * The following rules are applied
     * <ul>
     * <li> For FormNodes (WsForm) &lt;Messages> (list of &lt;Message> Elements) and &lt;Localisations> 
     * (a list of &lt;Localisation> Elements each of which contain one &lt;stringlist> Element that contain 
     * a list of &lt;string> Elements) are created </li>
     * <li> For control nodes &lt;StaticItems> (list of &lt;Item> Elements) and &lt;Localisations> 
     * (a list of &lt;Localisation> Elements each of which contain one <stringlist> Element that contain
     * a list of &lt;string> Elements) are created </li>
     * </ul>
     * 
     * @param doc       The document object that should get the &lt;Localisation> Elements.
     * @param node      a LocalisedTextProperties node 
     * @param parent    The parent Element 
     */
    private static void createAndFillLocalisedTextProperties(Document doc, AbstractWorksheetNode node, Element parent) {
        Element itemsElement = null;
        LocalisedTextProperties ltp = (LocalisedTextProperties) node;
        // find out the item name. It is Message for FormNode and StaticItem for all others
        String itemName = "";

        // collect all translations in a map. There is a list of entries for each locale. Each entry
        // contains the item key (identifier) and the translated text.
        // Simply we collect everything for each map, and create the XML afterwards
        Map<String, List<Pair<String, String>>> translations = new HashMap<String, List<Pair<String, String>>>();

        // For FormNode the <Messages> and <Localisation> elements are created
        // for other WsControl elements including the WsLayout the <StaticItem> and <Localisation> elements
        // are created
        if (node.getParent() instanceof WsForm) {
            itemName = "Message";
            // With no localised texts, neither the items container nor Localisations is written,
            // because nothing is collected into translations.
            if (ltp.getLocalisedTexts().size() > 0) {
                itemsElement = doc.createElement("Messages");

                // loop through all Messages and translations and create according elements
                for (LocalisedText item : ltp.getLocalisedTexts()) {
                    // create <Message> Element
                    Element messagesElement = doc.createElement(itemName);
                    // Keys are not checked for duplicates. Two texts with the same key give two
                    // elements and two strings per locale.
                    messagesElement.setAttribute("key", item.getKey());
                    messagesElement.setTextContent(item.getValue());
                    itemsElement.appendChild(messagesElement);

                    // create <Localisations> Elements
                    for (Pair<Locale, String> tl : item.getTranslations()) {
                        // Locales are grouped by Locale.toString, so de and de_DE form separate
                        // Localisation entries.
                        String localeIndex = tl.getFirst().toString();
                        String translation = tl.getSecond();

                        // collect all string pairs for each locale
                        if (!translations.containsKey(localeIndex)) {
                            translations.put(localeIndex, new ArrayList<Pair<String, String>>());
                        }
                        List<Pair<String, String>> list = translations.get(localeIndex);
                        list.add(new Pair<String, String>(item.getKey(), translation));
                    }
                }

                parent.appendChild(itemsElement);
            }
        } else {
            // Here itemName is the container name; the child elements are always named "Item".
            itemName = "StaticItems";

            if (ltp.getLocalisedTexts().size() > 0) {
                itemsElement = doc.createElement(itemName);

                // create <Item> Element and translations
                for (LocalisedText item : ltp.getLocalisedTexts()) {
                    // create <Item> Element
                    Element itemElement = doc.createElement("Item");
                    itemElement.setAttribute("key", item.getKey());
                    itemElement.setAttribute("value", item.getValue());
                    itemsElement.appendChild(itemElement);

                    // create <Localisation> Elements

                    for (Pair<Locale, String> tl : item.getTranslations()) {
                        String localeIndex = tl.getFirst().toString();
                        String translation = tl.getSecond();

                        // collect all string pairs for each locale
                        if (!translations.containsKey(localeIndex)) {
                            translations.put(localeIndex, new ArrayList<Pair<String, String>>());
                        }
                        translations.get(localeIndex).add(new Pair<String, String>(item.getKey(), translation));
                    }
                }
                parent.appendChild(itemsElement);
            }
        }

        // <Localisations> (create according to the above)
        if (translations.size() > 0) {
            // create Localisations element
            Element localisationsElement = doc.createElement("Localisations");
            parent.appendChild(localisationsElement);

            // loop through all locales (each Entry in 'translations' is a different locale)
            for (Map.Entry<String, List<Pair<String, String>>> entry : translations.entrySet()) {
                // create Localisation for each locale
                Element localisationElement = doc.createElement("Localisation");
                localisationElement.setAttribute("locale", entry.getKey());

                // create stringlist element per locale
                Element stringlistElement = doc.createElement("stringlist");

                // The stringlist key is the name of the items container, so it is either
                // "Messages" or "StaticItems". itemsElement is never null here, because
                // translations are only collected inside the branches that create it.
                stringlistElement.setAttribute("key", itemsElement.getNodeName());

                // iterate over all string elements of the list
                for (Pair<String, String> pair : entry.getValue()) {
                    // create string element data for string list per locale
                    Element stringElement = doc.createElement("string");
                    stringElement.setAttribute("key", pair.getFirst());
                    // the String value is the content of the XML element
                    stringElement.setTextContent(pair.getSecond());
                    stringlistElement.appendChild(stringElement);
                }

                // add stringlist element to the localisation elements
                localisationElement.appendChild(stringlistElement);

                // add all localisation elements to the localisations element
                localisationsElement.appendChild(localisationElement);

            }
        }

    }

    /**
     * Creates the &lt;Data> Elements in the generated document object, as a sub-element of the &lt;Form> 
     * element. The &lt;Data> element if a container for the elements
     * <ul>
     * <li> ParameterMappings (&lt;Mapping>) </li>
     * <li> Subtables (&lt;Subtable>) </li>
     * <li> Containers (&lt;Connection>) </li>
     * </ul>
     * 
     * @param doc           The document object that should get the &lt;Data> element.
     * @param formElement   The &lt;Form> Element the new sub-element is to be appended to
     * @param form          The data model
     */
    private static void createDataElement(Document doc, Element formElement, WsForm form) {
        // <Data>
        Element dataElement = doc.createElement("Data");
        formElement.appendChild(dataElement);

        // Parameters
        Element parameterElement = doc.createElement("ParameterMappings");
        dataElement.appendChild(parameterElement);

        Element inputMappingsElement = doc.createElement("Input");
        Element outputMappingsElement = doc.createElement("Output");

        parameterElement.appendChild(inputMappingsElement);
        parameterElement.appendChild(outputMappingsElement);

        // In this code block, &lt;Mapping&gt; elements are generated for each subtable node

        // iterate over all subtable nodes and add mappings nodes
        List<AbstractWorksheetNode> subtables = form.getChildsOfClassRecursivly(WsSubtable.class);
        for (AbstractWorksheetNode subtable : subtables) {
            AbstractWorksheetNode dp = subtable.getChildOfClass(DataProperties.class);

            String subtableName = dp.getProperty("subtable").getStringValue();
            String inputParamName = dp.getProperty("input parameter").getStringValue();
            String outputParamName = dp.getProperty("output parameter").getStringValue();

            // If the subtable name and the input parameter name are set, a mapping node is 
            // added
            if (StringTools.hasValue(subtableName) && StringTools.hasValue(inputParamName)) {
                Element mappingElement = doc.createElement("Mapping");
                inputMappingsElement.appendChild(mappingElement);

                mappingElement.setAttribute("parametername", inputParamName);
                mappingElement.setAttribute("subtablename", subtableName);
            }

            // The same for the output params
            if (StringTools.hasValue(subtableName) && StringTools.hasValue(outputParamName)) {
                Element mappingElement = doc.createElement("Mapping");
                outputMappingsElement.appendChild(mappingElement);

                mappingElement.setAttribute("parametername", outputParamName);
                mappingElement.setAttribute("subtablename", subtableName);
            }
        }

        // The new <Subtables> elements
        Element subtablesElement = doc.createElement("Subtables");
        // The form must have SubtableProperties and DataSetProperties children. Subtables are
        // appended after ParameterMappings and before Containers.
        SubtableProperties subtableProperties = (SubtableProperties) form.getChildOfClass(SubtableProperties.class);
        for (Subtable subtable : subtableProperties.getSubtables()) {
            Element subtableElement = doc.createElement("Subtable");
            subtableElement.setAttribute("name", subtable.getName());
            subtableElement.setAttribute("description", subtable.getDescription());

            for (SubtableColumn column : subtable.getColumns()) {
                Element columnElement = doc.createElement("Element");
                columnElement.setAttribute("name", column.getName());
                // The column type is written through toString, so the exported text follows that
                // method's output.
                columnElement.setAttribute("type", column.getType().toString());

                subtableElement.appendChild(columnElement);
            }

            subtablesElement.appendChild(subtableElement);

        }

        dataElement.appendChild(subtablesElement);

        // <Containers>
        Element containerElement = doc.createElement("Containers");
        dataElement.appendChild(containerElement);

        // <Container>
        DataSetProperties dataNode = (DataSetProperties) form.getChildOfClass(DataSetProperties.class);
        for (DataSet ds : dataNode.getDataSets()) {
            // Only DBDataSet instances are exported; other data set types are skipped.
            if (ds instanceof DBDataSet) {
                DBDataSet ads = (DBDataSet) ds;

                Element connectionElement = doc.createElement("Connection");
                connectionElement.setAttribute("id", ads.getID().toString());
                connectionElement.setAttribute("name", ads.getName());
                // The enum constant name is written, so renaming a constant changes the exported
                // value.
                connectionElement.setAttribute("type", ads.getType().name());
                connectionElement.setAttribute("server", ads.getServerURL());
                connectionElement.setAttribute("database", ads.getDatabaseName());
                connectionElement.setAttribute("username", ads.getUsername());
                connectionElement.setAttribute("password", ads.getPassword());

                for (DBQuery query : ads.getQueries()) {
                    Element queryElement = doc.createElement("Query");
                    queryElement.setAttribute("id", query.getID().toString());
                    queryElement.setAttribute("connid", query.getDataSetID().toString());
                    queryElement.setAttribute("name", query.getName());
                    queryElement.setAttribute("commandtext", query.getCommand());

                    connectionElement.appendChild(queryElement);
                }

                // Connection elements are appended to Data itself, after the Containers element.
                dataElement.appendChild(connectionElement);
            }
        }
    }

    /**
     * Sets all properties in the <code>PropertyList</code> of specific <code>AbstractWorksheetNode</code> type to an 
     * according XML node. 
     * 
     * The following rules are applied
     * <ul>
     * <li> if the WorksheetProperty is an inner text (e.g. scriptcode for java script), it is set as text content in the 
     * XML Element </li>
     * <li> if the WorksheetProperty is a LocalisedText, the text and all locales are written to Elements &lt;Localisation> 
     * and &lt;string> </li>
     * <ul>
     * <li> text is written in a &gt;string&lt; element's content, </li>
     * <li> the key is either "text" or "name". (control elements have attributes "text" and layouts have attributes "name")
     * <li> The string Elements themself are child elements of &lt;Localisation> elements
     * </ul>
     * <li> all other (remaining) properties's values are set to XML attributes with the property's name </li>
     * </ul>
     * 
     * @param doc       The document object that should get the &lt;Localisation> Elements.
     * @param xmlnode   The XML node that the properties are to be written to
     * @param node      The node that contains the properties
     */
    private static void setElementProperties(Document doc, Element xmlnode, AbstractWorksheetNode node) {
        for (WorksheetProperty property : node.getPropertyList()) {
            if (property.getType() == WorksheetPropertyConstants.WorksheetPropertyType.INNER_STRING) {
                // setTextContent replaces all existing children of the element. If an INNER_STRING
                // property comes after a LOCALISED_TEXT property in the list, it removes the
                // Localisations child appended earlier. If several INNER_STRING properties are
                // present, the last one wins.
                xmlnode.setTextContent(property.getStringValue());
            } else if (property.getType() == WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT) {
                LocalisedText text = (LocalisedText) property.getValue();
                // Only translations are written here; the untranslated value of the text is not
                // emitted by this method. When there are no translations, no Localisations element
                // is added. Each translation gets its own Localisation holding exactly one string.
                if (text.getTranslations().size() > 0) {
                    Element localisations = doc.createElement("Localisations");
                    for (Pair<Locale, String> translation : text.getTranslations()) {
                        String key = "text";
                        // normally, LOCALISED_TEXT properties have the name "text" (except layouts,
                        // which have "name")
                        if (node instanceof WsLayout) {
                            // The key must match the attribute name the consumer reads: "name" for
                            // layouts and "text" otherwise.
                            key = "name";
                        }

                        Element localisation = doc.createElement("Localisation");
                        localisation.setAttribute("locale", translation.getFirst().toString());

                        Element stringElement = doc.createElement("string");
                        stringElement.setAttribute("key", key);
                        stringElement.setTextContent(translation.getSecond());

                        localisation.appendChild(stringElement);

                        localisations.appendChild(localisation);
                    }
                    xmlnode.appendChild(localisations);
                }

            } else {
                // The property name becomes the attribute name. It must be a valid XML name,
                // otherwise the DOM call throws a DOMException.
                xmlnode.setAttribute(property.getName(), property.getStringValue());
            }

        }
    }
}
