/*
 * Restarts process instances by creating a new instance from a chosen template, copying the old
 * instance's input parameter values into it, optionally suspending or aborting the old instance,
 * and then starting the new one. For each instance, run first checks whether the instance can be
 * restarted and, for a sub-instance, checks its parent's EBP node. It then picks a template with
 * determineTemplateForRestart, takes source values from getOldDc, copies them type by type and
 * starts the instance. Each outcome is written to restartResult and may clear the shared success
 * flag; callers read both through getRestartResult. The cleanup object closes caller-supplied
 * input values after each run, or on cancel when the job is not running.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.jobs;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.actions.instancecontrol.batch.AbstractInstanceStatusBatchChangeJob;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceUsageException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Job that restarts the selected process instances as new instances, copying their input parameter values.
 */
public class RestartInstancesJob extends AbstractInstanceStatusBatchChangeJob
{

  /** Specifies whether the new instances are to be created by using the latest version of the process type. */
  private final boolean                                       useLatestVersion;
  /**
   * Status applied to the old instance once the new values are copied; the constructor replaces
   * null with IE_RUNNING, which leaves the old instance as it is.
   */
  private final InstanceExecutionStatus                       status;

  /** Input values for all process instances. */
  private final Map<String, Serializable>                     inputValues;
  /**
   * Latest-version templates keyed by process type, kept across run calls of this job so a batch
   * looks up each process type at most once after a successful lookup.
   */
  private final Map<String, TemplateReference>                templateCache;

  // Return values:

  private boolean                                             success;

  /**
   * Holds the latest message for each processed instance: the new instance ID on success,
   * otherwise the reason for the failure.
   */
  private final Map<InstanceReference, String>                restartResult;

  /**
   * Created in the constructor and cleaned both at the end of run and on cancel outside of run.
   */
  protected transient Cleanup<RuntimeException>               cleanup;


  /**
   * Batch form: every instance takes its source values from its own stored instance data, because
   * inputValues is null.
   */
  public RestartInstancesJob(IStructuredSelection selection, boolean useLatestVersion, InstanceExecutionStatus status)
  {
    this(selection, useLatestVersion, status, null);
  }

  /**
   * Single-instance form: a non-null inputValues map replaces the old instance's stored data as
   * the source of copied values.
   */
  public RestartInstancesJob(InstanceReference instanceRef, boolean useLatestVersion, InstanceExecutionStatus status, Map<String, Serializable> inputValues)
  {
    this(new StructuredSelection(instanceRef), useLatestVersion, status, inputValues);
  }

  /**
   * @param inputValues input values for all process instances
   */
  private RestartInstancesJob(IStructuredSelection selection, boolean useLatestVersion, InstanceExecutionStatus status, Map<String, Serializable> inputValues)
  {
    super("Restarting process instances.", "restart instance", selection);

    this.useLatestVersion = useLatestVersion;
    // Defaulting to IE_RUNNING means the status switch in run takes its no-op branch when no
    // status is given.
    this.status = status != null ? status : InstanceExecutionStatus.IE_RUNNING;
    this.inputValues = inputValues;
    this.templateCache = new HashMap<>();

    // Starts true and is only ever set to false; one failed instance marks the whole batch as
    // failed.
    this.success = true;
    this.restartResult = new HashMap<>();

    this.cleanup = Cleanup.register(this);
    // Only the map's values are closed, through a CollectionCloseTask tied to the job's logger.
    if (this.inputValues != null)
    {
      // close the input values when cleaning up
      this.cleanup.addTask(new Cleanup.CollectionCloseTask("RestartInstancesJobInParamValuesClosing", logger, this.inputValues.values()));
    }
  }

  /* (non-Javadoc)
   * @see de.bellero.adept2.app.monitor.actions.instancecontrol.batch.AbstractInstanceStatusBatchChangeJob#canceling() */
  @Override
  protected void canceling()
  {
    // While the job is running, the finally block of run performs the cleanup instead, so the
    // values are not closed while a copy may still be reading them.
    if (Job.RUNNING != this.getState())
    {
      /* cleanup only if the job is not running;
       * otherwise, run(SessionToken, InstanceReference) cleans up itself
       */
      this.cleanup.clean();
    }
  }

