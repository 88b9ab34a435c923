/*
 * Holds the basic lifecycle state of a service: its logger, copies of its required-service name
 * arrays, its exported URIs and a status value that ping reports. Construction fills in defaults,
 * init records the URIs, and start, signalShutdown and shutdown move the status. The status goes
 * from 0 to the start time in milliseconds, then to -1 on shutdown. A one-shot latch is released
 * by start, signalStart or shutdown, whichever runs first.
 */
package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * A basic implementation for an {@link ADEPT2Service} that is injected into the ADEPT2 platform.
 */
public class InjectedADEPT2Service implements ADEPT2Service
{
  /**
   * Shared by every instance built without requirement arrays; it has no elements, so sharing it
   * exposes nothing to change.
   */
  protected static final String[] EMPTY_STRING_ARRAY = new String[ 0 ];
 
  protected final Logger logger;
 
  protected final String[] startupRequiredServices;
 
  protected final String[] runtimeRequiredServices;
 
  private URI[] localServiceUris;
 
  private URI[] serviceURIs;
 
  private final CountDownLatch started;
 
  /**
   * Volatile so that ping on another thread sees the latest status written by start or shutdown.
   */
  private volatile long status;
 
  /** Constructor with no arguments. */
  protected InjectedADEPT2Service()
  {
    this( null, null, null );
  }
 
  /**
   * Constructor with custom logger.
   *
   * @param logger  Logger.
   */
  protected InjectedADEPT2Service( final Logger logger )
  {
    this( logger, null, null );
  }
 
  /**
   * Constructor with custom logger and optional service requirements.
   *
   * @param logger                   Logger.
   * @param startupRequiredServices  Services needed for startup.
   * @param runtimeRequiredServices  Services needed during run-time.
   */
  protected InjectedADEPT2Service( final Logger logger, final String[] startupRequiredServices,
                                   final String[] runtimeRequiredServices )
  {
    // A null logger falls back to one obtained for the runtime subclass, not for this base class.
    if( null == logger )
    {
      this.logger = LoggerTools.getLogger( getClass() );
    }
    else
    {
      this.logger = logger;
    }
 
    if( null == startupRequiredServices )
    {
      this.startupRequiredServices = EMPTY_STRING_ARRAY;
    }
    else
    {
      // Cloned here and again in the getters, so neither the caller's array nor a returned array
      // can alter this service's list.
      this.startupRequiredServices = startupRequiredServices.clone();
    }
 
    if( null == runtimeRequiredServices )
    {
      this.runtimeRequiredServices = EMPTY_STRING_ARRAY;
    }
    else
    {
      this.runtimeRequiredServices = runtimeRequiredServices.clone();
    }
 
    started = new CountDownLatch( 1 );
    status  = 0;
  }
 
  public Logger getLogger()
  {
    return logger;
  }
 
  @Override
  public long ping()
  {
    return status;
  }
 
  @Override
  public SerialisablePair< String, String > getRelease()
  {
    return new SerialisablePair< String, String >( "<unknown>", "<unknown>" );
  }
 
  @Override
  public SerialisableTriple< String, String, String > getServiceInstanceName()
  {
    return new SerialisableTriple< String, String, String >( null, "<unknown>", "<unknown>" );
  }
 
  @Override
  public String[] getStartupRequiredServices()
  {
    return startupRequiredServices.clone();
  }
 
  @Override
  public String[] getRuntimeRequiredServices()
  {
    return runtimeRequiredServices.clone();
  }
 
  @Override
  public URI[] getLocalUris()
  {
    // The URI fields stay null until init runs, so calling this or getURIs earlier throws
    // NullPointerException.
    return localServiceUris.clone();
  }
 
  @Override
  public URI[] getURIs()
  {
    return serviceURIs.clone();
  }
 
  @Override
  public void init( final URI[] localExportedUris, final URI[] globalExportedUris )
  throws AbortServiceException
  {
    ArgChecks.notNull( localExportedUris, "localExportedUris" );
 
    localServiceUris = localExportedUris.clone();
 
    // Both null and an empty global array fall back to the local URIs. For example, local {a} with
    // global {} gives getURIs() == {a}.
    if( ( null == globalExportedUris ) || ( 1 > globalExportedUris.length ) )
    {
      serviceURIs = localExportedUris.clone();
    }
    else
    {
      serviceURIs = globalExportedUris.clone();
    }
  }
 
  @Override
  public void start()
  throws AbortServiceException
  {
    status = System.currentTimeMillis();
    // Counting down a latch that is already at zero has no effect, so a later signalStart or
    // shutdown call is harmless.
    started.countDown();
  }
 
  public void signalStart()
  {
    started.countDown();
  }

  public void signalShutdown( final boolean emergency )
  {
    // Only marks the status as stopped; unlike shutdown, it leaves the latch unchanged.
    status = -1;
  }

  @Override
  public void preShutdown( final boolean emergency )
  {
    // Nothing to do by default.
  }
 
  @Override
  public void shutdown( final boolean emergency )
  {
    status = -1;
    started.countDown();
  }
}
