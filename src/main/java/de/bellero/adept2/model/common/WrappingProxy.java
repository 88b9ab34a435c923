package de.bellero.adept2.model.common;

import de.bellero.adept2.util.reflection.ReflectionTools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Represents implementations for the interfaces of this package mirroring their
 * method signatures by delegating to such of another {@link Object object}.
 * 
 */
public interface WrappingProxy {
  
  /**
   * Tests whether the wrapped object is an instance of the given class. A
   * nested {@link WrappingProxy wrapping proxy} is investigated recursively.
   * 
   * @param iface the class to test for
   * @return {@code true} if the wrapped object or a recursively wrapped one is
   *         an instance of the given class
   */
  default boolean isWrapperFor(Class<?> iface) {
    Object target = this.unwrap();
    // The chain of wrapped proxies is followed recursively, so it must not contain a cycle.
    return iface.isInstance(target) || (target instanceof WrappingProxy 
        && ((WrappingProxy) target).isWrapperFor(iface));
  }
  
  /**
   * Returns the wrapped object (or a recursively wrapped one) as the given
   * class. If the wrapped object is neither an instance of it nor a wrapping
   * proxy, this object itself is returned if it is an instance of the given
   * class.
   * 
   * @see #isWrapperFor(Class)
   * @return the object as the given class or {@code null}
   */
  default <T> T unwrap(Class<T> iface) {
    T ret = null;
    Object target = this.unwrap();
    // Order: the direct target first, then a nested proxy, and this object only when the target is
    // no proxy.
    if (iface.isInstance(target)) {
      ret = iface.cast(target);
    } else if (target instanceof WrappingProxy) {
      WrappingProxy wp = (WrappingProxy) target;
      // This check keeps a nested proxy from returning itself when nothing it wraps matches; null
      // is returned instead.
      if (wp.isWrapperFor(iface)) {
        ret = wp.unwrap(iface);
      }
    } else if (iface.isInstance(this)){
      ret = iface.cast(this);
    }
    return ret;
  }
  
  /**
   * @return the object wrapped by this proxy
   */
  Object unwrap();

  /**
   * @param cl non-{@code null} class loader for instantiating the proxy
   * @param target the object to be wrapped
   * @param ctor invokes an implementation {@link InvocationHandler invocation
   *          handler}
   * @param cache (optional) caches the list of all interfaces from all
   *          superclasses and interfaces for the class of {@code target}
   * @param addIfaces additional interfaces to be included
   * @see Proxy#newProxyInstance(ClassLoader, Class[], InvocationHandler)
   * @return a new proxy implementing all interfaces of the target, this
   *         interface and the additional ones
   */
  static <T> T getProxy(ClassLoader cl, T target,
      Function<? super T, ? extends InvocationHandler> ctor, Map<Class<?>, List<Class<?>>> cache,
      Class<?>... addIfaces) {
    // A copy is returned, so the additions below leave the cached list unchanged.
    List<Class<?>> ifacesList = getAllInterfaces( target.getClass(), cache);

    // Duplicates are avoided because Proxy.newProxyInstance rejects an interface that is listed
    // twice.
    if (!ifacesList.contains( WrappingProxy.class)) {
      ifacesList.add( WrappingProxy.class);
    }

    if (null != addIfaces) {
      for (Class<?> addIface : addIfaces) {

        if (!ifacesList.contains( addIface)) {
          ifacesList.add( addIface);
        }
      }
    }

    Class<?>[] ifaces = ifacesList.toArray( size-> new Class<?>[ size]);
    // The proxy implements only interfaces, so the unchecked cast holds only when T is one of
    // them.
    return (T) Proxy.newProxyInstance( cl, ifaces, ctor.apply( target));
  }
  
  /**
   * @param cls the class whose interfaces to collect
   * @param cache (optional)
   * @return a copy of the list of all interfaces in the class hierarchy of
   *         the given class, taken from the cache if present there
   */
  static List<Class<?>> getAllInterfaces(Class<?> cls, Map<Class<?>, List<Class<?>>> cache) {
    List<Class<?>> ret = null;

    if (null != cache) {
      // The lock covers only get and put, so two threads may both compute the list for a class,
      // and the later put wins.
      synchronized (cache) {
        ret = cache.get( cls);
      }
    }

    if (null == ret) {
      ReflectionTools.ClassVisitor<List<Class<?>>> visitor = ReflectionTools.ClassVisitor.visitAllWith((c, r) -> {
        // The visitor starts with a null accumulator and creates the list on the first class it
        // visits.
        if (null == r) {
          r = new ArrayList<>();
        }

        if (c.isInterface()) {
          r.add( c);
        }
        return r;
      });

      ret = ReflectionTools.visitClassHierarchy( cls, visitor, false);

      if (null != cache) {
        synchronized (cache) {
          cache.put( cls, ret);
        }
      }
    }
    // The result is copied, so callers may change it without altering the cached list.
    return new ArrayList<>( ret);
  }
  
}
