/*
 * Starts a process instance of the latest template of one configured process type whenever an
 * unconsumed file event arrives. Input parameters are filled from the event's file name,
 * modification time, file content or URI, and lock file content or URI. The template is looked up
 * and validated in the constructor and cached in a field. `handleEvent` clears that cache on most
 * failures, so the next event looks up and checks the latest template again. `getAndCheckTemplate`
 * enforces the parameter name and type rules that `processFileEvent` later relies on when it
 * writes values into the instance data container.
 */
package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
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
import de.bellero.adept2.util.io.IoTools.Quiet;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

import lombok.SneakyThrows;

/**
 * Describes the handler's configuration keys. The third entry is documentation only: it lists the
 * template input parameter names this handler knows how to fill, rather than a real configuration
 * key.
 */
@ConfigurationDescription(
                          properties = {
                                  @Property(
                                            name = InstanceStartEventHandler.CONF_IS_CRITICAL,
                                            type = Type.BOOLEAN,
                                            defaultValue = "true",
                                            description =
                                                        "Whether the event handler is critical and problems handling the event should abort all handling of the current event."),
                                  @Property(
                                            name = InstanceStartEventHandler.CONF_PROCESS_TYPE,
                                            isRequired = true,
                                            description =
                                                        "The process type of which to start the \"latest\" template as soon as the event occurs."),
                                  @Property(
                                            name = "<ParameterName>",
                                            documentationOnly = true,
                                            restrictions = "oneof: " + InstanceStartEventHandler.PARAM_FILENAME + ", "
                                                   + InstanceStartEventHandler.PARAM_MODIFIED_DATE + ", "
                                                   + InstanceStartEventHandler.PARAM_FILE + ", "
                                                   + InstanceStartEventHandler.PARAM_LOCK_FILE,
                                            description =
                                                        "This is the name of an input parameter of the (latest template of the) designated process type. Depending on the name, the corresponding value will be stored in the input parameter, i. e. file name, modification date, file content (or reference (URI)) or lock file content (or reference (URI))."
                                  ) })
public class InstanceStartEventHandler extends AbstractEventHandler {

  // Configuration key whose boolean value is passed to the superclass as the critical flag.
  // `isCritical()` later attaches that flag to every `EventHandlingException` thrown here.
  public static final String CONF_IS_CRITICAL = "IsCritical";

  // Configuration key naming the process type whose latest template is instantiated.
  public static final String CONF_PROCESS_TYPE = "ProcessType";

  protected final String processType;
  // Cached template, shared across events. Null means no valid template is currently known, and
  // the next event must look one up again.
  protected TemplateReference template;
  protected final AbstractEventManager eventManager;

  // Parameter names are matched with case-sensitive `equals`, so a template parameter must use
  // exactly these spellings to be filled.
  public static final String PARAM_FILENAME = "Filename";
  public static final String PARAM_MODIFIED_DATE = "ModifiedDate";
  public static final String PARAM_FILE = "File";
  public static final String PARAM_LOCK_FILE = "LockFile";


  // Fails fast: construction throws `ConfigurationException` if no template exists for the process
  // type, or if the template's input parameters break the rules in `getAndCheckTemplate`. It
  // rethrows that method's two exceptions with the cause attached.
  public InstanceStartEventHandler(Configuration conf, AbstractEventManager _eventManager, Registry _reg)
      throws ConfigurationException {
    super(_reg, false, false, conf.getBoolean(CONF_IS_CRITICAL));

    ArgChecks.notNull(_eventManager, "eventManager");
    processType = conf.getString(CONF_PROCESS_TYPE);
    eventManager = _eventManager;
    // This session is used only for the initial lookup; each event later creates its own session.
    SessionToken session = _eventManager.createSession();
    try {
      template = getAndCheckTemplate(session);
      // `getAndCheckTemplate` returns null when the event manager has no template, which is a
      // configuration error at construction time.
      if (template == null) {
        String msg =
            "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
        msg = String.format(msg, processType);
        throw new ConfigurationException(msg);
      }
    } catch (InvalidDataTypeException idte) {
      String msg =
          "Cannot use the template '%s' for process type '%s' since its input parameter have the wrong type for a file event. Please adapt the template appropriately.";
      msg = String.format(msg, template == null ? null : template.getID(), processType);
      throw new ConfigurationException(msg, idte);
    } catch (NoSuchParameterException nspe) {
      String msg =
          "Cannot use the template '%s' for process type '%s' since it has a mandatory input parameter that cannot be retrieved from a file. Please adapt the template appropriately.";
      msg = String.format(msg, template == null ? null : template.getID(), processType);
      throw new ConfigurationException(msg, nspe);
    }
  }

