package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processrepository.DataTypeManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.storage.DataTypeStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessRepositoryStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateProxyComparator;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Base process repository: it reads the configuration, creates the template manager, checks stored
 * templates at startup, and answers usage and parent-tree queries over all templates. Subclasses
 * supply the storage.
 */
@ConfigurationDescription
(
	properties =
	{
		@Property
		(
			name = AbstractProcessRepository.CFG_UNIQUE_NAME,
		 	isRequired = true,
			description = "The unique repository name."
		),
		@Property
		(
			name = AbstractProcessRepository.CONF_CACHE_SIZE,
			type = Type.LONG,
			defaultValue = "250",
			description = "Specifies the size for the cache to use. If this value is 0 or less, no caching will be "
					+ "used. The size specifies the amount of cached process templates."
		),
		@Property
		(
			name = AbstractProcessRepository.CONF_SKIP_CHECKS,
			type = Type.BOOLEAN,
			defaultValue = "false",
			description = "Specifies whether the initial template checks should be performed (default) or if they "
					+ "should be skipped for performance reasons."
		),
		@Property
		(
			name = AbstractProcessRepository.CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME,
			type = Type.LONG,
			defaultValue = "80000",
			description = "The time in milliseconds to keep a remote iterator alive after creating it and without "
					+ "accessing it."
		),
		@Property
		(
			name = AbstractProcessRepository.CONF_REM_IT_ALIVE_TIME_EXTENSION,
			type = Type.LONG,
			defaultNull = true,
			restrictions = "range: 0 to x",
			description = "The time in milliseconds to extend the time a remote iterator will be kept alive after each "
					+ "access. If this is not configured, the initial alive time will be used for extension."
		)
	}
)
public abstract class AbstractProcessRepository extends AbstractAuthenticatedService implements ProcessRepository
{
	// MEMBERS -------------------------------------------------------------------------------------------------------

	protected static final String MSG_DATA_SOURCE = "Data source exception while %s."; 

	/** The configuration parameter for specifying the unique name of the process repository. */
	public static final String CFG_UNIQUE_NAME = "UniqueName";

	/** Configuration name for cache size. */
	public static final String CONF_CACHE_SIZE = "CacheSize";
	/** Configured cache size, use cache only if this is greater than 0. */
	protected final long CACHE_SIZE;

	/** Configuration name for skipping of initial process template checks. */
	public static final String CONF_SKIP_CHECKS = "SkipChecks";
	/**
	 * Specifies whether the initial template checks should be performed (default) or if they should be skipped for
	 * performance reasons.
	 */
	protected final boolean SKIP_CHECKS;
	/**
	 * {@link #SKIP_CHECKS}, but used for explicitly skipping the checks of the references, not their contents.
	 */
	private final boolean SKIP_REFERENCED_CHECKS;

	/** Configuration name for initial remote iterator alive time. */
	public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";
	/** Duration of initial remote iterator alive time in milliseconds. */
	protected final long REM_IT_INIT_ALIVE_TIME;

	/** Configuration name for extension of remote iterator alive time after each access. */
	public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";
	/** Extension of remote iterator alive time after each access in milliseconds. */
	protected final long REM_IT_ALIVE_TIME_EXTENSION;

	/** The data type manager of this process repository. */
	protected DataTypeManager dataTypeManager;

	/** The process template manager of this process repository. */
	protected DefaultProcessTemplateManager processTemplateManager;

	/** The unique name of this repository. */
	protected final String uniqueName;


	// CONSTRUCTORS --------------------------------------------------------------------------------------------------

	/**
	 * Initialises this service. This consists of checking the mandatory service connections and reading the
	 * configuration.
	 *
	 * @param configuration The configuration for this service.
	 * @param registry The registry providing references to other services.
	 * @param skipReferenced Flag specifying whether the initial template checks should skip the checks of the
	 * 	references.
	 *
	 * @throws ConfigurationException An exception indicating that a problem with the given configuration occurred.
	 */
	protected AbstractProcessRepository(Configuration configuration, Registry registry, boolean skipReferenced)
		throws ConfigurationException
	{
		// Empty arrays mean only the base services listed in the main constructor are required.
		this(configuration, registry, new String[0], new String[0], skipReferenced);
	}

