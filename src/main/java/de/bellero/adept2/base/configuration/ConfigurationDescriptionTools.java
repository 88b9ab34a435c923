package de.bellero.adept2.base.configuration;

import de.bellero.adept2.model.common.RestrictionType;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.configuration.PropertiesFileConfiguration;
import de.bellero.adept2.util.reflection.ReflectionTools;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.SubsetConfiguration;

/**
 * Utility class encapsulating common functionality that can be applied to
 * {@link ConfigurationDescription}s.
 * 
 * @see ConfigurationDescription
 */
public final class ConfigurationDescriptionTools
{
	private static final Logger logger = LoggerTools.getLogger(ConfigurationDescriptionTools.class);
	
	/**
	 * An optional "(" or "[" comes before and an optional ")" or "]" after; group 2 is the lower
	 * and group 3 the upper bound around "to". For "[0 to 10)" the groups are "[", "0", "10" and
	 * ")".
	 */
	private static final Pattern RANGE_PATTERN = Pattern.compile("^(\\(|\\[)?\\s*(.+?)\\s*to\\s*(.+?)\\s*(\\)|\\])?\\s*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern LENGTH_PATTERN = Pattern.compile("^(\\d+|x)\\s*(?:to\\s*(\\d+|x))?$", Pattern.CASE_INSENSITIVE);
	/**
	 * A default that is a whole configuration variable reference of the form ${arflow:confVar...}
	 * is exempt from the type and restriction checks below.
	 */
	private static final Pattern CONFVAR_PATTERN = Pattern.compile("^\\$\\{arflow:confVar[^\\}]+\\}$");
	
	// static methods
	
	/**
	 * Validates the provided class's configuration description. If the
	 * provided class does not have a {@link ConfigurationDescription}, this method
	 * reports no error as that class may not require any properties.
	 *
	 * @param implementingClass
	 *            class to be validated
	 * @throws IllegalConfigurationDescriptionException if the provided class has an invalid 
	 * {@link ConfigurationDescription}
	 */
	public static void validateConfigurationDescription(Class<?> implementingClass) throws IllegalConfigurationDescriptionException
	{
		if (implementingClass == null)
		{
			String msg = "The parameter 'implementingClass' must not be null!";
			throw new NullArgumentException(msg);
		}
		
		// get all @ConfigurationDescriptions of the whole inheritance hierarchy
		// with the most ancestral @ConfigurationDescription on top of the stack
		
		Stack<Class<?>> describedClasses = new Stack<>();
		// Walks from the class itself up to Object and pushes only annotated classes. The most
		// ancestral one ends on top, so popping handles ancestors first and a redefinition is
		// always reported against the descendant.
		Class<?> cls = implementingClass;
		do
		{
			ConfigurationDescription desc = cls.getAnnotation(ConfigurationDescription.class);
			if (desc != null)
				describedClasses.push(cls);
			cls = cls.getSuperclass();
			
		} while (cls != null);
		
		// just return when no @ConfigurationDescription at all was found
		if (describedClasses.isEmpty())
		{
			String msg = "The component implementation '%s' and its ancestor classes do not have any ConfigurationDescriptions. Skipping configuration validation.";
			msg = String.format(msg, implementingClass.getName());
			logger.log(Level.INFO, msg);
			return;
		}
		
		
		Map<String, Class<?>> propertyNames = new HashMap<>();
		while (!describedClasses.isEmpty())
		{
			Class<?> describedClass = describedClasses.pop();
			ConfigurationDescription desc = describedClass.getAnnotation(ConfigurationDescription.class);
			
			for (Property property: desc.properties())
			{
				// Documentation-only properties are skipped before the name check. They are
				// neither validated nor registered, so they may share a name with a real property.
				if (property.documentationOnly())
					continue;
				
				// trivial
				if (property.name().length() <= 0)
				{
					String msg = "The configuration description of '%s' contains a property with an empty string as name!";
					msg = String.format(msg, describedClass.getName());
					throw new IllegalConfigurationDescriptionException(msg);
				}
				
				// check for duplicate property name within the inheritance hierarchy
				if (propertyNames.containsKey(property.name()))
				{
					// The map remembers which class declared each name. The same class means a
					// duplicate inside one annotation; any other class was processed earlier, is
					// thus an ancestor, and the name counts as a forbidden redefinition.
					if (propertyNames.get(property.name()) == describedClass)
					{
						String msg = "The configuration description of '%s' contains at least two properties with the same name: '%s'!";
						msg = String.format(msg, describedClass.getName(), property.name());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					else
					{
						String msg = "The configuration description of '%s' contains the property name '%s' "
								+ "that was already defined in its ancestor class '%s'! Properties cannot be redefined!";
						msg = String.format(msg, describedClass.getName(), property.name(), propertyNames.get(property.name()).getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
				}
				
				propertyNames.put(property.name(), describedClass);
				
				// check restrictions
				validateRestrictions(property, describedClass);
				
				// check default value where applicable
				if (!property.isRequired())
				{
					String defaultValue = property.defaultValue();
					// skip an empty default value standing for null and configuration variables
					if ((!property.defaultNull() || !defaultValue.isEmpty())
							&& !CONFVAR_PATTERN.matcher(defaultValue).matches())
					{
						// -2 means the value passed, so only -1 and restriction indexes lead to an
						// error below.
						int result = validatePropertyValue(property, defaultValue);
						
						// parsing of the property value failed
						if (result == -1)
						{
							String msg = "The configuration description of '%s' has an illegal default value for its property '%s': '%s' (value of type %s expected)!";
							msg = String.format(msg, describedClass.getName(), property.name(), defaultValue, property.type());
							throw new IllegalConfigurationDescriptionException(msg);
						}
						
						// validating the property value violated an actual restriction
						if (result >= 0)
						{
							// on restrictions
							String msg = "The configuration description of '%s' has an illegal "
									+ " default value for its property '%s': '%s' (didn't match the restriction '%s')!";
							msg = String.format(msg, describedClass.getName(), property.name(), defaultValue, property.restrictions()[result]);
							throw new IllegalConfigurationDescriptionException(msg);
						}
					}
				}
				
			}		
			
			// check instantiatability of the validator
			getValidatorInstance(describedClass, null);
		}
	}
	
	/**
	 * Checks the syntax of each restriction, "<type>[/<options>]: <data>", and the plausibility of
	 * its bounds, throwing IllegalConfigurationDescriptionException on the first problem. Property
	 * values are not checked here.
	 */
	private static void validateRestrictions(Property property, Class<?> describedClass)
	{
		// parse restrictions //
		for (String restriction: property.restrictions())
		{
			// first isolate the restriction type
			int index = restriction.indexOf(':');
			if (index == -1)
			{
				String msg = "The restriction '%s' of the property '%s' in the configuration description of '%s' "
						+ "must be of the form: '<restrictionType>: <restrictionData>' or '<restrictionType>/<restrictionOptions>: <restrictionData>'!";
				msg = String.format(msg, restriction, property.name(), describedClass.getName());
				throw new IllegalConfigurationDescriptionException(msg);
			}
			
			String resTypeToken = restriction.substring(0, index).trim();
			String resOptions = null;
			String resData = restriction.substring(index + 1).trim();
			
			// check for restriction options
			index = resTypeToken.indexOf('/');
			if (index > -1)
			{
				resOptions = (resTypeToken.substring(index + 1)).trim();
				resTypeToken = resTypeToken.substring(0, index).trim();
				// "<type>/ : <data>" therefore behaves as if no options were given.
				if (resOptions.length() <= 0) // filter out restriction options with all-whitespace content (fail-over)
					resOptions = null;
			}
			
			// get restriction type for restriction-specific actions
			RestrictionType resType = RestrictionType.getTypeFor(resTypeToken);
			if (resType == null)
			{
				String msg = "The restriction type '%s' in the restriction '%s' of the property '%s' in the configuration description of '%s' is not supported!";
				msg = String.format(msg, resTypeToken, restriction, property.name(), describedClass.getName());
				throw new IllegalConfigurationDescriptionException(msg);
			}
			
			switch (resType)
			{
				case RANGE:
					// no options admitted
					if (resOptions != null)
					{
						String msg = "The restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "does not support any options!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					// not supported for non-number types
					if (!property.type().isNumberType())
					{
						String msg = "The range restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "can only be used on number types!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					Matcher matcher = RANGE_PATTERN.matcher(resData);
					if (!matcher.matches())
					{
						String msg = "The range restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "must be of the form: 'range: <( or [><number or x>, <number or x><) or ]>'!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					String minValueToken = matcher.group(2);
					String maxValueToken = matcher.group(3);
					
					// make sure that the boundary values can be parsed in some way
					// that suits the type of the property
					if (property.type() == Property.Type.INT || property.type() == Property.Type.LONG)
					{
						try
						{
							// "x" stands for an open bound. A bound outside the long range makes
							// parseLong throw and is reported like any malformed number.
							long minValue = minValueToken.equalsIgnoreCase("x") ? Long.MIN_VALUE : Long.parseLong(minValueToken);
							long maxValue = maxValueToken.equalsIgnoreCase("x") ? Long.MAX_VALUE : Long.parseLong(maxValueToken);
							
							// low cost plausibility check within the same restriction (no comparison with other restrictions)
							if (maxValue < minValue)
							{
								String msg = "The maximum value %d in the range restriction '%s' of the property '%s' in the configuration description of '%s' "
										+ "must be greater than or equal to the minimum value %d!";
								msg = String.format(msg, maxValue, restriction, property.name(), describedClass.getName(), minValue);
								throw new IllegalConfigurationDescriptionException(msg);
							}
						}
						catch (NumberFormatException e)
						{
							String msg = "For the property type %s the boundaries in the range restriction '%s' of the property '%s' in the configuration description of '%s' "
									+ "must either be x or a whole number between %s and %s!";
							msg = String.format(msg, property.type(), restriction, property.name(), describedClass.getName(), Long.MIN_VALUE, Long.MAX_VALUE);
							throw new IllegalConfigurationDescriptionException(msg);
						}
					}
					else
					{ // the floating point types are checked as double
						try
						{
							// -Double.MAX_VALUE is the most negative finite double;
							// Double.MIN_VALUE is the smallest positive one and would shut out
							// negative values.
							double minValue = minValueToken.equalsIgnoreCase("x") ? -Double.MAX_VALUE : Double.parseDouble(minValueToken);
							double maxValue = maxValueToken.equalsIgnoreCase("x") ? Double.MAX_VALUE : Double.parseDouble(maxValueToken);
							
							// low cost plausibility check within the same restriction (no comparison with other restrictions)
							if (maxValue < minValue)
							{
								String msg = "The maximum value %s in the range restriction '%s' of the property '%s' in the configuration description of '%s' "
										+ "must be greater than or equal to the minimum value %s!";
								msg = String.format(msg, maxValue, restriction, property.name(), describedClass.getName(), minValue);
								throw new IllegalConfigurationDescriptionException(msg);
							}
						}
						catch (NumberFormatException e)
						{
							String msg = "For the property type %s the boundaries in the range restriction '%s' of the property '%s' in the configuration description of '%s' "
									+ "must either be x or a floating point number between %s and %s!";
							msg = String.format(msg, property.type(), restriction, property.name(), describedClass.getName(), -Double.MAX_VALUE, Double.MAX_VALUE);
							throw new IllegalConfigurationDescriptionException(msg);
						}
					}
				break;
				
				case ONEOF:
					// only option is case insensitive comparison
					if (resOptions != null)
					{
						if (!resOptions.equalsIgnoreCase("i"))
						{
							String msg = "The options of the restriction '%s' of the property '%s' in the configuration description of '%s' "
									+ "must either be 'i' or empty / omitted!";
							msg = String.format(msg, restriction, property.name(), describedClass.getName());
							throw new IllegalConfigurationDescriptionException(msg);
						}
					}
				break;
				
				case PATTERN:
					// only option is case insensitive comparison
					if (resOptions != null && !resOptions.equalsIgnoreCase("i"))
					{
						String msg = "The options of the restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "must either be 'i' or empty / omitted!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					// validate the pattern string
					try
					{
						Pattern.compile(resData);
					}
					catch (PatternSyntaxException e)
					{
						String msg = "'%s' in the restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "is no valid pattern!";
						msg = String.format(msg, resData, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
				break;
				
				case LENGTH:
					// no options admitted
					if (resOptions != null)
					{
						String msg = "The restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "does not support any options!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					matcher = LENGTH_PATTERN.matcher(resData);
					if (!matcher.matches())
					{
						String msg = "The length restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "must be of the form: 'length: <fixedLength>' or 'length: <minLength or x> to <maxLength or x>'!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName());
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					minValueToken = matcher.group(1);
					// A single number is a fixed length: "5" sets both limits to 5. "x" means 0 as
					// minimum and Integer.MAX_VALUE as maximum.
					maxValueToken = matcher.group(2) != null ? matcher.group(2) : minValueToken;
					
					int minLength, maxLength;
					try
					{
						minLength = minValueToken.equalsIgnoreCase("x") ? 0 : Integer.parseInt(minValueToken);
						maxLength = maxValueToken.equalsIgnoreCase("x") ? Integer.MAX_VALUE : Integer.parseInt(maxValueToken);
					}
					catch (NumberFormatException e)
					{
						String msg = "The limits in the length restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "must either be x or a whole number between %s and %s!";
						msg = String.format(msg, restriction, property.name(), describedClass.getName(), Integer.MIN_VALUE, Integer.MAX_VALUE);
						throw new IllegalConfigurationDescriptionException(msg);
					}
					
					// low cost plausibility check within the same restriction (no comparison with other restrictions)
					if (maxLength < minLength)
					{
						String msg = "The maximum length %d in the length restriction '%s' of the property '%s' in the configuration description of '%s' "
								+ "must be greater than or equal to the minimum length %d!";
						msg = String.format(msg, maxLength, restriction, property.name(), describedClass.getName(), minLength);
						throw new IllegalConfigurationDescriptionException(msg);
					}
				break;
				
				default:
					// Only reached if RestrictionType has a constant without a case here.
					throw new IllegalStateException("Support for " + resTypeToken + " not yet implemented.");
			}
		}
	}
	
	/**
	 * Validates the provided value of the given property in the context of its defined type and restrictions.
	 * @param property ConfigurationDescription property to validate the given value against
	 * @param propertyValue property value to validate
	 * @return -1 when the property value could not be parsed to the required type,
	 * -2 when the property value fulfills all requirements,
	 * and otherwise the index of the first restriction within the property
	 * restriction array that the property value violates.
	 */
	private static int validatePropertyValue(Property property, String propertyValue)
	{
		// parse the property value to its required format
		// if that fails we have some error to report and abort immediately
		Object parsedValue;
		// Each parse helper returns null when the text does not fit the type; STRING always
		// parses.
		switch (property.type())
		{
			case BOOLEAN:
				parsedValue = parseBooleanPropertyValue(propertyValue);
			break;
			case INT:
				parsedValue = parseIntPropertyValue(propertyValue);
			break;
			case LONG:
				parsedValue = parseLongPropertyValue(propertyValue);
			break;
			case FLOAT:
				parsedValue = parseFloatPropertyValue(propertyValue);
			break;
			case DOUBLE:
				parsedValue = parseDoublePropertyValue(propertyValue);
			break;
			case STRING:
				parsedValue = propertyValue;
			break;
			case URI:
				parsedValue = parseURIPropertyValue(propertyValue);
			break;
			default:
				throw new IllegalStateException("Unsupported property type encountered: " + property.type());
		}
		
		if (parsedValue == null)
		{
			return -1;
		}
		
		for (int i = 0; i < property.restrictions().length; i++)
		{
			String restriction = property.restrictions()[i];
			
			// isolate the restriction type and options; assume the format has already been validated
			int index = restriction.indexOf(':');
			String resTypeToken = restriction.substring(0, index).trim();
			String resOptions = null;
			String resData = restriction.substring(index + 1).trim();
			
			// check for restriction options
			index = resTypeToken.indexOf('/');
			if (index > -1)
			{
				resOptions = (resTypeToken.substring(index + 1)).trim();
				resTypeToken = resTypeToken.substring(0, index).trim();
				if (resOptions.length() <= 0) // filter out restriction options with all-whitespace content (fail-over)
					resOptions = null;
			}
			
			// get restriction type for restriction-specific actions
			RestrictionType resType = RestrictionType.getTypeFor(resTypeToken);
			
			switch (resType)
			{
				case RANGE:
					Matcher matcher = RANGE_PATTERN.matcher(resData);
					// well formatted ranges were already validated prior to this method call
					matcher.find();
					
					String minValueToken = matcher.group(2);
					String maxValueToken = matcher.group(3);
					// A missing bracket counts as inclusive, so "1 to 5" equals "[1 to 5]". "(0 to
					// 10]" rejects 0 and accepts 10.
					boolean minInclusive = matcher.group(1) == null || matcher.group(1).equals("[");
					boolean maxInclusive = matcher.group(4) == null || matcher.group(4).equals("]");
					
					// check the parsed property value with the numeric limits
					// according to the property type
					if (property.type() == Property.Type.INT || property.type() == Property.Type.LONG)
					{
						// INT values are widened to long and compared with bounds parsed as long,
						// so one branch serves both types.
						long value = ((Number) parsedValue).longValue();
						if (!minValueToken.equalsIgnoreCase("x"))
						{
							long minValue = Long.parseLong(minValueToken);
							if (minInclusive && value < minValue || !minInclusive && value <= minValue)
								return i;
						}
						if (!maxValueToken.equalsIgnoreCase("x"))
						{
							long maxValue = Long.parseLong(maxValueToken);
							if ((maxInclusive && value > maxValue) || (!maxInclusive && value >= maxValue))
								return i;
						}
						
					}
					else
					{ // the floating point types are checked as double
						// FLOAT values are widened exactly to double and compared with bounds
						// parsed as double.
						double value = ((Number) parsedValue).doubleValue();
						if (!minValueToken.equalsIgnoreCase("x"))
						{
							double minValue = Double.parseDouble(minValueToken);
							if (minInclusive && value < minValue || !minInclusive && value <= minValue)
								return i;
						}
						if (!maxValueToken.equalsIgnoreCase("x"))
						{
							double maxValue = Double.parseDouble(maxValueToken);
							if (maxInclusive && value > maxValue || !maxInclusive && value >= maxValue)
								return i;
						}
					}
					break;
				case ONEOF:
					// check whether there is any string from the list that
					// equals the property value
					boolean ignoreCase = (resOptions != null);
					String[] items = resData.split("\\s*,\\s*");
					boolean found = false;
					for (String item: items)
					{
						if (ignoreCase)
						{
							if (propertyValue.equalsIgnoreCase(item))
							{
								found = true;
								break;
							}
						}
						else if (propertyValue.equals(item))
						{
							found = true;
							break;
						}
					}
					if (!found)
						return i;
					
				break;
				case PATTERN:
					// The whole value must match, not just a part of it. The pattern is compiled
					// anew on each call.
					ignoreCase = (resOptions != null);
					int patternFlags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
					
					Pattern pattern = Pattern.compile(resData, patternFlags);
					matcher = pattern.matcher(propertyValue);
					if (!matcher.matches())
						return i;
					
					break;
				case LENGTH:
					matcher = LENGTH_PATTERN.matcher(resData);
					// supported format already validated
					matcher.find();
					
					minValueToken = matcher.group(1);
					maxValueToken = matcher.group(2) != null ? matcher.group(2) : minValueToken;
					
					int minLength = minValueToken.equalsIgnoreCase("x") ? 0 : Integer.parseInt(minValueToken);
					int maxLength = maxValueToken.equalsIgnoreCase("x") ? Integer.MAX_VALUE : Integer.parseInt(maxValueToken);
					
					// Both limits are inclusive and count the UTF-16 chars of the raw string.
					if (propertyValue.length() < minLength || propertyValue.length() > maxLength)
						return i;
					
				break;
				default:
					throw new IllegalStateException("Support for " + resTypeToken + " not yet implemented.");
			}
		}
		
		// Restrictions are checked in declaration order and the first violation wins, so reaching
		// here means all passed.
		return -2;
	}
	
	/**
	 * Validates the provided configuration against the configuration descriptions of the provided
	 * class and its ancestor classes. Missing values of properties that are not required are filled
	 * up with their default values.
	 *
	 * @param instConf
	 *            configuration to be validated
	 * @param implementingClass
	 *            the component's implementing class to load the configuration description from
	 * @param instanceName
	 *            an instance name that will be used in error messages to identify the component instance
	 *            this configuration belongs to
	 * @return the configuration that was validated and filled up with default values where necessary
	 * @throws ConfigurationException in case the configuration has an invalid/illegal value for one of the properties
	 */
	public static Configuration validateConfiguration(Configuration instConf, Class<?> implementingClass, String instanceName)
	throws ConfigurationException
	{
		return validateConfiguration(instConf, implementingClass, false, instanceName);
	}
	
	/**
	 * Validates the provided configuration against the configuration descriptions of the provided
	 * class and its ancestor classes (and interfaces if requested). Missing values of properties that
	 * are not required are filled up with their default values.
	 *
	 * @param instConf
	 *            configuration to be validated
	 * @param implementingClass
	 *            the component's implementing class to load the configuration description from
	 * @param includeIfaces
	 * 			  determines whether interfaces will be included in the class hierarchy traversal
	 * @param instanceName
	 *            an instance name that will be used in error messages to identify the component instance
	 *            this configuration belongs to
	 * @return the configuration that was validated and filled up with default values where necessary
	 * @throws ConfigurationException in case the configuration has an invalid/illegal value for one of the properties
	 */
	public static Configuration validateConfiguration(Configuration instConf, Class<?> implementingClass,
			boolean includeIfaces, String instanceName) throws ConfigurationException
	{
		// trivial arguments
		if (instConf == null)
			throw new NullArgumentException("The parameter 'instanceConfiguration' must not be null!");
		if (implementingClass == null)
			throw new NullArgumentException("The parameter 'implementingClass' must not be null!");
		
		// Each class of the hierarchy is handled on its own: first its properties, then its
		// validator. Classes without the annotation are skipped entirely.
		for (Class<?> cls: getParentClasses(implementingClass, includeIfaces))
		{
			ConfigurationDescription desc = cls.getAnnotation(ConfigurationDescription.class);
			if (desc == null)
				continue;
			for (Property property: desc.properties())
			{
				if (property.documentationOnly())
					continue;
				
				// try to extract the property value
				// just take any value that we can identify as a property value
				Object propertyObject = instConf.get(Object.class, property.name(), null);
				String propertyValue;
				if (propertyObject instanceof String)
					propertyValue = instConf.getString(property.name());
				else
					propertyValue = (propertyObject != null) 
						? propertyObject.toString()
						: null;
				
				// Only a missing key counts as absent; an empty string is present and is validated
				// below.
				if (propertyValue == null) // no property value to be considered of any type
				{
					if (property.isRequired())
					{
						String msg = "The configuration of the component instance '%s' (with the implementing class '%s') is missing a value for its property '%s'!";
						msg = String.format(msg, instanceName, implementingClass.getName(), property.name());
						throw new PropertyNotSetException(msg);
					}
					else
					{
						// fill up configuration with default values
						
						// an empty default value stands for null where applicable
						String defaultValue = property.defaultValue();
						// Defaults are written without being checked against type and restrictions
						// here.
						if (defaultValue.length() == 0 && property.defaultNull())
							defaultValue = null;
						
						// walk up the subset configurations to the parent configuration
						// and build the full key along the way
						Configuration writtenConf = instConf;
						// Builds the full key through nested subsets. For subset "b" of subset "a"
						// and property "x", "." becomes ".b." and then ".a.b."; the leading dot is
						// dropped and the name appended, giving "a.b.x". Without subsets "."
						// becomes "" and the key is just "x". The dot is taken as the subset
						// delimiter.
						StringBuilder confKey = new StringBuilder(".");
						
						while (writtenConf instanceof SubsetConfiguration)
						{
							confKey.insert(0, ((SubsetConfiguration) writtenConf).getPrefix());
							confKey.insert(0, '.');
							writtenConf = ((SubsetConfiguration) writtenConf).getParent();
						}
						confKey.deleteCharAt(0);
						
						// A composite would store the default in its in-memory child, so the first
						// other child is used instead. If every child checked is the in-memory
						// one, the last child is written; with no children the composite itself is
						// written.
						if (writtenConf instanceof CompositeConfiguration)
						{
							CompositeConfiguration comp = (CompositeConfiguration) writtenConf;
							// search for the first child configuration that is not the in-memory configuration
							for (int i = 0; i < comp.getNumberOfConfigurations(); i++)
							{
								writtenConf = comp.getConfiguration(i);
								if (writtenConf != comp.getInMemoryConfiguration())
									break;
							}
						}
						
						confKey.append(property.name());
						
						writtenConf.setProperty(confKey.toString(), defaultValue);
					}
				}
				else
				{
					// a required string property must not be the empty string
					if (property.type() == Property.Type.STRING && property.isRequired() && propertyValue.length() <= 0)
					{
						String msg = "The configuration of the component instance '%s' (with the implementing class '%s') "
								+ "has an illegal value for its property '%s': '%s' (required property value of type %s "
								+ "must not be the empty string)!";
						msg = String.format(msg, instanceName, implementingClass.getName(), 
								property.name(), propertyValue, property.type());
						throw new ConfigurationException(msg);
					}
					
					// try to find the source of the property (the configuration file)
					// to give a better error message if the value cannot be parsed to specific
					// requirements or one of the defined restrictions raise a violation
					Configuration currentConf = instConf;
					// Finds the child that supplied the key, only to name its file in the error
					// message. CompositeConfiguration.getSource throws IllegalArgumentException
					// when several children contain the key; the fallback then takes the first of
					// them. Subset layers are passed through to their parent.
					while (currentConf instanceof CompositeConfiguration || currentConf instanceof SubsetConfiguration)
					{
						if (currentConf instanceof CompositeConfiguration)
						{
							try
							{
								currentConf = ((CompositeConfiguration) currentConf).getSource(property.name());
							}
							catch (IllegalArgumentException e)
							{
								// fall back to the first child configuration containing the key
								CompositeConfiguration comp = (CompositeConfiguration) currentConf;
								for (int i = 0; i < comp.getNumberOfConfigurations(); i++)
									if (comp.getConfiguration(i).containsKey(property.name()))
									{
										currentConf = comp.getConfiguration(i);
										break;
									}
							}
						}
						else
						{
							currentConf = ((SubsetConfiguration) currentConf).getParent();
						}
					}
					
					StringBuilder msg = new StringBuilder();
					// Only a PropertiesFileConfiguration source adds its file URL to the message.
					if (currentConf instanceof PropertiesFileConfiguration)
					{
						URL fileUrl = ((PropertiesFileConfiguration) currentConf).getFileUrl();
						msg.append(String.format("The configuration (configuration file: '%s') ", String.valueOf(fileUrl).replace("%", "%%")));
					}
					else
						msg.append("The configuration ");
					// The remaining placeholders are filled once the kind of failure is known.
					msg.append("of the component instance '%s' (with the implementing class '%s') has an illegal value ");
					msg.append("for its property '%s': '%s' ");
					
					// parse the property value to the required type and to all restrictions
					int result = validatePropertyValue(property, propertyValue);
					if (result == -1)
					{
						msg.append("(value of type %s expected)!");
						String m = String.format(msg.toString(), instanceName, implementingClass.getName(), property.name(), propertyValue, property.type());
						throw new ConfigurationException(m);
					}
					if (result >= 0)
					{
						// on restrictions
						msg.append("(didn't match the restriction '%s')!");
						String m = String.format(msg.toString(), instanceName, implementingClass.getName(), property.name(),
								propertyValue, property.restrictions()[result]);
						throw new ConfigurationException(m);
					}
				}
			}
			
			// The validator of this class runs after all its properties are checked and their
			// defaults written, so it sees the filled-up configuration.
			ConfigurationValidator validator = getValidatorInstance(cls, instanceName);
			try
			{
				// A ConfigurationException propagates unchanged; any other exception is wrapped
				// together with the instance name.
				validator.validate(instConf);
			}
			catch (ConfigurationException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				String msg = "An exception occured while validating the configuration of the component instance '%s' "
						+ "(with the implementing class '%s'). This may indicate an error in the configuration.";
				msg = String.format(msg, instanceName, implementingClass.getName());
				throw new ConfigurationException(msg, ex);
			}
		}
		
		return instConf;
	}
	
	/**
	 * Creates a new validator on each call through its no-argument constructor. Any failure,
	 * including a RuntimeException from the constructor or from init, becomes
	 * IllegalConfigurationDescriptionException. Callers pass only annotated classes.
	 */
	private static ConfigurationValidator getValidatorInstance(Class<?> implementingClass, String instanceName)
	throws IllegalConfigurationDescriptionException
	{
		ConfigurationDescription desc = implementingClass.getAnnotation(ConfigurationDescription.class);
		try
		{
			ConfigurationValidator validator = desc.validator().getDeclaredConstructor().newInstance();
			validator.init(instanceName, implementingClass);
			return validator;
		}
		catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException | RuntimeException ex)
		{
			String msg = "The validator defined in the configuration description of '%s' is not instantiatable!";
			msg = String.format(msg, implementingClass.getName());
			throw new IllegalConfigurationDescriptionException(msg, ex);
		}
	}
	
	static Boolean parseBooleanPropertyValue(String propertyValue)
	{
		return ConfigurationTools.parseBoolean(propertyValue);
	}
	
	static Integer parseIntPropertyValue(String propertyValue)
	{
		Long retL = ConfigurationTools.parseInteger(propertyValue);
		Integer ret = null;
		if (retL != null)
		{
			// The same round trip for int: 3000000000 casts to -1294967296, which differs from the
			// long, so any value outside the int range yields null.
			ret = (int) (long) retL;
			if ((long) ret != retL)
				ret = null;
		}
		return ret;
	}
	
	static Long parseLongPropertyValue(String propertyValue)
	{
		return ConfigurationTools.parseInteger(propertyValue);
	}
	
	static Float parseFloatPropertyValue(String propertyValue)
	{
		Double retD = ConfigurationTools.parseFloat(propertyValue);
		Float ret = null;
		if (retD != null)
		{
			// The narrowed value is kept unless it leaves the float range: 0.1 becomes the
			// nearest float, but 1e300 becomes infinity and the result is null.
			ret = (float) (double) retD;
			if (ret.isInfinite() && !retD.isInfinite())
				ret = null;
		}
		return ret;
	}
	
	static Double parseDoublePropertyValue(String propertyValue)
	{
		return ConfigurationTools.parseFloat(propertyValue);
	}
	
	static URI parseURIPropertyValue(String propertyValue)
	{
		return ConfigurationTools.parseURI(propertyValue);
	}
	
	// helper methods
	
	static List<Class<?>> getParentClasses(Class<?> cls, boolean includeIfaces)
	{
		// Collects the visited classes into a list created on the first visit; interfaces are
		// dropped unless includeIfaces is set. The order is that of
		// ReflectionTools.visitClassHierarchy.
		ReflectionTools.ClassVisitor<List<Class<?>>> visitor = ReflectionTools.ClassVisitor.visitAllWith((c, r) ->
		{
			if (r == null)
				r = new ArrayList<>();
			if (includeIfaces || !c.isInterface())
				r.add(c);
			return r;
		});
		
		return ReflectionTools.visitClassHierarchy(cls, visitor, includeIfaces);
	}
	
	// constructors
	
	/**
	 * Constructs a new ConfigurationDescriptionTools.
	 */
	private ConfigurationDescriptionTools()
	{
	}
}
