package de.bellero.adept2.extensions.wssupport;

import com.sun.tools.ws.wscompile.WsimportTool;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.extensions.javasupport.AbstractBundleCreator;
import de.bellero.adept2.extensions.wssupport.environments.GenericJaxWsExecutionEnvironment;
import de.bellero.adept2.extensions.wssupport.tools.DataTypeConverter;
import de.bellero.adept2.extensions.wssupport.ui.Activator;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import javax.jws.WebService;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceClient;

import org.xml.sax.InputSource;

import java.util.spi.ToolProvider;

/**
 * This class creates the ActivityTemplateDefinitions necessary for calling a given web service.
 */
public class WSDLBundleCreator extends AbstractBundleCreator {

	/** Description of some basic parameters. */
	public static final String PARAMETER_DESCRIPTION = "parameter: '%s' (%s) for class: '%s'.";

	/** The developer description of some basic parameters. */
	public static final String PARAMETER_DEVELOPER_DESCRIPTION = "parameter%d: '%s'\nraw type: %s\nparent-class: %s";

	/** The description for parameterised types. */
	public static final String PARAMETER_DEVELOPER_DESCRIPTION_PARAMETERISED =
			"parameter%d: '%s'\nparameterised type: %s\nraw type: %s\nparent-class: %s";

	/** The ActivityRepository into which the generated AAs should be stored. */
	protected final ActivityRepository actRep;

	/** The RepositoryBrowser. */
	private final RepositoryBrowser browser;

	/** The location of the WSDL file. */
	protected final String wsdlFileOrUrl;

	/** The directory where the sources should be stored. */
	protected final File tempDirSources;

	/** The directory where the compiled classes should be stored. */
	protected final File tempDirClasses;

	/** Whether the WSDL operations should be unwrapped. */
	protected final boolean unwrapParameters;

	/** Whether this uses an SSL URL. */
	protected final boolean sslUrl;

	/** The service whose ports will be the basis for the ATDs. */
	protected final ServiceDefinition service;

	/** The classes for all types. */
	protected final Set<Class<?>> allGeneratedClasses;

	/** The activity configuration for the port currently processed. */
	protected Map<String, String> currentActivityConfiguration;

	/** The current Operation used for the ATDs. */
	protected Operation currentOperation;

	/**
	 * Creates a new <code>WSDLBundleCreator</code>.
	 * 
	 * @param amf
	 *            The {@link ActivityModelFactory} that is used to create parts of the AAs.
	 * @param actRep
	 *            The {@link ActivityRepository} to store the AAs.
	 * @param browser
	 *            The {@link RepositoryBrowser}.
	 * @param wsOperation
	 *            The parent {@link Operation}. All generated {@link ActivityTemplateDefinition}s will have that as their
	 *            parent.
	 * @param configurationSet
	 *            The {@link ConfigurationSet} to use.
	 * @param wsdlFileOrUrl
	 *            The filename or the URL of the wsdl file.
	 * @param unwrapParameters
	 *            Whether to unwrap the parameters.
	 * @throws WSDLException
	 *             If there is a problem with the WSDL file.
	 * @throws XMLFormatException
	 *             If there is a problem with the XML in the WSDL file.
	 * @throws IOException
	 *             If the WSDL file cannot be accessed.
	 * @throws GeneralSecurityException
	 *             Not thrown by this implementation.
	 */
	public WSDLBundleCreator(final ActivityModelFactory amf, final ActivityRepository actRep, final RepositoryBrowser browser,
			final Operation wsOperation, final ConfigurationSet configurationSet, final String wsdlFileOrUrl,
			final boolean unwrapParameters) throws WSDLException, XMLFormatException, IOException, GeneralSecurityException {
		super(amf, false, wsOperation, configurationSet);

		this.actRep = actRep;
		this.browser = browser;
		this.wsdlFileOrUrl = wsdlFileOrUrl;
		this.unwrapParameters = unwrapParameters;

		this.sslUrl = Constants.isSslUrl(wsdlFileOrUrl);

		// Sort out the files before time to make things simpler.
		final File baseDir = new File(System.getProperty("java.io.tmpdir"));
		final String baseName = new StringBuilder("WSDLBundleCreator-").append(System.currentTimeMillis()).toString();
		final File tempDir = new File(baseDir, baseName);
		tempDir.deleteOnExit();
		tempDir.mkdirs();

		tempDirSources = new File(tempDir, "sources");
		tempDirSources.mkdirs();

		tempDirClasses = new File(tempDir, "classes");
		tempDirClasses.mkdirs();

		this.service = this.readWsdlFile(wsdlFileOrUrl);
		this.allGeneratedClasses = new HashSet<>();
	}

