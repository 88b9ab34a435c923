/*
 * Builds a form of parameters that the user can see but not change. Each ProcessModelParameter is
 * turned by the inherited getParameter into a model value and a graphical editor. The editor is
 * put on the form, and the two are then linked by data bindings inside the model value's realm.
 * One entry point resolves and binds every parameter on the calling thread. The other reads all
 * values from the data context first, then adds and binds them inside one synchronous Display
 * call. Both end with allParametersAdded, and outputParameter, fixed at construction, goes into
 * every form and model call.
 */
package de.bellero.adept2.extensions.generatedforms2.controller;

import de.bellero.adept2.extensions.generatedforms2.databinding.ADEPTValueUpdateStrategy;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlyObservableValue;
import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.ParameterFactory;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.GeneratedForm;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameterToolkit;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.swt.widgets.Display;

/** The controller for a collection parameters editors that offers only read-only parameters.
 *
 *
 */
public class ReadOnlyParameterController extends ParameterController
{
	/**
	 * Set once in the constructor. It is the output flag for form.addParameter and for both
	 * getParameter calls, so every parameter of one controller is created the same way.
	 */
	protected final boolean outputParameter;

	/** Creates the read-only parameter controller.
	 *
	 * @param modelFactory
	 * 		 The factory for parameter value-containers.
	 * @param graphicalToolkit
	 * 		 The toolkit to create graphical representations of the parameters.
	 * @param logger
	 * 		 The logger to write messages to.
	 * @param outputParameter
	 * 		 Whether the parameter are created as to represent output parameters. This needs to be set when {@code getParameter}
	 * 		 is used to create a parameter without initial value and it controls whether parameters are created as
	 *		 {@link GraphicalParameter.EditingSupport#READ_ONLY read-only} or {@link GraphicalParameter.EditingSupport#NONE not editable} parameter.<br>
	 * 		 That is, it needs to be set to true when output parameters are added, otherwise to false.
	 */
	public ReadOnlyParameterController(ParameterFactory modelFactory, GraphicalParameterToolkit graphicalToolkit, Logger logger, boolean outputParameter)
	{
		super(modelFactory, graphicalToolkit, logger);
		this.outputParameter = outputParameter;
	}

