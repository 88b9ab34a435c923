package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.LocalisationUdt;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides methods to construct a proxy for an object. If classes of the service itself, or plug-ins
 * (especially those of execution environments), use the annotation {@link SystemDataConsumer} for some methods, this
 * returned proxy will check if they return String objects / plug-in data / maps of PluginData. The returned Strings
 * and PluginDatas will be parsed for parameter references and these will be replaced by actual data/parameter values.
 * References to LocalisationUdt parameters are resolved to the localisation of the appropriate locale.
 * 
 * All other method invocations will simply be delegated to the shadowed object.
 * 
 */
public final class ParameterRefResolver {

    // ------- class fields ----------

    /** The logger instance. */
    private static final Logger logger = LoggerTools.getLogger(ParameterRefResolver.class);

    // ------- class methods ----------

    /**
     * Creates a proxy of the object, such that the returned proxy can replace the original object.
     * 
     * @param <T> The type of the object to proxy.
     * 
     * @param object The object to proxy.
     * @param iface The interface, such that the return object implements it. Should be the interface implemented by
     *            object.
     * @param data The data container that will be accessed to get actual parameter values.
     * @param session The session for accessing the data container and models.
     * @param pluginRegistry The model viewer provider for model references.
     * @param formatterFactory The factory to create the system data formatters from.
     * 
     * @return A proxy of the specified object that will perform a replacement of system data parameter references with
     *         actual values for all methods of the given interface that declare the {@link SystemDataConsumer}
     *         annotation.
     */
    public static <T> T getProxy(T object,
                                 Class<T> iface,
                                 InputDataContainer data,
                                 SessionToken session,
                                 ModelViewerProvider pluginRegistry,
                                 SystemDataFormatterFactory formatterFactory) {
        // data is not checked: a null container is allowed, and then every reference resolves to
        // null.
        ArgChecks.notNull(object, "object");
        ArgChecks.notNull(iface, "iface");
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(pluginRegistry, "pluginRegistry");
        ArgChecks.notNull(formatterFactory, "formatterFactory");

        InvocationHandler ih = new ResolverInvocationHandler(object, data, session, pluginRegistry, formatterFactory);

        // The proxy implements only iface, so other interfaces of object cannot be reached through
        // it. iface must be visible from the class loader of object, otherwise Proxy rejects it.
        return (T) Proxy.newProxyInstance(object.getClass().getClassLoader(), new Class[] {iface}, ih);
    }

    // ------- constructor ----------

    /**
     * Avoids an object instance of this class.
     */
    private ParameterRefResolver() {
        // no instances allowed
    }

    /**
     * Returns the given parameterised string with values taken from the specified data object. Parameter references are
     * detected according to {@link SystemDataTools#findParameterReferences(String)}, and parameter names are replaced
     * with actual data values according to the data object. Localisations are not considered, the root locale is used if
     * the referenced parameter has LocalisationUdt type.
     * 
     * @param session The session to access the data container.
     * @param data The data object to access for the actual parameter values.
     * @param formatter The actual formatter to resolve and format system data.
     * @param parameterisedString The string in which to look for system data references.
     * 
     * @return The input string with parameter references replaced by actual values in the data container, formatted
     *         with the formatter.
     */
    public static String getFormattedReplacedString(SessionToken session,
                                                    InputDataContainer data,
                                                    SystemDataFormatter formatter,
                                                    String parameterisedString) {
        // Without a locale or cache, localisations use the root locale and are retrieved again on
        // every call.
        return getFormattedReplacedString(session, data, formatter, parameterisedString, null, null);
    }

