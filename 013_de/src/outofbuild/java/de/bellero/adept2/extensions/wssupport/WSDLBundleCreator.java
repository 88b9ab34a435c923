package de.bellero.adept2.extensions.wssupport;

import com.sun.tools.javac.Main;

import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.extensions.javasupport.AbstractBundleCreator;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.util.LoggerTools;

import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.body.ClassOrInterfaceDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

/**
 * Builds activity templates from a WSDL file. It reads the file, requires one service with one
 * SOAP port, generates stubs with Axis WSDL2Java, compiles them, packs them into a jar, and loads
 * the port type interface from that jar.
 */
public class WSDLBundleCreator extends AbstractBundleCreator
{
    /**
     * The value for the configuration parameter 'portName'.
     */
    private String portName;
    
    /**
     * The value for the configuration parameter 'webServiceURI'.
     */
    private String uri;
    
    /**
     * The value for the configuration parameter 'portTypeName'.
     */
    private String portTypeName;
    
    /**
     * The {@code CompilationUnit} of the java source file.
     */
    private CompilationUnit compilationUnit;
    
    /**
     * The path to the generated jar file.
     */
    private String generatedWebServiceJarPath;
    
    /**
     * Creates the class loader for the generated jar inside a privileged block.
     */
    private static final class PrivilegedActionImpl implements PrivilegedAction<URLClassLoader>
    {
        private final URL[] urlsArray;
        PrivilegedActionImpl(URL[] aUrlsArray)
        {
            super();
            urlsArray = aUrlsArray;
        }
        
        @Override
        public URLClassLoader run()
        {
            // The parent is the loader of this class, so types that the stubs reference but the
            // jar lacks are resolved there.
            return new URLClassLoader(urlsArray, getClass().getClassLoader());
        }
    }
    
    /**
     * The map of configuration parameters of the web service call.
     */
    private Map<String, String> activityConfiguration;
    
