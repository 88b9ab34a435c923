/*
 * Implements time-distance arithmetic and a settable time point in one mutable value that keeps
 * its six units separately rather than as one total. toSeconds and toMilliseconds fold the units
 * using 30-day months and count undefined units as zero. compareTo, equals and hashCode all rest
 * on those totals, so 60s equals 1m. Addition sums unit by unit, then carries and borrows between
 * seconds, minutes, hours and days, and a shared least-recently-used cache keeps recent sums.
 * Negation is cached and linked both ways, and every setter clears that link and the cached hash.
 */
package de.bellero.adept2.model.common.timedata.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;

import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * This class represents a time distance from milliseconds to months. The following relations hold: 1000 milliseconds
 * = 1 second, 60 seconds = 1 minute, 60 minutes = 1 hour, 24 hours = 1 day, 30 days = 1 month.
 *
 */
public class AdvancedTimeDistance implements TimeDistance, TimePoint, Comparable<TimeDistance> {

  /**
   * Unit fields. Any of them may hold UNDEFINED_TIME_DISTANCE (Long.MIN_VALUE), which arithmetic
   * treats as zero, and a months value of plus or minus Long.MAX_VALUE marks infinity.
   */
  private long miliseconds;
  private long seconds;
  private long minutes;
  private long hours;
  private long days;
  private long months;

  /**
   * Unordered pair used as the key of the sum cache: its hash is symmetric and equals accepts both
   * orders, so a+b and b+a hit the same entry. The parts are compared with their own equals, which
   * for AdvancedTimeDistance compares total value.
   */
  private class IdentityTuple<T1, T2> {

    private final T1 t1;
    private final T2 t2;
    private final int hashCode;

    public IdentityTuple(final T1 t1, final T2 t2) {
      this.t1 = t1;
      this.t2 = t2;
      // Multiplication is commutative, so swapping t1 and t2 gives the same hash, as the
      // swapped-order case in equals requires.
      this.hashCode = 31 * t1.hashCode() * t2.hashCode();
    }

    @Override
    public int hashCode() {
      return this.hashCode;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      // Equal tuples always have equal hashes, so a differing hash rejects the pair cheaply before
      // the part-wise comparison.
      if (o.hashCode() != hashCode()) {
        return false;
      }
      if (o instanceof IdentityTuple<?, ?>) {
        IdentityTuple<?, ?> other = (IdentityTuple<?, ?>) o;
        return (this.t1.equals(other.t1) && this.t2.equals(other.t2)) || this.t1.equals(other.t2) && this.t2.equals(other.t1);
      }
      return false;
    }

    @Override
    public String toString() {
      return new StringBuilder("<").append(this.t1).append(", ").append(this.t2).append(">").toString();
    }
  }

  /**
   * Cached result of neg(). This object and its negation point at each other until either one is
   * changed by a setter.
   */
  private AdvancedTimeDistance negative = null;

  /**
   * Zero means not yet computed, so a value whose hash really is zero, such as a zero distance, is
   * recomputed on every call.
   */
  private int cachedHashCode = 0;

  /**
   * Infinities use -Long.MAX_VALUE rather than Long.MIN_VALUE so they stay distinct from the
   * undefined marker. Their milliseconds are 0 because the five-argument constructor is used.
   */
  public static final TimeDistance NEGATIVE_INFINITE_TIME_DISTANCE = new AdvancedTimeDistance(NEGATIVE_INFINITY, NEGATIVE_INFINITY,
      NEGATIVE_INFINITY, NEGATIVE_INFINITY, NEGATIVE_INFINITY);

  public static final TimeDistance POSITIVE_INFINITE_TIME_DISTANCE = new AdvancedTimeDistance(POSITIVE_INFINITY, POSITIVE_INFINITY,
      POSITIVE_INFINITY, POSITIVE_INFINITY, POSITIVE_INFINITY);

  /**
   * One second, because the five-argument constructor takes seconds first.
   */
  public static final TimeDistance ONE_TIME_DISTANCE = new AdvancedTimeDistance(1, 0, 0, 0, 0);

  public static final TimeDistance ZERO_TIME_DISTANCE = new AdvancedTimeDistance(0, 0, 0, 0, 0);

  /**
   * One millisecond, the smallest step this type can express.
   */
  public static final TimeDistance EPSILON_TIME_DISTANCE = new AdvancedTimeDistance(1, 0, 0, 0, 0, 0);

  /**
   * Leaves milliseconds at 0, not undefined.
   */
  public AdvancedTimeDistance(final long seconds, final long minutes, final long hours, final long days, final long months) {
    this(0, seconds, minutes, hours, days, months);
  }

