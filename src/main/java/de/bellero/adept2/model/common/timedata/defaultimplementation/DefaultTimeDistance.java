/*
 * Represents a time distance as one millisecond count. The public constructors fold months, days,
 * hours, minutes, seconds and milliseconds into that count, using 30-day months. The getters split
 * the count back into calendar-like parts. Positive and negative infinity are stored as
 * Long.MAX_VALUE and -Long.MAX_VALUE; every getter, the comparison and the addition check for them
 * before doing arithmetic. Negation builds a paired instance that links back to this one, so
 * neg().neg() returns the same object.
 */
package de.bellero.adept2.model.common.timedata.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;

/**
 * Default implementation which represents a time distance as long value.
 */
public class DefaultTimeDistance implements TimeDistance, Comparable<TimeDistance> {

  /**
   * Total length in milliseconds; Long.MAX_VALUE and -Long.MAX_VALUE are the infinity markers
   * tested by isInfinity.
   */
  private long miliseconds;

  /**
   * Filled on the first neg() call and shared both ways between the two instances.
   */
  private DefaultTimeDistance negative = null;

  /**
   * Zero means not yet computed, so a value whose hash really is zero is recomputed on every call.
   */
  private int cachedHashCode = 0;

  // by design on purpose Long.MIN_VALUE is is not negatable
  public static final TimeDistance NEGATIVE_INFINITE_TIME_DISTANCE = new DefaultTimeDistance(-Long.MAX_VALUE, -Long.MAX_VALUE, -Long.MAX_VALUE, -Long.MAX_VALUE, -Long.MAX_VALUE);
  public static final TimeDistance POSITIVE_INFINITE_TIME_DISTANCE = new DefaultTimeDistance(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
  public static final TimeDistance ONE_TIME_DISTANCE = new DefaultTimeDistance(1, 0, 0, 0, 0);
  public static final TimeDistance ZERO_TIME_DISTANCE = new DefaultTimeDistance(0, 0, 0, 0, 0);
  /**
   * The six-argument constructor takes milliseconds first, so this is 1 ms, while
   * ONE_TIME_DISTANCE is one second (1000 ms).
   */
  public static TimeDistance EPSILON_TIME_DISTANCE = new DefaultTimeDistance(1, 0, 0, 0, 0, 0);

  public DefaultTimeDistance(long seconds, long minutes, long hours, long days, long months) {
    this(0, seconds, minutes, hours, days, months);
  }

  /**
   * A Long.MIN_VALUE component counts as 0. For example, months=1 and days=2 give
   * ((1*30+2)*24*60*60)*1000 = 2,764,800,000 ms.
   */
  public DefaultTimeDistance(long miliseconds, long seconds, long minutes, long hours, long days, long months) {
    // At least one component must be given, that is, not Long.MIN_VALUE.
    assert miliseconds != Long.MIN_VALUE || seconds != Long.MIN_VALUE || minutes != Long.MIN_VALUE || hours != Long.MIN_VALUE || days != Long.MIN_VALUE || months != Long.MIN_VALUE;

    long value;
    // A positive-infinity component is checked first, so it wins over any negative-infinity
    // component.
    if (miliseconds == Long.MAX_VALUE || seconds == Long.MAX_VALUE || minutes == Long.MAX_VALUE || hours == Long.MAX_VALUE || days == Long.MAX_VALUE || months == Long.MAX_VALUE) {
      value = Long.MAX_VALUE;
    } else if (miliseconds == -Long.MAX_VALUE || seconds == -Long.MAX_VALUE || minutes == -Long.MAX_VALUE || hours == -Long.MAX_VALUE || days == -Long.MAX_VALUE || months == -Long.MAX_VALUE) {
      value = -Long.MAX_VALUE;
    } else {
      value = months != Long.MIN_VALUE ? months : 0;
      value *= 30;
      value += days != Long.MIN_VALUE ? days : 0;
      value *= 24;
      value += hours != Long.MIN_VALUE ? hours : 0;
      value *= 60;
      value += minutes != Long.MIN_VALUE ? minutes : 0;
      value *= 60;
      value += seconds != Long.MIN_VALUE ? seconds : 0;
      value *= 1000;
      value += miliseconds != Long.MIN_VALUE ? miliseconds : 0;
    }
    this.miliseconds = value;
  }

  /**
   * Stores an already computed millisecond count unchanged; used by neg and internalAdd.
   */
  private DefaultTimeDistance(long miliseconds) {
    this.miliseconds = miliseconds;
  }

  /**
   * Milliseconds are not taken from the time point, because the five-argument constructor sets
   * them to 0.
   */
  public DefaultTimeDistance(TimePoint timePoint) {
    this(timePoint.getSeconds(), timePoint.getMinutes(), timePoint.getHours(), timePoint.getDays(), timePoint.getMonths());
  }

  @Override
  public long getSeconds() {
    if (isInfinity()) {
      return miliseconds;
    } else {
      // Java's remainder keeps the sign, so -1500 ms yields -1 seconds and -500 milliseconds.
      return (miliseconds / 1000) % 60;
    }
  }

  @Override
  public long getMilliseconds() {
    if (isInfinity()) {
      return miliseconds;
    } else {
      return miliseconds % 1000;
    }
  }

  @Override
  public long getMinutes() {
    if (isInfinity()) {
      return miliseconds;
    } else {
      return ((miliseconds / 1000) / 60) % 60;
    }
  }

  @Override
  public long getHours() {
    if (isInfinity()) {
      return miliseconds;
    } else {
      return (((miliseconds / 1000) / 60) / 60) % 24;
    }
  }

  @Override
  public long getDays() {
    if (isInfinity()) {
      return miliseconds;
    } else {
      // Days are not reduced modulo any month length, so a distance built from 1 month reports 30
      // days.
      return (((miliseconds / 1000) / 60) / 60) / 24;
    }
  }

  @Override
  public long getMonths() {
    if (isInfinity()) {
      return miliseconds;
    }
    // Months were folded into days by the constructor, so a finite distance always reports 0 here.
    return 0;
  }

  @Override
  public String toString() {
    // Once a larger unit is printed, the smaller units down to seconds are printed even when zero.
    // Milliseconds appear only when nonzero: 90,061,000 ms prints "1d1h1m1s", 500 ms prints
    // "500ms", and 0 prints "0s".
    if (miliseconds == Long.MAX_VALUE)
      return "infty";
    else if (miliseconds == -Long.MAX_VALUE)
      return "-infty";
    else {
      StringBuilder s = new StringBuilder();
      boolean notZero = false;
      if (getMonths() != 0) {
        s.append(getMonths());
        s.append("M");
        notZero = true;
      }
      if (getDays() != 0 || notZero) {
        s.append(getDays());
        s.append("d");
        notZero = true;
      }
      if (getHours() != 0 || notZero) {
        s.append(getHours());
        s.append("h");
        notZero = true;
      }
      if (getMinutes() != 0 || notZero) {
        s.append(getMinutes());
        s.append("m");
        notZero = true;
      }

      if (getSeconds() != 0 || notZero) {
        s.append(getSeconds());
        s.append("s");
        notZero = true;
      }
      if (getMilliseconds() != 0) {
        s.append(getMilliseconds());
        s.append("ms");
        notZero = true;
      }

      if (!notZero) {
        s.append("0s");
      }

      return s.toString();

    }
  }

  @Override
  public TimeDistance neg() {
    // Linking the new instance back means negating twice returns this object without allocating
    // again.
    if (negative == null) {
      negative = new DefaultTimeDistance(-miliseconds);
      negative.negative = this;
    }
    return this.negative;
  }

  @Override
  public int hashCode() {
    if (cachedHashCode == 0) {
      final int prime = 31;
      cachedHashCode = 1;
      cachedHashCode = prime * cachedHashCode + (int) (miliseconds ^ (miliseconds >>> 32));
    }

    return cachedHashCode;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == this) {
      return true;
    }

    // Any TimeDistance is compared by compareTo, so equality depends on value only. Other objects
    // fall back to identity.
    if (obj instanceof TimeDistance) {
      TimeDistance other = (TimeDistance) obj;
      if (this.compareTo(other) == 0)
        return true;
      else
        return false;
    }

    return super.equals(obj);
  }

