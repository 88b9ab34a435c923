/*
 * Turns process-model parameters and their values into pairs of a model value from
 * ParameterFactory and a graphical parameter from GraphicalParameterToolkit. There are two routes.
 * The first getParameter reads one value straight from an InputDataContext. Alternatively,
 * getParameterValues reads a whole collection into (parameter, isNull, value) triples, and the
 * second getParameter builds the pair from those parts. Virtual parameters, type mismatches and
 * unknown data types produce null or are dropped. Parameters missing from the context become null
 * values after a log entry. setEnabled acts on whatever graphicalParameters holds, and
 * allParametersAdded is an empty hook.
 */
package de.bellero.adept2.extensions.generatedforms2.controller;

import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.ParameterFactory;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameterToolkit;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ParameterController {

  /**
   * Receives the virtual-parameter notices, missing-parameter messages and type-mismatch errors
   * written by every method here.
   */
  protected final Logger logger;

  protected final GraphicalParameterToolkit graphicalToolkit;

  protected final ParameterFactory modelFactory;

  /**
   * Graphical parameters that setEnabled switches; it starts empty and nothing in this class adds
   * to it.
   */
  protected final List<GraphicalParameter<?>> graphicalParameters;

  protected ParameterController(ParameterFactory modelFactory,
      GraphicalParameterToolkit graphicalToolkit, Logger logger) {
    this.modelFactory = modelFactory;
    this.graphicalToolkit = graphicalToolkit;
    this.graphicalParameters = new ArrayList<>();
    this.logger = logger;
  }

  /**
   * Empty default called with the finished form; overriding it is optional.
   */
  public void allParametersAdded(ConsistentGeneratedSWTForm form) {
    // Do nothing
  }

  /**
   * Blocks until every live control has been switched, because syncExec waits for the UI thread to
   * run each update.
   */
  public void setEnabled(final boolean enabled) {
    for (final GraphicalParameter<?> graphicalParameter : this.graphicalParameters) {
      // Disposed controls are skipped before getDisplay is called, since SWT throws for most calls
      // on a disposed widget.
      if (!graphicalParameter.getValueControl().isDisposed()) {
        // Runs on the control's own display thread because SWT widgets may only be changed from
        // their UI thread.
        graphicalParameter.getValueControl().getDisplay().syncExec(new Runnable() {

          @Override
          public void run() {
            graphicalParameter.setEnabled(enabled);
          }
        });
      }
    }
  }

  /**
   * Returns null for a virtual parameter, for a type mismatch between activity and data manager,
   * and for an unknown data type. A parameter missing from the context is not an error: it yields
   * a null value and logs nspeMsg.
   */
  protected Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> getParameter(
      ProcessModelParameter parameter, InputDataContext dataContext, boolean outputParameter,
      boolean editable, String nspeMsg) {
    String parameterName = parameter.getName();
    // A missing output parameter is expected and logged at FINER, while a missing input is logged
    // at SEVERE.
    Level valueMissingLogLevel = outputParameter ? Level.FINER : Level.SEVERE;

    // Virtual parameters are rejected before any context access, so they never reach the factory
    // or toolkit.
    if (parameter.isVirtual()) {
      this.logger
          .info(
              String.format(
                  "Tried to add the virtual %s parameter '%s'. It will be ignored.",
                  outputParameter ? "output" : "input", parameterName));
      return null;
    }

    try {
      ADEPTValue<? extends Serializable> modelValue;
      GraphicalParameter<?> graphicalParameter;

      switch (parameter.getDataType()) {
        case INTEGER: {
          // Integer, float, date, URI and user-defined values default to null, while string
          // defaults to an empty string and boolean to FALSE; the default is what model and view
          // receive whenever isNull is true.
          Long initialValue = null;
          boolean isNull;
          try {
            // isNull is asked first and the typed value is fetched only when it is false, so a
            // null parameter never triggers a retrieve call.
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveIntegerParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            // A parameter unknown to the data manager is treated exactly like a null value from
            // here on.
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          // Model and view get the same initial value and null flag, so both start out in the same
          // state.
          modelValue = this.modelFactory.createIntegerValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createIntegerParameter(parameter,
              outputParameter, initialValue, isNull, editable);
          break;
        }
        case FLOAT: {
          Double initialValue = null;
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveFloatParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          modelValue = this.modelFactory.createFloatValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createFloatParameter(parameter,
              outputParameter, initialValue, isNull, editable);
          break;
        }
        case STRING: {
          // A null string parameter still hands "" rather than null to model and view.
          String initialValue = "";
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveStringParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          modelValue = this.modelFactory.createStringValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createStringParameter(parameter,
              outputParameter, initialValue, isNull, editable);
          break;
        }
        case BOOLEAN: {
          // A null boolean parameter still hands FALSE to model and view.
          Boolean initialValue = Boolean.FALSE;
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveBooleanParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          modelValue = this.modelFactory.createBooleanValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createBooleanParameter(parameter,
              outputParameter, initialValue, isNull, editable);
          break;
        }
        case DATE: {
          Long initialValue = null;
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              // The Date is stored as epoch milliseconds via getTime, so the date factory and
              // toolkit methods take a Long.
              initialValue = dataContext.retrieveDateParameterValue(parameterName).getTime();
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          modelValue = this.modelFactory.createDateValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createDateParameter(parameter,
              outputParameter, initialValue, isNull, editable);
          break;
        }
        case URI: {
          URI initialValue = null;
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveURIParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          modelValue = this.modelFactory.createURIValue(initialValue, isNull,
              parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createURIParameter(parameter, outputParameter,
              initialValue, isNull, editable);
          break;
        }
        case USERDEFINED: {
          UDTValue initialValue = null;
          boolean isNull;
          try {
            isNull = dataContext.isNull(parameterName);
            if (!isNull) {
              initialValue = dataContext.retrieveUDTParameterValue(parameterName);
            }
          } catch (NoSuchParameterException nspe) {
            isNull = true;
            this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
          }
          // copy the UDT value before handing it to model and view
          initialValue = ADEPT2UDTValue.cloneUnchecked(initialValue, false);
          // The one copy made above is shared by model and view, so both hold the same instance
          // while the context's object stays separate.
          modelValue = this.modelFactory.createUDTValue(parameter.getUDTName(), initialValue,
              isNull, parameter.isOptional());
          graphicalParameter = this.graphicalToolkit.createUDTParameter(parameter, outputParameter,
              initialValue, isNull, editable, true);
          break;
        }
        default:
          // With assertions disabled an unexpected data type is not signalled and simply yields
          // null.
          assert false : parameter;
          return null;
      }
      return new Pair<>(modelValue, graphicalParameter);
    } catch (InvalidDataTypeException e) {
      // A type conflict from any retrieve call ends here, discarding the parameter. In the message
      // %2$s explicitly takes the second argument; for an output parameter named x it reads "The
      // type of the output parameter 'x'  differs ...".
      this.logger
          .severe(String.format(
              "The type of the %s parameter '%2$s'  differs between the activity and the data manager.",
              outputParameter ? "output" : "input", parameterName));
      return null;
    }
  }

  /**
   * Builds the pair from an already known null flag and value without touching any context, for
   * example from a triple returned by getParameterValues. initialValue is cast to the class that
   * matches the data type (Long for both integer and date), so a value of another class throws
   * ClassCastException. Virtual parameters are not filtered here.
   */
  protected Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> getParameter(
      ProcessModelParameter parameter, boolean isNull, Object initialValue,
      boolean outputParameter, boolean editable) {
    ADEPTValue<? extends Serializable> modelValue;
    GraphicalParameter<?> graphicalParameter;

    switch (parameter.getDataType()) {
      case INTEGER:
        modelValue = this.modelFactory.createIntegerValue((Long) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createIntegerParameter(parameter,
            outputParameter, (Long) initialValue, isNull, editable);
        break;
      case FLOAT:
        modelValue = this.modelFactory.createFloatValue((Double) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createFloatParameter(parameter, outputParameter,
            (Double) initialValue, isNull, editable);
        break;
      case STRING:
        modelValue = this.modelFactory.createStringValue((String) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createStringParameter(parameter,
            outputParameter, (String) initialValue, isNull, editable);
        break;
      case BOOLEAN:
        modelValue = this.modelFactory.createBooleanValue((Boolean) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createBooleanParameter(parameter,
            outputParameter, (Boolean) initialValue, isNull, editable);
        break;
      case DATE:
        modelValue = this.modelFactory.createDateValue((Long) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createDateParameter(parameter, outputParameter,
            (Long) initialValue, isNull, editable);
        break;
      case URI:
        modelValue = this.modelFactory.createURIValue((URI) initialValue, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createURIParameter(parameter, outputParameter,
            (URI) initialValue, isNull, editable);
        break;
      case USERDEFINED: {
        // copy the UDT value before handing it to model and view
        UDTValue udt = ADEPT2UDTValue.cloneUnchecked((UDTValue) initialValue, false);
        // The copy is taken here because getParameterValues stores user-defined values without
        // cloning them.
        modelValue = this.modelFactory.createUDTValue(parameter.getUDTName(), udt, isNull,
            parameter.isOptional());
        graphicalParameter = this.graphicalToolkit.createUDTParameter(parameter, outputParameter,
            udt, isNull, editable, true);
        break;
      }
      default:
        // With assertions disabled an unexpected data type silently yields null.
        assert false : parameter;
        return null;
    }
    return new Pair<>(modelValue, graphicalParameter);
  }

  /**
   * Returns one triple per usable parameter, in iteration order. Virtual parameters, type
   * conflicts and unknown data types are left out, so the list can be shorter than the input. The
   * caller picks the log level for missing parameters, and every message refers to input
   * parameters.
   */
  protected List<Triple<ProcessModelParameter, Boolean, Object>> getParameterValues(
      Collection<ProcessModelParameter> parameters, InputDataContext dataContext,
      Level valueMissingLogLevel) {
    // The capacity is only an upper bound, because skipped parameters add no entry.
    List<Triple<ProcessModelParameter, Boolean, Object>> ret = new ArrayList<>(parameters.size());

    for (ProcessModelParameter parameter : parameters) {
      String parameterName = parameter.getName();

      // Unlike the single getParameter method, this only logs and moves on to the next parameter
      // instead of returning.
      if (parameter.isVirtual()) {
        this.logger.info(String.format(
            "Tried to add the virtual input parameter '%s'. It will be ignored.", parameterName));
        continue;
      }

      try {
        // The message is built for every parameter, even when it is never logged.
        String nspeMsg = String
            .format(
                "Input parameter '%s' does exist in the activity but not in the data manager. Using NULL.",
                parameterName);

        switch (parameter.getDataType()) {
          case INTEGER: {
            Long initialValue = null;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                initialValue = dataContext.retrieveIntegerParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            // isNull is boxed into the triple's Boolean slot; when it is true, the value slot
            // still carries the type's default.
            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case FLOAT: {
            Double initialValue = null;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                initialValue = dataContext.retrieveFloatParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case STRING: {
            // The empty-string default travels in the triple even when isNull is true.
            String initialValue = "";
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                initialValue = dataContext.retrieveStringParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case BOOLEAN: {
            // The FALSE default travels in the triple even when isNull is true.
            Boolean initialValue = Boolean.FALSE;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                initialValue = dataContext.retrieveBooleanParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case DATE: {
            Long initialValue = null;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                // Dates are stored as epoch milliseconds, matching the Long cast the second
                // getParameter applies for DATE.
                initialValue = dataContext.retrieveDateParameterValue(parameterName).getTime();
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case URI: {
            URI initialValue = null;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                initialValue = dataContext.retrieveURIParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          case USERDEFINED: {
            UDTValue initialValue = null;
            boolean isNull;
            try {
              isNull = dataContext.isNull(parameterName);
              if (!isNull) {
                // The retrieved value goes into the triple without copying; the second
                // getParameter makes the copy later.
                initialValue = dataContext.retrieveUDTParameterValue(parameterName);
              }
            } catch (NoSuchParameterException nspe) {
              isNull = true;
              this.logger.log(valueMissingLogLevel, nspeMsg, nspe);
            }

            Triple<ProcessModelParameter, Boolean, Object> value = new Triple<>(parameter, isNull,
                initialValue);
            ret.add(value);
            break;
          }
          default:
            // With assertions disabled an unexpected type simply adds no triple, and the loop
            // continues.
            assert false : parameter;
        }
      } catch (InvalidDataTypeException e) {
        // A type conflict drops only this parameter; the loop continues with the next one.
        this.logger
            .severe(String
                .format("The type of the input parameter '%1$s'  differs between the activity and the data manager.",
                    parameterName));
      }
    }
    // Can be empty when every parameter was virtual, mismatched or of an unknown type.
    return ret;
  }

}
