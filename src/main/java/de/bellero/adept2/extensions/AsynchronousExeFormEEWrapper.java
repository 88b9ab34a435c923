/*
 * Runs an activity as two parts: a component from the runtime registry, reached by presenting the
 * activity under the executable component name "de.bellero.exe.EXE", and a generated SWT form from
 * the superclass. init looks that component up and initialises it before the form side, so init
 * must complete before run or signal, which use the looked-up component. run starts the component
 * and then shows the form, and signals go to both parts. Suspend and kill are refused, and the
 * form offers only execute and fail buttons.
 */
package de.bellero.adept2.extensions;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.registry.ComponentCreator;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.extensions.generatedforms.FormGeneratingEnvironment;
import de.bellero.adept2.extensions.generatedforms.FormGenerator;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Wrapper execution environment for asynchronous EXE executions.
 * <p>
 * Combines FormGeneratingEnvironment and AsynchronousExeExecutionEnvironment
 * for use in form based executions in partially asynchronous protocols (in
 * those protocols, one part of the execution is done by an asynchronous EXE
 * client whereas a different software's task is completed by executing a form
 * environment).
 * 
 * <p>
 * The forms do not support the user signals suspend and kill.
 * 
 *
 */
public class AsynchronousExeFormEEWrapper extends FormGeneratingEnvironment {

	/** Model of required EE. */
	protected ExecutableComponent asynchronousExeEE;
	/** handle to runtime registry */
	protected Registry registry;

	/**
	 * Wraps ActivityInstances that will be handed to the asynchronous
	 * EXE-Execution Environment. The only modified attribute is the EE used to
	 * execute this activity, it will be mapped to the EXE-Execution Environment.
	 * All other methods will be forwarded to the wrapped activity.
	 */
	protected static class WrappedExeActivity implements ActivityInstance {

		private static final long serialVersionUID = -2095811241530677372L;

		/** ActivityInstance that is wrapped */
		ActivityInstance wrappedActivityInstance;

		/** constructor */
		protected WrappedExeActivity(ActivityInstance wrappedActivityInstance) {
			super();
			// Every delegating method forwards to this reference, so a null argument makes each
			// forwarded call throw a NullPointerException.
			this.wrappedActivityInstance = wrappedActivityInstance;
		}

		@Override
		public UUID getID() {
			return wrappedActivityInstance.getID();
		}

		@Override
		public String getConfigurationName() {
			return wrappedActivityInstance.getConfigurationName();
		}

		/** Overwrite EE name, this is the only relevant change to realize wrapping */
		@Override
		public String getExecutableComponentName() {
			// The registry lookup in init selects the component by this name, so it must stay
			// equal to the ASYNC_EXE_ENVIRONMENT constant of the outer class, which holds the same
			// literal.
			return "de.bellero.exe.EXE";
		}

		@Override
		public String getOperationName() {
			return wrappedActivityInstance.getOperationName();
		}

		@Override
		public String getActivityName() {
			return wrappedActivityInstance.getActivityName();
		}

		@Override
		public String getDescription() {
			return wrappedActivityInstance.getDescription();
		}

		@Override
		public Set<ProcessModelParameter> getParameters(ActivityConstants.AccessType accessType) {
			return wrappedActivityInstance.getParameters(accessType);
		}

		@Override
		public String getName() {
			return wrappedActivityInstance.getName();
		}

		@Override
		public ProcessModelParameter getParameter(String name, ActivityConstants.AccessType accessType) {
			return wrappedActivityInstance.getParameter(name, accessType);
		}

		@Override
		public String getUserAttributeValue(String attributeName) {
			return wrappedActivityInstance.getUserAttributeValue(attributeName);
		}

		@Override
		public Map<String, String> getUserAttributes() {
			return wrappedActivityInstance.getUserAttributes();
		}

		@Override
		public void removeUserAttributeValue(String attributeName) {
			wrappedActivityInstance.removeUserAttributeValue(attributeName);
		}

		@Override
		public void setUserAttributeValue(String attributeName, String attributeValue) {
			wrappedActivityInstance.setUserAttributeValue(attributeName, attributeValue);
		}

		@Override
		public ExecutionControlProperties getExecutionControlProperties() {
			return wrappedActivityInstance.getExecutionControlProperties();
		}

