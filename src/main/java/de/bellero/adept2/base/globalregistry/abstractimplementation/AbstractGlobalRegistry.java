/*
 * Holds the shared logic of a global registry that maps a service type and name to the global URIs
 * it is published under and the local URIs behind them, while every storage read and write is left
 * to abstract methods of subclasses. Publishing takes two steps: prepareServicePublishing builds
 * one global URI from this registry's simple instance name and stores it with the caller's local
 * URIs, and publishService later confirms it. Each lookup first rejects a request that names a
 * different, non-null cluster, and refuses work once the service is inactive. Invalidation is
 * handed to a two-thread executor whose ServiceInvalidator compares the live service with the
 * stored record and removes the record if they differ. A write lock guards the set of session IDs
 * under invalidation and the hand-over of the early-start records.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Both properties may be absent. A missing cluster name leaves clusterName null, so any request
 * that names a cluster fails the cluster check, while requests with a null cluster name always
 * pass it.
 */
@ConfigurationDescription(properties = {
		@Property( name = AbstractGlobalRegistry.CONF_SERVICE_EXPORT_SERVICES, description = "The (hierarchical) instance names of the communication services that should be used to globally export services.", defaultNull = true ),
		@Property( name = AbstractGlobalRegistry.CONF_CLUSTER_NAME, description = "The cluster name of this global registry. This identifies the system/cluster this registry is running in thus allowing to distinguish different systems/clusters without mixing different service instances of the same type between systems/clusters.", defaultNull = true ) } )
public abstract class AbstractGlobalRegistry extends AbstractAuthenticatedService implements GlobalRegistry {

	public static final String CONF_CLUSTER_NAME = "ClusterName";
	protected final String clusterName;

	public static final String CONF_SERVICE_EXPORT_SERVICES = "ServiceExportServices";
	// Names of the communication services that are handed to globalServiceExport.init during init;
	// nothing else in this class reads them.
	protected final Collection< String > serviceExportServices;
	// Built in the constructor but only initialised in init, once a session can be created; its
	// required services are merged into this registry's own lists.
	protected final DefaultGlobalServiceExport globalServiceExport;

	// Lazily filled caches of the merged required-service lists; they stay null until the first
	// call of the matching getter.
	protected String[] startupRequired;
	protected String[] runtimeRequired;
	// Host part of every global URI this registry creates, and the value parseGlobalUri compares
	// against to decide whether a global URI belongs to this registry.
	protected final String mySimpleName;

	// Non-null only when the registry runs as an early service; it collects records that must be
	// told once the global security manager appears, and is then set back to null.
	protected Set< PublishedServiceInformation > earlyInformation;
	// The write lock guards invalidatingSessions and the hand-over of earlyInformation;
	// revalidateService also holds it across a storage read and the doubtful check.
	protected final ReadWriteLock lock;
	// Session IDs whose invalidation is in progress; adding an ID that is already present marks an
	// invalidation loop.
	protected final Set< UUID > invalidatingSessions;
	// Runs ServiceInvalidator tasks, so invalidate returns without waiting for the service check.
	protected final ScheduledExecutorService executor;

	/**
	 * This service requires the local SecurityManagement as well as the
	 * GlobalCommunicationService and the GlobalSecurityManagement but does not
	 * provide any of them.
	 * 
	 * @param configuration
	 *            The configuration the service will use.
	 * @param registry
	 *            The registry containing the service instances used by this
	 *            service.
	 * @param startupRequiredServices
	 *            The service types this service requires to be started up.
	 * @param runtimeRequiredServices
	 *            The service types this service requires during runtime.
	 *            Runtime required services must include both -startup required
	 *            services by definition as well as -the global
	 *            communication service and -the global security manager.
	 * @throws ConfigurationException
	 *             If the configuration is illegal for this service.
	 */
	public AbstractGlobalRegistry( final Configuration configuration, final Registry registry, final String[] startupRequiredServices, final String[] runtimeRequiredServices ) throws ConfigurationException {
		// Passes the caller's required-service lists to the superclass; the getters below merge
		// them with the export's own lists.
		super( configuration, registry, startupRequiredServices, runtimeRequiredServices, GlobalRegistry.class );

		// A missing key gives a null cluster name, which the annotation's defaultNull allows.
		this.clusterName = configuration.getString( CONF_CLUSTER_NAME );
		this.serviceExportServices = ConfigurationTools.getList( configuration, CONF_SERVICE_EXPORT_SERVICES );
		// Receives this registry and the cluster name; nothing in it is started until init.
		this.globalServiceExport = new DefaultGlobalServiceExport( this, this.clusterName, registry );

		// Derived from the registry's full instance name; it must be set before any global URI is
		// created or parsed.
		this.mySimpleName = registry.getSimpleInstanceName( registry.getInstanceName() );
		if ( registry.isEarlyService() ) {
			this.earlyInformation = new HashSet< PublishedServiceInformation >();
		}
		else {
			this.earlyInformation = null;
		}

		this.lock = new ReentrantReadWriteLock();
		this.invalidatingSessions = new HashSet< UUID >();
		// Pool size 2 and the name are passed to ExecutorTools; the executor is only shut down in
		// shutdown.
		this.executor = ExecutorTools.createScheduledExecutor( 2, "GlobalRegistry-Invalidator", this.logger, true );
	}

