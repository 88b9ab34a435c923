/*
 * Declares the administration of user defined data types: creating and deleting a type by name,
 * and creating and deleting the functions registered for it. Every method can throw
 * ConstraintViolationException.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ConstraintViolationException;

/**
 * Manages the user defined data types and their functions.
 */
@ProxyAllow
public interface UDTManager {

	void createDataType(SessionToken session, String userDefinedDataType) throws ConstraintViolationException;

	void deleteDataType(SessionToken session, String userDefinedDataType) throws ConstraintViolationException;

	/**
	 * A function is given as its source text together with the name of its language and the
	 * AdeptDataType it returns.
	 */
	void createUDF(SessionToken session, String userDefinedDataType, String functionName, ProcessConstants.AdeptDataType returnType, String function, String language) throws ConstraintViolationException;

	void deleteUDF(SessionToken session, String userDefinedDataType, String functionName) throws ConstraintViolationException;

}