		@Override
		public String getGUIContextID() {
			return wrappedActivityInstance.getGUIContextID();
		}

		@Override
		public ParameterDataContext getAttachedDataContext() {
			return wrappedActivityInstance.getAttachedDataContext();
		}

		@Override
		public PluginData getPluginData(String pluginID) {
			return wrappedActivityInstance.getPluginData(pluginID);
		}

		@Override
		public List<String> getClassPath() {
			return wrappedActivityInstance.getClassPath();
		}

		@Override
		public Map<ActivityConstants.ActivityModelEntityType, List<String>> getSeparatedClassPaths() {
			return wrappedActivityInstance.getSeparatedClassPaths();
		}

		@Override
		public ActivityConfiguration getConfiguration() {
			return wrappedActivityInstance.getConfiguration();
		}
		
		public String getImplementationClass() {
			// Not forwarded: a fixed implementation class name is reported whatever the wrapped
			// activity declares.
			return "de.bellero.adept2.extensions.exesupport.environments."
	                + "AsynchronousExeExecutionEnvironment";
		}

		public ClassLoaderUsage getClassLoaderUsage() {
			// Not forwarded: class loader usage is fixed to NON_SHARED, independent of the wrapped
			// activity.
			return ClassLoaderUsage.NON_SHARED;
		}

		@Override
		public Map<String, PluginData> getPluginDatas() {
			return wrappedActivityInstance.getPluginDatas();
		}

		@Override
		public Map<String, Set<String>> getSupportedPlugins() {
			return wrappedActivityInstance.getSupportedPlugins();
		}

		@Override
		public String getProcessInstanceName() {
			return wrappedActivityInstance.getProcessInstanceName();
		}

		@Override
		public String getProcessTemplateName() {
			return wrappedActivityInstance.getProcessTemplateName();
		}

		@Override
		public String getProcessType() {
			return wrappedActivityInstance.getProcessType();
		}

		@Override
		public String getProcessTemplateVersion() {
			return wrappedActivityInstance.getProcessTemplateVersion();
		}

		@Override
		public boolean supportsViewOnly() {
			return wrappedActivityInstance.supportsViewOnly();
		}

		public byte[] getSystemComponent() {
			// Not forwarded: no system component bytes are reported for the wrapped activity.
			return null;
		}

		@Override
		public UUID getIconID() {
			return wrappedActivityInstance.getIconID();
		}

		@Override
		public Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> getAttributeOrigins() {
			return wrappedActivityInstance.getAttributeOrigins();
		}

		@Override
		public String getGroupName() {
			return wrappedActivityInstance.getGroupName();
		}

		@Override
		public String getGroupExecutionContext() {
			return wrappedActivityInstance.getGroupExecutionContext();
		}

		public String toString() {
			// The prefix marks the wrapper in log output, and the wrapped instance's own text
			// follows it.
			return String.format("Wrapping exe activity: %s", wrappedActivityInstance.toString());
		}

	}

	/**
	 * Form generator based on {@link FormGenerator}.
	 * 
	 * <p>
	 * Differences: Does not support the user signals suspend and kill. This is
	 * realized by not offering a suspend button.
	 * 
	 *
	 */
	protected class FormWithoutSuspendGenerator extends FormGenerator {


		public FormWithoutSuspendGenerator(ActivityInstance activityInstance, SWTContext swtContext,
				DataContext dataContext, RuntimeEnvironment runtimeEnvironment) {
			super(activityInstance, swtContext, dataContext, runtimeEnvironment);
		}

		/**
		 * Set up control buttons (execute, fail) for this form (called by
		 * Superclass). No suspend button is offered.
		 */
		protected void setControlButtons() {
			// The execute button's third argument is fixed to false here, whereas the base
			// generator passes the data context's read-only flag. The fail button is added even
			// for read-only data contexts, which the base generator does not do.
			form.addCloseAction(new ActionButtonListener(CloseAction.EXECUTE), true, false);
			form.addFailAction(new ActionButtonListener(CloseAction.FAIL), true);
		}
	}

