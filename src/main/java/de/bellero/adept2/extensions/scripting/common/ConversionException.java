/*
 * Checked exception for a failed conversion between process data and script values; it only
 * forwards the message and the optional cause.
 */
package de.bellero.adept2.extensions.scripting.common;

/**
 * Thrown if a value cannot be converted between its process data type and the representation
 * used by a script engine.
 *
 */
@SuppressWarnings("serial")
public class ConversionException extends Exception {

    public ConversionException( final String msg ) {
        super( msg );
    }

    public ConversionException( final String msg, final Throwable throwable ) {
        super( msg, throwable );
    }

}
