/*
 * Builds an editable parameter form, tracks whether all parameters are consistent, and writes
 * edited values back to a DataContext. Each parameter is resolved into a model value and an
 * editor. The model value is kept in parameterValues by name, the editor goes on the form, both
 * are bound in the model value's realm, and the validation bindings are collected in
 * consistencyBindings. After the last parameter, allParametersAdded merges those bindings into one
 * status that drives the form's controls and the consistent flag. storeCurrentValues and
 * retrieveCurrentValues serialize and restore the value map, to prefill a later form through
 * origRestoredValue.
 */
package de.bellero.adept2.extensions.generatedforms2.controller;

import de.bellero.adept2.extensions.generatedforms2.databinding.ADEPTValueUpdateStrategy;
import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.ParameterFactory;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistencyControl;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.GeneratedForm;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameterToolkit;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.databinding.AggregateValidationStatus;
import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.IObservableCollection;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.set.IObservableSet;
import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

/**  The controller for a collection parameters editors that offers writable parameters.
 *
 *
 */
public class WritableParameterController extends ParameterController
{
	/** The current values of the parameters. */
	protected final Map<String, ADEPTValue<? extends Serializable>> parameterValues = new HashMap<String, ADEPTValue<? extends Serializable>>();

	/** The consistency bindings for ALL parameters of the form. */
	protected IObservableSet consistencyBindings;

	/** Whether all parameters are consistent. */
	protected WritableValue consistent;