	/**
	 * Creates the descriptions for all {@link de.bellero.adept2.model.activitymodel.ActivityImplementation
	 * ActivityImplementations} from the given parameters.
	 * 
	 * @param session
	 *            The {@link SessionToken} to use.
	 * @param jarDirName
	 *            The name of the directory where the jar file should be stored.
	 * @param keepSources
	 *            Whether the sources should be included.
	 * @return A {@link Set} of {@link ActivityTemplateDefinition ATDs}.
	 * @throws IOException
	 *             If any I/O error occurs while accessing the WSDl file.
	 * @throws ClassNotFoundException
	 *             If there is any problem with the classes.
	 * @throws GeneralSecurityException
	 *             Not thrown by this implementation.
	 */
	public Set<ActivityTemplateDefinition> createActivityTemplateDefinitions(final SessionToken session,
			final String jarDirName, final boolean keepSources) throws IOException, ClassNotFoundException,
					GeneralSecurityException {
		this.importWsdl(this.wsdlFileOrUrl, keepSources, this.tempDirSources, this.tempDirClasses);

		// Needed to relativize absolute path names.
		final URI tempDirClassesUri = this.tempDirClasses.getCanonicalFile().toURI();

		final Set<File> allFilesInDir = this.getAllFilesInDir(this.tempDirClasses);
		String serviceFqn = null;
		final Collection<String> generatedClasses = new HashSet<>();

		// First iteration to find the file belonging to the class that contains the service (not TheService):
		for (final File file : allFilesInDir) {
			// Abuse URIs to get system independent relativized paths as the Strings begin to look weird on Windows for
			// class files.
			final URI fileUri = tempDirClassesUri.relativize(file.getCanonicalFile().toURI());
			String fqn = fileUri.getPath();
			fqn = fqn.substring(0, fqn.length() - 6); // Remove '.class'
			fqn = fqn.replace('/', '.');

			generatedClasses.add(fqn);

			if (fqn.endsWith(this.service.getName())) {
				serviceFqn = fqn;
			}
		}

		if (serviceFqn == null) {
			final String msg = "Did not find the file for the service '%s'. Cannot continue without it.";
			throw new ClassNotFoundException(String.format(msg, this.service.getName()));
		}

		final String jarFileName = new StringBuilder(serviceFqn).append(".jar").toString();
		final String jarFilePath = this.createJarFile(jarFileName, jarDirName, this.tempDirClasses,
				keepSources ? this.tempDirSources : null);

		final URL[] urlsArray = { new File(jarFilePath).getCanonicalFile().toURI().toURL() };
		final ClassLoader cl = AccessController.doPrivileged(new GeneratedStubLoaderAction(urlsArray));

		final int portTypeAmount = this.service.getPortTypes().size();
		final Map<Class<?>, Set<Pair<String, String>>> portTypes = new HashMap<>(portTypeAmount);
		Class<?> serviceClass = null;

		for (final String cls : generatedClasses) {
			final Class<?> current = cl.loadClass(cls);

			if (current.getAnnotation(WebServiceClient.class) != null) {
				serviceClass = current;
			}

			final WebService ws = current.getAnnotation(WebService.class);
			if (ws != null) {
				portTypes.put(current, this.service.getPorts(ws.name()));
			}

			this.allGeneratedClasses.add(current);
		}

		if (serviceClass == null) {
			final String msg = "Did not find the class for the service '%s'. Cannot continue without it.";
			throw new ClassNotFoundException(String.format(msg, this.service.getName()));
		}

		// Now we have a class for our service and a Map with info about the rest.

		for (final Map.Entry<Class<?>, Set<Pair<String, String>>> portType : portTypes.entrySet()) {
			if (portType.getValue() != null) {
				for (final Pair<String, String> port : portType.getValue()) {
					this.currentActivityConfiguration = new HashMap<>();
					this.currentActivityConfiguration.put("ServiceClassName", serviceClass.getCanonicalName());
					this.currentActivityConfiguration.put("PortName", port.getFirst());
					this.currentActivityConfiguration.put("WebServiceURL", port.getSecond());
					this.currentActivityConfiguration.put("Unwrapped", Boolean.toString(this.unwrapParameters));

					final StorageOperation cloneStorageOperation = this.amf.cloneStorageOperation("de.bellero.webservice.JaxWS",
							port.getFirst(), this.operation.getStorageOperation());
					final OperationManager om = this.actRep.getOperationManager();
					final long branch = this.browser.getWorkingBranch();
					final StorageActivityConfiguration dsac = this.amf.createStorageActivityConfiguration(
							this.currentActivityConfiguration, null, null, null);
					cloneStorageOperation.setConfiguration(dsac);
					cloneStorageOperation.setTestConfiguration(dsac);
					om.storeDevelopmentOperation(session, cloneStorageOperation, branch);

					// Re-get the Operation:
					this.currentOperation = om.getDevelopmentOperation(session, "de.bellero.webservice.JaxWS",
							cloneStorageOperation.getName(), branch);

					this.addClass(portType.getKey());
				}
			}
		}

		// Return the ATDs created for all port types:
		return super.getActivityTemplateDefinitions();
	}

