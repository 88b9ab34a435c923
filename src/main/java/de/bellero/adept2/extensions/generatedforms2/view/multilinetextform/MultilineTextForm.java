/*
 * Builds the SWT widgets for a manual activity's parameters, picking one widget per parameter from
 * its type and its configuration keys. initComponentThread(SessionContext) is expected to run
 * first: it stores the session and its token and preloads every UDT input named by a
 * "SelectFromInput" key into a shared map, which the integer and string factories later read. Each
 * create*Parameter method first asks getParameterComposite for a parent composite, then builds the
 * widget inside Display.syncExec so it is created on the UI thread, and finally passes it to
 * parameterCreated. Section state is shared across these calls, so consecutive parameters with the
 * same "Section" value land in one section.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.formtoolkit.SWTFormToolkitForm;
import de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.datatypes.SystemAccessParameter;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A graphical activity representation for manual activities with default layout elements for BelleRo data
 * types. In addition, developers are free to exploit the full functionality of the implementation language.
 */
public class MultilineTextForm extends SWTFormToolkitForm {

	/** The underlying activity instance. */
	protected final ActivityInstance			 activityInstance;

	/** Section of all parameters that are view only (if necessary). */
	private Composite	   						viewOnlyInputSection;

	/** Section to create parameter elements in */
	Section					 currentSection;

	/**
	 * Three-column composite for parameters that arrive with no group name while no section is
	 * open; created lazily on first need and then reused for every such parameter.
	 */
	private Composite						 paramCompositeNoSection;

	/** The session of the process execution. */
	private SessionContext						sessionContext;

	/** The registry. */
	protected final Registry					registry;

	/**
	 * Token taken from the client session factory in initComponentThread and handed to UDT plug-in
	 * constructors; null until that method has run.
	 */
	private SessionToken pluginSessionToken;

	/**
	 * Mapping of (input parameter names and UDTValue) for all UDT input parameters if there is/are parameter ui elements that require
	 * access to inputs.
	 */
	private final Map<String, UDTValue>			udtValuesForInput	 = new HashMap<>();

	/**
	 * Creates a new MultilineTextForm.
	 *
	 * @param parent The parent composite.
	 * @param activityInstance The activity instance that will utilize this form.
	 * @param logger The logger to write logging information to.
	 * @param registry The registry instance.
	 */
	public MultilineTextForm(Composite parent, ActivityInstance activityInstance, Logger logger, Registry registry) {
		// sessionContext and pluginSessionToken stay null here;
		// initComponentThread(SessionContext) assigns both before parameter widgets are built.
		super(parent, logger);
		this.activityInstance = activityInstance;
		this.registry = registry;
	}

	/**
	 * Creates a new MultilineTextForm.
	 *
	 * @param parent The parent composite.
	 * @param activityInstance The activity instance that will utilize this form.
	 * @param sessionContext The session of the process execution.
	 * @param logger The logger to write logging information to.
	 * @param registry The registry instance.
	 *
	 * @deprecated since 14.5.0
	 */
	@Deprecated(since = "14.5.0", forRemoval = true)
	public MultilineTextForm(Composite parent, ActivityInstance activityInstance, SessionContext sessionContext, Logger logger,
			Registry registry) {
		// The session context is set directly, but pluginSessionToken is still only assigned by
		// initComponentThread(SessionContext).
		super(parent, logger);
		this.activityInstance = activityInstance;
		this.sessionContext = sessionContext;
		this.registry = registry;
	}

	/**
	 * This callback method is invoked after the process execution engine has initiated the execution of the activity. The form
	 * window will be open but no parameter initialization has started.
	 *
	 * @deprecated since 14.5.0
	 */
	@Deprecated(since = "14.5.0", forRemoval = true)
	public void initComponentThread() {
		// not used
	}

