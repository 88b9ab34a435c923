/*
 * Opens the environment's document when started and stores it back through the environment when
 * finished, reporting success each time finish runs.
 */
package de.bellero.adept2.extensions.openofficesupport.operations;

import de.bellero.adept2.extensions.openofficesupport.AbstractOpenOfficeOperation;
import de.bellero.adept2.extensions.openofficesupport.OpenOfficeEnvironment;

import java.util.logging.Logger;

public class EditDocumentOperation extends AbstractOpenOfficeOperation {

    public final static String operationName = "editDocument";

    public EditDocumentOperation(OpenOfficeEnvironment ooEnvironment, Logger logger) {
        super(ooEnvironment, logger);
    }

    @Override
    public void start() {
        // ShowDocumentOperation passes true here, so this false flag is what separates the edit
        // path from the show path.
        loadDocument(false);
    }

    @Override
    public boolean finish() {
        this.ooEnvironment.storeDocument();
        return true;
    }
}
