/*
 * Helpers that prepare the data a script run needs and convert values between the process engine
 * and script code. Activity configuration entries are turned into maps: "ScriptConf." entries
 * become a typed script configuration, and "ExtConf.<name>." entries become a configuration for
 * each scripting extension's contribution. Process-context maps hold agent, node, instance and
 * template fields, either with placeholder values for a test run or with values from a live
 * instance. The import list merges fixed defaults with every extension's imports. deserializeUdt
 * and serializeUdt both branch on the UDT name, so each name they share maps to the same Java type
 * in both directions. All methods are static and share no mutable state, so they can be called in
 * any order.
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.SourceVersion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple helper class offering helpers related to script handling.
 *
 */
public final class ScriptingUtils
{
	/**
	 * Secret data patterns to search for in script content for optionally
	 * redacting secrets.
	 */
	public static final List<Pattern> DEFAULT_SECRET_PATTERNS = Stream.of("password, key, secret, token".split(",")).map(String::trim)
			.map(s -> Pattern.compile(s, Pattern.CASE_INSENSITIVE)).collect(Collectors.toUnmodifiableList());

	/**
	 * Creates a configuration map based on the data available in an
	 * {@link ActivityConfiguration}.
	 * 
	 * <p>Each configuration value beginning with "ScriptConf." yields one entry
	 * in the map, with the part after the leading "ScriptConf." as the key.</p>
	 * 
	 * <p>If the configuration entry had a value representable as an
	 * {@link ProcessConstants.AdeptDataType}, then an object of that datatype
	 * is written into the map.</p>
	 * 
	 * <p>Otherwise, a {@link String} object is written.</p>
	 * 
	 * @param activityConfiguration the activity configuration as a source of
	 * parameter values
	 * @return a configuration map representing the structured script
	 * configuration data available in the activity definition
	 */
	public static Map<String, Object> createScriptConfiguration(ActivityConfiguration activityConfiguration)
	{
		// A new HashMap is built on every call, so callers own the result and can change it
		// freely; keys are the entry names with the "ScriptConf." prefix removed.
		Map<String, Object> scriptConf = new HashMap<>();
		for( String entryName : activityConfiguration.getAllEntries() )
		{
			// Only entries with this exact, case-sensitive prefix are taken. For example,
			// "ScriptConf.retries" gives the key "retries", while "scriptconf.retries" and
			// "ExtConf.x.y" are skipped.
			if( entryName.startsWith("ScriptConf.") )
			{
				String entryValue = activityConfiguration.getString(entryName);
				String key = entryName.substring("ScriptConf.".length());
				
				// The value stays null when the entry has no string value or no type prefix
				// matches, and also when the matching parser returns null. The check further down
				// then falls back to the raw entry string.
				Object value = null;
				if( entryValue != null )
				{
					// Data types are tried in enum declaration order, and the first type whose
					// prefix matches and that the switch handles wins. Later types are not checked
					// after that.
					for( ProcessConstants.AdeptDataType dataType : ProcessConstants.AdeptDataType.values() )
					{
						String valueString = null;
						String dataTypeName = dataType.name();
						// A value can be tagged with the full enum name, as in "INTEGER:3", in
						// which case everything after the name and colon is kept. It can also be
						// tagged with the short type key from ParameterRefTools, and for that form
						// a fixed two characters are cut from the front.
						if( entryValue.startsWith(dataTypeName + ":") )
							valueString = entryValue.substring(dataTypeName.length() + 1);
						else if( entryValue.startsWith(ParameterRefTools.toTypeKey(dataType) + ":") )
							valueString = entryValue.substring(2);
						
						// A null valueString means this type's prefix did not match, so the loop
						// goes on to the next data type.
						if( valueString != null )
						{
							switch( dataType )
							{
								// Each case converts the untagged text with the matching
								// ConfigurationTools parser. For example, "BOOLEAN:true" yields
								// the parsed result of "true" rather than the string.
								case BOOLEAN:
								{
									value = ConfigurationTools.parseBoolean(valueString);
									break;
								}
								case DATE:
								{
									value = ConfigurationTools.parseDate(valueString);
									break;
								}
								case FLOAT:
								{
									value = ConfigurationTools.parseFloat(valueString);
									break;
								}
								case INTEGER:
								{
									value = ConfigurationTools.parseInteger(valueString);
									break;
								}
								case STRING:
								{
									value = valueString;
									break;
								}
								case URI:
								{
									value = ConfigurationTools.parseURI(valueString);
									break;
								}
								case USERDEFINED:
								{
									value = ConfigurationTools.parseUDT(valueString);
									break;
								}
								// Here continue applies to the enclosing for loop and not to the
								// switch. A type with a matching prefix but no parser is skipped,
								// and later types may still match.
								default:
								{
									// other data types are not parsed, try the remaining ones
									continue;
								}
							}
							
							// This leaves the data-type loop once a handled type has set the
							// value, so a later type cannot overwrite it.
							break;
						}
					}
				}
				
				// When no tag matched, the whole untouched string is stored, including any tag
				// text. An entry with no value at all is stored as a null mapping under its key.
				if( value == null )
					value = entryValue;
				
				scriptConf.put(key, value);
			}
		}
		
		return scriptConf;
	}
	
