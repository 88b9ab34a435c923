/*
 * Static helpers that inspect a remotely invoked method and its arguments by reflection.
 * getCallbackValue finds the callback parameter. getCallbackType builds on it to choose the
 * interface under which the callback is exported and to tell whether the call registers it.
 * isServerSideProxyRemove and injectContext work on their own. Callback markers are accepted from
 * both the model and the base annotations packages.
 */
package de.bellero.adept2.base.communication.tools;

import de.bellero.adept2.model.communication.ProxyCallback;
import de.bellero.adept2.model.communication.RegisterCallback;
import de.bellero.adept2.model.communication.ServerSideProxyRemove;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Reads the communication annotations of remotely invoked methods: which parameter carries a
 * callback, whether the call registers it, whether the call removes a server-side proxy, and
 * injects the calling context.
 */
public final class CommunicationHelperTools
{
	/**
	 * No instances; every method is static.
	 */
	private CommunicationHelperTools()
	{
	}

	/**
	 * @return whether the type, or one of the interfaces it extends, is annotated with
	 *         {@link ProxyCallback} (of the model or of the base annotations)
	 */
	private static boolean isCallbackType(Class<?> type)
	{
		if(type == null)
		{
			return false;
		}
		if(type.isAnnotationPresent(ProxyCallback.class)
				|| type.isAnnotationPresent(de.bellero.adept2.base.communication.annotations.ProxyCallback.class))
		{
			return true;
		}
		// Only interfaces are followed, recursively through the ones they extend. A superclass is
		// never examined, so a class counts as a callback type only through interfaces it declares
		// itself.
		for(Class<?> iface : type.getInterfaces())
		{
			if(isCallbackType(iface))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the position of the callback parameter of the method, that is the first parameter
	 * whose declared type is a callback type.
	 *
	 * @param method the method
	 * @return the position of the callback parameter or -1 if the method has none
	 */
	public static int getCallbackValue(Method method)
	{
		Class<?>[] types = method.getParameterTypes();
		// The first match wins: for parameters (String, L, L), with L a callback interface, the
		// result is 1.
		for(int i = 0; i < types.length; i++)
		{
			if(isCallbackType(types[i]))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns whether the call registers its callback and the interface under which the callback
	 * is exported. The interface is the declared type of the callback parameter, or the interface
	 * extending it that a {@link Class} argument of the call names (as the service interface of
	 * an exported service), never the class of the implementation, which the other side does not
	 * know.
	 *
	 * @param method the method with a callback parameter
	 * @param params the arguments of the call
	 * @return (registers the callback, callback interface)
	 */
	public static Pair<Boolean, Class<?>> getCallbackType(Method method, Object[] params)
	{
		int pos = getCallbackValue(method);
		if(pos < 0)
		{
			String msg = "The method '%s' has no callback parameter.";
			throw new IllegalArgumentException(String.format(msg, method));
		}
		Class<?> type = method.getParameterTypes()[pos];
		// Applies only to a class-typed parameter with an actual argument. The first callback
		// interface that the argument's runtime class itself implements replaces the class, e.g. a
		// parameter of type Impl with an argument implementing Listener gives Listener.
		if(!type.isInterface() && (params != null) && (params[pos] != null))
		{
			// the callback is exported under its callback interface
			for(Class<?> iface : params[pos].getClass().getInterfaces())
			{
				if(isCallbackType(iface))
				{
					type = iface;
					break;
				}
			}
		}
		// Any interface passed as a Class argument that is assignable to the current type narrows
		// it, and each later match must extend the one found before. For arguments (Sub.class,
		// cb), where Sub extends Listener, the result is Sub.
		for(int i = 0; (params != null) && (i < params.length); i++)
		{
			if((params[i] instanceof Class) && ((Class<?>) params[i]).isInterface() && type.isAssignableFrom((Class<?>) params[i]))
			{
				type = (Class<?>) params[i];
			}
		}
		boolean register = method.isAnnotationPresent(RegisterCallback.class)
				|| method.isAnnotationPresent(de.bellero.adept2.base.communication.annotations.RegisterCallback.class);
		return new Pair<Boolean, Class<?>>(Boolean.valueOf(register), type);
	}

	/**
	 * Returns whether invoking the method removes the server-side proxy it is called on. The
	 * annotation is looked up on the method and on the method of the same signature in the
	 * interface.
	 *
	 * @param iface the remote interface
	 * @param method the invoked method
	 */
	public static boolean isServerSideProxyRemove(Class<?> iface, Method method)
	{
		if(method.isAnnotationPresent(ServerSideProxyRemove.class))
		{
			return true;
		}
		// Skipped when the interface declares the method itself, since that method was just
		// checked.
		if((iface != null) && (iface != method.getDeclaringClass()))
		{
			try
			{
				// getMethod finds only public methods, including those the interface inherits;
				// when none matches, the call counts as no removal.
				return iface.getMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(ServerSideProxyRemove.class);
			}
			catch(NoSuchMethodException e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Injects the calling context, the remote identifier of the caller, into the arguments of a
	 * method annotated with {@link de.bellero.adept2.model.communication.InjectContext}: every
	 * {@link URI} parameter that has no value gets it.
	 *
	 * @param remoteIdentifier identifier of the caller
	 * @param method the method to be invoked
	 * @param params the arguments, changed in place
	 * @param context name of the injecting component, for the error message
	 */
	public static void injectContext(URI remoteIdentifier, Method method, Object[] params, String context)
	{
		Class<?>[] types = method.getParameterTypes();
		boolean injected = false;
		for(int i = 0; i < types.length; i++)
		{
			// Matches URI and its supertypes such as Serializable or Comparable, but not Object.
			// For parameters (String, URI, Serializable) with nulls at positions 1 and 2, both
			// receive the identifier; a URI argument that already has a value is left unchanged.
			if(types[i].isAssignableFrom(URI.class) && !types[i].equals(Object.class) && (params[i] == null))
			{
				params[i] = remoteIdentifier;
				injected = true;
			}
		}
		// Also thrown when every URI parameter already had a value, since nothing was injected
		// then.
		if(!injected)
		{
			String msg = "'%s' cannot inject the context into method '%s': it has no free URI parameter.";
			throw new IllegalArgumentException(String.format(msg, context, method));
		}
	}
}