    /**
     * Returns the given parameterised string with values taken from the specified data object. Parameter references are
     * detected according to {@link SystemDataTools#findParameterReferences(String)}, and parameter names are replaced
     * with actual data values according to the data object. The given locale is used for localisations and the
     * localisation data are cached and reused (use null as localisation cache for non-caching).
     * 
     * @param session The session to access the data container.
     * @param data The data object to access for the actual parameter values.
     * @param formatter The actual formatter to resolve and format system data.
     * @param parameterisedString The string in which to look for system data references.
     * @param locale The locale to use for localisations (may be null).
     * @param localisationCache The cache to use for storing localisation data (may be null).
     * 
     * @return The input string with parameter references replaced by actual values in the data container, formatted
     *         with the formatter.
     */
    public static String getFormattedReplacedString(SessionToken session,
                                                    InputDataContainer data,
                                                    SystemDataFormatter formatter,
                                                    String parameterisedString,
                                                    Locale locale,
                                                    Map<String, LocalisationUdt> localisationCache) {
        // The formatter is checked before the null shortcut, so a missing formatter is rejected
        // even for a null string.
        ArgChecks.notNull(formatter, "formatter");

        // A null input yields null, not an empty string.
        if (parameterisedString == null) {
            return null;
        }

        if (locale == null) {
            locale = Locale.ROOT;
        }

        // Null values mark references that could not be resolved, and rendering them is left to
        // the formatter. HashMap is used because it accepts null values.
        Map<String, Serializable> values = new HashMap<>();
        for (ParameterRef ref : SystemDataTools.findParameterReferences(parameterisedString)) {
            String parameterName = ref.getName();
            try {
                // A null container and a parameter whose value is null are treated the same: null
                // is stored and nothing is retrieved.
                if (data == null || data.isNull(session, parameterName)) {
                    values.put(parameterName, null);
                    continue;
                }

                switch (ref.getDataType()) {
                    case INTEGER:
                        values.put(parameterName, data.retrieveInteger(session, parameterName));
                        break;
                    case FLOAT:
                        values.put(parameterName, data.retrieveFloat(session, parameterName));
                        break;
                    case STRING:
                        values.put(parameterName, data.retrieveString(session, parameterName));
                        break;
                    case BOOLEAN:
                        values.put(parameterName, data.retrieveBoolean(session, parameterName));
                        break;
                    case DATE:
                        values.put(parameterName, data.retrieveDate(session, parameterName));
                        break;
                    case URI:
                        values.put(parameterName, data.retrieveURI(session, parameterName));
                        break;
                    case USERDEFINED:
                        // Only user-defined types named "LocalisationData" are resolved. Other
                        // user-defined references add no entry to values, unlike missing
                        // parameters, which map to null.
                        if ("LocalisationData".equals(ref.getUdtName())) {
                            try {
                                LocalisationUdt locData;
                                if (localisationCache != null) {
                                    // Locking the cache makes the check-then-put atomic, so
                                    // concurrent calls do not retrieve the same localisation
                                    // twice. A Collections.synchronizedMap locks on itself, so
                                    // this matches the map's own locking.
                                    synchronized (localisationCache) {
                                        // The key is only the parameter name because the whole
                                        // localisation is cached and the locale is applied
                                        // afterwards. A cache must therefore not be shared across
                                        // different data containers.
                                        if (localisationCache.containsKey(parameterName)) {
                                            locData = localisationCache.get(parameterName);
                                        } else {
                                            UDTValue locDataUdt = data.retrieveUDT(session, parameterName);
                                            locData = new LocalisationUdt(locDataUdt);
                                            localisationCache.put(parameterName, locData);
                                        }
                                    }
                                } else {
                                    UDTValue locDataUdt = data.retrieveUDT(session, parameterName);
                                    locData = new LocalisationUdt(locDataUdt);
                                }

                                values.put(parameterName, locData.getLocalisationDirect(locale));
                            } catch (IOException ioe) {
                                String msg = "The referenced parameter '%s' needs localisation but the localisation cannot be retrieved.";
                                msg = String.format(msg, parameterName);
                                logger.log(Level.INFO, msg, ioe);

                                values.put(parameterName, null);
                            } catch (XMLFormatException xmlfe) {
                                String msg = "The referenced parameter '%s' needs localisation but the localisation cannot be retrieved.";
                                msg = String.format(msg, parameterName);
                                logger.log(Level.INFO, msg, xmlfe);

                                values.put(parameterName, null);
                            }
                        }
                        break;
                    default:
                        // Reached only if the data type enum gains a value that is not handled
                        // above.
                        throw new AssertionError("unhandled data type: " + ref.getDataType());
                }
            } catch (NoSuchParameterException e) {
                String msg = "The referenced parameter '%s' is missing from the provided data container!";
                msg = String.format(msg, parameterName);
                logger.info(msg);

                values.put(parameterName, null);
            } catch (InvalidDataTypeException ex) {
                String msg = "The referenced parameter '%s' has a different data type (%s) than the value in the provided data container!";
                msg = String.format(msg, parameterName, ref.getDataType());
                throw new IllegalStateException(msg, ex);
            }
        }

        return formatter.format(parameterisedString, values, locale);
    }

