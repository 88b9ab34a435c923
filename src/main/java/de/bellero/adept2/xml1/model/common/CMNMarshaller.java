package de.bellero.adept2.xml1.model.common;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides functions for the marshalling process of
 * objects that are not directly handled as context objects for the exposed methods, but are used in general.
 * These are Configurations, PluginData, classpaths and
 * parameters.
 */
public class CMNMarshaller {

    public static void marshalCheckReport(CheckReport report, Element node, Element root) {

        // Localised reports go through the extended path, which adds xsi:type and the localised
        // parts. All other reports use the basic marshalling only.
        if (report instanceof LocalisedCheckReport) {
            marshalLocalisedCheckReport((LocalisedCheckReport) report, node, root);
        } else {
            UtilMarshaller.marshalCheckReport(report, node, root);
        }
    }

    public static void marshalLocalisedCheckReport(LocalisedCheckReport report, Element node, Element root) {

        Document doc = node.getOwnerDocument();
        // Declares the cmn prefix on root so the cmn: elements below resolve. The same declaration
        // is set again by every method here and simply overwrites itself with the same value.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // add type
        node.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                "cmn:LocalisedCheckReport");

        // marshal basics
        UtilMarshaller.marshalCheckReport(report, node, root);

        // marshal LocalisedReportEntries if there are any
        {
            // An empty entry list writes no localisedReportEntryList element at all, rather than
            // an empty one.
            List<? extends LocalisedCheckReport.LocalisedReportEntry> entries = report.getReportEntries();
            if (!entries.isEmpty()) {
                // marshal
                Node list = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:localisedReportEntryList");
                marshalLocalisedReportEntryList(entries, list, root);

                // add to node
                node.appendChild(list);
            }
        }

