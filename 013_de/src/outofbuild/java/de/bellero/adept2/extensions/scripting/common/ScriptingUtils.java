/*
 * Prepares the inputs of a script run and converts values passing between process data and script
 * objects, using only static methods. One group builds maps for the script: typed configuration
 * values from "ScriptConf." activity entries, a process context filled either with placeholders
 * for a test run or from the live instance and activity, per-extension contributions fed by
 * "ExtConf.<key>." entries, and the merged import lists. The other group turns UDT values into
 * Java objects and back, choosing the conversion by UDT name. deserializeUdt and serializeUdt
 * recognise the same set of names. No state is shared apart from the fixed, unmodifiable list of
 * secret-name patterns.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.datatypes.LocalisationUdt;
import de.bellero.adept2.extensions.datatypes.WebFormContainer;
import de.bellero.adept2.extensions.datatypes.WebFormSubtable;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.SourceVersion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collection of different utilities which can be used to implement a ScriptServiceExtension.
 */
public final class ScriptingUtils {

	/** The default case-insensitive patterns for recognising secret names. */
	public static final List<Pattern> DEFAULT_SECRET_PATTERNS;

	static {
		// Splitting on "," leaves a leading space on every word after the first, so trim is needed
		// before compiling. Without it the pattern for "key" would be " key" and would demand the
		// space. The result is four separate case-insensitive patterns, one per word, in an
		// unmodifiable list.
		List<Pattern> patterns = Stream.of("password, key, secret, token".split(",")).map(String::trim)
				.map(s -> Pattern.compile(s, Pattern.CASE_INSENSITIVE)).collect(Collectors.toUnmodifiableList());
		DEFAULT_SECRET_PATTERNS = patterns;
	}

	/**
	 * Creates the configuration of a {@link de.bellero.adept2.model.common.ActivityConfiguration} which are used to
	 * directly access them from a script.
	 * 
	 * @param activityConfiguration
	 *            The ActivityConfiguration
	 * @return the result configuration
	 */
	public static Map<String, Object> createScriptConfiguration(ActivityConfiguration activityConfiguration) {
		// Only entries whose names start with "ScriptConf." are copied, and the prefix is stripped
		// to form the key. For example "ScriptConf.retries" = "INTEGER:3" becomes key "retries"
		// with the value parseInteger("3").
		Map<String, Object> scriptConf = new HashMap<>();
		// Every entry name is visited once, so each key appears at most once. A put with an
		// existing key would simply replace the earlier value.
		for (String entryName : activityConfiguration.getAllEntries()) {
			if (entryName.startsWith("ScriptConf.")) {
				String entryValue = activityConfiguration.getString(entryName);
				String key = entryName.substring("ScriptConf.".length());

				// Value stays null when the entry has no type prefix, or when the parser returns
				// null. In both cases the raw string is stored further down.
				Object value = null;
				if (entryValue != null) {
					// The data types are tried in enum order, and the first type whose prefix
					// matches and is handled by the switch ends the whole loop through the
					// labelled break. A type that reaches the default case only leaves the switch,
					// so the remaining types are still tried.
					forEachDataType: for (ProcessConstants.AdeptDataType dataType : ProcessConstants.AdeptDataType.values()) {
						String valueString = null;
						String dataTypeName = dataType.name();
						// Two spellings of the prefix are accepted: the full enum name, as in
						// "BOOLEAN:true", or the type key from ParameterRefTools followed by a
						// colon.
						if (entryValue.startsWith(dataTypeName + ":")) {
							valueString = entryValue.substring(dataTypeName.length() + 1);
						} else if (entryValue.startsWith(ParameterRefTools.toTypeKey(dataType) + ":")) {
							// This cuts a fixed two characters. The value is therefore correct
							// only when the type key is a single character followed by its colon.
							valueString = entryValue.substring(2);
						}
						if (valueString != null) {
							switch (dataType) {
							case BOOLEAN:
								value = ConfigurationTools.parseBoolean(valueString);
								break forEachDataType;
							case INTEGER:
								value = ConfigurationTools.parseInteger(valueString);
								break forEachDataType;
							case FLOAT:
								value = ConfigurationTools.parseFloat(valueString);
								break forEachDataType;
							case STRING:
								value = valueString;
								break forEachDataType;
							case DATE:
								value = ConfigurationTools.parseDate(valueString);
								break forEachDataType;
							case URI:
								value = ConfigurationTools.parseURI(valueString);
								break forEachDataType;
							case USERDEFINED:
								value = ConfigurationTools.parseUDT(valueString);
								break forEachDataType;
							default:
								break;
							}
						}
					}
				}

				// Put result into map
				if (value == null) {
					// A null entry value, an unprefixed value, or a prefixed value the parser
					// could not turn into an object is kept as the plain string. A null entry
					// value is stored as null.
					value = entryValue;
				}
				scriptConf.put(key, value);
			}
		}
		return scriptConf;
	}

