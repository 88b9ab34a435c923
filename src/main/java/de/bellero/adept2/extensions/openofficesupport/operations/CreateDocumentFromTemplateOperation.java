package de.bellero.adept2.extensions.openofficesupport.operations;

import de.bellero.adept2.extensions.openofficesupport.AbstractOpenOfficeOperation;
import de.bellero.adept2.extensions.openofficesupport.OpenOfficeEnvironment;

import java.util.logging.Logger;

/**
 * Builds the new document from the template in start and writes it in finish.
 */
public class CreateDocumentFromTemplateOperation extends AbstractOpenOfficeOperation {

    public final static String operationName = "createDocumentFromTemplate";

    /**
     * Creates an operation that creates a document from a template.
     * 
     * @param ooEnvironment The environment (including service and document).
     * @param logger The logger to be used.
     */
    public CreateDocumentFromTemplateOperation(OpenOfficeEnvironment ooEnvironment, Logger logger) {
        super(ooEnvironment, logger);
    }

    @Override
    public void start() {
        loadTemplate();
    }

    @Override
    public boolean finish() {
        // Stores without a filter argument; returning true reports the finish as successful.
        this.ooEnvironment.storeDocument();
        return true;
    }

}
