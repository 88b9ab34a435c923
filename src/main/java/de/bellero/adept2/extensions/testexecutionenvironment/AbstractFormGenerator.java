/*
 * Builds the SWT form for an activity instance's input and output parameters, fills it from the
 * data context or from values kept on suspend, and writes the edited output values back to the
 * data context. setAndAddInputParameters puts each value it shows into the parameterValues map.
 * setAndAddOutputParameters reads that map when no restored value exists, so running the input
 * pass first lets a same-named output start from the input's value. Subclasses implement display
 * to return the chosen CloseAction. close, reset, suspend, kill and ActionButtonListener set
 * closeAction and shutdownRequested while holding this object's monitor, then call notifyAll so
 * any thread waiting on it wakes and can read the action. saveState captures modified output
 * values, which restoreState later hands back as restoredValues.
 */
package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract base class for form generation.
 */
public abstract class AbstractFormGenerator
{
	// attributes
	/**
	 * Logger
	 */
	protected Logger logger;

	/**
	 * Target activity
	 */
	protected ActivityInstance activityInstance;

	/**
	 * SWTContext
	 */
	protected SWTContext swtContext;

	/**
	 * DataContext from where the parameters are read from
	 */
	protected DataContext dataContext;

	/**
	 * Composite containing all the form items
	 */
	public GeneratedForm form;

	/**
	 * RuntimeEnvironment
	 */
	protected RuntimeEnvironment runtimeEnvironment;

	/**
	 * Controller to process output parameter values
	 */
	protected OutputParameterController controller;

	/**
	 * The user wants to close the form
	 */
	protected boolean userSignalled;

	/**
	 * The form is closing and is no longer available
	 */
	protected boolean shutdownRequested;

	/**
	 * Close behavior
	 */
	protected CloseAction closeAction;

	/**
	 * Contains all suspend saved values of the user
	 */
	protected Map<String, ParameterValue> restoredValues = null;

	/**
	 * Passed by FormConstructor into every GeneratedForm it builds, so the form knows whether it
	 * runs inside a test case.
	 */
	public final boolean testEnvironment;

	// enum
	/**
	 * Types of closing form
	 */
	public enum CloseAction
	{
		/**
		 * Execute
		 */
		EXECUTE,
		/**
		 * Execute test
		 */
		EXECUTE_TEST,
		/**
		 * Skip
		 */
		SKIP,
		/**
		 * Fail
		 */
		FAIL,
		/**
		 * Reset
		 */
		RESET,
		/**
		 * Kill
		 */
		KILL,
		/**
		 * Suspend
		 */
		SUSPEND
	}

	// constructor
	/**
	 * Create AbstractFormGenerator.
	 *
	 * @param activityInstance
	 *            on which the form is based
	 * @param swtContext
	 *            SWTContext
	 * @param dataContext
	 *            DAtaContext
	 * @param runtimeEnvironment
	 *            RuntimeEnvironment
	 * @param testEnvironment
	 *            true when test case is executing; otherwise false
	 */
	public AbstractFormGenerator(ActivityInstance activityInstance, SWTContext swtContext, DataContext dataContext, RuntimeEnvironment runtimeEnvironment, boolean testEnvironment)
	{
		this.activityInstance = activityInstance;
		this.swtContext = swtContext;
		this.dataContext = dataContext;
		this.runtimeEnvironment = runtimeEnvironment;
		this.testEnvironment = testEnvironment;
		// The logger comes from the runtime environment, so a null runtimeEnvironment makes the
		// constructor throw a NullPointerException.
		logger = runtimeEnvironment.getLogger();
	}

	// protected method
	/**
	 * @param suspend
	 *            a flag carrying info about the 'suspend' capability of the containing activity. When filling out forms
	 *            on display, we are controlled for permission to suspend and enable/disable specific controls.
	 *
	 * @return the close action that the user has selected to leave the form. Must not be null.
	 */
	protected abstract CloseAction display(boolean suspend);