	/**
	 * This service requires the local SecurityManagement as well as the
	 * GlobalCommunicationService and the GlobalSecurityManagement but does not
	 * provide any of them.
	 * 
	 * @param configuration
	 *            The configuration the service will use.
	 * @param registry
	 *            The registry containing the service instances used by this
	 *            service.
	 * @throws ConfigurationException
	 *             If the configuration is illegal for this service.
	 */
	public AbstractGlobalRegistry( final Configuration configuration, final Registry registry ) throws ConfigurationException {
		// Same set-up as the other constructor, except that the superclass decides the
		// required-service lists.
		super( configuration, registry, GlobalRegistry.class );

		this.clusterName = configuration.getString( CONF_CLUSTER_NAME );
		this.serviceExportServices = ConfigurationTools.getList( configuration, CONF_SERVICE_EXPORT_SERVICES );
		this.globalServiceExport = new DefaultGlobalServiceExport( this, this.clusterName, registry );

		this.mySimpleName = registry.getSimpleInstanceName( registry.getInstanceName() );
		if ( registry.isEarlyService() ) {
			this.earlyInformation = new HashSet< PublishedServiceInformation >();
		}
		else {
			this.earlyInformation = null;
		}

		this.lock = new ReentrantReadWriteLock();
		this.invalidatingSessions = new HashSet< UUID >();
		this.executor = ExecutorTools.createScheduledExecutor( 2, "GlobalRegistry-Invalidator", this.logger, true );
	}

	@Override
	public String[] getStartupRequiredServices() {
		// Built once as the union of the superclass list and the export's list. The HashSet drops
		// duplicates and leaves the order unspecified; e.g. {A, B} plus {B, C} gives three
		// entries.
		if ( this.startupRequired == null ) {
			Set< String > ret = new HashSet< String >();
			ret.addAll( Arrays.asList( super.getStartupRequiredServices() ) );
			ret.addAll( Arrays.asList( this.globalServiceExport.getStartupRequiredServices() ) );
			this.startupRequired = ret.toArray( new String[ ret.size() ] );
		}

		// Returns a copy, so callers cannot change the cached array.
		return this.startupRequired.clone();
	}

	@Override
	public String[] getRuntimeRequiredServices() {
		// Built the same way as the startup list: a deduplicated union, cached on first use.
		if ( this.runtimeRequired == null ) {
			Set< String > ret = new HashSet< String >();
			ret.addAll( Arrays.asList( super.getRuntimeRequiredServices() ) );
			ret.addAll( Arrays.asList( this.globalServiceExport.getRuntimeRequiredServices() ) );
			this.runtimeRequired = ret.toArray( new String[ ret.size() ] );
		}

		return this.runtimeRequired.clone();
	}

	@Override
	public void init( final URI[] localExportedUris, final URI[] globalExportedUris ) throws AbortServiceException {
		// Superclass initialisation runs before authentication and before the export is set up.
		super.init( localExportedUris, globalExportedUris );

		try {
			// Wrong credentials abort start-up before the export is initialised, so no service
			// gets exported through a registry that failed to authenticate.
			this.authenticateService();
		}
		catch ( final AuthenticationException ae ) {
			final String msg = String.format( "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'", Arrays.toString( this.getURIs() ) );
			throw new AbortServiceException( msg, ae );
		}

		// The export gets its own new session and the configured communication service names.
		this.globalServiceExport.init( this.createSession(), this.serviceExportServices );
	}