	/**
	 * Deletes temporary directories.
	 */
	public void cleanup() {
		// Delete the sources and classes of the generated stubs.
		try {
			FileTools.deleteTree(this.tempDirSources.toPath(), true);
		} catch (final IOException ioe) {
			String msg = "Could not recursively delete the temporary directory containing  the source files"
					+ " of the generated stubs for the web service at '%s'. The directory '%s' will remain"
					+ " and can be deleted manually.";
			msg = String.format(msg, this.wsdlFileOrUrl, this.tempDirSources.getAbsolutePath());
			logger.log(Level.INFO, msg, ioe);
		}
		try {
			FileTools.deleteTree(this.tempDirClasses.toPath(), true);
		} catch (final IOException e) {
			String msg = "Could not recursively delete the temporary directory containing  the classes"
					+ " of the generated stubs for the web service at '%s'. The directory '%s' will remain"
					+ " and can be deleted manually.";
			msg = String.format(msg, this.wsdlFileOrUrl, this.tempDirClasses.getAbsolutePath());
			logger.info(msg);
		}
	};

	/**
	 * Reads the WSDL file and collects the SOAP ports of its single service.
	 * 
	 * @param wsdl
	 *            The filename or the URL of the WSDL file.
	 * @return The definition of the service contained in the WSDL file.
	 * @throws XMLFormatException
	 *             If the WSDL file does not contain exactly one service or a port has more than one extensibility
	 *             element.
	 * @throws WSDLException
	 *             If there is a problem with the WSDL file.
	 * @throws IOException
	 *             If the WSDL file cannot be accessed.
	 * @throws GeneralSecurityException
	 *             Not thrown by this implementation.
	 */
	protected ServiceDefinition readWsdlFile(String wsdl) throws XMLFormatException, WSDLException, IOException,
			GeneralSecurityException {
		final WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		reader.setFeature("javax.wsdl.verbose", false);

		final Definition def;
		if (this.sslUrl) {
			final URL url = new URL(wsdl);
			final URLConnection conn = url.openConnection();

			try (InputStream iStream = conn.getInputStream()) {
				def = reader.readWSDL(wsdl, new InputSource(iStream));
			}
		} else {
			def = reader.readWSDL(wsdl);
		}

		final Set<QName> services = getServices(def);
		if (services.size() != 1) {
			final String msg = "The WSDL file '%s' contains more than one service. Only one"
					+ " service can be processed. Please use a different WSDL file.";
			throw new XMLFormatException(String.format(msg, wsdl));
		}

		final QName serviceQName = services.iterator().next();

		final ServiceDefinition ret = new ServiceDefinition(serviceQName.getLocalPart());

		final Service wsService = (Service) def.getServices().get(serviceQName);
		for (final Object port : wsService.getPorts().values()) {
			final Port p = (Port) port;

			if (p.getExtensibilityElements().size() != 1) {
				final String msg = "The port '%s' of the WSDL file '%s' contains more than extensibility element."
						+ " Only extensibility element per port can be processed. Please use a different WSDL file.";
				throw new XMLFormatException(String.format(msg, p.getName(), wsdl));
			}

			if (p.getExtensibilityElements().get(0) instanceof SOAPAddress) {
				final SOAPAddress address = (SOAPAddress) (p.getExtensibilityElements().get(0));
				final String portTypeName = p.getBinding().getPortType().getQName().getLocalPart();
				ret.addPort(portTypeName, p.getName(), address.getLocationURI());
			}
		}

		return ret;
	}

