/*
 * Prepares and collects the data of a variable-parallelism block, where one lightweight process
 * runs once per index. It reads the indexed inputs as lists from the parent container and derives
 * the branch count from their lengths. It then builds an indexed-access container, or restores one
 * from the parent's session state at its last savepoint. That container feeds each branch's inputs
 * by index and takes back each branch's outputs at the same index. Each write-back stores the
 * whole indexed container as the parent's session state under a branch savepoint, which the next
 * createIndexedDataContainer call restores. The only shared state is the lazily loaded XML schema,
 * cached in a static field.
 */
package de.bellero.adept2.core.subprocessmanager.defaultimplementation;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidListValuedDataContainerException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmMarshaller;
import de.bellero.adept2.model.datamanagement.defaultimplementation.xml.DtmUnmarshaller;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * Unchecked collection of tools for the VariableParallelismSubProcessManager
 *
 */
public class VarParTools {

  /**
   * Cached XSD for marshalling and unmarshalling the indexed container; it stays null while
   * loading fails, so each later call tries again.
   */
  private static Schema schema;

  /**
   * Synchronized so that concurrent first callers parse the schema only once. Returns null if the
   * XSD could not be parsed, after logging a warning; callers pass that null straight on to
   * DtmMarshaller and DtmUnmarshaller.
   */
  static synchronized Schema getIADCSchema() {
    if (VarParTools.schema == null) {
      try {
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // The class-relative lookup finds types.xsd in the package of DtmUnmarshaller, not in this
        // package.
        schema = schemaFactory.newSchema(DtmUnmarshaller.class.getResource("types.xsd"));
      } catch (SAXException ex) {
        String msg = "Could not load the XML Schema for the IndexedAccessDataContainer. No validation will take place.";
        Logger lgr = LoggerTools.getLogger(VarParTools.class);
        lgr.log(Level.WARNING, msg, ex);
      }
    }
    return schema;
  }

  /**
   * Gives the indexed container for a block. If the parent holds no session state at its last
   * savepoint (null or zero bytes), it builds a fresh container from the parent, the input lists,
   * the block's WRITE parameters and the branch count. Otherwise it unmarshals the state that
   * writeOutputValues stored earlier. XML and I/O failures become InvalidDataContainerException
   * with the same message.
   */
  static IndexedAccessDataContainer createIndexedDataContainer(SessionToken session, VariableParallelismEBP ebp, DataContainer parentData,
      LogService logService) throws InvalidDataContainerException {

    String msg = "Creating the indexed access data container from the session state of the last savepoint of the parent data container failed.";
    // These lists and the branch count below are computed on both paths, but only the
    // fresh-container path passes them on.
    Map<ProcessModelParameter, List<? extends Serializable>> inputParameterValues = getInputParameterValues(session, ebp, parentData);
    int branchCount = VarParTools.branchCount(inputParameterValues);

    String lastSn = parentData.getLastSavepoint(session);
    byte[] iadc = parentData.restoreSessionState(session, lastSn);

    IndexedAccessDataContainer ret;
    // Null or empty state means no branch output has been stored yet, so there is nothing to
    // restore.
    if (iadc == null || iadc.length <= 0) {
      Logger lgr = logService.getClassSpecificJulLogger(IndexedAccessDataContainer.class);
      Set<ProcessModelParameter> outputParams = ebp.getParameters(ActivityConstants.AccessType.WRITE);
      ret = new DefaultIndexedAccessDataContainer(parentData, inputParameterValues, outputParams, branchCount, lgr);
    } else {
      try {
        Logger lgr = logService.getClassSpecificJulLogger(IndexedAccessDataContainer.class);
        // Unmarshalling uses the cached schema, which may be null when the XSD failed to load.
        ret = DtmUnmarshaller.getIndexedAccessDataContainerFromBytes(iadc, getIADCSchema(), session, parentData, lgr);
      } catch (XMLFormatException xmlfe) {
        throw new InvalidDataContainerException(msg, xmlfe, parentData);
      } catch (IOException ioe) {
        throw new InvalidDataContainerException(msg, ioe, parentData);
      }
    }

    return ret;
  }