  public AdvancedTimeDistance(final long miliseconds, final long seconds, final long minutes, final long hours, final long days,
      final long months) {
    assert miliseconds != Long.MAX_VALUE || seconds != Long.MAX_VALUE || minutes != Long.MAX_VALUE
        || hours != Long.MAX_VALUE || days != Long.MAX_VALUE || months != Long.MAX_VALUE
        || (seconds == minutes && seconds == hours && seconds == days && seconds == months);
    assert miliseconds != -9223372036854775807L || seconds != -9223372036854775807L
        || minutes != -9223372036854775807L || hours != -9223372036854775807L || days != -9223372036854775807L
        || months != -9223372036854775807L
        || (seconds == minutes && seconds == hours && seconds == days && seconds == months);
    // When assertions are enabled, rejects a value whose six fields are all undefined.
    assert (miliseconds != UNDEFINED_TIME_DISTANCE || seconds != UNDEFINED_TIME_DISTANCE || minutes != UNDEFINED_TIME_DISTANCE
        || hours != UNDEFINED_TIME_DISTANCE || days != UNDEFINED_TIME_DISTANCE || months != UNDEFINED_TIME_DISTANCE);

    this.miliseconds = miliseconds;
    this.seconds = seconds;
    this.minutes = minutes;
    this.hours = hours;
    this.days = days;
    this.months = months;
  }

  /**
   * Copies the five TimePoint units; milliseconds become 0 because TimePoint has none.
   */
  public AdvancedTimeDistance(final TimePoint timePoint) {
    this(timePoint.getSeconds(), timePoint.getMinutes(), timePoint.getHours(), timePoint.getDays(), timePoint.getMonths());
  }

  @Override
  public long getSeconds() {
    return this.seconds;
  }

  @Override
  public long getMilliseconds() {
    return miliseconds;
  }

  @Override
  public void setSeconds(final long seconds) {
    this.seconds = seconds;
    // The cached negation and hash both depend on this field, so they are dropped; each setter
    // below does the same.
    resetCache();
  }

  /**
   * Unlinks both sides, so the old negation no longer points back here, then marks the hash as not
   * computed.
   */
  private void resetCache() {
    if (this.negative != null) {
      this.negative.negative = null;
      this.negative = null;
    }
    this.cachedHashCode = 0;
  }

  @Override
  public long getMinutes() {
    return this.minutes;
  }

  @Override
  public void setMinutes(final long minutes) {
    this.minutes = minutes;
    resetCache();
  }

  @Override
  public long getHours() {
    return this.hours;
  }

  @Override
  public void setHours(final long hours) {
    this.hours = hours;
    resetCache();
  }

  @Override
  public long getDays() {
    return this.days;
  }

  @Override
  public void setDays(final long days) {
    this.days = days;
    resetCache();
  }

  @Override
  public long getMonths() {
    return this.months;
  }

  @Override
  public void setMonths(final long months) {
    this.months = months;
    resetCache();
  }

  /**
   * Infinity prints as a word. Leading zero units are skipped, but once one unit has printed,
   * later units show even when zero. Seconds print whenever defined, and milliseconds only when
   * non-zero. Example: 0M 0d 2h 0m 0s gives "2h0m0s", and an all-zero value gives "0s".
   */
  @Override
  public String toString() {
    if (getMonths() == Long.MAX_VALUE) {
      return "infty";
    }
    if (getMonths() == -9223372036854775807L) {
      return "-infty";
    }
    final StringBuilder s = new StringBuilder();
    boolean notZero = false;
    if (getMonths() != TimePoint.UNDEFINED_TIME_POINT && getMonths() != 0) {
      s.append(getMonths());
      s.append("M");
      notZero = true;
    }
    if (getDays() != TimePoint.UNDEFINED_TIME_POINT && (getDays() != 0 || notZero)) {
      s.append(getDays());
      s.append("d");
      notZero = true;
    }
    if (getHours() != TimePoint.UNDEFINED_TIME_POINT && (getHours() != 0 || notZero)) {
      s.append(getHours());
      s.append("h");
      notZero = true;
    }
    if (getMinutes() != TimePoint.UNDEFINED_TIME_POINT && (getMinutes() != 0 || notZero)) {
      s.append(getMinutes());
      s.append("m");
      notZero = true;
    }
    if (getSeconds() != TimePoint.UNDEFINED_TIME_POINT) {
      s.append(getSeconds());
      s.append("s");
      notZero = true;
    }
    if (getMilliseconds() != TimePoint.UNDEFINED_TIME_POINT && getMilliseconds() != 0) {
      s.append(getMilliseconds());
      s.append("ms");
      notZero = true;
    }
    // Reached only when seconds are undefined and no other unit was printed.
    if (!notZero) {
      s.append("0s");
    }
    return s.toString();
  }