	@Override
	protected FormGenerator createFormGenerator(ActivityInstance activityInstance, SWTContext swtContext,
			DataContext dataContext, RuntimeEnvironment runtimeEnvironment) {
		// The superclass's run calls this hook when it builds the form, so every form shown by
		// this environment lacks the suspend button.
		return new FormWithoutSuspendGenerator(activityInstance, swtContext, dataContext, runtimeEnvironment);
	}

	/**
	 * Constructor
	 */
	public AsynchronousExeFormEEWrapper(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance);
		// The registry is only used later in init, so it is kept rather than queried here.
		this.registry = registry;
	}

	/** Name of environment to use to execute wrapped activity */
	private static final String ASYNC_EXE_ENVIRONMENT = "de.bellero.exe.EXE";

	@Override
	public void init(SessionContext sessionContext) {
		ClientSessionFactory csf = sessionContext.getClientSessionFactory();
		SessionToken session;
		// The session token from the client session factory authenticates both the service lookup
		// and the component request below.
		session = csf.getSessionToken();
		// This wraps the plain activityInstance field, not a localised copy, so the component sees
		// the EXE name while all other attributes come from the original activity.
		ActivityInstance wrappedActivityInstance = new WrappedExeActivity(activityInstance);
		try {
			// The current thread is cast to ComponentCreator, so init must be called on a thread
			// that implements that interface, or a ClassCastException is thrown before any lookup.
			asynchronousExeEE = registry
					.getServiceOfType(session, "RuntimeRegistry", RuntimeRegistry.class)
					.getComponent(session, wrappedActivityInstance, (ComponentCreator) Thread.currentThread());
		} catch (ServiceNotKnownException snke) {
			// A missing registry service and a missing component (below) are both reported with
			// error code 1050000 and the EXE component name. Only the message text tells them
			// apart.
			String msg = String.format("Could not retrieve wrapped executable component '%s'"
					+ " from runtime registry since the registry is not available."
					+ " This is usually caused by a wrong client configuration.",
					wrappedActivityInstance.getExecutableComponentName());
			throw new ApplicationEnvironmentException(msg, (long) 1050000, snke);
		} catch (ConfigurationException ce) {
			String msg = String.format("Could not retrieve wrapped executable component '%s'"
					+ " from runtime registry since the corresponding component is not available."
					+ " This is usually caused by a wrong client configuration.",
					wrappedActivityInstance.getExecutableComponentName());
			throw new ApplicationEnvironmentException(msg, (long) 1050000, ce);
		} catch (InterruptedException ie) {
			// Unlike the two cases above, this message names the activity instance and not the
			// component, and it uses a different error code.
			String msg = String.format("Could not retrieve wrapped executable component '%s'"
					+ " from runtime registry since interrupted while waiting for"
					+ " the component to be initialised.", activityInstance);
			throw new ApplicationEnvironmentException(msg, (long) 200001, ie);
		}
		// Runs only if the lookup succeeded, so on any failure neither the component nor the form
		// side is initialised. The component is initialised first, then the superclass stores the
		// runtime environment and data context that run needs.
		asynchronousExeEE.init(sessionContext);
		super.init(sessionContext);
	}

	/* ========= INIT RESUME ======== */

	@Override
	public void initResume(String savePoint, SessionContext sessionContext) {
		// Resuming from a save point is refused outright, so the superclass's path that restores
		// form values is never reached through this class.
		throw new UnsupportedOperationException();
	}

	@Override
	public void run() {
		// The component is started before the form. The superclass run then blocks in the form's
		// display until the form is closed, and maps the close action to runtime calls.
		asynchronousExeEE.run();
		super.run();
	}
	
	/** Pass signals on to wrapped component and the form */
	@Override
	public boolean signal(int signal) {
		// The non-short-circuit & makes sure both parts receive the signal even when the component
		// returns false. The result is true only if both return true. The form part goes to
		// FormGenerator.signal, which as shown returns false, so the combined result is false.
		return asynchronousExeEE.signal(signal) & super.signal(signal);
	}

	@Override
	public boolean suspend() {
		// Returns false without forwarding to the component or the form, unlike the superclass,
		// which forwards to the form and returns true.
		return false;
	}

	@Override
	public boolean kill() {
		// Kill is refused the same way as suspend: neither part is told, and false is returned.
		return false;
	}
}
