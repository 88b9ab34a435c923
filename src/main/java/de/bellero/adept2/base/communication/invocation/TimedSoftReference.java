/*
 * A soft reference that also expires by time.
 */
package de.bellero.adept2.base.communication.invocation;

import java.lang.ref.SoftReference;

/**
 * A soft reference that is valid only for a limited time: after its lifetime it returns
 * <code>null</code> like a cleared reference.
 *
 * @param <T> type of the referent
 */
public class TimedSoftReference<T> extends SoftReference<T>
{
   /**
    * Point in time (see {@link System#nanoTime()}) after which the reference is invalid.
    */
   private final long validUntil;

   /**
    * @param referent the referenced object
    * @param lifetime the lifetime in milliseconds
    */
   public TimedSoftReference(T referent, long lifetime)
   {
      super(referent);
      // The lifetime is in milliseconds and becomes a deadline in nanoseconds: 500 ms gives
      // nanoTime() + 500,000,000.
      this.validUntil = System.nanoTime() + lifetime * 1_000_000L;
   }

   @Override
   public T get()
   {
      // The difference is compared with 0 rather than comparing the two values directly, so a wrap
      // of nanoTime still works. Clearing makes every later get return null. The garbage collector
      // may clear the reference sooner.
      if (System.nanoTime() - this.validUntil > 0)
      {
         clear();
         return null;
      }
      return super.get();
   }
}