    // ------- inner classes ----------

    /**
     * Class used by the proxy to redirect all methods to the wrapped object, it performs the lookup of parameter
     * values from the input data container and system data formatters if the object supports this with
     * {@link SystemDataConsumer} annotations.
     * 
     */
    private static class ResolverInvocationHandler implements InvocationHandler {

        // ------- instance fields ----------

        /** The data that is used for replace parameter references by their actual values. */
        private final InputDataContainer data;

        /** The session token to access data. */
        private final SessionToken session;

        /** The object to redirect all method calls to. */
        private final Object object;

        /** All known model classes and corresponding viewer information. */
        private final ModelViewerProvider modelViewerProvider;

        /** The formatter factory for instantiating formatters as the system data consumer wishes. */
        private SystemDataFormatterFactory formatterFactory;

        /**
         * The cache for already accessed localisation objects (with ParameterRef name as key), one for each proxy.
         */
        private final Map<String, LocalisationUdt> localisationCache;

        // ------- constructor ----------

        /**
         * Initialises the invocation handler that shadows the object.
         * 
         * @param object The object to shadow.
         * @param data The data that is used for replace parameter references by their actual values.
         * @param session The session token to access data.
         * @param modelViewerProvider All known model classes and corresponding viewer information.
         * @param formatterFactory The formatter factory used to instantiate formatters as the system data consumer
         *            wishes.
         */
        public ResolverInvocationHandler(Object object,
                                         InputDataContainer data,
                                         SessionToken session,
                                         ModelViewerProvider modelViewerProvider,
                                         SystemDataFormatterFactory formatterFactory) {
            ArgChecks.notNull(session, "session");
            ArgChecks.notNull(object, "object");
            ArgChecks.notNull(modelViewerProvider, "modelViewerProvider");
            ArgChecks.notNull(formatterFactory, "formatterFactory");

            this.session = session;
            this.object = object;
            this.data = data;

            this.modelViewerProvider = modelViewerProvider;
            this.localisationCache = Collections.synchronizedMap(new HashMap<>());

            this.formatterFactory = formatterFactory;
        }

        // ------- interface InvocationHandler ----------

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Only methods annotated as system data consumers are rewritten. All others are
                // delegated unchanged at the end.
                SystemDataConsumer consumer = method.getAnnotation(SystemDataConsumer.class);
                if (consumer != null) {
                    if (method.getReturnType() == String.class) {
                        String parameterisedString = (String) method.invoke(this.object, args);
                        SystemDataFormatter formatter;
                        try {
                            // A formatter is created on every call. An unknown formatter falls
                            // back to the basic one instead of failing the call.
                            formatter = this.formatterFactory.createFormatter(consumer.formatter());
                        } catch (UnknownFormatterException ex) {
                            String msg = "The SystemDataFormatter %s could not be instantiated! Using BasicSystemDataFormatter as fallback.";
                            msg = String.format(msg, consumer.formatter());
                            logger.log(Level.SEVERE, msg, ex);

                            formatter = new BasicSystemDataFormatter();
                        }

                        // Uses the overload without locale or cache, so localisation references in
                        // plain strings resolve to the root locale.
                        String formattedString =
                                getFormattedReplacedString(this.session,
                                                           this.data,
                                                           formatter,
                                                           parameterisedString);
                        return formattedString;
                    }

                    if (PluginData.class.isAssignableFrom(method.getReturnType())) {
                        PluginData pluginData = (PluginData) method.invoke(this.object, args);
                        if (pluginData == null) {
                            return null;
                        }

                        return resolvePluginData(pluginData);
                    }

                    // Values of any returned Map are treated as plug-in data. They are resolved
                    // into a new map, and the map returned by the wrapped object is left as it
                    // was.
                    if (Map.class.isAssignableFrom(method.getReturnType())) {
                        Map<String, PluginData> pluginDatas = (Map<String, PluginData>) method.invoke(this.object, args);
                        if (pluginDatas == null) {
                            return null;
                        }
                        Map<String, PluginData> newPluginDatas = new HashMap<>(pluginDatas.size());
                        for (Map.Entry<String, PluginData> entry : pluginDatas.entrySet()) {
                            newPluginDatas.put(entry.getKey(), resolvePluginData(entry.getValue()));
                        }
                        return newPluginDatas;
                    }

                    // An annotated method with an unsupported return type is logged and then falls
                    // through to plain delegation.
                    String msg = "The return type of the system data consumer '%s' is nota String / plug-in data map, as it must be! Ignoring consumer.";
                    msg = String.format(msg, method);
                    logger.info(msg);
                }

