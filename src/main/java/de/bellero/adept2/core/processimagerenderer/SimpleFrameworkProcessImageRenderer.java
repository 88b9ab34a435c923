/*
 * Adapts an ImageRenderer taken from the OSGi service registry into a framework service that
 * renders process templates and instances as images. The constructor reads the image type, nine
 * visibility flags and any advanced options from configuration once and fixes them in
 * defaultOptions. init then fetches the ImageRenderer through the OSGi bundle context, so
 * rendering works only after init has succeeded. Each render call wraps its work in sessionActive
 * and sessionFinished, and uses defaultOptions when the caller passes null options.
 */
package de.bellero.adept2.core.processimagerenderer;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.osgiframework.OSGiFrameworkProvider;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.graphical.GraphicalModelFactory;
import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.RenderOptions;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.ImageRenderer;
import de.bellero.adept2.util.BelleRoExpressionEngine;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Framework service component implementing {@link SimpleProcessImageRenderer}.
 * 
 */
@ConfigurationDescription(properties = { 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_TYPE, defaultValue = "JPEG", description = "The image type to be used for rendering images when no type is provided."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_DATA_EDGES_VISIBLE, defaultValue = "true", type = Property.Type.BOOLEAN, description = "Whether data edges are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_DATA_ELEMENTS_VISIBLE, defaultValue = "true", type = Property.Type.BOOLEAN, description = "Whether data elements are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_SYSTEM_DATA_EDGES_VISIBLE, defaultValue = "false", type = Property.Type.BOOLEAN, description = "Whether system data edges are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_SYSTEM_DATA_ELEMENTS_VISIBLE, defaultValue = "false", type = Property.Type.BOOLEAN, description = "Whether system data elements are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_DECISION_DATA_EDGES_VISIBLE, defaultValue = "true", type = Property.Type.BOOLEAN, description = "Whether decision data edges are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_DECISION_DATA_ELEMENTS_VISIBLE, defaultValue = "true", type = Property.Type.BOOLEAN, description = "Whether decision data elements are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_DATA_FLOW_LANE_VISIBLE, defaultValue = "false", type = Property.Type.BOOLEAN, description = "Whether the data flow lane (part displaying data elements and edges) is visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_SYNC_EDGES_VISIBLE, defaultValue = "true", type = Property.Type.BOOLEAN, description = "Whether synchronisation edges are visible when rendering images and not providing a value for this option."), 
	@Property(name = SimpleFrameworkProcessImageRenderer.CONF_HIDDEN_NODES_VISIBLE, defaultValue = "false", type = Property.Type.BOOLEAN, description = "Whether hidden nodes are visible when rendering images and not providing a value for this option.") })
public class SimpleFrameworkProcessImageRenderer extends AbstractAuthenticatedService implements SimpleProcessImageRenderer {

	/* Configuration */

	public static final String CONF_TYPE = "ImageType";
	// Each key feeds one boolean argument of createRenderOptions, giving the value used when a
	// caller supplies no options.
	public static final String CONF_DATA_EDGES_VISIBLE = "DataEdgesVisible";
	public static final String CONF_DATA_ELEMENTS_VISIBLE = "DataElementsVisible";
	public static final String CONF_SYSTEM_DATA_EDGES_VISIBLE = "SystemDataEdgesVisible";
	public static final String CONF_SYSTEM_DATA_ELEMENTS_VISIBLE = "SystemDataElementsVisible";
	public static final String CONF_DECISION_DATA_EDGES_VISIBLE = "DecisionDataEdgesVisible";
	public static final String CONF_DECISION_DATA_ELEMENTS_VISIBLE = "DecisionDataElementsVisible";
	public static final String CONF_DATA_FLOW_LANE_VISIBLE = "DataFlowLaneVisible";
	public static final String CONF_SYNC_EDGES_VISIBLE = "SyncEdgesVisible";
	public static final String CONF_HIDDEN_NODES_VISIBLE = "HidddenNodesVisible";

	// Keys under this prefix are collected, relative to it, into the advanced options map of the
	// defaults.
	public static final String CONF_ADV_OPTIONS_PREFIX = "AdvancedOption";

	/* Default options used when rendering without options */

	protected final RenderOptions defaultOptions;

	/* Underlying renderer */

	protected ImageRenderer renderer;

	/* Methods */

	public SimpleFrameworkProcessImageRenderer(Configuration conf, Registry registry) throws AbortServiceException {
		// The public constructor registers the service as SimpleProcessImageRenderer; subclasses
		// pass their own interface type through the protected constructor.
		this(conf, registry, SimpleProcessImageRenderer.class);
	}