  /* (non-Javadoc)
   * @see de.bellero.adept2.app.monitor.actions.instancecontrol.batch.AbstractInstanceStatusBatchChangeJob#run(de.bellero.adept2.base.sessionmanagement.SessionToken, de.bellero.adept2.model.processmodel.InstanceReference) */
  @Override
  @SneakyThrows
  protected void run(SessionToken session, InstanceReference instRef) throws InvalidInstanceStateException
  {
    // The outer try exists so that the finally block cleans up on every exit path, including the
    // checked exceptions that @SneakyThrows lets through without a throws clause.
    try
    {
      // Non-null only when useLatestVersion is set and the template lacks a process type or
      // version; every failure below follows the same steps: store the message, clear success,
      // throw.
      String msg = isRestartable(instRef, this.useLatestVersion);
      if (msg != null)
      {
        this.restartResult.put(instRef, msg);
        this.success = false;
        throw new InvalidServiceUsageException(msg);
      }

      /*
       * Get ProcessManager:
       */
      ADEPT2ClientService clientService = Activator.getDefault().getFullService();
      ProcessManager pm = clientService.getProcessManager();
      TemplateManager tm = pm.getTemplateManager();
      InstanceManager im = pm.getInstanceManager();

      // check if instance is on top-level
      if (instRef.getParentInstanceID() != null)
      {
        // A sub-instance is tied to the parent through the EBP node that started it, so the parent
        // and that node must be checked before a restart.
        Instance inst = im.getInstance(session, instRef.getID());
        EBPInstanceReference parentEbp = inst.getParentEBPReference();

        // check state of the parent instance, before the one of the EBP node within the parent instance
        InstanceStatus parentStatus = im.getInstanceStatus(session, parentEbp.getInstanceID());
        // A finished, aborted or softly aborted parent allows the restart no matter what state the
        // EBP node is in.
        if (InstanceExecutionStatus.IE_ABORTED == parentStatus.getExecutionStatus() || InstanceExecutionStatus.IE_FINISHED == parentStatus.getExecutionStatus()
            || InstanceExecutionStatus.IE_SOFTLY_ABORTED == parentStatus.getExecutionStatus())
        {
          // OK: parent instance has a state that allows to change the state of the task in it
        }
        else
        {
          Instance pInst = im.getInstance(session, parentEbp.getInstanceID());
          int nodeId = parentEbp.getNodeID();

          // In any other parent state the EBP node must be completed; for example, node 7 in a
          // running parent that is not completed yields "Reset node 7 in the parent instance ..."
          // and stops.
          if (NodeState.NS_COMPLETED != pInst.getNodeState(nodeId))
          {
            msg = "Reset node %d in the parent instance '%s' (%s).";
            msg = String.format(msg, nodeId, pInst.getName(), pInst.getID());

            this.restartResult.put(instRef, msg);
            this.success = false;
            throw new InvalidServiceUsageException(msg);
          }
        }
      }

      Pair<TemplateReference, String> templateResult = null;
      /*
       * Select template to build instance from:
       */
      TemplateReference templRef = instRef.getTemplate();
      // Passing the job's cache lets several instances of the same process type share one
      // latest-version lookup.
      templateResult = determineTemplateForRestart(instRef, this.useLatestVersion, session, this.templateCache);
      // A non-null second element signals failure, and in that case the first element is null.
      if (templateResult.getSecond() != null)
      {
        msg = templateResult.getSecond();

        this.restartResult.put(instRef, msg);
        this.success = false;
        throw new InvalidServiceUsageException(msg);
      }

      TemplateReference newTempl = templateResult.getFirst();

      /*
       * Copy parameter values:
       */
      try(IoTools.Quiet<InstanceDataContainer> q = newTempl.getInputParameters().isEmpty() ? null
          : IoTools.quiet(logger, this.instanceControl.createInstanceDataContainer(session, newTempl.getID())))
      {
        // q is null when the new template has no input parameters; no container is then created,
        // and newDc stays null all the way into the execution context.
        InstanceDataContainer newDc = q != null ? q.getWrapped() : null;
        if (newDc != null)
        {

          // The old template is loaded so that each parameter's type can be compared by name with
          // the new template.
          TemplateReference oldTempl = tm.getTemplateReference(session, templRef.getID());

          // Keyed by parameter name; if two parameters share a name, the later one replaces the
          // earlier one.
          Map<String, ProcessModelParameter> oldInputParams = new HashMap<>();
          for (ProcessModelParameter inParam : oldTempl.getInputParameters())
            oldInputParams.put(inParam.getName(), inParam);

          /*
           * Copy the data from old to new template.
           * 
           * From this point on anything that happens within the try-block might render the instance
           * inconsistent...
           */
          try(DataContainer oldDc = getOldDc(session, instRef, newTempl))
          {
            // The loop goes over the new template's parameters, so parameters that only the old
            // template declares are not copied.
            for (ProcessModelParameter inParam : newTempl.getInputParameters())
            {
              String pName = inParam.getName();
              ProcessModelParameter oldInParam = oldInputParams.get(pName);

              // A parameter the source container does not know at all counts the same as one whose
              // value is null.
              boolean valueAvailable = true;
              try
              {
                // throws a NoSuchParameterException if parameter does not exist
                valueAvailable = !oldDc.isNull(session, pName);
              }
              catch (NoSuchParameterException e)
              {
                valueAvailable = false;
              }

              // All of these checks run before the old instance's status is changed, so a missing
              // mandatory value leaves the old instance untouched.
              if (!valueAvailable)
              {
                // not set
                if (inParam.isOptional())
                  // optional: ignore
                  continue;

                msg = "The mandatory input parameter '%s' for the new process instance is not available in the old instance.";
                msg = String.format(msg, pName);

                this.restartResult.put(instRef, msg);
                this.success = false;
                throw new InvalidServiceUsageException(msg);
              }

              // Types are compared only when the old template declares the same name; a parameter
              // that is new to the template passes without a type check.
              if (oldInParam != null)
              {
                // User-defined types must also have equal type names; Objects.equals treats two
                // null names as equal.
                if (oldInParam.getDataType() != inParam.getDataType() || (AdeptDataType.USERDEFINED == inParam.getDataType() && !Objects.equals(oldInParam.getUDTName(), inParam.getUDTName())))
                {
                  msg = "The input parameter '%s' for the new process instance is of type %s which differs from the data type %s in the old instance.";
                  msg = String.format(msg, pName, CommonTools.getTypeAsString(inParam.getDataType(), inParam.getUDTName()), CommonTools.getTypeAsString(oldInParam.getDataType(), oldInParam.getUDTName()));

                  this.restartResult.put(instRef, msg);
                  this.success = false;
                  throw new InvalidServiceUsageException(msg);
                }
              }

              // Each case reads the value with the source container's typed getter; a type not
              // listed here falls through to default and stays unset.
              switch (inParam.getDataType())
              {
              case INTEGER:
                newDc.setInteger(pName, oldDc.retrieveInteger(session, pName));
                break;

              case FLOAT:
                newDc.setFloat(pName, oldDc.retrieveFloat(session, pName));
                break;

              case STRING:
                newDc.setString(pName, oldDc.retrieveString(session, pName));
                break;

              case BOOLEAN:
                newDc.setBoolean(pName, oldDc.retrieveBoolean(session, pName));
                break;

              case DATE:
                newDc.setDate(pName, oldDc.retrieveDate(session, pName));
                break;

              case URI:
                newDc.setURI(pName, oldDc.retrieveURI(session, pName));
                break;

              case USERDEFINED:
                UDTValue oldValue = oldDc.retrieveUDT(session, pName);
                // A value with no user-defined type is not copied, which leaves the parameter
                // unset in the new container.
                if (oldValue.getUserDefinedType() != null)
                  newDc.setUDT(pName, oldValue);  
                break;

              default:
                break;
              }
            }
          }
          catch (IOException | NoSuchParameterException | InvalidDataTypeException e)
          {
            // IOException here can also come from closing oldDc at the end of the
            // try-with-resources block; the cause is kept in the wrapping
            // InternalServiceException.
            msg = "Could not copy data from old to new process instance.";
            // Copy failures are recorded in the restart result and clear the success flag.
            this.restartResult.put(instRef, msg);
            this.success = false;
            throw new InternalServiceException(msg, e);
          }
        }

        // Stop running instance:
        InstanceStatus oldStatus = im.getInstanceStatus(session, instRef.getID());
        // The old instance changes state only after all values are copied and before the new
        // instance starts.
        if (this.status != null)
        {
          // The hard variants propagate the change; each soft variant sets propagate to false and
          // then falls through into its hard counterpart's case so they share one state check.
          boolean propagate = true;

          switch (this.status)
          {
          case IE_RUNNING:
          case IE_FINISHED:
            // restarted instances should be running
            // OK, no need to do anything
            break;

          case IE_SOFTLY_SUSPENDED:
            propagate = false;
          case IE_SUSPENDED:
            // Only a running instance is suspended; a suspended, finished or aborted one is left
            // as it is.
            if (InstanceExecutionStatus.IE_RUNNING == oldStatus.getExecutionStatus())
              this.instanceControl.suspendInstance(session, instRef.getID(), propagate);
            break;

          case IE_SOFTLY_ABORTED:
            propagate = false;
          case IE_ABORTED:
            // Running and suspended instances are aborted; finished or already aborted ones are
            // skipped, so restarting a finished instance needs no abort.
            if (InstanceExecutionStatus.IE_RUNNING == oldStatus.getExecutionStatus() || InstanceExecutionStatus.IE_SOFTLY_SUSPENDED == oldStatus.getExecutionStatus()
                || InstanceExecutionStatus.IE_SUSPENDED == oldStatus.getExecutionStatus())
            {
              msg = "Process instance will be restarted.";
              this.instanceControl.stopAndAbortInstance(session, instRef.getID(), propagate, msg, "Restarted.", 0);
            }
            break;

          default:
            // Reached for any status outside the six handled ones, after the values have already
            // been copied but before anything has been started.
            msg = String.format("Unsupported execution status for the running instance %s", this.status.name());
            throw new IllegalArgumentException(msg);
          }
        }

        ExecutionFactory emf = clientService.getExecutionFactory();
        // The new data container is the only non-null argument, so the new instance receives
        // nothing from the old one apart from the copied input values.
        ExecutionContext execContextNew = emf.getExecutionContext(null, newDc, null, null, null);

        /*
         * Start new instance:
         */
        try
        {
          UUID instId;
          try
          {
            // The first element of the returned pair is the ID of the new instance; an
            // UndeclaredThrowableException from this call leads to the single-call
            // createAndStartInstance instead.
            instId = this.instanceControl.startInstance(session, newTempl.getID(), execContextNew, null, null).getFirst();
          }
          catch (UndeclaredThrowableException e)
          {
            // fall back to creating and starting the instance in one call
            instId = this.instanceControl.createAndStartInstance(session, newTempl.getID(), execContextNew, null, null);
          }

          // A success message replaces nothing else and does not touch success, which keeps any
          // earlier failure in the batch.
          msg = "Restarted instance with ID %s.";
          msg = String.format(msg, instId);

          this.restartResult.put(instRef, msg);
        }
        catch (InvalidTemplateStateException ex)
        {
          // The three start failures below are wrapped in unchecked IllegalArgumentExceptions,
          // each keeping its cause.
          msg = "Template state does not allow for top-level execution.";

          this.restartResult.put(instRef, msg);
          this.success = false;
          throw new IllegalArgumentException(msg, ex);
        }
        catch (InvalidDataContainerException ex)
        {
          msg = "Data container does not match the parameters of the corresponding template.";

          this.restartResult.put(instRef, msg);
          this.success = false;
          throw new IllegalArgumentException(msg, ex);
        }
        catch (ServiceAccessControlException ex)
        {
          msg = "You are not allowed to start instances of the template.";

          this.restartResult.put(instRef, msg);
          this.success = false;
          throw new IllegalArgumentException(msg, ex);
        }
      }
    }
    finally
    {
      // Runs after every instance; once the supplied input values have been closed here, they are
      // not closed again by canceling.
      this.cleanup.clean();
    }
  }