    /**
     * See {@link AbstractBundleCreator} for details on these parameters.
     * @param amf 
     * @param wsdlFileName 
     * @param jarDirName 
     * @param wsOperation 
     * @param configurationSet 
     */
    public WSDLBundleCreator(ActivityModelFactory amf, String wsdlFileName, String jarDirName, Operation wsOperation, ConfigurationSet configurationSet)
    {
        super(amf, false ,wsOperation, configurationSet);
        this.activityConfiguration = new HashMap<String, String>();
        /*
         * Create the java source files and the corresponding class files.
         * To do so call the class that converts wsdl files into java programs.
         * Create the jar file containing the class files.
         */
        
        String directory = getDirectoryForFileName(wsdlFileName);
        
        /*
         *  XXX This is the stub package name.
         *  Initialized during the compilation of the java source files.
         */
        String stubPackageName = null;
        
        // Same relative directory that WSDL2Java writes into through "-o" and that is deleted at
        // the end.
        File dirFile = new File(directory);
        
        String serviceName;
        try
        {
            /*
             * Read the wsdl file and check some things (only one port, one service and soap binding).
             * Set the initial (incomplete) configuration parameters.
             */
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            Definition def = reader.readWSDL(wsdlFileName);
            
            Set<QName> services = getServices(def);
            // An empty service map also fails here, not only one with several services.
            if(services.size() != 1)
                throw new RuntimeException("WSDLBundleCreator: More than one service!");
            
            QName serviceQName = services.iterator().next();
            // XXX Service name. Initialized here.
            serviceName = serviceQName.getLocalPart();
            
            // Sets portName, uri and portTypeName. This must happen before the compile loop, which
            // matches file names against portTypeName.
            initialiseSoapBinding(def, serviceQName);
        }
        catch (WSDLException e)
        {
            throw new RuntimeException("A WSDLException occurred while trying to read the wsdl file!", e);
        }
        
        /*
         * Call the wsdl to java converting class.
         */
        String axisDir = SystemProperties.getLibDir() + File.separator + "axis-1_4" + File.separator; 
        String commonsDir = SystemProperties.getLibDir() + File.separator + "commons" + File.separator;
        // The same class path serves the WSDL2Java run and every javac call.
        final String classpathString = axisDir + "axis.jar" + File.pathSeparator +
            commonsDir + "commons-discovery-0.4.jar" + File.pathSeparator +
            commonsDir + "commons-logging-1.1.1.jar" + File.pathSeparator +
            axisDir + "jaxrpc.jar" + File.pathSeparator +
            axisDir + "log4j-1.2.8.jar" + File.pathSeparator +
            axisDir + "saaj.jar" + File.pathSeparator +
            axisDir + "wsdl4j-1.5.1.jar";
        try
        {
            // WSDL2Java runs in a separate JVM started through the "java" command and writes its
            // sources below the generated directory.
            String[] wsdl2javaCommand = new String[]{
                "java",
                "-classpath",
                classpathString,
                "org.apache.axis.wsdl.WSDL2Java",
                "-o" + directory,
                wsdlFileName
            };
            System.out.println("wsdl2javaClassPath: " + classpathString); 
            
            Process process = Runtime.getRuntime().exec(wsdl2javaCommand);
            
            // Both output streams are drained on their own threads. Without this, the child
            // process could block on a full pipe before waitFor returns.
            StreamReader inputReader = new StreamReader(process.getInputStream(), null, Level.FINEST);
            new Thread(inputReader, "WSDL2Java.INPUT").start();
            
            StreamReader errorReader = new StreamReader(process.getErrorStream(), null, Level.WARNING);
            new Thread(errorReader, "WSDL2Java.ERROR").start();
            
            // A non-zero exit status aborts the whole construction.
            int exitValue = process.waitFor();
            inputReader.setTerminated();
            errorReader.setTerminated();
            if (exitValue != 0)
            {
                throw new RuntimeException("Axis could not extract java files from the wsdl file. See log for the more information.");
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Axis could not extract java files from the wsdl file! An IOException occurred!", e);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException("Axis could not extract java files from the wsdl file! An InterruptedException occurred!", e);
        }
        
        /*
         * Get all java source files.
         */
        Set<File> files = getAllFilesInDir(dirFile);
        
        /*
         * Create the directory for the class files.
         */
        File classDir = new File(directory + "/classes");
        // Created after the file set was collected, so compiled classes never enter the set of
        // sources. mkdir fails if the directory already exists.
        if(!classDir.mkdir())
            throw new RuntimeException("Could not create a temporary directory for the class files.");
        String classDirectory = classDir.getPath();
        
        /*
         * Compile all java source files into class files.
         */
        for(File file : files)
        {
            String fileName = file.getPath();
            /*
             * First, check if this is the file, we are looking for and
             * get some information from it.
             * Then check for the service file and set serviceName.
             */
            if(fileName.endsWith(portTypeName + ".java") || fileName.endsWith(portTypeName + "_PortType.java"))
            {
                // if the portTypeName is really on the port type name, add "_PortType".
                if(fileName.endsWith(portTypeName + "_PortType.java"))
                {
                    // The suffix is appended before parsing and before the length arithmetic
                    // below. The loadClass call after the loop also uses this updated name.
                    portTypeName = portTypeName.concat("_PortType");
                }
                
                try
                {
                    compilationUnit = JavaParser.parse(file);
                }
                catch (ParseException e)
                {
                    throw new RuntimeException("A ParseException occurred while trying to get the parameter naming information from a java source file!", e);
                }
                
                StringBuilder buf = new StringBuilder(fileName);
                // Drops the output directory and its following separator so that only the package
                // path and the file name remain.
                buf.delete(0, directory.length() + 1);
                // Cuts the trailing separator, the port type name and ".java" (1 + name length + 5
                // characters), so portTypeName must already carry any "_PortType" suffix here. For
                // example, "<directory>/com/example/Weather_PortType.java" with portTypeName
                // "Weather_PortType" becomes "com/example" and then "com.example".
                buf.delete(buf.length() - 6 - portTypeName.length(), buf.length());
                for(int i = buf.lastIndexOf(File.separator); i != -1; i = buf.lastIndexOf(File.separator))
                {
                    buf.replace(i, i+1, ".");
                }
                // XXX Stub package name. Initialized here.
                stubPackageName = buf.toString();
            }
            else if(fileName.endsWith(serviceName + "_Service.java"))
            {
                // The service name gets the same suffix as the generated file name. ServiceName in
                // the configuration then names the generated class.
                serviceName = serviceName.concat("_Service");
            }
            
            /*
             * Compile.
             */
            final String[] command = new String[]{
                    "-classpath", 
                    classpathString,
                    "-sourcepath",
                    directory,
                    "-d",
                    classDirectory,
                    fileName
            };
            // Each file is compiled on its own. The sourcepath lets javac resolve references to
            // the other generated sources, and all output goes into the shared classes directory.
            Main.compile(command);
        }
        
        /*
         * Create the jar file.
         */
        String jarFilePath = jarDirName + "/" + directory + ".jar";
        
        // "-C classDirectory ." stores the class files relative to the classes root, so package
        // paths inside the jar start there.
        String[] jarCommand = new String[]{"cf", jarFilePath, "-C", classDirectory, "."};
        // XXX Configuration parameter. Initialized here.
        this.generatedWebServiceJarPath = "${arflow:arflow.libdir}/extensions/" + directory + ".jar";
        // jar
        if(!new sun.tools.jar.Main(System.out, System.err, "jar").run(jarCommand))
            throw new RuntimeException("An error occured during the creation of the jar file containing the interfaces & classes for the web service call!");
        
        /*
         * Fill the remaining configuration parameters for the web service call.
         */
        this.activityConfiguration.put("ServiceName", serviceName);
        this.activityConfiguration.put("PortName", this.portName);
        this.activityConfiguration.put("WebServiceURI", this.uri);
        this.activityConfiguration.put("PortTypeName", this.portTypeName);
        this.activityConfiguration.put("StubPackageName", stubPackageName);    
        
        /*
         * Create the operations.
         */
        try
        {
            // The jar lies under jarDirName, outside dirFile, so deleting the temporary directory
            // below leaves it in place for the loader.
            URL[] urlsArray = {new File(jarFilePath).getCanonicalFile().toURL()};
            // Creating a class loader is run as a privileged action because it can require a
            // permission when a security manager is active.
            classLoader = AccessController.doPrivileged(new PrivilegedActionImpl(urlsArray));
            
            // Relies on the compile loop having set stubPackageName and portTypeName. If no port
            // type file matched, the name starts with "null." and loading ends in the
            // ClassNotFoundException branch.
            Class<?> clazz = classLoader.loadClass(stubPackageName + "." + portTypeName);
            addClass(clazz);
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException("A MalformedURLException occurred while trying to create the operations from the jar file!", e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("An IOException occurred while trying to create the operations from the jar file!", e);
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("A ClassNotFoundException occurred while trying to create the operations from the jar file!", e);
        }
        // A failed deletion is only reported on standard output and does not abort construction.
        if(!deleteAllFilesInDir(dirFile))
        {
            System.out.println("Could not delete " + dirFile.getAbsolutePath());
        }
    }
    
    @Override
    protected ActivityTemplateDefinition createATDFromMethod(Method method)
    {
        UUID id = getNextActivityTemplateDefinitionID();
        String name = method.getName();
        String description = "";
        String developerDescription = "";
        ParameterChangePolicy parameterChangePolicy = ParameterChangePolicy.FIXED;
        Collection<ActivityModelParameter> inputParameters = createInputParameters(method);
        Collection<ActivityModelParameter> outputParameters = createOutputParameters(method);
        addVirtualParameters(method, inputParameters, outputParameters);
        String staffAssignmentRule = "Agent(id=8)";
        String guiContextID = "NullContext";
        ExecutionControlProperties ecp = new ExecutionControlProperties(false, false, false);
        PluginDataContainer pdc = new DefaultPluginDataContainer(null, null, null);
        Map<String, String> userAttributes = new HashMap<String, String>();
        this.activityConfiguration.put("MethodName", name);
        long revision = 0;
        State state = State.IN_DEVELOPMENT;
        List<String> classPath = new ArrayList<String>();
        classPath.add(this.generatedWebServiceJarPath);
        Boolean isSingleton = false;
        boolean supportsViewOnly = false;
        boolean supportsTestExecution = false;
        String licenceInformation = "";
        // MethodName is put before the key set is copied, so it is fixed for children along with
        // the other parameters. The same map is reused for every method, and MethodName holds the
        // current method's name at this point.
        Set<String> fixedForChildren = new HashSet<String>(this.activityConfiguration.keySet());
        InheritedActivityConfiguration configuration = amf.createInheritedActivityConfiguration(null, this.activityConfiguration, null, null, fixedForChildren);
        Collection<ParameterTemplate> parameterTemplates = new HashSet<ParameterTemplate>();
        ActivityTemplateDefinition atd = amf.createActivityTemplateDefinition(operation,
                configurationSet,
                id,
                name,
                description,
                developerDescription,
                revision,
                state,
                null,
                classPath,
                isSingleton,
                null,
                guiContextID,
                ecp,
                supportsViewOnly,
                supportsTestExecution,
                null,
                licenceInformation,
                null,
                configuration,
                null,
                parameterChangePolicy,
                inputParameters,
                outputParameters,
                parameterTemplates,
                staffAssignmentRule,
                pdc,
                userAttributes);
        
        return atd;
    }
    
    /*
     * This implementation uses the parsed java source file.
     * If faulty data is found in the java source file, errors
     * might not be detectable here but during the invocation 
     * of the Bundle Creator.
     */
    @Override
    protected String getParameterName(Method method, int index)
    {
        String name = "";
        /*
         * Get the List of types in the parsed source file and go through it.
         * If it is only a method declaration, see if the name matches and get
         * the right information.
         */
        if(this.compilationUnit.types.size() == 1)
        {
            Object firstType = this.compilationUnit.types.get(0);
            if(firstType instanceof ClassOrInterfaceDeclaration)
            {
                ClassOrInterfaceDeclaration decl = (ClassOrInterfaceDeclaration) firstType;
                Iterator<?> it = decl.members.iterator();
                while(it.hasNext())
                {
                    Object member = it.next();
                    if(member instanceof MethodDeclaration)
                    {
                        MethodDeclaration methDecl = (MethodDeclaration) member;
                        if(methDecl.name.equals(method.getName()))
                        {
                            // The index is used both for the reflective parameter and for the
                            // source declaration, so both lists must have the same order and
                            // length.
                            name = ((Parameter) methDecl.parameters.get(index)).id.name;
                        }
                    }
                    else
                        throw new RuntimeException("No method declaration found!");
                }
            }
            else
                throw new RuntimeException("The only type found is not an interface and not a class! " + firstType);
            
        }
        else
            throw new RuntimeException("More than one interface or class found in the source file!");
        
        return name;
    }
    
    @Override
    protected String getResultName(Method method)
    {
        // For example, the result of "getQuote" is named "getQuoteResult".
        String name = method.getName() + "Result";
        return name;
    }    
    
    /**
     * Returns the set of Qnames of the {@code Services} of the WSDL {@code Definition}.
     * @param def The WSDL {@code Definition}.
     * @return The set of {@code Services}.
     */
    private Set<QName> getServices(Definition def)
    {
        Set<QName> services = new HashSet<QName>();
        // The keys of the service map are the services' qualified names.
        for(Object serviceName : def.getServices().keySet())
            services.add((QName) serviceName);
        
        return services;
    }
    
    /**
     * Reads the port with soap binding of the service and sets
     * the port name, the web service URI and the port type name.
     * @param def The WSDL {@code Definition}.
     * @param serviceName The qualified name of the service.
     * @throws RuntimeException if the ports are not of the type {@code Port},
     *   a port has more than one extensibility element or not exactly
     *   one port with soap binding is found.
     */
    private void initialiseSoapBinding(Definition def, QName serviceName)
    {
        Set<String> ports = new HashSet<String>();
        
        Service service = (Service) def.getServices().get(serviceName);
        for(Object port : service.getPorts().values())
        {
            if(port instanceof Port)
            {
                Port wsdlPort = (Port)port;
                // Every port must have exactly one extensibility element, SOAP or not. Otherwise
                // reading the whole WSDL fails.
                if(wsdlPort.getExtensibilityElements().size() != 1)
                    throw new RuntimeException("More than one extensibility element found!");
                
                if(wsdlPort.getExtensibilityElements().get(0) instanceof SOAPAddress)
                {
                    SOAPAddress address = (SOAPAddress) wsdlPort.getExtensibilityElements().get(0);
                    // XXX Set values of configuration parameters.
                    this.portName = wsdlPort.getName().replaceAll("-", "");
                    this.uri = address.getLocationURI();
                    this.portTypeName = wsdlPort.getBinding().getPortType().getQName().getLocalPart();
                    
                    // correct port
                    ports.add(this.portName);
                }
            }
            else
                throw new RuntimeException("Service.getPorts() does not return objects of the type 'Port'!");
        }
        
        // Zero SOAP ports also fail here. Ports are counted by their name with dashes removed, so
        // names that differ only in dashes count once. The fields hold the values of the last SOAP
        // port seen.
        if(ports.size() != 1)
            throw new RuntimeException("More than one port with soap binding found!");
    }
    /**
     * Creates a directory name from the {@code fileName} of the wsdl file.
     * The directory will have the name of the wsdl file and the current
     * system time.
     * @param fileName The wsdl file name.
     * @return The directory name.
     */
    private String getDirectoryForFileName(String fileName)
    {
        /*
         * Create the directory name.
         */
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = formatter.format(now);
        // The file name must contain a dot after its last separator, or substring throws. For
        // example, ".../my-service.wsdl" gives "my-service", then "my_service_" followed by the
        // yyyy-MM-dd_HH-mm-ss timestamp. The result has no parent path, so it is relative to the
        // working directory.
        String directory = fileName.substring(fileName.lastIndexOf(File.separator)+1, fileName.lastIndexOf("."));
        // replace all - with _ as the package names do not support minus
        directory = directory.replace('-', '_');
        directory = directory + "_" + date;
        return directory;
    }
    
    /**
     * Returns all files in the supplied directory 
     * and all files in its subdirectories. 
     * If a file is given as {@code dir}, then only
     * this file is returned.
     * @param dir The directory or file.
     * @return The set of files.
     */
    private Set<File> getAllFilesInDir(File dir)
    {
        Set<File> files = new HashSet<File>();
        if(dir.isDirectory())
        {
            File[] list = dir.listFiles();
            for(int i = 0; i < list.length; i++)
            {
                Set<File> files2 = getAllFilesInDir(list[i]);
                files.addAll(files2);
            }
            return files;
        }
        else
        {
            files.add(dir);
            return files;
        }
    }
    
    /**
     * Deletes the supplied file/directory and
     * all subfiles/subdirectories.
     * @param file The file/directory.
     * @return {@code true} if the file/directory
     * has been deleted, {@code false} otherwise;
     */
    private boolean deleteAllFilesInDir(File file)
    {
        boolean ret;
        if(file.isDirectory())
        {
            File list[] = file.listFiles();
            // Children are deleted first because File.delete does not remove a non-empty
            // directory. Results of the recursive calls are not checked; only the top-level delete
            // decides the return value.
            for(int i = 0; i < list.length; i++)
            {
                deleteAllFilesInDir(list[i]);
            }
            ret = file.delete();
        }
        else
            ret = file.delete();
        
        return ret;
    }
    
    
    private static class StreamReader implements Runnable
    {
        private final Logger logger = LoggerTools.getLogger(this);
        
        private final InputStream in;
        
        private final String name;
        
        private final Level level;
        
        private volatile boolean terminated;
        
        public StreamReader(InputStream in, String name, Level level)
        {
            super();
            this.in = in;
            this.name = name;
            this.level = level;
            terminated = false;
        }
        
        public void setTerminated()
        {
            this.terminated = true;
        }
        
        @Override
        public void run()
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try
            {
                // The first line is read before the loop. Each pass logs the current line and
                // reads the next one.
                String line = br.readLine();
                while(!terminated)
                {
                    if(line != null)
                    {
                        StringBuilder sb = new StringBuilder();
                        // Both callers pass a null name, so their lines are logged without a
                        // prefix.
                        if(name != null)
                        {
                            sb.append(name);
                            sb.append("> ");
                        }
                        sb.append(line);
                        line = br.readLine();
                    
                        logger.log(level, sb.toString());
                    }
                }
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING,"An IOException occurred while trying to access the BufferedReader.", e);
            }
            finally
            {
                try
                {
                    if(br != null)
                        br.close();
                }
                catch (IOException e)
                {
                    logger.log(Level.WARNING,"An IOException occurred while trying to close the BufferedReader.", e);
                }
            }
        }
    }
}
