package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceThreadHandling;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * A normal {@link InjectedADEPT2Service} that cannot be immediately used when being constructed (i.e., created with
 * {@code new} in Java code) but has to be initialised through {@link #initPlatform(Configuration, Registry)} first.
 */
@ConfigurationDescription
( properties = @Property
  ( name         = "CSVLogging",
    type         = Property.Type.BOOLEAN,
    defaultValue = "false",
    description  = "Specifies if the extensive CSV logging for debugging or performance tuning is to be used." +
                   " Since this has a serious performance impact, it should not be used in production environments."))
public class InitialisedInjectedService
extends InjectedADEPT2Service implements LogService, ServiceThreadHandling
{
  /** Message of the exception that is thrown by services that have not been initialised yet. */
  public static final String NOT_INITIALISED_EXCEPTION = "Injected service has not been initialised yet.";
 
  // Origin class handed to the delegate in initPlatform. It decides which class the logs of this
  // service are attributed to.
  protected final Class< ? > loggerClass;
 
  // Null until initPlatform has run. Being non-null is the only thing isInitialised checks, and
  // almost every delegating method below throws while it is null.
  protected AbstractADEPT2Service adept2Service;
 
  /**
   * Constructor.  {@link #getClassSpecificJulLogger(Class)} will use the type of the given service as origin.
   *
   * @param logger  Logger.
   */
  public InitialisedInjectedService( final Logger logger )
  {
    super( logger );
    // getClass() yields the runtime subclass, so logs are attributed to the concrete service
    // rather than to this class.
    loggerClass = getClass();
  }
  /**
   * Constructor.
   *
   * @param logger                   Logger.
   * @param startupRequiredServices  Services needed for startup.
   * @param runtimeRequiredServices  Services needed during run-time.
   * @param loggerClass              Class that is used as origin of this service's logs.
   */
  public InitialisedInjectedService( final Logger logger, final String[] startupRequiredServices,
                                     final String[] runtimeRequiredServices, final Class< ? > loggerClass )
  {
    super( logger, startupRequiredServices, runtimeRequiredServices );
    this.loggerClass = loggerClass;
  }
 
  /**
   * Initialises the platform of this service.
   *
   * @param conf      Associated {@link Configuration}.
   * @param registry  A {@link Registry} that is available for lookups.
   *
   * @see AbstractADEPT2Service#AbstractADEPT2Service(Configuration, Registry, Class)
   */
  public void initPlatform( final Configuration conf, final Registry registry )
  throws AbortServiceException
  {
    ArgChecks.notNull( conf, "conf" );
    ArgChecks.notNull( registry, "registry" );
 
    // Nothing here prevents a second call, which would replace the delegate. Being non-null
    // afterwards is what the lifecycle and logging methods rely on.
    adept2Service = new AbstractADEPT2Service( conf, registry, loggerClass );
  }
 
  @Override
  public void init( final URI[] localExportedUris, final URI[] globalExportedUris )
  throws AbortServiceException
  {
    // initPlatform must come first; otherwise this throws before the base class or the delegate is
    // touched.
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    // The base class records the URIs before the delegate is initialised; start uses the same
    // order.
    super.init( localExportedUris, globalExportedUris );
    adept2Service.init( localExportedUris, globalExportedUris );
  }
 
  @Override
  public void start()
  throws AbortServiceException
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    super.start();
    adept2Service.start();
  }
 
  @Override
  public void shutdown( final boolean emergency )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    // Shutdown runs in the reverse order of start. The delegate stops first, and only then does
    // the base class set ping() to -1 and release its latch.
    adept2Service.shutdown( emergency );
    super.shutdown( emergency );
  }
 
  // This only tells whether initPlatform ran, not whether init or start have been called.
  protected boolean isInitialised()
  {
    boolean ret;
 
    if( adept2Service != null )
    {
      ret = true;
    }
    else
    {
      ret = false;
    }
 
    return ret;
  }
 
  /**
   * Returns {@code true}, if the service has been properly initialised and is currently active.
   *
   * @return {@code true}, if the service has been properly initialised and is currently active.
   */
  public boolean isActive()
  {
    boolean ret;
 
    // Short-circuiting avoids dereferencing a null delegate. Unlike most methods here, this
    // returns false instead of throwing before initPlatform.
    if( ( isInitialised() ) && ( adept2Service.isActive() ) )
    {
      ret = true;
    }
    else
    {
      ret = false;
    }
 
    return ret;
  }
 
  /**
   * Prints a log message that indicates the beginning of a session.
   *
   * @param session  Session token.
   */
  public void sessionActive( final SessionToken session )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.sessionActive( session );
  }
 
  /**
   * Prints a log message that indicates the beginning of a session, together with additional context information.
   *
   * @param session        Session token.
   * @param templId        ID of the template related to this session.
   * @param baseTemplId    ID of the base template related to this session (may be {@code null}).
   * @param embdTemplId    ID of the embedded template related to this session (may be {@code null}).
   * @param instId         ID of the instance related to this session.
   */
  protected void sessionActive( final SessionToken session, final UUID templId, final UUID baseTemplId,
                                final UUID embdTemplId, final UUID instId )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.sessionActive( session, templId, baseTemplId, embdTemplId, instId );
  }


  /**
   * Prints a log message that indicates the beginning of a session, together with additional context information.
   *
   * @param session      Session token.
   * @param templId      ID of the template related to this session.
   * @param embdTemplId  ID of the embedded template related to this session (may be {@code null}).
   * @param ebpIr        EBP instance reference related to this session (may be {@code null}).
   */
  protected void sessionActive( final SessionToken session, final UUID templId,
                                final UUID embdTemplId, final EBPInstanceReference ebpIr )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.sessionActive( session, templId, embdTemplId, ebpIr );
  }
 
  /**
   * Variant of {@link #sessionActive(SessionToken, UUID, UUID, UUID, UUID)} where the user can specify an additional
   * number of stack elements to be removed from the method name.
   *
   * @param session        Session token.
   * @param templId        ID of the template related to this session.
   * @param baseTemplId    ID of the base template related to this session (may be {@code null}).
   * @param embdTemplId    ID of the embedded template related to this session (may be {@code null}).
   * @param instId         ID of the instance related to this session.
   * @param ebpIr          EBP instance reference related to this session (may be {@code null}).
   * @param addStackElems  Number of additional stack elements to be removed from the method name (>= 0).
   */
  protected void _sessionActive( final SessionToken session, final UUID templId, final UUID baseTemplId,
                                 final UUID embdTemplId, final UUID instId, final EBPInstanceReference ebpIr,
                                 final int addStackElems )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    // The delegate strips stack frames to find the calling method's name, so each wrapping level
    // raises the count. A caller passing 0 makes the delegate strip 2 frames.
    adept2Service._sessionActive( session, templId, baseTemplId, embdTemplId, instId, ebpIr, addStackElems + 2 );
  }
 
  /**
   * Prints a log message that indicates the end of a session.
   *
   * @param session  Session token.
   */
  public void sessionFinished( final SessionToken session )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.sessionFinished( session );
  }
 
  /**
   * Variant of {@link #sessionFinished(SessionToken)} where the user can specify an additional number of stack elements
   * to be removed from the method name.
   *
   * @param session        Session token.
   * @param addStackElems  Number of additional stack elements to be removed from the method name (>= 0).
   */
  protected void _sessionFinished( final SessionToken session, final int addStackElems )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    // Same offset of 2 as in _sessionActive, for the same reason.
    adept2Service._sessionFinished( session, addStackElems + 2 );
  }
 
  @Override
  public Logger getLogger()
  {
    Logger ret;
 
    // Falls back to the constructor's logger, so logging is possible before initPlatform instead
    // of throwing.
    if( isInitialised() )
    {
      ret = adept2Service.getLogger();
    }
    else
    {
      ret = super.getLogger();
    }
 
    return ret;
  }
 
  @Override
  public SerialisablePair< String, String > getRelease()
  {
    SerialisablePair< String, String > ret;
 
    // Before initPlatform this yields the base class's ("<unknown>", "<unknown>") pair rather than
    // throwing.
    if( isInitialised() )
    {
      ret = adept2Service.getRelease();
    }
    else
    {
      ret = super.getRelease();
    }
 
    return ret;
  }
 
  // Unlike getLogger, this has no fallback and throws before initPlatform.
  @Override
  public Logger getClassSpecificJulLogger( final Class< ? > cls )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    return adept2Service.getClassSpecificJulLogger( cls );
  }
 
  @Override
  public boolean csvLoggingEnabled()
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    return adept2Service.csvLoggingEnabled();
  }
 
  // Adds 1 for this frame, so the logged method name is the caller's. For example, removeElems 0
  // makes the delegate strip 1 frame.
  protected void logMethodEntry( final String contextString, final SessionToken session, final String msg,
                                 final UUID templId, final UUID baseTemplId, final UUID embdTemplId,
                                 final UUID instId, EBPInstanceReference ebpIr, final int removeElems )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.logMethodEntry( contextString, session, msg, templId, baseTemplId, embdTemplId, instId, ebpIr,
                                  removeElems + 1 );
  }
 
  @Override
  public void logMethodEntry( final String contextString, final SessionToken session, final String msg )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.logMethodEntry( contextString, session, msg );
  }
 
  @Override
  public void logMethodEntry( final String contextString, final SessionToken session, final String msg,
                              final UUID templId, final UUID baseTemplId, final UUID embdTemplId, final UUID instId,
                              EBPInstanceReference ebpIr )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.logMethodEntry( contextString, session, msg, templId, baseTemplId, embdTemplId, instId, ebpIr );
  }
 
  @Override
  public void changeLogContext( final String contextString )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.changeLogContext( contextString );
  }
 
  @Override
  public void changeLogContext( final EBPInstanceReference ebpIr )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.changeLogContext( ebpIr );
  }
 
  @Override
  public void changeLogContext( final String contextString, final SessionToken session, final UUID templId,
                                final UUID baseTemplId, final UUID embdTemplId, final UUID instId, final EBPInstanceReference ebpIR )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.changeLogContext( contextString, session, templId, baseTemplId, embdTemplId, instId, ebpIR );
  }
 
  @Override
  public void revertLogContextChanges()
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.revertLogContextChanges();
  }
 
  @Override
  public void logMethodExit( final String msg )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.logMethodExit( msg );
  }
 
  protected void logMethodExit( final String msg, final int removeElems )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    // Same single-frame offset as the protected logMethodEntry.
    adept2Service.logMethodExit( msg, removeElems + 1 );
  }
 
  @Override
  public boolean privilegeThread()
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    return adept2Service.privilegeThread();
  }
 
  @Override
  public void unprivilegeThread()
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.unprivilegeThread();
  }
 
  @Override
  public void signalStart()
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.signalStart();
  }
 
  @Override
  public void signalShutdown( final boolean emergency )
  {
    if( ! isInitialised() )
    {
      throw new InvalidServiceStateException( NOT_INITIALISED_EXCEPTION );
    }
 
    adept2Service.signalShutdown( emergency );
  }
}
