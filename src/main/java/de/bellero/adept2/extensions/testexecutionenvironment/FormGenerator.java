/*
 * Builds a parameter form for one activity instance on the SWT display thread, then blocks the
 * calling thread until a button choice or a shutdown from the runtime environment ends the wait.
 * In input mode only read parameters are shown; in output mode the read parameters are shown again
 * and the write parameters are added, seeded from the data context's output map. When the chosen
 * action is EXECUTE or EXECUTE_TEST, modified values are written back to the TestEEDataContext.
 * The form is then disposed asynchronously, and saveState later uses the mode recorded by the most
 * recent display call.
 */
package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/** FormGenerator generates and manages a parameter form for an activity instance.
 * <p>
 * All input and output parameters of an activity instance can be examined and adjusted.
 * The (user) decisions are signaled to the main caller using an object monitor. */
public class FormGenerator extends AbstractFormGenerator
{
    /** Indicates whether form manages input or output */
    private boolean inputOnly;


    /**
     * Constructs the FormGenerator.
     *
     * @param activityInstance current activity instance
     * @param context the SWTContext
     * @param dataContext the dataContext to get new values from
     * @param runtimeEnvironment reference to the runtime environment
     **/
    public FormGenerator(ActivityInstance activityInstance, 
	    				 SWTContext context, 
	    				 TestEEDataContext dataContext, 
	    				 RuntimeEnvironment runtimeEnvironment)
	{
		super(activityInstance, context, dataContext, runtimeEnvironment, true);
	}

    @Override
    protected CloseAction display(boolean inputOnly)
    {
		// Kept in a field so saveState can pick READ or WRITE parameters; before any display call
		// it is false, so saveState uses the WRITE parameters.
		this.inputOnly = inputOnly;

		Composite parentForm = swtContext.getParentComposite();
	
		// syncExec waits until the constructor runnable has finished on the UI thread, so the
		// steps below run only after the form is built.
		parentForm.getDisplay().syncExec(new FormConstructor(parentForm, (inputOnly ?
			"Input Parameters for Activity:\n  " : "Output Parameters for Activity:\n  ") + activityInstance.getName(), 
			activityInstance.getDescription() + 
			"\n" +
			(inputOnly ? "Please verify and/or modify the Input Parameters!" : 
					     "Please verify and/or modify the Output Parameters!") +
			"\nNote: Mandatory Parameters may not be null!"));
		
		try
		{
			// Both controllers wrap the same form; the controller field keeps the one for the
			// current mode for the consistency check and saveState.
			OutputParameterController outputController = new OutputParameterController(form);
			InputParameterController inputController = new InputParameterController(form);
	
			controller = inputOnly ? inputController : outputController;
		    
			// Read parameters are added in both modes, but restored values are passed only in
			// input mode; output mode passes null instead.
			setAndAddInputParameters(activityInstance.getParameters(AccessType.READ),
									 form,
									 inputController,
									 new HashMap<>(),
									 inputOnly ? restoredValues : null,
									 inputOnly);
			
			setControlButtons(inputOnly);
	
			if (!inputOnly)
			{	
				// Write parameters appear only in output mode and take their current values from
				// the data context's output map.
				setAndAddOutputParameters(activityInstance.getParameters(AccessType.WRITE),
										  form,
										  outputController, 
										  ((TestEEDataContext) dataContext).getOutputMap(),
										  restoredValues);
			}
	
			//refresh layout
			parentForm.getDisplay().syncExec(new Runnable()
			{
				@Override
			    public void run()
			    {
					// Layout runs after all parameter widgets and buttons are added, so the new
					// widgets get sized and placed.
					parentForm.layout();
			    }
			});
			
			
		
			// A notify wakes the wait; if shutdown was already requested the wait is skipped, and
			// an InterruptedException just leads to another pass of the loop.
			do
			{
			    // wait for signal
			    synchronized (this)
			    {
			    	try
			    	{
			    		if (!shutdownRequested)
			    		{
			    			wait();
			    		}
			    	}
			    	catch (InterruptedException ie)
			    	{
			    		//try again later
			    	}
			    }
			
			    if (!userSignalled)
			    {
			    	// Runtime events are dispatched only when no button was pressed, and the
			    	// dispatch result decides whether the loop ends.
			    	shutdownRequested = runtimeEnvironment.dispatch();
			    }
			}
			while (shutdownRequested == false);


	        // close the form
			form.disableParameters();
	
			// SKIP, SUSPEND and FAIL leave the data context untouched.
			if (closeAction == CloseAction.EXECUTE ||
			    closeAction == CloseAction.EXECUTE_TEST)
			{
			    // A button choice stores values without the consistency check; if the loop ended
			    // through shutdown instead, values are stored only when the controller reports
			    // consistency, otherwise the result becomes FAIL.
			    if (userSignalled)
			    {
			    	if (inputOnly)
			    	{
			    		storeInputParameters(activityInstance.getParameters(AccessType.READ), inputController);
			    	}
			    	else
			    	{
			    		storeOutputParameters(activityInstance.getParameters(AccessType.WRITE),
									    	  outputController,
									    	  true);
			    	}
			    }
			    else if (controller.checkConsistency())
			    {
			    	if (inputOnly)
			    	{
			    		storeInputParameters(activityInstance.getParameters(AccessType.READ), inputController);
			    	}
			    	else
			    	{
			    		storeOutputParameters(activityInstance.getParameters(AccessType.WRITE),
									    	  outputController,
									    	  true);
			    	}
			    }
			    else
			    {
			    	closeAction = CloseAction.FAIL;
			    }
			}
		}
		finally
		{
			// Disposal is queued in the finally block, so the form is removed even if storing
			// throws; the field is cleared so no later call reaches the disposed form.
			parentForm.getDisplay().asyncExec(new FormDisposer(form));
			form = null;
		}
	
		return closeAction;
    }

