/*
 * Sets up and serves an activity repository backed by SQL storage. init reads iterator alive times
 * from the configuration, builds the storage, fetches the model and localisation factories,
 * creates one manager of each kind with this repository as owner, and then makes sure every system
 * identifier exists. start imports .acb bundles into a fresh branch, but only when the latest
 * revision is revision 1 and belongs to the service agent; the branch is released if at least one
 * bundle was imported and removed otherwise. The template lookups reserve a storage connection,
 * load the component, operation, template definition and optional configuration set, and assemble
 * them with ATBuilder. Every field below is null until init has run, so start and all lookups
 * depend on init having completed.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.bundle.BundleFormatException;
import de.bellero.adept2.core.activityrepository.bundle.BundleImport;
import de.bellero.adept2.core.activityrepository.defaultimplementation.sql.SQLActivityRepositoryStorage;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ActivityRepositoryStorage;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritanceConflictException;
import de.bellero.adept2.model.activitymodel.RevisionConflictException;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.UnknownEntityException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * 
 * The default implementation of the activity repository. That requires a
 * JDBC-capable JDBCDataSource to exist at the registry.
 * 
 */
@ConfigurationDescription(properties = {
        @Property(name = DefaultActivityRepository.CONF_ITERATOR_ALIVE_TIME,
                  type = Property.Type.LONG, defaultNull = true,
                  description = "Deprecated. Use " + DefaultActivityRepository.CONF_INITIAL_ITERATOR_ALIVE_TIME + "instead. "
                          + "If this is set, it will be used instead of " + DefaultActivityRepository.CONF_INITIAL_ITERATOR_ALIVE_TIME + ". "),
        @Property(name = DefaultActivityRepository.CONF_INITIAL_ITERATOR_ALIVE_TIME,
                  type = Property.Type.LONG, defaultValue = "80000",
                  description = "The time in milliseconds to keep iterators of the activity repository alive after creating it "
                          + "and without accessing it. The iterator holds an open connection to the corresponding result set."),
        @Property(name = DefaultActivityRepository.CONF_ITERATOR_ALIVE_TIME_EXTENSION,
                  type = Property.Type.LONG, defaultNull = true, restrictions = "range: 0 to x",
                  description = "The time in milliseconds to extend the time an iterator will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
        @Property(name = DefaultActivityRepository.CONF_INITIAL_ACB_IMPORT_DIR,
                  defaultValue = "${arflow:arflow.datadir}/acb",
                  description = "The directory from where to import the ACBs in case the activity repository is found empty when starting.")
})
public class DefaultActivityRepository extends AbstractAuthenticatedService implements ActivityRepository
{
    // Deprecated key. When it is present in the configuration, init uses its value as the initial
    // iterator alive time and ignores CONF_INITIAL_ITERATOR_ALIVE_TIME.
    @Deprecated( since = "15.0.0", forRemoval = true )
    public static final String             CONF_ITERATOR_ALIVE_TIME           = "IteratorAliveTime";
    // Milliseconds an iterator is kept alive after creation. The annotation gives 80000 as its
    // default.
    public static final String             CONF_INITIAL_ITERATOR_ALIVE_TIME   = "InitialIteratorAliveTime";
    // Milliseconds added to an iterator's alive time after each access. If the key is absent, init
    // uses the initial alive time as the extension.
    public static final String             CONF_ITERATOR_ALIVE_TIME_EXTENSION = "IteratorAliveTimeExtension";
    // Directory that start scans for .acb bundles. According to the annotation, its default is an
    // interpolated expression ending in /acb.
    public static final String             CONF_INITIAL_ACB_IMPORT_DIR        = "InitialACBImportDirectory";

    // Read once in the constructor and never changed afterwards. start uses it both as the import
    // directory and in its log messages.
    public final String                    INITIAL_ACB_IMPORT_DIR;

    // Created in init from the two iterator times. Every manager reaches it through getStorage().
    private ActivityRepositoryStorage      storage;
    private ActivityModelFactory           modelFactory;
    // Fetched in init from registry, whereas the model factory comes from getDependencyRegistry().
    protected LocalisationFactory          locFactory;
    // Each manager receives this repository in init and reads the storage, factories and session
    // agent back through the package-private getters further down.
    private DefaultRevisionManager         revisionManager;
    private DefaultIdentifierManager       identifierManager;
    private DefaultExecutableComponentDescriptionManager   ecdManager;
    private DefaultOperationManager        operationManager;
    private DefaultConfigurationSetManager csManager;
    private DefaultActivityTemplateDefinitionManager       atdManager;
    private DefaultResourceManager         resourceManager;
    private DefaultIconManager             iconManager;
    

    /**
     * Create a new DefaultActivityRepository.
     * 
     * @param configuration
     *            configuration for the default activity repository
     * @param registry
     *            the registry
     * @throws ConfigurationException
     *             if the configuration does contain invalid entries
     */
    public DefaultActivityRepository(Configuration configuration, Registry registry) throws ConfigurationException
    {
        // Declares JDBCDataSource as the single dependency and registers the service under the
        // ActivityRepository interface.
        super(configuration, registry, new String[] { "JDBCDataSource" }, new String[]{}, ActivityRepository.class);
        
        // Read in the constructor rather than in init, so the import directory is fixed for the
        // lifetime of the instance.
        INITIAL_ACB_IMPORT_DIR = configuration.getString(CONF_INITIAL_ACB_IMPORT_DIR);
    }

    // Call order matters here. Storage and factories must exist before the managers are created,
    // and the managers must exist before the system identifier check, which uses the identifier
    // and revision managers.
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        // Runs the superclass initialisation before anything below calls createSession or
        // getDependencyRegistry.
        super.init(localExportedUris, globalExportedUris);

        // This one session is used both to build the storage and for every identifier lookup and
        // store made during init.
        SessionToken initSession = createSession();
        // The deprecated key is read as a plain Object with a null default so that an absent entry
        // can be told apart from a configured one. When it is set, it overrides
        // CONF_INITIAL_ITERATOR_ALIVE_TIME.
        @SuppressWarnings("deprecation")
        Object obj = configuration.get(Object.class, CONF_ITERATOR_ALIVE_TIME, null);
        // Example: if IteratorAliveTime is set to 50000, the initial time becomes 50000 whatever
        // InitialIteratorAliveTime says; if it is absent, the InitialIteratorAliveTime value is
        // used, which is 80000 by default.
        long initialIteratorAliveTime;
        if( obj != null )
            initialIteratorAliveTime = configuration.getLong(CONF_ITERATOR_ALIVE_TIME);
        else
            initialIteratorAliveTime = configuration.getLong(CONF_INITIAL_ITERATOR_ALIVE_TIME);
        // The same null-default probe is used for the extension, so an absent key can be told
        // apart from a configured 0. Example: with no extension configured and an initial time of
        // 80000, the extension is also 80000.
        obj = configuration.get(Object.class, CONF_ITERATOR_ALIVE_TIME_EXTENSION, null);
        long iteratorAliveTimeExtension;
        if( obj != null )
            iteratorAliveTimeExtension = configuration.getLong(CONF_ITERATOR_ALIVE_TIME_EXTENSION);
        else
            iteratorAliveTimeExtension = initialIteratorAliveTime;
        // The storage receives both times together with the dependency registry, the init session
        // and this repository.
        storage = new SQLActivityRepositoryStorage(initialIteratorAliveTime, iteratorAliveTimeExtension, getDependencyRegistry(),
                                                   initSession, this);

        // Looked up by the name ActivityModelFactory. getModelFactory() returns this, and it is
        // used to create the identifier candidates below.
        modelFactory = getDependencyRegistry().getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
        locFactory = registry.getModelFactory("LocalisationFactory", LocalisationFactory.class);

        // The managers are built only after storage and factories are assigned, because they reach
        // both through this repository's getters.
        revisionManager = new DefaultRevisionManager(this);
        identifierManager = new DefaultIdentifierManager(this);
        ecdManager = new DefaultExecutableComponentDescriptionManager(this);
        operationManager = new DefaultOperationManager(this);
        csManager = new DefaultConfigurationSetManager(this);
        atdManager = new DefaultActivityTemplateDefinitionManager(this);
        iconManager = new DefaultIconManager(this);
        resourceManager = new DefaultResourceManager(this);

        try
        {
            // Collects the system identifiers that are missing, so that all of them can be stored
            // in one branch.
            IdentifierManager im = getIdentifierManager();
            Collection<Identifier> missingIdentifiers = new ArrayList<Identifier>();
            for (SystemIdentifier sysIdentifier : SystemIdentifier.getSystemIdentifiers())
            {
                // The candidate is built before the lookup, at revision 0 with state
                // IN_DEVELOPMENT, and is used only if the lookup below fails.
                Identifier identifier = getModelFactory().createIdentifier(sysIdentifier.id(), sysIdentifier.name(),
                                                                           sysIdentifier.description(), 0, State.IN_DEVELOPMENT,
                                                                           null, null);
                try
                {
                    // The returned identifier is thrown away. The call is only a probe, and
                    // UnknownEntityException marks the identifier as missing.
                    im.getLatestIdentifier(initSession, sysIdentifier.id());
                }
                catch( UnknownEntityException e )
                {
                    missingIdentifiers.add(identifier);
                }
            }
            // A branch is created only if something is missing, so an already initialised
            // repository gets no new branch.
            if( missingIdentifiers.size() > 0 )
            {
                String comment = "[system] adding system identifiers";
                // All missing identifiers go into this single branch, which is released once.
                Branch branch = getRevisionManager().createBranch(initSession, comment);
                for (Identifier identifier : missingIdentifiers)
                    im.storeDevelopmentIdentifier(initSession, identifier, branch.getBranch());
                try
                {
                    // Released with a null comment. A conflict on release is logged and not
                    // rethrown, and the branch is not removed here, so init still completes.
                    getRevisionManager().releaseBranch(initSession, branch.getBranch(), null);
                }
                catch( InheritanceConflictException ex )
                {
                    String msg = "An error occured while checking/creating the identifiers predefined by the system.";
                    logger.log(Level.SEVERE, msg, ex);
                }
                catch( RevisionConflictException ex )
                {
                    String msg = "An error occured while checking/creating the identifiers predefined by the system.";
                    logger.log(Level.SEVERE, msg, ex);
                }
            }
        }
        catch( ADEPT2ServiceException ex )
        {
            // An ADEPT2ServiceException from any lookup, branch creation or store stops the whole
            // check. It is only logged, and init returns normally.
            String msg = "An error occured while checking/creating the identifiers predefined by the system.";
            logger.log(Level.SEVERE, msg, ex);
        }
        
    }
    
    @Override
    public void start() throws AbortServiceException
    {
        // The superclass start runs before the repository state is inspected.
        super.start();
        
        // initial repository state (first revision by the service agent) --> import ACBs in a new branch
        SessionToken parentSession = createSession();
        // Detects the initial state. Example: latest revision 1 by the service agent leads to an
        // import; revision 1 by another agent, or any revision 2 or later, skips the import
        // entirely.
        Revision latestRev = revisionManager.getLatestRevision(parentSession);
        QualifiedAgent agent = latestRev.getAgent();
        QualifiedAgent serviceAgent = this.getTopLevelAgent(parentSession);
        if( ((1 == latestRev.getRevision()) && agent.equals(serviceAgent)) )
        {
            // The isLoggable guards around this and later messages skip the String.format work
            // when the level is off.
            if( logger.isLoggable(Level.INFO) )
            {
                String msg = "Found initial repository state. Trying to import ACBs from '%s'.";
                msg = String.format(msg, INITIAL_ACB_IMPORT_DIR);
                logger.info(msg);
            }
            // Records whether at least one bundle was imported. After the loop this decides
            // between releasing and removing the branch.
            boolean imported = false;
            File impDir = new File(INITIAL_ACB_IMPORT_DIR);
            // If the path is missing, is not a directory or cannot be read, only an INFO message
            // is logged and no branch is created.
            if( impDir.exists() && impDir.isDirectory() && impDir.canRead() )
            {
                // The branch is created before the files are listed, so a directory with no usable
                // bundles still creates a branch and then removes it.
                Branch branch = revisionManager.createBranch(parentSession, "Importing ACBs initially");
                // Only entries accepted by FileSuffixFilter with ".acb" are listed. File.listFiles
                // returns null on an I/O error.
                File[] acbs = impDir.listFiles(new FileSuffixFilter(".acb"));
                // On a null listing the loop is skipped, imported stays false, and the branch is
                // removed below.
                if( acbs != null )
                {
                    for( File acb : acbs )
                    {
                        if( logger.isLoggable(Level.FINER) )
                        {
                            String msg = "Trying to import ACB '%s' to activity repository to branch %,d.";
                            msg = String.format(msg, acb, branch.getBranch());
                            logger.finer(msg);
                        }
                        // Skips entries that are not readable regular files, for example a
                        // subdirectory whose name ends in .acb.
                        if( acb.isFile() && acb.canRead() )
                        {
                            try
                            {
                                // Each bundle is imported under its own child session of
                                // parentSession. All bundles go into the same branch.
                                SessionToken sess = createChildSession(parentSession);
                                BundleImport.importBundle(sess, this, modelFactory, acb, branch.getBranch(), null);
                                if( logger.isLoggable(Level.FINE) )
                                {
                                    String msg = "Successfully imported ACB from '%s' to branch %,d.";
                                    msg = String.format(msg, acb, branch.getBranch());
                                    logger.fine(msg);
                                }
                                // One success is enough for the branch to be released, even if
                                // other bundles failed.
                                imported = true;
                            }
                            catch( BundleFormatException bfe )
                            {
                                // A format or I/O failure affects only this bundle. It is logged
                                // at INFO and the loop goes on with the next file.
                                if( logger.isLoggable(Level.INFO) )
                                {
                                    String msg =
                                            "Importing ACB '%s' to branch %,d failed. Continuing with further bundle files.";
                                    msg = String.format(msg, acb, branch.getBranch());
                                    logger.log(Level.INFO, msg, bfe);
                                }

                            }
                            catch( IOException ioe )
                            {
                                if( logger.isLoggable(Level.INFO) )
                                {
                                    String msg =
                                            "Importing ACB '%s' to branch %,d failed. Continuing with further bundle files.";
                                    msg = String.format(msg, acb, branch.getBranch());
                                    logger.log(Level.INFO, msg, ioe);
                                }
                            }
                        }
                        else
                        {
                            if( logger.isLoggable(Level.FINEST) )
                            {
                                String msg = "ACB '%s' is not a valid readable file. Skipping it.";
                                msg = String.format(msg, acb);
                                logger.finest(msg);
                            }
                        }
                    }
                }
                // Only a branch holding at least one imported bundle is released, with the comment
                // "Initial ACB import".
                if( imported )
                {
                    try
                    {
                        revisionManager.releaseBranch(parentSession, branch.getBranch(), "Initial ACB import");
                        if( logger.isLoggable(Level.INFO) )
                        {
                            String msg = "Successfully imported ACBs from '%s' and released branch %,d.";
                            msg = String.format(msg, INITIAL_ACB_IMPORT_DIR, branch.getBranch());
                            logger.info(msg);
                        }
                    }
                    catch( InheritanceConflictException ice )
                    {
                        if( logger.isLoggable(Level.INFO) )
                        {
                            String msg =
                                    "Failed to release branch %,d after importing ACBs from '%s'. Removing branch.";
                            msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
                            logger.log(Level.INFO, msg, ice);
                        }
                        // Resetting the flag makes the block below remove the branch. Example:
                        // three bundles are imported and the release throws
                        // InheritanceConflictException, so the flag is false and removeBranch
                        // runs.
                        imported = false;
                    }
                    catch( RevisionConflictException rce )
                    {

                        if( logger.isLoggable(Level.INFO) )
                        {
                            String msg =
                                    "Failed to release branch %,d after importing ACBs from '%s'. Removing branch.";
                            msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
                            logger.log(Level.INFO, msg, rce);
                        }
                        // Same handling as the inheritance conflict: the flag is reset so the
                        // branch is removed.
                        imported = false;
                    }
                }
                // Reached when no bundle was imported or when releasing failed. In both cases the
                // branch is removed.
                if( !imported )
                {
                    revisionManager.removeBranch(parentSession, branch.getBranch());
                    if( logger.isLoggable(Level.FINE) )
                    {
                        String msg =
                                "Removed branch %,d after importing ACBs from '%s'. "
                                + "Either no ACB has been imported or releasing the branch failed. See previous log entries for details.";
                        msg = String.format(msg, branch.getBranch(), INITIAL_ACB_IMPORT_DIR);
                        logger.fine(msg);
                    }
                }
            }
            else
            {
                // The directory check failed, so nothing is imported and no branch exists to clean
                // up.
                if( logger.isLoggable(Level.INFO) )
                {
                    String msg = "Cannot import ACBs from '%s' since this is not a valid readable directory.";
                    msg = String.format(msg, INITIAL_ACB_IMPORT_DIR);
                    logger.info(msg);
                }
            }
        }
    }

    // This and the next three getters are package-private. AbstractManager forwards to them so
    // that each manager shares this repository's storage, factories and agent lookup.
    ActivityModelFactory getModelFactory()
    {
        return modelFactory;
    }

    LocalisationFactory getLocalisationFactory()
    {
        return locFactory;
    }

    ActivityRepositoryStorage getStorage()
    {
        return storage;
    }

    // Asks the session factory for the agent. A token that fails the integrity check is rethrown
    // wrapped in a ServiceAccessControlException, with the original exception as its cause.
    QualifiedAgent getAgentFrom(SessionToken session)
    {
        try
        {
            return getSessionFactory().checkAndGetAgent(session);
        }
        catch( SecurityTokenIntegrityException stie )
        {
            String msg =
                    "Failed to verify the security token providing the agent. The user is not authenticated properly at the corresponding security manager.";
            throw new ServiceAccessControlException(msg, stie);
        }
    }

    // The manager getters return the concrete default manager types created in init. They return
    // null before init.
    @Override
    public DefaultRevisionManager getRevisionManager()
    {
        return revisionManager;
    }

    @Override
    public DefaultExecutableComponentDescriptionManager getECDManager()
    {
        return ecdManager;
    }

    @Override
    public DefaultOperationManager getOperationManager()
    {
        return operationManager;
    }

    @Override
    public DefaultConfigurationSetManager getCSManager()
    {
        return csManager;
    }

    @Override
    public DefaultActivityTemplateDefinitionManager getATDManager()
    {
        return atdManager;
    }

    @Override
    public DefaultIdentifierManager getIdentifierManager()
    {
        return identifierManager;
    }

    @Override
    public DefaultResourceManager getResourceManager()
    {
        return resourceManager;
    }

    @Override
    public DefaultIconManager getIconManager()
    {
        return iconManager;
    }
    
    // Resolves the latest revision number and delegates to getActivityTemplateRevision. Example:
    // if the latest revision is 42, the template is built from revision 42.
    @Override
    public ActivityTemplate getLatestActivityTemplate(final SessionToken session, final String ecName,
                                                      final String operationName, final String atdName)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(operationName, "operationName");
        ArgChecks.notNull(atdName, "atdName");
        // Every path after sessionActive reaches sessionFinished through the outer finally, and
        // the inner finally unreserves the connection first, even when an exception is thrown.
        sessionActive(session);
        try
        {
            // The reservation covers both the revision lookup and the delegated read. The
            // delegated call reserves and activates the same session again.
            getStorage().reserveConnection(session, true);
            try
            {
                Revision revisionObj = getRevisionManager().getLatestRevision(session);
                long revision = revisionObj.getRevision();
                return getActivityTemplateRevision(session, ecName, operationName, atdName, revision);
            }
            finally
            {
                getStorage().unreserveConnection(session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    // Loads the component description, operation and template definition at one revision number,
    // so the assembled template is consistent at that revision.
    @Override
    public ActivityTemplate getActivityTemplateRevision(final SessionToken session,
                                                        final String ecName, final String operationName, final String atdName, final long revision)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(operationName, "operationName");
        ArgChecks.notNull(atdName, "atdName");
        sessionActive(session);
        try
        {
            getStorage().reserveConnection(session, true);
            try
            {
                StorageExecutableComponentDescription ecd = getStorage().getECDStorage().getECDRevision(session, ecName, revision);
                StorageOperation op = getStorage().getOpStorage().getOperationRevision(session, ecName, operationName, revision);
                StorageActivityTemplateDefinition atd =
                        getStorage().getATDStorage().getATDRevision(session, ecName, operationName, atdName, revision);
                StorageConfigurationSet cs;
                // A template definition without a configuration set name leads to a null
                // configuration set being passed to the builder.
                if( atd.getConfigurationSetName() == null )
                    cs = null;
                else
                {
                    cs = getStorage().getCSStorage().getCSRevision(session, atd.getConfigurationSetName(), revision);
                }
                // The callback resolves identifier UUIDs on demand, using the same session and
                // revision as the other reads, which it captures as final parameters.
                ATBuilder atBuilder = new ATBuilder(getModelFactory(), new ATBuilder.IdentifierRetrievalCallback()
                {
                    @Override
                    public Identifier getIdentifier(UUID id)
                    {
                        return getStorage().getIdentifierStorage().getIdentifierRevision(session, id, revision);
                    }
                });
                return atBuilder.buildAT(ecd, op, cs, atd, null);
            }
            finally
            {
                getStorage().unreserveConnection(session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    // Mirrors getActivityTemplateRevision, but every part and every identifier is read from the
    // development state of the given branch.
    @Override
    public ActivityTemplate getDevelopmentActivityTemplate(final SessionToken session,
            final String ecName, final String operationName, final String atdName, 
            final long branch)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(ecName, "ecName");
        ArgChecks.notNull(operationName, "operationName");
        ArgChecks.notNull(atdName, "atdName");
        sessionActive(session);
        try
        {
            getStorage().reserveConnection(session, true);
            try
            {
                StorageExecutableComponentDescription ecd =
                        getStorage().getECDStorage().getDevelopmentECD(session, ecName, branch);
                StorageOperation op =
                        getStorage().getOpStorage().getDevelopmentOperation(session, ecName, operationName, branch);
                StorageActivityTemplateDefinition atd =
                        getStorage().getATDStorage().getDevelopmentATD(session, ecName, operationName, atdName, branch);
                StorageConfigurationSet cs;
                if( atd.getConfigurationSetName() == null )
                    cs = null;
                else
                {
                    cs = getStorage().getCSStorage().getDevelopmentCS(session, atd.getConfigurationSetName(), branch);
                }
                ATBuilder atBuilder = new ATBuilder(getModelFactory(), new ATBuilder.IdentifierRetrievalCallback()
                {
                    @Override
                    public Identifier getIdentifier(UUID id)
                    {
                        return getStorage().getIdentifierStorage().getDevelopmentIdentifier(session, id, branch);
                    }
                });
                ActivityTemplate at = atBuilder.buildAT(ecd, op, cs, atd, null);
                // Marks the template with the branch it came from, as a decimal string. Example:
                // branch 7 gives "7".
                at.setUserAttributeValue("fromDevelopmentBranch", Long.toString(branch));
                return at;
            }
            finally
            {
                getStorage().unreserveConnection(session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }
    
    

    // Finds the template definition reference by UUID and dispatches on its state.
    @Override
    public ActivityTemplate getActivityTemplate(final SessionToken session, UUID atID)
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(atID, "atID");
        sessionActive(session);
        try
        {
            getStorage().reserveConnection(session, true);
            try
            {
                ATDReference atdRef = getStorage().getATDStorage().getATDReference(session, atID);
                String ecName = atdRef.getExecutableComponentName();
                String opName = atdRef.getOperationName();
                String atdName = atdRef.getName();
                // IN_DEVELOPMENT leads to the development template in the reference's branch; any
                // other state leads to the released template at the reference's revision.
                if( atdRef.getState() == State.IN_DEVELOPMENT )
                    return getDevelopmentActivityTemplate(session, ecName, opName, atdName, atdRef.getBranch());
                else
                    return getActivityTemplateRevision(session, ecName, opName, atdName, atdRef.getRevision());
            }
            finally
            {
                getStorage().unreserveConnection(session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

}
