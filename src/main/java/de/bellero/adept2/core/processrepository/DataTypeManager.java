package de.bellero.adept2.core.processrepository;

/**
 * The part of the ProcessRepository that manages the user defined data types of the process templates.
 */
public interface DataTypeManager {
}
