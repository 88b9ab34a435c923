/*
 * Declares calls that run a named function of a user defined type on a given UDTValue, with one
 * method per result type: boolean, float, integer, string, URI, another UDTValue, a stream of one,
 * or nothing. Every call takes the session, the value and the function name as a string. Every
 * call declares both UDFNotRegisteredException and UDFException, so callers must handle both.
 */
package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDFException;
import de.bellero.adept2.model.datamanagement.UDFNotRegisteredException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import java.net.URI;

/**
 * Executes the functions registered for user defined data types.
 */
@ProxyAllow
public interface UDFExecution {

	boolean executeBooleanFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	/**
	 * Float-typed functions return a Java double here, and integer-typed ones return a long.
	 */
	double executeFloatFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	long executeIntegerFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	String executeStringFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	UDTValue executeUDTFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	/**
	 * Variant of executeUDTFunction whose result is read as a ServerUDTInputStream instead of a
	 * whole UDTValue.
	 */
	ServerUDTInputStream executeUDTFunctionIncrementally(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	URI executeURIFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

	void executeVoidFunction(SessionToken session, UDTValue proxy, String functionName) throws UDFNotRegisteredException, UDFException;

}
