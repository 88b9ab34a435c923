/*
 * Imports a jar file. Every class entry is loaded through a class loader over the jar and its
 * auxiliary jars, and each public method it declares that is annotated with WorkflowOperation
 * becomes an ATD. The ATD's configuration stores the declaring class and the method name, and each
 * parameter's configuration stores its position and native type.
 * GenericJavaMethodExecutionEnvironment reads these same keys when the activity runs. Real
 * parameters get positions 1 to n, the return value gets 0, and virtual parameters from
 * VirtualParameters get -1.
 */
package de.bellero.adept2.extensions.javasupport;

import de.bellero.adept2.extensions.javasupport.annotations.Description;
import de.bellero.adept2.extensions.javasupport.annotations.DeveloperDescription;
import de.bellero.adept2.extensions.javasupport.annotations.GUIContext;
import de.bellero.adept2.extensions.javasupport.annotations.IdentifierID;
import de.bellero.adept2.extensions.javasupport.annotations.Optional;
import de.bellero.adept2.extensions.javasupport.annotations.Parameter;
import de.bellero.adept2.extensions.javasupport.annotations.SupportsViewOnly;
import de.bellero.adept2.extensions.javasupport.annotations.VirtualParameters;
import de.bellero.adept2.extensions.javasupport.annotations.WorkflowOperation;
import de.bellero.adept2.extensions.javasupport.environments.GenericJavaMethodExecutionEnvironment;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Creates the activity template definitions for the methods of the classes in a jar file that are
 * annotated with {@link WorkflowOperation}. Each ATD calls its method through the
 * {@link GenericJavaMethodExecutionEnvironment}: the configuration names the class and the
 * method, the parameters carry their position (0 is the return value, 1 to n the method's
 * parameters) and their native Java type. Auxiliary jars only serve to resolve the classes.
 */
public class JavaBundleCreator extends AbstractBundleCreator
{
	/**
	 * Filled with position, method name and type name, for example "parameter2 of add (int)".
	 */
	protected static final String PARAMETER_DESCRIPTION = "parameter%d of %s (%s)";
	protected static final String RESULT_NAME = "result";

	/**
	 * @param amf
	 *            the factory used to create the parts of the ATDs
	 * @param jarFile
	 *            the jar whose classes are imported
	 * @param auxiliaryJarFiles
	 *            further jars the classes of <code>jarFile</code> need
	 * @param javaOperation
	 *            the parent operation of all created ATDs
	 * @param configurationSet
	 *            the configuration set of all created ATDs
	 * @throws ClassNotFoundException
	 *             if a class of the jar, or a class it needs, cannot be loaded
	 */
	public JavaBundleCreator(ActivityModelFactory amf, JarFile jarFile, Set<JarFile> auxiliaryJarFiles, Operation javaOperation,
			ConfigurationSet configurationSet) throws ClassNotFoundException
	{
		// true: only annotated methods are imported.
		super(amf, true, javaOperation, configurationSet);

		List<URL> urls = new ArrayList<>();
		urls.add(toURL(jarFile));
		for (JarFile aux : auxiliaryJarFiles)
			urls.add(toURL(aux));

		// The jar's own URL comes first, then the auxiliary jars. Class lookups ask the parent
		// loader, this class's own, before either.
		@SuppressWarnings("resource") // the classes stay in use through the created ATDs
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
		Enumeration<JarEntry> entries = jarFile.entries();
		while (entries.hasMoreElements())
		{
			String entryName = entries.nextElement().getName();
			// Only class files are loaded; module and package descriptors are not classes that
			// Class.forName can load.
			if (!entryName.endsWith(".class") || entryName.endsWith("module-info.class") || entryName.endsWith("package-info.class"))
				continue;
			// Strips ".class" (6 characters) and turns the path into a binary name:
			// "org/example/Foo$Bar.class" becomes "org.example.Foo$Bar".
			String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
			try
			{
				// Classes are loaded without initialization, so static initializers of the
				// imported classes do not run during the import.
				addClass(Class.forName(className, false, loader));
			}
			catch (NoClassDefFoundError e)
			{
				// A class whose dependencies are missing aborts the whole import, reported as a
				// checked exception that names that class.
				throw new ClassNotFoundException(className, e);
			}
		}
	}

	private static URL toURL(JarFile jarFile) throws ClassNotFoundException
	{
		try
		{
			// The jar's path as a file URL.
			return new File(jarFile.getName()).toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			throw new ClassNotFoundException(jarFile.getName(), e);
		}
	}