  /**
   * Mandatory lists limit the count to the shortest one; only when no mandatory parameter exists
   * does the longest optional list decide. Example: mandatory sizes 3 and 5 plus optional size 7
   * give 3; optional sizes 2 and 4 alone give 4. A null mandatory input arrives as an empty list
   * and gives 0. An empty map falls through to Integer.MIN_VALUE.
   */
  static int branchCount(Map<? extends Parameter, ? extends List<?>> indexedInputParameters) {
    int longestOptional = Integer.MIN_VALUE;
    int shortestMandatory = Integer.MAX_VALUE;
    for (Map.Entry<? extends Parameter, ? extends List<?>> input : indexedInputParameters.entrySet()) {
      if (input.getKey().isOptional()) {
        longestOptional = Math.max(input.getValue().size(), longestOptional);
      } else {
        shortestMandatory = Math.min(input.getValue().size(), shortestMandatory);
      }
    }
    // MAX_VALUE still in place means no mandatory entry was seen.
    return (shortestMandatory < Integer.MAX_VALUE) ? shortestMandatory : longestOptional;
  }

  /**
   * SneakyThrows lets any checked exception not caught below leave the method undeclared.
   */
  @SneakyThrows
  static Map<ProcessModelParameter, List<? extends Serializable>> getInputParameterValues(SessionToken session,
      VariableParallelismEBP ebp, DataContainer parentData) throws InvalidDataContainerException {
    // Reads each indexed input from the parent as one list-valued UDT and maps its parameter to a
    // plain Java list.
    Collection<ProcessModelParameter> indexedInputParameters = ebp.getIndexedInputParameters();
    Map<ProcessModelParameter, List<? extends Serializable>> ret = new HashMap<>(indexedInputParameters.size());
    for (ProcessModelParameter inputParameter : indexedInputParameters) {
      String parameterName = inputParameter.getName();
      try {
        List<? extends Serializable> values;
        // A null value becomes an empty list, so branchCount sees it as length 0 rather than
        // failing.
        if (parentData.isNull(session, inputParameter.getName())) {
          values = new ArrayList<>(0);
        } else {
          UDTValue listValue = parentData.retrieveUDT(session, parameterName);
          // UDT type names starting with "List" are read through the ListUdt wrapper, which
          // try-with-resources closes after the wrapped list is taken. Any other UDT's stream is
          // deserialized with StreamTools and cast to a list.
          if (listValue.getUserDefinedType().startsWith("List")) {
            try (ListUdt listUdt = new ListUdt(listValue)) {
              values = listUdt.getListWrapped();
            }
          } else {
            values = (List<? extends Serializable>) StreamTools.fromInputStream(listValue.getInputStream());
          }
        }
        ret.put(inputParameter, values);
      } catch (NoSuchParameterException nspe) {
        // A missing parameter is reported as a general container error. Type, XML, I/O and
        // class-loading failures below all mean the value could not be read as a list, so they
        // become InvalidListValuedDataContainerException.
        throw new InvalidDataContainerException(parentData, parameterName, nspe);
      } catch (InvalidDataTypeException idte) {
        throw new InvalidListValuedDataContainerException(parentData, parameterName, idte);
      } catch (XMLFormatException xmlfe) {
        throw new InvalidListValuedDataContainerException(parentData, parameterName, xmlfe);
      } catch (IOException ioe) {
        throw new InvalidListValuedDataContainerException(parentData, parameterName, ioe);
      } catch (ClassNotFoundException cnfe) {
        throw new InvalidListValuedDataContainerException(parentData, parameterName, cnfe);
      }
    }
    return ret;
  }

