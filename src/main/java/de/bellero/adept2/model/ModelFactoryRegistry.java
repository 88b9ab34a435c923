/*
 * Resolves which model factory instance a user gets. The user's name is made hierarchical, and
 * within a registry session the instance declared for that user and factory type is looked up;
 * either that instance or a plug-in configured for the user is returned. A static volatile field
 * publishes the most recently constructed registry to code outside the registry and is cleared
 * again on that registry's own shutdown. Alongside this, the registry lazily builds a map from
 * plug-in data IDs to view interface classes, taken from a fixed list and from configured class
 * names.
 */
package de.bellero.adept2.model;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.plugindata.AbortProcessStepMeasureData;
import de.bellero.adept2.model.common.plugindata.DelegationMeasureData;
import de.bellero.adept2.model.common.plugindata.EnquiryData;
import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.FinishWithDefaultData;
import de.bellero.adept2.model.common.plugindata.InstantiateProcessMeasureData;
import de.bellero.adept2.model.common.plugindata.LocalisationOptionsData;
import de.bellero.adept2.model.common.plugindata.MailNotificationData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.plugindata.PriorityIncreaseData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.ConfigurationTools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The registry of the model factories (process model factory, activity model factory, execution factory, ...). It is
 * a sub-registry of the service registry: each service, and each other user of a model factory, is handed the
 * instance of a model factory type declared for it (see {@link InstanceToInstanceRegistry}), created from the
 * implementation class configured for that instance with its instance configuration.
 * <p>
 * Users outside of the registry (the change operations, for example) reach the model factory registry of this JVM
 * through {@link #getModelFactoryRegistry()} and name themselves by a simple name; a simple name <tt>N</tt> stands for
 * the instance <tt>/N/N</tt>, so the declaration <tt>N.&lt;ModelFactoryType&gt;</tt> applies to it.
 * <p>
 * It also provides the view interfaces of plug-in data (see {@link ModelViewerProvider}): the views of the model's own
 * plug-in data and the views named by {@value #PROPERTY_MODEL_VIEWERS}, each registered under the value of its
 * constant <tt>ID</tt>.
 */
@ConfigurationDescription(properties = {
	@Property(name = "<InstanceOrComponentTypeName>.<ModelFactoryTypeName>", documentationOnly = true,
		description = "The (simple) name of the instance of the model factory type that the specified user or all users of "
			+ "the specified component type use. Without declaration the default instance of the model factory type is used."),
	@Property(name = ModelFactoryRegistry.PROPERTY_MODEL_VIEWERS, defaultNull = true,
		description = "A comma-separated list of view interfaces of plug-in data (see ModelViewer) in addition to the "
			+ "views of the model's own plug-in data. Each interface declares the ID of its plug-in data by the constant 'ID'.") })
public class ModelFactoryRegistry extends InstanceToInstanceRegistry implements ModelViewerProvider
{
	/** The property naming additional view interfaces of plug-in data. */
	public static final String PROPERTY_MODEL_VIEWERS = "ModelViewers";

	/** The view interfaces of the plug-in data of the model itself. */
	private static final List<Class<?>> MODEL_VIEWERS = Arrays.asList(AbortProcessStepMeasureData.class,
			DelegationMeasureData.class, EnquiryData.class, ErrorHandlingProcessData.class, EscalationData.class,
			FinishWithDefaultData.class, InstantiateProcessMeasureData.class, LocalisationOptionsData.class,
			MailNotificationData.class, MultiLevelEscalationData.class, NotesAndTasksData.class, PriorityIncreaseData.class,
			SchedulerData.class);

	/** The model factory registry of this JVM, the last one created. */
	private static volatile ModelFactoryRegistry modelFactoryRegistry;

	/** The view interfaces by the ID of their plug-in data; created on first use. */
	private volatile Map<String, Class<?>> modelViewers;

	/**
	 * @param confMgr
	 *          the manager of the instance configurations
	 * @param configuration
	 *          the configuration of this registry
	 * @param registry
	 *          the registry this registry is a sub-registry of
	 * @throws ConfigurationException
	 *           if the configuration is invalid
	 */
	public ModelFactoryRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
			throws ConfigurationException
	{
		super(confMgr, configuration, registry);
		// Set only after the super constructor returns, so a registry whose construction failed is
		// never published.
		modelFactoryRegistry = this;
	}

	@Override
	public void shutdown(boolean emergency)
	{
		try
		{
			super.shutdown(emergency);
		}
		finally
		{
			// Cleared only if no newer registry has replaced this one in the meantime; the finally
			// runs even when the super shutdown throws.
			if (modelFactoryRegistry == this)
			{
				modelFactoryRegistry = null;
			}
		}
	}

	/**
	 * @return the model factory registry of this JVM
	 * @throws ServiceNotKnownException
	 *           if no model factory registry has been created
	 */
	public static ModelFactoryRegistry getModelFactoryRegistry() throws ServiceNotKnownException
	{
		// Read once into a local, so the null check and the return see the same registry even if a
		// shutdown clears the field in between.
		ModelFactoryRegistry ret = modelFactoryRegistry;
		if (ret == null)
		{
			throw new ServiceNotKnownException("ModelFactoryRegistry", "ModelFactoryRegistry");
		}
		return ret;
	}

	/**
	 * @param usingInstanceName
	 *          the (simple or hierarchical) name of the user of the factory
	 * @return the process model factory declared for the user
	 * @throws ServiceNotKnownException
	 *           if the factory can't be provided
	 */
	public ProcessModelFactory getProcessModelFactory(String usingInstanceName) throws ServiceNotKnownException
	{
		// Shorthand that fixes the type name and interface; resolution works as in
		// getModelFactory.
		return getModelFactory(usingInstanceName, "ProcessModelFactory", ProcessModelFactory.class);
	}

	/**
	 * @param usingInstanceName
	 *          the (simple or hierarchical) name of the user of the factory
	 * @param factoryTypeName
	 *          the component type of the factory
	 * @param factoryType
	 *          the interface of the factory
	 * @return the instance of the model factory type declared for the user
	 * @throws ServiceNotKnownException
	 *           if the factory can't be provided
	 */
	public <T> T getModelFactory(String usingInstanceName, String factoryTypeName, Class<T> factoryType)
			throws ServiceNotKnownException
	{
		// A leading slash marks a hierarchical name, which is used as given; otherwise the simple
		// name is passed as both parts, so per the naming rule above "Editor" is looked up as
		// "/Editor/Editor".
		String usingName = usingInstanceName.startsWith("/") ? usingInstanceName
				: getHierarchicalInstanceName(usingInstanceName, usingInstanceName);
		// The lookup runs in a session of its own; the finally below ends it on every path,
		// failures included.
		SessionToken session = createSession();
		sessionActive(session);
		try
		{
			String instanceName = getUsedComponentInstanceNameForInstance(usingName, factoryTypeName);
			if (instanceName == null)
			{
				// a plug-in type of the user
				return getConfiguredPlugin(session, usingName, null, factoryTypeName, factoryType);
			}
			return getObjectForInstanceName(instanceName, factoryType);
		}
		catch (ConfigurationException ce)
		{
			// Configuration problems on either path surface as ServiceNotKnownException, naming
			// the type and the resolved user name and keeping the cause.
			throw new ServiceNotKnownException(factoryTypeName, usingName, ce);
		}
		finally
		{
			sessionFinished(session);
		}
	}

	/**
	 * Hands the model factories to users that are no instances of this registry, too.
	 */
	@Override
	public <T> T getInstanceForInstance(String usingInstanceName, String typeName, Class<T> type)
	{
		try
		{
			// Turns the checked ServiceNotKnownException into an unchecked IllegalStateException,
			// as this method declares no checked exceptions.
			return getModelFactory(usingInstanceName, typeName, type);
		}
		catch (ServiceNotKnownException snke)
		{
			String msg = "No instance of '%s' is available for '%s'.";
			throw new IllegalStateException(String.format(msg, typeName, usingInstanceName), snke);
		}
	}

	@Override
	public Class<?> getModelViewerClass(String pluginID)
	{
		// Read once into a local, so the whole call uses one map: either the published one or one
		// built here.
		Map<String, Class<?>> viewers = this.modelViewers;
		if (viewers == null)
		{
			viewers = new HashMap<>();
			// Built-in views are added first and configured ones after, so a configured interface
			// whose ID equals a built-in one replaces it in the map.
			for (Class<?> view : MODEL_VIEWERS)
			{
				addModelViewer(viewers, view);
			}
			for (String className : ConfigurationTools.getList(this.configuration, PROPERTY_MODEL_VIEWERS))
			{
				try
				{
					// Names are trimmed, so a list written as "a.B, c.D" still resolves, and the
					// class is loaded with this registry's class loader.
					addModelViewer(viewers, Class.forName(className.trim(), true, getClass().getClassLoader()));
				}
				catch (ClassNotFoundException | LinkageError e)
				{
					String msg = "The view interface '%s' (%s) can't be loaded. Ignoring it.";
					// A class that can't be loaded is logged and skipped, and the remaining names
					// are still tried.
					logger.log(Level.WARNING, String.format(msg, className, PROPERTY_MODEL_VIEWERS), e);
				}
			}
			// Published only after the map is complete; concurrent first calls may each build
			// their own map, but no reader sees a partly filled one.
			this.modelViewers = viewers;
		}
		// Returns null for an ID without a registered view.
		return viewers.get(pluginID);
	}

	/**
	 * Registers the view interface under the value of its constant <tt>ID</tt>.
	 */
	private void addModelViewer(Map<String, Class<?>> viewers, Class<?> view)
	{
		try
		{
			// getField finds public fields only, including those inherited from superinterfaces.
			Field id = view.getField("ID");
			// Only a static String field qualifies; an instance field or a field of another type
			// falls through to the warning.
			if (Modifier.isStatic(id.getModifiers()) && id.getType() == String.class)
			{
				// get(null) reads the static value; a later view with the same ID value overwrites
				// an earlier one.
				viewers.put((String) id.get(null), view);
				return;
			}
		}
		catch (NoSuchFieldException | IllegalAccessException e)
		{
			// reported below
		}
		// Reached for a missing or inaccessible field and for a field that is not a static String.
		String msg = "The view interface '%s' declares no constant 'ID'. Ignoring it.";
		logger.warning(String.format(msg, view.getName()));
	}
}
