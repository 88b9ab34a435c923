package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLConstants.SchemaType;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Static helpers for validating process-model XML against the bundled XSD files, plus small value
 * holders used while reading and writing that XML.
 */
public class ProcessModelXMLHelperTools
{
    protected static final Logger logger = LoggerTools.getLogger(ProcessModelXMLHelperTools.class);

    /**
     * Each schema is parsed on first use and cached in a volatile field. There is no lock, so two
     * threads may both parse the same file, and the last assignment wins. Every caller still gets
     * a complete Schema object.
     */
    private static volatile Schema templateSchema                = null;
    private static volatile Schema instanceSchema                = null;
    private static volatile Schema executableInstanceSchema      = null;
    private static volatile Schema historySchema                 = null;
    private static volatile Schema ebpSchema                     = null;
    private static volatile Schema templateLocksSchema           = null;
    private static volatile Schema instanceLocksSchema           = null;
    private static volatile Schema embeddedTemplateMappingSchema = null;
    private static volatile Schema baseTemplateMappingSchema     = null;
    private static volatile Schema adhocTemplateMappingSchema    = null;
    private static volatile Schema processTypesSchema            = null;
    private static volatile Schema templateInformationsSchema    = null;

    /**
     * Validates the given XML document against the BelleRo schema (if existing) for the given schema type.
     * 
     * @param xmlDoc
     *            the document to validate (vs. the given schema)
     * @param schemaType
     *            value indicating which schema to use for the validation, or NO_SCHEMA if no validation shall be
     *            applied.
     * @return {@code true} iff the given document is valid vs. the given schema type (or no schema should be applied)
     */
    public static boolean isDocumentValid(Document xmlDoc, SchemaType schemaType)
    {
        // Passes null as the schema for NO_SCHEMA and for unsupported types.
        return XMLHelperTools.isValid(xmlDoc, getSchemaForSchemaType(schemaType));
    }

    /**
     * Validates the given XML document against the BelleRo schema (if existing) for the given schema type.
     * 
     * @param xmlDoc
     *            the document to validate (vs. the given schema)
     * @param schemaType
     *            value indicating which schema to use for the validation, or NO_SCHEMA if no validation shall be
     *            applied.
     * @throws XMLFormatException
     *             if the given document is not valid vs. the given schema type
     */
    public static void validateDocument(Document xmlDoc, SchemaType schemaType) throws XMLFormatException
    {
        XMLHelperTools.validateDocument(xmlDoc, getSchemaForSchemaType(schemaType));
    }

    /**
     * @param schemaType
     *            the schema type for which to return the corresponding schema object, or NO_SCHEMA if no validation
     *            shall be applied
     * @return A schema if schema validation shall be applied for the given schema type; {@code null} otherwise.
     */
    public static Schema getSchemaForSchemaType(SchemaType schemaType)
    {
        // A fresh factory is built on every call, even when the schema is already cached or none
        // is needed. SchemaFactory is not thread-safe, so a per-call instance is never shared
        // between threads.
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema result = null;
        try
        {
            // Switching on an enum dereferences it, so a null schemaType throws
            // NullPointerException rather than meaning "no schema".
            switch (schemaType)
            {
                case HISTORY:
                    if (historySchema == null)
                    {
                        // The resource name is resolved relative to this class's package, so the
                        // XSD files must stay next to this class.
                        historySchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("histories.xsd"));
                    }
                    result = historySchema;
                    break;

                case INSTANCE:
                    if (instanceSchema == null)
                    {
                        instanceSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("instance.xsd"));
                    }
                    result = instanceSchema;
                    break;

                case EXECUTABLE_INSTANCE:
                    if (executableInstanceSchema == null)
                    {
                        executableInstanceSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("executableInstance.xsd"));
                    }
                    result = executableInstanceSchema;
                    break;

                case NO_SCHEMA:
                    break;