	@Override
	protected ActivityTemplateDefinition createATDFromMethod(Method method)
	{
		Description desc = method.getAnnotation(Description.class);
		DeveloperDescription devDesc = method.getAnnotation(DeveloperDescription.class);
		GUIContext guiContext = method.getAnnotation(GUIContext.class);

		// These two keys are what the execution environment reads back to find the class and the
		// method, for example ClassName "org.example.Calc" and MethodName "add".
		Map<String, String> activityConfiguration = new HashMap<>();
		activityConfiguration.put(GenericJavaMethodExecutionEnvironment.ATC_CLASS_NAME, method.getDeclaringClass().getName());
		activityConfiguration.put(GenericJavaMethodExecutionEnvironment.ATC_METHOD_NAME, method.getName());
		InheritedActivityConfiguration configuration = amf.createInheritedActivityConfiguration(null, activityConfiguration, null,
				null, new HashSet<>(activityConfiguration.keySet()));

		Collection<ActivityModelParameter> inputParameters = new ArrayList<>();
		Collection<ActivityModelParameter> outputParameters = new ArrayList<>();
		java.lang.reflect.Parameter[] methodParameters = method.getParameters();
		for (int i = 0; i < methodParameters.length; i++)
		{
			java.lang.reflect.Parameter p = methodParameters[i];
			// Positions start at 1 because 0 belongs to the return value. Parameter names are
			// "arg0", "arg1" and so on unless the classes were compiled with -parameters.
			inputParameters.add(createParameter(p.getName(), method, p.getType(), i + 1, p.isAnnotationPresent(Optional.class),
					p.getAnnotation(IdentifierID.class)));
		}
		// Both void and Void count as no result, so such a method gets no output parameter.
		// Optional and IdentifierID on the method itself apply to the result.
		if (method.getReturnType() != void.class && method.getReturnType() != Void.class)
		{
			outputParameters.add(createParameter(RESULT_NAME, method, method.getReturnType(), 0,
					method.isAnnotationPresent(Optional.class), method.getAnnotation(IdentifierID.class)));
		}
		VirtualParameters virtualParameters = method.getAnnotation(VirtualParameters.class);
		if (virtualParameters != null)
		{
			// Virtual parameters are appended after the real ones.
			for (Parameter p : virtualParameters.inputParameters())
				inputParameters.add(createVirtualParameter(p));
			for (Parameter p : virtualParameters.outputParameters())
				outputParameters.add(createVirtualParameter(p));
		}

		// Missing annotations fall back to an empty description, the generic signature as
		// developer description, and the GUI context "NullContext". Every ATD gets a fresh random
		// ID.
		return amf.createActivityTemplateDefinition(operation, configurationSet, getNextActivityTemplateDefinitionID(),
				method.getName(), desc != null ? desc.value() : "", devDesc != null ? devDesc.value() : method.toGenericString(), 0,
				State.IN_DEVELOPMENT, null, null, null, null, guiContext != null ? guiContext.value() : "NullContext",
				new ExecutionControlProperties(false, false, false), method.isAnnotationPresent(SupportsViewOnly.class), false, null,
				"", null, configuration, null, ParameterChangePolicy.FIXED, inputParameters, outputParameters,
				new HashSet<ParameterTemplate>(), "Role(name='Automatic Client')", new DefaultPluginDataContainer(),
				new HashMap<String, String>());
	}

	/**
	 * Creates a parameter of the method at the given position (0 for the return value).
	 */
	protected ActivityModelParameter createParameter(String name, Method method, Class<?> type, int position, boolean optional,
			IdentifierID identifierID)
	{
		AdeptDataType dataType = getAdeptDataTypeForNativeJavaType(type);
		// Only user-defined types carry a type name: List gives USERDEFINED with "java.util.List",
		// while int gives INTEGER with no name.
		String udtName = dataType == AdeptDataType.USERDEFINED ? type.getCanonicalName() : null;

		Map<String, String> values = new HashMap<>();
		values.put(GenericJavaMethodExecutionEnvironment.PATC_POSITION, Integer.toString(position));
		values.put(GenericJavaMethodExecutionEnvironment.PATC_NATIVE_DATA_TYPE, type.getCanonicalName());
		InheritedActivityConfiguration configuration = amf.createInheritedActivityConfiguration(null, values, null, null, null);

		String description = String.format(PARAMETER_DESCRIPTION, position, method.getName(), type.getCanonicalName());
		// Optional only counts for reference types, since a primitive argument cannot be left
		// null.
		return amf.createParameter(name, description, method.toGenericString(), dataType, udtName, toIdentifierID(identifierID),
				optional && !type.isPrimitive(), false, false, null, null, configuration, null, null);
	}

	/**
	 * Creates a virtual parameter: the method does not see it, so its position is negative and the
	 * execution environment skips it.
	 */
	protected ActivityModelParameter createVirtualParameter(Parameter p)
	{
		// An empty udtName in the annotation means no type name.
		String udtName = p.udtName().isEmpty() ? null : p.udtName();
		Map<String, String> values = new HashMap<>();
		// Position -1 lies outside 1 to n, so checkOutputParameterTypes never checks virtual
		// output parameters.
		values.put(GenericJavaMethodExecutionEnvironment.PATC_POSITION, "-1");
		InheritedActivityConfiguration configuration = amf.createInheritedActivityConfiguration(null, values, null, null, null);
		return amf.createParameter(p.name(), "", "", p.type(), udtName, new UUID(-1L, p.identifierID()), p.isOptional(), true,
				false, null, null, configuration, null, null);
	}

	private static UUID toIdentifierID(IdentifierID identifierID)
	{
		// Without the annotation the universal identifier is used. Otherwise the value goes into
		// the low 64 bits beneath all-ones high bits, so 5 gives
		// ffffffff-ffff-ffff-0000-000000000005.
		return identifierID == null ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID : new UUID(-1L, identifierID.value());
	}
}
