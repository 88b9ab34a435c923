package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * The wrapper to return proxies which do not react to {@link AutoCloseable#close()} calls.
 *
 * @param <T>
 *            the wrapped type
 */
public class CloseIgnoringWrapper<T extends AutoCloseable> extends DefaultWrappingProxy<T> {

  /**
   * Changing this value makes previously serialized wrappers fail to deserialize.
   */
  private static final long serialVersionUID = 1L;
  private static final Method CLOSE_METHOD;
  private static Map<Class<?>, List<Class<?>>> cache;

  static {
    try {
      // close() is declared on AutoCloseable itself, so this lookup is expected to succeed. A
      // failure leaves the class unusable rather than failing on the first wrap.
      CLOSE_METHOD = AutoCloseable.class.getMethod("close");
    } catch (NoSuchMethodException | SecurityException e) {
      // A slightly more detailed message than just the exception message
      StringBuilder sb = new StringBuilder();
      sb.append("Method AutoCloseable.close() cannot be loaded:\n");
      sb.append(e.getMessage()).append('\n');
      sb.append(StackTraceTools.stackTraceToString(e));
      // A static initializer may only throw unchecked exceptions. An Error is rethrown as it is,
      // so callers see this NoClassDefFoundError with the detailed message instead of an
      // ExceptionInInitializerError.
      throw new NoClassDefFoundError(sb.toString());
    }
    // One cache is shared by every call to wrap(); it is handed to WrappingProxy.getProxy along
    // with each target.
    cache = new Cache<>(30L);
  }

  /**
   * The only constructor taking the wrapped object.
   *
   * @param target
   *            the wrapped object
   */
  public CloseIgnoringWrapper(T target) {
    super(target);
  }

  @Override
  public T unwrap() {
    return target;
  }

  @Override
  protected Pair<Boolean, Object> invokeSpecific(Object proxy, Method method, Object[] args) throws Throwable {

    // Overrides of AutoCloseable.close() in the proxied class count as close too. A true flag with
    // a null result is how this wrapper ignores close(), and every other method gets a false flag.
    boolean isCloseMethod = ReflectionTools.overrides(proxy.getClass(), method, AutoCloseable.class, CLOSE_METHOD);
    return new Pair<>(isCloseMethod, null);
  }

  @Override
  public boolean equals(Object obj) {
    // equals and hashCode delegate to the target, so a wrapper compares and hashes like the object
    // it wraps.
    return unwrap().equals(obj);
  }

  @Override
  public int hashCode() {
    return unwrap().hashCode();
  }

  /**
   * Wrap the given object if it implements {@link AutoCloseable}.
   *
   * @param <T>
   *            the type to wrap
   * @param target
   *            the object to wrap
   * @return the wrapped if it implements {@link AutoCloseable}; else the original instance itself
   */
  @SuppressWarnings("unchecked")
  public static <T> T wrapAc(T target) {
    T ret;

    // A null target is not an AutoCloseable, so it is returned unchanged.
    if (target instanceof AutoCloseable) {
      ret = (T) wrap((AutoCloseable) target);
    } else {
      ret = target;
    }

    return ret;
  }

  /**
   * Return a proxy for the given object which ignores calls to {@link AutoCloseable#close()}. If the proxy is
   * supposed not to forward the close call, this needs architectural knowledge about the called API. So use carefully.
   *
   * @param <T>
   *            the type to be wrapped
   * @param target
   *            the object to wrap
   * @return the proxy of the given object
   */
  public static <T extends AutoCloseable> T wrap(T target) {
    return WrappingProxy.getProxy(CloseIgnoringWrapper.class.getClassLoader(), target, CloseIgnoringWrapper::new,
                                      cache);
  }

  /**
   * Unwrap if it was wrapped with {@link #wrapAc(Object)}.
   *
   * @param wrapped
   *            the wrapped instance
   * @return the unwrapped instance
   */
  public static AutoCloseable unwrapAc(Object wrapped) {
    AutoCloseable ret = null;

    // Proxies may be nested, so unwrapping repeats until a non-proxy remains. Input that is
    // neither a proxy for AutoCloseable nor an AutoCloseable yields null.
    if (wrapped instanceof WrappingProxy && ((WrappingProxy) wrapped).isWrapperFor(AutoCloseable.class)) {
      ret = ((WrappingProxy) wrapped).unwrap(AutoCloseable.class);
      while (ret instanceof WrappingProxy) {
        ret = ((WrappingProxy) ret).unwrap(AutoCloseable.class);
      }
    } else if (wrapped instanceof AutoCloseable) {
      ret = (AutoCloseable) wrapped;
    }
    return ret;
  }
}