  /**
   * Negates each defined unit and keeps undefined ones. The result is cached and points back here,
   * so neg().neg() returns this same object until a setter runs on either of them.
   */
  @Override
  public TimeDistance neg() {
    if (this.negative == null) {
      this.negative = new AdvancedTimeDistance(this.miliseconds != UNDEFINED_TIME_DISTANCE ? -this.miliseconds : UNDEFINED_TIME_DISTANCE,
          this.seconds != UNDEFINED_TIME_DISTANCE ? -this.seconds : UNDEFINED_TIME_DISTANCE,
          this.minutes != UNDEFINED_TIME_DISTANCE ? -this.minutes : UNDEFINED_TIME_DISTANCE,
          this.hours != UNDEFINED_TIME_DISTANCE ? -this.hours : UNDEFINED_TIME_DISTANCE,
          this.days != UNDEFINED_TIME_DISTANCE ? -this.days : UNDEFINED_TIME_DISTANCE,
          this.months != UNDEFINED_TIME_DISTANCE ? -this.months : UNDEFINED_TIME_DISTANCE);
      this.negative.negative = this;
    }
    return this.negative;
  }

  @Override
  public int hashCode() {
    if (this.cachedHashCode == 0) {
      // Hash the value that equals compares: the sign for infinities, otherwise total milliseconds.
      // Undefined counts as 0 there, the same as a zero field, so the two hash alike.
      final long value = isInfinity() ? sign() : toMilliseconds();
      this.cachedHashCode = (int) (value ^ (value >>> 32));
    }
    return this.cachedHashCode;
  }

  /**
   * Any TimeDistance with the same total counts as equal, so 1m equals 60s and an undefined unit
   * equals a zero one. hashCode hashes that same total to stay consistent with this.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof TimeDistance) {
      final TimeDistance other = (TimeDistance) obj;
      if (compareTo(other) == 0) {
        return true;
      } else {
        return false;
      }
    }
    // For any other type this falls back to identity, which was already ruled out above, so the
    // result is false.
    return super.equals(obj);
  }

  /**
   * True when the two values match, or when one is zero and the other undefined.
   */
  private boolean compareValue(final long v1, final long v2) {
    if (v1 == v2) {
      return true;
    }
    if (v1 == 0 && v2 == TimePoint.UNDEFINED_TIME_POINT || v1 == TimePoint.UNDEFINED_TIME_POINT && v2 == 0) {
      return true;
    }
    return false;
  }

  /**
   * Infinities compare only by sign, so two positive infinities are equal and every finite value
   * lies between the two signs. Finite values compare by total milliseconds: 1m against 59s gives
   * 60000 - 59000 > 0, so the result is 1.
   */
  @Override
  public int compareTo(final TimeDistance o) {
    final TimeDistance v2 = o;

    if (isInfinity()) {
      int s1 = sign();
      if (v2.isInfinity() && s1 == v2.sign()) {
        return 0;
      }
      return s1 > 0 ? 1 : -1;
    }

    if (v2.isInfinity()) {
      return v2.sign() > 0 ? -1 : 1;
    }

    long diff = toMilliseconds() - v2.toMilliseconds();

    final int sgn = diff > 0 ? 1 : diff < 0 ? -1 : 0;
    return sgn;

  }

  /**
   * Only the months field decides; the other fields are ignored once months is plus or minus
   * Long.MAX_VALUE.
   */
  @Override
  public boolean isInfinity() {
    if (getMonths() == Long.MAX_VALUE) {
      return true;
    }
    if (getMonths() == -9223372036854775807L) {
      return true;
    }
    return false;
  }

  /**
   * An infinity takes its sign from months. Any other value takes it from the total, so a value of
   * 1m and -60s has sign 0.
   */
  @Override
  public int sign() {
    if (isInfinity()) {
      return getMonths() > 0 ? 1 : -1;

    }

    final long milis = toMilliseconds();
    return milis > 0 ? 1 : milis < 0 ? -1 : 0;

  }

  /**
   * Scales the seconds total by 1000 and adds the millisecond field, skipping it when undefined.
   * Example: 1m 2s 5ms gives 62 * 1000 + 5 = 62005.
   */
  @Override
  public long toMilliseconds() {
    long milis = toSeconds();
    milis *= 1000;
    if (this.miliseconds != UNDEFINED_TIME_DISTANCE) {
      milis += miliseconds;
    }
    return milis;
  }

