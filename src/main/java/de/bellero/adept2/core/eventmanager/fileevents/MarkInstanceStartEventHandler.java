package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * Marks a file and afterwards creates and starts a process instance of the
 * corresponding process type.
 */
@ConfigurationDescription(
        properties = {
                @Property(name = MarkInstanceStartEventHandler.CONF_PROCESS_TYPE, isRequired = true, description = "The process type of which to start the \"latest\" template as soon as the event occurs.")
        }
)
public class MarkInstanceStartEventHandler extends FileMarkHandler {

    /**
     * Name of the configuration property for the process type.
     */
    public static final String CONF_PROCESS_TYPE = "ProcessType";

    /**
     * Name of the input parameter for the file name.
     */
    public static final String PARAM_FILENAME = "Filename";

    /**
     * Name of the input parameter for the modified date.
     */
    public static final String PARAM_MODIFIED_DATE = "ModifiedDate";

    /**
     * Name of the input parameter to be set to the file.
     */
    public static final String PARAM_FILE = "File";

    /**
     * Name of the input parameter to be set to the lock file path.
     */
    public static final String PARAM_LOCK_FILE = "LockFile";

    /**
     * Process type belonging to the template for which instance should be started.
     */
    protected final String processType;

    /**
     * Template for which an instance should be started. If <code>null</code>, it
     * will be retrieved from the Process Manager, if existing.
     */
    protected TemplateReference template;

    /**
     * The entity for accessing the Process Manager. Is used for retrieving a template to instantiate from it.
     */
    protected final AbstractEventManager eventManager;

    /**
     * Constructs a MarkInstanceStartEventHandler for the given event manager for marking and process type for
     * starting corresponding instances. The process type must be provided in the configuration property 'ProcessType'.
     * During construction the template for the process type is tried to retrieved (if existing) and any inconsistency
     * will cause an exception.
     *
     * @param conf the configuration for the handler
     * @param eventManager the entity for accessing the Process Manager
     * @param registry the BelleRo ADEPT2 Registry for the event handler to be able to retrieve
     *                 autonomous components
     * @throws ConfigurationException if the configuration is not valid
     */
    public MarkInstanceStartEventHandler(Configuration conf, AbstractEventManager eventManager, Registry registry)
            throws ConfigurationException {
        super(conf, eventManager, registry);
        ArgChecks.notNull(eventManager, "eventManager");
        processType = conf.getString(CONF_PROCESS_TYPE);
        this.eventManager = eventManager;

        // Retrieve template
        try {
            // The template is fetched and checked eagerly, so an unusable configuration fails at
            // construction. A missing template and a mismatching one both end in a
            // ConfigurationException, which means a constructed handler always starts with a
            // non-null template.
            template = getAndCheckTemplate(eventManager.createSession());
        } catch (TemplateLoadingException tle) {
            String msg = "%s Please adapt the template or the configuration appropriately.";
            msg = String.format(msg, tle.getMessage());
            throw new ConfigurationException(msg);
        }

        // If no appropriate template can be found, throw an exception
        if (template == null) {
            String msg = "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
            msg = String.format(msg, processType);
            throw new ConfigurationException(msg);
        }
    }