	/**
	 * Initialises this service. This consists of checking the mandatory service connections and reading the
	 * configuration. The given {@code startupRequiredServices} are additionally checked for existence during startup.
	 *
	 * @param configuration The configuration for this service.
	 * @param registry The registry providing references to other services.
	 * @param startupRequiredServices Service names of services additionally required during startup and during
	 * 	pre-start phase.
	 * @param runtimeRequiredServices Service names of services additionally required during runtime.
	 * @param skipReferenced Flag specifying whether the initial template checks should skip the checks of the
	 * 	references.
	 *
	 * @throws ConfigurationException An exception indicating that a problem with the given configuration occurred.
	 */
	protected AbstractProcessRepository(
		Configuration configuration, Registry registry, String[] startupRequiredServices,
		String[] runtimeRequiredServices, boolean skipReferenced )
		throws ConfigurationException
	{
		// OrgModelManager and ProcessChecks must exist at startup because init() uses them.
		// LicenceManager is only needed at runtime, by processTypeSupported.
		super
		(
			configuration, registry,
			ArrayTools.join( new String[][] { { "OrgModelManager", "ProcessChecks" },
				startupRequiredServices } ),
			ArrayTools.join( new String[][] { { "LicenceManager" }, runtimeRequiredServices } ),
			ProcessRepository.class
		);

		// With the default of 250, the warning in getAllAvailableTemplates fires once more than
		// 250 templates are loaded.
		this.CACHE_SIZE = configuration.getLong( CONF_CACHE_SIZE );
		this.SKIP_CHECKS = configuration.getBoolean( CONF_SKIP_CHECKS );
		this.SKIP_REFERENCED_CHECKS = skipReferenced;
		this.REM_IT_INIT_ALIVE_TIME = configuration.getLong( CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME );
		// If RemItAliveTimeExtension is not configured, the initial alive time is reused. With the
		// default of 80000 ms, each access then extends the iterator's life by another 80000 ms.
		this.REM_IT_ALIVE_TIME_EXTENSION = configuration.getLong
		(
			CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME
		);
		this.uniqueName = configuration.getString( CFG_UNIQUE_NAME );
	}


