package de.bellero.adept2.core.registry;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ThreadTools;

import java.io.PrintStream;

/**
 * This application helpers class, if separately started by an application,
 * dumps still running threads on regular intervals and terminates the
 * system after a given number of seconds. When the application shuts down
 * properly, the {@link TerminationMonitor} thread will stop.
 */
public class TerminationMonitor extends Thread
{
  protected static final String MSG_DUMP         = "The application did not exit after %s seconds, dumping still active threads:";
  protected static final String MSG_TERMINATION  = "The application did not exit after %s seconds, explicitly terminating the application!";

  protected final long        dumpIntervalSeconds;
  protected final int         exitSeconds;
  protected final PrintStream output;

  /**
   * @param print                     Stream that is used for printing the
   *                                  individual thread dumps.
   * @param threadDumpIntervalSeconds Number of seconds between two thread dumps.
   *                                  If this is <= 0, no thread dumps will be done.
   * @param systemExitSeconds         Number of seconds after which the system
   *                                  is hard terminated (if reached which
   *                                  exactly point in time depends on the
   *                                  threadDumpIntervalSeconds parameter).
   *                                  If this is <= 0, no forced termination
   *                                  will ever be done.
   */
  public TerminationMonitor( final PrintStream print, final int threadDumpIntervalSeconds, final int systemExitSeconds )
  {
    super( "ApplicationShutdownMonitor" );
    // As a daemon, this monitor never keeps the JVM alive itself; when the application exits
    // normally, the thread simply ends.
    setDaemon( true );
    // Zero is allowed and disables the respective feature.
    ArgChecks.notNegative( threadDumpIntervalSeconds, "threadDumpIntervalSeconds" );
    ArgChecks.notNegative( systemExitSeconds, "systemExitSeconds" );
    output               = print;
    dumpIntervalSeconds  = threadDumpIntervalSeconds;
    exitSeconds          = systemExitSeconds;
  }

  @Override
  public void run()
  {
    // With both features disabled there is nothing to wait for.
    if( ( 0 >= dumpIntervalSeconds ) && ( 0 >= exitSeconds ) )
    {
      // nothing to do
      return;
    }

    final long start    = System.currentTimeMillis();
    // Example: exitSeconds 60 gives exitTime = start + 60000 ms.
    final long exitTime = start + ( exitSeconds * 1000 );
    int i = 0;

    // Interrupting this thread during a sleep ends monitoring without any output.
    try
    {
      // Without a configured exit, at most 100 dump rounds: an interval of 10 s stops after 1000 s
      // without terminating.
      for( ; ( 0 < exitSeconds ) || ( i < 100 ); ++i )
      {
        // Exits when the next dump would come after the exit time. Example: interval 30, exit 100
        // dumps at 30, 60 and 90 s, then sleeps 10 s and terminates.
        if( ( 0 < exitSeconds )
            && ( ( 0 >= dumpIntervalSeconds )
                 || ( exitTime < ( System.currentTimeMillis() + ( dumpIntervalSeconds * 1000 ) ) ) ) )
        {
          // the exit time has been reached within the next dumpInterval time frame
          final long remainingTime = exitTime - System.currentTimeMillis();
          if( 0 < remainingTime )
          {
            // Thread.sleep rejects negative values, and the exit time may already have passed.
            Thread.sleep( remainingTime );
          }

          output.println( String.format( MSG_TERMINATION, Integer.valueOf( exitSeconds ) ) );
          // A non-zero status marks a forced termination. If a security manager forbids it, the
          // SecurityException handler below reports that instead.
          System.exit( 1 );
        }

        Thread.sleep( dumpIntervalSeconds * 1000 );

        // The reported time is the nominal interval count, not the measured elapsed time.
        output.println( String.format( MSG_DUMP, Long.valueOf( ( i + 1 ) * dumpIntervalSeconds ) ) );
        ThreadTools.dumpAllThreads( output );
      }

      // Here i is 100, so with an interval of 10 s the message says 1000 seconds.
      output.println( String.format( "Giving up after %s seconds", Long.valueOf( i * dumpIntervalSeconds ) ) );
    }
    catch( final InterruptedException e )
    {
      // done after all
    }
    catch( final SecurityException se )
    {
      output.println( "Can't terminate the application: " + se.getMessage() );
    }
    catch( final Throwable t )
    {
      output.println( "Terminating: " + t.getMessage() );
      t.printStackTrace();
    }
  }
}
