/*
 * Holds only the enum of schema types for worklist model XML documents. The private constructor
 * keeps the class from being instantiated.
 */
package de.bellero.adept2.model.worklistmodel.xml;

/**
 * Constants for the XML form of the worklist model.
 */
public final class WorklistModelXMLConstants {

    /**
     * The XML schemas of the worklist model documents.
     */
    public enum SchemaType {
        NO_SCHEMA, WORKLIST, WORKLIST_ITEM, EBP_INSTANCE_REFERENCE, CLIENTS
    }

    private WorklistModelXMLConstants() {
    }
}