  /**
   * Without supplied values this reads the old instance's stored data; otherwise it wraps
   * inputValues in a container whose parameter types are taken from the new template, so the type
   * check in run cannot reject them.
   */
  private DataContainer getOldDc(SessionToken session, InstanceReference instRef, TemplateReference newTempl)
  {
    return inputValues == null
        ? getInstanceDataContainer(instRef, session)
        : new DefaultInstanceDataContainer(
            newTempl.getInputParameters().stream().collect(
                HashMap<String, AdeptDataType>::new,
                (m, ppm) -> m.put(ppm.getName(), ppm.getDataType()),
                HashMap::putAll),
            inputValues, Collections.emptyMap(), Collections.emptyMap(), null,
            LoggerTools.getLogger(InstanceDataContainer.class));
  }

  /**
   * @return whether all restarts succeeded and the result message for each instance
   */
  public Pair<Boolean, Map<InstanceReference, String>> getRestartResult()
  {
    return new Pair<Boolean, Map<InstanceReference, String>>(this.success, this.restartResult);
  }

  /**
   * @return an error message if the instance cannot be restarted, otherwise {@code null}.
   */
  public static String isRestartable(InstanceReference instRef, Boolean useLatestVersion)
  {
    // Works on the reference's template metadata, so it needs no service call.
    return isRestartable(
        instRef.getTemplate().getProcessType(),
        instRef.getTemplate().getVersion(),
        useLatestVersion);
  }

