/*
 * Builds an SWT form for an activity instance's parameters and prepares the values that form
 * starts with. createForm requires the session to supply an SWT context, creates the display realm
 * and builds the form synchronously on the display thread, keeping it so later calls return the
 * same form. filterAndOrderParameters decides which parameters appear and in which order, dropping
 * inputs that an output already covers. initialiseControllers fills restoredValues with
 * preselected or checkbox default values through the display realm, then calls the superclass's
 * initialiseControllers.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.generatedforms2.SWTDataBindingFormEnvironment;
import de.bellero.adept2.extensions.generatedforms2.controller.DisplayRealm;
import de.bellero.adept2.extensions.generatedforms2.model.BooleanValue;
import de.bellero.adept2.extensions.generatedforms2.model.IntegerValue;
import de.bellero.adept2.extensions.generatedforms2.model.StringValue;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * An environment, that enables the developer to enter or change several values
 * at once. The values are shown as text boxes in a form - one label per value to make clear which
 * value to enter for which parameter.
 * 
 */
public class MultilineTextFormEnvironment extends SWTDataBindingFormEnvironment{

	/**
	 * The used ADEPT service registry.
	 */
	protected final Registry registry;

	/**
	 * Creates an instance of {@code MultilineTextFormEnvironment} consuming the given service registry.
	 * 
	 * @param activityInstance the activity instance on which this environment operates.
	 * @param registry the used ADEPT service registry.
	 */
	public MultilineTextFormEnvironment(final ActivityInstance activityInstance, final Registry registry) {
		super(activityInstance);
		// The registry is handed to each MultilineTextForm this environment builds.
		this.registry = registry;
	}