	@Override
	public void shutdown( final boolean emergency ) {
		// Waits for running sessions before any teardown; the emergency flag is passed through to
		// that wait.
		super.awaitActiveSessions( emergency );

		if ( emergency ) {
			// An emergency stop interrupts running invalidators and drops queued ones, while a
			// normal stop lets queued tasks finish.
			this.executor.shutdownNow();
		}
		else {
			this.executor.shutdown();
		}
		// The export and the superclass are shut down before the wait for executor termination,
		// which comes last.
		this.globalServiceExport.shutdown( emergency );
		super.shutdown( emergency );
		ExecutorTools.awaitTermination( this.executor );
	}

	@Override
	public void globalSecurityManagerAvailable() throws AbortServiceException {
		super.globalSecurityManagerAvailable();

		this.lock.writeLock().lock();
		try {
			// Takes effect once: the first call notifies every early record and clears the field,
			// so later calls find null and do nothing. The write lock keeps the set from being
			// read or replaced during the hand-over.
			if ( this.earlyInformation != null ) {
				for ( PublishedServiceInformation psi : this.earlyInformation ) {
					psi.securityManagerChanged();
				}
				this.earlyInformation = null;
			}
		}
		finally {
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public List< URI > getGlobalServiceUris( final String reqClustName, final String serviceType, final String serviceName ) throws ServiceNotKnownException {
		// Checks run in this order: blank arguments, cluster mismatch, inactive registry, then the
		// storage lookup. For example, request cluster "A" at a registry configured with "B"
		// throws WrongClusterException before the active state is looked at.
		ArgChecks.notBlank( serviceType, "serviceType" );
		ArgChecks.notBlank( serviceName, "serviceName" );

		if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
			throw new WrongClusterException( reqClustName, serviceType, serviceName, this.clusterName );
		}

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		// Storage signals an unknown service with null, which becomes ServiceNotKnownException
		// here.
		List< URI > ret = this.getGlobalUrisFromStorage( serviceType, serviceName );
		if ( ret == null ) {
			throw new ServiceNotKnownException( serviceType, serviceName );
		}
		return ret;
	}

	@Override
	public List< URI > getLocalServiceUris( final String reqClustName, final String serviceType, final String serviceName ) throws ServiceNotKnownException {
		// Same checks as getGlobalServiceUris, but reads the local URIs stored for the service.
		ArgChecks.notBlank( serviceType, "serviceType" );
		ArgChecks.notBlank( serviceName, "serviceName" );

		if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
			throw new WrongClusterException( reqClustName, serviceType, serviceName, this.clusterName );
		}

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		List< URI > ret = this.getLocalUrisFromStorage( serviceType, serviceName );
		if ( ret == null ) {
			throw new ServiceNotKnownException( serviceType, serviceName );
		}
		return ret;
	}

	@Override
	public List< URI > getGlobalServiceUris( final String reqClustName, final URI entityUri ) {
		throw new RuntimeException( "Not yet implemented." );
	}