  /**
   * @return an error message if the instance cannot be restarted, otherwise {@code null}.
   */
  public static String isRestartable(Instance inst, Boolean useLatestVersion)
  {
    // Same check as the reference form, based on the template of a loaded instance.
    return isRestartable(
        inst.getTemplate().getProcessType(),
        inst.getTemplate().getVersion(),
        useLatestVersion);
  }

  private static String isRestartable(String processType, String processVersion, Boolean useLatestVersion)
  {
    String ret = null;

    // A null flag counts as false, and with no latest-version restart there is nothing to check,
    // so the result is null.
    if (useLatestVersion != null && useLatestVersion)
    {
      if (!StringTools.hasValue(processType))
        ret = "The (template of the) instance has no process type.";

      else if (!StringTools.hasValue(processVersion))
        ret = "The (template of the) instance has no version.";
    }

    return ret;
  }

  /**
   * @return the template to restart the instance with, or an error message
   */
  public static Pair<TemplateReference, String> determineTemplateForRestart(InstanceReference instRef, boolean useLatestVersion, SessionToken session, Map<String, TemplateReference> templateCache)
  {
    String msg = null;

    // Uses the administration service, while run uses the full client service, for process,
    // template and instance managers.
    AdministrationService adminService = Activator.getDefault().getAdministrationService();
    ProcessManager processManager = adminService.getProcessManager();
    TemplateManager tm = processManager.getTemplateManager();
    InstanceManager im = processManager.getInstanceManager();
    FilterFactory ff = adminService.getFilterFactory();

    // select template to build instance from
    TemplateReference newTempl = null;
    // The process type of the old template is the key for both the latest-version lookup and the
    // cache.
    String processType = instRef.getTemplate().getProcessType();
    // use latest version of process type?
    if (useLatestVersion)
    {
      if (!StringTools.hasValue(processType))
      {
        msg = "Latest version cannot be applied without a process type.";

        return new Pair<TemplateReference, String>(null, msg);
      }

      // Without a cache, each call queries the latest template version again.
      if (templateCache != null)
      {
        // use a template cache to not look up templates repeatedly:
        String cacheKey = processType;
        // Only successful lookups are stored, so a process type with no instantiable template is
        // looked up again for each instance.
        newTempl = templateCache.get(cacheKey);
        if (newTempl == null)
        {
          newTempl = ProcessManagerTools.getLatestTemplateVersion(session, processType, tm, ff);
          if (newTempl == null)
          {
            msg = "No instantiable top-level process template found for process type '%s'.";
            msg = String.format(msg, processType);

            return new Pair<TemplateReference, String>(null, msg);
          }

          templateCache.put(cacheKey, newTempl);
        }
      }
      else
      {
        newTempl = ProcessManagerTools.getLatestTemplateVersion(session, processType, tm, ff);
        if (newTempl == null)
        {
          msg = "No instantiable top-level process template found for process type '%s'.";
          msg = String.format(msg, processType);

          return new Pair<TemplateReference, String>(null, msg);
        }
      }
    }
    // instance is modified?
    else if (instRef.isModified())
    {
      // old instance is running a modified version
      Instance instance = im.getInstance(session, instRef.getID());
      // A modified instance runs on a changed copy of a template, so the restart goes back to the
      // base template it was derived from.
      newTempl = tm.getTemplateReference(session, instance.getBaseTemplateID());
    }
    else
      // use the template of old instance
      newTempl = instRef.getTemplate();

    // This path carries a null message; newTempl comes from the cache, a lookup, the base template
    // or the old reference.
    return new Pair<TemplateReference, String>(newTempl, null);
  }

  public static DataContainer getInstanceDataContainer(InstanceReference instanceRef, SessionToken session)
  {
    DataManager dm;
    try
    {
      // The DataManager is looked up by its service name and type through the full client service.
      dm = Activator.getDefault().getFullService().getServiceOfType(session, "DataManager", DataManager.class);
    }
    catch (ServiceNotKnownException ex)
    {
      // An unknown service becomes an unchecked IllegalStateException, so callers such as getOldDc
      // need no catch block.
      throw new IllegalStateException("Failed to retrieve DataManager.", ex);
    }

    // The full instance is loaded because the data manager takes an instance rather than a
    // reference.
    Instance oldInstance = Activator.getDefault().getAdministrationService().getProcessManager().getInstanceManager().getInstance(session, instanceRef.getID());
    return dm.retrieveInstanceDataContainer(session, oldInstance);
  }

}