	@Override
	protected ConsistentGeneratedSWTForm createForm(final String name, final String description,
			final Image image, final SessionContext sessionContext) {
		// The form is built only once; a later call returns the stored form and ignores the new
		// name, description, image and session context.
		if (generatedForm != null) {
			return generatedForm;
		}

		GUIContext guiContext = sessionContext.getGUIContext();
		// The form's widgets need a parent Composite, which only an SWTContext supplies; any other
		// or missing GUI context is logged and aborts with an ApplicationEnvironmentException.
		if (guiContext == null || !(guiContext instanceof SWTContext)) {
			String message = "This environment requires a SWT GUI context as parent GUI object. Application failed due to environment problems.";
			logger.severe(message);
			throw new ApplicationEnvironmentException(message, -500000L);
		}

		final Composite parent = ((SWTContext) guiContext).getParentComposite();

		// initialiseControllers runs its value setup through this realm, so createForm has to run
		// before it.
		displayRealm = new DisplayRealm(parent.getDisplay());

		// The one-element array lets the anonymous Runnable hand the form back, since it can only
		// capture effectively final locals; it shadows the field, which is set only after syncExec
		// returns.
		final MultilineTextForm[] generatedForm = { null };
		// syncExec blocks the calling thread until the form is built on the display thread, so the
		// array holds the result once control comes back.
		parent.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				try {
					final MultilineTextForm ret = new MultilineTextForm(parent, activityInstance, logger, registry);
					ret.drawForm(name, description, image, parent, MultilineTextFormEnvironment.this);
					generatedForm[0] = ret;

				} catch (RuntimeException rt) {
					// Failures happen on the display thread, so they are logged here before being
					// rethrown to syncExec.
					logger.log(Level.SEVERE, "A runtime exception occured in the display thread when creating the form. "
							+ "This will lead to a NullPointerException in the normal control flow.", rt);
					throw rt;
				} catch (Error err) {
					logger.log(Level.SEVERE, "An error occured in the display thread when creating the form. "
							+ "This will lead to a NullPointerException in the normal control flow.", err);
					throw err;
				}
			}
		});

		this.generatedForm = generatedForm[0];
		// initComponentThread runs on the calling thread, after the built form has been stored in
		// the field.
		this.generatedForm.initComponentThread(sessionContext);

		return this.generatedForm;
	}


	@Override
	protected Set<ProcessModelParameter> filterAndOrderParameters(ActivityInstance activity,
			ActivityConstants.AccessType type) {
		// The TreeSet orders parameters by this comparator; of two parameters it rates equal, only
		// the first added is kept.
		Comparator<ProcessModelParameter> parameterComparator = createParameterComparator();
		Set<ProcessModelParameter> ret = new TreeSet<ProcessModelParameter>(parameterComparator);

		// In view-only mode, and for any access type other than READ, all parameters of the
		// requested type are returned unfiltered.
		if (type == ActivityConstants.AccessType.READ && !viewOnly) {
			for (ProcessModelParameter input : activity.getParameters(ActivityConstants.AccessType.READ)) {
				// Avoid adding input parameters that are also output parameters.

				// 1) Skip input parameters that are selected by a write parameter via SelectFromInput.
				boolean selectedByOutput = false;
				for (ProcessModelParameter output : activity.getParameters(ActivityConstants.AccessType.WRITE)) {
					String inputName = output.getConfiguration().getString("SelectFromInput");
					if (input.getName().equals(inputName)) {
						selectedByOutput = true;
						break;
					}
				}
				if (selectedByOutput) {
					continue;
				}

				// 2) Skip input parameters having a write parameter with the same name and type.
				Parameter output = activity.getParameter(input.getName(), ActivityConstants.AccessType.WRITE);
				if (output == null || output.getDataType() != input.getDataType()) {
					ret.add(input);
				}
			}
		} else {
			ret.addAll(activity.getParameters(type));
		}

		return ret;
	}

	@Override
	protected void initialiseControllers() {
		// The map may already hold restored values; those entries are kept and only missing ones
		// are filled below.
		if (restoredValues == null)
			restoredValues = new HashMap<>();
		
		// The setup runs through the display realm, with that realm also set as the default Realm
		// while it runs.
		displayRealm.exec(new Runnable() {

			@Override
			public void run() {
				Realm.runWithDefault(displayRealm, new Runnable() {

					@Override
					public void run() {

						for (ProcessModelParameter parameter : actData.getOutputParams()) {
							String parameterName = parameter.getName();
							// Keep values that have already been restored.
							if (restoredValues.get(parameterName) != null)
								continue;

							// Optional parameters default to an empty preselect string, so with a
							// Select configuration they always get a value; required ones get null
							// and are skipped unless Preselect is configured.
							String preSelectString = actData.getParamConfString(ActivityConstants.AccessType.WRITE,
									parameterName, "Preselect", parameter.isOptional() ? "" : null);
							if (actData.hasParamConf(ActivityConstants.AccessType.WRITE, parameterName, "Select")
									&& preSelectString != null) {
								// Only INTEGER and STRING parameters get a preselected value; any
								// other data type gets none.
								switch (parameter.getDataType()) {
								case INTEGER:
									IntegerValue integerValue = new IntegerValue(
											FormToolkitLongComboParameter.sParseValue(preSelectString, logger), false,
											parameter.isOptional(), logger);
									restoredValues.put(parameterName, integerValue);
									break;
								case STRING:
									StringValue stringValue = new StringValue(
											FormToolkitStringComboParameter.sParseValue(preSelectString), false,
											parameter.isOptional(), logger);
									restoredValues.put(parameterName, stringValue);
									break;
								default:
									break;
								}
							} else {
								if (parameter.getDataType() == ProcessConstants.AdeptDataType.BOOLEAN) {
									if (actData.hasParamConf(ActivityConstants.AccessType.WRITE, parameterName,
											"CheckBoxDefault")) {
										// The checkbox default applies only when there is no input
										// value of the same name, either because the input
										// parameter is absent or because it has no value.
										boolean isNull = !actData.hasInputParam(parameterName)
												|| !actData.hasInputValue(parameterName);
										if (isNull) {
											String defaultValue = actData.getParamConfString(
													ActivityConstants.AccessType.WRITE, parameterName,
													"CheckBoxDefault", null);
											// Boolean.parseBoolean gives true only for "true" in
											// any letter case; any other text or a missing default
											// gives false.
											BooleanValue initialValue = new BooleanValue(Boolean.parseBoolean(defaultValue), false,
													parameter.isOptional(), logger);
											restoredValues.put(parameterName, initialValue);
										}
									}
								}
							}
						}
					}
				});
			}

		});

		super.initialiseControllers();
	}

}
