/*
 * Only forwards the logger to WorklistModelXMLImport. The inherited readers already split mixed
 * documents by the extensionPoint attribute, so no reading logic is added.
 */
package de.bellero.adept2.model.worklistmodel.xml;

import java.util.logging.Logger;

/**
 * Reads plug-in documents of the older form that holds the supported plug-ins and their data in one document, e.g. to convert
 * them into the separate documents of {@link WorklistModelXMLExport}. The readers of {@link WorklistModelXMLImport} take each
 * part from such a document.
 */
public class WorklistModelXMLImportMixed extends WorklistModelXMLImport
{
	public WorklistModelXMLImportMixed(Logger logger)
	{
		super(logger);
	}
}