  /**
   * Folds the units Horner-style as ((((months*30 + days)*24 + hours)*60 + minutes)*60 + seconds,
   * with each undefined unit adding nothing. Example: 1M 2d gives 32 * 24 * 3600 = 2764800.
   * Infinities return the matching infinity constant instead.
   */
  @Override
  public long toSeconds() {
    if (isInfinity()) {
      return getMonths() > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
    }

    long seconds = 0;
    if (getMonths() != UNDEFINED_TIME_DISTANCE) {
      seconds += getMonths();
    }
    seconds *= 30;
    if (getDays() != UNDEFINED_TIME_DISTANCE) {
      seconds += getDays();
    }
    seconds *= 24;
    if (getHours() != UNDEFINED_TIME_DISTANCE) {
      seconds += getHours();
    }
    seconds *= 60;
    if (getMinutes() != UNDEFINED_TIME_DISTANCE) {
      seconds += getMinutes();
    }
    seconds *= 60;
    if (getSeconds() != UNDEFINED_TIME_DISTANCE) {
      seconds += getSeconds();
    }
    return seconds;
  }

  /**
   * Shared by all instances. LRUMap drops the least recently used entry once 100000 sums are held.
   */
  private static final Map<IdentityTuple<TimeDistance, TimeDistance>, TimeDistance> cacheAddTimeDistance = new LRUMap(
      100000);

  /**
   * On a cache hit, returns a fresh copy of the stored sum. On a miss, computes the sum, stores a
   * copy and returns the computed object. Copying on both sides keeps a caller's setters from
   * changing what the cache holds.
   */
  @Override
  public TimeDistance add(final TimeDistance timeDistance) {
    IdentityTuple<TimeDistance, TimeDistance> cacheKey = new IdentityTuple<TimeDistance, TimeDistance>(this, timeDistance);
    TimeDistance sum = cacheAddTimeDistance.get(cacheKey);
    if (sum != null) {
      return copyOf(sum);
    }
    sum = internalAdd(timeDistance);
    cacheAddTimeDistance.put(cacheKey, copyOf(sum));
    return sum;
  }

  /**
   * Infinities are returned as they are. Any other value is rebuilt field by field, keeping
   * undefined markers.
   */
  private static TimeDistance copyOf(final TimeDistance t) {
    if (t.isInfinity()) {
      return t;
    }
    return new AdvancedTimeDistance(t.getMilliseconds(), t.getSeconds(), t.getMinutes(), t.getHours(), t.getDays(), t.getMonths());
  }

