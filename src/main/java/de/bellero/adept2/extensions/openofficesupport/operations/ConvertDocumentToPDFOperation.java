/*
 * Loads a document from the environment's input stream in start, keeps it in the shared
 * environment, and in finish writes it out through the PDF filter. start must succeed before
 * finish, because finish stores whatever document start placed in the environment.
 */
package de.bellero.adept2.extensions.openofficesupport.operations;

import ag.ion.bion.officelayer.document.DocumentDescriptor;
import ag.ion.bion.officelayer.document.DocumentException;
import ag.ion.bion.officelayer.document.IDocument;
import ag.ion.bion.officelayer.document.IDocumentDescriptor;
import ag.ion.bion.officelayer.filter.PDFFilter;

import de.bellero.adept2.extensions.openofficesupport.AbstractOpenOfficeOperation;
import de.bellero.adept2.extensions.openofficesupport.OpenOfficeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.io.InputStream;
import java.util.logging.Logger;

public class ConvertDocumentToPDFOperation extends AbstractOpenOfficeOperation {

    public final static String operationName = "convertToPDF";

    public ConvertDocumentToPDFOperation(OpenOfficeEnvironment ooEnvironment, Logger logger) {
        super(ooEnvironment, logger);
    }

    @Override
    public void start() {
        // Read-only and hidden: the document is only converted, not edited, so it is opened
        // without a visible window.
        IDocumentDescriptor descriptor = new DocumentDescriptor();
        descriptor.setReadOnly(true);
        descriptor.setHidden(true);
        IDocument document;
        this.logger.info("Loading the document...");
        InputStream is = this.ooEnvironment.getDocumentInputStream();
        try {
            document = this.ooEnvironment.getDocumentService().loadDocument(is, descriptor);
        } catch (DocumentException e) {
            String message;
            String source;
            // The error message names the input URI when one is set; otherwise it says the
            // document came from the UDT.
            if (ooEnvironment.getDocumentInputURI() != null) {
                source = "the URI '" + ooEnvironment.getDocumentInputURI() + "'";
            } else {
                source = "the UDT";
            }
            message = "Unable to load the document from " + source + ", failing.";
            this.logger.severe(message);
            // A load failure ends the operation with ApplicationFailedException and keeps the
            // DocumentException as its cause, so no document is ever set in the environment.
            throw new ApplicationFailedException(message, "", 0, e);
        }
        this.ooEnvironment.setDocument(document);
    }

    @Override
    public boolean finish() {
        this.ooEnvironment.storeDocument(PDFFilter.FILTER);
        return true;
    }
}
