/*
 * A logging facade with four levels, each offering an enabled query, an abstract varargs method
 * and two default overloads. Both defaults funnel into the varargs form: a plain message passes a
 * null parameter array, and an object passes its toString result.
 */
package de.bellero.adept2.extensions.scripting.common;

public interface LogAdapter
{

	boolean isDebugEnabled();

	default void debug(String msg) {
		// The cast passes null as the whole array, not as a single null parameter.
		debug(msg, (Object[])null);
	}

	default void debug(Object object)
	{
		// A null object throws NullPointerException here.
		debug(object.toString());
	}

	void debug(String msg, Object... params);


	boolean isInfoEnabled();

	default void info(String msg)
	{
		info(msg, (Object[])null);
	}

	default void info(Object object)
	{
		info(object.toString());
	}

	void info(String msg, Object... params);


	boolean isWarnEnabled();

	default void warn(String msg) {
		warn(msg, (Object[])null);
	}

	default void warn(Object object)
	{
		warn(object.toString());
	}

	void warn(String msg, Object... params);


	boolean isErrorEnabled();

	default void error(String msg)
	{
		error(msg, (Object[])null);
	}

	default void error(Object object)
	{
		error(object.toString());
	}

	void error(String msg, Object... params);

}
