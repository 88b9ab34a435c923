/*
 * Compares stored activity-model objects property by property to decide whether two instances hold
 * the same persistent content. Each public areEqual overload reads its type's getters in a fixed
 * sequence and returns false at the first difference. Shared parts go to package-level helpers:
 * areEqualCD for configuration descriptions, areEqualAC and areEqualC for activity and plain
 * configurations, areEqualP and areEqualPT for parameter and parameter-template maps, and
 * areEqualPD for plugin data. Names and similar values go through the private null-tolerant
 * areEqual(Object, Object), while class paths, user attributes and map contents are compared with
 * equals called on the first argument. The class keeps no state, so calls may come in any order.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.globals.ActivityConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class AMTools
{

	/**
	 * Checks whether the properties of two StorageExecutableComponentDescription instances are equal, i.e. equal names, developer
	 * descriptions etc. and the same plugin mapping. Transient and non-storage information are ignored.
	 */
	public static boolean areEqual(StorageExecutableComponentDescription ecd1,
		StorageExecutableComponentDescription ecd2)
	{
		// Names and descriptions resolve to the null-tolerant areEqual(Object, Object), so two
		// null values match. Because each check returns at the first mismatch, later getters run
		// only while all earlier properties agree.
		if (!areEqual(ecd1.getName(), ecd2.getName()))
		{
			return false;
		}
		if (!areEqual(ecd1.getDeveloperDescription(), ecd2.getDeveloperDescription()))
		{
			return false;
		}
		if (!areEqual(ecd1.getImplementationClass(), ecd2.getImplementationClass()))
		{
			return false;
		}
		// The class path is compared by calling equals on ecd1's value, so a null class path on
		// the first side throws NullPointerException here instead of matching.
		if (!ecd1.getClassPath().equals(ecd2.getClassPath()))
		{
			return false;
		}
		// Class loader usage is compared with !=, which compares references or primitive values
		// rather than calling equals.
		if (ecd1.getClassLoaderUsage() != ecd2.getClassLoaderUsage())
		{
			return false;
		}
		// Arrays.equals compares the system component arrays element by element; two null arrays
		// count as equal, and a null array against a non-null one does not.
		if (!Arrays.equals(ecd1.getSystemComponent(), ecd2.getSystemComponent()))
		{
			return false;
		}
		if (!areEqual(ecd1.getGUIContextID(), ecd2.getGUIContextID()))
		{
			return false;
		}
		if (!areEqual(ecd1.getExecutionControlProperties(), ecd2.getExecutionControlProperties()))
		{
			return false;
		}
		if (!areEqual(ecd1.getIconID(), ecd2.getIconID()))
		{
			return false;
		}
		if (!areEqual(ecd1.getLicenceInformation(), ecd2.getLicenceInformation()))
		{
			return false;
		}
		// Parameter templates are compared as a map through areEqualPT and the configuration
		// description through areEqualCD, so a change in either helper also changes the result of
		// this overload.
		if (!areEqualPT(ecd1.getParameterTemplates(), ecd2.getParameterTemplates()))
		{
			return false;
		}
		if (!areEqualCD(ecd1.getConfigurationDescription(), ecd2.getConfigurationDescription()))
		{
			return false;
		}
		// The description object itself is passed as a PluginDataContainer, so areEqualPD compares
		// its supported plugins and plugin data.
		if (!areEqualPD(ecd1, ecd2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!ecd1.getUserAttributes().equals(ecd2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the properties of two StorageOperation instances are equal, i.e. equal names, developer descriptions
	 * etc. and the same plugin mapping. Transient and non-storage information are ignored.
	 */
	public static boolean areEqual(StorageOperation op1, StorageOperation op2)
	{
		// Unlike the component overload, an operation carries the name of its executable
		// component, its own description, configurations and parameters, so those are compared as
		// well.
		if (!areEqual(op1.getExecutableComponentName(), op2.getExecutableComponentName()))
		{
			return false;
		}
		if (!areEqual(op1.getName(), op2.getName()))
		{
			return false;
		}
		if (!areEqual(op1.getDescription(), op2.getDescription()))
		{
			return false;
		}
		if (!areEqual(op1.getDeveloperDescription(), op2.getDeveloperDescription()))
		{
			return false;
		}
		if (!areEqual(op1.getImplementationClass(), op2.getImplementationClass()))
		{
			return false;
		}
		if (!op1.getClassPath().equals(op2.getClassPath()))
		{
			return false;
		}
		// Both the inheritance flag and the usage must match, so an operation that inherits a
		// usage differs from one that sets the same usage explicitly.
		if (op1.isClassLoaderUsageInherited() != op2.isClassLoaderUsageInherited()
			|| op1.getClassLoaderUsage() != op2.getClassLoaderUsage())
		{
			return false;
		}
		if (!Arrays.equals(op1.getSystemComponent(), op2.getSystemComponent()))
		{
			return false;
		}
		if (!areEqual(op1.getGUIContextID(), op2.getGUIContextID()))
		{
			return false;
		}
		if (!areEqual(op1.getExecutionControlProperties(), op2.getExecutionControlProperties()))
		{
			return false;
		}
		if (op1.supportsViewOnly() != op2.supportsViewOnly())
		{
			return false;
		}
		if (op1.supportsTestExecution() != op2.supportsTestExecution())
		{
			return false;
		}
		if (!areEqual(op1.getIconID(), op2.getIconID()))
		{
			return false;
		}
		if (!areEqual(op1.getLicenceInformation(), op2.getLicenceInformation()))
		{
			return false;
		}
		if (!areEqualCD(op1.getConfigurationDescription(), op2.getConfigurationDescription()))
		{
			return false;
		}
		// Configuration and test configuration are activity configurations, so areEqualAC also
		// compares the input-parameter and process-configuration sources, not only the fixed flags
		// and values.
		if (!areEqualAC(op1.getConfiguration(), op2.getConfiguration()))
		{
			return false;
		}
		if (!areEqualAC(op1.getTestConfiguration(), op2.getTestConfiguration()))
		{
			return false;
		}
		if (!areEqual(op1.getParameterChangePolicy(), op2.getParameterChangePolicy()))
		{
			return false;
		}
		// Read and write parameters are fetched separately by access type, and each pair of maps
		// goes through areEqualP. A parameter moved from the READ map to the WRITE map changes
		// both key sets and makes the operations unequal, even if its properties are unchanged.
		if (!areEqualP(op1.getParameters(ActivityConstants.AccessType.READ),
			op2.getParameters(ActivityConstants.AccessType.READ)))
		{
			return false;
		}
		if (!areEqualP(op1.getParameters(ActivityConstants.AccessType.WRITE),
			op2.getParameters(ActivityConstants.AccessType.WRITE)))
		{
			return false;
		}
		if (!areEqualPT(op1.getParameterTemplates(), op2.getParameterTemplates()))
		{
			return false;
		}
		if (!areEqual(op1.getStaffAssignmentRule(), op2.getStaffAssignmentRule()))
		{
			return false;
		}
		if (!areEqualPD(op1, op2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!op1.getUserAttributes().equals(op2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the properties of two StorageConfigurationSet instances are equal, i.e. equal names, developer
	 * descriptions etc. and the same plugin mapping. Transient and non-storage information are ignored.
	 */
	public static boolean areEqual(StorageConfigurationSet cs1, StorageConfigurationSet cs2)
	{
		// A configuration set holds plain StorageConfiguration values, compared by areEqualC, at
		// three levels: the set itself, each executable component, and each operation of that
		// component.
		if (!areEqual(cs1.getName(), cs2.getName()))
		{
			return false;
		}
		if (!areEqual(cs1.getDeveloperDescription(), cs2.getDeveloperDescription()))
		{
			return false;
		}
		if (!areEqual(cs1.getStaffAssignmentRule(), cs2.getStaffAssignmentRule()))
		{
			return false;
		}

		if (!areEqualCD(cs1.getConfigurationDescription(), cs2.getConfigurationDescription()))
		{
			return false;
		}
		if (!areEqualC(cs1.getConfiguration(), cs2.getConfiguration()))
		{
			return false;
		}
		if (!areEqualC(cs1.getTestConfiguration(), cs2.getTestConfiguration()))
		{
			return false;
		}

		// The map from executable component names to operation names is compared first. Once it is
		// equal, iterating only over allOpNames1 covers every component and operation of cs2 as
		// well. Whether operation order matters depends on the equals of the Collection
		// implementation returned.
		Map<String, Collection<String>> allOpNames1 = cs1.getOperationNames();
		Map<String, Collection<String>> allOpNames2 = cs2.getOperationNames();
		if (!allOpNames1.equals(allOpNames2))
		{
			return false;
		}
		for (Map.Entry<String, Collection<String>> allOpNames : allOpNames1.entrySet())
		{
			String ecName = allOpNames.getKey();
			// Example: for an entry "ec" -> ["op1", "op2"], the component-level description and
			// both configurations for "ec" are checked once. The inner loop then checks the staff
			// rule, description and both configurations for ("ec", "op1") and for ("ec", "op2").
			if (!areEqualCD(cs1.getConfigurationDescription(ecName), cs2.getConfigurationDescription(ecName)))
			{
				return false;
			}
			if (!areEqualC(cs1.getConfiguration(ecName), cs2.getConfiguration(ecName)))
			{
				return false;
			}
			if (!areEqualC(cs1.getTestConfiguration(ecName), cs2.getTestConfiguration(ecName)))
			{
				return false;
			}
			for (String opName : allOpNames.getValue())
			{
				if (!areEqual(
					cs1.getStaffAssignmentRule(ecName, opName), cs2.getStaffAssignmentRule(ecName, opName)))
				{
					return false;
				}

				if (!areEqualCD(cs1.getConfigurationDescription(ecName, opName),
					cs2.getConfigurationDescription(ecName, opName)))
				{
					return false;
				}
				if (!areEqualC(cs1.getConfiguration(ecName, opName), cs2.getConfiguration(ecName, opName)))
				{
					return false;
				}
				if (!areEqualC(cs1.getTestConfiguration(ecName, opName),
					cs2.getTestConfiguration(ecName, opName)))
				{
					return false;
				}
			}
		}
		if (!areEqualPD(cs1, cs2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!cs1.getUserAttributes().equals(cs2.getUserAttributes()))
		{
			return false;
		}

		return true;
	}


	/**
	 * Checks whether the properties of two StorageActivityTemplateDefinition instances are equal, i.e. equal names,
	 * developer descriptions etc. and the same plugin mapping. Transient and non-storage information are ignored.
	 */
	public static boolean areEqual(StorageActivityTemplateDefinition atd1, StorageActivityTemplateDefinition atd2)
	{
		// A template definition names the executable component, operation and configuration set it
		// refers to. Those names are compared first, then its own properties in the same sequence
		// as for operations.
		if (!areEqual(atd1.getExecutableComponentName(), atd2.getExecutableComponentName()))
		{
			return false;
		}
		if (!areEqual(atd1.getOperationName(), atd2.getOperationName()))
		{
			return false;
		}
		if (!areEqual(atd1.getConfigurationSetName(), atd2.getConfigurationSetName()))
		{
			return false;
		}
		if (!areEqual(atd1.getName(), atd2.getName()))
		{
			return false;
		}
		if (!areEqual(atd1.getDescription(), atd2.getDescription()))
		{
			return false;
		}
		if (!areEqual(atd1.getDeveloperDescription(), atd2.getDeveloperDescription()))
		{
			return false;
		}
		if (!areEqual(atd1.getImplementationClass(), atd2.getImplementationClass()))
		{
			return false;
		}
		if (!atd1.getClassPath().equals(atd2.getClassPath()))
		{
			return false;
		}
		if (atd1.isClassLoaderUsageInherited() != atd2.isClassLoaderUsageInherited()
			|| atd1.getClassLoaderUsage() != atd2.getClassLoaderUsage())
		{
			return false;
		}
		// A template also records whether its system component is inherited, so that flag must
		// match alongside the array contents.
		if (atd1.isSystemComponentInherited() != atd2.isSystemComponentInherited()
			|| !Arrays.equals(atd1.getSystemComponent(), atd2.getSystemComponent()))
		{
			return false;
		}
		if (!areEqual(atd1.getGUIContextID(), atd2.getGUIContextID()))
		{
			return false;
		}
		if (!areEqual(atd1.getExecutionControlProperties(), atd2.getExecutionControlProperties()))
		{
			return false;
		}
		// View-only and test-execution support each compare the inheritance flag together with the
		// value, so an inherited true and an explicit true are unequal.
		if (atd1.isSupportsViewOnlyInherited() != atd2.isSupportsViewOnlyInherited()
			|| atd1.supportsViewOnly() != atd2.supportsViewOnly())
		{
			return false;
		}
		if (atd1.isSupportsTestExecutionInherited() != atd2.isSupportsTestExecutionInherited()
			|| atd1.supportsTestExecution() != atd2.supportsTestExecution())
		{
			return false;
		}
		if (!areEqual(atd1.getIconID(), atd2.getIconID()))
		{
			return false;
		}
		if (!areEqual(atd1.getLicenceInformation(), atd2.getLicenceInformation()))
		{
			return false;
		}
		if (!areEqualCD(atd1.getConfigurationDescription(), atd2.getConfigurationDescription()))
		{
			return false;
		}
		if (!areEqualAC(atd1.getConfiguration(), atd2.getConfiguration()))
		{
			return false;
		}
		if (!areEqualAC(atd1.getTestConfiguration(), atd2.getTestConfiguration()))
		{
			return false;
		}
		if (!areEqual(atd1.getParameterChangePolicy(), atd2.getParameterChangePolicy()))
		{
			return false;
		}
		if (!areEqualP(atd1.getParameters(ActivityConstants.AccessType.READ),
			atd2.getParameters(ActivityConstants.AccessType.READ)))
		{
			return false;
		}
		if (!areEqualP(atd1.getParameters(ActivityConstants.AccessType.WRITE),
			atd2.getParameters(ActivityConstants.AccessType.WRITE)))
		{
			return false;
		}
		if (!areEqualPT(atd1.getParameterTemplates(), atd2.getParameterTemplates()))
		{
			return false;
		}
		if (!areEqual(atd1.getStaffAssignmentRule(), atd2.getStaffAssignmentRule()))
		{
			return false;
		}
		if (!areEqualPD(atd1, atd2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!atd1.getUserAttributes().equals(atd2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the properties of two Identifier instances are equal, i.e. equal IDs, names, descriptions
	 * and the same plugin mapping. Transient information are ignored.
	 */
	public static boolean areEqual(Identifier id1, Identifier id2)
	{
		if (!areEqual(id1.getID(), id2.getID()))
		{
			return false;
		}
		if (!areEqual(id1.getName(), id2.getName()))
		{
			return false;
		}
		if (!areEqual(id1.getDescription(), id2.getDescription()))
		{
			return false;
		}
		if (!areEqualPD(id1, id2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!id1.getUserAttributes().equals(id2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the properties of two ResourceDescriptor instances are equal, i.e. equal IDs, names, descriptions
	 * and the same plugin mapping. Transient information are ignored.
	 */
	public static boolean areEqual(ResourceDescriptor res1, ResourceDescriptor res2)
	{
		if (!areEqual(res1.getID(), res2.getID()))
		{
			return false;
		}
		if (!areEqual(res1.getName(), res2.getName()))
		{
			return false;
		}
		if (!areEqual(res1.getDescription(), res2.getDescription()))
		{
			return false;
		}
		if (!areEqualPD(res1, res2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!res1.getUserAttributes().equals(res2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Checks whether the properties of two IconDescriptor instances are equal, i.e. equal IDs, names, descriptions,
	 * dimensions and the same plugin mapping. Transient information are ignored.
	 */
	public static boolean areEqual(IconDescriptor icon1, IconDescriptor icon2)
	{
		if (!areEqual(icon1.getID(), icon2.getID()))
		{
			return false;
		}
		if (!areEqual(icon1.getName(), icon2.getName()))
		{
			return false;
		}
		if (!areEqual(icon1.getDescription(), icon2.getDescription()))
		{
			return false;
		}
		// Arrays.equals checks the dimension arrays element by element, so the same sizes in a
		// different order count as different.
		if (!Arrays.equals(icon1.getDimensions(), icon2.getDimensions()))
		{
			return false;
		}
		if (!areEqualPD(icon1, icon2))
		{
			return false;
		}

		// Finally check the UserAttributes map via equals().
		if (!icon1.getUserAttributes().equals(icon2.getUserAttributes()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Compares two configuration descriptions entry by entry. The key sets must match first, so
	 * entries2.get returns the partner entry for every key of entries1. A null entry is allowed
	 * and matches only another null. Name and description are compared with equals on entry1's
	 * values, so a null name or description there throws. Restrictions are compared element by
	 * element with Arrays.equals.
	 */
	static boolean areEqualCD(StorageConfigurationDescription desc1, StorageConfigurationDescription desc2)
	{
		Map<String, ConfigurationDescription.ConfigurationEntry> entries1 = desc1.getEntries();
		Map<String, ConfigurationDescription.ConfigurationEntry> entries2 = desc2.getEntries();
		if (!entries1.keySet().equals(entries2.keySet()))
		{
			return false;
		}
		for (Map.Entry<String, ConfigurationDescription.ConfigurationEntry> entries : entries1.entrySet())
		{
			ConfigurationDescription.ConfigurationEntry entry1 = entries.getValue();
			ConfigurationDescription.ConfigurationEntry entry2 = entries2.get(entries.getKey());
			// Example: if key "a" maps to null on both sides, it is skipped here. If only one side
			// is null, control falls to the else branch and the method returns false.
			if (entry1 == null && entry2 == null)
			{
				continue;
			}
			if (entry1 != null && entry2 != null)
			{
				if (!entry1.getName().equals(entry2.getName())
					|| !entry1.getDescription().equals(entry2.getDescription())
					|| entry1.getDataType() != entry2.getDataType()
					|| entry1.isOptional() != entry2.isOptional()
					|| !Arrays.equals(entry1.getRestrictions(), entry2.getRestrictions()))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares activity configurations through four values using equals: fixed-for-children,
	 * values, and the values taken from input parameters and from process configurations. Each of
	 * these must be non-null on conf1, or the call throws NullPointerException.
	 */
	static boolean areEqualAC(StorageActivityConfiguration conf1, StorageActivityConfiguration conf2)
	{
		if (!conf1.getFixedForChildren().equals(conf2.getFixedForChildren()))
		{
			return false;
		}
		if (!conf1.getValues().equals(conf2.getValues()))
		{
			return false;
		}
		if (!conf1.getFromInputParameters().equals(conf2.getFromInputParameters()))
		{
			return false;
		}
		if (!conf1.getFromProcessConfigurations().equals(conf2.getFromProcessConfigurations()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Same as areEqualAC but for plain configurations, which carry only the fixed-for-children and
	 * values parts.
	 */
	static boolean areEqualC(StorageConfiguration conf1, StorageConfiguration conf2)
	{
		if (!conf1.getFixedForChildren().equals(conf2.getFixedForChildren()))
		{
			return false;
		}
		if (!conf1.getValues().equals(conf2.getValues()))
		{
			return false;
		}
		return true;
	}


	/**
	 * Compares parameter maps keyed by parameter name, and the key sets must be equal first. For
	 * example, {"in","out"} against {"in","res"} fails there without inspecting any parameter. For
	 * each shared key a null value matches only null. Otherwise the scalar fields, the flags with
	 * their inheritance markers, the default value, the configuration description, the activity
	 * configuration, plugin data and user attributes must all match.
	 */
	static boolean areEqualP(
		Map<String, StorageActivityModelParameter> params1,
		Map<String, StorageActivityModelParameter> params2)
	{
		if (!params1.keySet().equals(params2.keySet()))
		{
			return false;
		}
		for (Map.Entry<String, StorageActivityModelParameter> params : params1.entrySet())
		{
			StorageActivityModelParameter param1 = params.getValue();
			StorageActivityModelParameter param2 = params2.get(params.getKey());
			if (param1 == null && param2 == null)
			{
				continue;
			}
			if (param1 == null || param2 == null)
			{
				return false;
			}

			if (!areEqual(param1.getName(), param2.getName()))
			{
				return false;
			}
			if (!areEqual(param1.getDescription(), param2.getDescription()))
			{
				return false;
			}
			if (!areEqual(param1.getDeveloperDescription(), param2.getDeveloperDescription()))
			{
				return false;
			}
			if (!areEqual(param1.getDataType(), param2.getDataType()))
			{
				return false;
			}
			if (!areEqual(param1.getUDTName(), param2.getUDTName()))
			{
				return false;
			}
			if (!areEqual(param1.getIdentifierID(), param2.getIdentifierID()))
			{
				return false;
			}

			// Each flag is checked together with its inheritance marker, so an inherited optional
			// and an explicitly set optional with the same value are unequal.
			if (param1.isOptionalInherited() != param2.isOptionalInherited()
				|| param1.isOptional() != param2.isOptional())
			{
				return false;
			}
			if (param1.isVirtualInherited() != param2.isVirtualInherited() || param1.isVirtual() != param2.isVirtual())
			{
				return false;
			}
			if (param1.isFailureInherited() != param2.isFailureInherited() || param1.isFailure() != param2.isFailure())
			{
				return false;
			}

			if (!areEqual(param1.getDefaultValue(), param2.getDefaultValue()))
			{
				return false;
			}

			if (!areEqualCD(param1.getConfigurationDescription(), param2.getConfigurationDescription()))
			{
				return false;
			}
			if (!areEqualAC(param1.getConfiguration(), param2.getConfiguration()))
			{
				return false;
			}
			if (!areEqualPD(param1, param2))
			{
				return false;
			}
			if (!param1.getUserAttributes().equals(param2.getUserAttributes()))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares parameter-template maps like areEqualP, with two differences. Template name and
	 * description are also compared, and the configuration is a plain StorageConfiguration checked
	 * by areEqualC.
	 */
	static boolean areEqualPT(
		Map<String, StorageParameterTemplate> params1,
		Map<String, StorageParameterTemplate> params2)
	{
		if (!params1.keySet().equals(params2.keySet()))
		{
			return false;
		}
		for (Map.Entry<String, StorageParameterTemplate> params : params1.entrySet())
		{
			StorageParameterTemplate param1 = params.getValue();
			StorageParameterTemplate param2 = params2.get(params.getKey());
			if (param1 == null && param2 == null)
			{
				continue;
			}
			if (param1 == null || param2 == null)
			{
				return false;
			}

			if (!areEqual(param1.getTemplateName(), param2.getTemplateName()))
			{
				return false;
			}
			if (!areEqual(param1.getTemplateDescription(), param2.getTemplateDescription()))
			{
				return false;
			}
			if (!areEqual(param1.getName(), param2.getName()))
			{
				return false;
			}
			if (!areEqual(param1.getDescription(), param2.getDescription()))
			{
				return false;
			}
			if (!areEqual(param1.getDataType(), param2.getDataType()))
			{
				return false;
			}
			if (!areEqual(param1.getUDTName(), param2.getUDTName()))
			{
				return false;
			}
			if (!areEqual(param1.getIdentifierID(), param2.getIdentifierID()))
			{
				return false;
			}

			// The flags go through areEqual(Object, Object), boxed if primitive, and templates
			// have no inheritance markers to compare.
			if (!areEqual(param1.isOptional(), param2.isOptional()))
			{
				return false;
			}
			if (!areEqual(param1.isVirtual(), param2.isVirtual()))
			{
				return false;
			}
			if (!areEqual(param1.isFailure(), param2.isFailure()))
			{
				return false;
			}

			if (!areEqual(param1.getDefaultValue(), param2.getDefaultValue()))
			{
				return false;
			}

			if (!areEqualCD(param1.getConfigurationDescription(), param2.getConfigurationDescription()))
			{
				return false;
			}
			if (!areEqualC(param1.getConfiguration(), param2.getConfiguration()))
			{
				return false;
			}
			if (!areEqualPD(param1, param2))
			{
				return false;
			}
			if (!param1.getUserAttributes().equals(param2.getUserAttributes()))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Compares plugin support and plugin payloads. Supported plugins must be equal by equals, and
	 * then the plugin-data maps must have the same keys, so pds2.get finds a partner for every
	 * key. Each pair must agree on plugin ID and on getPluginData, both compared with equals on
	 * the first side. A null PluginData value on either side therefore throws.
	 */
	static boolean areEqualPD(PluginDataContainer pdc1, PluginDataContainer pdc2)
	{
		if (!pdc1.getSupportedPlugins().equals(pdc2.getSupportedPlugins()))
		{
			return false;
		}

		Map<String, PluginData> pds1 = pdc1.getPluginDatas();
		Map<String, PluginData> pds2 = pdc2.getPluginDatas();
		if (!pds1.keySet().equals(pds2.keySet()))
		{
			return false;
		}

		for (Map.Entry<String, PluginData> pds : pds1.entrySet())
		{
			PluginData pd1 = pds.getValue();
			PluginData pd2 = pds2.get(pds.getKey());

			if (!pd1.getPluginID().equals(pd2.getPluginID()))
			{
				return false;
			}

			if (!pd1.getPluginData().equals(pd2.getPluginData()))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Null-tolerant equality used for names and similar values. Identical references, including
	 * two nulls, give true. A non-null first value decides through its own equals, and a null
	 * first value with a non-null second gives false. Example: (null, null) is true, (null, "x")
	 * is false, and ("x", null) is false because String.equals(null) returns false.
	 */
	private static boolean areEqual(Object obj1, Object obj2)
	{
		if (obj1 == obj2)
		{
			return true;
		}
		if (obj1 != null)
		{
			return obj1.equals(obj2);
		}
		return false;
	}


	/**
	 * Private so that the class, which has only static methods, cannot be instantiated from
	 * outside.
	 */
	private AMTools()
	{
		// Static thing
	}
}