	/**
	 * Creates a map containing test execution context parameters based on the
	 * agent acting and the node being executed.
	 * 
	 * @param agent the executing agent
	 * @param node the executed activity
	 * @return a map containing test execution context parameters
	 */
	public static Map<String, Object> createTestExecutionProcessContext(RichAgent agent, Node node)
	{
		// The shape of this map matches createRuntimeProcessContext, but node, instance and
		// template data are made up, so a script can be tried without a running process.
		Map<String, Object> processContext = new HashMap<>();
		processContext.put(ProcessContextField.AGENT_ID.fieldName(), agent.getQualifiedAgent().getAgentID());
		processContext.put(ProcessContextField.AGENT_USERNAME.fieldName(), agent.getQualifiedAgent().getAgentUserName());
		processContext.put(ProcessContextField.AGENT_FULLNAME.fieldName(), agent.getUserReadableName());
		processContext.put(ProcessContextField.AGENT_LOCALE.fieldName(), agent.getLocale().toString());
		processContext.put(ProcessContextField.AGENT_EMAIL.fieldName(), agent.getMailAddress());
		// Each additional agent attribute is stored under "Agent." plus its name. Because
		// HashMap.put replaces earlier values, an attribute whose prefixed name equals a field
		// name put before this loop overwrites that field. A field put after the loop overwrites
		// the attribute instead.
		for( Map.Entry<String, String> entry : agent.getAdditionalAttributes().entrySet() )
			processContext.put("Agent." + entry.getKey(), entry.getValue());
		processContext.put(ProcessContextField.AGENT_ORGPOS_ID.fieldName(), agent.getQualifiedAgent().getOrgPositionID());
		processContext.put(ProcessContextField.AGENT_ORGPOS_NAME.fieldName(), agent.getQualifiedAgent().getOrgPositionName());

		processContext.put(ProcessContextField.NODE_ID.fieldName(), node.getID());
		processContext.put(ProcessContextField.NODE_NAME.fieldName(), node.getName());
		// The iteration is fixed at 1, as if the node runs for the first time.
		processContext.put(ProcessContextField.NODE_ITERATION.fieldName(), 1);

		// The instance ID and log ID are two separate random UUIDs, created fresh on every call.
		// Values from two test contexts therefore never match.
		processContext.put(ProcessContextField.INSTANCE_ID.fieldName(), UUIDTools.createRandomUUID());
		processContext.put(ProcessContextField.INSTANCE_LOGID.fieldName(), UUIDTools.createRandomUUID());
		// Names, process type and version are fixed placeholder strings, not real process data.
		processContext.put(ProcessContextField.INSTANCE_NAME.fieldName(), "<ProcessInstanceName>");

		processContext.put(ProcessContextField.TEMPLATE_BASE_ID.fieldName(), UUIDTools.createRandomUUID());
		processContext.put(ProcessContextField.TEMPLATE_NAME.fieldName(), "<ProcessTemplateName>");
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_TYPE.fieldName(), "<ProcessType>");
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_VERSION.fieldName(), "1");
		
		return processContext;
	}
	
	/**
	 * Creates a process context map from the values found in an
	 * {@link EBPInstanceReference} and an {@link ActivityInstance}.
	 * 
	 * @param agent the executing agent
	 * @param ebpInstanceReference an EBP instance reference of the valid and
	 * activated EBP
	 * @param activityInstance the activity instance being executed for the agent
	 * @return a process context map from the values found in the input
	 * parameters
	 */
	public static Map<String, Object> createRuntimeProcessContext(RichAgent agent, EBPInstanceReference ebpInstanceReference, ActivityInstance activityInstance)
	{
		// The agent part is filled in the same order as in createTestExecutionProcessContext, so
		// the same rule applies to attributes that share a name with a field.
		Map<String, Object> processContext = new HashMap<>();
		processContext.put(ProcessContextField.AGENT_ID.fieldName(), agent.getQualifiedAgent().getAgentID());
		processContext.put(ProcessContextField.AGENT_USERNAME.fieldName(), agent.getQualifiedAgent().getAgentUserName());
		processContext.put(ProcessContextField.AGENT_FULLNAME.fieldName(), agent.getUserReadableName());
		processContext.put(ProcessContextField.AGENT_LOCALE.fieldName(), agent.getLocale().toString());
		processContext.put(ProcessContextField.AGENT_EMAIL.fieldName(), agent.getMailAddress());
		for( Map.Entry<String, String> entry : agent.getAdditionalAttributes().entrySet() )
			processContext.put("Agent." + entry.getKey(), entry.getValue());
		processContext.put(ProcessContextField.AGENT_ORGPOS_ID.fieldName(), agent.getQualifiedAgent().getOrgPositionID());
		processContext.put(ProcessContextField.AGENT_ORGPOS_NAME.fieldName(), agent.getQualifiedAgent().getOrgPositionName());

		// The node ID, iteration, instance IDs and base template ID come from the EBP reference.
		// The display names, process type and template version come from the activity instance.
		processContext.put(ProcessContextField.NODE_ID.fieldName(), ebpInstanceReference.getNodeID());
		processContext.put(ProcessContextField.NODE_NAME.fieldName(), activityInstance.getName());
		processContext.put(ProcessContextField.NODE_ITERATION.fieldName(), ebpInstanceReference.getNodeIteration());

		processContext.put(ProcessContextField.INSTANCE_ID.fieldName(), ebpInstanceReference.getInstanceID());
		processContext.put(ProcessContextField.INSTANCE_LOGID.fieldName(), ebpInstanceReference.getInstanceLogId());
		processContext.put(ProcessContextField.INSTANCE_NAME.fieldName(), activityInstance.getProcessInstanceName());

		processContext.put(ProcessContextField.TEMPLATE_BASE_ID.fieldName(), ebpInstanceReference.getBaseTemplateID());
		processContext.put(ProcessContextField.TEMPLATE_NAME.fieldName(), activityInstance.getProcessTemplateName());
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_TYPE.fieldName(), activityInstance.getProcessType());
		processContext.put(ProcessContextField.TEMPLATE_PROCESS_VERSION.fieldName(), activityInstance.getProcessTemplateVersion());
		
		return processContext;
	}
	
	/**
	 * Initializes a map of new {@link ScriptingExtension.Contribution}s by
	 * invoking {@link ScriptingExtension#createContribution} for each known
	 * {@link ScriptingExtension}.
	 * 
	 * @param extensions a map of initialized scripting extensions
	 * @param session a session to use for initialization
	 * @param servAcc a service access to use for initialization
	 * @param actConf the configured activity, to be used as a source of
	 * extension-dependent configuration values
	 * @param ebpIr the reference of the running activity instance
	 * @param testExecution whether created contributions will be used in a test
	 * execution without persistence
	 * @return a map with a small name identifying each extension and each
	 * corresponding contribution implementation generated
	 * @throws ScriptEnvironmentException in case of any known exception during
	 * contribution creation
	 */
	public static Map<String, ScriptingExtension.Contribution> createScriptingExtensionContributions(
			Map<String, ScriptingExtension> extensions, SessionToken session, ServiceAccess servAcc, ActivityConfiguration actConf, EBPInstanceReference ebpIr,
			boolean testExecution) throws ScriptEnvironmentException
	{
		// Results are keyed by each extension's getName(), not by the key it has in the input map.
		// If two extensions report the same name, the one iterated later replaces the earlier one.
		Map<String, ScriptingExtension.Contribution> allContributions = new HashMap<>();
		
		// prepare contributions from all registered extensions
		for( Map.Entry<String, ScriptingExtension> extension : extensions.entrySet() )
		{
			// The input map key picks the configuration entries. For the key "mail", the entry
			// "ExtConf.mail.host" shows up as "host" in that extension's configuration.
			String prefix = "ExtConf." + extension.getKey() + ".";
			
			// create a configuration for the contribution context
			Map<String, String> confValues = new HashMap<>();
			// The full activity configuration is scanned again for each extension. Entries with
			// another extension's prefix are never passed on, so each extension only sees its own
			// settings.
			for( String entryName : actConf.getAllEntries() )
			{
				if( entryName.startsWith(prefix) )
				{
					String key = entryName.substring(prefix.length());
					String value = actConf.getString(entryName);
					confValues.put(key, value);
				}
			}
			// The configuration is rebuilt for each extension, so values set by one contribution
			// cannot reach another.
			Configuration extensionConf = new DefaultConfiguration(confValues, null);
			
			// create the contribution
			try
			{
				// Every context gets the same session, service access, instance reference and test
				// flag. Only the configuration differs between extensions.
				ScriptingExtension.ContributionContext contribContext = new ScriptingExtension.ContributionContext(session, servAcc, extensionConf, ebpIr,
						testExecution);
				ScriptingExtension.Contribution contribution = extension.getValue().createContribution(contribContext);
				// The contribution is stored only after createContribution returns normally.
				allContributions.put(extension.getValue().getName(), contribution);
			}
			catch( RuntimeException ex )
			{
				// wrap a raw exception of the extension into our own exception
				// type naming the failing extension
				String msg = "An error occured while creating contribution for scripting  extension '%s'.";
				msg = String.format(msg, extension.getValue().getName());
				// Only runtime exceptions are wrapped. The first failing extension stops the loop,
				// and the contributions created so far are dropped and never returned.
				throw new ScriptEnvironmentException(msg, ex);
			}
		}
		
		return allContributions;
	}
	
	/**
	 * Collects the default imports and the imports of all extensions without
	 * duplicates.
	 * 
	 * @param extensions a map of initialized scripting extensions
	 * @return the collected class, package, static and static class imports
	 */
	public static ImportsCollection createImportsCollection(Map<String, ScriptingExtension> extensions)
	{
		// LinkedHashSet keeps the order in which imports were first added and drops repeats. The
		// fixed defaults therefore always come first, and an extension naming one of them again
		// adds no second entry.
		Set<String> allClassImports = new LinkedHashSet<>();
		Set<String> allPackageImports = new LinkedHashSet<>();
		Set<Pair<String, String>> allStaticImports = new LinkedHashSet<>();
		Set<String> allStaticClassImports = new LinkedHashSet<>();
		
		// add imports for ADEPT2 datatypes
		allClassImports.add(UDTValue.class.getName());
		allClassImports.add(ADEPT2UDTValue.class.getName());
		allClassImports.add(ListUdt.class.getName());
		allClassImports.add(FileUDT.class.getName());
		allClassImports.add(WebFormContainer.class.getName());
		allClassImports.add(WebFormSubtable.class.getName());
		allClassImports.add(LocalisationUdt.class.getName());
		
		// add imports for JSR 310 date/time types
		allClassImports.add(Duration.class.getName());
		allClassImports.add(Instant.class.getName());
		allClassImports.add(LocalDate.class.getName());
		allClassImports.add(LocalTime.class.getName());
		allClassImports.add(LocalDateTime.class.getName());
		allClassImports.add(ZoneId.class.getName());
		allClassImports.add(ZoneOffset.class.getName());
		allClassImports.add(ZonedDateTime.class.getName());
		
		// add imports for JSON processing
		allClassImports.add(JSONObject.class.getName());
		allClassImports.add(JSONArray.class.getName());
		allClassImports.add(JsonSlurper.class.getName());
		allClassImports.add(JsonOutput.class.getName());
		
		// extract imports from all registered extensions
		for( ScriptingExtension extension : extensions.values() )
		{
			// Extensions may return null for any import kind, and that kind is then simply
			// skipped.
			List<String> classImports = extension.getClassImports();
			if( classImports != null )
				allClassImports.addAll(classImports);
			
			List<String> packageImports = extension.getPackageImports();
			if( packageImports != null )
				allPackageImports.addAll(packageImports);
			
			List<Pair<String, String>> staticImports = extension.getStaticImports();
			if( staticImports != null )
				allStaticImports.addAll(staticImports);
			
			List<String> staticClassImports = extension.getStaticClassImports();
			if( staticClassImports != null )
				allStaticClassImports.addAll(staticClassImports);
		}
		
		// Each set is copied into a new ArrayList, so the collection holds lists in first-seen
		// order and does not share the sets built here.
		return new ImportsCollection(
				new ArrayList<>(allClassImports), new ArrayList<>(allPackageImports), new ArrayList<>(allStaticImports), new ArrayList<>(allStaticClassImports));
	}
	
	/**
	 * Determines the inner list type of an ADEPT2 List UDT name.
	 * 
	 * @param udtName an ADEPT2 UDT name which may or may not be a List UDT name
	 * @return the {@link ProcessConstants.AdeptDataType} of a list UDT, or
	 * {@code null} if the UDT name was not that of a list
	 */
	public static ProcessConstants.AdeptDataType getListUDTElementType(String udtName)
	{
		// Null is returned both when the name is not a list UDT and when resolving the inner type
		// throws a runtime exception.
		ProcessConstants.AdeptDataType ret = null;
		try
		{
			// Only the data type part of the inner type pair is used; the second part is ignored
			// here.
			Pair<ProcessConstants.AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
			if( innerType != null )
				ret = innerType.getFirst();
		}
		catch( RuntimeException e )
		{
			// ignore exceptions, the UDT name is simply not treated as a list
		}
		return ret;
	}
	
	/**
	 * Deserialize an ADEPT2 UDTValue instance (mostly ADEPT2UDTValue, but could
	 * also be JsonUdtValue or others) into a more accessible Java type for
	 * handling within script environment engines.
	 * 
	 * @param udtValue an ADEPT2 UDT value
	 * @return an object instance more convenient for access in scripts
	 * @throws RuntimeException if no fitting deserialized type can be generated
	 * for the UDT type handled by the backing object
	 */
	public static Object deserializeUdt(UDTValue udtValue)
	{
		// convenience guard
		if( udtValue == null )
			return null;
		
		// Dispatch is by exact, case-sensitive UDT name. The checks run from the most specific
		// names down to the general rule for qualified Java class names.
		String udtName = udtValue.getUserDefinedType();
		
		// convert JSON values to in-memory POJOs
		if( "application/json".equals(udtName) )
		{
			// Try-with-resources closes the UDT stream whether parsing succeeds or fails.
			try( InputStream is = udtValue.getInputStream() )
			{
				JsonSlurper jsonSlurper = new JsonSlurper();
				// JsonSlurper turns the JSON into plain Groovy/Java structures, such as maps for
				// objects and lists for arrays, which scripts can walk directly.
				return jsonSlurper.parse(is);
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		// convert ADEPT2 file UDTs into their Java wrapper
		else if( "File".equals(udtName) || "FileUDT".equals(udtName) )
		{
			try
			{
				return new FileUDT(udtValue, true);
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		// convert ADEPT2 localisation data UDT to data structure for easy access
		// in scripts (wrapper class)
		else if( "LocalisationData".equals(udtName) )
		{
			try
			{
				return new LocalisationUdt(udtValue);
			}
			catch( XMLFormatException | IOException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		// convert ADEPT2 container UDT to WebFormContainer for easy access in
		// scripts
		else if( "container".equals(udtName) )
		{
			try
			{
				// The container is created empty and then filled from the UDT. A failure while
				// loading is wrapped, so no half-filled container is ever returned.
				WebFormContainer container = new WebFormContainer();
				container.loadFromUDTValue(udtValue);
				return container;
			}
			catch( IOException | XMLFormatException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		// convert ADEPT2 subtable UDT to WebFormSubtable for easy access in
		// scripts
		else if( "subtable".equals(udtName) )
		{
			try
			{
				// As with the container, the subtable is filled after it is created, and any load
				// error is wrapped instead of returning a partial object.
				WebFormSubtable subtable = new WebFormSubtable();
				subtable.loadFromUDTValue(udtValue);
				return subtable;
			}
			catch( XMLFormatException | IOException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		// convert other ADEPT2 UDTs with serialized Java types, validate
		// assumption and return
		else if( SourceVersion.isName(udtName) && udtName.contains(".") )
		{
			Class<?> serializedObjectType;
			Object deserializedObject;
			// The class is resolved before the object is read, so a name that cannot be loaded
			// fails even if the stream could be read. Both failures get the same wrapped message.
			try( ComponentObjectInputStream ois = new ComponentObjectInputStream(udtValue.getInputStream()) )
			{
				serializedObjectType = Class.forName(udtName);
				deserializedObject = ois.readObject();
			}
			catch( ClassNotFoundException | IOException | RuntimeException ex )
			{
				String msg = "Failed to deserialize UDTValue of type '%s' due to an error.";
				msg = String.format(msg, udtName);
				throw new RuntimeException(msg, ex);
			}
			
			// validate input to ensure a single strategy for type validation
			// behavior
			if( !serializedObjectType.isInstance(deserializedObject) )
			{
				String msg = "Failed to deserialize UDTValue of type '%s'. Deserialized Java object of type '%s' does match this UDT.";
				msg = String.format(msg, udtName, deserializedObject.getClass().getName());
				throw new RuntimeException(msg);
			}
			
			return deserializedObject;
		}
		else
		{
			// Any name not matched above, such as a short unqualified name, always throws here.
			// This method never returns null for a non-null input.
			String msg = "Failed to deserialize UDTValue of type '%s'. UDT not supported.";
			msg = String.format(msg, udtName);
			throw new RuntimeException(msg);
		}
	}
	
	/**
	 * Serialize the object to an ADEPT2 UDTValue instance based on the given
	 * target ADEPT2 UDT and source user object.
	 * 
	 * @param udtName an ADEPT2 UDT name
	 * @param value an object instance, possibly from script contexts
	 * @param failOnUnsupportedUdt the boolean flag indicating whether no fitting
	 * UDT (for example, script UDT) shall be treated as a fatal error or not
	 * @return the UDT value representing the object, or {@code null} if the
	 * object is {@code null} or the UDT is not supported and no failure is
	 * requested
	 * @throws RuntimeException if no fitting serialized type can be generated
	 * from the source type handled by the backing object
	 */
	public static UDTValue serializeUdt(String udtName, Object value, boolean failOnUnsupportedUdt)
	{
		// convenience guard
		if( value == null )
			return null;
		
		// Unlike deserializeUdt, a null value returns null before the UDT name is checked, so even
		// an unsupported name gives null for null input.
		if( "application/json".equals(udtName) )
		{
			Object jsonObject;
			if( value instanceof JSONObject )
			{
				// unwrap org.json objects into a plain map for JsonOutput
				jsonObject = ((JSONObject) value).toMap();
			}
			else if( value instanceof JSONArray )
			{
				// unwrap org.json arrays into a plain list for JsonOutput
				jsonObject = ((JSONArray) value).toList();
			}
			else
			{
				// Any other object is handed to JsonOutput.toJson as it is, and conversion errors
				// are wrapped with the source type in the message.
				jsonObject = value;
			}
			
			try
			{
				return new JsonUdtValue(JsonOutput.toJson(jsonObject));
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		
		// convert file UDTs into their ADEPT2 representation if a FileUDT
		// instance was given
		if( "File".equals(udtName) || "FileUDT".equals(udtName) )
		{
			try
			{
				// A FileUDT is converted directly, while File and Path inputs are first wrapped in
				// a FileUDT. When the value is none of these three, no branch returns, and control
				// leaves the if-chain for the final error at the end of the method.
				if( value instanceof FileUDT )
				{
					return ((FileUDT) value).toUdtValue();
				}
				else if( value instanceof File )
				{
					// allow File objects as input as well
					try( FileUDT fu = new FileUDT((File) value, true) )
					{
						return fu.toUdtValue();
					}
				}
				else if( value instanceof Path )
				{
					// accept Path objects as input as well
					try( FileUDT fu = new FileUDT(((Path) value).toFile(), true) )
					{
						return fu.toUdtValue();
					}
				}
				
				// other input types fall through to the error below
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		else if( "LocalisationData".equals(udtName) )
		{
			try
			{
				// Only LocalisationUdt instances are accepted. Any other type skips the try block
				// and reaches the error below.
				if( value instanceof LocalisationUdt )
				{
					return ((LocalisationUdt) value).saveToUdtValue();
				}
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
			
			// fail if no instance was transformable to a localisation UDT
			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		}
		else if( "container".equals(udtName) )
		{
			try
			{
				// Only WebFormContainer instances are accepted. Only runtime exceptions are caught
				// here, because saving a container declares no checked exception.
				if( value instanceof WebFormContainer )
				{
					return ((WebFormContainer) value).saveToUDTValue();
				}
			}
			catch( RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
			
			// fail if no instance was transformable to a container UDT
			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		}
		else if( "subtable".equals(udtName) )
		{
			try
			{
				// Only WebFormSubtable instances are accepted, and other types reach the
				// unsupported error below.
				if( value instanceof WebFormSubtable )
				{
					return ((WebFormSubtable) value).saveToUDTValue();
				}
			}
			catch( RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			// fail if no instance was transformable to a subtable UDT
			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		}
		else if( SourceVersion.isName(udtName) && udtName.contains(".") )
		{
			// for lack of other options, we try to see whether the UDT name is
			// a plain qualified java class name...
			Class<?> serializedTargetType;
			try
			{
				// The class name rule matches the one in deserializeUdt, so a value written here
				// can be read back by that method under the same UDT name.
				serializedTargetType = Class.forName(udtName);
			}
			catch( ClassNotFoundException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. UDT type could not be resolved as Java type.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}

			// validate input to ensure a single strategy for type validation
			// behavior
			if( !serializedTargetType.isInstance(value) )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type does not match this UDT.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg);
			}
			
			try
			{
				// ...for which we would then serialize the object from the
				// script context to the ADEPT2 target UDT
				return new ADEPT2UDTValue(StreamTools.toInputStream(((Serializable) value), false), udtName);
			}
			catch( IOException | RuntimeException ex )
			{
				String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s' due to an error.";
				msg = String.format(msg, value.getClass().getName(), udtName);
				throw new RuntimeException(msg, ex);
			}
		}
		else if( failOnUnsupportedUdt )
		{
			// When failOnUnsupportedUdt is false, an unknown UDT name gives null instead of an
			// exception, as the else branch below shows.
			String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. UDT not supported.";
			msg = String.format(msg, value.getClass().getName(), udtName);
			throw new RuntimeException(msg);
		}
		else
			return null;
		
		// fail if the script object could not be transformed to any supported
		// file UDT instance
		String msg = "Failed to serialize object of type '%s' to UDTValue of type '%s'. Java type not supported for this UDT.";
		// Every other branch returns or throws before this point, so only the file branch reaches
		// it. An example is a String value given with the UDT name "File".
		msg = String.format(msg, value.getClass().getName(), udtName);
		throw new RuntimeException(msg);
	}
	
	/**
	 * The constructor is private and is never called in this class, so it serves only as a
	 * namespace for the static helpers.
	 */
	private ScriptingUtils()
	{
		// disallow instantiation
	}
	
}
