/*
 * Checked exception that the CSV import and export raise for file, encoding, read and parse
 * failures.
 */
package de.bellero.adept2.processtranslationimportexport;

@SuppressWarnings("serial")
public class TranslationCSVException extends Exception {

    public TranslationCSVException(String message, Throwable cause) {
        super(message, cause);
    }

    public TranslationCSVException(String msg) {
        super(msg);
    }

}