	/** Creates the writable parameter controller.
	 *
	 * @param modelFactory
	 * 		 The factory for parameter value-containers.
	 * @param graphicalToolkit
	 * 		 The toolkit to create graphical representations of the parameters.
	 * @param logger
	 * 		 The logger to write messages to.
	 * @param usedRealm
	 *		 The realm that will be used for all parameters.
	 */
	public WritableParameterController(ParameterFactory modelFactory, GraphicalParameterToolkit graphicalToolkit, Logger logger, final Realm usedRealm)
	{
		super(modelFactory, graphicalToolkit, logger);

		// consistencyBindings and consistent must be created inside usedRealm, and every later
		// method reads them. The latch makes the constructor wait for that, because exec may only
		// queue the block and return at once.
		final CountDownLatch latch = new CountDownLatch(1);
		usedRealm.exec(new Runnable() {
			@Override
			public void run()
			{
				// runWithDefault makes usedRealm the default realm while the block runs.
				// WritableSet.withElementType and new WritableValue, which get no realm argument,
				// therefore attach to it.
				Realm.runWithDefault(usedRealm, new Runnable() {
					@Override
					public void run()
					{
						consistencyBindings = WritableSet.withElementType(Binding.class);
						// Starts as FALSE, so isConsistent reports false until allParametersAdded
						// binds this value to the aggregated status.
						consistent = new WritableValue(Boolean.FALSE, Boolean.class);
					}
				});
				// Counted down only after runWithDefault has returned, so both fields are assigned
				// before the constructor goes on.
				latch.countDown();
			}
		});
		try
		{
			latch.await();
		}
		catch(InterruptedException e)
		{
			// On interruption the constructor stops waiting and restores the interrupt flag. The
			// two fields may then still be unassigned when it returns.
			Thread.currentThread().interrupt();
		}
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
	 * @param restoredValue
	 * 		  The value that is to be restored.
	 * @param form
	 * 		  The form to add the parameter to.
	 */
	protected void addAndBindParameter(ProcessModelParameter parameter, final ADEPTValue<? extends Serializable> modelValue, final GraphicalParameter<?> graphicalParameter, final ADEPTValue<? extends Serializable> restoredValue, GeneratedForm form)
	{
		String msg =
			String.format("addAndBindParameter(%s (type: %s, default: %s, restored value: %s)",
			              parameter.getName(), parameter.getDataType(), parameter.getDefaultValue(),
			              restoredValue == null ? "null" : restoredValue.doGetValue());
		logger.finer(msg);

		// Writable parameters always go on the form with the output flag true.
		form.addParameter(parameter, true, graphicalParameter);
		modelValue.getRealm().exec(new Runnable() {
			@Override
			public void run()
			{
				DataBindingContext context = new DataBindingContext();
				// Per-parameter list of everything that decides this parameter's consistency.
				// DataBindingContext takes its realm from the default realm, and the list is
				// created on that same realm.
				IObservableCollection parameterConsistency = new WritableList(context.getBindings().getRealm());
				// The value binding goes into the list so that its validation status counts toward
				// consistency. The null model-to-target strategy means model changes always flow
				// back to the editor.
				parameterConsistency.add(context.bindValue(graphicalParameter.getValueObservable(), modelValue,
				                                           new ADEPTValueUpdateStrategy(modelValue), null));
				// The null-flag binding is not added to the list, so it does not affect
				// consistency.
				context.bindValue(graphicalParameter.getNullObservable(), modelValue.getNullObservable(), null, null);
				// The model value's own null-consistency statuses also count for this parameter.
				parameterConsistency.addAll(modelValue.getNullConsistencyStatus());
				// Copies this parameter's entries into the form-wide set that allParametersAdded
				// aggregates. Because it is a set, an entry that is already present is kept only
				// once.
				consistencyBindings.addAll(parameterConsistency);

				// Each consistency control of this editor shows only this parameter's state.
				// MAX_SEVERITY reduces the list to its most severe status, and POLICY_NEVER stops
				// the control from writing back. The control itself converts the status for its
				// SWT observable.
				for(ConsistencyControl<?> observedControl : graphicalParameter.getConsistencyObservables())
				{
					context.bindValue(observedControl.getSWTObservableValue(),
					                  new AggregateValidationStatus(parameterConsistency, AggregateValidationStatus.MAX_SEVERITY),
					                  new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER),
					                  new UpdateValueStrategy().setConverter(observedControl));
				}

				// Restoring comes last, after all bindings exist, so the restored values pass
				// through the bindings into the editor. The null flag is copied before the value.
				if(restoredValue != null)
				{
					modelValue.getNullObservable().setValue(restoredValue.getNullObservable().getValue());
					modelValue.setValue(restoredValue.getValue());
				}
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
	 * @param origRestoredValue
	 * 		  The value that is to be restored. This is not necessarily a value from the data context and will be forwarded
	 * 		  to the proper addAndSetParameter signature.
	 */
	public void addAndSetParameter(ProcessModelParameter parameter, ConsistentGeneratedSWTForm form, DataContext dataContext,
	                               final ADEPTValue<? extends Serializable> origRestoredValue)
	{
		String msg = String.format("addAndSetParameter(%s (type: %s, default: %s, restored value: %s)",
		                           parameter.getName(), parameter.getDataType(), parameter.getDefaultValue(),
		                           (origRestoredValue == null || origRestoredValue.doGetValue() == null) ? "null" : origRestoredValue
		                           .doGetValue());
		logger.finer(msg);

		String parameterName = parameter.getName();
		// %1$s refers to the single argument by position, so the name may appear more often
		// without further arguments.
		String nspeMsg =
			String.format("Output parameter '%1$s' is not an input parameter and therefore its value can not be determined. Using NULL.",
			              parameterName);
		// Both flags are true here and in the isNull overload, where the read-only controller
		// passes its own flag and false.
		Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> paramRepr =
			getParameter(parameter, dataContext, true, true, nspeMsg);

		if(paramRepr != null)
		{
			// Registered before binding and keyed by name. A later parameter with the same name
			// replaces the earlier model value, so storeParameterValues and storeCurrentValues see
			// only the last one.
			parameterValues.put(parameterName, paramRepr.getFirst());
			addAndBindParameter(parameter, paramRepr.getFirst(), paramRepr.getSecond(), origRestoredValue, form);
			// The editor is added to the inherited graphicalParameters only after binding has been
			// started.
			graphicalParameters.add(paramRepr.getSecond());
		}
	}

	/**
	 * Adds and binds the parameter and sets it's value to the data context-value.
	 * The parameters value has to be set to initialValue after this call, since the initialValue could not be
	 * converted to the correct value-type.
	 * Normally, addAndSetParameter should be called with the executor thread.
	 *
	 * @param parameter
	 * 		  The parameter.
	 * @param isNull
	 * 		  Whether the value is null.
	 * @param initialValue
	 * 		  The initial value of the parameter.
	 * @param form
	 * 		  The form to add the parameter to.
	 * @param origRestoredValue
	 * 		  The value that is to be restored. This is not necessarily a value from the data context and will be forwarded
	 * 		  to the proper addAndSetParameter signature.
	 */
	protected void addAndSetParameter(ProcessModelParameter parameter, boolean isNull, Object initialValue,
	                                  ConsistentGeneratedSWTForm form, final ADEPTValue<? extends Serializable> origRestoredValue)
	{
		String msg = String.format("addAndSetParameter(%s (type: %s, isNull: %s, default: %s, restored value: %s)",
		                           parameter.getName(), parameter.getDataType(), isNull, parameter.getDefaultValue(),
		                           (origRestoredValue == null || origRestoredValue.doGetValue() == null) ? "null" : origRestoredValue
		                           .doGetValue());
		logger.finer(msg);

		Pair<ADEPTValue<? extends Serializable>, GraphicalParameter<?>> paramRepr =
			getParameter(parameter, isNull, initialValue, true, true);

		if(paramRepr != null)
		{
			// Same registration as the data-context overload, keyed by parameter.getName().
			parameterValues.put(parameter.getName(), paramRepr.getFirst());
			addAndBindParameter(parameter, paramRepr.getFirst(), paramRepr.getSecond(), origRestoredValue, form);
			graphicalParameters.add(paramRepr.getSecond());
		}
	}

	/**
	 * Must follow the last added parameter, since it aggregates whatever consistencyBindings
	 * holds. It runs in that set's realm and makes one MAX_SEVERITY status that drives every
	 * form-level consistency control and the consistent flag. Each call makes a new context and
	 * new bindings.
	 */
	@Override
	public void allParametersAdded(final ConsistentGeneratedSWTForm form)
	{
		logger.finer("allParametersAdded");
		consistencyBindings.getRealm().exec(new Runnable() {
			@Override
			public void run()
			{
				DataBindingContext formConsistencyContext = new DataBindingContext();
				IObservableValue consistentStatus = new AggregateValidationStatus(consistencyBindings,
				                                                                  AggregateValidationStatus.MAX_SEVERITY);
				for(ConsistencyControl<?> control : form.getConsistencyObservables())
				{
					formConsistencyContext.bindValue(control.getSWTObservableValue(), consistentStatus,
					                                 new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER),
					                                 new UpdateValueStrategy().setConverter(control));
				}
				// Through StatusConverter, consistent becomes true only when the most severe
				// status is OK. For example, one parameter with an error and all others OK gives
				// an error status, so consistent is false. POLICY_NEVER stops the flag from being
				// pushed back.
				formConsistencyContext.bindValue(consistent, consistentStatus,
				                                 new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER),
				                                 new UpdateValueStrategy().setConverter(new StatusConverter()));
			}
		});
	}

	/**
	 * Adds and binds the parameters and sets their values to the data context-values. Display-elements have to be
	 * accessed using the display thread, the databinding-part should be done with the executor thread.
	 *
	 * @param parameters
	 * 		  The parameters.
	 * @param form
	 * 		  The form to add the parameter to.
	 * @param dataContext
	 * 		  The data context.
	 * @param origRestoredValues
	 * 		  The parameter that are to be restored. This is not necessarily a value from the data context and will be
	 * 		  forwarded to the proper addAndSetParameter signature.
	 */
	public void addAndSetParameters(Collection<ProcessModelParameter> parameters, ConsistentGeneratedSWTForm form, DataContext dataContext, Map<String, ADEPTValue<? extends Serializable>> origRestoredValues)
	{
		logger.info("Adding writable parameters with the executor thread.");
		// A null map is replaced by an empty one. Every lookup below then yields null, and no
		// parameter is restored.
		if(origRestoredValues == null)
		{
			origRestoredValues = new HashMap<String, ADEPTValue<? extends Serializable>>(0);
		}
		for(ProcessModelParameter parameter : parameters)
		{
			addAndSetParameter(parameter, form, dataContext,
			                   origRestoredValues.get(parameter.getName()));
		}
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
	 * @param origRestoredValues
	 * 		  The parameter that are to be restored. This is not necessarily a value from the data context and will be
	 * 		  forwarded to the proper addAndSetParameter signature.
	 * @param display
	 * 		  The display thread.
	 */
	public void addAndSetParameters(Collection<ProcessModelParameter> parameters, final ConsistentGeneratedSWTForm form, DataContext dataContext, Map<String, ADEPTValue<? extends Serializable>> origRestoredValues, final Display display)
	{
		logger.info("Adding writable parameters with the display thread.");
		if(origRestoredValues == null)
		{
			origRestoredValues = new HashMap<String, ADEPTValue<? extends Serializable>>(0);
		}
		// Copied into a final local so that the anonymous Runnable can capture it.
		final Map<String, ADEPTValue<? extends Serializable>> orgRestVal = origRestoredValues;
		// Values are read from the data context before switching to the display thread.
		// Level.FINER is passed where the read-only controller passes Level.SEVERE.
		final List<Triple<ProcessModelParameter, Boolean, Object>> parameterValues = getParameterValues(parameters, dataContext, Level.FINER);

		// syncExec blocks until all parameters are added on the display thread, so
		// allParametersAdded runs after them, back on the calling thread.
		display.syncExec(new Runnable() {
			@Override
			public void run()
			{
				for(Triple<ProcessModelParameter, Boolean, Object> parameter : parameterValues)
				{
					addAndSetParameter(parameter.getFirst(), parameter.getSecond(), parameter.getThird(), form,
					                   orgRestVal.get(parameter.getFirst().getName()));
				}
			}
		});
		allParametersAdded(form);
	}

	/** Returns whether all parameters are consistent.
	 */
	public boolean isConsistent()
	{
		// A one-element array lets the Runnable hand its result back to this method.
		final boolean[] ret = new boolean[1];

		Realm realm = consistent.getRealm();
		// For a DisplayRealm whose display thread is not dispatching, the value is read directly
		// with doGetValue, outside the realm. Otherwise the read is queued with exec, and the
		// caller waits on a latch until it has run.
		if(realm instanceof DisplayRealm && ! ((DisplayRealm) realm).isDisplayThreadDispatching())
		{
			ret[0] = (Boolean) consistent.doGetValue();
		}
		else
		{
			final CountDownLatch latch = new CountDownLatch(1);

			realm.exec(new Runnable() {
				@Override
				public void run()
				{
					ret[0] = (Boolean) consistent.getValue();
					latch.countDown();
				}
			});
			try
			{
				latch.await();
			}
			catch(InterruptedException e)
			{
				// On interruption ret[0] keeps its default false, so the form counts as not
				// consistent.
				Thread.currentThread().interrupt();
			}
		}

		return ret[0];
	}

	/**
	 * Stores the values of the parameters to the data context.
	 *
	 * @param dataContext
	 * 		The data context to write the parameter values to.
	 * @param modifiedOnly
	 * 		Whether to store only those parameter values that have been modified by the user or to store all parameter values.
	 */
	public void storeParameterValues(DataContext dataContext, boolean modifiedOnly)
	{
		// Covers every parameter registered by the addAndSetParameter methods. Order follows the
		// HashMap, not the form.
		for(String parameterName : parameterValues.keySet())
		{
			ADEPTValue<? extends Serializable> parameterValue = parameterValues.get(parameterName);
			// With modifiedOnly false every value is written. With true, only values whose
			// isModified is set are written.
			if( !modifiedOnly || parameterValue.isModified())
			{
				// For a null parameter nothing is stored, and the loop goes on with the next name.
				if(isNull(parameterValue))
				{
					continue;
				}

				try
				{
					// The model value's own data type picks the store method, and getValue's
					// result is cast to the matching Java type. For example, INTEGER is read as
					// Long and FLOAT as Double.
					switch(parameterValue.getAdeptDataType())
					{
						case INTEGER:
						{
							Long value = (Long) getValue(parameterValue);
							dataContext.storeIntegerParameterValue(parameterName, value);
							break;
						}
						case FLOAT:
						{
							Double value = (Double) getValue(parameterValue);
							dataContext.storeFloatParameterValue(parameterName, value);
							break;
						}
						case STRING:
						{
							String value = (String) getValue(parameterValue);
							dataContext.storeStringParameterValue(parameterName, value);
							break;
						}
						case BOOLEAN:
						{
							Boolean value = (Boolean) getValue(parameterValue);
							dataContext.storeBooleanParameterValue(parameterName, value);
							break;
						}
						case DATE:
						{
							// Dates are held as a Long and wrapped in a Date only when stored.
							Long value = (Long) getValue(parameterValue);
							dataContext.storeDateParameterValue(parameterName, new Date(value));
							break;
						}
						case URI:
						{
							URI value = (URI) getValue(parameterValue);
							dataContext.storeURIParameterValue(parameterName, value);
							break;
						}
						case USERDEFINED:
						{
							UDTValue value = (UDTValue) getValue(parameterValue);
							dataContext.storeUDTParameterValue(parameterName, value);
							break;
						}
						default:
						{
							// An unhandled type only trips this assertion when assertions are
							// enabled. Otherwise the parameter is passed over without a message.
							assert false : parameterName;
							break;
						}
					}
				}
				catch(NoSuchParameterException e)
				{
					// Both exceptions are logged, and the loop then continues with the remaining
					// parameters.
					String msg =
						"Output parameter '%1$s' does exist in the activity but not in the data manager. Ignoring it.";
					logger.warning(String.format(msg, parameterName));
				}
				catch(InvalidDataTypeException e)
				{
					String msg =
						"The type of the output parameter '%1$s' differs between the activity and the data manager.";
					logger.severe(String.format(msg, parameterName));
				}
			}
		}
	}

	/** Determines whether the given parameter is null. The code is (almost) equal to getValue().
	 *
	 * @param parameterValue
	 * 		  The parameter-value to ask.
	 * @return True iff the parameter-value is null. If the thread was interrupted, it will return false.
	 */
	protected boolean isNull(final ADEPTValue<? extends Serializable> parameterValue)
	{
		final boolean[] ret = new boolean[1];

		Realm realm = parameterValue.getRealm();
		// The same direct-or-queued read as in getValue, but on the model value's null observable
		// instead of its value.
		if(realm instanceof DisplayRealm && !((DisplayRealm) realm).isDisplayThreadDispatching())
		{
			ret[0] = (Boolean) parameterValue.getNullObservable().doGetValue();
		}
		else
		{
			final CountDownLatch latch = new CountDownLatch(1);

			realm.exec(new Runnable() {
				@Override
				public void run()
				{
					ret[0] = (Boolean) parameterValue.getNullObservable().getValue();
					latch.countDown();
				}
			});
			try
			{
				latch.await();
			}
			catch(InterruptedException e)
			{
				// After interruption ret[0] stays false, so the value is treated as not null and
				// storeParameterValues goes on to read it.
				Thread.currentThread().interrupt();
				logger.severe(String.format(
					"Interrupted while waiting to retrieve the parameter value '%1$s'. Returning null which will fail the activity with a NullPointerException",
					parameterValue));
			}
		}

		return ret[0];
	}

	/** Extract the parameter-value with the realm of it. If the thread was interrupted, it will return null.
	 *
	 * @param parameterValue
	 * 		  The parameter-value to ask.
	 * @return The object that contains the value of the parameter-value.
	 */
	protected Object getValue(final ADEPTValue<? extends Serializable> parameterValue)
	{
		final Object[] ret = new Object[1];

		Realm realm = parameterValue.getRealm();
		// A direct doGetValue read for a non-dispatching DisplayRealm. Otherwise getValue runs
		// inside the realm while the caller waits on the latch.
		if(realm instanceof DisplayRealm && !((DisplayRealm) realm).isDisplayThreadDispatching())
		{
			ret[0] = parameterValue.doGetValue();
		}
		else
		{
			final CountDownLatch latch = new CountDownLatch(1);

			realm.exec(new Runnable() {
				@Override
				public void run()
				{
					ret[0] = parameterValue.getValue();
					latch.countDown();
				}
			});
			try
			{
				latch.await();
			}
			catch(InterruptedException e)
			{
				// After interruption ret[0] stays null and is returned as such.
				Thread.currentThread().interrupt();
				logger.severe(String.format(
					"Interrupted while waiting to retrieve the parameter value '%1$s'. Returning null which will fail the activity with a NullPointerException",
					parameterValue));
			}
		}

		return ret[0];
	}

	/** Serializes the "models" of all parameters such that the stream can be used later on by adding the parameter
	 * and use the result of retrieveCurrentValues as origRestoredValue for
	 * {@link #addAndSetParameter(ProcessModelParameter, ConsistentGeneratedSWTForm, DataContext, ADEPTValue)}.
	 *
	 * @param output
	 * 		The stream to write to.
	 * @throws IOException
	 * 		If serialization fails.
	 */
	public void storeCurrentValues(OutputStream output) throws IOException
	{
		// The whole name-to-value map is written in one writeObject call. flush pushes it to
		// output, but the stream is not closed, so the caller keeps ownership of output.
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(parameterValues);
		oos.flush();
	}

	/** Retrieves the state-objects.
	 *
	 * @param usedRealm
	 * 		The realm that handles the created objects.
	 * @param state
	 * 		The state that was stored with {@link #storeCurrentValues(OutputStream)}.
	 * @return A map that contains the ADEPTValues that were build. Do not add them to another data context!
	 * @throws IOException
	 * 		If deserialization errors occurred.
	 * @throws ClassNotFoundException
	 * 		If deserialization errors occurred.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ADEPTValue<? extends Serializable>> retrieveCurrentValues(byte[] state, final Realm usedRealm) throws IOException, ClassNotFoundException
	{
		// The ObjectInputStream constructor reads the stream header on the calling thread, so
		// malformed state fails here with IOException before the realm is used.
		final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(state));

		final Map<String, ADEPTValue<? extends Serializable>>[] ret = new Map[1];
		final IOException[] ioException = new IOException[1];
		final ClassNotFoundException[] classNotFoundException = new ClassNotFoundException[1];

		final CountDownLatch latch = new CountDownLatch(1);
		usedRealm.exec(new Runnable() {
			@Override
			public void run()
			{
				// readObject runs with usedRealm as the default realm, so any code run during
				// deserialization that asks for the default realm gets usedRealm.
				Realm.runWithDefault(usedRealm, new Runnable() {
					@Override
					public void run()
					{
						try
						{
							ret[0] = (Map<String, ADEPTValue<? extends Serializable>>) ois.readObject();
						}
						catch(IOException ioe) // will throw an exception
						{
							// Exceptions cannot leave the Runnable, so they are kept in arrays and
							// thrown again on the caller's thread once the latch has opened.
							ioException[0] = ioe;
						}
						catch(ClassNotFoundException cnfe) // will throw an exception
						{
							classNotFoundException[0] = cnfe;
						}
					}
				});
				latch.countDown();
			}
		});
		try
		{
			latch.await();
		}
		catch(InterruptedException e)
		{
			// If interrupted before the block has run, neither exception is recorded, and ret[0]
			// is returned as null.
			Thread.currentThread().interrupt();
		}

		if(ioException[0] != null) throw ioException[0];
		if(classNotFoundException[0] != null) throw classNotFoundException[0];

		return ret[0];
	}

	/** Translates the AggregateValidationStatus to a Boolean value since the latter can be easily used
	 * for databinding.
	 */
	protected static class StatusConverter implements IConverter
	{
		/**
		 * Gives true for any OK status and false for all others. An input that is not an IStatus
		 * fails the cast.
		 */
		@Override
		public Boolean convert(Object fromObject)
		{
			return ((IStatus) fromObject).isOK();
		}

		@Override
		public Class<IStatus> getFromType()
		{
			return IStatus.class;
		}

		@Override
		public Class<Boolean> getToType()
		{
			return Boolean.class;
		}
	}
}