	/**
	 * Adds and binds the parameter represented by the modelValue and the graphicalParameter to the form.
	 * Normally, addAndBindParameter should be called with that threads realm.
	 *
	 * @param parameter
	 * 		  The parameter.
	 * @param modelValue
	 * 		  The value.
	 * @param graphicalParameter
	 *        The parameter editors.
	 * @param form
	 * 		  The form to add the parameter to.
	 */
	protected void addAndBindParameter(ProcessModelParameter parameter, ADEPTValue<? extends Serializable> modelValue, GraphicalParameter<?> graphicalParameter, GeneratedForm form)
	{
		String msg = String.format("addAndBindParameter(%s (type: %s, default: %s)",
		                           parameter.getName(), parameter.getDataType(), parameter.getDefaultValue());
		logger.finer(msg);

		// The editor is on the form before any binding exists. Realm.exec runs the block at once
		// when the caller is already in the model value's realm and otherwise queues it, so the
		// bindings below may appear only after this method returns.
		form.addParameter(parameter, outputParameter, graphicalParameter);
		modelValue.getRealm().exec(new Runnable() {
			@Override
			public void run()
			{
				// The context is local and not kept, so this class never validates or disposes
				// these bindings afterwards.
				DataBindingContext context = new DataBindingContext();
				IObservableValue valueObservable = graphicalParameter.getValueObservable();
				// With null, bindValue uses its default strategy, so model changes reach the
				// editor. Only a ReadOnlyObservableValue target gets POLICY_NEVER, which stops
				// model values from being written into it.
				UpdateValueStrategy modelToTarget = null;
				if(valueObservable instanceof ReadOnlyObservableValue)
				{
					modelToTarget = new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER);
				}
				// Editor-to-model updates go through an ADEPTValueUpdateStrategy built around this
				// same model value.
				context.bindValue(valueObservable, modelValue, new ADEPTValueUpdateStrategy(modelValue), modelToTarget);
				valueObservable = graphicalParameter.getNullObservable();
				if(valueObservable instanceof ReadOnlyObservableValue)
				{
					modelToTarget = new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER);
				}
				// This second binding keeps the editor's null flag and the model's null flag in
				// step. The null target-to-model strategy means the default update policy applies.
				context.bindValue(graphicalParameter.getNullObservable(), modelValue.getNullObservable(), null, modelToTarget);
			}
		});
	}

	/**
	 * Adds and binds the parameter and sets it's value to the data context-value.
	 * Must be called with the executor-thread.
	 *
	 * @param parameter
	 * 		  The parameter.
	 * @param form
	 * 		  The form to add the parameter to.
	 * @param dataContext
	 * 		  The data context.
	 */
	public void addAndSetParameter(ProcessModelParameter parameter, GeneratedForm form, InputDataContext dataContext)
	{
		String msg = String.format("addAndSetParameter(%s (type: %s, default: %s)",
		                           parameter.getName(), parameter.getDataType(), parameter.getDefaultValue());
		logger.finer(msg);

		String parameterName = parameter.getName();
		// Built before the lookup and handed to getParameter, to be used when the parameter has no
		// entry in the data context.
		String nspeMsg =
			String.format("Input parameter '%s' does exist in the activity but not in the data manager. Using NULL.", parameterName);
		// The read-only controller passes outputParameter and false here, where the writable
		// controller passes true and true.
		Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> paramRepr =
			getParameter(parameter, dataContext, outputParameter, false, nspeMsg);

		// With a null result the parameter is skipped entirely: it is neither placed on the form
		// nor bound, and nothing is logged or thrown here.
		if(paramRepr != null)
		{
			addAndBindParameter(parameter, paramRepr.getFirst(), paramRepr.getSecond(), form);
		}
	}

	/**
	 * Adds and binds the parameter and sets it's value to the data context-value.
	 * The parameters value has to be set to initialValue after this call, since the initialValue could not be
	 * converted to the correct value-type.
	 * Normally, addAndBindParameter should be called with the executor thread.
	 *
	 * @param parameter
	 * 		  The parameter.
	 * @param isNull
	 * 		  Whether the value is null.
	 * @param initialValue
	 * 		  The initial value of the parameter.
	 * @param form
	 * 		  The form to add the parameter to.
	 */
	protected void addAndSetParameter(ProcessModelParameter parameter, boolean isNull, Object initialValue, GeneratedForm form)
	{
		String msg = String.format("addAndBindParameter(%s (type: %s, isNull: %s, default: %s)",
		                           parameter.getName(), parameter.getDataType(), isNull, parameter.getDefaultValue());
		logger.finer(msg);

		// Takes the isNull flag and initialValue that were already read instead of a data context.
		// This is why this overload can be run on the display thread without touching the data
		// context.
		Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> paramRepr =
			getParameter(parameter, isNull, initialValue, outputParameter, false);

		if(paramRepr != null)
		{
			addAndBindParameter(parameter, paramRepr.getFirst(), paramRepr.getSecond(), form);
		}
	}

	/**
	 * Adds and binds the parameters and sets their values to the data context-values.
	 * Must be called with the executor-thread.
	 *
	 * @param parameters
	 * 		  The parameters.
	 * @param form
	 * 		  The form to add the parameter to.
	 * @param dataContext
	 * 		  The data context.
	 */
	public void addAndSetParameters(Collection<ProcessModelParameter> parameters, ConsistentGeneratedSWTForm form, InputDataContext dataContext)
	{
		logger.info("Adding read only parameters with the executor thread.");
		for(ProcessModelParameter parameter : parameters)
		{
			addAndSetParameter(parameter, form, dataContext);
		}
		// Runs once after the loop, even when the collection is empty.
		allParametersAdded(form);
	}

	/**
	 * Adds and binds the parameters and sets their values to the data context-values.
	 * The parameters are added and binded using the display thread.
	 *
	 * @param parameters
	 * 		  The parameters.
	 * @param form
	 * 		  The form to add the parameter to.
	 * @param dataContext
	 * 		  The data context.
	 * @param display
	 * 		  The display thread.
	 */
	public void addAndSetParameters(Collection<ProcessModelParameter> parameters, final ConsistentGeneratedSWTForm form, InputDataContext dataContext, final Display display)
	{
		logger.info("Adding read only parameters with the display thread.");
		// All values are read from the data context on the calling thread before switching
		// threads, so the display thread only builds widgets and bindings. Level.SEVERE is passed
		// here, where the writable controller passes Level.FINER.
		final List<Triple<ProcessModelParameter, Boolean, Object>> parameterValues = getParameterValues(parameters, dataContext, Level.SEVERE);

		// syncExec blocks until every parameter has been added on the display thread.
		// allParametersAdded below therefore always follows the last one.
		display.syncExec(new Runnable() {
			@Override
			public void run()
			{
				for(Triple<ProcessModelParameter, Boolean, Object> parameter : parameterValues)
				{
					addAndSetParameter(parameter.getFirst(), parameter.getSecond(), parameter.getThird(), form);
				}
			}
		});
		// Runs on the calling thread, outside the syncExec block.
		allParametersAdded(form);
	}
}
