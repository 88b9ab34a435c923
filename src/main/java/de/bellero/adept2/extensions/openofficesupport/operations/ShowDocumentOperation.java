package de.bellero.adept2.extensions.openofficesupport.operations;

import de.bellero.adept2.extensions.openofficesupport.AbstractOpenOfficeOperation;
import de.bellero.adept2.extensions.openofficesupport.OpenOfficeEnvironment;

import java.util.logging.Logger;

public class ShowDocumentOperation extends AbstractOpenOfficeOperation {

    public final static String operationName = "showDocument";

    /**
     * Creates an operation that shows a document.
     * 
     * @param ooEnvironment The environment (including service and document).
     * @param logger The logger to be used.
     */
    public ShowDocumentOperation(OpenOfficeEnvironment ooEnvironment, Logger logger) {
        super(ooEnvironment, logger);
    }

    @Override
    public void start() {
        // Passes true where EditDocumentOperation passes false.
        loadDocument(true);
    }

    @Override
    public boolean finish() {
        // Nothing is stored here, so changes made while the document is shown are not written
        // back.
        return true;
    }

}
