/*
 * Migrates the XML storage directory given as the sole argument. It first runs ConvertFiles on
 * every ".template" file and renames each file whose base name is not a UUID to "<template
 * id>.template". Next it converts the ".instance" files, and those reported as below version 1 are
 * rebuilt as executable instances and rewritten, with the old content kept as a ".bak" file. The
 * instance pass finds unmodified instances' templates by the "<templateID>.template" names that
 * the template pass produces. Finally it reports files the converter flagged and rewrites a
 * serialized "EmbdTmplt.IDs" map as XML. The static directory field is set by main and is also
 * read by getBaseTemplateID.
 */
package de.bellero.adept2.core.processmanager.storage.simplexmlstorage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutableInstancePropertyTracker;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.model.processmodel.tools.ConvertFiles;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.GlobalMessagesLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateStorage {
   /**
    * Names of user attributes in which older instance files kept data that now has its own fields.
    * The runtime manager and enquiry keys are suffixed with a node ID, for example
    * "AssignedRuntimeManager7".
    */
   private static final String UA_CALL_BACK = "InstanceTerminationCallBack";

   private static final String UA_RUNTIME_MANAGER = "AssignedRuntimeManager";

   private static final String UA_ENQUIRIES = "Enquiries";

   /**
    * Only main assigns this field, so getBaseTemplateID builds correct paths only after main has
    * run.
    */
   private static File directory;

   public static void main(String[] args) {
      if (args.length != 1) {
         printHelp();
         System.exit(1);
      }

      String pathString = args[0];
      // The help flags exit with status 0, while a wrong argument count or a path that is not a
      // directory exits with status 1.
      if (pathString.equals("-h") || pathString.equals("--help") || pathString.equals("-?") || pathString.equals("/?")) {
         printHelp();
         System.exit(0);
      }
      directory = new File(pathString);
      if (!directory.exists() || !directory.isDirectory()) {
         printHelp();
         System.exit(1);
      }

      ProcessModelFactory factory = new DefaultProcessModelFactory(null);
      ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);
      ConvertFiles converter = new ConvertFiles();
      FilenameFilter filter = new FileSuffixFilter(".template");
      // list returns bare names rather than paths, so each name is joined with the directory
      // before use.
      String[] files = directory.list(filter);
      for (String fileName : files) {
         // Each template is converted in place first, and the return value is not used in this
         // pass.
         converter.convertFile(directory + File.separator + fileName);
         // Takes everything before the last dot. For example, "order.template" yields "order",
         // which is not a UUID, so that file is renamed; a name that already parses as a UUID is
         // left alone.
         String idString = fileName.substring(0, fileName.lastIndexOf("."));
         UUID uuid = null;
         try {
            // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and
            // NumberFormatException is a subclass of it; either case leaves uuid null.
            uuid = UUID.fromString(idString);
         } catch (NumberFormatException nfe) {//ingnore
         } catch (IllegalArgumentException iae) {//ingnore
         }
         if (uuid == null)
            renameFiles(fileName, directory, xmlImport);
      }

      filter = new FileSuffixFilter(".instance");
      files = directory.list(filter);
      for (String fileName : files) {
         // The converter's return value is used as the file's format version. Only files below 1
         // need the additional rebuild into the executable-instance form.
         int version = converter.convertFile(directory + File.separator + fileName);
         if (version < 1)
            convertToExecutableInstance(directory, fileName);
      }

      // Lists files that need manual edits. The contact name comes from the global message bundle
      // for the root locale.
      for (String name : converter.getProblemFiles()) {
         String cn = GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName", new Object[0]);
         System.err.println("The file " + name
            + " could not be converted without problems, correct the FIXMEs and rename the file again!" + " Or ask someone at "
            + cn + "!");
      }

      ProcessModelXMLExport export = new ProcessModelXMLExport();
      File embdTmplt = new File(directory + File.separator + "EmbdTmplt.IDs");
      if (embdTmplt.exists()) {
         try {
            // First tries the binary form written by Java serialization. If the object is a Map,
            // it is rewritten as XML over the same file. Any exception, including one from a file
            // already in XML, leads into the catch.
            FileInputStream fis = new FileInputStream(embdTmplt);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object object = ois.readObject();
            ois.close();
            fis.close();
            if (object instanceof Map<?, ?>) {
               @SuppressWarnings("unchecked")
               Map<UUID, UUID> map = (Map<UUID, UUID>) object;
               export.writeEmbeddedTemplateMappingToFile(map, embdTmplt);
            }
         } catch (Exception e) {
            // try to read it as XML
            try {
               // As a fallback, the file is parsed as XML. Only a parse failure is reported as a
               // real error.
               Document documentFromStream = XMLHelperTools.getDocumentFromFile(embdTmplt, null, null);
               if (documentFromStream == null)
                  System.err.println("File " + embdTmplt + " already XML?");
            } catch (Exception e2) {
               System.err.println("The file " + embdTmplt + " could neither be converted nor was already XML!");
            }
         }
      }
   }

   /**
    * Rebuilds a single instance file. Nothing happens when getInstanceFromFile returns null, which
    * covers files already in the executable schema and files that could not be read. A
    * RuntimeException from restoreEnquiries is not caught here or in main, so it stops the whole
    * run.
    */
   private static void convertToExecutableInstance(File dir, String fileName) {
      ProcessModelFactory pmf = new DefaultProcessModelFactory(null);
      ExecutionFactory ef = new DefaultExecutionFactory();
      ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
      ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();

      File file = new File(dir, fileName);
      Instance instance = getInstanceFromFile(dir, fileName, xmlImport, pmf, ef);
      if (instance == null || !(instance instanceof ExecutableInstance)) {
         return;
      }

      try {
         System.out.println("Converting instance " + instance.getID());
         // The status must be read before the rename, because afterwards file no longer refers to
         // the old content.
         InstanceStatus instanceStatus = xmlImport.getInstanceStatusFromInstanceFile(file);
         // Moves the old content to "<fileName>.bak" so that the export below, which writes to the
         // original name, does not destroy it.
         file.renameTo(new File(dir, fileName + ".bak"));
         xmlExport.writeExecutableInstanceAndStatusToFile((ExecutableInstance) instance, instanceStatus, file, true);
      } catch (XMLFormatException e) {
         e.printStackTrace();
      } catch (VersionException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads an instance and copies its state into a fresh ExecutableInstance. It returns null when
    * the document already declares the executable-instance schema or when reading fails; read
    * errors are printed. A modified instance is imported from its own file alone, while an
    * unmodified one is imported against the template named by its templateID, loaded from the same
    * directory.
    */
   private static Instance getInstanceFromFile(File dir, String fileName, ProcessModelXMLImport xmlImport, ProcessModelFactory pmf,
      ExecutionFactory ef) {
      Instance instance = null;
      boolean isModified;
      try {
         File file = new File(dir, fileName);
         Document document = XMLHelperTools.getDocumentFromFile(file, null, null);
         // The schema location must match exactly to identify a file that is already in the
         // executable-instance format.
         String schemaAttr = document.getDocumentElement().getAttribute("xsi:schemaLocation");
         if (schemaAttr.equals(
            "http://www.bellero.de/adept2/processmodel executableInstance.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd")) {
            return null;
         }
         isModified = xmlImport.getIsModifiedFromInstanceDocument(document);
         if (isModified) {
            // Both branches set the factory to non-changeable creation before importing.
            pmf.setCreateChangeable(false);
            instance = xmlImport.getInstanceFromFile(file);
         } else {
            UUID templateID = xmlImport.getTemplateIDFromInstanceDocument(document);
            Template template = getTemplate(xmlImport, dir, templateID);
            pmf.setCreateChangeable(false);
            instance = xmlImport.getInstanceFromDocument(document, template);
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (XMLFormatException e) {
         e.printStackTrace();
      } catch (VersionException e) {
         e.printStackTrace();
      }
      if (instance == null) {
         return null;
      }

      // get the needed values out of the instance
      // ...to be able to create the executable one
      UUID instanceID = instance.getID();
      UUID logID = instance.getLogID();
      String instanceName = instance.getName();
      boolean modified = instance.isModified();
      UUID baseTemplateID = instance.getBaseTemplateID();
      Template template = instance.getTemplate();
      QualifiedAgent supervisorAgent = instance.getSupervisorAgent();
      QualifiedAgent initiatorAgent = instance.getInitiatorAgent();
      EBPInstanceReference parentReference = instance.getParentEBPReference();
      long creationTime = instance.getCreationTime();
      Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<Integer, ProcessConstants.NodeState>();
      Map<Integer, ProcessConstants.ExecutionMode> executionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
      Map<Integer, Integer> nodeIterations = new HashMap<Integer, Integer>();
      Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<Integer, Map<Integer, List<UUID>>>();
      Map<Integer, QualifiedAgent> nodePerformingAgents = new HashMap<Integer, QualifiedAgent>();
      // Copies the following for every template node: state, execution mode, iteration count,
      // performing agent, and the LWP instance ID list for each iteration from 0 up to and
      // including the current one. For example, iteration 2 gives inner keys 0, 1 and 2.
      for (Node node : template.getNodes()) {
         int nodeId = node.getID();
         int iteration = instance.getNodeIteration(nodeId);
         nodeStates.put(nodeId, instance.getNodeState(nodeId));
         executionModes.put(nodeId, instance.getExecutionMode(nodeId));
         nodeIterations.put(nodeId, iteration);
         for (int i = 0; iteration >= i; i++) {
            Map<Integer, List<UUID>> itMap = nodeLwpInstIds.get(nodeId);
            if (null == itMap) {
               // The inner map is created on the first pass through a node. The iteration value is
               // only a capacity hint.
               itMap = new HashMap<Integer, List<UUID>>(iteration);
               nodeLwpInstIds.put(nodeId, itMap);
            }
            itMap.put(i, instance.getNodeLWPInstanceID(nodeId, i));
         }
         nodePerformingAgents.put(nodeId, instance.getPerformingAgent(nodeId));
      }
      // Enquiries, callback URIs and runtime manager URIs start empty here. They are filled
      // afterwards from user attributes by the restore methods.
      Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<Integer, List<Enquiry>>();
      Map<Integer, Enquiry> repliedEnquiries = new HashMap<Integer, Enquiry>();
      URI[] instanceTerminationCallbackURIs = new URI[0];
      Map<Integer, URI[]> runtimeManagerURIs = new HashMap<Integer, URI[]>();
      // New HashMaps give the executable instance its own map objects, while the entries
      // themselves are shared with the old instance.
      Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>(instance.getSupportedPlugins());
      Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>(instance.getPluginDatas());
      Map<String, String> userAttributes = new HashMap<String, String>(instance.getUserAttributes());

      // create the new ExecutableInstance from the Instance
      ExecutableInstance executableInstance =
         ef.createExecutableInstanceLwpIts(instanceID, logID, instanceName, modified, baseTemplateID, template, supervisorAgent,
            initiatorAgent, parentReference, creationTime, nodeStates, executionModes, nodeIterations, nodeLwpInstIds,
            nodePerformingAgents, currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs, runtimeManagerURIs,
            supportedPlugins, pluginDatas, userAttributes);

      // be sure to restore all user attributes...
      // ...this sets the instance state listeners and runtime managers...
      // ...of the executable instance, too
      restoreCallBackURIs(executableInstance);
      // Each restore step removes the user attribute it consumed, so converted files no longer
      // carry the old encoding.
      restoreRuntimeManagerURIs(executableInstance);
      restoreEnquiries(executableInstance);
      // make sure to get rid of the changed properties, as all were just set...
      // ...even when unchanged
      if (executableInstance instanceof ExecutableInstancePropertyTracker) {
         ((ExecutableInstancePropertyTracker) executableInstance).clearChangedProperties();
      }

      return executableInstance;
   }

   /**
    * Resolves "<templateID>.template" in the given directory, which is the naming that renameFiles
    * produces.
    */
   private static Template getTemplate(ProcessModelXMLImport xmlImport, File dir, UUID templateID)
      throws VersionException, XMLFormatException, IOException {
      File templateFile = new File(dir, templateID + ".template");

      return xmlImport.getTemplateFromFile(templateFile);
   }

   /**
    * Turns the comma-separated callback attribute into instance state listeners. A missing or
    * empty value still sets an empty array, so the listener is always set.
    */
   private static void restoreCallBackURIs(ExecutableInstance instance) {
      String uriString = instance.getUserAttributeValue(UA_CALL_BACK);
      if (uriString == null || uriString.equals("")) {
         instance.setInstanceStateListener(new URI[0]);
         return;
      }
      instance.removeUserAttributeValue(UA_CALL_BACK);
      // Malformed entries are dropped. For example, "a:x,b y" keeps only a:x, because a space is
      // not allowed in a URI.
      String[] uriStrings = uriString.split(",");
      List<URI> uris = new ArrayList<URI>(uriStrings.length);
      for (String uri : uriStrings) {
         try {
            uris.add(new URI(uri));
         } catch (URISyntaxException e) {
            // skip malformed URIs
         }
      }
      instance.setInstanceStateListener(uris.toArray(new URI[uris.size()]));
   }

   /**
    * Does per node what restoreCallBackURIs does, reading the attribute "AssignedRuntimeManager"
    * plus the node ID. Nodes without that attribute get an empty runtime-manager array.
    */
   private static void restoreRuntimeManagerURIs(ExecutableInstance instance) {
      for (Node node : instance.getTemplate().getNodes()) {
         int nodeID = node.getID();
         String uriString = instance.getUserAttributeValue(UA_RUNTIME_MANAGER + nodeID);
         if (uriString == null || uriString.equals("")) {
            instance.setAssignedRuntimeManager(nodeID, new URI[0]);
            continue;
         }
         instance.removeUserAttributeValue(UA_RUNTIME_MANAGER + nodeID);
         String[] uriStrings = uriString.split(",");
         List<URI> uris = new ArrayList<URI>(uriStrings.length);
         for (String uri : uriStrings) {
            try {
               uris.add(new URI(uri));
            } catch (URISyntaxException e) {
               // skip malformed URIs
            }
         }
         instance.setAssignedRuntimeManager(nodeID, uris.toArray(new URI[uris.size()]));
      }
   }

   /**
    * Only detects old enquiry data. Any node with a non-empty enquiry attribute aborts the
    * conversion with a RuntimeException, so an instance carrying enquiries is never rewritten.
    */
   private static void restoreEnquiries(ExecutableInstance instance) {
      for (Node node : instance.getTemplate().getNodes()) {
         int nodeID = node.getID();
         String enquiriesString = instance.getUserAttributeValue(UA_ENQUIRIES + nodeID);
         if (enquiriesString == null || enquiriesString.length() == 0) {
            continue;
         }
         instance.removeUserAttributeValue(UA_ENQUIRIES + nodeID);
         // enquiries are not restored, such instances can no longer be converted with this tool
         String msg = "Instance files in version 0 could no longer be converted with this tool! "
            + "Either use a previous version of Acmeware, e.g. 1.0.1 or 1.0.92, or ask "
            + "someone at Acmeware.";
         throw new RuntimeException(msg);
      }
   }

   /**
    * Renames a template file after the ID stored in its content. If the file cannot be read, an
    * error is printed and the file keeps its name.
    */
   private static void renameFiles(String fileName, File dir, ProcessModelXMLImport xmlImport) {
      // try to get the template ID waiting inside of the file
      File file = new File(dir + File.separator + fileName);
      UUID uuid = null;
      try {
         uuid = xmlImport.getTemplateFromFile(file).getID();
      } catch (VersionException e) {
         System.err.println("VersionException while trying to read the file: " + e);
      } catch (XMLFormatException e) {
         System.err.println("XMLFormatException while trying to read the file: " + e);
      } catch (IOException e) {
         System.err.println("IOException while trying to read the file: " + e);
      }
      if (uuid == null) {
         System.err.println("Not renaming the file, could not read it!");
         return;
      }
      // create a file with the uuid as name
      File newFile = new File(dir + File.separator + uuid.toString() + ".template");
      // rename the file
      if (!file.renameTo(newFile)) {
         // A failed rename is only reported, and the file stays under its old name.
         System.err.println(String.format("Could not rename %s to %s!", file, newFile));
      }
   }

   private static void printHelp() {
      System.out.println("The data directory of the XML storage is expected as the sole argument.");
   }

   /**
    * Returns the text of the baseTemplateID element in "<instanceID>.instance" within directory.
    * The element is looked up with XMLHelperTools.nextElement, starting at the root's first child.
    * It returns null when the file is missing, the element is absent or empty, or reading fails.
    */
   public static String getBaseTemplateID(String instanceID) {
      String baseTemplateID = null;
      File file = new File(directory + File.separator + instanceID + ".instance");
      if (file.exists()) {
         Document doc;
         try {
            doc = XMLHelperTools.getDocumentFromFile(file, null, null);
            Element instance = doc.getDocumentElement();
            Element templateID = XMLHelperTools.nextElement(instance.getFirstChild(), "baseTemplateID");
            if (templateID != null && templateID.getTextContent().length() > 0) {
               baseTemplateID = templateID.getTextContent();
            }
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (XMLFormatException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
      return baseTemplateID;
   }

}
