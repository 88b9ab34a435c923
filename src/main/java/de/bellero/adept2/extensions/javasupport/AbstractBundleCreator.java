/*
 * Turns the public methods of Java classes into activity template definitions and collects them.
 * addClass filters and orders a class's methods and calls the subclass's createATDFromMethod for
 * each one. Non-null results go into an identity set that is shared by all addClass calls and
 * exposed read-only through getActivityTemplateDefinitions. The remaining methods help subclasses
 * with random ATD IDs, recursive file listing and the mapping of Java types to process data types.
 */
package de.bellero.adept2.extensions.javasupport;

import de.bellero.adept2.extensions.javasupport.annotations.WorkflowOperation;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.LoggerTools;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Base of the importers that turn the methods of Java classes into activity template definitions
 * (ATDs) below one operation of the activity repository. Subclasses create the ATD of a single
 * method; this class walks the classes, collects the ATDs and offers the helpers they share.
 */
public abstract class AbstractBundleCreator
{
	protected final Logger logger = LoggerTools.getLogger(this);

	/** The factory used to create the parts of the ATDs. */
	protected final ActivityModelFactory amf;

	/** Whether only methods annotated with {@link WorkflowOperation} are imported. */
	protected final boolean annotatedMethodsOnly;

	/** The parent operation of all created ATDs. */
	protected final Operation operation;

	/** The configuration set of all created ATDs. */
	protected final ConfigurationSet configurationSet;

	/** By identity: ATDs are equal when their plug-in data and user attributes are, whatever their names. */
	private final Set<ActivityTemplateDefinition> activityTemplateDefinitions = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * @param amf
	 *            the factory used to create the parts of the ATDs
	 * @param annotatedMethodsOnly
	 *            <code>true</code> to import only methods annotated with {@link WorkflowOperation},
	 *            <code>false</code> to import all public methods
	 * @param operation
	 *            the parent operation of all created ATDs
	 * @param configurationSet
	 *            the configuration set of all created ATDs
	 */
	public AbstractBundleCreator(ActivityModelFactory amf, boolean annotatedMethodsOnly, Operation operation,
			ConfigurationSet configurationSet)
	{
		this.amf = amf;
		this.annotatedMethodsOnly = annotatedMethodsOnly;
		this.operation = operation;
		this.configurationSet = configurationSet;
	}

	/**
	 * Creates the ATD that calls the given method.
	 */
	protected abstract ActivityTemplateDefinition createATDFromMethod(Method method);

	/**
	 * Creates and collects the ATDs of all public methods of the given class that are declared by
	 * it (inherited methods are left out), in the order of their names. Without
	 * {@link #annotatedMethodsOnly}, methods of <code>Object</code> are left out too.
	 */
	protected void addClass(Class<?> cls)
	{
		// Methods are ordered by the full generic signature text, which begins with modifiers and
		// return type, so "public int X.b()" sorts before "public java.lang.String X.a()".
		// Overloads differ in their parameter lists and are all kept.
		Set<Method> methods = new TreeSet<>((m1, m2) -> m1.toGenericString().compareTo(m2.toGenericString()));
		for (Method method : cls.getMethods())
		{
			// Synthetic and bridge methods are left out, together with methods declared by Object
			// such as toString.
			if (method.getDeclaringClass() == Object.class || method.isSynthetic() || method.isBridge())
				continue;
			// For a class only its own declarations count. For an interface, methods of
			// super-interfaces are kept as well, since getMethods returns them too.
			if (!cls.isInterface() && method.getDeclaringClass() != cls)
				continue;
			if (annotatedMethodsOnly && !method.isAnnotationPresent(WorkflowOperation.class))
				continue;
			if (!Modifier.isPublic(method.getModifiers()))
				continue;
			methods.add(method);
		}
		for (Method method : methods)
		{
			// A subclass may return null to skip a method.
			ActivityTemplateDefinition atd = createATDFromMethod(method);
			if (atd != null)
				activityTemplateDefinitions.add(atd);
		}
	}

	/**
	 * @return the ATDs created so far
	 */
	public Set<ActivityTemplateDefinition> getActivityTemplateDefinitions()
	{
		// Read-only view of the live set, so ATDs added by later addClass calls show up in it.
		return Collections.unmodifiableSet(activityTemplateDefinitions);
	}

	/**
	 * @return a new, random ID for an ATD
	 */
	protected UUID getNextActivityTemplateDefinitionID()
	{
		return UUID.randomUUID();
	}

	/**
	 * @return all files (no directories) in the given directory and its sub-directories
	 */
	protected Set<File> getAllFilesInDir(File dir)
	{
		Set<File> files = new LinkedHashSet<>();
		// listFiles returns null for a non-directory or on an I/O error, which yields an empty
		// set.
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// Depth first: a sub-directory's files are inserted at the point where the
				// directory was listed, in listFiles order.
				if (child.isDirectory())
					files.addAll(getAllFilesInDir(child));
				else
					files.add(child);
			}
		}
		return files;
	}

	/**
	 * Maps a Java type to the process data type that holds its values: whole numbers and
	 * characters to INTEGER, floating point numbers to FLOAT, dates to DATE, <code>URI</code> to
	 * URI, strings to STRING, booleans to BOOLEAN and every other type to USERDEFINED.
	 */
	protected AdeptDataType getAdeptDataTypeForNativeJavaType(Class<?> type)
	{
		if (type == long.class || type == Long.class || type == int.class || type == Integer.class || type == short.class
				|| type == Short.class || type == byte.class || type == Byte.class || type == char.class
				|| type == Character.class)
			return AdeptDataType.INTEGER;
		if (type == double.class || type == Double.class || type == float.class || type == Float.class)
			return AdeptDataType.FLOAT;
		if (type == boolean.class || type == Boolean.class)
			return AdeptDataType.BOOLEAN;
		if (type == String.class)
			return AdeptDataType.STRING;
		// Subclasses count as well, so java.sql.Timestamp or GregorianCalendar map to DATE,
		// whereas BigDecimal or int[] fall through to USERDEFINED.
		if (Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type))
			return AdeptDataType.DATE;
		if (type == URI.class)
			return AdeptDataType.URI;
		return AdeptDataType.USERDEFINED;
	}
}