	/**
	 * Creates the process context which is used to perform a script test execution.
	 * 
	 * @param agent
	 *            The current agent
	 * @param node
	 *            The Node
	 * @return The created process context
	 */
	public static Map<String, Object> createTestExecutionProcessContext(RichAgent agent, Node node) {
		// Builds the same keys as createRuntimeProcessContext, but fills the instance and template
		// fields with placeholders. Scripts can therefore be tested without a running process.
		Map<String, Object> processContext = new HashMap<>();

		// Put Agent information into the map
		processContext.put(ProcessContextField.AGENT_ID.fieldName(), agent.getQualifiedAgent().getAgentID());
		// Additional agent attributes are stored under "Agent." plus their own name. The
		// org-position fields written after them replace any attribute that happens to produce the
		// same key.
		processContext.put(ProcessContextField.AGENT_USERNAME.fieldName(), agent.getQualifiedAgent().getAgentUserName());
		processContext.put(ProcessContextField.AGENT_FULLNAME.fieldName(), agent.getUserReadableName());
		processContext.put(ProcessContextField.AGENT_LOCALE.fieldName(), agent.getLocale().toString());
		processContext.put(ProcessContextField.AGENT_EMAIL.fieldName(), agent.getMailAddress());
		for (Map.Entry<String, String> entry : agent.getAdditionalAttributes().entrySet()) {
			processContext.put("Agent." + entry.getKey(), entry.getValue());
		}
		processContext.put(ProcessContextField.AGENT_ORGPOS_ID.fieldName(), agent.getQualifiedAgent()
				.getOrgPositionID());
		processContext.put(ProcessContextField.AGENT_ORGPOS_NAME.fieldName(), agent.getQualifiedAgent()
				.getOrgPositionName());

		// Put Node information into the map
		processContext.put(ProcessContextField.NODE_ID.fieldName(), node.getID());
		processContext.put(ProcessContextField.NODE_NAME.fieldName(), node.getName());
		// There is no real iteration in a test run, so the iteration is fixed at 1.
		processContext.put(ProcessContextField.NODE_ITERATION.fieldName(), 1);

		// Put Process information into the map
		processContext.put(ProcessContextField.INSTANCE_ID.fieldName(), UUIDTools.createRandomUUID());
		// Each call generates fresh random UUIDs for instance id, log id and base template id. Two
		// test runs never share these ids.
		processContext.put(ProcessContextField.INSTANCE_LOGID.fieldName(), UUIDTools.createRandomUUID());
		// The angle-bracket strings are literal placeholder texts shown to the script in place of
		// real names.
		processContext.put(ProcessContextField.INSTANCE_NAME.fieldName(), "<ProcessInstanceName>");
		processContext.put(ProcessContextField.TEMPLATE_BASE_ID.fieldName(), UUIDTools.createRandomUUID());
		processContext.put(ProcessContextField.TEMPLATE_NAME.fieldName(), "<ProcessTemplateName>");
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_TYPE.fieldName(), "<ProcessType>");
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_VERSION.fieldName(), "1");
		return processContext;
	}

	/**
	 * Creates the process context which is used to perform a script execution in a runtime process context.
	 * 
	 * @param agent
	 *            The current agent
	 * @param ebpInstanceReference
	 *            The instance reference
	 * @param activityInstance
	 *            The activity instance
	 * @return The created process context
	 */
	public static Map<String, Object> createRuntimeProcessContext(RichAgent agent,
			EBPInstanceReference ebpInstanceReference, ActivityInstance activityInstance) {
		// Same key set as the test-execution context. Agent data comes from the agent; node,
		// iteration and ids come from the instance reference; names, type and version come from
		// the activity instance.
		Map<String, Object> processContext = new HashMap<>();

		// Put Agent information into the map
		processContext.put(ProcessContextField.AGENT_ID.fieldName(), agent.getQualifiedAgent().getAgentID());
		// Agent fields are built exactly as in the test context. A change to either method should
		// be mirrored in the other so that scripts see the same keys in both modes.
		processContext.put(ProcessContextField.AGENT_USERNAME.fieldName(), agent.getQualifiedAgent().getAgentUserName());
		processContext.put(ProcessContextField.AGENT_FULLNAME.fieldName(), agent.getUserReadableName());
		processContext.put(ProcessContextField.AGENT_LOCALE.fieldName(), agent.getLocale().toString());
		processContext.put(ProcessContextField.AGENT_EMAIL.fieldName(), agent.getMailAddress());
		for (Map.Entry<String, String> entry : agent.getAdditionalAttributes().entrySet()) {
			processContext.put("Agent." + entry.getKey(), entry.getValue());
		}
		processContext.put(ProcessContextField.AGENT_ORGPOS_ID.fieldName(), agent.getQualifiedAgent()
				.getOrgPositionID());
		processContext.put(ProcessContextField.AGENT_ORGPOS_NAME.fieldName(), agent.getQualifiedAgent()
				.getOrgPositionName());

		// Put Node information into the map
		processContext.put(ProcessContextField.NODE_ID.fieldName(), ebpInstanceReference.getNodeID());
		// The node name is taken from the activity instance, while the node id and iteration come
		// from the EBP reference.
		processContext.put(ProcessContextField.NODE_NAME.fieldName(), activityInstance.getName());
		processContext.put(ProcessContextField.NODE_ITERATION.fieldName(), ebpInstanceReference.getNodeIteration());

		// Put Process information into the map
		processContext.put(ProcessContextField.INSTANCE_ID.fieldName(), ebpInstanceReference.getInstanceID());
		processContext.put(ProcessContextField.INSTANCE_LOGID.fieldName(), ebpInstanceReference.getInstanceLogId());
		processContext.put(ProcessContextField.INSTANCE_NAME.fieldName(), activityInstance.getProcessInstanceName());
		processContext.put(ProcessContextField.TEMPLATE_BASE_ID.fieldName(), ebpInstanceReference.getBaseTemplateID());
		processContext.put(ProcessContextField.TEMPLATE_NAME.fieldName(), activityInstance.getProcessTemplateName());
		processContext
				.put(ProcessContextField.TEMPLATE_PROCESS_TYPE.fieldName(), activityInstance.getProcessType());
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_VERSION.fieldName(),
				activityInstance.getProcessTemplateVersion());
		return processContext;
	}

	/**
	 * Creates contributions of the given {@link ScriptingExtension}s.
	 * 
	 * @param extensions
	 *            The extensions for which contributions should be created
	 * @param session
	 *            The current session
	 * @param servAcc
	 *            The current service access
	 * @param actConf
	 *            The activity configuration containing the configuration values of the extensions
	 * @param ebpIr
	 *            The current EBP instance reference (nullable)
	 * @param testExecution
	 *            True if this is a test execution, false otherwise
	 * @return The contributions of the given {@link ScriptingExtension}s.
	 * @throws ScriptEnvironmentException
	 *             If an error occurs during the creation of a contribution
	 * @deprecated Use {@link #createScriptingExtensionContributions(Map, SessionToken, ServiceAccess,
	 *             ActivityConfiguration, EBPInstanceReference, boolean, java.util.logging.Logger)} instead.
	 */
	@Deprecated(since = "16.0.0")
	public static Map<String, ScriptingExtension.Contribution> createScriptingExtensionContributions(
			Map<String, ScriptingExtension> extensions, SessionToken session, ServiceAccess servAcc,
			ActivityConfiguration actConf, EBPInstanceReference ebpIr, boolean testExecution)
			throws ScriptEnvironmentException {
		// Delegates to the overload with a logger obtained for the ScriptingExtension class, so
		// older callers keep working.
		return createScriptingExtensionContributions(extensions, session, servAcc, actConf, ebpIr, testExecution,
				LoggerTools.getLogger(ScriptingExtension.class));
	}

	/**
	 * Creates contributions of the given {@link ScriptingExtension}s.
	 *
	 * @param extensions
	 * 		The extensions for which contributions should be created
	 * @param session
	 * 		The current session
	 * @param servAcc
	 * 		The current service access
	 * @param actConf
	 * 		The activity configuration containing the configuration values of the extensions
	 * @param ebpIr
	 * 		The current EBP instance reference (nullable)
	 * @param testExecution
	 * 		True if this is a test execution, false otherwise
	 * @param logger
	 * 		The logger to use for this execution
	 *
	 * @return The contributions of the given {@link ScriptingExtension}s.
	 *
	 * @throws ScriptEnvironmentException
	 * 		If an error occurs during the creation of a contribution
	 */
	public static Map<String, ScriptingExtension.Contribution> createScriptingExtensionContributions(
			Map<String, ScriptingExtension> extensions, SessionToken session, ServiceAccess servAcc,
			ActivityConfiguration actConf, EBPInstanceReference ebpIr, boolean testExecution, Logger logger)
			throws ScriptEnvironmentException {
		// Results are keyed by each extension's getName(), not by its key in the input map. Two
		// extensions reporting the same name leave only the last one processed.
		Map<String, ScriptingExtension.Contribution> allContributions = new HashMap<>();

		// Iterate over all scripting extensions and create the contributions
		for (Map.Entry<String, ScriptingExtension> extension : extensions.entrySet()) {
			// Extract extension configuration
			String prefix = "ExtConf." + extension.getKey() + ".";
			// Collects the extension's own settings by stripping "ExtConf.<map key>.". For
			// example, with map key "mail", "ExtConf.mail.host" becomes "host". Entries for other
			// extensions are ignored.
			Map<String, String> confValues = new HashMap<>();
			for (String entryName : actConf.getAllEntries()) {
				if (entryName.startsWith(prefix)) {
					String key = entryName.substring(prefix.length());
					String value = actConf.getString(entryName);
					confValues.put(key, value);
				}
			}
			// The filtered values are wrapped in a Configuration, so an extension sees only its
			// own keys and never the prefix.
			Configuration extensionConf = new DefaultConfiguration(confValues, null);

			// Create contribution
			try {
				// Every contribution receives the same session, service access, EBP reference
				// (possibly null), test flag and logger. Only the configuration differs per
				// extension.
				ScriptingExtension.ContributionContext contribContext = new ScriptingExtension.ContributionContext(
						session, servAcc, extensionConf, ebpIr, testExecution, logger);
				ScriptingExtension.Contribution contribution = extension.getValue().createContribution(contribContext);
				// Extensions are processed in the iteration order of the given map.
				allContributions.put(extension.getValue().getName(), contribution);
			} catch (RuntimeException ex) {
				// Only runtime exceptions are wrapped. The first failure aborts the whole method,
				// and contributions already created are not returned.
				String msg = "An error occured while creating contribution for scripting  extension '%s'.";
				msg = String.format(msg, extension.getValue().getName());
				throw new ScriptEnvironmentException(msg, ex);
			}
		}

		return allContributions;
	}

	/**
	 * Fetches all imports from the {@link ScriptingExtension}s and combines them with the default imports.
	 * 
	 * @param extensions
	 *            The extensions which imports should be collected
	 * @return All imports
	 */
	public static ImportsCollection createImportsCollection(Map<String, ScriptingExtension> extensions) {
		// Collect imports
		Set<String> allClassImports = new LinkedHashSet<>();
		// LinkedHashSet keeps the first-seen order and drops duplicates. Built-in imports
		// therefore come first, and an extension repeating one of them adds nothing.
		Set<String> allPackageImports = new LinkedHashSet<>();
		Set<Pair<String, String>> allStaticImports = new LinkedHashSet<>();
		Set<String> allStaticClassImports = new LinkedHashSet<>();

		// -- Add AdeptJ default imports --
		allClassImports.add(UDTValue.class.getName());
		// The fixed imports cover the UDT wrapper classes, java.time types, and the org.json and
		// Groovy JSON classes, so scripts can use them without their own import statements.
		allClassImports.add(ADEPT2UDTValue.class.getName());
		allClassImports.add(ListUdt.class.getName());
		allClassImports.add(FileUDT.class.getName());
		allClassImports.add(WebFormContainer.class.getName());
		allClassImports.add(WebFormSubtable.class.getName());
		allClassImports.add(LocalisationUdt.class.getName());

		allClassImports.add(Duration.class.getName());
		allClassImports.add(Instant.class.getName());
		allClassImports.add(LocalDate.class.getName());
		allClassImports.add(LocalTime.class.getName());
		allClassImports.add(LocalDateTime.class.getName());
		allClassImports.add(ZoneId.class.getName());
		allClassImports.add(ZoneOffset.class.getName());
		allClassImports.add(ZonedDateTime.class.getName());

		allClassImports.add(JSONObject.class.getName());
		allClassImports.add(JSONArray.class.getName());
		allClassImports.add(JsonSlurper.class.getName());
		allClassImports.add(JsonOutput.class.getName());

		// -- Add all imports from the extensions --
		for (ScriptingExtension extension : extensions.values()) {
			// Each of the four import lists of an extension may be null, and a null list is
			// skipped rather than failing.
			List<String> classImports = extension.getClassImports();
			if (classImports != null) {
				allClassImports.addAll(classImports);
			}
			List<String> packageImports = extension.getPackageImports();
			if (packageImports != null) {
				allPackageImports.addAll(packageImports);
			}
			List<Pair<String, String>> staticImports = extension.getStaticImports();
			if (staticImports != null) {
				allStaticImports.addAll(staticImports);
			}
			List<String> staticClassImports = extension.getStaticClassImports();
			if (staticClassImports != null) {
				allStaticClassImports.addAll(staticClassImports);
			}
		}

		// The sets are copied into new lists, which keep the order built above.
		return new ImportsCollection(new ArrayList<>(allClassImports), new ArrayList<>(allPackageImports),
				new ArrayList<>(allStaticImports), new ArrayList<>(allStaticClassImports));
	}

	/**
	 * Tries to determine the element type of the given ListUDT.
	 * 
	 * @param udtName
	 *            The name of the ListUDT
	 * @return The element type or null, if the type is unknown or the passed UDT is not a valid ListUDT.
	 */
	public static ProcessConstants.AdeptDataType getListUDTElementType(String udtName) {
		// Returns null both when the inner type is absent and when the lookup throws a runtime
		// exception. Callers cannot tell an unknown element type from an invalid ListUDT name.
		ProcessConstants.AdeptDataType ret = null;
		try {
			// The first part of the pair holds the element's data type; the second part is not
			// used here.
			Pair<ProcessConstants.AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
			if (innerType != null) {
				ret = innerType.getFirst();
			}
		} catch (RuntimeException e) {
			// Not a supported ListUDT
		}
		return ret;
	}

	/**
	 * Tries to deserialize the given {@link UDTValue} literal into a Java object of the corresponding
	 * {@link UDTValue#getUserDefinedType() UDT type} of the UDTValue. The result is of the type
	 * <ul>
	 * <li>{@link Map} or {@link List} for UDT <code>application/json</code>.</li>
	 * <li>{@link FileUDT} for UDT <code>File</code>.</li>
	 * <li>{@link LocalisationUdt} for UDT <code>LocalisationData</code>.</li>
	 * <li>{@link WebFormContainer} for UDT <code>container</code>.</li>
	 * <li>{@link WebFormSubtable} for UDT <code>subtable</code>.</li>
	 * <li>The corresponding Java class for general Java object.</li>
	 * </ul>
	 * 
	 * @param udtValue
	 *            The UDT value which should be deserialized.
	 * @return The deserialized object.
	 * @throws RuntimeException
	 *             If the object could not be deserialized
	 */
	public static Object deserializeUdt(UDTValue udtValue) {
		// A null input yields null rather than an exception.
		if (udtValue == null) {
			return null;
		}

		// The UDT name alone selects the conversion. Each supported branch wraps any failure in a
		// RuntimeException that names the UDT.
		String udtName = udtValue.getUserDefinedType();
		// JsonSlurper turns the JSON text into Groovy maps, lists and scalar values. The stream is
		// closed by try-with-resources whether parsing succeeds or not.
		if ("application/json".equals(udtName)) {
			try (InputStream is = udtValue.getInputStream()) {
				JsonSlurper jsonSlurper = new JsonSlurper();
				return jsonSlurper.parse(is);
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if ("File".equals(udtName) || "FileUDT".equals(udtName)) {
			// Both "File" and "FileUDT" are accepted as names for the same conversion.
			try {
				return new FileUDT(udtValue, true);
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if ("LocalisationData".equals(udtName)) {
			try {
				return new LocalisationUdt(udtValue);
			} catch (XMLFormatException | IOException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if ("container".equals(udtName)) {
			try {
				WebFormContainer container = new WebFormContainer();
				container.loadFromUDTValue(udtValue);
				return container;
			} catch (IOException | XMLFormatException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if ("subtable".equals(udtName)) {
			try {
				WebFormSubtable subtable = new WebFormSubtable();
				subtable.loadFromUDTValue(udtValue);
				return subtable;
			} catch (XMLFormatException | IOException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if (SourceVersion.isName(udtName) && udtName.contains(".")) {
			// This branch is taken only when the name is a syntactically valid Java name
			// containing at least one dot. For example "com.acme.Order" qualifies, while "Order"
			// falls through to the unsupported branch.
			Class<?> serializedObjectType;
			Object deserializedObject;

			// The class is resolved and the object read inside the same try, so a missing class, a
			// broken stream and a runtime failure all end in the same wrapped exception.
			try (ComponentObjectInputStream ois = new ComponentObjectInputStream(udtValue.getInputStream())) {
				serializedObjectType = Class.forName(udtName);
				deserializedObject = ois.readObject();
			} catch (ClassNotFoundException | IOException | RuntimeException ex) {
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}

			// The deserialized object must be an instance of the class named by the UDT; otherwise
			// the stream held a different type and an exception reports both names.
			if (!serializedObjectType.isInstance(deserializedObject)) {
				String msg = "Failed to deserialize UDTValue of type '%s'. Deserialized Java object of type '%s' does not match this UDT.";
				msg = String.format(msg, udtName, deserializedObject.getClass().getName());
				throw new RuntimeException(msg);
			}

			return deserializedObject;
		} else {
			String msg = "Failed to deserialize UDTValue of type '%s'. UDT not supported.";
			msg = String.format(msg, udtName);
			throw new RuntimeException(msg);
		}
	}

	/**
	 * Tries to serialize the given Java object into a {@link UDTValue} literal of the given UDT. The result is of
	 * the type ...
	 * <ul>
	 * <li>{@link JsonUdtValue} for UDT <code>application/json</code>.</li>
	 * <li>{@link FileUDT#toUdtValue()}  for UDT <code>File</code>.</li>
	 * <li>{@link LocalisationUdt#saveToUdtValue()} for UDT <code>LocalisationData</code>.</li>
	 * <li>{@link WebFormContainer#saveToUDTValue()} for UDT <code>container</code>.</li>
	 * <li>{@link WebFormSubtable#saveToUDTValue()} for UDT <code>subtable</code>.</li>
	 * <li>{@link ADEPT2UDTValue} for general Java object.</li>
	 * </ul>
	 * 
	 * @param udtName
	 *            The UDT that corresponds to a given Java object
	 * @param value
	 *            The Java object that should be serialized as UDTValue
	 * @param failOnUnsupportedUdt
	 *            True if an exception should be thrown if the UDT is not supported, false if null should be returned
	 *            instead
	 * @return The UDTValue representing the object
	 * @throws RuntimeException
	 *             If the object was not serializable or mismatches the UDT type
	 */
	public static UDTValue serializeUdt(String udtName, Object value, boolean failOnUnsupportedUdt) {
		// A null value yields null before the UDT name is looked at, even when
		// failOnUnsupportedUdt is true.
		if (value == null) {
			return null;
		}

		// The failOnUnsupportedUdt flag only affects unknown UDT names. A known UDT given a Java
		// type it cannot take always throws.
		if ("application/json".equals(udtName)) {
			final Object jsonObject;
			// org.json objects are converted to plain maps and lists first, so JsonOutput.toJson
			// works on the same kind of structure that deserializeUdt returns.
			if (value instanceof JSONObject) {
				jsonObject = ((JSONObject) value).toMap();
			} else if (value instanceof JSONArray) {
				jsonObject = ((JSONArray) value).toList();
			} else {
				jsonObject = value;
			}

			try {
				return new JsonUdtValue(JsonOutput.toJson(jsonObject));
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
		} else if ("File".equals(udtName) || "FileUDT".equals(udtName)) {
			try {
				// FileUDT is used directly, while File and Path are first wrapped in a temporary
				// FileUDT. Any other Java type skips the try and reaches the "not supported"
				// exception below.
				if (value instanceof FileUDT) {
					return ((FileUDT) value).toUdtValue();
				} else if (value instanceof File) {
					// The temporary FileUDT is closed by try-with-resources right after its UDT
					// value is produced.
					try (FileUDT fu = new FileUDT((File) value, new boolean[] {true});) {
						return fu.toUdtValue();
					}
				} else if (value instanceof Path) {
					try (FileUDT fu = new FileUDT(((Path) value).toFile(), new boolean[] {true});) {
						return fu.toUdtValue();
					}
				}
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			// Reached only when the value was none of FileUDT, File or Path, because each
			// supported case returns inside the try.
			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		} else if ("LocalisationData".equals(udtName)) {
			try {
				if (value instanceof LocalisationUdt) {
					return ((LocalisationUdt) value).saveToUdtValue();
				}
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		} else if ("container".equals(udtName)) {
			try {
				if (value instanceof WebFormContainer) {
					return ((WebFormContainer) value).saveToUDTValue();
				}
			} catch (RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		} else if ("subtable".equals(udtName)) {
			try {
				if (value instanceof WebFormSubtable) {
					return ((WebFormSubtable) value).saveToUDTValue();
				}
			} catch (RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		} else if (SourceVersion.isName(udtName) && udtName.contains(".")) {
			// The UDT name is resolved as a Java class so that the value's type can be checked
			// against it before serializing.
			Class<?> serializedTargetType;
			try {
				serializedTargetType = Class.forName(udtName);
			} catch (ClassNotFoundException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. UDT type could not be resolved as Java type.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			// The value must be an instance of the named class. For example, a String given for
			// UDT "java.lang.Integer" is rejected here.
			if (!serializedTargetType.isInstance(value)) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type does not match this UDT.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg);
			}

			try {
				// The cast to Serializable sits inside the try, so a value that is not
				// Serializable raises a ClassCastException. That exception is wrapped like any
				// other runtime failure.
				return new ADEPT2UDTValue(StreamTools.toInputStream((Serializable) value, false), udtName);
			} catch (IOException | RuntimeException ex) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
		} else {
			// Unknown UDT names either throw or return null, depending on the caller's flag.
			if (failOnUnsupportedUdt) {
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. UDT not supported.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg);
			} else {
				return null;
			}
		}
	}

	/**
	 * Hidden constructor. All methods are static.
	 */
	private ScriptingUtils() {
		// hide constructor
	}

}