	@Override
	public List< URI > getLocalServiceUris( final String reqClustName, final URI entityUri ) throws ServiceNotKnownException {
		// Unlike the type-and-name variant, a null result from storage is returned as it is; the
		// storage method itself may throw ServiceNotKnownException.
		List< URI > ret = null;

		if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
			String msg = "The entity with URI is requested with cluster '%s' but from global registry in cluster '%s'.";
			msg = String.format( msg, reqClustName, this.clusterName );
			throw new WrongClusterException( reqClustName, entityUri, this.clusterName, msg );
		}

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		ret = this.getLocalUrisFromStorage( entityUri );
		return ret;
	}

	@Override
	public Map< String, Map< String, Pair< List< URI >, List< URI > > > > getAllServices() {
		// Only the active state is checked. The result is keyed by service type, then by service
		// name, and each entry is a pair of URI lists.
		if ( !this.isActive() ) {
			final String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		return this.getAllServicesFromStorage();
	}

	@Override
	public Map< String, Pair< List< URI >, List< URI > > > getAllServices( final String serviceType ) {
		ArgChecks.notBlank( serviceType, "serviceType" );

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		return this.getAllServicesFromStorage( serviceType );
	}

	@Override
	public List< URI > getLocalServiceUris( final String reqClustName, final URI[] globalServiceUris ) throws ServiceNotKnownException {
		// Every given global URI must parse, against this registry's host, to the same type and
		// name, and only the first one is looked up. For example, [u1, u2] both naming
		// /webserver/wserv1 returns that service's local URIs, while u2 naming another service or
		// another host throws ServiceNotKnownException. An empty array returns null.
		List< URI > ret = null;
		Pair< String, String > prevPair = null;

		if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
			throw new WrongClusterException( reqClustName, globalServiceUris, this.clusterName );
		}

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		for ( URI uri : globalServiceUris ) {
			Pair< String, String > parsedUri = this.parseGlobalUri( uri );
			if ( prevPair == null && parsedUri != null ) {
				// The recursive call repeats the cluster and active checks and throws if the
				// service is unknown.
				ret = this.getLocalServiceUris( reqClustName, parsedUri.getFirst(), parsedUri.getSecond() );
				prevPair = parsedUri;
			}
			else {
				// This branch is also reached when the first URI does not parse, because prevPair
				// is then still null.
				if ( parsedUri == null ) {
					final String msg = "The URIs do not refer to a service exported by this registry.";
					throw new ServiceNotKnownException( globalServiceUris, msg );
				}

				if ( !parsedUri.equals( prevPair ) ) {
					throw new ServiceNotKnownException( parsedUri.getFirst(), parsedUri.getSecond() );
				}
			}
		}
		return ret;
	}

	@Override
	public List< URI > prepareServicePublishing( final SessionToken session, final String reqClustName, final String serviceType, final String serviceName, final List< URI > localServiceUris ) throws WrongClusterException {
		// Step one of publishing: the registry, not the caller, decides the global URI, and all
		// arguments must be present and non-blank.
		ArgChecks.notNull( session, "session" );
		ArgChecks.notBlank( serviceType, "serviceType" );
		ArgChecks.notBlank( serviceName, "serviceName" );
		ArgChecks.notEmpty( localServiceUris, "localServiceUris" );

		if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
			throw new WrongClusterException( reqClustName, serviceType, serviceName, this.clusterName );
		}

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		List< URI > ret = Collections.singletonList( this.createGlobalUri( serviceType, serviceName ) );
		// Stored together with the caller's local URIs; storePublishedService states that it fails
		// for a service that was not prepared here first.
		this.storePreparedService( session, serviceType, serviceName, ret, localServiceUris );
		return ret;
	}

	@Override
	public void publishService( final SessionToken session, final String serviceType, final String serviceName, final List< URI > globalServiceUris ) throws ServiceNotKnownException {
		// Step two confirms a service prepared by prepareServicePublishing; this method takes no
		// cluster name, so only the argument and active checks guard it.
		ArgChecks.notNull( session, "session" );
		ArgChecks.notBlank( serviceType, "serviceType" );
		ArgChecks.notBlank( serviceName, "serviceName" );
		ArgChecks.notEmpty( globalServiceUris, "globalServiceUris" );

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		this.storePublishedService( session, serviceType, serviceName, globalServiceUris );
	}

	@Override
	public boolean unpublishService( final SessionToken session, final String reqClustName, final String serviceType, final String serviceName, final List< URI > globalServiceUris ) throws ServiceNotKnownException {
		ArgChecks.notNull( session, "session" );
		ArgChecks.notBlank( serviceType, "serviceType" );
		ArgChecks.notBlank( serviceName, "serviceName" );
		ArgChecks.notEmpty( globalServiceUris, "globalServiceUris" );

		if ( !this.isActive() ) {
			String msg = "Request refused since the global registry is already shut down. ";
			throw new InvalidServiceStateException( msg );
		}

		// The stored record is fetched first and handed to the record-based removal; for a service
		// that is not stored it is null, and the subclass decides the outcome.
		PublishedServiceInformation psi = this.getPublishedServiceInformationFromStorage( serviceType, serviceName );
		return this.removePublishedService( session, serviceType, serviceName, psi );
	}

	@Override
	public void invalidate( final SessionToken session, final String reqClustName, final URI[] globalServiceUris ) throws WrongClusterException {
		// Paired with sessionFinished in the finally block, so the session is released even when
		// the nested call throws.
		super.sessionActive( session );
		try {
			// Only the first URI whose host names this registry counts; if none does, nothing
			// happens and no error is raised.
			Pair< String, String > pair = this.parseGlobalUris( globalServiceUris );
			if ( pair != null ) {
				this.invalidate( session, reqClustName, pair.getFirst(), pair.getSecond() );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	@Override
	public void invalidate( final SessionToken session, final String reqClustName, final String serviceType, final String serviceName ) throws WrongClusterException {
		// Paired with sessionFinished in the outer finally block, which also covers the early
		// returns below.
		super.sessionActive( session );
		try {
			if ( reqClustName != null && !reqClustName.equals( this.clusterName ) ) {
				throw new WrongClusterException( reqClustName, serviceType, serviceName, this.clusterName );
			}
			this.lock.writeLock().lock();
			try {
				// A false result means this session ID is already being invalidated, so a chain of
				// invalidate calls that comes back to this registry with the same session stops
				// here. The ID stays in the set until the ServiceInvalidator started below removes
				// it in its finally block, or until the doubtful check below releases it.
				if ( !this.invalidatingSessions.add( session.getSessionID() ) ) {
					// java.util.Sets use equals() and hashCode() for adding
					// elements. Thus, an add on an existing element triggers
					// false.
					if ( this.logger.isLoggable( Level.INFO ) ) {
						String msg = "Found a loop when invalidating service '/%s/%s/%s/%s'. Session-ID '%s' is already handled. Aborting loop.";
						msg = String.format( msg, this.clusterName, this.mySimpleName, serviceType, serviceName, session.getSessionID() );
						this.logger.info( msg );
					}
					return;
				}

				// A doubtful service gets time to re-export itself, so no check is scheduled;
				// removing the ID lets a later invalidation with the same session try again.
				if ( this.isDoubtful( serviceType, serviceName ) ) {
					if ( this.logger.isLoggable( Level.FINE ) ) {
						String msg = "The service '/%s/%s/%s/%s' to be invalidated is doubtful. That is, it will be rechecked shortly. But it has some time to reexport itself. Waiting until then.";
						msg = String.format( msg, this.clusterName, this.mySimpleName, serviceType, serviceName );
						this.logger.fine( msg );
					}
					this.invalidatingSessions.remove( session.getSessionID() );
					return;
				}
			}
			finally {
				// The task is scheduled only after the lock is released; its session ID stays in
				// invalidatingSessions until the task ends.
				this.lock.writeLock().unlock();
			}

			// Runs asynchronously, so invalidate returns before the service has been checked or
			// removed.
			this.executor.execute( new ServiceInvalidator( session, serviceType, serviceName ) );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	@Override
	public GlobalServiceExport getGlobalServiceExport() {
		return this.globalServiceExport;
	}

	protected URI createGlobalUri( final String serviceType, final String serviceName ) {
		String service = this.registry.getHierarchicalInstanceName( serviceType, serviceName ); // /webserver/wserv1

		try {
			// This URI constructor takes scheme, host, path and fragment; the host is this
			// registry's simple name, which parseGlobalUri later compares against. It throws
			// URISyntaxException when the path is not absolute.
			return new URI( ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme(), this.mySimpleName, service, null );
		}
		catch ( URISyntaxException urise ) {
			String msg = "Could not create a URI for publishing service '/%s/%s' at global registry '%s'.";
			msg = String.format( msg, serviceType, serviceName, this.mySimpleName );
			// Turned into an unchecked exception, so prepareServicePublishing fails without a
			// declared exception.
			throw new IllegalArgumentException( msg, urise );
		}
	}

	protected Pair< String, String > parseGlobalUris( final URI[] globalUris ) {
		Pair< String, String > ret = null;

		// Returns the first URI that names this registry, parsed into type and name; an empty
		// array, or one with no such URI, gives null.
		for ( URI globalUri : globalUris ) {
			ret = this.parseGlobalUri( globalUri );
			if ( ret != null ) {
				break;
			}
		}

		return ret;
	}

	protected Pair< String, String > parseGlobalUri( final URI globalUri ) {
		Pair< String, String > ret = null;
		// A URI whose host is some other registry's simple name yields null. Otherwise the
		// registry splits the path into a pair, used as type (first) and name (second).
		if ( this.mySimpleName.equals( globalUri.getHost() ) ) {
			ret = this.registry.getNames( globalUri.getPath() );
		}
		return ret;
	}

	protected boolean revalidateService( final SessionToken session, final String servType, final String servName ) {
		PublishedServiceInformation psi = null;
		Boolean ret;
		// Three-way outcome decided under the write lock: not stored gives false, stored and not
		// doubtful gives true, and stored but doubtful gives null, which triggers a live check
		// outside the lock.
		this.lock.writeLock().lock();
		try {
			psi = this.getPublishedServiceInformationFromStorage( servType, servName );
			if ( psi != null && this.isDoubtful( servType, servName ) ) {
				ret = null;
			}
			else {
				ret = ( psi != null );
			}
		}
		finally {
			this.lock.writeLock().unlock();
		}

		if ( ret == null ) {
			// The live check runs with a privileged child of the caller's session, created for
			// this registry's URIs, after the lock has been released.
			SessionToken privSession = this.getSessionFactory().getPrivilegedChildSession( session, this.getURIs() );
			ret = this.validateService( privSession, servType, servName, psi );
		}

		// Unboxed here; ret cannot be null at this point, since the null case was replaced by the
		// live check.
		return ret;
	}

	protected boolean validateService( final SessionToken parentSession, final String servType, final String servName, final PublishedServiceInformation psi ) {
		boolean ret = false;
		final SessionToken session = this.createChildSession( parentSession );
		final String hierName = this.registry.getHierarchicalInstanceName( servType, servName );
		try {
			List< URI > locUriList = psi.getLocalServiceUris();
			URI[] locUris = locUriList.toArray( new URI[ locUriList.size() ] );
			// Resolves the running service from the stored local URIs.
			ADEPT2Service service = this.registry.getService( session, locUris, ADEPT2Service.class );

			// The service is valid only if both its local and its global URIs match the stored
			// ones element by element and in order; e.g. stored [a, b] against live [b, a] counts
			// as invalid.
			ret = Arrays.equals( locUris, service.getLocalUris() ) && Arrays.equals( psi.getGlobalServiceUris().toArray(), service.getURIs() );
		}
		catch ( ServiceNotKnownException snke ) {
			if ( this.logger.isLoggable( Level.INFO ) ) {
				String msg = String.format( "Could not retrieve service '%s' from registry.", hierName );
				this.logger.log( Level.INFO, msg, snke );
			}
		}
		catch ( RuntimeException re ) {
			if ( this.logger.isLoggable( Level.INFO ) ) {
				String msg = String.format( "Could not retrieve service '%s' from registry.", hierName );
				this.logger.log( Level.INFO, msg, re );
			}
		}
		return ret;
	}

	// A null result means the service is unknown; the public getter turns it into
	// ServiceNotKnownException.
	protected abstract List< URI > getGlobalUrisFromStorage( final String serviceType, final String serviceName );

	// A null result means the service is unknown; the type-and-name getter turns it into
	// ServiceNotKnownException.
	protected abstract List< URI > getLocalUrisFromStorage( final String serviceType, final String serviceName );

	protected abstract List< URI > getLocalUrisFromStorage( final URI entityUri ) throws ServiceNotKnownException;

	// May return null for a service that is not stored; revalidateService treats null as not
	// stored, and ServiceInvalidator then skips the check.
	protected abstract PublishedServiceInformation getPublishedServiceInformationFromStorage( final String serviceType, final String serviceName );

	protected abstract Map< String, Map< String, Pair< List< URI >, List< URI > > > > getAllServicesFromStorage();

	protected abstract Map< String, Pair< List< URI >, List< URI > > > getAllServicesFromStorage( final String serviceType );

	// Called by prepareServicePublishing only after the argument, cluster and active checks have
	// passed.
	protected abstract void storePreparedService( final SessionToken session, final String serviceType, final String serviceName, final List< URI > globalServiceUris, final List< URI > localServiceUris );

	/**
	 * Stores the URIs of the given service in a persistent data storage. The
	 * global URIs have to be at the given {@link SessionToken#getAgentID()
	 * agent}.
	 * 
	 * @param session
	 *            The session of the agent trying to store the given global
	 *            service URIs.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The service name.
	 * @param globalServiceUris
	 *            The global URIs of this service.
	 * @throws ServiceNotKnownException
	 *             If the service has not previously been stored using
	 *             {@link #storePreparedService(SessionToken, String, String, List, List)}
	 *             or if no matching {@link PublishedServiceInformation} exists.
	 */
	protected abstract void storePublishedService( final SessionToken session, final String serviceType, final String serviceName, final List< URI > globalServiceUris ) throws ServiceNotKnownException;

	/**
	 * Removes the global service URIs from the persistent data storage. They
	 * have to be at the same {@link SessionToken#getAgentID() agent} as the
	 * given {@link SessionToken}.
	 * 
	 * @param session
	 *            The {@link SessionToken} identifying the agent that tries to
	 *            remove the given global service URIs.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The service name.
	 * @param globalServiceUris
	 *            The global service URIs that shall be removed.
	 * @return <code>true</code> if the URIs have been removed, else
	 *         <code>false</code>
	 * @throws ServiceNotKnownException
	 *             If all the given URIs are unknown to this registry.
	 * @deprecated Use
	 *             {@link #removePublishedService(SessionToken, String, String, PublishedServiceInformation)}
	 *             instead.
	 */
	@Deprecated( since = "15.4.0", forRemoval = true )
	protected abstract boolean removePublishedService( final SessionToken session, final String serviceType, final String serviceName, final List< URI > globalServiceUris ) throws ServiceNotKnownException;

	// Called from unpublishService and ServiceInvalidator; ServiceInvalidator logs a false result
	// as an unknown service and a ServiceAccessControlException as a record registered by another
	// agent.
	protected abstract boolean removePublishedService( final SessionToken session, final String serviceType, final String serviceName, final PublishedServiceInformation psi );

	// While this is true for a service, invalidate skips it, and revalidateService checks the live
	// service instead of trusting the stored record.
	protected abstract boolean isDoubtful( final String serviceType, final String serviceName );

	// Background task that checks one stored service against the live one and removes the record
	// if the check fails; when a parent session is set, it releases that session's ID once it is
	// done.
	protected class ServiceInvalidator implements Runnable {

		protected final SessionToken parentSession;
		protected final String serviceType;
		protected final String serviceName;

		public ServiceInvalidator( final SessionToken parentSession, final String serviceType, final String serviceName ) {
			this.parentSession = parentSession;
			this.serviceType = serviceType;
			this.serviceName = serviceName;
		}

		@Override
		public void run() {
			try {
				// Read without the registry lock; if the service is no longer stored, there is
				// nothing to check.
				PublishedServiceInformation psi = AbstractGlobalRegistry.this.getPublishedServiceInformationFromStorage( this.serviceType, this.serviceName );
				if ( psi != null ) {
					SessionToken session;
					// A null parent session gets a fresh registry session; otherwise a child of
					// the invalidating session is used.
					if ( this.parentSession == null ) {
						session = AbstractGlobalRegistry.this.createSession();
					}
					else {
						session = AbstractGlobalRegistry.this.createChildSession( this.parentSession );
					}
					if ( !AbstractGlobalRegistry.this.validateService( session, this.serviceType, this.serviceName, psi ) ) {
						try {
							// A false result means the record was not known at removal time; this
							// is only logged.
							if ( !AbstractGlobalRegistry.this.removePublishedService( session, this.serviceType, this.serviceName, psi ) ) {
								if ( AbstractGlobalRegistry.this.logger.isLoggable( Level.FINE ) ) {
									String msg = "The invalid service '/%s/%s' is not known by the global registry '/%s/%s'. Ignoring service invalidation.";
									AbstractGlobalRegistry.this.logger.fine( String.format( msg, this.serviceType, this.serviceName, AbstractGlobalRegistry.this.clusterName, AbstractGlobalRegistry.this.mySimpleName ) );
								}
							}
						}
						catch ( ServiceAccessControlException e ) {
							if ( AbstractGlobalRegistry.this.logger.isLoggable( Level.INFO ) ) {
								String msg = "The invalid service '/%s/%s' is known by the global registry '/%s/%s' but has been registered by a different agent. Ignoring service invalidation.";
								AbstractGlobalRegistry.this.logger.info( String.format( msg, this.serviceType, this.serviceName, AbstractGlobalRegistry.this.clusterName, AbstractGlobalRegistry.this.mySimpleName ) );
							}
						}
					}
				}
			}
			finally {
				// Done in finally, so the ID is freed even when validation or removal throws,
				// which lets later invalidations with this session run; a null parent session was
				// never added to the set.
				if ( this.parentSession != null ) {
					AbstractGlobalRegistry.this.lock.writeLock().lock();
					try {
						AbstractGlobalRegistry.this.invalidatingSessions.remove( this.parentSession.getSessionID() );
					}
					finally {
						AbstractGlobalRegistry.this.lock.writeLock().unlock();
					}
				}
			}
		}
	}
}