  /**
   * Fills one branch's instance container from the indexed container. Each READ parameter of the
   * lightweight process whose name is an indexed input takes element index of its list; every
   * other parameter takes the parent's plain value. Nulls are copied as nulls.
   */
  static void initialiseDataContainer(SessionToken session, InstanceDataContainer instanceData, VariableParallelismEBP ebp,
      IndexedAccessDataContainer parentData, int index) throws InvalidDataContainerException {
    Collection<ProcessModelParameter> indexedInputParameters = ebp.getIndexedInputParameters();
    // Names are collected once, so each lookup below is a set test on the name.
    Set<String> indexedInputNames = new HashSet<>(indexedInputParameters.size());
    for (ProcessModelParameter indexedInputParameter : indexedInputParameters) {
      indexedInputNames.add(indexedInputParameter.getName());
    }

    Collection<ProcessModelParameter> inputParameters = ebp.getLightWeightProcess().getParameters(ActivityConstants.AccessType.READ);
    for (ProcessModelParameter inputParameter : inputParameters) {
      String parameterName = inputParameter.getName();
      try {
        boolean isNull;
        if (indexedInputNames.contains(parameterName)) {
          isNull = parentData.isNull(session, parameterName, index);
        } else {
          isNull = parentData.isNull(session, parameterName);
        }
        if (isNull) {
          // The continue skips the typed copy, which would otherwise try to read a value that is
          // not there.
          instanceData.setNull(parameterName);
          continue;
        }
        // The declared data type picks the matching typed retrieve and set pair; every case
        // branches on the indexed set in the same way.
        switch (inputParameter.getDataType()) {
          case BOOLEAN:
            boolean valueBoolean;
            if (indexedInputNames.contains(parameterName)) {
              valueBoolean = parentData.retrieveBoolean(session, parameterName, index);
            } else {
              valueBoolean = parentData.retrieveBoolean(session, parameterName);
            }
            instanceData.setBoolean(parameterName, valueBoolean);
            break;
          case DATE:
            Date valueDate;
            if (indexedInputNames.contains(parameterName)) {
              valueDate = parentData.retrieveDate(session, parameterName, index);
            } else {
              valueDate = parentData.retrieveDate(session, parameterName);
            }
            instanceData.setDate(parameterName, valueDate);
            break;
          case FLOAT:
            double valueFloat;
            if (indexedInputNames.contains(parameterName)) {
              valueFloat = parentData.retrieveFloat(session, parameterName, index);
            } else {
              valueFloat = parentData.retrieveFloat(session, parameterName);
            }
            instanceData.setFloat(parameterName, valueFloat);
            break;
          case INTEGER:
            long valueInteger;
            if (indexedInputNames.contains(parameterName)) {
              valueInteger = parentData.retrieveInteger(session, parameterName, index);
            } else {
              valueInteger = parentData.retrieveInteger(session, parameterName);
            }
            instanceData.setInteger(parameterName, valueInteger);
            break;
          case STRING:
            String valueString;
            if (indexedInputNames.contains(parameterName)) {
              valueString = parentData.retrieveString(session, parameterName, index);
            } else {
              valueString = parentData.retrieveString(session, parameterName);
            }
            instanceData.setString(parameterName, valueString);
            break;
          case URI:
            URI valueUri;
            if (indexedInputNames.contains(parameterName)) {
              valueUri = parentData.retrieveURI(session, parameterName, index);
            } else {
              valueUri = parentData.retrieveURI(session, parameterName);
            }
            instanceData.setURI(parameterName, valueUri);
            break;
          case USERDEFINED:
            UDTValue valueUdt;
            if (indexedInputNames.contains(parameterName)) {
              valueUdt = parentData.retrieveUDT(session, parameterName, index);
            } else {
              valueUdt = parentData.retrieveUDT(session, parameterName);
            }
            instanceData.setUDT(parameterName, valueUdt);
            break;
          default:
            // Reached only for an unlisted data type; with assertions disabled the parameter is
            // left unset and the loop goes on.
            assert false : inputParameter;
        }
      } catch (NoSuchParameterException nspe) {
        // Both failures are reported against the indexed container and the parameter being copied.
        throw new InvalidDataContainerException(parentData, parameterName, nspe);
      } catch (InvalidDataTypeException idte) {
        throw new InvalidDataContainerException(parentData, parameterName, idte);
      }
    }
  }