                case TEMPLATE:
                    if (templateSchema == null)
                    {
                        templateSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("template.xsd"));
                    }
                    result = templateSchema;
                    break;

                case EBP:
                    if (ebpSchema == null)
                    {
                        ebpSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("executableBusinessProcess.xsd"));
                    }
                    result = ebpSchema;
                    break;

                case TEMPLATE_LOCKS:
                    if (templateLocksSchema == null)
                    {
                        templateLocksSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("templateLocks.xsd"));
                    }
                    result = templateLocksSchema;
                    break;

                case INSTANCE_LOCKS:
                    if (instanceLocksSchema == null)
                    {
                        instanceLocksSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("instanceLocks.xsd"));
                    }
                    result = instanceLocksSchema;
                    break;

                case EMBEDDED_TEMPLATE_MAPPING:
                    if (embeddedTemplateMappingSchema == null)
                    {
                        embeddedTemplateMappingSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("embeddedTemplateMapping.xsd"));
                    }
                    result = embeddedTemplateMappingSchema;
                    break;

                case BASE_TEMPLATE_MAPPING:
                    if (baseTemplateMappingSchema == null)
                    {
                        baseTemplateMappingSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("baseTemplateMapping.xsd"));
                    }
                    result = baseTemplateMappingSchema;
                    break;

                case ADHOC_TEMPLATE_MAPPING:
                    if (adhocTemplateMappingSchema == null)
                    {
                        adhocTemplateMappingSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("adhocTemplateMapping.xsd"));
                    }
                    result = adhocTemplateMappingSchema;
                    break;

                case PROCESS_TYPES:
                    if (processTypesSchema == null)
                    {
                        processTypesSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("processTypes.xsd"));
                    }
                    result = processTypesSchema;
                    break;

                case TEMPLATE_INFORMATIONS:
                    if (templateInformationsSchema == null)
                    {
                        templateInformationsSchema = factory.newSchema(ProcessModelXMLHelperTools.class.getResource("templateInformations.xsd"));
                    }
                    result = templateInformationsSchema;
                    break;

                // An unknown type is logged and falls through with a null result. Callers then
                // treat it exactly like NO_SCHEMA.
                default:
                    String msg = String.format("Unsupported schema type '%s'!", schemaType);
                    logger.warning(msg);
            }
        }
        catch (SAXException e)
        {
            // The checked SAXException is rethrown unchecked. The cache field for that type stays
            // null, so the next call parses the file again.
            String message = "ProcessModelXMLHelperTools::getSchemaForSchemaType: Error parsing the schema file!";
            logger.severe(message);
            throw new RuntimeException(message, e);
        }
        return result;
    }

    /**
     * Helper container used during the parsing of process instances, containing a parameter together with a flag
     * specifying whether this parameter is indexed.
     */
    static class XMLParameter
    {
        private final ProcessModelParameter parameter;
        private final boolean               indexed;

        XMLParameter(ProcessModelParameter parameter, boolean indexed)
        {
            this.parameter = parameter;
            this.indexed = indexed;
        }

        ProcessModelParameter getParameter()
        {
            return parameter;
        }

        boolean isIndexed()
        {
            return indexed;
        }
    }

    /**
     * Helper container used during the parsing of process instances, containing a DecisionStatement together with an
     * edge code referencing the edge that implements it.
     */
    static class XMLDecisionStatement
    {
        private final DecisionStatement statement;
        private final long              edgeCode;

        XMLDecisionStatement(DecisionStatement statement, long edgeCode)
        {
            this.statement = statement;
            this.edgeCode = edgeCode;
        }

        DecisionStatement getStatement()
        {
            return statement;
        }

        long getEdgeCode()
        {
            return edgeCode;
        }
    }

    /**
     * Class containing the relations of a single template to other elements that affect it.
     */
    public static class TemplateInformation
    {
        public UUID                     parentTemplateID;
        public ArrayList<UUID>          childTemplateIDs;
        /**
         * Java arrays compare and hash by identity, so two arrays holding the same URIs are
         * separate entries here. Only the same array instance is found again.
         */
        public HashSet<URI[]>           deployedProcessManagers;
        public long                     creationTime;
        public long                     modificationTime;
        public String                   internalVersion;

        public TemplateInformation(UUID parentTemplateID, long creationTime, long modificationTime, String internalVersion)
        {
            this.parentTemplateID = parentTemplateID;
            // Each instance starts with its own empty, mutable collections. The fields are public,
            // and callers fill them after construction.
            this.childTemplateIDs = new ArrayList<UUID>();
            this.deployedProcessManagers = new HashSet<URI[]>();
            this.creationTime = creationTime;
            this.modificationTime = modificationTime;
            this.internalVersion = internalVersion;
        }
    }

    /**
     * Serialisable version of {@link ProcessType}.
     */
    public static class SerialisableProcessType
    {
        public final String typeName;
        public final UUID   rootID;

        public SerialisableProcessType(ProcessType processType)
        {
            this.typeName = processType.getName();
            // The root template's ID is read once here. Later changes to the process type are not
            // reflected in this object.
            this.rootID = processType.getRootTemplate().getID();
        }

        public SerialisableProcessType(String typeName, UUID rootID)
        {
            this.typeName = typeName;
            this.rootID = rootID;
        }

        @Override
        public boolean equals(Object obj)
        {
            // The instanceof check rejects null and lets subclasses compare equal to this class.
            if (!(obj instanceof SerialisableProcessType))
            {
                return false;
            }
            // Equality needs both the type name and the root ID to match. A null typeName or
            // rootID on this object throws NullPointerException.
            if (this.typeName.equals(((SerialisableProcessType) obj).typeName) && this.rootID.equals(((SerialisableProcessType) obj).rootID))
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // Adding the two hashes keeps hashCode consistent with equals, since equal objects
            // have equal parts. Null fields throw here as in equals.
            return this.typeName.hashCode() + this.rootID.hashCode();
        }
    }

    /**
     * Instances of this class hold the information which agent holds some lock, and how many locks of this type the
     * corresponding agent holds.
     */
    public static class LockDescription
    {
        private final QualifiedAgent agent;
        /**
         * The count is stored as given and is not checked for zero or negative values.
         */
        private final int            lockCount;

        public LockDescription(QualifiedAgent agent, int lockCount)
        {
            this.agent = agent;
            this.lockCount = lockCount;
        }

        public int getLockCount()
        {
            return lockCount;
        }

        public QualifiedAgent getAgent()
        {
            return agent;
        }
    }
}