  /**
   * Throws on infinities of opposite sign and otherwise returns an infinite operand. For finite
   * values it sums unit by unit, taking the other side's unit when one is undefined, and then
   * normalises the result below.
   */
  protected TimeDistance internalAdd(final TimeDistance summand) {
    if (isInfinity() && summand.isInfinity() && sign() != summand.sign()) {
      throw new IllegalArgumentException("infinity + (- infinity)");
    }
    if (isInfinity()) {
      return this;
    }
    if (summand.isInfinity()) {
      return summand;
    }
    long months = 0;
    if (getMonths() == UNDEFINED_TIME_DISTANCE) {
      months = summand.getMonths();
    } else if (summand.getMonths() == UNDEFINED_TIME_DISTANCE) {
      months = getMonths();
    } else {
      months = getMonths() + summand.getMonths();
    }

    long days = 0;
    if (getDays() == UNDEFINED_TIME_DISTANCE) {
      days = summand.getDays();
    } else if (summand.getDays() == UNDEFINED_TIME_DISTANCE) {
      days = getDays();
    } else {
      days = getDays() + summand.getDays();
    }

    long hours = 0;
    if (getHours() == UNDEFINED_TIME_DISTANCE) {
      hours = summand.getHours();
    } else if (summand.getHours() == UNDEFINED_TIME_DISTANCE) {
      hours = getHours();
    } else {
      hours = getHours() + summand.getHours();
    }

    long minutes = 0;
    if (getMinutes() == UNDEFINED_TIME_DISTANCE) {
      minutes = summand.getMinutes();
    } else if (summand.getMinutes() == UNDEFINED_TIME_DISTANCE) {
      minutes = getMinutes();
    } else {
      minutes = getMinutes() + summand.getMinutes();
    }

    long seconds = 0;
    if (getSeconds() == UNDEFINED_TIME_DISTANCE) {
      seconds = summand.getSeconds();
    } else if (summand.getSeconds() == UNDEFINED_TIME_DISTANCE) {
      seconds = getSeconds();
    } else {
      seconds = getSeconds() + summand.getSeconds();
    }

    long miliseconds = 0;
    if (getMilliseconds() == UNDEFINED_TIME_DISTANCE) {
      miliseconds = summand.getMilliseconds();
    } else if (summand.getMilliseconds() == UNDEFINED_TIME_DISTANCE) {
      miliseconds = getMilliseconds();
    } else {
      miliseconds = getMilliseconds() + summand.getMilliseconds();
    }

    // Carries whole minutes out of seconds. Java division and remainder truncate toward zero, so
    // -90s becomes -1m and -30s, which keeps both units on the same sign.
    if (seconds != UNDEFINED_TIME_DISTANCE && Math.abs(seconds) >= 60) {
      if (minutes == UNDEFINED_TIME_DISTANCE) {
        minutes = seconds / 60;
      } else {
        minutes += seconds / 60;
      }
      seconds %= 60;
    }

    // When minutes stay undefined, this borrow and the carry into hours are skipped. The borrow
    // makes minutes and seconds share a sign: 1m + (-30s) gives minutes 1 and seconds -30, which
    // becomes 0m 30s.
    if (minutes != UNDEFINED_TIME_DISTANCE) {
      if ((sign(seconds) != 0 && sign(minutes) != 0) && (sign(seconds) != sign(minutes))) {

        if (minutes > 0) {
          minutes -= 1;
          seconds += 60;
        } else {
          minutes += 1;
          seconds -= 60;
        }
      }
      // Carries whole hours out of minutes, again truncating toward zero.
      if (Math.abs(minutes) >= 60) {
        if (hours == UNDEFINED_TIME_DISTANCE) {
          hours = minutes / 60;
        } else {
          hours += minutes / 60;
        }
        minutes %= 60;
      }
    }

    // Borrows between hours and minutes in the same way. Because that can flip the sign of
    // minutes, the minutes-and-seconds pair is checked again. Example: 1h + (-30m) gives 0h 30m.
    if (hours != UNDEFINED_TIME_DISTANCE) {
      if ((sign(minutes) != 0 && sign(hours) != 0) && (sign(minutes) != sign(hours))) {

        if (hours > 0) {
          hours -= 1;
          minutes += 60;
        } else {
          hours += 1;
          minutes -= 60;
        }
        if ((sign(seconds) != 0 && sign(minutes) != 0)) {
          if ((sign(seconds) != sign(minutes))) {

            if (minutes > 0) {
              minutes -= 1;
              seconds += 60;
            } else {
              minutes += 1;
              seconds -= 60;
            }
          }
        }
      }
      // Carries whole days out of hours; days are never carried into months.
      if (Math.abs(hours) >= 24) {
        if (days == UNDEFINED_TIME_DISTANCE) {
          days = hours / 24;
        } else {
          days += hours / 24;
        }
        hours %= 24;
      }
    }
    // Runs even when hours are undefined, because sign() of an undefined unit is 0 and nothing
    // then happens. Borrowing a day can flip hours, which cascades down to minutes and seconds as
    // above. Milliseconds take part in no carry or borrow.
    if ((sign(days) != 0 && sign(hours) != 0) && (sign(hours) != sign(days))) {

      if (days > 0) {
        days -= 1;
        hours += 24;
      } else {
        days += 1;
        hours -= 24;
      }
      if ((sign(minutes) != 0 && sign(hours) != 0)) {
        if ((sign(minutes) != sign(hours))) {
          if (hours > 0) {
            hours -= 1;
            minutes += 60;
          } else {
            hours += 1;
            minutes -= 60;
          }
          if ((sign(seconds) != 0 && sign(minutes) != 0)) {
            if ((sign(seconds) != sign(minutes))) {

              if (minutes > 0) {
                minutes -= 1;
                seconds += 60;
              } else {
                minutes += 1;
                seconds -= 60;
              }
            }
          }
        }
      }
    }

    return new AdvancedTimeDistance(miliseconds, seconds, minutes, hours, days, months);
  }

  /**
   * Adds the cached negation, so subtraction shares add's cache and its infinity rule: infinity
   * minus infinity throws.
   */
  @Override
  public TimeDistance sub(final TimeDistance timeDistance) {
    return add(timeDistance.neg());
  }

  /**
   * An undefined unit counts as sign 0, so a unit without a value never triggers a borrow.
   */
  private int sign(long value) {
    if (value == UNDEFINED_TIME_DISTANCE) {
      return 0;
    }
    return value == 0 ? 0 : value > 0 ? 1 : -1;
  }
}
