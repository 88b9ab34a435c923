package de.bellero.adept2.extensions.openofficesupport.operations;

import de.bellero.adept2.extensions.openofficesupport.AbstractOpenOfficeOperation;
import de.bellero.adept2.extensions.openofficesupport.OpenOfficeEnvironment;

import java.util.logging.Logger;

/**
 * Creates a fresh document in start and writes it out in finish.
 */
public class CreateDocumentOperation extends AbstractOpenOfficeOperation {

    public final static String operationName = "createDocument";

    /**
     * Creates an operation that creates a new document.
     * 
     * @param ooEnvironment The environment (including service and document).
     * @param logger The logger to be used.
     */
    public CreateDocumentOperation(OpenOfficeEnvironment ooEnvironment, Logger logger) {
        super(ooEnvironment, logger);
    }

    @Override
    public void start() {
        createAndLoadDocument();
    }

    @Override
    public boolean finish() {
        // Without this store, the newly created document would not be written anywhere.
        this.ooEnvironment.storeDocument();
        return true;
    }

}