        // locales
        {
            List<Locale> locales = report.getPreferredLocales();
            // Preferred locales are written only when there is at least one.
            if (locales.size() > 0) {
                // marshal
                Node list = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:preferredLocales");
                BasicMarshaller.marshalLocaleList(locales, list, root);

                // add to node
                node.appendChild(list);
            }
        }
    }

    /**
     * Each entry gets its own cmn:entry element, appended in the collection's iteration order.
     */
    public static void marshalLocalisedReportEntryList(Collection<? extends LocalisedCheckReport.LocalisedReportEntry> entries, Node node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // marshal all entries
        for (LocalisedCheckReport.LocalisedReportEntry entry : entries) {
            // set uri and name of entry
            Element element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:entry");

            // marshal localised entry
            marshalLocalisedReportEntry(entry, element, root);

            node.appendChild(element);
        }
    }

    public static void marshalLocalisedReportEntry(LocalisedCheckReport.LocalisedReportEntry entry, Node node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // create ReportEntry basics
        UtilMarshaller.marshalReportEntry(entry, node, root);

        // add localised messages if there are any
        {
            Map<Locale, String> map = entry.getAllMessages();
            // Messages are written only when the entry has at least one localised text.
            if (map.size() > 0) {
                // marshal
                Node newNode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:localisedMessage");
                BasicMarshaller.marshalLocalisedMessageMap(map, newNode, root);

                // add to node
                node.appendChild(newNode);
            }
        }
    }

    public static void marshalConfiguration(Configuration conf, Node node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // marshal all entries
        for (String entry : conf.getAllEntries()) {
            // set uri and name of entry
            Element element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:entry");
            element.setAttributeNS(null, "name", entry);

            // set 'fixed' flag
            element.setAttributeNS(null, "fixed", Boolean.toString(conf.isFixed(entry)));

            // set 'confID'
            String confID = conf.getConfigurationID(entry);
            // An empty confID is treated like a missing one, so no attribute is written.
            if (confID != null && confID.length() > 0) {
                element.setAttributeNS(null, "confID", confID);
            }

            // if value is not set from parameter or process configuration, marshal literal value
            if (conf instanceof ActivityConfiguration && ((ActivityConfiguration) conf).fromInputParameter(entry) != null) {
                element.setAttributeNS(null, "fromParameter", ((ActivityConfiguration) conf).fromInputParameter(entry));
            } else if (conf instanceof ActivityConfiguration && ((ActivityConfiguration) conf).fromProcessConfiguration(entry) != null) {
                element.setAttributeNS(null, "fromConfiguration", ((ActivityConfiguration) conf).fromProcessConfiguration(entry));
            } else {
                // marshal configuration value as text, null values are
                // marked by an attribute
                String value = conf.getString(entry);
                // A null value gets isNull=true and no text. This keeps it distinct from an empty
                // string, which gives an element with empty content and no isNull.
                if (value == null) {
                    element.setAttributeNS(null, "isNull", Boolean.TRUE.toString());
                } else {
                    element.setTextContent(value);
                }
            }

            node.appendChild(element);
        }

    }

    public static void marshalConfigurationDescription(ConfigurationDescription confDesc, Element node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // iterate over all entries
        Element subnode;
        // Entries follow the iteration order of getEntries(); no sorting is done here.
        for (Map.Entry<String, ConfigurationDescription.ConfigurationEntry> entry : confDesc.getEntries().entrySet()) {
            // create and set the name of entry;
            Element element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:entry");
            element.setAttributeNS(null, "name", entry.getKey());

            // add description, data type and information about the optional
            // attribute
            ConfigurationDescription.ConfigurationEntry tmpEntry = entry.getValue();
            // A null ConfigurationEntry produces an entry element that carries only its name.
            if (tmpEntry != null) {
                // marshal description
                subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:description");
                subnode.setTextContent(tmpEntry.getDescription());
                element.appendChild(subnode);

                // marshal data type
                subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:dataType");
                BasicMarshaller.marshalEnum(tmpEntry.getDataType(), subnode);
                element.appendChild(subnode);

                // marshal information about the optional attribute
                subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:optional");
                BasicMarshaller.marshalBoolean(tmpEntry.isOptional(), subnode);
                element.appendChild(subnode);

                // add restrictions
                for (String restriction : tmpEntry.getRestrictions()) {
                    subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:restriction");
                    subnode.setTextContent(restriction);
                    element.appendChild(subnode);
                }

                // add supported plugins and pluginData if there are any
                if (tmpEntry.getSupportedPlugins().size() > 0) {
                    subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:pluginDataContainer");
                    marshalPluginDataContainer(tmpEntry.getSupportedPlugins(), tmpEntry.getPluginDatas(), subnode, root);
                    element.appendChild(subnode);
                }

                // add user attributes
                if (tmpEntry.getUserAttributes().size() > 0) {
                    subnode = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:userAttributes");
                    BasicMarshaller.marshalStringMap(tmpEntry.getUserAttributes(), subnode, root);
                    element.appendChild(subnode);
                }
            }

            // append node
            node.appendChild(element);

        }
    }

    /**
     * Writes one classPath element per path string, tagged with the enum name of its origin. An
     * origin with an empty list writes nothing.
     */
    public static void marshalClassPaths(Map<ActivityConstants.ActivityModelEntityType, List<String>> classPaths, Element node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        Element element;
        String origin;
        for (Map.Entry<ActivityConstants.ActivityModelEntityType, List<String>> entry : classPaths.entrySet()) {
            origin = entry.getKey().name();

            for (String classPath : entry.getValue()) {
                // add the classpath
                element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:classPath");
                element.setTextContent(classPath);

                // set origin
                element.setAttributeNS(null, "origin", origin);

                node.appendChild(element);

            }
        }
    }

    /**
     * All three flags are always written, even when false.
     */
    public static void marshalExecCtrlProp(ExecutionControlProperties ecp, Element node, Element root) {

        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        Element element;

        // add all specific properties
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:suspensible");
        BasicMarshaller.marshalBoolean(ecp.isSuspensible(), element);
        node.appendChild(element);

        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:resettable");
        BasicMarshaller.marshalBoolean(ecp.isResettable(), element);
        node.appendChild(element);

        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:closable");
        BasicMarshaller.marshalBoolean(ecp.isClosable(), element);
        node.appendChild(element);
    }

    // wrapper method with assumed indexed = false
    public static void marshalParameter(Parameter param, Node node, Element root) {
        // With indexed false, no indexed element is written.
        marshalParameter(param, false, node, root);
    }

    /**
     * Marshals the given {@link Parameter} object into a DOM {@link Element}
     * object.
     * 
     * @param param
     *            The parameter to marshal.
     * @param indexed
     *            <code>true</code> if the parameter can be indexed, else
     *            <code>false</code>.
     * @param node
     *            Parent DOM node.
     * @param root
     *            DOM Element with attribute definitions for nsPrefix and
     *            nsURI.
     */
    public static void marshalParameter(Parameter param, boolean indexed, Node node, Element root) {
        // Children are appended in a fixed order: name, description, type, identifierID, optional,
        // then the conditional and remaining elements.
        Document doc = node.getOwnerDocument();

        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        Element element;
        // marshal name
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:name");
        element.setTextContent(param.getName());
        node.appendChild(element);

        // marshal description
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:description");
        element.setTextContent(param.getDescription());
        node.appendChild(element);

        // marshal data type
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:type");
        BasicMarshaller.marshalEnum(param.getDataType(), element);
        node.appendChild(element);

        // marshal identifierID
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:identifierID");
        BasicMarshaller.marshalUUID(param.getIdentifierID(), element);
        node.appendChild(element);

        // marshal optional
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:optional");
        BasicMarshaller.marshalBoolean(param.isOptional(), element);
        node.appendChild(element);

        // marshal indexed if applicable
        if (indexed) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:indexed");
            BasicMarshaller.marshalBoolean(indexed, element);
            node.appendChild(element);
        }

        // marshal UDT name if applicable
        if (param.getDataType().equals(ProcessConstants.AdeptDataType.USERDEFINED) && param.getUDTName() != null) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:udtName");
            element.setTextContent(param.getUDTName());
            node.appendChild(element);
        }

        // marshal virtual
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:virtual");
        BasicMarshaller.marshalBoolean(param.isVirtual(), element);
        node.appendChild(element);

        // marshal failure
        element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:failure");
        BasicMarshaller.marshalBoolean(param.isFailure(), element);
        node.appendChild(element);

        // marshal default value if applicable
        if (param.getDefaultValue() != null) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:defaultValue");
            element.setTextContent(param.getDefaultValue());
            node.appendChild(element);
        }

        // marshal configuration if applicable
        ActivityConfiguration conf = param.getConfiguration();
        // A configuration with no entries is left out just like a null one.
        if (conf != null && conf.getAllEntries().size() > 0) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:configuration");
            CMNMarshaller.marshalConfiguration(conf, element, root);
            node.appendChild(element);
        }

        // marshal plugin data if applicable
        if (param.getSupportedPlugins() != null && param.getSupportedPlugins().size() > 0) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:pluginDataContainer");
            CMNMarshaller.marshalPluginDataContainer(param, element, root);
            node.appendChild(element);
        }

        // marshal user attributes if applicable
        Map<String, String> userAttributes = param.getUserAttributes();
        // Null and empty user attribute maps are both left out.
        if (userAttributes != null && userAttributes.size() > 0) {
            element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:userAttributes");
            BasicMarshaller.marshalStringMap(userAttributes, element, root);
            node.appendChild(element);
        }
    }

    /**
     * Marshals the given parameter values.
     * 
     * @param types
     *            The data types of all parameters. The key is the name of the
     *            parameter the data type is the value.
     * @param values
     *            The values of the parameters The key matches the parameter
     *            name and the value is the actual value of the parameter.
     * @param node
     *            The parent {@link Node} into which the marshalled values will
     *            be added.
     * @param root
     *            The DOM root {@link Element} with attribute definitions for
     *            the nsPrefix and nsURI.
     */
    public static void marshalParameterValues(Map<String, ProcessConstants.AdeptDataType> types, Map<String, ? extends Serializable> values, Node node, Element root) {
        // Delegates with no explicit null list, so only missing or null entries in values become
        // isNull.
        marshalParameterValues(types, null, values, node, root);
    }

    /**
     * Marshals the given parameter values.
     * 
     * @param types
     *            The data types of all parameters. The key is the name of the
     *            parameter the data type is the value.
     * @param nullValues
     *            The names of those parameters for which a null value has to be
     *            marshalled.
     * @param values
     *            The values of the parameters The key matches the parameter
     *            name and the value is the actual value of the parameter.
     * @param node
     *            The parent {@link Node} into which the marshalled values will
     *            be added.
     * @param root
     *            The DOM root {@link Element} with attribute definitions for
     *            the nsPrefix and nsURI.
     */
    public static void marshalParameterValues(Map<String, ProcessConstants.AdeptDataType> types, Collection<String> nullValues, Map<String, ? extends Serializable> values, Node node, Element root) {
        Document doc = node.getOwnerDocument();
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        Element parameter;
        ProcessConstants.AdeptDataType type;
        // iterate all parameter in order (TreeSet)
        for (String name : new TreeSet<>(types.keySet())) {
            parameter = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:parameter");
            parameter.setAttributeNS(null, "name", name);

            // create and add the right data types
            type = types.get(name);
            parameter.setAttributeNS(null, "type", type.name());

            // create and add value node and append it to the value node
            if ((nullValues != null && nullValues.contains(name)) || values.get(name) == null) {
                parameter.setAttributeNS(null, "isNull", Boolean.toString(true));
            } else {
                // Each branch casts the value to the Java class for its type, e.g. INTEGER needs a
                // Long, so an Integer fails with ClassCastException. Types without a branch throw
                // IllegalArgumentException before the element is appended.
                switch (type) {
                case INTEGER:
                    BasicMarshaller.marshalLong((Long) values.get(name), parameter);
                    break;
                case FLOAT:
                    BasicMarshaller.marshalDouble((Double) values.get(name), parameter);
                    break;
                case STRING:
                    parameter.setTextContent((String) values.get(name));
                    break;
                case BOOLEAN:
                    BasicMarshaller.marshalBoolean((Boolean) values.get(name), parameter);
                    break;
                case DATE:
                    BasicMarshaller.marshalDate((Date) values.get(name), parameter);
                    break;
                case URI:
                    BasicMarshaller.marshalURI((URI) values.get(name), parameter);
                    break;
                case USERDEFINED:
                    UDTValue udt = (UDTValue) values.get(name);
                    try {
                        marshalUDTValue(udt, parameter, root);
                    } catch (IOException ioe) {
                        String msg = "Marshalling value of UDT '%1$s' failed when serialising/Base64-encoding value.";
                        msg = String.format(msg, udt.getUserDefinedType());
                        throw new UncheckedIOException(msg, ioe);
                    }
                    break;
                default:
                    String msg = String.format("Unsupported data type '%s'!", type);
                    throw new IllegalArgumentException(msg);
                }
            }

            // append parameter to node
            node.appendChild(parameter);
        }
    }

    public static void marshalParameterTypes(Map<String, ProcessConstants.AdeptDataType> types, Node doc, Element root) {
        // One type element per map entry, in the map's own iteration order. Unlike
        // marshalParameterValues, nothing is sorted here.
        for (Map.Entry<String, ProcessConstants.AdeptDataType> e : types.entrySet())
            marshalParameterType(e.getKey(), e.getValue(), doc, root);
    }

    protected static void marshalParameterType(String key, ProcessConstants.AdeptDataType value, Node parent, Element root) {
        Document doc = parent.getOwnerDocument();
        // The cmn prefix is declared on the document element here, not on root; root is not used
        // by this method.
        doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        Element element = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:type");
        element.setAttributeNS(null, "name", key);

        BasicMarshaller.marshalEnum(value, element);

        parent.appendChild(element);

    }

    /**
     * The UDT content is read from its stream and stored as Base64 text, with the type name in
     * udtName. IOException from the stream propagates to the caller.
     */
    private static void marshalUDTValue(UDTValue udt, Element node, Element root) throws IOException {
        node.setAttributeNS(null, "udtName", udt.getUserDefinedType());
        node.setTextContent(StreamTools.toBase64(udt.getInputStream(), false));
    }

    /**
     * Marshals the given instance of {@link PluginDataContainer} into a DOM
     * structure.
     *
     * @param pdc
     *            The instance of {@link PluginDataContainer} to marshall.
     * @param node
     *            The parent {@link Node} to which the marshalled plugin data
     *            will be appended.
     * @param root
     *            The DOM root {@link Element} with attribute definitions for
     *            the nsPrefix and nsURI.
     */
    public static void marshalPluginDataContainer(PluginDataContainer pdc, Node node, Element root) {
        // Pulls both maps from the container and delegates to the map-based overload.
        marshalPluginDataContainer(pdc.getSupportedPlugins(), pdc.getPluginDatas(), node, root);
    }

    /**
     * Marshals the given PluginDataContainer data.
     *
     * @param supportedPlugins
     *            Map from the extension point being supported to the IDs of
     *            each supported plugin.
     * @param pluginDatas
     *            Map from the IDs of the plugins to their corresponding
     *            {@link PluginData}.
     * @param node
     *            The parent {@link Node} into which the marshalled PluginDatas
     *            will be added.
     * @param root
     *            The DOM root {@link Element} with all nsPrefix and nsURI
     *            definitions.
     */
    public static void marshalPluginDataContainer(Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Node node, Element root) {
        Document doc = node.getOwnerDocument();
        Element pdElement, pdEntry, pdName, pdValue;
        PluginData data;
        Set<String> pluginIDs;
        String value;
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://workflow.example/adept2/xml1/model/common");

        // Extension points, plugin IDs and data entry names are all visited in sorted order, so
        // the same content always produces the same XML.
        for (String extensionPoint : XMLExportTools.sortedKeySet(supportedPlugins.keySet())) {
            pluginIDs = supportedPlugins.get(extensionPoint);
            for (String pluginID : XMLExportTools.sortedKeySet(pluginIDs)) {
                pdElement = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:pluginData");
                pdElement.setAttributeNS(null, "extensionPoint", extensionPoint);
                pdElement.setAttributeNS(null, "pluginID", pluginID);

                // A plugin ID with no PluginData, or with empty data, still gets its own
                // pluginData element with only the extensionPoint and pluginID attributes.
                data = pluginDatas.get(pluginID);
                if (data != null && data.getPluginData().size() > 0) {
                    for (String name : XMLExportTools.sortedKeySet(data.getPluginData().keySet())) {
                        // plugin data entry
                        pdEntry = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:pluginDataEntry");

                        // create and set name for pdEntry
                        pdName = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:name");
                        pdName.setTextContent(name);

                        // append pdName to pdEntry
                        pdEntry.appendChild(pdName);

                        // create, set and append the value for the pdEntry
                        value = data.getPluginDataEntry(name);
                        // A null entry value leaves out the value element but keeps the name. This
                        // separates null from an empty string.
                        if (value != null) {
                            pdValue = doc.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:value");
                            pdValue.setTextContent(value);
                            pdEntry.appendChild(pdValue);
                        }
                        pdElement.appendChild(pdEntry);
                    }
                }
                node.appendChild(pdElement);
            }
        }
    }

    /**
     * Only the message is written. root is not touched here, unlike the other methods, so the cmn
     * prefix is not declared by this call.
     */
    public static void marshalDataConsistencyException(DataConsistencyException dce, Node node, Element root) {
        Document document = node.getOwnerDocument();

        // message
        Node message = document.createElementNS("http://workflow.example/adept2/xml1/model/common", "cmn:message");
        message.setTextContent(dce.getMessage());
        node.appendChild(message);

    }

    public static void setOrigin(ActivityConstants.ActivityModelEntityType origin, Element node) {
        // The origin attribute holds the enum constant's name, in the same form marshalClassPaths
        // uses.
        node.setAttributeNS(null, "origin", origin.name());
    }

}