	/**
	 * Gets the classes for all web services and data types to call the web service. The classes are compiled via
	 * JAXWS/JAXB.
	 * 
	 * @param wsdl
	 *            The WSDL file to load the data from.
	 * @param keepSources
	 *            Whether the sources should be included.
	 * @param sourceDir
	 *            The directory to store the source files in.
	 * @param classesDir
	 *            The directory to store the class files in.
	 * @throws IOException
	 *             If there is a problem while importing the WSDL file.
	 * @throws GeneralSecurityException
	 *             Not thrown by this implementation.
	 */
	protected void importWsdl(final String wsdl, final boolean keepSources, final File sourceDir, final File classesDir)
			throws IOException, GeneralSecurityException {
		final URL jaxbBindingFile = DataTypeConverter.class.getResource("jaxb-binding.xml");
		final URL jaxwsBindingFile = DataTypeConverter.class.getResource("jaxws-binding.xml");

		final List<String> params = new ArrayList<>(20);

		// BEGIN: WSImport specific parameters.
		params.add("-extension"); // Pass the extensions to the tools
		if (keepSources) {
			params.add("-s");
			params.add(sourceDir.getAbsolutePath());
		}
		params.add("-XadditionalHeaders");
		params.add("-target");
		params.add("2.2");
		params.add("-b");
		params.add(jaxbBindingFile.toExternalForm());
		params.add("-b");
		params.add(jaxwsBindingFile.toExternalForm());
		params.add("-B-XautoNameResolution");
		params.add("-d");
		params.add(classesDir.getAbsolutePath());

		// Add the Java resource that is used to support Java data types:
		params.add(Activator.getSpecificDefault().getDataTypeConverterPath());
		// END: WSImport specific.

		// The WSDL file is always required.
		params.add(wsdl);

		RuntimeException e = null;
		final ByteArrayOutputStream stdOutStream = new ByteArrayOutputStream();
		try (PrintStream stdOut = new PrintStream(new BufferedOutputStream(stdOutStream))) {

			try {
				final WsimportTool wsImportTool = new WsimportTool(stdOut);
				wsImportTool.run(params.toArray(new String[params.size()]));
			} catch (final RuntimeException re) {
				e = re;
			}
		}

		// If there is standard out:
		try (InputStream is = new ByteArrayInputStream(stdOutStream.toByteArray());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));) {
			String input = reader.readLine();
			if (input != null) {
				final StringBuilder sb = new StringBuilder("Importing WSDL from '");
				sb.append(wsdl);
				sb.append("' had the following standard output:");
				final int length = sb.length();

				do {
					sb.append('\n');
					sb.append(input);
					input = reader.readLine();
				} while (input != null);

				final String msg = sb.toString();
				logger.info(msg);

				if ((e != null) || msg.contains("ERROR") || msg.contains("error")) {
					sb.delete(0, length);
					sb.insert(0, "'. The standard output of the import was:");
					sb.insert(0, wsdl);
					sb.insert(0, "An error occured when importing WSDL from '");
					e = new InternalServiceException(sb.toString(), e);
				}
			}
		}

		if (e != null) {
			throw e;
		}
	}

	/**
	 * Creates a jar file containing the classes and optionally the sources of the generated stubs.
	 * 
	 * @param fileName
	 *            The name of the jar file.
	 * @param jarDirName
	 *            The directory in which the jar file is created.
	 * @param classesDir
	 *            The directory containing the classes.
	 * @param sourceDir
	 *            The directory containing the sources or <code>null</code> if no sources are to be included.
	 * @return The path of the created jar file.
	 * @throws IOException
	 *             If reading the output of the jar tool fails.
	 */
	protected String createJarFile(final String fileName, final String jarDirName, final File classesDir, final File sourceDir)
			throws IOException {
		final String ret = new StringBuilder(jarDirName).append(File.separator).append(fileName).toString();
		final String[] jarCommand = { "cf", ret, "-C", classesDir.getAbsolutePath(), "." };
		this.jarAndLog(jarCommand, jarCommand[1], jarCommand[3]);

		if (sourceDir != null) {
			jarCommand[0] = "uf";
			jarCommand[3] = sourceDir.getAbsolutePath();
			this.jarAndLog(jarCommand, jarCommand[1], jarCommand[3]);
		}

		return ret;
	}

	/**
	 * Runs the jar tool with the given parameters and logs its output.
	 * 
	 * @param jarParameters
	 *            The parameters for the jar tool.
	 * @param jarFile
	 *            The jar file being created, used for logging.
	 * @param dir
	 *            The directory being added, used for logging.
	 * @return Whether the jar tool produced error output.
	 * @throws IOException
	 *             If reading the output of the jar tool fails.
	 */
	protected boolean jarAndLog(final String[] jarParameters, final String jarFile, final String dir) throws IOException {
		boolean ret = false;

		final ByteArrayOutputStream stdOutStream = new ByteArrayOutputStream();
		final ByteArrayOutputStream errOutStream = new ByteArrayOutputStream();
		try (PrintStream stdOut = new PrintStream(new BufferedOutputStream(stdOutStream));
				PrintStream errOut = new PrintStream(new BufferedOutputStream(errOutStream));) {
			if (ToolProvider.findFirst("jar").get().run(stdOut, errOut, jarParameters) != 0) {
				String msg = "An error occured when creating the jar file '%s' containing the classes"
						+ " from directory '%s' for the web service '%s'.";
				msg = String.format(msg, jarFile, dir, this.service.getName());
				throw new InternalServiceException(msg);
			}
		}
			
		InputStream is = new ByteArrayInputStream(stdOutStream.toByteArray());
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String input = reader.readLine();
		if (input != null) {
			final StringBuilder sb = new StringBuilder("Generating jar file '");
			sb.append(jarFile);
			sb.append("' from classes in directory '");
			sb.append(dir);
			sb.append("' for service '");
			sb.append(this.service.getName());
			sb.append("'had the following standard output:");

			do {
				sb.append('\n');
				sb.append(input);
				input = reader.readLine();
			} while (input != null);

			logger.info(sb.toString());
		}
		
		is = new ByteArrayInputStream(errOutStream.toByteArray());
		reader = new BufferedReader(new InputStreamReader(is));
		input = reader.readLine();
		if (input != null) {
			final StringBuilder sb = new StringBuilder("Generating jar file '");
			sb.append(jarFile);
			sb.append("' from classes in directory '");
			sb.append(dir);
			sb.append("' for service '");
			sb.append(this.service.getName());
			sb.append("'had the following standard output:");

			ret = true;
			
			do {
				sb.append('\n');
				sb.append(input);
				input = reader.readLine();
			} while (input != null);

			logger.warning(sb.toString());
		}
		
		return ret;
	}

	/**
	 * Creates the {@link ActivityTemplateDefinition} that calls the specified web service {@link Method}.
	 * 
	 * @param method
	 *            The Method whose name will be used and that will be the called method of the web service.
	 * @return The {@link ActivityTemplateDefinition} for the Method.
	 */
	protected ActivityTemplateDefinition createATDFromMethod(final Method method) {
		// Use the ID.
		final UUID id = this.getNextActivityTemplateDefinitionID();

		final String name = method.getName();

		final String description = "";

		final String developerDescription = "";
		final ParameterChangePolicy parameterChangePolicy = ParameterChangePolicy.FIXED;
		final Collection<ActivityModelParameter> inputParameters = this.createInputParameters(method);
		final Collection<ActivityModelParameter> outputParameters = this.createOutputParameters(method);
		final String staffAssignmentRule = "Role(name='Automatic Client')";
		final String guiContextID = "NullContext";
		final ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
		final PluginDataContainer pdc = new DefaultPluginDataContainer(null, null, null);
		final Map<String, String> userAttributes = new HashMap<>();

		// Add the name of the Method/Method name; this is required for calling the right method:
		this.currentActivityConfiguration.put("OperationName", name);

		final long revision = 0;
		final State state = State.IN_DEVELOPMENT;
		final ClassLoaderUsage classLoaderUsage = null;
		final boolean supportsViewOnly = false;
		final boolean supportsTestExecution = false;
		final String licenceInformation = "";

		// Set the binding.
		final Set<String> fixedForChildren = new HashSet<>(this.currentActivityConfiguration.keySet());
		final InheritedActivityConfiguration configuration = this.amf.createInheritedActivityConfiguration(null,
						this.currentActivityConfiguration, null, null, fixedForChildren);

		// No parameter templates:
		final Collection<ParameterTemplate> parameterTemplates = new HashSet<>();

		// Create the ActivityTemplateDefinition.
		final ActivityTemplateDefinition atd = this.amf.createActivityTemplateDefinition(this.currentOperation,
				this.configurationSet, id, name, description, developerDescription, revision, state, null, null,
				classLoaderUsage, null, guiContextID, ecp, supportsViewOnly, supportsTestExecution, null,
				licenceInformation, null, configuration, null, parameterChangePolicy, inputParameters,
				outputParameters, parameterTemplates, staffAssignmentRule, pdc, userAttributes);

		return atd;
	}

	/**
	 * Creates the Java signature of the specified method.
	 * 
	 * @param method
	 *            The method to create the ActivityImplementation for.
	 * @return The {@link ActivityModelParameter}s for the signature of the given method.
	 */
	protected Collection<ActivityModelParameter> createInputParameters(final Method method) {
		final Collection<ActivityModelParameter> parameters = new HashSet<>();

		// The annotations of all parameters of the method:
		final Annotation[][] allParameterAnnotations = method.getParameterAnnotations();

		int i = 0;
		for (final Type type : method.getGenericParameterTypes()) {
			final String name = this.getParameterName(method, i);

			Type currType = type;
			Class<?> rawType = null;
			while (rawType == null) {
				if (currType instanceof ParameterizedType) {
					currType = ((ParameterizedType) currType).getRawType();
				} else {
					rawType = (Class<?>) currType;
				}
			}

			// Now we have the raw type. Lets see if there are recursive fields:
			final Set<Class<?>> recursiveClassesForType = new HashSet<>();
			this.getRecursiveFieldClasses(rawType, new HashSet<>(), recursiveClassesForType);

			// If this is not recursive and unwrapping is wanted, unwrap the parameters:
			if (this.unwrapParameters && this.allGeneratedClasses.contains(rawType)
					&& !recursiveClassesForType.contains(rawType)) {
				// Create parameters from the fields of the generated class:
				parameters.addAll(
						this.createParameterFromClassAnnotation(rawType, name, parameters.size(), recursiveClassesForType));
			} else {
				// Otherwise, do not unwrap or use the parameter because it is a native data type:
				parameters.add(this.createParameterFromNativeDataType(type, null, name, allParameterAnnotations[i],
						parameters.size() + 1, true));
			}

			++i;
		}

		return parameters;
	}

	/**
	 * Creates the return type of the specified method.
	 * 
	 * @param method
	 *            The method to create the ActivityImplementation for.
	 * @return The {@link ActivityModelParameter}s for the output parameters of the given method.
	 */
	protected Collection<ActivityModelParameter> createOutputParameters(final Method method) {
		final Class<?> returnType = method.getReturnType();

		if (returnType == Void.class || returnType == void.class) {
			return Collections.emptySet();
		}

		final Collection<ActivityModelParameter> ret = new HashSet<>();

		// Unwrap generated classes if wanted:
		if (this.unwrapParameters && this.allGeneratedClasses.contains(returnType)) {
			// Get the recursive classes:
			final Set<Class<?>> recursiveClassesForType = new HashSet<>();
			this.getRecursiveFieldClasses(returnType, new HashSet<>(), recursiveClassesForType);

			// Create a parameter for the return type:
			ret.addAll(this.createParameterFromClassAnnotation(returnType, "result", 0, recursiveClassesForType));
		} else {
			final Type type = method.getGenericReturnType();
			final Class<?> parent = method.getReturnType();

			// Create a parameter for the return type:
			ret.add(this.createParameterFromNativeDataType(type, parent, "result", null, 1, true));
		}

		return ret;
	}

	/**
	 * Recursively checks the specifies class to find all recursive fields.
	 * 
	 * @param typeClass
	 *            The class which needs to be checked.
	 * @param alreadyCheckedOnPath
	 *            The classes that have already been checked on the search path.
	 * @param recursiveTypes
	 *            Collects the classes found to be recursive.
	 */
	protected void getRecursiveFieldClasses(final Class<?> typeClass,
			final Collection<Class<?>> alreadyCheckedOnPath, final Collection<Class<?>> recursiveTypes) {
		if (alreadyCheckedOnPath.contains(typeClass)) {
			// This field has already been accessed via the current path => it is recursive:
			recursiveTypes.add(typeClass);
		} else if (!this.allGeneratedClasses.contains(typeClass)) {
			// Non-WSDL class that is not already on the path and cannot be
			// recursive.
			return;
		} else {
			// Only process generated classes and save memory by doing that
			// only when necessary.
			final Set<Class<?>> subtree = new HashSet<>(alreadyCheckedOnPath);

			// Add the current class to the set so that fields referring to it
			// are marked as being recursive.
			subtree.add(typeClass);

			// Recursively check all declared fields.
			for (final Field field : typeClass.getDeclaredFields()) {
				final Class<?> current = field.getType();

				// Do not recursively check classes that are already known to be
				// recursive:
				if (!recursiveTypes.contains(current)) {
					this.getRecursiveFieldClasses(current, subtree, recursiveTypes);
				}
			}
		}
	}

	/**
	 * Creates one parameter, unless the first {@link Class} has more than one member visible in
	 * the WSDL, e.g. attribute.
	 * 
	 * @param classType
	 *            The {@link Class} that contains the annotation used to generate the parameter(s).
	 * @param paramNamePrefix
	 *            The prefix to use before the fields. This starts with the name of the parameter
	 *            and appends the field names as it recurses.
	 * @param currParamIndex
	 *            The current index of the parameter.
	 * @param excludedComplexTypes
	 *            The types which contain recursive fields and will therefore not be uncovered.
	 * @return One or more {@link ActivityModelParameter}s.
	 */
	protected Collection<? extends ActivityModelParameter> createParameterFromClassAnnotation(
			final Class<?> classType, final String paramNamePrefix, final int currParamIndex,
			final Set<Class<?>> excludedComplexTypes) {
		final Set<ActivityModelParameter> parameters = new HashSet<>();

		// Get all annotations:
		final Field[] allFields = classType.getDeclaredFields();

		// Create candidates:
		// Each parameter consists of Field, optional and annotation:
		final List<Triple<Field, Boolean, ? extends Annotation>> paramCandidates =
				new ArrayList<>(allFields.length);

		for (final String fieldName : classType.getAnnotation(XmlType.class).propOrder()) {
			if (!fieldName.isEmpty()) {
				try {
					final Field f = classType.getDeclaredField(fieldName);
					final XmlElement xmlElement = f.getAnnotation(XmlElement.class);
					final boolean isOptional = !f.getType().isPrimitive()
							&& ((xmlElement == null) || !xmlElement.required() || xmlElement.nillable());
					final Triple<Field, Boolean, ? extends Annotation> triple =
							new Triple<>(f, isOptional, xmlElement);

					paramCandidates.add(triple);
				} catch (final SecurityException se) {
					String msg = "Not allowed to access field '%s' in class '%s'."
							+ " The XML/WSDL annotations may be erroneous.";
					msg = String.format(msg, fieldName, classType);
					throw new InternalServiceException(msg, se);
				} catch (final NoSuchFieldException nsfe) {
					String msg = "The XML/WSDL annotations refer to the field '%s' in class '%s'."
							+ " However, the field does not exist.";
					msg = String.format(msg, fieldName, classType);
					throw new InternalServiceException(msg, nsfe);
				}
			}
		}

		for (final Field f : allFields) {
			final XmlAttribute xmlAttribute = f.getAnnotation(XmlAttribute.class);

			if (xmlAttribute != null) {
				final boolean isOptional = !xmlAttribute.required();
				final Triple<Field, Boolean, ? extends Annotation> triple =
						new Triple<>(f, isOptional, xmlAttribute);

				paramCandidates.add(triple);
			}
		}

		int i = currParamIndex;
		for (final Triple<Field, Boolean, ? extends Annotation> cand : paramCandidates) {
			final Field f = cand.getFirst();
			final String prefixedFieldName = new StringBuilder(paramNamePrefix).append("_").append(
					f.getName()).toString();
			final Class<?> fieldType = f.getType();
			final Annotation[] paramAnnots = new Annotation[] { cand.getThird() };
			boolean validInnerClass = false;
			if (fieldType.getEnclosingClass() != null) {
				validInnerClass = this.allGeneratedClasses.contains(fieldType.getEnclosingClass());
			}
			if ((!this.allGeneratedClasses.contains(fieldType) && !validInnerClass)
					|| excludedComplexTypes.contains(fieldType) || cand.getSecond()) {
				parameters.add(this.createParameterFromNativeDataType(f.getGenericType(), classType, prefixedFieldName,
						paramAnnots, ++i, false));
			} else {
				// Create a parameter for this complex class:
				final Collection<? extends ActivityModelParameter> complexParameter =
						this.createParameterFromClassAnnotation(fieldType, prefixedFieldName, i,
								excludedComplexTypes);
				parameters.addAll(complexParameter);
				i += complexParameter.size();
			}
		}

		return parameters;
	}

	/**
	 * Creates the {@link ActivityModelParameter} from the specified type.
	 * 
	 * @param type
	 *            The type of the parameter.
	 * @param parentClass
	 *            The parentClass of the type.
	 * @param name
	 *            The name of the parameter.
	 * @param paramAnnots
	 *            The set of annotations of the parameter.
	 * @param currParamPosition
	 *            The position of the parameter.
	 * @param topLevel
	 *            Whether this is a top-level parameter.
	 * @return The {@link ActivityModelParameter} created from the paramters.
	 */
	protected ActivityModelParameter createParameterFromNativeDataType(final Type type, final Class<?> parentClass,
			final String name, final Annotation paramAnnots[], final int currParamPosition, final boolean topLevel) {
		ActivityModelParameter ret = null;

		final String parentClassName =
				parentClass != null ? parentClass.getCanonicalName() : "No parent class present.";

		Type currType = type;
		Class<?> rawType = null;
		String typeName;
		if (currType instanceof Class<?>) {
			typeName = ((Class<?>) currType).getCanonicalName();
		} else {
			typeName = currType.toString();
		}

		while (rawType == null) {
			if (currType instanceof ParameterizedType) {
				currType = ((ParameterizedType) currType).getRawType();
			} else {
				rawType = (Class<?>) currType;
			}
		}

		final String description = String.format(PARAMETER_DESCRIPTION, name, typeName, parentClassName);

		String devDesc;
		if (type != rawType) {
			devDesc = String.format(PARAMETER_DEVELOPER_DESCRIPTION_PARAMETERISED,
					currParamPosition,
					name, typeName, rawType.getCanonicalName(),
					parentClassName);
		} else {
			devDesc = String.format(PARAMETER_DEVELOPER_DESCRIPTION, currParamPosition, name,
					rawType.getCanonicalName(), parentClassName);
		}

		// Get the adept data type from the native Java type:
		final ProcessConstants.AdeptDataType dataType = this.getAdeptDataTypeForNativeJavaType(rawType);

		String udtName = null;
		if (dataType == ProcessConstants.AdeptDataType.USERDEFINED) {
			udtName = rawType.getCanonicalName();
		}

		final UUID identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;

		boolean isOptional = !topLevel && !rawType.isPrimitive();
		if (isOptional && (paramAnnots != null)) {
			// Look up the optional information:
			for (final Annotation annotation : paramAnnots) {
				if (annotation instanceof XmlElement) {
					final XmlElement xmlElement = (XmlElement) annotation;
					devDesc = new StringBuilder(devDesc).append("\nXmlElement 'required' annotation: ").append(
							xmlElement.required()).toString();
					devDesc = new StringBuilder(devDesc).append("\nXmlElement 'nillable' annotation: ").append(
							xmlElement.nillable()).toString();

					isOptional = !xmlElement.required() || xmlElement.nillable();
					break;
				} else if (annotation instanceof XmlAttribute) {
					final XmlAttribute xmlAttribute = (XmlAttribute) annotation;
					devDesc = new StringBuilder(devDesc).append("\nXmlAttribute 'required' annotation: ").append(
							xmlAttribute.required()).toString();

					isOptional = !xmlAttribute.required();
					break;
				}
			}
		}

		// The parameter is not virtual and not a failure:
		final boolean isVirtual = false;
		final boolean isFailure = false;

		// Add the position and the native data type:
		final Map<String, String> activityTypeSpecificData = new HashMap<>();
		activityTypeSpecificData.put("position", Integer.toString(currParamPosition));
		activityTypeSpecificData.put("NativeDataType", rawType.getCanonicalName());

		// Create the binding:
		final InheritedActivityConfiguration configuration = this.amf.createInheritedActivityConfiguration(null,
						activityTypeSpecificData, null, null, null);

		ret = this.amf.createParameter(name, description, devDesc, dataType, udtName, identifierID, isOptional, isVirtual,
				isFailure, null, null,
				configuration, null, null);

		return ret;
	}

	/**
	 * Returns the name of the parameter with the specified position from the passed Method.
	 * 
	 * @param method
	 *            The method whose parameter should be retrieved.
	 * @param index
	 *            The index of the parameter.
	 * @return The name of the parameter.
	 */
	protected String getParameterName(final Method method, final int index) {
		return GenericJaxWsExecutionEnvironment.getParameterName(method, index);
	}

	/**
	 * Gets all services from the given WSDL file.
	 * 
	 * @param def
	 *            The WSDL definition.
	 * @return A {@link Set} of all Service {@link QName}s contained in the WSDL file.
	 */
	protected Set<QName> getServices(final Definition def) {
		final Set<QName> services = new HashSet<>();

		for (final Object serviceName : def.getServices().keySet()) {
			services.add((QName) serviceName);
		}

		return services;
	}
}
