/*
 * Runs licence checks on a background thread at fixed intervals. Each round sleeps until nextRun,
 * then, holding the DefaultLicenceManager's monitor, calls checkAndAdvance and stops once
 * endOfGracePeriod(true) returns true; otherwise nextRun moves on by one period. A missed schedule
 * is realigned to the next whole multiple of the period counted from the missed time, with seconds
 * truncated. Without a period the checker runs at most once at the given time. terminate ends the
 * loop, and a ThreadDeath replaces the thread with a new one on the same schedule.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenceChecker extends Thread
{
    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in LicenceChecker-Thread.";

    /** logger for this class */
    protected final Logger logger;

    /**
     * Null makes this a one-shot checker.
     */
    protected final Duration period;
    protected LocalDateTime nextRun;
    /**
     * Set by terminate, by the end of the grace period, or at construction for a one-shot checker;
     * ends the run loop.
     */
    private boolean terminated;

    protected final DefaultLicenceManager licenceMgr;

    protected LicenceChecker(final DefaultLicenceManager licMgr, LocalDateTime previousCheck, Duration period)
    {
        super("[AF] LicenceChecker");
        ArgChecks.notNull(licMgr, "licMgr");

        this.logger = licMgr.getClassSpecificJulLogger(getClass());
        this.period = period;
        this.licenceMgr = licMgr;
        this.terminated = (period == null);

        if (period == null)
        {
            this.nextRun = previousCheck;
        }
        else
        {
            ArgChecks.positive(period.get(ChronoUnit.SECONDS), "period");
            this.nextRun = previousCheck.plus(period);
            LocalDateTime now = LocalDateTime.now();
            // if the scheduled check has been missed (e.g. server was down), reschedule it
            if (now.isAfter(this.nextRun))
            {
                // restart activation check on next multiple of the given period of the previous scheduled check
                TemporalAmount elapsedPeriod = Duration.ofSeconds(Duration.between(this.nextRun,now).getSeconds() 
                        % period.get(ChronoUnit.SECONDS));
                // Example: period 3600 s, missed nextRun 10:00:00, now 12:30:20. The elapsed 9020
                // s mod 3600 is 1820 s, so nextRun = 13:30:20 minus 0:30:20 = 13:00:00; zeroing
                // seconds and nanos then puts the result on a whole minute.
                this.nextRun = now.plus(period).minus(elapsedPeriod).withSecond(0).withNano(0);                
            }
        }
    }

    protected LicenceChecker(final DefaultLicenceManager licenceMgr, LocalDateTime nextCheck)
    {
        // With a null period the other constructor adds nothing, so nextCheck becomes nextRun as
        // given.
        this(licenceMgr, nextCheck, null);
    }

    @Override
    public void run()
    {
        try
        {
            do
            {
                try
                {
                    LocalDateTime now = LocalDateTime.now();
                    // sleep until next run
                    Duration sleepTime = Duration.between(now,this.nextRun);
                    // A nextRun that is now or already past skips the sleep, and the check runs at
                    // once.
                    if (!sleepTime.isNegative() && !sleepTime.isZero())
                    {
                        Thread.sleep(sleepTime.toMillis());
                    }

                    // Holds the manager's monitor so the check and the grace-period test run as
                    // one step with respect to other code synchronizing on the manager.
                    synchronized (licenceMgr)
                    {
                        licenceMgr.checkAndAdvance();

                        if (licenceMgr.endOfGracePeriod(true))
                        {
                            this.terminated = true;
                        }
                    }

                    // try again at next multiple of given period
                    // in case of activation check after period of inactivity, this delays the new regular activations
                    if (!this.terminated)
                    {
                        // Advances from the scheduled time, not from now, so slow checks do not
                        // shift the schedule.
                        this.nextRun = this.nextRun.plus(period);
                        now = LocalDateTime.now();
                        if (now.isAfter(this.nextRun))
                        {
                            // restart activation check on next multiple of the given period of the previous scheduled check
                            TemporalAmount elapsedPeriod = Duration.ofSeconds(Duration.between(this.nextRun,now).getSeconds() 
                                    % period.get(ChronoUnit.SECONDS));
                            this.nextRun = now.plus(period).minus(elapsedPeriod).withSecond(0).withNano(0);                
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interrupt without termination is only logged; the loop repeats with
                    // nextRun unchanged, because the advance was skipped.
                    if (!this.terminated)
                    {
                        String msg = "Someone interrupted the licence checker! This is not allowed. Ignoring it.";
                        logger.log(Level.WARNING, msg, ie);
                    }
                }
                catch (RuntimeException re)
                {
                    String msg = "Caught runtime exception in the licence checker. Ignoring it.";
                    logger.log(Level.WARNING, msg, re);
                }
                catch (VirtualMachineError vme)
                {
                    // The error is logged and the loop goes on.
                    LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                }
            }
            while (!this.terminated && (this.nextRun != null));
        }
        catch (ThreadDeath td)
        {
            String msg = "Someone tried to stop the licence checker! This is not allowed. Spawning a new one!";
            logger.log(Level.SEVERE, msg, td);
            // Passing nextRun minus period lets the new constructor add the period back, so the
            // replacement keeps the same next run; the manager's licenceChecker field points to it
            // before it starts.
            LicenceChecker replace = new LicenceChecker(this.licenceMgr, (this.period == null) ? this.nextRun : this.nextRun.minus(period), this.period);
            replace.setName(getName());
            replace.setDaemon(isDaemon());
            this.licenceMgr.licenceChecker = replace;
            replace.start();
        }
    }

    /**
     * Sets the flag before interrupting, so the interrupt handler logs nothing and the loop exits;
     * a sleeping checker wakes at once.
     */
    void terminate()
    {
        this.terminated = true;
        interrupt();
    }
}