                return method.invoke(this.object, args);
            } catch (IllegalAccessException ex) {
                String msg = "The system data consuming method '%s' of the wrapped object could not be accessed!";
                msg = String.format(msg, method);
                throw new IllegalStateException(msg, ex);
            } catch (InvocationTargetException ex) {
                String msg = "The system data consuming method '%s' of the wrapped object raised an exception!";
                msg = String.format(msg, method);
                // The cause thrown by the wrapped method is unwrapped from the reflection
                // exception before it is rewrapped.
                throw new IllegalStateException(msg, ReflectionTools.unwrapIte(ex, method, this.object, true));
            }
        }

        /**
         * Resolves the system data inside the given pluginData.
         * 
         * @param pluginData The plug-in data whose attributes are to be resolved.
         * @return New plug-in data with the same plug-in ID and the resolved attributes.
         */
        private PluginData resolvePluginData(PluginData pluginData) {
            Map<String, String> attributes = pluginData.getPluginData();

            // Without a viewer class, every attribute is resolved as a plain string with the basic
            // formatter. With a viewer class, resolution is left to ParameterResolvingMap.
            Class<?> viewerClass = this.modelViewerProvider.getModelViewerClass(pluginData.getPluginID());
            if (viewerClass == null) {
                // Copied so that setValue below does not change the map of the given plug-in data.
                attributes = new HashMap<>(attributes);
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    String value = entry.getValue();

                    if ("ProcessLocalisation".equals(pluginData.getPluginID())) {
                        // the locale is the suffix of the key after the last '.'
                        String key = entry.getKey();
                        // For key "title.de_DE", locBegin is 6 and "de_DE" is parsed. A key
                        // without a '.' gives 0, so loc stays null and the root locale is used.
                        int locBegin = key.lastIndexOf('.') + 1;
                        Locale loc = null;
                        if (locBegin > 0) {
                            String locString = key.substring(locBegin);
                            loc = LocaleTools.parseLocaleString(locString);
                        }
                        value =
                                getFormattedReplacedString(this.session,
                                                           this.data,
                                                           new BasicSystemDataFormatter(),
                                                           value,
                                                           loc,
                                                           this.localisationCache);
                    } else {
                        value =
                                getFormattedReplacedString(this.session,
                                                           this.data,
                                                           new BasicSystemDataFormatter(),
                                                           value);
                    }
                    entry.setValue(value);
                }
            } else {
                // Copied into a plain HashMap so the new plug-in data does not hold on to the
                // resolving wrapper.
                attributes =
                        new HashMap<>(new ParameterResolvingMap(this.session,
                                                                this.data,
                                                                viewerClass,
                                                                attributes,
                                                                this.formatterFactory));
            }

            return new DefaultPluginData(pluginData.getPluginID(), attributes);
        }
    }
}
