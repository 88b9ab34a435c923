/*
 * Checked exception that carries, besides its message, the name of the missing parameter, so a
 * caller can react to that name without parsing the message text.
 */
package de.bellero.adept2.model.datamanagement;

/**
 * Thrown if a parameter is accessed that a data container does not hold.
 */
public class NoSuchParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The name of the parameter that does not exist. */
    protected final String parameterName;

    public NoSuchParameterException(String message, String parameterName) {
        super(message);
        this.parameterName = parameterName;
    }

    /**
     * @return The name of the parameter that does not exist.
     */
    public String getParameterName() {
        return parameterName;
    }
}
