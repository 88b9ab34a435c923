package de.bellero.adept2.extensions.openofficesupport;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Tools {

    /**
     * Logs the message at SEVERE together with the cause and returns the exception without
     * throwing it, so the caller must throw it.
     */
    public static ApplicationEnvironmentException getParameterExistsException(String parameterName, NoSuchParameterException e, Logger logger) {
        String message = String.format("The parameter '%1$s' was expected to exist.", parameterName);
        logger.log(Level.SEVERE, message, e);
        return new ApplicationEnvironmentException(message, -401000, e);
    }

    /**
     * Used when an exception occurs because a parameter was not of the expected type.
     * @param parameterName The name of the parameter.
     * @param expectedType The expected type of the parameter.
     * @param e The exception thrown.
     * @param logger The logger for the message that is logged.
     * @return Never returns normally.
     * @throws ApplicationEnvironmentException Always, containing the original exception.
     */
    public static ApplicationEnvironmentException getParameterTypeExpectedException(String parameterName, String expectedType, InvalidDataTypeException e, Logger logger) {
        // The positional format indexes let the name and the expected type be placed independently
        // within the message.
        String message = String.format("The parameter '%1$s' was expected to be of type '%2$s'.", parameterName, expectedType);
        logger.log(Level.SEVERE, message, e);
        // Throws instead of returning, so the declared return value is never produced.
        throw new ApplicationEnvironmentException(message, -401001, e);
    }
}