	/**
	 * This callback method is invoked after the process execution engine has initiated the execution of the activity. The form
	 * window will be open but no parameter initialization has started.
	 *
	 * @param sessionContext The session of the process execution.
	 */
	@Override
	public void initComponentThread(SessionContext sessionContext) {
		// The superclass runs first, then the session and its token are kept for the later UDT
		// input lookups and plug-in construction.
		super.initComponentThread(sessionContext);
		this.sessionContext = sessionContext;
		this.pluginSessionToken = sessionContext.getClientSessionFactory().getSessionToken();

		// Write and read parameters are merged into one set, so a parameter equal in both lists is
		// scanned only once.
		Set<ProcessModelParameter> allParameters = new HashSet<>();
		allParameters.addAll(activityInstance.getParameters(ActivityConstants.AccessType.WRITE));
		allParameters.addAll(activityInstance.getParameters(ActivityConstants.AccessType.READ));

		for (ProcessModelParameter parameter : allParameters) {
			if (parameter.getConfiguration().getString("SelectFromInput") != null) {
				String name = parameter.getConfiguration().getString("SelectFromInput");
				// Several parameters may name the same input; the first retrieval is cached in the
				// map and later ones skip the lookup.
				if (udtValuesForInput.containsKey(name)) {
					continue;
				}
				try {
					// Uses the session context assigned just above, so the assignment must precede
					// this loop.
					UDTValue value = this.sessionContext.getDataContext().retrieveUDTParameterValue(name);
					udtValuesForInput.put(name, value);
				} catch (InvalidDataTypeException e) {
					e.printStackTrace();
					// A wrong type or a missing input aborts the activity with
					// ApplicationFailedException carrying the exception's localized message.
					throw new ApplicationFailedException(e.getLocalizedMessage(), "", 0L);
				} catch (NoSuchParameterException e) {
					e.printStackTrace();
					throw new ApplicationFailedException(e.getLocalizedMessage(), "", 0L);
				}
			}
		}

	}