  // Acts only on file events that are not yet consumed and only while the current thread is not
  // interrupted; all other events pass through untouched. `@SneakyThrows` lets checked exceptions
  // from the calls below escape without being declared.
  @Override
  @SneakyThrows
  public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {
    // `ret` is never reassigned, so the method always returns the incoming consumed flag, even
    // after an instance has been started.
    boolean ret = consumed;
    if (eve instanceof FileEvent && (!consumed) && (!Thread.currentThread().isInterrupted())) {
      try {
        FileEvent event = (FileEvent) eve;
        // A fresh session is created for every handled event and is used both for the template
        // lookup and for starting the instance.
        final SessionToken session = eventManager.createSession();
        // Re-resolves the template lazily when an earlier failure cleared the cache. The same
        // validation errors as in the constructor are reported here as `EventHandlingException`s
        // instead.
        if (template == null) {
          try {
            template = getAndCheckTemplate(session);
          } catch (InvalidDataTypeException idte) {
            String msg =
                "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') since not all required input parameters have the right data type.";
            msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
            throw new EventHandlingException(msg, idte, isCritical());
          } catch (NoSuchParameterException nspe) {
            String msg =
                "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter not being present in the instance data container.";
            msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
            throw new EventHandlingException(msg, nspe, isCritical());
          }
          if (template == null) {
            String msg = "No template for the process type '%s' to be instantiated for event '%s/%s/%s/%s' (service: '%s') found.";
            msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
            throw new EventHandlingException(msg, isCritical());
          }
        }
        // The ID is captured before the inner try so the catch blocks can still report it after
        // they set `template` to null.
        final UUID templateID = template.getID();
        if (logger.isLoggable(Level.FINER)) {
          String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()));
          logger.finer(msg);
        }
        // The container is wrapped together with the logger, and the wrapper is closed by
        // try-with-resources when the block exits, whether the instance started or an exception
        // was thrown.
        try (Quiet<InstanceDataContainer> container =
            IoTools.quiet(logger, eventManager.createInstanceDataContainer(session, templateID))) {
          InstanceDataContainer dataContainer = container.getWrapped();
          // All input parameters are written into the container before the instance is started,
          // because the start call receives the filled container.
          processFileEvent(event, template.getInputParameters(), dataContainer);
          UUID instId;
          try {
            // The first element of `startInstance`'s result is taken as the new instance's ID. If
            // that call throws `UndeclaredThrowableException`, creation and start are retried as a
            // single call with the same container.
            instId = eventManager.startInstance(session, templateID, dataContainer).getFirst();
          } catch (UndeclaredThrowableException utex) {
            // fall back to creating and starting the instance in one call
            instId = eventManager.createAndStartInstance(session, templateID, dataContainer);
          }

          if (logger.isLoggable(Level.FINE)) {
            String msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
            msg = String.format(msg, instId, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
                Long.valueOf(eve.getID()));
            logger.fine(msg);
          }
        } catch (InvalidDataTypeException idte) {
          template = null;
          String msg =
              "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter having the wrong data type. For the next event a new template of the process type will will be retrieved.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, idte, isCritical());
        } catch (NoSuchParameterException nspe) {
          template = null;
          String msg =
              "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to an input parameter not being present in the instance data container. For the next event a new template of the process type will be retrieved.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, nspe, isCritical());
        } catch (IOException ioe) {
          String msg =
              "Cannot start an instance of template '%1$s' for event '%2$s/%3$s/%4$s/%5$s' (service: '%6$s') since an IOException occurred.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, ioe, isCritical());
        } catch (IllegalArgumentException iae) {
          template = null;
          String msg =
              "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template does not exist any more. For the next event a new template of the process type will be retrieved.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, iae, isCritical());
        } catch (InvalidTemplateStateException itse) {
          template = null;
          String msg =
              "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') since the template is in the wrong state. For the next event a new template of the process type will be retrieved.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, itse, isCritical());
        } catch (InvalidDataContainerException idce) {
          template = null;
          String msg =
              "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') due to problems with the instance data container. For the next event a new template of the process type will be retrieved.";
          msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
              Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, idce, isCritical());
        }
      } catch (RuntimeException re) {
        String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
        msg = String.format(msg, isCritical() ? "Aborting" : "Continuing", eve.getEventType(), eve.getSourceType(),
            eve.getSourceID(), Long.valueOf(eve.getID()), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, re, isCritical());
      }
    }
    return ret;
  }

  // Fetches the latest template of `processType` and checks each input parameter. `Filename` must
  // be `STRING`, `ModifiedDate` must be `DATE`, and `File` and `LockFile` must be `USERDEFINED` or
  // `URI`. Any other name is logged and ignored if optional, but throws `NoSuchParameterException`
  // if mandatory. Returns null without checking when no template exists. The first offending
  // parameter throws, so later parameters are not examined. For example, a mandatory parameter
  // named `Size` rejects the template.
  protected TemplateReference getAndCheckTemplate(SessionToken session)
      throws InvalidDataTypeException, NoSuchParameterException {
    TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);
    if (ret != null) {
      for (Parameter parameter : ret.getInputParameters()) {
        String name = parameter.getName();
        AdeptDataType type = parameter.getDataType();
        if (name.equals(PARAM_FILENAME)) {
          if (type != AdeptDataType.STRING) {
            throw new InvalidDataTypeException(name, AdeptDataType.STRING, type);
          }
        } else if (name.equals(PARAM_MODIFIED_DATE)) {
          if (type != AdeptDataType.DATE) {
            throw new InvalidDataTypeException(name, AdeptDataType.DATE, type);
          }
        } else if (name.equals(PARAM_FILE)) {
          if ((type != AdeptDataType.USERDEFINED) && (type != AdeptDataType.URI)) {
            // Only `USERDEFINED` is named as the expected type in the exception, although `URI` is
            // accepted too.
            throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
          }
        } else if (name.equals(PARAM_LOCK_FILE)) {
          if ((type != AdeptDataType.USERDEFINED) && (type != AdeptDataType.URI)) {
            throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
          }
        } else if (parameter.isOptional()) {
          if (logger.isLoggable(Level.INFO)) {
            String msg = "Found parameter with unknown name '%s'. Ignoring, since the parameter is optional.";
            logger.info(String.format(msg, name));
          }
        } else {
          String msg =
              "Found parameter with unknown name '%s', since the parameter is mandatory, it can not be ignored.";
          throw new NoSuchParameterException(String.format(msg, name), name);
        }
      }
    }
    return ret;
  }

  // Writes one container value per recognised input parameter and relies on `getAndCheckTemplate`
  // having validated the types. For `File` and `LockFile`, any type other than `USERDEFINED` is
  // treated as `URI`. Unrecognised names are logged at INFO and no container value is set for
  // them.
  @SneakyThrows
  protected void processFileEvent(FileEvent event, Collection<? extends Parameter> inParams,
      InstanceDataContainer dataContainer)
      throws InvalidDataTypeException, NoSuchParameterException, IOException {
    if (logger.isLoggable(Level.FINER)) {
      String msg = "Processing file event '%s/%s/%s/%s' (retrieving and setting parameter).";
      msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(),
          Long.valueOf(event.getID()));
      logger.finer(msg);
    }
    for (Parameter param : inParams) {
      final String parameterName = param.getName();
      if (parameterName.equals(PARAM_FILENAME)) {
        // `Path.getFileName` gives the last name element: for `/data/in/report.csv` it yields
        // `report.csv`. It returns null for a path with no elements, such as a bare root, and the
        // parameter is then left unset.
        final Path fileName = event.getPath().getFileName();
        if (fileName != null) {
          dataContainer.setString(parameterName, fileName.toString());
        } else {
          String msg =
              "Parameter ('%s') as file name specified but the path '%s' of the file event has zero elements. Ignoring.";
          logger.info(String.format(msg, parameterName, event.getPath()));
        }
      } else if (parameterName.equals(PARAM_MODIFIED_DATE)) {
        // The file attribute's last-modified time is converted to epoch milliseconds and stored as
        // a `java.util.Date`.
        long modTime = event.getFileAttributes().lastModifiedTime().toMillis();
        dataContainer.setDate(parameterName, new Date(modTime));
      } else if (parameterName.equals(PARAM_FILE)) {
        if (param.getDataType() == AdeptDataType.USERDEFINED) {
          // For a user-defined type, the value is built from the event's path and the parameter's
          // UDT name. The `UDTValue` is closed right after being set into the container.
          try (UDTValue udtValue = FileEventImpl.getUdtValue(event.getPath(), param.getUDTName())) {
            dataContainer.setUDT(parameterName, udtValue);
          }
        } else {
          // For a URI-typed parameter, only the file's location is stored, via `Path.toUri`, and
          // the content is not read.
          dataContainer.setURI(parameterName, event.getPath().toUri());
        }
      } else if (parameterName.equals(PARAM_LOCK_FILE) && event instanceof LockFileEvent) {
        if (param.getDataType() == AdeptDataType.USERDEFINED) {
          try (UDTValue udtValue =
              LockFileEventImpl.getUdtValue(((LockFileEvent) event).getLockPath(), param.getUDTName())) {
            dataContainer.setUDT(parameterName, udtValue);
          }
        } else {
          dataContainer.setURI(parameterName, ((LockFileEvent) event).getLockPath().toUri());
        }
      } else {
        // Reached for optional unknown parameters and for `LockFile` on an event that carries no
        // lock path.
        if (logger.isLoggable(Level.INFO)) {
          String msg = "Parameter '%s' not specified, ignoring.";
          logger.info(String.format(msg, parameterName));
        }
      }
    }
    if (logger.isLoggable(Level.FINE)) {
      String msg = "Processed file event '%s/%s/%s/%s' (retrieving and setting parameter).";
      msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(),
          Long.valueOf(event.getID()));
      logger.fine(msg);
    }
  }

}
