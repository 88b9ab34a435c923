/*
 * Holds the fixed string keys that name a document's input, its output, the new-document type, the
 * template and the document data type.
 */
package de.bellero.adept2.extensions.openofficesupport.globals;

public class ParameterConstants {

    public static final String IN_DOCUMENT = "Document Input";

    public static final String OUT_DOCUMENT = "Document Output";

    public static final String NEW_DOCUMENT_TYPE = "Document Type";

    public static final String NEW_DOCUMENT_TEMPLATE = "Template";

    public static final String DOCUMENT_UDT_TYPE = "OpenOffice Document";

}