	/**
	 * Stores output parameters.
	 *
	 * @param parameters
	 *            which should be stored
	 * @param controller
	 *            source of the values
	 * @param modified
	 *            true if only modified paemeter should be stored
	 */
	public void storeOutputParameters(Collection<ProcessModelParameter> parameters, OutputParameterController controller, boolean modified)
	{
		// A read-only data context turns the whole call into a no-op, so nothing is written even
		// when the controller holds edits.
		if (dataContext.isReadOnly())
		{
			return;
		}
		for (ProcessModelParameter operationParam : parameters)
		{
			// Virtual parameters are never written to the data context.
			if (operationParam.isVirtual())
			{
				continue;
			}
			String paramName = operationParam.getName();
			try
			{
				// With modified set, untouched parameters keep their current stored value; with it
				// cleared, every non-virtual parameter whose value is not null-flagged is written.
				if (modified && !controller.isModified(paramName))
				{
					continue;
				}
				ParameterValue value = controller.getParameterValue(paramName);
				// A null-flagged value is skipped rather than stored, so whatever the data context
				// held for this parameter stays unchanged.
				if (value.isNull)
				{
					continue;
				}
				// Each cast below needs the controller to hold the Java type that matches the data
				// type (Long for INTEGER, Double for FLOAT, byte[] for USERDEFINED, and so on); a
				// mismatch throws ClassCastException, which nothing here catches, so the loop ends
				// there.
				switch (operationParam.getDataType())
				{
					case INTEGER:
						Long longValue = (Long) value.value;
						dataContext.storeIntegerParameterValue(paramName, longValue);
						break;
					case FLOAT:
						Double doubleValue = (Double) value.value;
						dataContext.storeFloatParameterValue(paramName, doubleValue);
						break;
					case STRING:
						String stringValue = (String) value.value;
						dataContext.storeStringParameterValue(paramName, stringValue);
						break;
					case BOOLEAN:
						Boolean booleanValue = (Boolean) value.value;
						dataContext.storeBooleanParameterValue(paramName, booleanValue);
						break;
					case DATE:
						Date dateValue = (Date) value.value;
						dataContext.storeDateParameterValue(paramName, dateValue);
						break;
					case URI:
						URI uriValue = (URI) value.value;
						dataContext.storeURIParameterValue(paramName, uriValue);
						break;
					case USERDEFINED:
						// UDT values are held as raw bytes in the controller and are wrapped with
						// the parameter's UDT name before storing; try-with-resources closes the
						// wrapper once the store call returns.
						byte[] byteValue = (byte[]) value.value;
						String userDefinedType = operationParam.getUDTName();
						try (UDTValue udtValue = new ADEPT2UDTValue(byteValue, userDefinedType))
						{
							dataContext.storeUDTParameterValue(paramName, udtValue);
						}
						catch (IOException ioe)
						{
							// An IOException from creating or closing the wrapper is only logged,
							// and the loop moves on to the next parameter.
							if (logger.isLoggable(Level.WARNING))
							{
								String msg = "Could not create value for UDT '%1$s' for output parameter '%2$s'. Ignoring parameter.";
								msg = String.format(msg, userDefinedType, paramName);
								logger.log(Level.WARNING, msg, ioe);
							}
						}
						break;
					default:
						// An unknown data type fails only when assertions are enabled; otherwise
						// the parameter is passed over without a message.
						assert false : operationParam;
				}
			}
			catch (NoSuchParameterException nspe)
			{
				// A parameter missing from the data context, or one whose type differs there, is
				// logged at WARNING and the loop continues, so one bad parameter does not stop the
				// rest from being stored.
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Output parameter '%1$s' does exist in the activity but not in the data manager.";
					msg = String.format(msg, paramName);
					logger.log(Level.WARNING, msg, nspe);
				}
			}
			catch (InvalidDataTypeException idte)
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "The type of the output parameter '%1$s' differs between the activity and the data manager.";
					msg = String.format(msg, paramName);
					logger.log(Level.WARNING, msg, idte);
				}
			}
		}
	}

	/**
	 * Set and add output parameters in the form.
	 *
	 * @param outputParameters
	 *            ProcessModelParameter to be added
	 */
	protected void setAndAddOutputParameters(Collection<ProcessModelParameter> outputParameters, GeneratedForm form, OutputParameterController controller, Map<String, ParameterValue> parameterValues, Map<String, ParameterValue> restoredValues)
	{
		// Both parameter passes sort through parameterComparator, so inputs and outputs appear in
		// the same order. A TreeSet keeps only one of any two parameters that the comparator rates
		// equal.
		SortedSet<ProcessModelParameter> sortedOutputParameters = new TreeSet<>(parameterComparator);
		sortedOutputParameters.addAll(outputParameters);
		for (ProcessModelParameter processModelParameter : sortedOutputParameters)
		{
			if (processModelParameter.isVirtual())
			{
				continue;
			}
			String paramName = processModelParameter.getName();
			boolean createForm = true;
			// Only mandatory parameters, the non-optional ones, ask the controller and the form to
			// reject a missing value.
			boolean checkNull = !processModelParameter.isOptional();
			// The value is chosen in priority order. A value restored from a suspend comes first,
			// then a value already in parameterValues, such as one left by the input pass for the
			// same name. Otherwise the parameter starts from a ParameterValue holding null with
			// its null flag cleared.
			boolean restored = restoredValues != null && restoredValues.containsKey(paramName);
			ParameterValue value;
			if (restoredValues != null && restored)
			{
				value = restoredValues.get(paramName);
			}
			else
			{
				if (parameterValues.containsKey(paramName))
				{
					value = parameterValues.get(paramName);
				}
				else
				{
					value = new ParameterValue(null, false);
				}
			}

			switch (processModelParameter.getDataType())
			{
				case INTEGER:
					// In a read-only data context the value already stored takes over. An ignored
					// value becomes a null-flagged value; any other is read with its typed getter.
					// createForm is then passed to the form as false. If the lookup throws, the
					// stack trace is printed and the value chosen above stays. The other type
					// cases below repeat this pattern.
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								Long storedValue = dataContext.storedIntegerParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					// The controller registers the parameter first and reports whether its
					// starting value is valid; the form gets that flag with the value. Every case
					// keeps this order.
					boolean valid = controller.addIntegerParameter(paramName, value, restored, checkNull);
					form.addIntegerOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case FLOAT:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								Double storedValue = dataContext.storedFloatParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addFloatParameter(paramName, value, restored, checkNull);
					form.addFloatOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case STRING:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								String storedValue = dataContext.storedStringParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addStringParameter(paramName, value, restored, checkNull);
					form.addStringOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case BOOLEAN:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								Boolean storedValue = dataContext.storedBooleanParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addBooleanParameter(paramName, value, restored, checkNull);
					form.addBooleanOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case DATE:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								Date storedValue = dataContext.storedDateParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addDateParameter(paramName, value, restored, checkNull);
					form.addDateOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case URI:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								URI storedValue = dataContext.storedURIParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addURIParameter(paramName, value, restored, checkNull);
					form.addURIOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				case USERDEFINED:
					if (dataContext.isReadOnly())
					{
						try
						{
							if (dataContext.ignoredValue(paramName))
							{
								value = new ParameterValue(null, true);
							}
							else
							{
								UDTValue storedValue = dataContext.storedUDTParameterValue(paramName);
								value = new ParameterValue(storedValue, false);
							}
						}
						catch (NoSuchParameterException e)
						{
							e.printStackTrace();
						}
						catch (InvalidDataTypeException e)
						{
							e.printStackTrace();
						}
						createForm = false;
					}
					valid = controller.addUDTParameter(paramName, value, restored, checkNull);
					form.addUDTOutputParameter(paramName, value, controller, valid, checkNull, createForm);
					break;
				default:
					// Unknown data types add nothing to the controller or the form; the assertion
					// fires only when assertions are enabled.
					assert false : processModelParameter;
			}
		}
	}

	/**
	 * Orders parameters by their numeric "position" configuration entry, then by name, then by the
	 * identifier's most and least significant bits. Example: positions "2" and "10" give 2 - 10 =
	 * -8, so the first sorts ahead of the second even though "10" precedes "2" as text.
	 */
	protected static final Comparator<ProcessModelParameter> parameterComparator = new Comparator<ProcessModelParameter>()
	{
		@Override
		public int compare(ProcessModelParameter o1, ProcessModelParameter o2)
		{
			// Both identifier comparisons are computed up front but decide only when position and
			// name are tied, with the most significant bits checked before the least.
			int identifierCompare = Long.signum(o1.getIdentifierID().getMostSignificantBits() - o2.getIdentifierID().getMostSignificantBits());
			int identifierCompare2 = Long.signum(o1.getIdentifierID().getLeastSignificantBits() - o2.getIdentifierID().getLeastSignificantBits());
			int nameCompare = o1.getName().compareTo(o2.getName());
			int positionCompare = 0;
			// Integer.parseInt throws NumberFormatException when a position entry is present but
			// not a decimal integer, and that exception leaves the sorting call.
			String o1Pos = o1.getConfiguration().getString("position");
			String o2Pos = o2.getConfiguration().getString("position");
			// Position counts only when both parameters have one; if either lacks it,
			// positionCompare stays 0 and the names decide the order.
			if (o1Pos != null)
			{
				if (o2Pos != null)
					positionCompare = Integer.parseInt(o1Pos) - Integer.parseInt(o2Pos);
			}
			if (positionCompare != 0)
			{
				return positionCompare;
			}
			if (nameCompare != 0)
			{
				return nameCompare;
			}
			if (identifierCompare != 0)
			{
				return identifierCompare;
			}
			return identifierCompare2;
		}
	};

	/**
	 * Set and add input parameters in the form.
	 *
	 * @param inputParameters
	 *            to be added
	 */
	protected void setAndAddInputParameters(Collection<ProcessModelParameter> inputParameters, GeneratedForm form, InputParameterController controller, Map<String, ParameterValue> parameterValues, Map<String, ParameterValue> restoredValues, boolean editable)
	{
		// Uses the same ordering as the output pass, so parameters appear in a consistent sequence
		// on the form.
		SortedSet<ProcessModelParameter> sortedIputParameters = new TreeSet<>(parameterComparator);
		sortedIputParameters.addAll(inputParameters);
		for (ProcessModelParameter inputParam : sortedIputParameters)
		{
			if (inputParam.isVirtual())
			{
				continue;
			}
			String paramName = inputParam.getName();
			try
			{
				boolean checkNull = !inputParam.isOptional();
				// A NoSuchParameterException or InvalidDataTypeException thrown by any
				// data-context call in this block skips the rest of the case. The parameter then
				// reaches neither the controller, the form nor parameterValues.
				boolean isNull = dataContext.isNull(paramName);
				boolean restored = restoredValues != null && restoredValues.containsKey(paramName);
				switch (inputParam.getDataType())
				{
					case INTEGER:
						ParameterValue value;
						// A value restored from a suspend replaces whatever the data context
						// currently holds.
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							Long inputValue = null;
							// The typed getter is called only for values that are not null; a null
							// entry becomes ParameterValue(null, true).
							if (!isNull)
							{
								inputValue = dataContext.retrieveIntegerParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						boolean valid = true;
						// Only an editable form registers the parameter with the controller; a
						// display-only parameter is shown as valid with no check.
						if (editable)
							valid = controller.addIntegerParameter(paramName, value, restored, checkNull);
						form.addIntegerInputParameter(paramName, value, controller, valid, checkNull, editable);
						// Recording the shown value lets a later setAndAddOutputParameters call
						// prefill an output parameter of the same name.
						parameterValues.put(paramName, value);
						break;
					case FLOAT:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							Double inputValue = null;
							if (!isNull)
							{
								inputValue = dataContext.retrieveFloatParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addFloatParameter(paramName, value, restored, checkNull);
						form.addFloatInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					case STRING:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							String inputValue = null;
							if (!isNull)
							{
								inputValue = dataContext.retrieveStringParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addStringParameter(paramName, value, restored, checkNull);
						form.addStringInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					case BOOLEAN:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							Boolean inputValue = null;
							if (!isNull)
							{
								inputValue = dataContext.retrieveBooleanParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addBooleanParameter(paramName, value, restored, checkNull);
						form.addBooleanInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					case DATE:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							Date inputValue = null;
							if (!isNull)
							{
								inputValue = dataContext.retrieveDateParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addDateParameter(paramName, value, restored, checkNull);
						form.addDateInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					case URI:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							URI inputValue = null;
							if (!isNull)
							{
								inputValue = dataContext.retrieveURIParameterValue(paramName);
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addURIParameter(paramName, value, restored, checkNull);
						form.addURIInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					case USERDEFINED:
						if (restoredValues != null && restored)
						{
							value = restoredValues.get(paramName);
						}
						else
						{
							byte[] inputValue = null;
							if (!isNull)
							{
								// The form works with the UDT's bytes, not the UDTValue object,
								// matching the byte[] that storeOutputParameters expects.
								UDTValue udt = dataContext.retrieveUDTParameterValue(paramName);
								String udtName = udt.getUserDefinedType();
								try
								{
									// If getBytes fails, the warning is logged and inputValue
									// stays null while the null flag remains false.
									inputValue = udt.getBytes();
								}
								catch (IOException ioe)
								{
									if (logger.isLoggable(Level.WARNING))
									{
										String msg = "Could not retrieve value for UDT '%1$s' for input parameter '%2$s'. Ignoring parameter.";
										msg = String.format(msg, udtName, paramName);
										logger.log(Level.WARNING, msg, ioe);
									}
								}
							}
							value = new ParameterValue(inputValue, isNull);
						}
						valid = true;
						if (editable)
							valid = controller.addUDTParameter(paramName, value, restored, checkNull);
						form.addUDTInputParameter(paramName, value, controller, valid, checkNull, editable);
						parameterValues.put(paramName, value);
						break;
					default:
						// Unknown data types are neither registered nor shown; the assertion fires
						// only when assertions are enabled.
						assert false : inputParam;
				}
			}
			catch (NoSuchParameterException nspe)
			{
				// Problems in the data context are logged at WARNING and the loop goes on to the
				// next input parameter.
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Input parameter '%1$s'does exist in the activity but not in the data manager.";
					msg = String.format(msg, paramName);
					logger.log(Level.WARNING, msg, nspe);
				}
			}
			catch (InvalidDataTypeException idte)
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "The type of the input parameter '%1$s' differs between the activity and the data manager.";
					msg = String.format(msg, paramName);
					logger.log(Level.WARNING, msg, idte);
				}
			}
		}
	}

	// public method
	/**
	 * Closes the form via the execute button.
	 *
	 * @return true, if direct close, otherwise false. Since forms may wait for user input, the close is not done
	 *         immediately in this case
	 */
	public boolean close()
	{
		// Every close path locks this object, so only the first request sets closeAction; later
		// calls find shutdownRequested set.
		synchronized (this)
		{
			if (!shutdownRequested)
			{
				// A consistent form closes with EXECUTE at once and wakes any thread waiting on
				// this object.
				if (controller.checkConsistency())
				{
					closeAction = CloseAction.EXECUTE;
					shutdownRequested = true;
					notifyAll();
					return true;
				}
				else
				{
					// Form is in a not valid state and we can not close it in this state!
					Display.getDefault().syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							MessageDialog messageDialog = new MessageDialog(new Shell(), "Form not valid", null, "The values in the Form aren't valid yet!\nWhat should I do?", MessageDialog.WARNING, 2, "Fail", "Suspend", "Abort (Do nothing)");
							switch (messageDialog.open())
							{
								case 0:
									closeAction = CloseAction.FAIL;
									break;
								case 1:
									closeAction = CloseAction.SUSPEND;
									break;
								case 2:
									// Abort returns from the runnable with closeAction unchanged,
									// so the check below keeps the form open.
									return;
								default:
									break;
							}
						};
					});
					// Only a Fail or Suspend answer ends the form here; any other answer falls
					// through so close returns false.
					if (closeAction == CloseAction.FAIL || closeAction == CloseAction.SUSPEND)
					{
						shutdownRequested = true;
						notifyAll();
						return true;
					}
				}
			}
			else
			{
				// A form already shutting down counts as closed, so a repeated close reports true
				// without changing closeAction.
				return true;
			}
		}
		// Reached only when the form stays open after an invalid-state dialog.
		return false;
	}

	/**
	 * Closes the form via the reset button.
	 */
	public void reset()
	{
		synchronized (this)
		{
			// The first request wins: once shutdownRequested is set, a later reset leaves
			// closeAction as it was. userSignalled is not set here.
			if (!shutdownRequested)
			{
				closeAction = CloseAction.RESET;
				shutdownRequested = true;
				notifyAll();
			}
		}
	}

	/**
	 * Closes the form via the suspend button.
	 */
	public void suspend()
	{
		synchronized (this)
		{
			// Same first-request-wins rule as reset; only the SUSPEND action differs.
			if (!shutdownRequested)
			{
				closeAction = CloseAction.SUSPEND;
				shutdownRequested = true;
				notifyAll();
			}
		}
	}

	/**
	 * Closes the form with the kill action.
	 */
	public void kill()
	{
		synchronized (this)
		{
			// Same first-request-wins rule as reset, here with KILL; a kill arriving after another
			// close request has no effect.
			if (!shutdownRequested)
			{
				closeAction = CloseAction.KILL;
				shutdownRequested = true;
				notifyAll();
			}
		}
	}

	/**
	 * Save the current state of the output parameters (new, modified) in a Map, so it can be restored.<br>
	 * (Workaround: Input parameters don't need to be saved)
	 *
	 * @param parameters
	 *            to save
	 * @param controller
	 *            source of parameter values
	 * @return Map which is mapping the values to param names
	 */
	protected Map<String, ParameterValue> saveState(Collection<ProcessModelParameter> parameters, OutputParameterController controller)
	{
		// Only non-virtual output parameters the controller reports as modified are captured,
		// keyed by name. Unmodified ones start again from the data context or parameterValues when
		// restored.
		Map<String, ParameterValue> result = new HashMap<>(parameters.size());
		for (ProcessModelParameter processModelParameter : parameters)
		{
			if (processModelParameter.isVirtual())
			{
				continue;
			}
			String paramName = processModelParameter.getName();
			if (!controller.isModified(paramName))
			{
				continue;
			}
			// The map holds the controller's ParameterValue objects as returned; restoreState
			// passes a map of this kind back in.
			ParameterValue value = controller.getParameterValue(paramName);
			result.put(paramName, value);
		}
		return result;
	}

	/**
	 * Keeps the given map in restoredValues. The setAndAdd methods take restored values through
	 * their own parameter and do not read this field directly.
	 */
	public void restoreState(Map<String, ParameterValue> resumedValues)
	{
		restoredValues = resumedValues;
	}

	/**
	 * True only after an ActionButtonListener has handled a selection; close, reset, suspend and
	 * kill never set it.
	 */
	public boolean hasUserSignalled()
	{
		return userSignalled;
	}

	/**
	 * Builds a GeneratedForm under the given parent, stores it in the outer form field and updates
	 * it. As a Runnable it can be handed to the SWT Display, since SWT widgets must be created on
	 * the UI thread.
	 */
	protected class FormConstructor implements Runnable
	{
		protected Composite parent;
		protected String name;
		protected final String description;

		public FormConstructor(Composite parent, String name, String description)
		{
			this.parent = parent;
			this.name = name;
			this.description = description;
		}

		@Override
		public void run()
		{
			// Replaces whatever form the generator held before, so the form field always points at
			// the most recently built form.
			form = new GeneratedForm(parent, name, description, testEnvironment);
			form.update();
		}
	}

	/**
	 * Disposes the composite it was given; its own form field hides the generator's form field
	 * inside this class.
	 */
	protected class FormDisposer implements Runnable
	{
		protected Composite form;

		public FormDisposer(Composite form)
		{
			this.form = form;
		}

		@Override
		public void run()
		{
			form.dispose();
		}
	}

	/**
	 * Listener for buttons to do different action (e.g. Reset, Suspend, ...)
	 *
	 */
	protected class ActionButtonListener implements SelectionListener
	{
		/**
		 * The close action this button requests when it is pressed.
		 */
		private final CloseAction action;

		public ActionButtonListener(CloseAction closeAction)
		{
			this.action = closeAction;
		}

		@Override
		public void widgetSelected(SelectionEvent e)
		{
			synchronized (AbstractFormGenerator.this)
			{
				// The confirmation is asked only when a mandatory field is empty and the data
				// context can be written; a read-only context closes at once.
				if (!controller.checkIfAllFieldsFilled() && !dataContext.isReadOnly())
				{
					// A one-element array carries the answer out of the anonymous Runnable. It
					// starts false, so any dialog result other than Yes (index 0) cancels the
					// close.
					final boolean[] confirm = new boolean[1];
					Display.getDefault().syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							MessageDialog messageDialog = new MessageDialog(new Shell(), "Info", null, "One or more of the mandatory fields do not contain a value!\nConfirm anyway?", MessageDialog.QUESTION, 2, IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL);
							switch (messageDialog.open())
							{
								case 0:
									confirm[0] = true;
									break;
								case 1:
									confirm[0] = false;
									break;
								default:
									break;
							}
						};
					});
					if (!confirm[0])
					{
						return;
					}
				}
				// Unlike close, reset, suspend and kill, this does not check shutdownRequested, so
				// a button press after an earlier close request overwrites closeAction.
				closeAction = action;
				shutdownRequested = true;
				// Marks that the user pressed the button, which hasUserSignalled then reports.
				userSignalled = true;
				AbstractFormGenerator.this.notifyAll();
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{
			// A default selection runs through the same confirmation and close logic as a normal
			// selection.
			widgetSelected(e);
		}
	}
}
