package de.bellero.adept2.util;

import java.util.Arrays;

/**
 * A class to assist the calculation of <code>hashCode()</code> results in an
 * uniform way. The HashCalc results of two different classes will normally not
 * match but the results match if used for the same class every time i.e. on
 * different servers or reboots of the server (unless Java Strings are
 * implemented differently (e.g. <code>String.hashCode()</code> may not return
 * other values.
 *
 * Example: Assume a simple object or node <code>TattoMaker</code> with int
 * attributes <code>sleeVax</code>, <code>pedicur</code> and
 * <code>manicur</code>. A realistic implementation of
 * <code>TattoMaker.hashCode()</code> would be:
 *
 * <pre>
 * public int hashCode()
 * {
 *   return new HashCalc(this.getClass()).feed(sleeVax).feed(pedicur).feed(manicur).hashCode();
 * }
 * </pre>
 *
 * If the <code>TattoMaker</code> has more fields these are additionally fed into
 * the calculation. If one of the fields is not of type int there will be a
 * <code>feed(...)</code> variant suitable for the fields type - casting is not
 * required.
 *
 */

public class HashCalc
{

  /**
   * The hash code that is currently calculated.
   */
  private int hashCode;

  /**
   * A new hash code calculation is started for the specified class.
   *
   * @param forClass
   *          The class for which this hash code is made for. Per design
   *          <code>forClass</code> must be specified (can't be
   *          <code>null</code>).
   */
  public HashCalc(Class<?> forClass)
  {
    // A null class throws here, before any state is set.
    ArgChecks.notNull(forClass, "forClass");
    // The seed is the String hash of the fully qualified class name, which String.hashCode
    // defines, so it stays stable across JVM runs. Same-named classes from different class loaders
    // share this seed.
    hashCode = forClass.getName().hashCode();
  }

  /**
   * Feeds a boolean value into the hash code calculation.
   *
   * @param value
   *          The boolean to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(boolean value)
  {
    // Boolean.hashCode is 1231 for true and 1237 for false, so the two values stay distinct.
    return feed(Boolean.valueOf(value).hashCode());
  }

  /**
   * Feeds a character value into the hash code calculation.
   *
   * @param value
   *          The char to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(char value)
  {
    return feed((int) value);
  }

  /**
   * Feeds a byte value into the hash code calculation.
   *
   * @param value
   *          The byte to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(byte value)
  {
    // byte is sign-extended, so (byte) -1 feeds -1, not 255.
    return feed((int) value);
  }

  /**
   * Feeds a short value into the hash code calculation.
   *
   * @param value
   *          The short to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(short value)
  {
    return feed((int) value);
  }

  /**
   * Feeds a integer value into the hash code calculation.
   *
   * @param value
   *          The integer to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(int value)
  {
    // Multiplication by 31 can be done with a shift to implement an identical
    // implementation (affects performance but not the result)
    hashCode = 31 * hashCode + value;
    // The step above wraps on int overflow and depends on order. From state 1, feeding 2 then 3
    // gives 31*33+3 = 1026, while 3 then 2 gives 31*34+2 = 1056.
    return this;
  }

  /**
   * Feeds a long value into the hash code calculation.
   *
   * @param value
   *          The long to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(long value)
  {
    // The high half is folded onto the low half as Long.hashCode does. For example, 0x100000001L
    // becomes 0x100000000, which casts to int 0.
    return feed((int) (value ^ (value >>> 32)));
  }

  /**
   * Feeds a float value into the hash code calculation.
   *
   * @param value
   *          The float to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(float value)
  {
    // Raw bits keep distinct NaN patterns apart and feed 0.0f and -0.0f differently, although ==
    // treats those zeros as equal.
    return feed(Float.floatToRawIntBits(value));
  }

  /**
   * Feeds a double value into the hash code calculation.
   *
   * @param value
   *          The double to be fed in.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(double value)
  {
    // The same raw-bit rule applies, followed by the long fold above.
    return feed(Double.doubleToRawLongBits(value));
  }

  /**
   * Feeds the <code>hashCode()</code> of the given object into the hash code
   * calculation.
   *
   * @param object
   *          The object whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(Object object)
  {
    // null feeds 0, the same as an object whose hashCode is 0.
    return feed(object == null ? 0 : object.hashCode());
  }

  /**
   * Feeds the <code>Arrays.hashCode(boolean[])</code> of the given value into
   * the hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(boolean[] array)
  {
    // Arrays.hashCode gives 0 for a null array, while an empty array gives 1, so the two stay
    // apart.
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(byte[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(byte[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(short[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(short[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(int[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(int[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(long[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(long[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(float[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(float[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(double[])</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(double[] array)
  {
    return feed(Arrays.hashCode(array));
  }

  /**
   * Feeds the <code>Arrays.deepHashCode(Object[],)</code> of the given value
   * into the hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feed(Object[] array)
  {
    // Nested arrays are hashed by content at every level.
    return feed(Arrays.deepHashCode(array));
  }

  /**
   * Feeds the <code>Arrays.hashCode(Object[],)</code> of the given value into the
   * hash code calculation.
   *
   * @param array
   *          The array whose hash code shall be fed into the hash code
   *          calculation.
   * @return Returns itself to allow for fluent/chained calls.
   */
  public HashCalc feedShallow(Object[] array)
  {
    // Nested arrays contribute their identity hash here, so arrays with equal nested content
    // usually differ.
    return feed(Arrays.hashCode(array));
  }

  /**
   * Returns the current state of the hash code calculation and can be used for
   * the implementation of <code>Object.hashCode()</code>.
   *
   * @return An integer representing the current state of the hash calculation -
   *         if it is used by <code>Object.hashCode()</code> then the object's
   *         hash representation .
   */
  @Override
  public int hashCode()
  {
    // The value depends on the class name and the exact sequence of feeds. Feeding after this call
    // changes later results.
    return hashCode;
  }

  /**
   * Tells if this HashCalc does equal the other one based on the calculation of
   * {@code hascode()}.
   *
   * @param obj
   *          the other HashCalc to be checked.
   */

  @Override
  public boolean equals(Object obj)
  {
    // Equality rests on the accumulated int alone, consistent with hashCode. Calculations that
    // collide compare equal even when fed different values or classes, and null gives false
    // through instanceof.
    if (!(obj instanceof HashCalc)) return false;
    HashCalc other = (HashCalc) obj;
    if (this.hashCode == other.hashCode)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Null-safe equality of two values as used in the equals methods that HashCalc's hash codes go
   * with; arrays are compared by content.
   */
  public static boolean equals(Object o1, Object o2)
  {
    return java.util.Objects.deepEquals(o1, o2);
  }

}
