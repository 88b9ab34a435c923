package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLConstants.SchemaType;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * This is a static helper class that gives access to the schemas of the worklist model which can be used to validate
 * XML descriptions.
 */
public abstract class WorklistModelXMLHelperTools {

    /**
     * The base class' logger.
     */
    protected static final Logger logger = LoggerTools.getLogger(WorklistModelXMLHelperTools.class);

    /**
     * Each schema is parsed once and then cached. volatile makes a Schema assigned by one thread
     * visible to others. Concurrent first calls may each parse the file, and the last assignment
     * stays.
     */
    private static volatile Schema worklistSchema;
    private static volatile Schema worklistItemSchema;
    private static volatile Schema ebpInstanceReferenceSchema;
    private static volatile Schema clientsSchema;

    /**
     * Returns the {@link Schema} for a supported schema type.
     * 
     * @param schemaType
     *        The schema type for which a corresponding {@link Schema} is required.
     * @return If no schema is supported or defined for a given schema type (enum), {@code null} is returned. This is
     *         also the case for {@link SchemaType#NO_SCHEMA}.
     */
    public static Schema getSchema(SchemaType schemaType) {
        // A fresh factory is created on every call, even when a cached schema is returned, because
        // a SchemaFactory must not be used by several threads at once.
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = null;

        try {
            // A null schemaType throws NullPointerException here rather than returning null.
            switch (schemaType) {
                case NO_SCHEMA:
                    // Do nothing here, the result will remain null
                    break;
                case WORKLIST:
                    if (worklistSchema == null) {
                        // getResource resolves the file name relative to this class's package.
                        worklistSchema = schemaFactory.newSchema(WorklistModelXMLHelperTools.class
                                .getResource("worklist.xsd"));
                    }
                    schema = worklistSchema;
                    break;
                case WORKLIST_ITEM:
                    if (worklistItemSchema == null) {
                        worklistItemSchema = schemaFactory.newSchema(WorklistModelXMLHelperTools.class
                                .getResource("worklistItem.xsd"));
                    }
                    schema = worklistItemSchema;
                    break;
                case EBP_INSTANCE_REFERENCE:
                    if (ebpInstanceReferenceSchema == null) {
                        ebpInstanceReferenceSchema = schemaFactory.newSchema(WorklistModelXMLHelperTools.class
                                .getResource("ebpInstanceReference.xsd"));
                    }
                    schema = ebpInstanceReferenceSchema;
                    break;
                case CLIENTS:
                    if (clientsSchema == null) {
                        clientsSchema = schemaFactory.newSchema(WorklistModelXMLHelperTools.class
                                .getResource("clients.xsd"));
                    }
                    schema = clientsSchema;
                    break;
                // Unknown types are only logged. The result stays null, as for NO_SCHEMA.
                default:
                    String msg = String.format("Unsupported schema type '%s'!", schemaType);
                    logger.warning(msg);
            }
            return schema;

        } catch (SAXException e) {
            // A broken schema file becomes an unchecked exception. Nothing is cached on failure,
            // so a later call parses the file again.
            String message = "WorklistModelXMLHelperTools::getSchema: Error parsing the schema file!";
            logger.severe(message);
            throw new RuntimeException(message, e);
        }
    }
}