    // @SneakyThrows lets undeclared checked exceptions leave the method unwrapped. They are not
    // RuntimeExceptions, so the final catch does not convert them into an EventHandlingException.
    @Override
    @SneakyThrows
    public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {
        boolean ret = consumed;

        // Check event type
        if (!(eve instanceof FileEvent) || consumed || Thread.currentThread().isInterrupted()) {
            // Events that are not file events, events that are already consumed, and calls on an
            // interrupted thread leave the event untouched and return the incoming flag.
            // isInterrupted only reads the interrupt status and does not clear it.
            return ret;
        }

        // Mark file or lock file before start the instance if DELETE_FILE is not active
        File file = null;
        File lockFile = null;
        // When DELETE_FILE is set, marking is postponed until the instance has been started (see
        // the end of the inner try block), so the input parameters are read from the event's own
        // path. If starting fails in that mode, the file is not marked at all.
        if (!DELETE_FILE) {
            // Mark file
            Triple<Boolean, File, Boolean> mark = markFile((FileEvent) eve, ret);
            ret = mark.getFirst();
            // The third element tells whether the second one is the lock file rather than the file
            // itself. The first element is the new consumed result. Only the matching variable is
            // filled; the other one stays null and is derived from the event further down.
            if (!mark.getThird()) {
                file = mark.getSecond();
            } else {
                lockFile = mark.getSecond();
            }
        }

        try {
            // Retrieve template for the process type, if not existent yet
            FileEvent event = (FileEvent) eve;
            // A new session is created for every handled event and is used for template retrieval,
            // container creation and the start.
            SessionToken session = eventManager.createSession();
            // The constructor never leaves the template null, so it is null here only after an
            // earlier failure reset it. If retrieval fails again it stays null, and every
            // following event retries.
            if (template == null) {
                try {
                    template = getAndCheckTemplate(session);
                } catch (TemplateLoadingException tle) {
                    String msg = "Cannot start an instance for event '%s/%s/%s/%s' (service: '%s'): %s";
                    msg = String.format(msg, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
                            Arrays.toString(eve.getEventManager()), tle.getMessage());
                    throw new EventHandlingException(msg, isCritical());
                }

                // Null means no template currently exists for the process type. The event is
                // rejected, and the next event tries again.
                if (template == null) {
                    String msg = "No template for the process type '%s' to be instantiated for event '%s/%s/%s/%s' (service: '%s') found.";
                    msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                            eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, isCritical());
                }
            }

            // Create and start the process instance
            UUID templateID = template.getID();
            if (logger.isLoggable(Level.FINER)) {
                String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
                logger.finer(msg);
            }

            // The data container is closed when this block ends, both on success and on every
            // exception caught below.
            try (IoTools.Quiet<InstanceDataContainer> q = IoTools.quiet(logger, eventManager.createInstanceDataContainer(session, templateID))) {
                // Set input parameters of the instance data container
                InstanceDataContainer dc = q.getWrapped();
                // Null when DELETE_FILE is set or when marking yielded the lock file; the event's
                // path is used in both cases.
                if (file == null) {
                    file = event.getPath().toFile();
                }
                // A lock file is derived only for a LockFileEvent. For plain file events it stays
                // null, and the LockFile parameter is not set.
                if (lockFile == null && event instanceof LockFileEvent) {
                    lockFile = ((LockFileEvent) event).getLockPath().toFile();
                }
                processFileEvent(event, template.getInputParameters(), dc, file, lockFile);

                // Start instance of the instance data container
                UUID instId;
                try {
                    // An UndeclaredThrowableException from startInstance is not treated as a
                    // failure. The same session, template ID and already filled container are
                    // passed to createAndStartInstance instead, so the parameters are not set
                    // again. Any exception from that fallback propagates.
                    instId = eventManager.startInstance(session, templateID, dc).getFirst();
                } catch (UndeclaredThrowableException e) {
                    // Fall back to creating and starting the instance in one call
                    instId = eventManager.createAndStartInstance(session, templateID, dc);
                }

                // Done, output a log message
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
                    msg = String.format(msg, instId, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
                    logger.fine(msg);
                }

                // Finally mark the file or its lock file if DELETE_FILE is active.
                if (DELETE_FILE) {
                    // Reached only after startInstance or createAndStartInstance has returned.
                    // With DELETE_FILE, only events that led to a started instance get their file
                    // marked, and the returned flag replaces the consumed result.
                    Triple<Boolean, File, Boolean> mark = markFile((FileEvent) eve, ret);
                    ret = mark.getFirst();
                }
            } catch (InvalidDataTypeException idte) {
                // Resetting the cached template makes the next event retrieve and check the latest
                // template again (see the null check at the top of the try block). The IOException
                // case below keeps the cached template.
                template = null;
                String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter having the wrong data type. For the next event a new template of the process type will will be retrieved.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, idte, isCritical());
            } catch (NoSuchParameterException nspe) {
                template = null;
                String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter not being present in the instance data container. For the next event a new template of the process type will be retrieved.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, nspe, isCritical());
            } catch (IOException ioe) {
                String msg = "Cannot start an instance of template '%1$s' for event '%2$s/%3$s/%4$s/%5$s' (service: '%6$s') since an IOException occurred.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, ioe, isCritical());
            } catch (IllegalArgumentException iae) {
                template = null;
                String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template does not exist any more. For the next event a new template of the process type will be retrieved.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, iae, isCritical());
            } catch (InvalidTemplateStateException itse) {
                template = null;
                String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template is in the wrong state. For the next event a new template of the process type will be retrieved.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, itse, isCritical());
            } catch (InvalidDataContainerException idce) {
                template = null;
                String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to problems with the instance data container. For the next event a new template of the process type will be retrieved.";
                msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, idce, isCritical());
            }
        } catch (RuntimeException re) {
            String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
            msg = String.format(msg, isCritical() ? "Aborting" : "Continuing", eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
            throw new EventHandlingException(msg, re, isCritical());
        }

        return ret;
    }

    /**
     * Retrieves the latest template for the currently configured process type and checks
     * whether this template fulfill the expected input parameter of the event handler.
     *
     * @param session the session for communication with the Process Manager
     * @return the template for the process type, if found; <code>null</code> otherwise
     * @throws TemplateLoadingException if the template was found, but does not fulfill the expected structure of this
     *                                  event handler
     */
    protected TemplateReference getAndCheckTemplate(SessionToken session) throws TemplateLoadingException {
        // Retrieve template
        TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);

        // Check the input parameters of the template
        if (ret != null) {
            // A template is usable only under these rules. Filename must be STRING, ModifiedDate
            // must be DATE, and File and LockFile must be USERDEFINED or URI. Any other name is
            // accepted only if it is optional. The known parameters themselves are not required to
            // exist. Parameter names must be non-null.
            for (Parameter parameter : ret.getInputParameters()) {
                String name = parameter.getName();
                AdeptDataType type = parameter.getDataType();
                if (name.equals(PARAM_FILENAME)) {
                    if (type != AdeptDataType.STRING) {
                        String msg = "Cannot use the template '%s' for process type '%s' since its input parameter '%s' for the file name has to be of type %s.";
                        msg = String.format(msg, ret.getID(), processType, name, AdeptDataType.STRING);
                        throw new TemplateLoadingException(msg);
                    }
                } else if (name.equals(PARAM_MODIFIED_DATE)) {
                    if (type != AdeptDataType.DATE) {
                        String msg = "Cannot use the template '%s' for process type '%s' since its input parameter '%s' for the modification date has to be of type %s.";
                        msg = String.format(msg, ret.getID(), processType, name, AdeptDataType.DATE);
                        throw new TemplateLoadingException(msg);
                    }
                } else if (name.equals(PARAM_FILE)) {
                    // With USERDEFINED, processFileEvent sets a UDT value built from the path;
                    // with URI, it sets the file's URI.
                    if (type != AdeptDataType.USERDEFINED && type != AdeptDataType.URI) {
                        String msg = "Cannot use the template '%s' for process type '%s' since its input parameter '%s' for the file has to be of type %s or %s.";
                        msg = String.format(msg, ret.getID(), processType, name, AdeptDataType.URI, AdeptDataType.USERDEFINED);
                        throw new TemplateLoadingException(msg);
                    }
                } else if (name.equals(PARAM_LOCK_FILE)) {
                    if (type != AdeptDataType.USERDEFINED && type != AdeptDataType.URI) {
                        String msg = "Cannot use the template '%s' for process type '%s' since its input parameter '%s' for the lock file has to be of type %s or %s.";
                        msg = String.format(msg, ret.getID(), processType, name, AdeptDataType.URI, AdeptDataType.USERDEFINED);
                        throw new TemplateLoadingException(msg);
                    }
                } else if (!parameter.isOptional()) {
                    // Parameter unknown by this event manager
                    String msg = "Cannot use template '%s' for process type '%s' since it has the mandatory input parameter '%s' which is unknown by this event manager.";
                    msg = String.format(msg, ret.getID(), processType, name);
                    throw new TemplateLoadingException(msg);
                } else if (logger.isLoggable(Level.INFO)) {
                    String msg = "Found parameter with unknown name '%s'. Ignoring, since the parameter is optional.";
                    logger.info(String.format(msg, name));
                }
            }
        }

        // Return template (may be null)
        return ret;
    }

    /**
     * Sets the appropriate input parameters in the given instance data container for the given file event.
     *
     * @param event             the file event
     * @param inParams          the collection of input parameters which should be contained in the instance data container
     * @param dataContainer     the instance data container belonging to the given event
     * @param file              the file
     * @param lockFile          the lock file
     * @throws InvalidDataTypeException  if one of the parameter has a wrong data type
     * @throws NoSuchParameterException  if one of the parameter does not exist
     * @throws IOException               if a file could not be retrieved
     */
    @SneakyThrows
    protected void processFileEvent(FileEvent event, Collection<? extends Parameter> inParams,
                                    InstanceDataContainer dataContainer, File file, File lockFile)
            throws InvalidDataTypeException, NoSuchParameterException, IOException {
        // Output a log message
        if (logger.isLoggable(Level.FINER)) {
            String msg = "Processing file event '%s/%s/%s/%s' (retrieving and setting parameter).";
            msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
            logger.finer(msg);
        }

        // Set information to the instance data container
        for (Parameter param : inParams) {
            String parameterName = param.getName();
            if (parameterName.equals(PARAM_FILENAME)) {
                dataContainer.setString(parameterName, file.getName());
            } else if (parameterName.equals(PARAM_MODIFIED_DATE)) {
                // File.lastModified returns 0 for a file that does not exist or on an I/O error,
                // so the parameter is then set to the epoch instead of failing.
                dataContainer.setDate(parameterName, new Date(file.lastModified()));
            } else if (parameterName.equals(PARAM_FILE)) {
                if (param.getDataType() == AdeptDataType.USERDEFINED) {
                    // The UDT value is closed as soon as setUDT returns.
                    try (UDTValue udtValue = FileEventImpl.getUdtValue(file.toPath(), param.getUDTName())) {
                        dataContainer.setUDT(parameterName, udtValue);
                    }
                } else { // Data type AdeptDataType.URI
                    dataContainer.setURI(parameterName, file.toURI());
                }
            } else if (parameterName.equals(PARAM_LOCK_FILE) && event instanceof LockFileEvent && lockFile != null) {
                if (param.getDataType() == AdeptDataType.USERDEFINED) {
                    try (UDTValue udtValue = FileEventImpl.getUdtValue(lockFile.toPath(), param.getUDTName())) {
                        dataContainer.setUDT(parameterName, udtValue);
                    }
                } else { // Data type AdeptDataType.URI
                    dataContainer.setURI(parameterName, lockFile.toURI());
                }
            } else if (logger.isLoggable(Level.INFO)) {
                String msg = "Parameter '%s' not specified, ignoring.";
                logger.info(String.format(msg, parameterName));
            }
        }

        // Output a log message
        if (logger.isLoggable(Level.FINE)) {
            String msg = "Processed file event '%s/%s/%s/%s' (retrieving and setting parameter).";
            msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
            logger.fine(msg);
        }
    }

    /**
     * Exception for being thrown if there was a problem during the loading of a
     * template.
     */
    private static class TemplateLoadingException extends Exception {
        /**
         * Constructs a TemplateLoadingException with the given message.
         *
         * @param msg the exception message
         */
        public TemplateLoadingException(String msg) {
            super(msg);
        }
    }
}
