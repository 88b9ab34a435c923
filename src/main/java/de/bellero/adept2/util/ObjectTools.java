/*
 * Null-safe comparison and mapping helpers: null sorts before any non-null value and is never
 * passed to a comparator or transform.
 */
package de.bellero.adept2.util;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Utilities for null-safe comparison and transformation of objects.
 */
public final class ObjectTools
{

  /**
   * Two nulls compare 0 and a single null ranks first, so (null, "a") gives -1.
   */
  public static <T> int compareToNullSafe(T o1, T o2, Comparator<? super T> comp)
  {
    int ret;

    if (o1 != null && o2 != null)
    {
      ret = comp.compare(o1, o2);
    }
    else
    {
      if (o1 == o2)
      {
        ret = 0;
      }
      else if (o1 == null)
      {
        ret = -1;
      }
      else
      {
        ret = 1;
      }
    }

    return ret;
  }

  public static <T extends Comparable<? super T>> int compareToNullSafe(T o1, T o2)
  {
    return compareToNullSafe(o1, o2, (t1, t2) -> t1.compareTo(t2));
  }

  /**
   * The returned function maps null to null and applies transformator to anything else.
   */
  public static <S, T> Function<S, T> transformNullSafe(Function<S, T> transformator)
  {
    return s -> transformNullRepl(s, transformator, null);
  }

  public static <S, T> T transformNullSafe(S s, Function<S, T> transformator)
  {
    return transformNullRepl(s, transformator, null);
  }

  /**
   * With null input and no supplier, the result is null.
   */
  public static <S, T> T transformNullRepl(S s, Function<S, T> transformator, Supplier<T> nullSupplier)
  {
    T ret = null;
    if (s != null)
    {
      ret = transformator.apply(s);
    }
    else if (nullSupplier != null)
    {
      ret = nullSupplier.get();
    }
    return ret;
  }

}