  /**
   * Copies one branch's WRITE outputs into slot index of the indexed container. It can validate
   * that slot, then flushes and persists the whole indexed container. It writes the marshalled
   * bytes as session state of the wrapped container, then sets that branch's savepoint, so a later
   * createIndexedDataContainer can restore them from the last savepoint.
   */
  static void writeOutputValues(SessionToken session, DataContainer instanceData, VariableParallelismEBP ebp, IndexedAccessDataContainer parentData,
      int index, boolean validate, LogService logService)
      throws InvalidDataContainerException, ValidationFailedException, IOException, XMLFormatException {
    Collection<ProcessModelParameter> outputParameters = ebp.getLightWeightProcess().getParameters(ActivityConstants.AccessType.WRITE);
    for (ProcessModelParameter outputParameter : outputParameters) {
      String parameterName = outputParameter.getName();
      try {
        // An output the branch marked as ignored is marked ignored at the same index instead of
        // being read and stored.
        if (instanceData.ignoredValue(parameterName)) {
          parentData.ignoreValue(session, parameterName, index);
        } else {
          // Same type dispatch as initialiseDataContainer, but it always writes to the indexed
          // slot.
          switch (outputParameter.getDataType()) {
            case BOOLEAN:
              boolean valueBoolean = instanceData.storedBoolean(parameterName);
              parentData.storeBoolean(session, parameterName, index, valueBoolean);
              break;
            case DATE:
              Date valueDate = instanceData.storedDate(parameterName);
              parentData.storeDate(session, parameterName, index, valueDate);
              break;
            case FLOAT:
              double valueFloat = instanceData.storedFloat(parameterName);
              parentData.storeFloat(session, parameterName, index, valueFloat);
              break;
            case INTEGER:
              long valueInteger = instanceData.storedInteger(parameterName);
              parentData.storeInteger(session, parameterName, index, valueInteger);
              break;
            case STRING:
              String valueString = instanceData.storedString(parameterName);
              parentData.storeString(session, parameterName, index, valueString);
              break;
            case URI:
              URI valueUri = instanceData.storedURI(parameterName);
              parentData.storeURI(session, parameterName, index, valueUri);
              break;
            case USERDEFINED:
              UDTValue valueUdt = instanceData.storedUDT(parameterName);
              parentData.storeUDT(session, parameterName, index, valueUdt);
              break;
            default:
              assert false : outputParameter;
          }
        }
      } catch (NoSuchParameterException nspe) {
        throw new InvalidDataContainerException(parentData, parameterName, nspe);
      } catch (InvalidDataTypeException idte) {
        throw new InvalidDataContainerException(parentData, parameterName, idte);
      }
    }
    // Runs before the flush and the state write, so a ValidationFailedException leaves the stored
    // session state and savepoint unchanged.
    if (validate) {
      parentData.validateWrittenValues(session, index);
    }
    parentData.flush(session);

    Logger lgr = logService.getClassSpecificJulLogger(IndexedAccessDataContainer.class);
    // Marshals the entire indexed container, not just this branch, against the cached schema,
    // which may be null.
    byte[] bytes = DtmMarshaller.getBytesForIndexedAccessDataContainer(parentData, getIADCSchema(), lgr);
    DataContainer dc = parentData.getWrappedDataContainer();
    dc.storeSessionState(session, bytes);
    // The savepoint name comes from the branch index, which ties the stored state to the branch
    // that last wrote.
    dc.setSavepoint(session, DefaultIndexedAccessDataContainer.getBranchSavepoint(index));
  }

  /**
   * Combines the execution status of the parallel instances. With no instances the result is
   * IE_FINISHED. Otherwise the ExecutionManager service gives the process manager of the first id,
   * and that manager's InstanceManager is used to aggregate the status of all ids.
   */
  static ProcessConstants.InstanceExecutionStatus aggregateStatus(SessionToken session, Collection<UUID> parallels, Registry registry)
      throws ServiceNotKnownException {
    ProcessConstants.InstanceExecutionStatus ret = ProcessConstants.InstanceExecutionStatus.IE_FINISHED;
    if (parallels.size() > 0) {
      UUID sampleId = parallels.iterator().next();
      URI[] processManagerURI = registry.getServiceOfType(session, "ExecutionManager", ExecutionManager.class).getProcessManager(session, sampleId);
      InstanceManager instanceManager = registry.getService(session, processManagerURI, ProcessManager.class).getInstanceManager();
      ret = ProcessManagerTools.aggregateStatus(session, parallels, instanceManager);
    }
    return ret;
  }

  /**
   * Passes the status straight through to ProcessManagerTools.mapToNodeState, which does the
   * mapping.
   */
  @Deprecated
  static ProcessConstants.NodeState mapToNodeState(ProcessConstants.InstanceExecutionStatus instanceExecutionStatus) {
    return ProcessManagerTools.mapToNodeState(instanceExecutionStatus);
  }

}