	/**
	 * Returns the composite new widgets go into, and creates widgets itself, so callers run it on
	 * the UI thread. A null group with no open section yields the shared plain composite.
	 * Otherwise the open section is reused only when its title equals groupName: groups "A", "A",
	 * "B" give one section "A" holding two parameters, then a new section "B"; a later "A" opens
	 * another section.
	 */
	@Override
	protected Composite createParameterGroup(String groupName, Composite parent) {

		if (currentSection == null && groupName == null) {

			// if there is no group
			if (paramCompositeNoSection == null) {

				paramCompositeNoSection = formToolkit.createComposite(parent);

				// Same layout as section clients: three columns with 10 pixels of horizontal
				// spacing.
				GridLayout grid = new GridLayout(3, false);
				grid.horizontalSpacing = 10;
				paramCompositeNoSection.setLayout(grid);

			}
			return paramCompositeNoSection;
		}

		if ((currentSection == null) || (!(currentSection.getText().equals(groupName)))) {
			// Each new section is collapsible, starts expanded, has a title bar and fills the row
			// horizontally.
			currentSection = formToolkit.createSection(parent, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
			currentSection.setText(groupName);

			currentSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Composite ret = formToolkit.createComposite(currentSection);

			// The client composite is what the final return reads back, both for new and for
			// reused sections.
			currentSection.setClient(ret);
			GridLayout grid = new GridLayout(3, false);
			grid.horizontalSpacing = 10;
			ret.setLayout(grid);
		}

		return (Composite) currentSection.getClient();
	}

	/**
	 * Picks the parent composite for one parameter. In view-only mode the first call creates a
	 * collapsed "Input Values" section; read-only inputs that the activity also writes go there,
	 * everything else follows the "Section" key.
	 */
	protected Composite getParameterComposite(final ProcessModelParameter parameter, final boolean outputParameter) {

		// Anonymous Runnables can only capture effectively final locals, so the result comes back
		// through this one-element array.
		final Composite[] returnValue = new Composite[1];
		// if isViewOnly and input Parameter: collect them in extra category
		if (isViewOnly() && viewOnlyInputSection == null) {
			form.getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					returnValue[0] = MultilineTextForm.this.createParameterGroup("Input Values", MultilineTextForm.this.dialogueArea);

					// the input values section starts collapsed
					MultilineTextForm.this.currentSection.setExpanded(false);
				}
			});
			// The section is remembered, then currentSection is cleared so the next grouped
			// parameter opens its own section instead of joining "Input Values".
			viewOnlyInputSection = returnValue[0];
			currentSection = null;
		}

		// Only non-output parameters that the activity also lists for WRITE access are diverted;
		// other inputs fall through to normal grouping.
		if (isViewOnly() && !outputParameter) {
			// input parameters of the activity that are also written go into the input values section
			if (activityInstance.getParameter(parameter.getName(), ActivityConstants.AccessType.WRITE) != null) {
				return viewOnlyInputSection;
			}
		}

		final String groupName = parameter.getConfiguration().getString("Section");
		// A parameter without a "Section" key joins whichever section is open; otherwise
		// createParameterGroup decides between reuse, a new section or the plain composite.
		if ((currentSection != null) && (groupName == null)) {
			returnValue[0] = (Composite) currentSection.getClient();
		} else {
			form.getDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					returnValue[0] = createParameterGroup(groupName, MultilineTextForm.this.dialogueArea);
				}
			});
		}
		return returnValue[0];
	}

	/**
	 * Any non-null "CheckBoxDefault" value selects the check widget; its content is not inspected
	 * here.
	 */
	@Override
	public GraphicalParameter<?> createBooleanParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final Boolean initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];

		final Composite parent = getParameterComposite(parameter, outputParameter);
		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				if (parameter.getConfiguration().getString("CheckBoxDefault") != null) {
					returnValue[0] = new FormToolkitNBCheckParameter(initialValue, formToolkit);
				} else {
					returnValue[0] = new FormToolkitNiceBooleanParameter(initialValue, formToolkit);
				}

				// The widget's own initial value is passed rather than the raw argument, so any
				// normalisation done by its constructor is kept.
				returnValue[0].createUIElements(parameter, (Boolean) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});

		return parameterCreated(returnValue[0]);
	}

	/**
	 * The preloaded UDT input is looked up before syncExec; if initComponentThread did not cache
	 * that name the combo receives null. With "SelectFromInput" the combo is filled from that
	 * input, with "Select" a long combo is used, and otherwise the number is edited as text.
	 */
	@Override
	public GraphicalParameter<?> createIntegerParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final Long initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(parameter, outputParameter);

		final UDTValue value;
		if (parameter.getConfiguration().getString("SelectFromInput") != null) {
			String name = parameter.getConfiguration().getString("SelectFromInput");
			value = udtValuesForInput.get(name);
		} else {
			value = null;
		}

		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				if (parameter.getConfiguration().getString("SelectFromInput") != null) {
					FormToolkitIntegerComboFromUDTInputParameter ret = new FormToolkitIntegerComboFromUDTInputParameter(initialValue,
							formToolkit);
					ret.setInput(value);
					ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
					returnValue[0] = ret;

				} else if (parameter.getConfiguration().getString("Select") != null) {
					GraphicalParameter<Long> ret = new FormToolkitLongComboParameter(initialValue, formToolkit, logger);
					ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
					returnValue[0] = ret;
				} else {
					// Text form of the number, e.g. 42L becomes "42"; a null initial value stays
					// null.
					String value = initialValue != null ? initialValue.toString() : null;
					GraphicalParameter<String> ret = new FormToolkitMultilineTextParameter(value, formToolkit, logger);
					ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
					returnValue[0] = ret;
				}
			}
		});

		return parameterCreated(returnValue[0]);
	}

	/**
	 * Floats always use the multiline text widget, e.g. 3.5 is shown as "3.5" and null stays null.
	 */
	@Override
	public GraphicalParameter<?> createFloatParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final Double initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(parameter, outputParameter);
		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				String value = initialValue != null ? initialValue.toString() : null;
				returnValue[0] = new FormToolkitMultilineTextParameter(value, formToolkit, logger);

				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);
			}

		});

		return parameterCreated(returnValue[0]);

	}

	/**
	 * Same key precedence as the integer case: "SelectFromInput" before "Select" before plain
	 * text, with createUIElements called once after the widget is chosen.
	 */
	@Override
	public GraphicalParameter<?> createStringParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final String initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(parameter, outputParameter);

		final UDTValue value;
		if (parameter.getConfiguration().getString("SelectFromInput") != null) {
			String name = parameter.getConfiguration().getString("SelectFromInput");
			value = udtValuesForInput.get(name);
		} else {
			value = null;
		}

		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				if (parameter.getConfiguration().getString("SelectFromInput") != null) {
					FormToolkitStringComboFromUDTInputParameter formToolkitComboFromUDTInputParameter = new FormToolkitStringComboFromUDTInputParameter(
							initialValue, formToolkit);
					formToolkitComboFromUDTInputParameter.setInput(value);
					returnValue[0] = formToolkitComboFromUDTInputParameter;

				} else if (parameter.getConfiguration().getString("Select") != null) {
					returnValue[0] = new FormToolkitStringComboParameter(initialValue, formToolkit);
				} else {
					returnValue[0] = new FormToolkitMultilineTextParameter(initialValue, formToolkit, logger);
				}
				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);

			}

		});

		return parameterCreated(returnValue[0]);

	}

	/**
	 * A missing initial value is replaced by the current time in milliseconds, so an unset date
	 * shows the moment the form was built.
	 */
	@Override
	public GraphicalParameter<?> createDateParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final Long initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];

		final Composite parent = getParameterComposite(parameter, outputParameter);
		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				long value = initialValue != null ? initialValue.longValue() : System.currentTimeMillis();
				returnValue[0] = new FormToolkitNiceDateParameter(value, formToolkit);
				returnValue[0].createUIElements(parameter, (Long) returnValue[0].getInitialValue(), isNull, editable, parent);
			}
		});

		return parameterCreated(returnValue[0]);

	}

	/**
	 * Output URIs get the URI widget; input URIs are shown as text, with null turned into the
	 * empty string.
	 */
	@Override
	public GraphicalParameter<?> createURIParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final URI initialValue, final boolean isNull, final boolean editable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];
		final Composite parent = getParameterComposite(parameter, outputParameter);

		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {

				if (outputParameter) {
					returnValue[0] = new FormToolkitNiceURIParameter(initialValue, formToolkit, parent);
				} else {
					returnValue[0] = new FormToolkitMultilineTextParameter(initialValue != null ? initialValue.toString() : "",
							formToolkit, logger);
				}

				returnValue[0].createUIElements(parameter, (String) returnValue[0].getInitialValue(), isNull, editable, parent);

			}
		});

		return parameterCreated(returnValue[0]);

	}

	/**
	 * Checks run in order: a "Table" key first, then "BrowserURL" with a non-null value, then a
	 * configured plug-in class, and finally the built-in UDT widgets.
	 */
	@Override
	public GraphicalParameter<?> createUDTParameter(final ProcessModelParameter parameter, final boolean outputParameter,
			final UDTValue initialValue, final boolean isNull, final boolean editable, final boolean streamReplaceable) {

		final GraphicalParameter[] returnValue = new GraphicalParameter[1];

		final Composite parent = getParameterComposite(parameter, outputParameter);

		// Copied into a final local so the Runnable can capture it.
		final SessionToken sessionToken = pluginSessionToken;

		form.getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// Check whether it is a special table view:
				if (parameter.getConfiguration().getString("Table") != null) {
					// The UDT name decides the table kind: exactly "java.sql.ResultSet" needs a
					// ResultSet, while names starting with "java.util.List" or "List" need a
					// Collection.
					Object obj = MultiLineTextFormConstants.convertUDTValue(initialValue);
					if (parameter.getUDTName().equals("java.sql.ResultSet")) {

						// only display it if it really is a result set
						if (obj instanceof ResultSet) {
							GraphicalParameter<ResultSet> ret;
							if (parameter.getConfiguration().getString("Table").equals("KTable")) {
								ret = new FormToolkitTableParameterFromResultset((ResultSet) obj, formToolkit);
							} else {
								// default
								ret = new FormToolkitTableParameterFromResultset((ResultSet) obj, formToolkit);

							}

							ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
							returnValue[0] = ret;
						}
					} else if (parameter.getUDTName().startsWith("java.util.List") || parameter.getUDTName().startsWith("List")) {
						if (obj instanceof Collection) {

							GraphicalParameter<Collection<?>> ret = new FormToolkitTableParameterFromCollection((Collection) obj,
									formToolkit);

							ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
							returnValue[0] = ret;
						}
					} else {
						// For any other UDT name the converted object is closed through
						// closeUnchecked.
						MultiLineTextFormConstants.closeUnchecked(obj);
					}

				} else if (parameter.getConfiguration().getString("BrowserURL") != null && initialValue != null) {
					// Check wheter it is any sort of UDT and load UserDefined:

					try {
						URL url;
						// The stream is closed by try-with-resources once deployForDownload has
						// returned a URL for the browser widget.
						try (InputStream is = initialValue.getInputStream()) {
							url = getGuiContext().deployForDownload(is, null, initialValue.getUserDefinedType().toString());
						}

						GraphicalParameter<URL> ret = new FormToolkitBrowserUserDefinedParameter(url, formToolkit, logger);

						ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
						returnValue[0] = ret;
					} catch (IOException ioe) {
						// Runnable.run cannot throw checked exceptions, so IOException is wrapped
						// and surfaces from syncExec.
						throw new UncheckedIOException(ioe);
					}

				} else {

					// The plug-in class comes from the parameter's "PluginClass" key, or else from
					// the activity key "UDT." plus the UDT name, e.g. "UDT.Invoice" for a UDT
					// named "Invoice".
					String udtPluginClass = parameter.getConfiguration().getString("PluginClass");
					if (udtPluginClass == null || udtPluginClass.length() == 0) {
						udtPluginClass = activityInstance.getConfiguration().getString("UDT." + parameter.getUDTName());
					}

					boolean pluginWidgetDisplayed = false;
					if (udtPluginClass != null && udtPluginClass.length() > 0) {
						// Every configuration or reflection failure is caught, logged as a warning
						// naming the class, and leaves pluginWidgetDisplayed false so the built-in
						// widgets are used instead.
						Exception exception = null;
						try {
							returnValue[0] = loadUDTPlugin(udtPluginClass, parameter, initialValue, isNull, editable, parent,
									sessionToken);
						} catch (ConfigurationException e) {
							exception = e;
						} catch (SecurityException e) {
							exception = e;
						} catch (IllegalArgumentException e) {
							exception = e;
						} catch (ClassNotFoundException e) {
							exception = e;
						} catch (NoSuchMethodException e) {
							exception = e;
						} catch (InstantiationException e) {
							exception = e;
						} catch (IllegalAccessException e) {
							exception = e;
						} catch (InvocationTargetException e) {
							exception = e;
						}
						if (exception == null) {
							pluginWidgetDisplayed = true;
						} else {
							String message = "Exception while loading UDT plug-in: " + udtPluginClass;
							logger.log(Level.WARNING, message, exception);
						}
					}

					// Without a plug-in: not stream-replaceable gives the plain widget;
					// stream-replaceable, output and editable gives the file-loading widget; any
					// other stream-replaceable case gives the file-stored widget, which also gets
					// the GUI context and the parameter.
					if (pluginWidgetDisplayed == false) {

						try {
							if (!streamReplaceable) {
								GraphicalParameter<String> ret = new FormToolkitNiceUserdefinedParameter(initialValue, formToolkit);

								ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
								returnValue[0] = ret;
							} else if (outputParameter && editable) {
								GraphicalParameter<String> ret = new FormToolkitNiceFileLoadedUserdefinedParameter(initialValue,
										formToolkit, parent);

								ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
								returnValue[0] = ret;
							} else if (streamReplaceable) {
								GraphicalParameter<String> ret = new FormToolkitNiceFileStoredUserdefinedParameter(initialValue,
										formToolkit, parent, getGuiContext(), parameter);

								ret.createUIElements(parameter, ret.getInitialValue(), isNull, editable, parent);
								returnValue[0] = ret;
							}
						} catch (IOException ioe) {
							throw new UncheckedIOException(ioe);
						}

					}

				}

			}

			// Loads the class through the class loader of this anonymous Runnable, rejects classes
			// that are not GraphicalParameter subclasses with ConfigurationException, and needs a
			// declared constructor taking UDTValue, SessionToken, FormToolkit and
			// SWTBrowserContext.
			private GraphicalParameter<?> loadUDTPlugin(String udtPluginClass,
					final ProcessModelParameter parameter,
					final UDTValue initialValue,
					final boolean isNull,
					final boolean editable,
					final Composite parent,
					SessionToken sessionToken)
					throws ClassNotFoundException, ConfigurationException, SecurityException,
					NoSuchMethodException, IllegalArgumentException, InstantiationException,
					IllegalAccessException, InvocationTargetException {
				Class<?> pluginClass = getClass().getClassLoader().loadClass(udtPluginClass);
				if (!GraphicalParameter.class.isAssignableFrom(pluginClass)) {
					String message = String.format("The UDT plugin class '%s' does not extend GraphicalParameter", udtPluginClass);
					throw new ConfigurationException(message);
				}

				Constructor<?> constructor = pluginClass.getDeclaredConstructor(UDTValue.class, SessionToken.class, FormToolkit.class,
						SWTBrowserContext.class);

				GraphicalParameter udtParameter = (GraphicalParameter) constructor.newInstance(initialValue, sessionToken, formToolkit,
						getGuiContext());
				// Plug-ins implementing SystemAccessParameter also receive the registry before
				// their UI elements are created.
				if (udtParameter instanceof SystemAccessParameter) {
					((SystemAccessParameter) udtParameter).setRegistry(registry);
				}

				udtParameter.createUIElements(parameter, udtParameter.getInitialValue(), isNull, editable, parent);
				return udtParameter;
			}
		});

		// The widget stored by whichever branch ran inside syncExec is handed to parameterCreated.
		return parameterCreated(returnValue[0]);
	}

}