	// SETUP ---------------------------------------------------------------------------------------------------------

	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris )
		throws AbortServiceException
	{
		super.init( localExportedUris, globalExportedUris );

		SessionToken initSession = createSession();

		OrgModelManager omm = this.registry.getServiceOfType
		(
			initSession, "OrgModelManager", OrgModelManager.class
		);
		LocalisationFactory locFac = this.registry.getModelFactory( "LocalisationFactory", LocalisationFactory.class );

		// The template manager must be built and initialised before checkTemplates, which reads
		// templates and runs checks through it.
		this.processTemplateManager = new DefaultProcessTemplateManager
		(
			this.registry, getSessionFactory(), locFac, this, omm
		);
		this.processTemplateManager.init();

		// checkTemplates can throw AbortServiceException, which stops init before the service is
		// started.
		checkTemplates( initSession );
	}

	@Override
	public void start()
		throws AbortServiceException
	{
		// The template manager is started before the service signals that it has started, so calls
		// arriving after signalStart find it ready.
		this.processTemplateManager.start();

		super.start();
		super.signalStart();
	}

	@Override
	public void shutdown( boolean emergency )
	{
		// Waiting for active sessions first lets running calls finish before the template manager
		// they use is shut down.
		super.awaitActiveSessions( emergency );

		this.processTemplateManager.shutdown( emergency );

		super.shutdown( emergency );
	}


	/**
	 * Returns the process type storage.
	 *
	 * @return The process type storage.
	 *
	 * @deprecated Use the {@link #getStorage() storage object} instead and call
	 * {@link ProcessRepositoryStorage#getProcessTypeStorage()} for the process type storage.
	 */
	@Deprecated
	protected ProcessTypeStorage getTypeStorage()
	{
		return getStorage().getProcessTypeStorage();
	}

	/**
	 * Returns the data type storage.
	 *
	 * @return The data type storage.
	 *
	 * @deprecated Use the {@link #getStorage() storage object} instead and call
	 * {@link ProcessRepositoryStorage#getDataTypeStorage()} for the data type storage.
	 */
	@Deprecated
	protected DataTypeStorage getDataTypeStorage()
	{
		return getStorage().getDataTypeStorage();
	}

	/**
	 * Returns the process template storage.
	 *
	 * @return The process template storage.
	 *
	 * @deprecated Use the {@link #getStorage() storage object} instead and call
	 * {@link ProcessRepositoryStorage#getProcessTemplateStorage()} for the process template storage.
	 */
	@Deprecated
	protected ProcessTemplateStorage getTemplateStorage()
	{
		return getStorage().getProcessTemplateStorage();
	}

	/**
	 * Returns the storage used by this process repository.
	 *
	 * @return The storage used by this process repository.
	 */
	protected abstract ProcessRepositoryStorage getStorage();

	// PROCESS REPOSITORY INTERFACE ----------------------------------------------------------------------------------

	@Override
	public Set<ProcessType> getAllProcessTypes( SessionToken callerST )
	{
		ArgChecks.notNull( callerST, "session" );

		// Every sessionActive call is matched by sessionFinished in the finally block, including
		// when a DataSourceException is turned into an InternalServiceException.
		super.sessionActive( callerST );

		try
		{
			return( getStorage().getProcessTypeStorage().getAllProcessTypes() );
		}
		catch( DataSourceException e )
		{
			String message = String.format( MSG_DATA_SOURCE, "retrieving all types" );
			logger.log( Level.SEVERE, message, e );
			throw new InternalServiceException( message, e );
		}
		finally
		{
			super.sessionFinished( callerST );
		}
	}

	@Override
	public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator( SessionToken callerST )
	{
		ArgChecks.notNull( callerST, "session" );

		super.sessionActive( callerST );
		try
		{
			return( getStorage().getProcessTypeStorage().getAllProcessTypesIterator() );
		}
		catch( DataSourceException e )
		{
			String message = String.format
			(
				MSG_DATA_SOURCE, "retrieving all types iterator"
			);
			logger.log( Level.SEVERE, message, e );
			throw new InternalServiceException( message, e );
		}
		finally
		{
			super.sessionFinished( callerST );
		}
	}

	@Override
	public ProcessType createProcessType( SessionToken callerST, String newProcessType )
		throws InvalidLicenceException
	{
		ArgChecks.notNull( callerST, "session" );
		ArgChecks.notEmpty( newProcessType, "newProcessType" );

		super.sessionActive( callerST );
		try
		{
			// The licence check happens before any template is built or any transaction is opened.
			// A type the licence does not allow therefore leaves nothing in storage.
			if( !processTypeSupported( callerST, newProcessType ) )
			{
				String msg = "Your licence does not support the process type '%s'. Creation of process type is aborted.";
				throw new InvalidLicenceException( String.format( msg, newProcessType ) );
			}

			// the root template will be a null template
			ProcessModelFactory pmf;
			try
			{
				pmf = this.registry.getModelFactory( "ProcessModelFactory", ProcessModelFactory.class );
			}
			catch( ServiceNotKnownException snke )
			{
				String msg = "Cannot retrieve process model factory to create new process type '%s'. "
					+ "Please check the registry configuration.";
				msg = String.format( msg, newProcessType );
				throw new InternalServiceException( msg, snke );
			}

			// create a changeable root template
			pmf.setCreateChangeable( true );
			ChangeableTemplate rootTemplate = (ChangeableTemplate) pmf.createNullTemplate
			(
				getAgentForSession( callerST )
			);
			rootTemplate.setName( newProcessType );
			UUID templateID = rootTemplate.getID();

			pmf.setCreateChangeable( false );

			// The duplicate-name check and both inserts run in one storage transaction.
			// finishTransaction is reached only if all of them succeed, and closeTransaction runs
			// on every path, including the IllegalArgumentException for an existing name.
			getStorage().startTransaction( false );
			try
			{
				// check whether the process type already exists
				for( ProcessType type : getAllProcessTypes( callerST ) )
				{
					// The name comparison is exact and case-sensitive, so "Order" and "order"
					// count as different types.
					if( type.getName().equals( newProcessType ) )
					{
						String msg = "Cannot create process type '%s' since it already exists!";
						msg = String.format( msg, newProcessType );
						throw new IllegalArgumentException( msg );
					}
				}

				// store the template
				String internalVersion = this.processTemplateManager.getInternalVersion( callerST, null );
				// The root template is stored before the process type, since the process type is
				// created with the template's ID.
				getStorage().getProcessTemplateStorage().createTemplate
				(
					rootTemplate, getInitialStatus( templateID, pmf ), null, newProcessType, internalVersion
				);
				ProcessType ret = getStorage().getProcessTypeStorage().createProcessType( newProcessType, templateID );

				getStorage().finishTransaction();
				return( ret );
			}
			finally
			{
				getStorage().closeTransaction();
			}
		}
		catch( DataSourceException e )
		{
			String message = String.format( MSG_DATA_SOURCE, "creating a new process type" );
			logger.log( Level.SEVERE, message, e );
			throw new InternalServiceException( message, e );
		}
		finally
		{
			super.sessionFinished( callerST );
		}
	}

	@Override
	public Set<TemplateProxy> findUsageOfActivityTemplate( SessionToken session, UUID activityTemplateVersionID )
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( activityTemplateVersionID, "activityTemplateVersionID" );

		// create the template filter
		FilterFactory filterFac;
		try
		{
			filterFac = this.registry.getModelFactory( "FilterFactory", FilterFactory.class );
		}
		catch( ServiceNotKnownException snke )
		{
			String msg = "Could not retrieve filter factory for filtering process templates to find the usage "
				+ "of activity template '%s'. Aborting search.";
			throw new InternalServiceException( String.format( msg, activityTemplateVersionID ), snke );
		}

		AttributeFactory afTempl = filterFac.createAttributeFactory( Template.class );
		AttributeFactory afNode = afTempl.getCollectionElementAttributeFactory( "getNodes" );
		afNode.goDownAndCast( "getExecutableBusinessProcess", Activity.class );
		Filter nodeFilter = filterFac.createComparisonFilter
		(
			afNode.selectAttribute( "getActivityTemplateVersionID" ), ComparisonOperator.EQUALS,
			activityTemplateVersionID
		);
		// A template matches if any of its nodes has an Activity whose activity template version
		// ID equals the given one.
		Filter templateFilter = filterFac.createContainsAnyFilter
		(
			afTempl.selectAttribute( "getNodes" ), nodeFilter
		);

		// retrieve the templates and run the filter
		Map<Template, TemplateProxy> allTemplates = getAllAvailableTemplates( session );
		Set<TemplateProxy> ret = new HashSet<>();
		for( Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet() )
		{
			if( templateFilter.matches( entry.getKey() ) )
			{
				ret.add( entry.getValue() );
			}
		}

		return( ret );
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfActivityTemplateIterator
	(
		SessionToken session, UUID activityTemplateVersionID
	)
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( activityTemplateVersionID, "activityTemplateVersionID" );

		// The TreeSet with TemplateReferenceComparator gives the iterator a stable order. Proxies
		// the comparator considers equal are kept only once.
		Set<TemplateProxy> ret = new TreeSet<>( new TemplateReferenceComparator() );
		ret.addAll( findUsageOfActivityTemplate( session, activityTemplateVersionID ) );

		// The result is held in memory and kept alive according to the configured initial alive
		// time and per-access extension.
		return( new MemoryBasedCopyingRemoteIterator<TemplateProxy>
			(
				ret, this.REM_IT_INIT_ALIVE_TIME, this.REM_IT_ALIVE_TIME_EXTENSION, this.logger
		) );
	}

	@Override
	public Set<TemplateProxy> findUsageOfProcessTemplate( SessionToken session, UUID processTemplateID )
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( processTemplateID, "processTemplateID" );

		// create the template filter
		FilterFactory filterFac;
		try
		{
			filterFac = this.registry.getModelFactory( "FilterFactory", FilterFactory.class );
		}
		catch( ServiceNotKnownException snke )
		{
			String msg = "Could not retrieve filter factory for filtering process templates to find the usage "
				+ "of process template '%s'. Aborting search.";
			throw new InternalServiceException( String.format( msg, processTemplateID ), snke );
		}

		AttributeFactory afTempl = filterFac.createAttributeFactory( Template.class );
		AttributeFactory afNode = afTempl.getCollectionElementAttributeFactory( "getNodes" );
		afNode.goDownAndCast( "getExecutableBusinessProcess", ReferencedProcess.class );
		Filter nodeFilter = filterFac.createComparisonFilter
		(
			afNode.selectAttribute( "getTemplateID" ), ComparisonOperator.EQUALS, processTemplateID
		);
		// A template matches if any of its nodes references the given process template ID.
		Filter templateFilter = filterFac.createContainsAnyFilter
		(
			afTempl.selectAttribute( "getNodes" ), nodeFilter
		);

		// retrieve the templates and run the filter
		Map<Template, TemplateProxy> allTemplates = getAllAvailableTemplates( session );
		Set<TemplateProxy> ret = new HashSet<>();
		for( Map.Entry<Template, TemplateProxy> entry : allTemplates.entrySet() )
		{
			if( templateFilter.matches( entry.getKey() ) )
			{
				ret.add( entry.getValue() );
			}
		}

		return( ret );
	}

	@Override
	public RemoteIterator<List<TemplateProxy>> findUsageOfProcessTemplateIterator
	(
		SessionToken session, UUID processTemplateID
	)
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( processTemplateID, "processTemplateID" );

		Set<TemplateProxy> ret = new TreeSet<>( new TemplateReferenceComparator() );
		ret.addAll( findUsageOfProcessTemplate( session, processTemplateID ) );

		return( new MemoryBasedCopyingRemoteIterator<TemplateProxy>
			(
				ret, this.REM_IT_INIT_ALIVE_TIME, this.REM_IT_ALIVE_TIME_EXTENSION, this.logger
		) );
	}

	@Override
	public Map<TemplateProxy, Collection<TemplateProxy>> getParentTree( SessionToken session, UUID templId )
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( templId, "templId" );

		Map<Template, TemplateProxy> tlParents = getAllAvailableTemplates( session );
		Map<UUID, TemplateProxy> proxies = new HashMap<>( tlParents.size() );
		// First, we create the parent -> child relationship map
		Deque<Pair<Template, UUID>> toInspect = new LinkedList<>();
		for( Map.Entry<Template, TemplateProxy> entry : tlParents.entrySet() )
		{
			Template curr = entry.getKey();
			proxies.put( curr.getID(), entry.getValue() );
			toInspect.offerLast( new Pair<>( curr, curr.getID() ) );
		}
		Map<UUID, Collection<UUID>> parent2child = new HashMap<>( tlParents.size() );
		while( !toInspect.isEmpty() )
		{
			// Each queue entry pairs a template with the ID of the top-level template that owns
			// it. Embedded templates are queued again under their owner's ID, so references found
			// inside embedded processes count as references of the enclosing template, and the
			// embedded template gets no map key of its own.
			Pair<Template, UUID> current = toInspect.pollFirst();
			Template currTempl = current.getFirst();
			Collection<UUID> currChildren = parent2child.computeIfAbsent( current.getSecond(), k -> new HashSet<>() );
			Map<UUID, Collection<Integer>> subNodes = ProcessModelTools.getDirectChildTemplateNodes
			(
				currTempl, false
			);
			for( Collection<Integer> subNodeIds : subNodes.values() )
			{
				for( Integer subNode : subNodeIds )
				{
					ExecutableBusinessProcess ebp = currTempl.getNode( subNode ).getExecutableBusinessProcess();
					// A variable-parallelism node wraps its process, so it is unwrapped first. The
					// wrapped process is then treated like any other embedded or referenced
					// process.
					if( ebp instanceof VariableParallelismEBP )
					{
						ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
					}
					if( ebp instanceof EmbeddedProcess )
					{
						// embedded process
						Template embd = ((EmbeddedProcess) ebp).getTemplate();
						// continue inspection at embedded template
						toInspect.offerLast( new Pair<>( embd, current.getSecond() ) );
					}
					else
					{
						// ref process
						UUID parRef = ((ReferencedProcess) ebp).getTemplateID();
						currChildren.add( parRef );
					}
				}
			}
		}
		// now we create the reverse map
		Map<UUID, Collection<UUID>> child2parent = new HashMap<>();
		for( Map.Entry<UUID, Collection<UUID>> p2c : parent2child.entrySet() )
		{
			for( UUID childId : p2c.getValue() )
			{
				child2parent.computeIfAbsent( childId, k -> new HashSet<>() ).add( p2c.getKey() );
			}
		}
		// ready to create the result map
		Map<TemplateProxy, Collection<TemplateProxy>> ret = new HashMap<>( child2parent.size() );
		Deque<UUID> children = new LinkedList<>();
		children.offerLast( templId );
		Collection<UUID> inspected = new HashSet<>();
		while( !children.isEmpty() )
		{
			UUID currId = children.pollFirst();
			// The inspected set makes each template ID expand only once. This keeps cycles or
			// shared ancestors in the reference graph from looping forever or repeating work.
			if( inspected.add( currId ) )
			{
				Collection<UUID> parentIds = child2parent.get( currId );
				// Templates without parents get no key in the result. If templId itself is
				// referenced nowhere, the returned map is empty.
				if( null != parentIds && !parentIds.isEmpty() )
				{
					// put the parent tree for this child to the result map
					Collection<TemplateProxy> parentProxies = new TreeSet<>( new TemplateProxyComparator() );
					ret.put( proxies.get( currId ), parentProxies );
					// append parents to list of children to be inspected
					for( UUID parentId : parentIds )
					{
						parentProxies.add( proxies.get( parentId ) );
						children.add( parentId );
					}
				}
			}
		}
		return( ret );
	}

	@Override
	public RemoteIterator<List<SerialisablePair<TemplateProxy, TemplateProxy>>> getParentTreeIterator
	(
		SessionToken session, UUID templId
	)
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( templId, "templId" );

		Map<TemplateProxy, Collection<TemplateProxy>> tree = getParentTree( session, templId );
		TemplateReferenceComparator comp = new TemplateReferenceComparator();
		Set<TemplateProxy> sortedChildren = new TreeSet<>( comp );
		sortedChildren.addAll( tree.keySet() );
		Collection<TemplateProxy> parents = new TreeSet<>( comp );
		// The factor 5 only sizes the initial capacity for about five parents per child. It does
		// not limit the result.
		List<SerialisablePair<TemplateProxy, TemplateProxy>> ret = new ArrayList<>( 5 * sortedChildren.size() );
		for( TemplateProxy child : sortedChildren )
		{
			// One sorted set is reused per child, so that child's pairs come out in comparator
			// order of their parents.
			parents.clear();
			parents.addAll( tree.get( child ) );
			for( TemplateProxy parent : parents )
			{
				ret.add( new SerialisablePair<TemplateProxy, TemplateProxy>( child, parent ) );
			}
		}
		return( new MemoryBasedCopyingRemoteIterator<SerialisablePair<TemplateProxy, TemplateProxy>>
			(
				ret, this.REM_IT_INIT_ALIVE_TIME, this.REM_IT_ALIVE_TIME_EXTENSION, getLogger()
		) );
	}

	@Override
	public String getUniqueRepositoryName()
	{
		return( this.uniqueName );
	}

	@Override
	public ProcessTemplateManager getTemplateManager()
	{
		return( this.processTemplateManager );
	}

	@Override
	public DataTypeManager getDataTypeManager()
	{
		return( this.dataTypeManager );
	}

	// UTILITY -------------------------------------------------------------------------------------------------------

	/**
	 * Checks all valid or released templates of the repository that are not outdated on both top-level and sub-level
	 * for their validity. If a check fails for a template that is instantiable, startup will be aborted with an
	 * exception. Until these templates have been fixed manually, the repository cannot be used.
	 *
	 * @param session The session to use for the checks.
	 *
	 * @throws AbortServiceException Thrown if the check of an instantiable template fails.
	 */
	protected void checkTemplates( SessionToken session )
		throws AbortServiceException
	{
		if( !this.SKIP_CHECKS )
		{
			// The first exported URI serves as the base of every check report. This requires at
			// least one exported URI.
			URI base = getURIs()[0];

			// run the check for each template of each process type
			Set<ProcessType> procTypes = getAllProcessTypes( session );
			List<UUID> templIds = new LinkedList<>();
			int index = 0;
			// initial ones, the root templates
			for( ProcessType procType : procTypes )
			{
				templIds.add( procType.getRootTemplate().getID() );
			}
			// Index-driven breadth-first walk: root templates come first, and the child IDs of
			// each inspected template are appended to the same list. The loop ends once the index
			// reaches the end of the grown list.
			while( templIds.size() > index )
			{
				UUID currId = templIds.get( index++ );
				TemplateProxy currProxy = this.processTemplateManager.getTemplateProxy( session, currId );
				Template currTempl = this.processTemplateManager.getTemplate( session, currId );
				// check children as well
				templIds.addAll( currProxy.getChildTemplateIDs() );

				// Only templates whose buildtime state is VALID or RELEASED are checked. Templates
				// in any other state are still walked for their children.
				if
				(
					ProcessConstants.TemplateBuildtimeState.VALID == currProxy.getBuildtimeState()
					|| ProcessConstants.TemplateBuildtimeState.RELEASED == currProxy.getBuildtimeState()
				)
				{
					// skip templates outdated on both levels
					if( !currProxy.isOutdated( false ) || !currProxy.isOutdated( true ) )
					{
						CheckReport cr = new CheckReport( base );
						SessionToken subSession = createChildSession( session );
						// The first element of the returned pair is the pass/fail result. cr
						// collects the details that go into the abort or log message.
						if( !this.processTemplateManager.checkProcessTemplate
						(
							subSession, currTempl, cr, this.SKIP_REFERENCED_CHECKS ).getFirst().booleanValue()
						)
						{
							// A failed check aborts startup if the template is instantiable on
							// either level. The repository then cannot start until the stored
							// template is repaired.
							if
							(
								currProxy.isInstantiable( false ) || currProxy.isInstantiable( true )
							)
							{
								// if instantiable, error with no-go
								String msg2;
								if( currProxy.isInstantiable( false ) && currProxy.isInstantiable( true ) )
								{
									msg2 = "top-level and subprocess level";
								}
								else
								{
									if( currProxy.isInstantiable( false ) )
									{
										msg2 = "top-level";
									}
									else
									{
										msg2 = "subprocess level";
									}
								}
								String msg = "Process template '%s' in process repository '%s' is invalid although its "
									+ "buildtime state is '%s'. Aborting initialisation since it is instantiable (%s). "
									+ "The template needs to be fixed manually within the storage:\n%s";
								msg = String.format
								(
									msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(), msg2,
									cr.getReportSummary()
								);
								throw new AbortServiceException( msg );
							}
							else
							{
								// if not instantiable, only log it
								String msg;
								Level level;
								// Templates that fail the check but are not instantiable are only
								// logged. The level is WARNING if they are outdated on no level,
								// and INFO if they are outdated on one level.
								if( !currProxy.isOutdated( false ) && !currProxy.isOutdated( true ) )
								{
									// outdated neither on top-level nor on subprocess level
									msg = "Process template '%s' in process repository '%s' is invalid altough its "
										+ "buildtime state is '%s'. It is not instantiable but also not outdated. "
										+ "Either fix the problem or outdate the template:\n%s";
									msg = String.format
									(
										msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(),
										cr.getReportSummary()
									);
									level = Level.WARNING;
								}
								else
								{
									String msg2;
									if( currProxy.isOutdated( false ) && currProxy.isOutdated( true ) )
									{
										msg2 = "top-level and subprocess level";
									}
									else
									{
										if( currProxy.isOutdated( false ) )
										{
											msg2 = "top-level";
										}
										else
										{
											msg2 = "subprocess level";
										}
									}
									msg = "Process template '%s' in process repository '%s' is invalid altough its "
										+ "buildtime state is '%s'. It is outdated on %s, so this is only for "
										+ "information purpose:\n%s";
									msg = String.format
									(
										msg, currId, getUniqueRepositoryName(), currProxy.getBuildtimeState(), msg2,
										cr.getReportSummary()
									);
									level = Level.INFO;
								}
								this.logger.log( level, msg );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the agent for the provided security token.
	 * If the session is valid and providing the rights to retrieve the agent, the agent is returned.
	 * 
	 * @param callerST The session to check
	 * 
	 * @return The agent for the provided security token
	 * 
	 * @exception ServiceAccessControlException Thrown if this method was unable to get the agent from the security
	 *            token.
	 */
	protected QualifiedAgent getAgentForSession( SessionToken callerST )
	{
		super.sessionActive( callerST );
		try
		{
			// The session is marked active around this call even when the caller already holds it
			// active, as createProcessType does.
			return( getSessionFactory().checkAndGetTopLevelAgent( callerST ) );
		}
		catch( SecurityTokenIntegrityException e )
		{
			String msg = "Failed to verify the security token providing the agent. The user is not authenticated "
				+"properly at the corresponding security manager.";
			throw new ServiceAccessControlException( msg, e );
		}
		finally
		{
			super.sessionFinished( callerST );
		}
	}

	/**
	 * Checks whether the given process type is supported, based on the installed licence.
	 *
	 * @param session The session in which context this is checked.
	 * @param processType The process type.
	 *
	 * @return True if processes of this type can be executed, false otherwise.
	 */
	protected boolean processTypeSupported( SessionToken session, String processType )
	{
		try
		{
			// check for system role, which may bypass the licence limitation
			if( sessionHasOneCapability( session, "SystemRole" ) )
			{
				return( true );
			}

			SessionToken subSession = createChildSession( session );
			LicenceManager licMgr = this.registry.getServiceOfType
			(
				subSession, "LicenceManager", LicenceManager.class
			);
			LicenceInformation licence;
			try
			{
				licence = licMgr.getLicenceInformation();
			}
			catch( UndeclaredThrowableException ute )
			{
				// compatibility to earlier licence managers
				if( this.logger.isLoggable( Level.INFO ) )
				{
					String msg = "Your licence manager uses the old licence model. Please update the server "
						+ "and the licence.";
					this.logger.log( Level.INFO, msg );
				}
				licence = licMgr.getLicenceInformation( session );
			}

			// A null limit means every process type is allowed. An empty array allows none, and a
			// match must be exact.
			String[] types = licence.getProcessTypeLimit();
			if( types != null )
			{
				for( String type : types )
				{
					if( type.equals( processType ) ) return( true );
				}
				return( false );
			}
			// else: no limits, return true
			return( true );
		}
		catch( ServiceNotKnownException snke )
		{
			String msg = "Could not retrieve licence manager for checking for process type restrictions. Aborting.";
			this.logger.log( Level.SEVERE, msg, snke );
			throw new InternalServiceException( msg, snke );
		}
	}

	/**
	 * Returns the initial template status for a new template.
	 *
	 * @param templateID The template ID.
	 * @param pmf Process model factory to create template status.
	 *
	 * @return Template status.
	 */
	protected TemplateStatus getInitialStatus( UUID templateID, ProcessModelFactory pmf )
	{
		// A new root template starts as VALID, usable at top-level and not as a subprocess. It is
		// not instantiable, derivable, migratable or changeable, and only the agent "supervisor"
		// may start it. Since it is not instantiable, a failed startup check on it is only logged.
		boolean topLevelUsage = true;
		boolean derivable = false;
		String derivableComment = "";
		boolean tlOutdated = false;
		String tlOutdatedComment = "";
		boolean spOutdated = false;
		String spOutdatedComment = "";
		boolean tlInstantiable = false;
		String tlInstantiableComment = "";
		boolean spInstantiable = false;
		String spInstantiableComment = "";
		boolean tlInstancesMigratableTo = false;
		String tlInstancesMigratableComment = "";
		boolean spInstancesMigratableTo = false;
		String spInstancesMigratableComment = "";
		boolean tlInstancesChangeable = false;
		String tlInstancesChangeableComment = "";
		boolean spInstancesChangeable = false;
		String spInstancesChangeableComment = "";
		String starterRule = "Agent(username='supervisor')";
		return( pmf.createTemplateStatus
		(
			templateID, ProcessConstants.TemplateBuildtimeState.VALID, ProcessConstants.TemplateUsage.NO_SUBPROCESS,
			topLevelUsage, derivable, derivableComment, tlOutdated, tlOutdatedComment, spOutdated, spOutdatedComment,
			tlInstantiable, tlInstantiableComment, spInstantiable, spInstantiableComment, tlInstancesMigratableTo,
			tlInstancesMigratableComment, spInstancesMigratableTo, spInstancesMigratableComment,
			tlInstancesChangeable, tlInstancesChangeableComment, spInstancesChangeable, spInstancesChangeableComment,
			starterRule
		) );
	}

	/**
	 * Returns a valid copy of the given default status.
	 *
	 * @param status The original status.
	 * @param pmf Process model factory to create template status.
	 *
	 * @return The new, valid status.
	 */
	protected TemplateStatus getValidStatus( TemplateStatus status, ProcessModelFactory pmf )
	{
		// Returns a copy of the status with its buildtime state set to VALID. The given status
		// object is left as passed.
		return( ProcessModelTools.updateTemplateStatus( status, ProcessConstants.TemplateBuildtimeState.VALID, pmf ) );
	}

	/**
	 * Returns a released copy of the given default status.
	 *
	 * @param status The original status.
	 * @param pmf Process model factory to create template status.
	 *
	 * @return The new, released status.
	 */
	protected TemplateStatus getReleaseStatus( TemplateStatus status, ProcessModelFactory pmf )
	{
		// Returns a copy of the status with its buildtime state set to RELEASED.
		return( ProcessModelTools.updateTemplateStatus( status, ProcessConstants.TemplateBuildtimeState.RELEASED, pmf ) );
	}

	/**
	 * Returns all available templates and their proxies.
	 *
	 * @param session The caller session.
	 *
	 * @return Map with all available templates.
	 */
	protected Map<Template, TemplateProxy> getAllAvailableTemplates( SessionToken session )
	{
		Map<Template, TemplateProxy> ret = new HashMap<>();
		Collection<ProcessType> processTypes = getAllProcessTypes( session );
		Collection<TemplateProxy> templateProxies = new HashSet<>();
		for( ProcessType processType : processTypes )
		{
			TemplateProxy current = processType.getRootTemplate();
			templateProxies.add( current );
			// Children are added recursively down the whole template hierarchy. The set keeps a
			// proxy reached from several parents only once.
			addChildren( session, current, templateProxies );
		}
		for( TemplateProxy templateProxy : templateProxies )
		{
			ret.put( getTemplateManager().getTemplate( session, templateProxy.getID() ), templateProxy );
		}
		// This only logs a warning. Nothing is evicted and no exception is thrown when the count
		// exceeds CACHE_SIZE.
		if( ret.size() > this.CACHE_SIZE )
		{
			String msg = "The process repository cache should be enlarged, the amount of template proxies (%d) "
				+ "exceeded the cache size (%d)!";
			this.logger.warning( String.format( msg, ret.size(), this.CACHE_SIZE ) );
		}
		return( ret );
	}

	/**
	 * Adds all children of a given parent template to a set of template proxies.
	 *
	 * @param session The session to use.
	 * @param parent The parent template.
	 * @param templateProxies Set of template proxies.
	 */
	private void addChildren( SessionToken session, TemplateProxy parent, Collection<TemplateProxy> templateProxies )
	{
		// The recursion depth equals the depth of the child-template hierarchy below the given
		// parent.
		List<UUID> childTemplates = parent.getChildTemplateIDs();
		for( UUID childTemplate : childTemplates )
		{
			TemplateProxy current = getTemplateManager().getTemplateProxy( session, childTemplate );
			templateProxies.add( current );
			addChildren( session, current, templateProxies );
		}
	}
}
