/*
 * Base handler for dynamic proxies that wrap a target. invoke routes every call in a fixed order:
 * methods declared by WrappingProxy go to this handler itself, then the subclass's invokeSpecific
 * gets a chance, and only then is the call made by reflection on the target. The target is fixed
 * at construction and returned by unwrap.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invocation handler of a proxy that wraps a target object (see
 * {@link WrappingProxy#getProxy(ClassLoader, Object, java.util.function.Function, java.util.Map, Class...)}).
 * Calls of {@link WrappingProxy} methods are answered by this handler, all other calls are first
 * offered to {@link #invokeSpecific(Object, Method, Object[])} and, if not handled there, forwarded
 * to the target.
 *
 * @param <T>
 *          the type of the wrapped object
 */
public abstract class DefaultWrappingProxy<T> implements InvocationHandler, WrappingProxy, Serializable
{
	private static final long serialVersionUID = 1L;

	/** The wrapped object. */
	protected final T target;

	/**
	 * @param target
	 *          the wrapped object
	 */
	protected DefaultWrappingProxy(T target)
	{
		this.target = target;
	}

	@Override
	public Object unwrap()
	{
		return target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// Only methods declared directly by WrappingProxy are answered here; equals, hashCode and
		// toString are declared by Object, so they go on to invokeSpecific and the target.
		if (method.getDeclaringClass() == WrappingProxy.class)
		{
			return invokeOn(this, method, args);
		}

		Pair<Boolean, Object> specific = invokeSpecific(proxy, method, args);
		// A null pair, or a pair whose first element isn't TRUE, means the call was not handled,
		// so it falls through to the target.
		if (specific != null && Boolean.TRUE.equals(specific.getFirst()))
		{
			return specific.getSecond();
		}
		return invokeOn(target, method, args);
	}

	private static Object invokeOn(Object on, Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(on, args);
		}
		catch (InvocationTargetException ite)
		{
			// The InvocationTargetException is passed to ReflectionTools.unwrapIte, and the result
			// is thrown in its place.
			throw ReflectionTools.unwrapIte(ite, method, on, true);
		}
	}

	/**
	 * Handles a call specifically for this wrapper.
	 *
	 * @return a pair of whether the call has been handled and, if so, its result
	 * @throws Throwable
	 *           the exception of the handled call
	 */
	protected abstract Pair<Boolean, Object> invokeSpecific(Object proxy, Method method, Object[] args) throws Throwable;
}