  @Override
  public int compareTo(TimeDistance o) {
    TimeDistance other = o;
    // An infinity equals only the infinity of the same sign and is above or below every other
    // value, whichever matches its sign.
    if (this.isInfinity()) {
      int thisSign = this.sign();
      if (other.isInfinity() && thisSign == other.sign()) {
        return 0;
      } else {
        return thisSign > 0 ? 1 : -1;
      }
    } else if (other.isInfinity()) {
      return other.sign() > 0 ? -1 : 1;
    }

    // Both values are finite here; their difference is reduced to -1, 0 or 1.
    long diff = this.toMilliseconds() - other.toMilliseconds();
    int sgn = diff > 0 ? 1 : diff < 0 ? -1 : 0;
    return sgn;
  }

  @Override
  public boolean isInfinity() {
    if (miliseconds == Long.MAX_VALUE)
      return true;
    else if (miliseconds == -Long.MAX_VALUE)
      return true;
    else
      return false;
  }

  @Override
  public int sign() {
    if (this.isInfinity()) {
      return miliseconds > 0 ? 1 : -1;
    }
    long milis = this.toMilliseconds();
    return milis > 0 ? 1 : milis < 0 ? -1 : 0;
  }

  @Override
  public long toMilliseconds() {
    if (this.isInfinity()) {
      // Infinities report the marker value itself rather than a scaled one.
      return miliseconds > 0 ? Long.MAX_VALUE : -Long.MAX_VALUE;
    } else
      return miliseconds;
  }

  @Override
  public long toSeconds() {
    if (this.isInfinity()) {
      return miliseconds > 0 ? Long.MAX_VALUE : -Long.MAX_VALUE;
    } else
      return miliseconds / 1000;
  }

  @Override
  public TimeDistance add(TimeDistance timeDistance) {
    TimeDistance sum = internalAdd(timeDistance);
    return sum;
  }

  protected TimeDistance internalAdd(TimeDistance summand) {
    // Adding opposite infinities has no value and is rejected. Same-sign infinities return this
    // instance.
    if (this.isInfinity() && summand.isInfinity()) {
      if (this.sign() != summand.sign()) {
        throw new IllegalArgumentException("infinity + (- infinity)");
      }
    }
    if (this.isInfinity()) {
      return this;
    } else if (summand.isInfinity()) {
      return summand;
    }

    // Finite operands add directly on the raw millisecond counts.
    long milliseconds = miliseconds + summand.toMilliseconds();
    return new DefaultTimeDistance(milliseconds);
  }

  @Override
  public TimeDistance sub(TimeDistance timeDistance) {
    // Subtraction is addition of the negated operand, so it follows the same infinity rules as
    // add.
    return this.add(timeDistance.neg());
  }
}