    /**
     * Store input data
     *
     * @param parameters parameters
     * @param controller parameter controller
     */
    private void storeInputParameters(Collection<ProcessModelParameter> parameters,
    								  InputParameterController controller)
    {
		TestEEDataContext dataContext = (TestEEDataContext) this.dataContext;
	    Iterator<ProcessModelParameter> iterator = parameters.iterator();

	    while (iterator.hasNext())
	    {
			ProcessModelParameter parameter = iterator.next();
			
			// Virtual and unmodified parameters are skipped, so only edited values override the
			// data context.
			if (parameter.isVirtual())
			{
				// skip virtual parameters
				continue;
			}
			
			String parameterName = parameter.getName();
	
			// value modified ?
			if (!controller.isModified(parameterName))
			{
				// skip unmodified values
			    continue;
			}
		
			ParameterValue parameterValue = controller.getParameterValue(parameterName);
			// A parameter marked null is overridden as null before its type is looked at.
			if (parameterValue.isNull)
			{
				dataContext.overrideNull(parameterName);
			    continue;
			}
		
			switch (parameter.getDataType())
			{
				// Each type uses its own typed getter and override, e.g. an INTEGER parameter
				// "count" edited to 5 is stored via overrideIntegerParameterValue("count", 5L).
				case INTEGER:
				{
					Long value = controller.getIntegerParameter(parameterName);
					dataContext.overrideIntegerParameterValue(parameterName, value);
				}
			    break;
				case FLOAT:
				{
					Double value = controller.getFloatParameter(parameterName);
					dataContext.overrideFloatParameterValue(parameterName, value);
				}
			    break;
				case STRING:
				{
					String value = controller.getStringParameter(parameterName);
					dataContext.overrideStringParameterValue(parameterName, value);
				}
				break;
				case BOOLEAN:
				{
					Boolean value = controller.getBooleanParameter(parameterName);
					dataContext.overrideBooleanParameterValue(parameterName, value);
				}
				break;
				case DATE:
				{
					Date value = controller.getDateParameter(parameterName);
					dataContext.overrideDateParameterValue(parameterName, value);
				}
				break;
				case URI:
				{
					URI value = controller.getURIParameter(parameterName);						
					dataContext.overrideURIParameterValue(parameterName, value);
				}
				break;
				case USERDEFINED:
				{
					logger.warning("Modifying UDT Parameter. This may lead to unexpected results!");
					byte[] byteValue = controller.getUDTParameter(parameterName);
					String userDefinedType = parameter.getUDTName();
					
					// try-with-resources closes the UDT value after the override call returns.
					try (UDTValue udtValue = new ADEPT2UDTValue(byteValue, userDefinedType))
					{
						dataContext.overrideUDTParameterValue(parameter.getName(), udtValue);
					}
					catch (IOException ioe)
					{
						String msg = "Could not create value for UDT '%1$s' for input parameter '%2$s'. Ignoring parameter.";
						msg = String.format(msg, userDefinedType, parameterName);
						// The IOException is wrapped and thrown, which ends the loop, so
						// parameters after this one are not stored.
						throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTStreamWritingFailed", 890_000L, ioe);
					}
				}
				break;
				default:
					// Unhandled types stop here only when assertions are enabled; otherwise they
					// are passed over.
					assert false : parameter;
				}
	    }
    }

    
    protected void setControlButtons(boolean input)
    {
    	// Input mode offers execute, test and skip; output mode offers one close button that maps
    	// to EXECUTE, so closing still stores the output values.
    	if (input)
    	{
    		form.addExecuteAction(new ActionButtonListener(CloseAction.EXECUTE), true);
    		form.addExecuteTestAction(new ActionButtonListener(CloseAction.EXECUTE_TEST), true);
    		form.addSkipAction(new ActionButtonListener(CloseAction.SKIP), true);
    	}
    	else
    	{
    		form.addCloseAction(new ActionButtonListener(CloseAction.EXECUTE), true, false);
    	}
    	
    	// Suspend and fail are offered in both modes.
    	form.addSuspendAction(new ActionButtonListener(CloseAction.SUSPEND), true);
    	form.addFailAction(new ActionButtonListener(CloseAction.FAIL), true);
    }
    
    /**
     * Gathers the current form values through the controller of the last display call, for the
     * parameter set of that call's mode.
     */
    public Map<String, ParameterValue> saveState()
    {
    	Collection<ProcessModelParameter> parameters = null;
    	if (inputOnly)
    	{
    		parameters = activityInstance.getParameters(AccessType.READ);
    	}
    	else
    	{
    		parameters = activityInstance.getParameters(AccessType.WRITE);
    	}
    	return saveState(parameters, controller);
    }
}