	protected SimpleFrameworkProcessImageRenderer(Configuration conf, Registry registry, Class<?> cls) throws AbortServiceException {
		// Passes the service names OSGiFrameworkProvider and ProcessManager, which the init
		// methods of this class and its subclass then look up by name.
		super(conf, registry, new String[] { "OSGiFrameworkProvider", "ProcessManager" }, new String[] {}, (Class) cls);

		GraphicalModelFactory factory = registry.getModelFactory("GraphicalModelFactory",
				GraphicalModelFactory.class);

		String type = conf.getString(CONF_TYPE);
		// The primitive-returning getBoolean of Commons Configuration throws
		// NoSuchElementException when a key is absent instead of returning false, so every flag
		// must resolve to a value.
		boolean dataEdgesVisible = conf.getBoolean(CONF_DATA_EDGES_VISIBLE);
		boolean dataElementsVisible = conf.getBoolean(CONF_DATA_ELEMENTS_VISIBLE);
		boolean systemDataEdgesVisible = conf.getBoolean(CONF_SYSTEM_DATA_EDGES_VISIBLE);
		boolean systemDataElementsVisible = conf.getBoolean(CONF_SYSTEM_DATA_ELEMENTS_VISIBLE);
		boolean decisionDataEdgesVisible = conf.getBoolean(CONF_DECISION_DATA_EDGES_VISIBLE);
		boolean decisionDataElementsVisible = conf.getBoolean(CONF_DECISION_DATA_ELEMENTS_VISIBLE);
		boolean dataFlowLaneVisible = conf.getBoolean(CONF_DATA_FLOW_LANE_VISIBLE);
		boolean syncEdgesVisible = conf.getBoolean(CONF_SYNC_EDGES_VISIBLE);
		boolean hiddenNodesVisible = conf.getBoolean(CONF_HIDDEN_NODES_VISIBLE);

		// Stays null when no advanced options are configured, so the factory then receives null
		// rather than an empty map.
		Map<String, String> advOptMap = null;
		// subset gives a view whose keys are relative to the prefix; the custom expression engine
		// is applied to that view before its keys are read.
		Configuration advOpt = BelleRoExpressionEngine.setExpressionEngine(conf.subset(CONF_ADV_OPTIONS_PREFIX));
		if (!advOpt.isEmpty()) {
			advOptMap = new HashMap<String, String>();
			Iterator<String> keys = advOpt.getKeys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString yields one string per key, so a key holding a list of values
				// contributes only its first value.
				advOptMap.put(key, advOpt.getString(key));
			}
		}

		// Built once here; every render call with null options shares this same object.
		this.defaultOptions = factory.createRenderOptions(type, dataEdgesVisible, dataElementsVisible, systemDataEdgesVisible,
				systemDataElementsVisible, decisionDataEdgesVisible, decisionDataElementsVisible, dataFlowLaneVisible, syncEdgesVisible,
				hiddenNodesVisible, advOptMap);
	}

	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);

		SessionToken session = createSession();
		// The provider is found by its service name, using a session created only for init.
		OSGiFrameworkProvider provider = registry.getServiceOfType(session, "OSGiFrameworkProvider",
				OSGiFrameworkProvider.class);

		BundleContext context = provider.getBundleContext();

		// Aborting here keeps the service from starting without a renderer, which every render
		// call dereferences.
		if (context == null) {
			String msg = "Cannot retrieve bundle context from framework provider. Please check its configuration and the bootstrapping.";
			throw new AbortServiceException(msg);
		}

		// The lookup is by the interface's class name; when several services match, OSGi returns
		// the one with the highest ranking, then the lowest service id.
		ServiceReference<?> ref = context.getServiceReference(ImageRenderer.class.getName());

		if (ref == null) {
			String msg = "Cannot retrieve ImageRenderer from framework provider. Please check the framework configuration.";
			throw new AbortServiceException(msg);
		}

		// getService can still return null, for example when the service was unregistered after
		// the reference was obtained, hence this second check.
		this.renderer = (ImageRenderer) context.getService(ref);

		if (this.renderer == null) {
			String msg = "Cannot retrieve ImageRenderer from framework provider. Please check the framework configuration.";
			throw new AbortServiceException(msg);
		}
	}

	// Convenience entry point that creates a new session for each call and delegates to the
	// session-taking overload.
	public ProcessImageData renderTemplate(Template template, RenderOptions options) {
		return renderTemplate(createSession(), template, options);
	}

	public ProcessImageData renderInstance(Instance instance, RenderOptions options) {
		return renderInstance(createSession(), instance, options);
	}

	// Null options fall back to defaultOptions; sessionFinished sits in finally, so it runs even
	// when the renderer throws.
	protected ProcessImageData renderTemplate(SessionToken session, Template template, RenderOptions options) {
		sessionActive(session);
		try {
			if (options == null) {
				options = defaultOptions;
			}
			return renderer.renderTemplate(session, template, options);
		} finally {
			sessionFinished(session);
		}
	}

	// Mirrors renderTemplate, with the same default-options fallback and session bracketing, but
	// delegates to the underlying renderer's renderInstance.
	protected ProcessImageData renderInstance(SessionToken session, Instance instance, RenderOptions options) {
		sessionActive(session);
		try {
			if (options == null) {
				options = defaultOptions;
			}
			return renderer.renderInstance(session, instance, options);
		} finally {
			sessionFinished(session);
		}
	}

}
