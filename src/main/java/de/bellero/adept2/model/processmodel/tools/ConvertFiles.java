/*
 * Converts stored process template and process instance XML files in place to the newest format by
 * running numbered DOM rewrite steps. convertFile parses a file and reads the root's version
 * attribute. Depending on the exact schemaLocation, it runs every non-null entry of
 * templateUpdates or instanceUpdates from that index onward, and each step stamps its target
 * version through fixVersion. The steps share the static runtimeProperties, which the constructor
 * loads, and the static problemsOccurred flag. Afterwards the original is renamed to .bak and the
 * result is written under the old name, or as .error when the flag was set.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.core.processmanager.storage.simplexmlstorage.UpdateStorage;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.CommonConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import nl.GlobalMessagesLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Serves as its own SAX error handler while parsing, so these callbacks print parse warnings and
 * errors rather than throwing them.
 */
public class ConvertFiles implements ErrorHandler {

	/**
	 * One conversion step. convertFile runs index n and every later index for a document stored at
	 * version n, so each entry has to convert from exactly its own version to the next.
	 */
	static abstract class Update {
		abstract void update(Document doc);
	}

	/**
	 * Index i holds the step that leaves version i. Indices 1 and 2 are null because tUpdate_0_3
	 * already stamps version 3, and convertFile skips nulls. Example: a template at version 5 runs
	 * indices 5 to 15 and ends at version 16; a template at version 16 or above runs nothing.
	 */
	static final Update templateUpdates[] = { new Update() {
		@Override
		void update(Document doc) {
			tUpdate_0_3(doc);
		}
	}, null, null, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_3_4(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_4_5(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_5_6(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_6_7(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_7_8(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_8_9(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_9_10(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_10_11(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_11_12(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_12_13(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_13_14(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_14_15(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			tUpdate_15_16(doc);
		}
	} };

	/**
	 * Instance steps, indexed the same way as templateUpdates. Example: an instance at version 1
	 * runs iUpdate_1_2 and then iUpdate_2_3, ending at version 3.
	 */
	static final Update instanceUpdates[] = { new Update() {
		@Override
		void update(Document doc) {
			iUpdate_0_1(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			iUpdate_1_2(doc);
		}
	}, new Update() {
		@Override
		void update(Document doc) {
			iUpdate_2_3(doc);
		}
	} };

	/**
	 * Namespace URI given to every element the steps create. It is also the prefix of the
	 * schemaLocation strings that convertFile compares against.
	 */
	private static final String NS = "http://www.bellero.de/adept2/processmodel";

	/**
	 * Converts each argument path in order with one shared converter, then reports every path
	 * whose result was written as .error. The report covers all files, because problemFiles keeps
	 * collecting across calls.
	 */
	public static void main(String[] args) {
		ConvertFiles cf = new ConvertFiles();
		for (String file : args) {
			cf.convertFile(file);
		}

		for (String name : problemFiles) {
			// The hint text takes a name from the root-locale message bundle under the CompanyName
			// key. The name is fetched again for each reported file.
			String cn =  GlobalMessagesLoader.forLocale(Locale.ROOT).getString("CompanyName", new Object[0]);
			System.err.println("The file " + name + " could not be converted without problems, correct the FIXMEs and rename the file again! Or ask someone at " + cn + "!");
		}
	}

	private static boolean problemsOccurred = false;

	/**
	 * Input paths whose result went to .error, in processing order. Being static, it accumulates
	 * over every convertFile call in the process.
	 */
	private static List<String> problemFiles = new ArrayList<>();

	/**
	 * Filled by the constructor and read by the static steps with keys formed from the activity
	 * type plus .Implementation, .ClassPath or .SystemEnvironment. A ConvertFiles therefore has to
	 * be constructed before any template step that reaches fixActivity_15_16 runs.
	 */
	private static Properties runtimeProperties;

	/**
	 * Reloads the shared Runtime.properties resource that sits next to this class, replacing the
	 * earlier table on every construction. An IOException while reading becomes an unchecked
	 * exception, so the constructor never completes without the properties.
	 */
	public ConvertFiles() {
		runtimeProperties = new Properties();
		try {
			runtimeProperties.load(ConvertFiles.class.getResourceAsStream("Runtime.properties"));
		} catch (IOException e) {
			throw new RuntimeException("An error occurred while trying to load the runtime.properties containing " + "implementation classes and class pathes!");
		}
	}

	/**
	 * Returns a copy, so callers cannot change the shared list. The copy also includes files from
	 * all earlier calls.
	 */
	public List<String> getProblemFiles() {
		return new ArrayList<>(problemFiles);
	}

	/**
	 * Converts one file and returns the version it was found at. It returns -1 when the file is
	 * missing or is neither a template nor an instance. Any exception from parsing, a step or
	 * writing is printed and swallowed, so the next file in main still runs.
	 */
	public int convertFile(String inputFileName) {
		Document doc = null;
		int version = -1;
		try {
			File input = new File(inputFileName);
			// A missing file is only reported; nothing is renamed or written.
			if (!input.exists()) {
				System.err.println("File does not exist: " + input);
				return version;
			}
			System.out.println("Processing file " + input);
			doc = getDocument(input);
			// The document kind is chosen by comparing the whole schemaLocation string: namespace,
			// schema file name and signature schema pair must match character for character. A
			// file with different spacing or order is treated as unknown.
			if (doc.getDocumentElement().getAttribute("xsi:schemaLocation").equals(NS + " template.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd")) {
				// Example: a version attribute of 12 gives 12, so steps 12 to 15 run. A missing or
				// non-numeric attribute gives 0, and every step runs.
				version = getCurrentTemplateVersion(doc);
				// The version is read only once. Later steps run whatever the earlier ones
				// stamped, and null entries are skipped.
				for (int i = version; i < templateUpdates.length; ++i) {
					if (templateUpdates[i] != null) {
						System.out.println("Running template update #" + i);
						templateUpdates[i].update(doc);
					}
				}
			} else if (doc.getDocumentElement().getAttribute("xsi:schemaLocation").equals(NS + " instance.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd")
					|| doc.getDocumentElement().getAttribute("xsi:schemaLocation")
							.equals(NS + " executableInstance.xsd http://www.w3.org/2000/09/xmldsig# xmldsig-core-schema.xsd")) {
				// Both the instance and the executable instance schema take the instance steps.
				version = getCurrentInstanceVersion(doc);
				for (int i = version; i < instanceUpdates.length; ++i) {
					if (instanceUpdates[i] != null) {
						System.out.println("Running instance update #" + i);
						instanceUpdates[i].update(doc);
					}
				}
			} else {
				// An unknown document is left unchanged, but it is still renamed to .bak and
				// written back below.
				System.err.println("Ignoring " + inputFileName + "! Neither template nor instance!");
			}
			// The original is moved aside before writing, so the converted text appears under the
			// same name. If the rename fails, the write below still targets the original path and
			// overwrites it.
			if (!input.renameTo(new File(inputFileName + ".bak"))) {
				System.err.println("An error occurred while trying to rename the original file " + inputFileName + "!");
			}
			// When a problem was recorded, the result goes to name.error, so no file remains under
			// the original name, and the path is listed for main's report. The flag is then
			// cleared so the next file starts clean.
			if (problemsOccurred) {
				input = new File(inputFileName + ".error");
				problemFiles.add(inputFileName);
				problemsOccurred = false;
			}
			XMLHelperTools.writeDocumentToFile(doc, input, null);
		} catch (Exception e) {
			// Reached on any failure. If the failure happens in a step, the rename and the write
			// above are skipped and the file on disk stays as it was; the in-memory changes are
			// lost.
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Reads the root's version attribute. DOM returns an empty string for an absent attribute and
	 * parseInt rejects it, so both a missing and a non-numeric value mean 0. A negative value
	 * makes the first array access in convertFile throw, which its catch prints.
	 */
	private int getCurrentTemplateVersion(Document document) {
		Element template = document.getDocumentElement();
		try {
			return Integer.parseInt(template.getAttribute("version"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Same rule as getCurrentTemplateVersion, applied to the instance root: an absent or
	 * non-numeric value means 0, so all instance steps run.
	 */
	private int getCurrentInstanceVersion(Document document) {
		Element instance = document.getDocumentElement();
		try {
			return Integer.parseInt(instance.getAttribute("version"));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Moves an instance from version 2 to 3. An embedded template copy gets the template 15 to 16
	 * rewrite. An ebpInstanceReference gains a type of LWP and a baseTemplateID, and loses its
	 * activityTypeID.
	 */
	static void iUpdate_2_3(Document doc) {
		Element instance = doc.getDocumentElement();
		Element template = XMLHelperTools.nextElement(instance.getFirstChild(), "template");
		// Only the 15 to 16 rewrite is applied to the embedded template, and fixVersion below
		// stamps the instance root, not this element.
		if (template != null) {
			updateTemplate_15_16(doc, template);
		}
		Element ebpIR = XMLHelperTools.nextElement(instance.getFirstChild(), "ebpInstanceReference");
		if (ebpIR != null) {
			Element instanceID = XMLHelperTools.nextElement(ebpIR.getFirstChild(), "parentInstanceID");
			Element type = doc.createElementNS(NS, "type");
			type.setTextContent(EBPType.LWP.name());
			// The new type goes directly before parentInstanceID, and baseTemplateID goes directly
			// before parentNodeID.
			ebpIR.insertBefore(type, instanceID);
			Element nodeID = XMLHelperTools.nextElement(ebpIR.getFirstChild(), "parentNodeID");
			Element baseTemplateID = doc.createElementNS(NS, "baseTemplateID");
			String baseTemplID = UpdateStorage.getBaseTemplateID(instanceID.getTextContent());
			if (baseTemplID == null) {
				problemsOccurred = true;
				baseTemplateID.setTextContent("FIXME BASE_TEMPLATE_ID");
			} else {
				baseTemplateID.setTextContent(baseTemplID);
			}
			ebpIR.insertBefore(baseTemplateID, nodeID);
			Element activityTypeID = XMLHelperTools.nextElement(ebpIR.getFirstChild(), "activityTypeID");
			// activityTypeID is dropped from the reference and its value is not carried over.
			ebpIR.removeChild(activityTypeID);
		}
		fixVersion(doc, "3");
	}

	/**
	 * Moves an instance from version 1 to 2. It adds baseTemplateID and a creationTime of 0 before
	 * isModified, and maps the two old migration status spellings to the enum names.
	 */
	static void iUpdate_1_2(Document doc) {
		Element instance = doc.getDocumentElement();
		Element instTemplID = XMLHelperTools.nextElement(instance.getFirstChild(), "templateID");
		String templateID;
		// The base template id comes from the templateID child when present; otherwise it comes
		// from the id attribute of the embedded template element.
		if (instTemplID != null) {
			templateID = instTemplID.getTextContent();
		} else {
			Element template = XMLHelperTools.nextElement(instance.getFirstChild(), "template");
			templateID = template.getAttribute("id");
		}
		Element isModified = XMLHelperTools.nextElement(instance.getFirstChild(), "isModified");
		Element baseTemplateID = doc.createElementNS(NS, "baseTemplateID");
		baseTemplateID.setTextContent(templateID);
		// Both new elements go before isModified in insertion order, giving baseTemplateID,
		// creationTime, isModified. Without an isModified child, insertBefore with null appends
		// them at the end.
		instance.insertBefore(baseTemplateID, isModified);
		Element creationTime = doc.createElementNS(NS, "creationTime");
		creationTime.setTextContent("0");
		instance.insertBefore(creationTime, isModified);
		Element instStatus = XMLHelperTools.nextElement(instance.getFirstChild(), "instanceStatus");
		if (instStatus != null) {
			Element statusNode = XMLHelperTools.nextElement(instStatus.getFirstChild(), "migrationStatus");
			if (statusNode != null) {
				String status = statusNode.getTextContent();
				// Example: IM_MIGRATEABLE becomes the name of IM_MIGRATABLE. Any other status text
				// is left as it is.
				if (status.equals("IM_MIGRATEABLE"))
					statusNode.setTextContent(ProcessConstants.InstanceMigrationStatus.IM_MIGRATABLE.name());
				else if (status.equals("IM_NOT_MIGRATEABLE"))
					statusNode.setTextContent(ProcessConstants.InstanceMigrationStatus.IM_NOT_MIGRATABLE.name());
			}
		}
		fixVersion(doc, "2");
	}

	/**
	 * Moves an instance from version 0 to 1 by copying the root's id attribute into a new logID
	 * attribute. An absent id gives an empty logID.
	 */
	static void iUpdate_0_1(Document doc) {
		Element instance = doc.getDocumentElement();
		String instanceID = instance.getAttribute("id");
		instance.setAttributeNS(null, "logID", instanceID);
		fixVersion(doc, "1");
	}

	/**
	 * Template step 15 to 16 for a root template. The work is done in updateTemplate_15_16, which
	 * iUpdate_2_3 and fixEmbeddedProcess_15_16 also use.
	 */
	static void tUpdate_15_16(Document doc) {
		Element template = doc.getDocumentElement();
		updateTemplate_15_16(doc, template);
		fixVersion(doc, "16");
	}

	/**
	 * Rewrites one template element and, through fixEmbeddedProcess_15_16, every template nested
	 * in it. Each node's EBP, node parameters and plugin data are handled first, then the
	 * template's own parameters. Last, every data element's userDefinedType is turned into
	 * udtName.
	 */
	private static void updateTemplate_15_16(Document doc, Element template) {
		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node nodeElement = XMLHelperTools.nextElement(nodes.getFirstChild()); nodeElement != null; nodeElement = XMLHelperTools.nextElement(nodeElement)) {
			// The node's name and description are read here and passed down so that
			// fixActivity_15_16 can write copies of them into the activity element.
			String name = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "name").getTextContent();
			String description = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "description").getTextContent();
			Node ebpElement = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "executableBusinessProcess");
			if (ebpElement != null) {
				// The first element child of the EBP wrapper decides which rewrite applies.
				// Unknown kinds pass through fixEBP_15_16 unchanged.
				Element ebpChild = XMLHelperTools.nextElement(ebpElement.getFirstChild());
				if (ebpChild != null) {
					fixEBP_15_16(doc, ebpChild, name, description);
				}
			}
			Element nodeParameters = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "nodeParameters");
			if (nodeParameters != null) {
				// The loop starts at the first nodeParameter and then advances over every
				// following element sibling, whatever its name.
				for (Element nodeParameter = XMLHelperTools.nextElement(nodeParameters.getFirstChild(), "nodeParameter"); nodeParameter != null; nodeParameter = XMLHelperTools
						.nextElement(nodeParameter)) {
					System.out.println("Node system parameters found: " + nodeParameter.getNodeName());
					fixParameter_15_16(doc, nodeParameter);
				}
			}
			Element pdc = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "pluginDataContainer");
			// Null is accepted: fixPluginDataContainer does nothing for a node without a
			// container.
			fixPluginDataContainer(pdc);
		}
		// Starts at inputParameters, or at outputParameters when there is none. The loop then
		// walks every following element sibling, and only siblings named inputParameters or
		// outputParameters yield parameters to convert.
		Node parameters = XMLHelperTools.nextElement(template.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(template.getFirstChild(), "outputParameters");
		}
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			Element parameter = null;
			if (parameters.getNodeName().equals("inputParameters")) {
				System.out.println("Template parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else if (parameters.getNodeName().equals("outputParameters")) {
				System.out.println("Template parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}
			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
				fixParameter_15_16(doc, parameter);
			}
		}
		Element dataElements = XMLHelperTools.nextElement(template.getFirstChild(), "dataElements");
		for (Element dataElement = XMLHelperTools.nextElement(dataElements.getFirstChild(), "dataElement"); dataElement != null; dataElement = XMLHelperTools
				.nextElement(dataElement)) {
			// Unlike fixParameter_15_16, an empty userDefinedType on a data element still becomes
			// an empty udtName instead of being removed.
			Element userdefined = XMLHelperTools.nextElement(dataElement.getFirstChild(), "userDefinedType");
			if (userdefined != null) {
				Element udtName = doc.createElementNS(NS, "udtName");
				udtName.setTextContent(userdefined.getTextContent());
				dataElement.replaceChild(udtName, userdefined);
			}
		}
	}

	/**
	 * Appends a dot after every ] in each pluginDataEntry name attribute. Example: a[0]b becomes
	 * a[0].b and x]] becomes x].].; names without ] are untouched. Each call adds dots again, so
	 * it relies on the version check running it once per file.
	 */
	private static void fixPluginDataContainer(Element pdcElement) {
		if (pdcElement != null) {
			for (Element pd = XMLHelperTools.nextElement(pdcElement.getFirstChild(), "pluginData"); pd != null; pd = XMLHelperTools.nextElement(pd)) {
				for (Element entry = XMLHelperTools.nextElement(pd.getFirstChild(), "pluginDataEntry"); entry != null; entry = XMLHelperTools.nextElement(entry)) {
					String attribute = entry.getAttribute("name");
					if (attribute.contains("]")) {
						System.out.println("fixed plugin data container");
						entry.setAttributeNS(null, "name", attribute.replace("]", "]."));
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the tag name of the EBP's content element; any other tag is left untouched.
	 * The name and description are used only for activities, including activities nested in a
	 * varParEBP.
	 */
	private static void fixEBP_15_16(Document doc, Element ebp, String name, String description) {
		if (XMLHelperTools.hasTagName(ebp, "activity")) {
			fixActivity_15_16(doc, ebp, name, description);
		} else if (XMLHelperTools.hasTagName(ebp, "referencedProcess")) {
			fixReferencedProcess_15_16(doc, ebp);
		} else if (XMLHelperTools.hasTagName(ebp, "embeddedProcess")) {
			fixEmbeddedProcess_15_16(doc, ebp);
		} else if (XMLHelperTools.hasTagName(ebp, "varParEBP")) {
			fixVarParEBP_15_16(doc, ebp, name, description);
		}
	}

	/**
	 * Rebuilds an activity element in place into the version 16 layout. The runtime properties,
	 * keyed by the final activity type, supply the implementation class, class path and system
	 * flag. New children are placed before executionControlProperties. The old configuration
	 * elements are merged into configuration and testConfiguration just before
	 * parameterChangePolicy.
	 */
	private static void fixActivity_15_16(Document doc, Element ebp, String name, String description) {
		System.out.println("Fix Activity: " + ebp.getNodeName());
		Element atvID = XMLHelperTools.nextElement(ebp.getFirstChild(), "activityTemplateVersionID");
		// The old template version id becomes the activity's id attribute before its element is
		// replaced by ecName.
		ebp.setAttributeNS(null, "id", atvID.getTextContent());
		Element ecName = doc.createElementNS(NS, "ecName");
		Element activityTypeID = XMLHelperTools.nextElement(ebp.getFirstChild(), "activityTypeID");
		String activityType = activityTypeID.getTextContent();
		// ecName takes the old version id's position. Its text is set further down, once the
		// activity type is final.
		ebp.replaceChild(ecName, atvID);

		// Everything inserted before executionControlProperties below keeps its insertion order:
		// operationName, configurationName, name, description, implementationClass, classPaths,
		// classLoaderUsage, systemComponent, guiContextID.
		Element ecp = XMLHelperTools.nextElement(ebp.getFirstChild(), "executionControlProperties");

		Element operationName = XMLHelperTools.nextElement(ebp.getFirstChild(), "operationName");
		// operationName is moved, not copied, into the first slot before
		// executionControlProperties.
		ebp.insertBefore(operationName, ecp);

		Element confNameSpace = XMLHelperTools.nextElement(ebp.getFirstChild(), "configurationNamespace");
		Element confName = doc.createElementNS(NS, "configurationName");
		String configurationName = confNameSpace.getTextContent();
		boolean adept2Component = false;
		confName.setTextContent(configurationName);
		if (confName.getTextContent().length() > 0
				&& !confName.getTextContent().toLowerCase(Locale.ENGLISH).contains("fixme")) {
			// For the generic component type, the configuration name becomes the type used for
			// every lookup below; tUpdate_10_11 fills that name with the old type id. Example:
			// namespace de.x.Foo gives ecName de.x.Foo, since no mapping applies, and the property
			// keys de.x.Foo.Implementation and de.x.Foo.ClassPath.
			if (activityType.equals("ADEPT2_COMPONENT")) {
				activityType = configurationName;
				adept2Component = true;
			}
			ebp.insertBefore(confName, ecp);
		}
		// Example: the type SQL is renamed through getNewECDName. A type with no mapping, or the
		// generic type when the configuration name was unusable, is written as it is.
		ecName.setTextContent(getNewECDName(activityType));

		Element nameElement = doc.createElementNS(NS, "name");
		if (name.length() > 0) {
			nameElement.setTextContent(name);
		} else {
			nameElement.setTextContent("FIXME ACTIVITY NAME");
		}
		ebp.insertBefore(nameElement, ecp);

		Element descElement = doc.createElementNS(NS, "description");
		// The node's description is copied as is, even when empty.
		descElement.setTextContent(description);
		ebp.insertBefore(descElement, ecp);

		Element implementationClass = doc.createElementNS(NS, "implementationClass");
		// The class is looked up now but written only after the configurations are read. This is
		// because a ClassName entry from activityTypeConfiguration can stand in when the
		// properties have none.
		String implementationClazz = getImplementationClass(activityType);
		ebp.insertBefore(implementationClass, ecp);

		Element classPaths = doc.createElementNS(NS, "classPaths");
		fillClassPaths(doc, classPaths, activityType, adept2Component);
		adept2Component = false;
		// As the export writes it: no classPaths element without entries.
		if (classPaths.hasChildNodes()) {
			ebp.insertBefore(classPaths, ecp);
		}

		Element classLoaderUsage = doc.createElementNS(NS, "classLoaderUsage");
		// Components without a class path load from the platform, as the shipped ones do; a class
		// path is only read by a loader of the activity's own.
		classLoaderUsage.setTextContent((classPaths.hasChildNodes() ? ClassLoaderUsage.NON_SHARED : ClassLoaderUsage.PLATFORM).name());
		// replaceChild drops configurationNamespace, and the insertBefore below then moves
		// classLoaderUsage on to its place before executionControlProperties.
		ebp.replaceChild(classLoaderUsage, confNameSpace);
		ebp.insertBefore(classLoaderUsage, ecp);

		Element systemComponent = doc.createElementNS(NS, "systemComponent");
		String sc = getSystemComponent(activityType);
		if (sc != null) {
			systemComponent.setTextContent(sc);
			ebp.insertBefore(systemComponent, ecp);
		}

		Element guiContextID = XMLHelperTools.nextElement(ebp.getFirstChild(), "guiContextID");
		// activityTypeID is dropped by letting guiContextID take its place. insertBefore then
		// moves guiContextID on to its slot before executionControlProperties.
		ebp.replaceChild(guiContextID, activityTypeID);
		ebp.insertBefore(guiContextID, ecp);

		Element testMode = XMLHelperTools.nextElement(ebp.getFirstChild(), "testMode");

		Element supportsViewOnly = XMLHelperTools.nextElement(ebp.getFirstChild(), "supportsViewOnly");
		// supportsViewOnly, which tUpdate_13_14 put after guiContextID, is moved before testMode.
		// supportsTestExecution then takes testMode's position.
		ebp.insertBefore(supportsViewOnly, testMode);

		Element supportsTestExecution = doc.createElementNS(NS, "supportsTestExecution");
		// NO_TEST gives false and any other text gives true. Since tUpdate_6_7 sets every activity
		// to NO_TEST, a template that went through that step ends with false.
		supportsTestExecution.setTextContent(Boolean.toString(!testMode.getTextContent().equals("NO_TEST")));
		ebp.replaceChild(supportsTestExecution, testMode);

		Element atc = XMLHelperTools.nextElement(ebp.getFirstChild(), "activityTypeConfiguration");
		Element conf = null;
		if (atc != null) {
			conf = doc.createElementNS(NS, "configuration");
			// activityTypeConfiguration entries come first in the merged configuration. Its
			// ClassName entry, if any, is the fallback implementation class.
			String clazz = copyConfiguration(doc, conf, XMLHelperTools.nextElement(atc.getFirstChild(), "atcEntry"));
			if (implementationClazz == null) {
				implementationClazz = clazz;
			}
		}
		// applicationConfiguration entries are appended after those of activityTypeConfiguration
		// in the same element. A ClassName among them is not used as the fallback.
		Element ac = XMLHelperTools.nextElement(ebp.getFirstChild(), "applicationConfiguration");
		if (ac != null) {
			if (conf == null) {
				conf = doc.createElementNS(NS, "configuration");
			}
			copyConfiguration(doc, conf, XMLHelperTools.nextElement(ac.getFirstChild(), "acEntry"));
		}
		if (implementationClazz == null) {
			problemsOccurred = true;
			implementationClazz = "FIXME IMPLEMENTATION CLASS";
		}
		implementationClass.setTextContent(implementationClazz);
		// The merged element takes the place of activityTypeConfiguration, or of
		// applicationConfiguration when only that exists, and the other one is removed. It is
		// moved once more, before parameterChangePolicy, further down.
		if (conf != null) {
			if (atc != null) {
				ebp.replaceChild(conf, atc);
				if (ac != null) {
					ebp.removeChild(ac);
				}
			} else {
				ebp.replaceChild(conf, ac);
			}
		}

		// Test configurations are merged the same way: testActivityTypeConfiguration entries
		// first, then testApplicationConfiguration entries.
		Element tatc = XMLHelperTools.nextElement(ebp.getFirstChild(), "testActivityTypeConfiguration");
		Element testConf = null;
		if (tatc != null) {
			testConf = doc.createElementNS(NS, "testConfiguration");
			copyConfiguration(doc, testConf, XMLHelperTools.nextElement(tatc.getFirstChild(), "tatcEntry"));
		}
		Element tac = XMLHelperTools.nextElement(ebp.getFirstChild(), "testApplicationConfiguration");
		if (tac != null) {
			if (testConf == null) {
				testConf = doc.createElementNS(NS, "testConfiguration");
			}
			copyConfiguration(doc, testConf, XMLHelperTools.nextElement(tac.getFirstChild(), "tacEntry"));
		}
		if (testConf != null) {
			if (tatc != null) {
				ebp.replaceChild(testConf, tatc);
				if (tac != null) {
					ebp.removeChild(tac);
				}
			} else {
				ebp.replaceChild(testConf, tac);
			}
		}

		Element isAbstract = XMLHelperTools.nextElement(ebp.getFirstChild(), "isAbstract");
		// isAbstract's value is discarded; every converted activity gets the FIXED policy at
		// isAbstract's position.
		Element pcp = doc.createElementNS(NS, "parameterChangePolicy");
		pcp.setTextContent(ParameterChangePolicy.FIXED.name());
		ebp.replaceChild(pcp, isAbstract);

		// codeDescriptors is removed without being carried over.
		Element codeDescriptors = XMLHelperTools.nextElement(ebp.getFirstChild(), "codeDescriptors");
		if (codeDescriptors != null) {
			ebp.removeChild(codeDescriptors);
		}
		// insertBefore moves the merged elements, so they end in the order configuration,
		// testConfiguration, parameterChangePolicy, wherever they were placed above.
		if (conf != null) {
			ebp.insertBefore(conf, pcp);
		}
		if (testConf != null) {
			ebp.insertBefore(testConf, pcp);
		}

		// Walks from the first parameter block over every later element sibling. A block not named
		// inputParameters is searched for outputParameter children.
		Node parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "outputParameters");
		}
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			System.out.println("Parameters found: " + parameters.getNodeName());
			Element parameter;
			if (parameters.getNodeName().equals("inputParameters")) {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}

			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
				fixParameter_15_16(doc, parameter);
			}
		}
	}

	/**
	 * Returns the property for the type plus .Implementation, for example key SQL.Implementation
	 * for type SQL. Returns null when the properties have no such key.
	 */
	private static String getImplementationClass(String activityType) {
		return (String) runtimeProperties.get(activityType.concat(".Implementation"));
	}

	/**
	 * The entries are those of the component (entity type ECD) in one classPath element, as the
	 * export writes class paths; empty entries are left out, and so is a classPath without entries.
	 */
	private static void fillClassPaths(Document doc, Element cpsElement, String activityType,
			boolean adept2Component) {
		Element cpElement = doc.createElementNS(NS, "classPath");
		cpElement.setAttributeNS(null, "entityType", ActivityModelEntityType.ECD.name());
		// Example: de.x.Foo.ClassPath set to lib/a.jar; ;lib/b.jar gives the entries lib/a.jar and
		// lib/b.jar, because the blank middle part is empty after trim.
		String classPaths = (String) runtimeProperties.get(activityType.concat(".ClassPath"));
		if (classPaths != null) {
			String classPath[] = classPaths.split(";");
			for (String cp : classPath) {
				addClassPathEntry(doc, cpElement, cp.trim());
			}
		} else if (adept2Component) {
			classPaths = runtimeProperties.getProperty("ADEPT2_COMPONENT.ClassPath");
			if (classPaths != null) {
				String classPath[] = classPaths.split(";");
				for (String cp : classPath) {
					addClassPathEntry(doc, cpElement, cp.trim());
				}
			}
		} else {
			problemsOccurred = true;
			addClassPathEntry(doc, cpElement, "FIXME CLASS PATH");
		}
		if (cpElement.hasChildNodes()) {
			cpsElement.appendChild(cpElement);
		}
	}

	/**
	 * Empty strings are skipped, which is how blank segments of a ;-separated list disappear.
	 */
	private static void addClassPathEntry(Document doc, Element cpElement, String cp) {
		if (cp.length() > 0) {
			Element entry = doc.createElementNS(NS, "entry");
			entry.setTextContent(cp);
			cpElement.appendChild(entry);
		}
	}

	/**
	 * Returns a fixed Base64 value when the .SystemEnvironment property equals true in any letter
	 * case, and null otherwise. A null result makes fixActivity_15_16 omit systemComponent.
	 */
	private static String getSystemComponent(String activityType) {
		String sc = (String) runtimeProperties.get(activityType.concat(".SystemEnvironment"));
		if (sc != null && sc.equalsIgnoreCase("true")) {
			byte[] source = { 1 };
			sc = Base64.encodeBytes(source);
		} else {
			sc = null;
		}
		return sc;
	}

	/**
	 * Appends one configurationEntry to conf for the given first old entry and for every following
	 * element sibling, whatever its name. Each entry keeps the name attribute, is marked not
	 * fixed, and has its data and library directory placeholders rewritten. Returns the rewritten
	 * text of the last entry named ClassName, or null if there is none.
	 */
	private static String copyConfiguration(Document doc, Element conf, Element oldConfChild) {
		String className = null;
		for (Element oldConf = oldConfChild; oldConf != null; oldConf = XMLHelperTools.nextElement(oldConf)) {
			Element confChild = doc.createElementNS(NS, "configurationEntry");
			String name = oldConf.getAttribute("name");
			confChild.setAttributeNS(null, "name", name);
			confChild.setAttributeNS(null, "fixed", Boolean.toString(false));
			// Each placeholder is replaced wherever it occurs in the text, not only at the start.
			String entry = oldConf.getTextContent().replace("%ADEPT2_DATA_DIR%", "${arflow:arflow.datadir}");
			entry = entry.replace("%ADEPT2_LIB_DIR%", "${arflow:arflow.libdir}");
			if (name.equals("ClassName")) {
				className = entry;
			}

			confChild.setTextContent(entry);
			conf.appendChild(confChild);
		}
		return className;
	}

	/**
	 * Rewrites a referencedProcess, which tUpdate_13_14 builds from a lightWeightProcess. It drops
	 * the activityTypeID that tUpdate_8_9 set to LWP and converts each input and output parameter.
	 */
	private static void fixReferencedProcess_15_16(Document doc, Element ebp) {
		System.out.println("Fix ReferencedProcess: " + ebp.getNodeName());
		Element activityTypeID = XMLHelperTools.nextElement(ebp.getFirstChild(), "activityTypeID");
		ebp.removeChild(activityTypeID);

		Node parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "outputParameters");
		}
		// Same sibling walk as in updateTemplate_15_16: only blocks named inputParameters or
		// outputParameters yield parameters.
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			Element parameter = null;
			if (parameters.getNodeName().equals("inputParameters")) {
				System.out.println("LWP parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else if (parameters.getNodeName().equals("outputParameters")) {
				System.out.println("LWP parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}
			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
				fixParameter_15_16(doc, parameter);
			}
		}
	}

	/**
	 * Converts the embedded template by recursing into updateTemplate_15_16, so processes nested
	 * at any depth are handled. It then removes the activityTypeID found by a search that starts
	 * at the template element.
	 */
	private static void fixEmbeddedProcess_15_16(Document doc, Element ebp) {
		System.out.println("Fix EmbeddedProcess: " + ebp.getNodeName());
		Element template = XMLHelperTools.nextElement(ebp.getFirstChild(), "template");
		updateTemplate_15_16(doc, template);
		Element activityTypeID = XMLHelperTools.nextElement(template, "activityTypeID");
		ebp.removeChild(activityTypeID);
	}

	/**
	 * Converts the inner EBP with the enclosing node's name and description, then removes the
	 * activityTypeID found by a search that starts at the inner EBP element. Finally it converts
	 * the varParEBP's own parameters.
	 */
	private static void fixVarParEBP_15_16(Document doc, Element ebp, String name, String description) {
		System.out.println("Fix VarParEBP: " + ebp.getNodeName());
		Element varParEBP = XMLHelperTools.nextElement(ebp.getFirstChild(), "executableBusinessProcess");
		if (varParEBP != null) {
			Element ebpChild = XMLHelperTools.nextElement(varParEBP.getFirstChild());
			if (ebpChild != null) {
				fixEBP_15_16(doc, ebpChild, name, description);
			}
		}
		Element activityTypeID = XMLHelperTools.nextElement(varParEBP, "activityTypeID");
		ebp.removeChild(activityTypeID);

		Node parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(ebp.getFirstChild(), "outputParameters");
		}
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			Element parameter = null;
			if (parameters.getNodeName().equals("inputParameters")) {
				System.out.println("LWP parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else if (parameters.getNodeName().equals("outputParameters")) {
				System.out.println("LWP parameters found: " + parameters.getNodeName());
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}
			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
				fixParameter_15_16(doc, parameter);
			}
		}
	}

	/**
	 * Applies the version 16 parameter changes: userDefinedType becomes udtName when non-empty and
	 * is removed when empty. isFormEnabled and isStreamReplaceable from tUpdate_7_8 are removed,
	 * and activityTypeParameterConfiguration becomes configuration. Example: position, an
	 * atpcEntry since tUpdate_7_8, ends as a configurationEntry named position with fixed false.
	 */
	private static void fixParameter_15_16(Document doc, Element parameter) {
		System.out.println("Fix parameter: " + parameter.getNodeName());
		Element userdefined = XMLHelperTools.nextElement(parameter.getFirstChild(), "userDefinedType");
		if (userdefined != null) {
			Element udtName = doc.createElementNS(NS, "udtName");
			String udt = userdefined.getTextContent();
			udtName.setTextContent(udt);
			if (udt.length() > 0) {
				parameter.replaceChild(udtName, userdefined);
			} else {
				parameter.removeChild(userdefined);
			}
		}

		Element formEnabled = XMLHelperTools.nextElement(parameter.getFirstChild(), "isFormEnabled");
		if (formEnabled != null) {
			parameter.removeChild(formEnabled);
		}

		Element streamReplaceable = XMLHelperTools.nextElement(parameter.getFirstChild(), "isStreamReplaceable");
		if (streamReplaceable != null) {
			parameter.removeChild(streamReplaceable);
		}

		Element patc = XMLHelperTools.nextElement(parameter.getFirstChild(), "activityTypeParameterConfiguration");
		if (patc != null) {
			Element conf = doc.createElementNS(NS, "configuration");
			copyConfiguration(doc, conf, XMLHelperTools.nextElement(patc.getFirstChild(), "atpcEntry"));
			parameter.replaceChild(conf, patc);
		}
		Element pdc = XMLHelperTools.nextElement(parameter.getFirstChild(), "pluginDataContainer");
		fixPluginDataContainer(pdc);
	}

	/**
	 * Maps thirteen legacy activity type names to component descriptor names. Any other name,
	 * including one already in the new form, is returned unchanged.
	 */
	private static String getNewECDName(String oldECDName) {
		String newECDName;
		if (oldECDName.equals("FORM")) {
			newECDName = "de.bellero.form.GeneratedForm";
		} else if (oldECDName.equals("UserForm")) {
			newECDName = "de.bellero.form.Form";
		} else if (oldECDName.equals("JAVA")) {
			newECDName = "de.bellero.java.StaticJavaCall";
		} else if (oldECDName.equals("SQL")) {
			newECDName = "de.bellero.db.SQL";
		} else if (oldECDName.equals("BSH")) {
			newECDName = "de.bellero.tools.BSH";
		} else if (oldECDName.equals("XORPredicate")) {
			newECDName = "de.bellero.rules.XOR";
		} else if (oldECDName.equals("EXE")) {
			newECDName = "de.bellero.exe.EXE";
		} else if (oldECDName.equals("ASYNC_EXE_FORM")) {
			newECDName = "de.bellero.exe.AsyncExeForm";
		} else if (oldECDName.equals("de.bellero.tools.xml.XSLT")) {
			newECDName = "de.bellero.xml.XSLT";
		} else if (oldECDName.equals("OpenOfficeBatchIntegrator")) {
			newECDName = "de.bellero.openoffice.BatchIntegrator";
		} else if (oldECDName.equals("OpenOfficeIntegrator")) {
			newECDName = "de.bellero.openoffice.Integrator";
		} else if (oldECDName.equals("WS")) {
			newECDName = "de.bellero.webservice.AxisWS";
		} else if (oldECDName.equals("XPath")) {
			newECDName = "de.bellero.xml.XPath";
		} else {
			newECDName = oldECDName;
		}
		return newECDName;
	}

	/**
	 * Template step 14 to 15. The root's id is handed down so every embedded template gets the
	 * same id.
	 */
	static void tUpdate_14_15(Document doc) {
		Element template = doc.getDocumentElement();
		String parentTemplateID = template.getAttribute("id");
		updateTemplate_14_15(doc, template, parentTemplateID, getStructuralData(template));
		fixVersion(doc, "15");
	}

	/**
	 * Converts one template and, recursively, the templates of embedded processes, whether direct
	 * or inside a varParEBP. It adds a missing description and clears the staff assignment rule of
	 * AND splits, AND joins, XOR joins and loop starts. It also removes isAbortable from each EBP
	 * and moves decision edge codes into attributes.
	 */
	private static void updateTemplate_14_15(Document doc, Element template, String parentTemplateID,
			Map<String, String> structuralData) {
		Element description = XMLHelperTools.nextElement(template.getFirstChild(), "description");
		// A missing description is added empty before processType. Without processType,
		// insertBefore with null appends it.
		if (description == null) {
			description = doc.createElementNS(NS, "description");
			Element processType = XMLHelperTools.nextElement(template.getFirstChild(), "processType");
			System.out.println("Added template description.");
			template.insertBefore(description, processType);
		}

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Element nodeElement = XMLHelperTools.nextElement(nodes.getFirstChild()); nodeElement != null; nodeElement = XMLHelperTools
				.nextElement(nodeElement)) {
			String nodeID = nodeElement.getAttribute("id");
			// The node's type comes from structuralData by node id; a node without an entry keeps
			// its rule.
			if (structuralData.containsKey(nodeID)) {
				String type = structuralData.get(nodeID);
				if (type.equals(ProcessConstants.NodeType.NT_AND_SPLIT.name())
						|| type.equals(ProcessConstants.NodeType.NT_AND_JOIN.name())
						|| type.equals(ProcessConstants.NodeType.NT_XOR_JOIN.name())
						|| type.equals(ProcessConstants.NodeType.NT_STARTLOOP.name())) {
					Node sarNode = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "staffAssignmentRule");
					// Example: a node whose structural type is NT_AND_SPLIT ends with an empty
					// staffAssignmentRule, while a type not in this list keeps its rule.
					sarNode.setTextContent("");
				}
			}
			Node ebpElem = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "executableBusinessProcess");
			if (ebpElem != null) {
				Element ebpChild = XMLHelperTools.nextElement(ebpElem.getFirstChild());
				if (ebpChild != null) {
					// Runs for every EBP kind and reads executionControlProperties and its
					// isAbortable child from the EBP content.
					removeAbortable(ebpChild);

					if (XMLHelperTools.hasTagName(ebpChild, "activity")) {
						// decisions
						Element edgeCodesElement = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "edgeCodes");
						if (edgeCodesElement != null) {
							// Example: an edgeCode with key 3 and text 7, together with a
							// decisionStatement whose decisionID is 3, gives that statement
							// edgeCode=7. The edgeCodes and decisionIDs elements are removed
							// afterwards.
							Map<Long, Long> edgeCodes = getEdgeCodes(edgeCodesElement);
							Element decStmtsElem = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "decisionStatements");
							if (decStmtsElem != null) {
								for (Element decStmt = XMLHelperTools.nextElement(decStmtsElem.getFirstChild(), "decisionStatement"); decStmt != null; decStmt = XMLHelperTools
										.nextElement(decStmt)) {
									Element decIDElem = XMLHelperTools.nextElement(decStmt.getFirstChild(), "decisionID");
									// The decisionID text is parsed as a Long so it can be looked
									// up in the edge code map.
									Long decID = Long.valueOf(decIDElem.getTextContent());
									Long edgeCode = edgeCodes.get(decID);
									decStmt.setAttributeNS(null, "edgeCode", edgeCode.toString());
									System.out.println("Update decision activity.");
								}
							}
							ebpChild.removeChild(edgeCodesElement);
						}
						Element decIDsElement = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "decisionIDs");
						if (decIDsElement != null) {
							ebpChild.removeChild(decIDsElement);
						}
					}

					if (XMLHelperTools.hasTagName(ebpChild, "embeddedProcess")) {
						Element embTemplate = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "template");
						// The embedded template's id is overwritten with the root template's id
						// before recursing, and the same root id is passed down again.
						embTemplate.setAttributeNS(null, "id", parentTemplateID);
						System.out.println("Update embedded process.");
						updateTemplate_14_15(doc, embTemplate, parentTemplateID, getStructuralData(embTemplate));
					}

					if (XMLHelperTools.hasTagName(ebpChild, "varParEBP")) {
						Element innerEBP = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "executableBusinessProcess");
						if (innerEBP != null) {
							Element innerEBPChild = XMLHelperTools.nextElement(innerEBP.getFirstChild());
							if (innerEBPChild != null) {
								System.out.println("Update inner process of VarPar.");
								removeAbortable(innerEBPChild);

								if (XMLHelperTools.hasTagName(innerEBPChild, "embeddedProcess")) {
									Element embTemplate = XMLHelperTools.nextElement(innerEBPChild.getFirstChild(), "template");
									embTemplate.setAttributeNS(null, "id", parentTemplateID);
									System.out.println("Update embedded process.");
									updateTemplate_14_15(doc, embTemplate, parentTemplateID, getStructuralData(embTemplate));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps each structuralNodeData's nodeID attribute to its type text. The first element child of
	 * structuralData is read whatever its tag, and reading stops at the first later element that
	 * is not structuralNodeData. A duplicate node id keeps the last type.
	 */
	private static Map<String, String> getStructuralData(Element template) {
		Map<String, String> structuralData = new HashMap<>();
		Element structure = XMLHelperTools.nextElement(template.getFirstChild(), "structuralData");
		Element structuralNodeData = XMLHelperTools.nextElement(structure.getFirstChild());
		while (structuralNodeData != null) {
			String nodeID = structuralNodeData.getAttribute("nodeID");
			Node typeNode = XMLHelperTools.nextElement(structuralNodeData.getFirstChild(), "type");
			structuralData.put(nodeID, typeNode.getTextContent());

			structuralNodeData = XMLHelperTools.nextElement(structuralNodeData);
			if (structuralNodeData != null && !XMLHelperTools.hasTagName(structuralNodeData, "structuralNodeData")) {
				break;
			}
		}
		return structuralData;
	}

	/**
	 * Maps the key attribute to the text, both parsed as Long, for the leading run of edgeCode
	 * children. A non-numeric value throws NumberFormatException, which ends the whole file's
	 * conversion in convertFile.
	 */
	private static Map<Long, Long> getEdgeCodes(Element edgeCodesElement) {
		Map<Long, Long> edgeCodes = new HashMap<>();
		Element edgeCodeChild = XMLHelperTools.nextElement(edgeCodesElement.getFirstChild());
		while (edgeCodeChild != null && XMLHelperTools.hasTagName(edgeCodeChild, "edgeCode")) {
			Long key = Long.valueOf(edgeCodeChild.getAttribute("key"));
			Long value = Long.valueOf(edgeCodeChild.getTextContent());
			edgeCodes.put(key, value);
			edgeCodeChild = XMLHelperTools.nextElement(edgeCodeChild.getNextSibling());
		}
		return edgeCodes;
	}

	/**
	 * Removes isAbortable from the element's executionControlProperties. In converted files,
	 * tUpdate_5_6 put it there for activities and tUpdate_8_9 for lightweight processes.
	 */
	private static void removeAbortable(Element ebpElement) {
		Node ecpChild = XMLHelperTools.nextElement(ebpElement.getFirstChild(), "executionControlProperties");
		Node abortable = XMLHelperTools.nextElement(ecpChild.getFirstChild(), "isAbortable");
		ecpChild.removeChild(abortable);
		System.out.println("Removed execution control property abortable.");
	}

	/**
	 * Template step 13 to 14. Activities gain supportsViewOnly=false directly after guiContextID.
	 * Each lightWeightProcess is rebuilt as a referencedProcess holding the same element children,
	 * plus fork=false after executionControlProperties.
	 */
	static void tUpdate_13_14(Document doc) {
		Node template = doc.getDocumentElement();

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node nodeElement = XMLHelperTools.nextElement(nodes.getFirstChild()); nodeElement != null; nodeElement = XMLHelperTools
				.nextElement(nodeElement)) {
			Node ebpElement = XMLHelperTools.nextElement(nodeElement.getFirstChild(), "executableBusinessProcess");
			if (ebpElement != null) {
				Element ebpChild = XMLHelperTools.nextElement(ebpElement.getFirstChild());
				if (ebpChild != null && XMLHelperTools.hasTagName(ebpChild, "activity")) {
					Node guiContext = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "guiContextID");
					Node viewOnly = doc.createElementNS(NS, "supportsViewOnly");
					viewOnly.setTextContent(Boolean.toString(false));
					Element nextChild = XMLHelperTools.nextElement(guiContext);
					// The new element is appended when guiContextID is the last element and
					// inserted after it otherwise. It is skipped when supportsViewOnly already
					// follows, so it is never added twice.
					if (nextChild == null)
						ebpChild.appendChild(viewOnly);
					else if (!XMLHelperTools.hasTagName(nextChild, "supportsViewOnly"))
						ebpChild.insertBefore(viewOnly, nextChild);
				} else if (ebpChild != null && XMLHelperTools.hasTagName(ebpChild, "lightWeightProcess")) {
					System.out.println("LWP found " + ebpChild);
					Node rpChild = doc.createElementNS(NS, "referencedProcess");
					NodeList childNodes = ebpChild.getChildNodes();
					// childNodes is live, and appendChild moves the item out of it, so --i
					// revisits the same index. Example: children [text, A, text, ecp] move A at
					// i=1, see the second text at i=1, then move ecp at i=2 followed by a new
					// fork. Text nodes stay behind and are dropped with the old element.
					for (int i = 0; i < childNodes.getLength(); ++i) {
						Element item = childNodes.item(i) instanceof Element ? (Element) childNodes.item(i) : null;
						System.out.println(item);
						if (item != null) {
							rpChild.appendChild(item);
							--i;
							if (XMLHelperTools.hasTagName(item, "executionControlProperties")) {
								Node forkChild = doc.createElementNS(NS, "fork");
								forkChild.setTextContent(Boolean.toString(false));
								rpChild.appendChild(forkChild);
							}
						}
					}
					ebpElement.replaceChild(rpChild, ebpChild);
				}
			}
		}
		fixVersion(doc, "14");
	}

	/**
	 * Template step 12 to 13. Every data element gets isPublic=false directly after identifierID
	 * and loses isFormEnabled and isStreamReplaceable, which tUpdate_7_8 had appended.
	 */
	static void tUpdate_12_13(Document doc) {
		Node template = doc.getDocumentElement();

		Node dataElements = XMLHelperTools.nextElement(template.getFirstChild(), "dataElements");
		for (Node dataElement = XMLHelperTools.nextElement(dataElements.getFirstChild()); dataElement != null; dataElement = XMLHelperTools
				.nextElement(dataElement)) {
			Node identifierID = XMLHelperTools.nextElement(dataElement.getFirstChild(), "identifierID");
			Node isPublic = doc.createElementNS(NS, "isPublic");
			isPublic.setTextContent("false");
			// replaceChild puts isPublic where identifierID was, and insertBefore puts
			// identifierID back in front of it, giving identifierID, isPublic.
			dataElement.replaceChild(isPublic, identifierID);
			dataElement.insertBefore(identifierID, isPublic);

			Node isFormEnabled = XMLHelperTools.nextElement(dataElement.getFirstChild(), "isFormEnabled");
			Node isStreamReplaceable = XMLHelperTools.nextElement(dataElement.getFirstChild(), "isStreamReplaceable");
			if (isFormEnabled != null) {
				dataElement.removeChild(isFormEnabled);
			}
			if (isStreamReplaceable != null) {
				dataElement.removeChild(isStreamReplaceable);
			}
		}
		fixVersion(doc, "13");
	}

	/**
	 * Template step 11 to 12: turns numeric ids into UUID strings through fixUUID. This covers the
	 * template id attribute, activity version ids, code ids, lightweight process template ids, and
	 * the identifierIDs of EBP, template and data element parameters. The name element is removed
	 * from activities and lightweight processes.
	 */
	static void tUpdate_11_12(Document doc) {
		Node template = doc.getDocumentElement();

		// The id attribute node itself is passed to fixUUID; for an attribute, getTextContent and
		// setTextContent read and write its value.
		Node idAttribute = template.getAttributes().getNamedItem("id");
		fixUUID(idAttribute, false);

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			System.out.println("Node found" + node);
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				// getFirstChild().getNextSibling() takes the second child node. That is the
				// content element when the EBP starts with a whitespace text node, as in indented
				// files.
				Node ebpChild = ebp.getFirstChild().getNextSibling();
				if (ebpChild != null) {

					if (ebpChild.getNodeName().equals("activity")) {
						Element nameNode = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "name");
						if (nameNode != null) {
							System.out.println("found name element in activity, removing.");
							ebpChild.removeChild(nameNode);
						}

						Node uuidNode = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "activityTemplateVersionID");
						// activityTemplateVersionID is not treated as an identifier, so -1 becomes
						// new UUID(-1, 0), that is ffffffff-ffff-ffff-0000-000000000000, rather
						// than a constant.
						fixUUID(uuidNode, false);

						Node codeDescriptorsNode = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "codeDescriptors");
						if (codeDescriptorsNode != null) {
							for (Node codeDescriptorNode = XMLHelperTools.nextElement(codeDescriptorsNode.getFirstChild(), "codeDescriptor"); codeDescriptorNode != null; codeDescriptorNode = XMLHelperTools
									.nextElement(codeDescriptorNode)) {
								Node codeIDNode = XMLHelperTools.nextElement(codeDescriptorNode.getFirstChild(), "codeID");
								// Each codeDescriptor's codeID is converted; tUpdate_15_16 later
								// drops codeDescriptors entirely.
								fixUUID(codeIDNode, false);
							}
						}
					}

					else if (ebpChild.getNodeName().equals("lightWeightProcess")) {
						// name in lwp
						Element nameNode = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "name");
						if (nameNode != null) {
							System.out.println("found name element in activity, removing.");
							ebpChild.removeChild(nameNode);
						}

						// fix template UUID
						Element templateIDNode = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "templateID");
						// The lightweight process's templateID is converted the same way, not as
						// an identifier.
						fixUUID(templateIDNode, false);
					}

					// Runs for every EBP kind, after the kind-specific conversions.
					fixParameterIdentifierUUIDs(ebpChild);

				}
			}
		}

		// template data elements
		Node dataElements = XMLHelperTools.nextElement(template.getFirstChild(), "dataElements");
		// Data element identifierIDs are identifiers, so -1 and -2 map to the special constants.
		for (Node dataElement = XMLHelperTools.nextElement(dataElements.getFirstChild(), "dataElement"); dataElement != null; dataElement = XMLHelperTools
				.nextElement(dataElement)) {
			Element identifierNode = XMLHelperTools.nextElement(dataElement.getFirstChild(), "identifierID");
			fixUUID(identifierNode, true);
		}

		// The template's own parameter identifiers are converted after all node EBPs.
		fixParameterIdentifierUUIDs(template);

		fixVersion(doc, "12");

	}

	/**
	 * Converts the identifierID of every inputParameter under inputParameters and every
	 * outputParameter under outputParameters of parent. They are treated as identifiers, and each
	 * loop visits all element siblings after the first parameter, whatever their tag.
	 */
	private static void fixParameterIdentifierUUIDs(Node parent) {
		Node parameterNode = XMLHelperTools.nextElement(parent.getFirstChild(), "inputParameters");
		if (parameterNode != null) {
			parameterNode = XMLHelperTools.nextElement(parameterNode.getFirstChild(), "inputParameter");
		}
		for (; parameterNode != null; parameterNode = XMLHelperTools.nextElement(parameterNode)) {
			Element identifierNode = XMLHelperTools.nextElement(parameterNode.getFirstChild(), "identifierID");
			fixUUID(identifierNode, true);
		}
		parameterNode = XMLHelperTools.nextElement(parent.getFirstChild(), "outputParameters");
		if (parameterNode != null) {
			parameterNode = XMLHelperTools.nextElement(parameterNode.getFirstChild(), "outputParameter");
		}
		for (; parameterNode != null; parameterNode = XMLHelperTools.nextElement(parameterNode)) {
			Element identifierNode = XMLHelperTools.nextElement(parameterNode.getFirstChild(), "identifierID");
			fixUUID(identifierNode, true);
		}
	}

	/**
	 * Leaves a text that already parses as a UUID unchanged. Otherwise it derives a UUID from the
	 * old numeric id and writes it into the node.
	 */
	private static void fixUUID(Node uuidNode, boolean isIdentifier) {
		UUID uuid = null;
		String textContent = uuidNode.getTextContent();
		try {
			uuid = UUID.fromString(textContent);
		} catch (NumberFormatException e) {
			// ignore
		} catch (IllegalArgumentException e) {
			// ignore
		}

		if (uuid == null) {
			// None valid uuid existing, fix:
			System.out.println("no UUID at " + uuidNode + ", creating one...");
			String idString = textContent;
			// first character is letter -> remove that before parsing the number
			if (!Character.isDigit(textContent.charAt(0)) && textContent.charAt(0) != '-')
				idString = idString.substring(1);
			try {
				long oldID = Long.parseLong(idString);
				// Long.MIN_VALUE maps to UUID_NOT_EXISTING for any node. -1 and -2 map to the
				// universal and not-set identifier constants only when isIdentifier is true;
				// otherwise they follow the general rule.
				if (oldID == Long.MIN_VALUE) {
					uuid = CommonConstants.UUID_NOT_EXISTING;
					System.out.println("   ... using UUID_NOT_EXISING");
				} else if (isIdentifier && oldID == -1L) {
					uuid = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
					System.out.println("   ... using universal identifier,  " + uuid);
				} else if (isIdentifier && oldID == -2L) {
					uuid = ProcessConstants.IDENTIFIER_NOT_SET;
					System.out.println("   ... using identifier not set,  " + uuid);
				} else {
					// The old number becomes the most significant half, with the least significant
					// half zero. Example: 42 gives 00000000-0000-002a-0000-000000000000, so the
					// same old id always yields the same UUID.
					uuid = new UUID(oldID, 0);
					System.out.println("   ... using old ID,  " + uuid);
				}
			} catch (NumberFormatException e) {
				System.out.println(String.format("could not parse ID from %s, generating new UUID.", idString));
				// A text that is still not a number after the prefix is dropped gets a random
				// UUID, so two occurrences of the same such text receive different UUIDs.
				uuid = UUIDTools.createRandomUUID();
				System.out.println("  ... NFE! using random UUID " + uuid + "!!!");
			}

			uuidNode.setTextContent(uuid.toString());
		}
	}

	/**
	 * Template step 10 to 11: for each activity type id, renames the ComponentURI configuration
	 * entry. It moves InputParameter and OutputParameter entries onto the matching parameters as
	 * NativeDataType, and for the EXE types moves operationName into a CommandLineArguments entry.
	 * Types not listed become generic components: the old id moves into configurationNamespace and
	 * activityTypeID gets the generic literal.
	 */
	static void tUpdate_10_11(Document doc) {
		Node template = doc.getDocumentElement();
		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			System.out.println("Node found" + node);
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				Node ebpChild = ebp.getFirstChild().getNextSibling();
				// Both maps start empty, so non-activity EBPs and the listed no-change types add
				// no parameter configuration.
				Map<String, String> inputParameter = new HashMap<>();
				Map<String, String> outputParameter = new HashMap<>();
				if (ebpChild != null) {

					if (ebpChild.getNodeName().equals("activity")) {
						System.out.print("Activity found: ");

						Node name = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "name");
						System.out.println(name.getTextContent());

						Node operationName = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "operationName");
						String opName = operationName.getTextContent();
						Node activityTypeID = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "activityTypeID");
						String actTypeID = activityTypeID.getTextContent();

						Node activityTypeConfiguration = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "activityTypeConfiguration");
						if (activityTypeConfiguration == null) {
							// This node is skipped; the remaining nodes of the template are still
							// visited.
							continue;
						}

						// String switch on the old type id. In each case only the first
						// ComponentURI entry is renamed, and it keeps its text under the new name.
						switch (actTypeID) {
						case "de.bellero.java.StaticJavaCall":
							replaceComponentURI("ClassName", activityTypeConfiguration, doc);
							inputParameter = getNativeDataTypes("InputParameter", activityTypeConfiguration);
							outputParameter = getNativeDataTypes("OutputParameter", activityTypeConfiguration);
							break;
						case "de.bellero.exe.EXE":
						case "ASYNC_EXE":
						case "ASYNC_EXE_FORM":
							// For the three EXE type ids, the operation name becomes the
							// CommandLineArguments entry and operationName is left empty.
							replaceComponentURI("CommandURI", activityTypeConfiguration, doc);
							operationName.setTextContent("");
							Element atcEntry = doc.createElementNS(NS, "atcEntry");
							atcEntry.setAttributeNS(null, "name", "CommandLineArguments");
							atcEntry.setTextContent(opName);
							activityTypeConfiguration.appendChild(atcEntry);
							break;
						case "de.bellero.webservice.AxisWS":
							replaceComponentURI("WebServiceURI", activityTypeConfiguration, doc);
							inputParameter = getNativeDataTypes("InputParameter", activityTypeConfiguration);
							outputParameter = getNativeDataTypes("OutputParameter", activityTypeConfiguration);
							break;
						case "de.bellero.form.GeneratedForm":
						case "NULL":
						case "EJB":
						case "LWP":
						case "de.bellero.openoffice.Integrator":
						case "TEST":
						case "de.bellero.rules.XOR":
							// No changes required
							break;
						default:
							replaceComponentURI("ClassName", activityTypeConfiguration, doc);

							// One specific type id also gets a fixed ClassName entry appended
							// after the renamed one. copyConfiguration later returns the last
							// ClassName, which is this appended entry.
							if (actTypeID.equals("AmazonPAR")) {
								Element atce = doc.createElementNS(NS, "atcEntry");
								atce.setAttributeNS(null, "name", "ClassName");
								atce.setTextContent("examples.november2006.amazon.PrepareAmazonRequestActivity");
								activityTypeConfiguration.appendChild(atce);
							}
							Node configurationNamespace = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "configurationNamespace");
							// The old type id is kept in configurationNamespace. fixActivity_15_16
							// later reads it back as the configuration name and uses it as the
							// activity type for property lookups.
							configurationNamespace.setTextContent(actTypeID);

							activityTypeID.setTextContent("ADEPT2_COMPONENT");
							inputParameter = getNativeDataTypes("InputParameter", activityTypeConfiguration);
							outputParameter = getNativeDataTypes("OutputParameter", activityTypeConfiguration);
						}
					}
					// Only non-empty maps touch the parameters, so existing NativeDataType entries
					// survive when the activity configuration had none for that direction.
					if (inputParameter.size() > 0) {
						Node parameters = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "inputParameters");
						addParameterConfiguration(doc, parameters, inputParameter);
					}

					if (outputParameter.size() > 0) {
						Node parameters = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "outputParameters");
						addParameterConfiguration(doc, parameters, outputParameter);
					}

				}
			}
		}
		fixVersion(doc, "11");
	}

	/**
	 * Replaces the first atcEntry named ComponentURI with a new atcEntry named newName that
	 * carries the same text. Later ComponentURI entries, and a configuration without one, are left
	 * as they are.
	 */
	private static void replaceComponentURI(String newName, Node activityTypeConfiguration, Document doc) {
		Element componentURI = XMLHelperTools.nextElement(activityTypeConfiguration.getFirstChild(), "atcEntry");
		while (componentURI != null) {
			if (!componentURI.getAttribute("name").equals("ComponentURI")) {
				componentURI = XMLHelperTools.nextElement(componentURI);
				continue;
			}
			String value = componentURI.getTextContent();
			Element newATCEntry = doc.createElementNS(NS, "atcEntry");
			newATCEntry.setAttributeNS(null, "name", newName);
			newATCEntry.setTextContent(value);
			activityTypeConfiguration.replaceChild(newATCEntry, componentURI);
			break;
		}
	}

	/**
	 * Removes every atcEntry whose name starts with direction and returns them as a name-to-text
	 * map. The next sibling is read before removal because a removed node has no siblings.
	 * Example: entries InputParameterA=int and ClassName=x with direction InputParameter return
	 * {InputParameterA=int} and leave ClassName in place.
	 */
	private static Map<String, String> getNativeDataTypes(String direction, Node activityTypeConfiguration) {
		Map<String, String> result = new HashMap<>();
		Element atcEntry = XMLHelperTools.nextElement(activityTypeConfiguration.getFirstChild(), "atcEntry");
		Element nextatcEntry;
		while (atcEntry != null) {
			String name = atcEntry.getAttribute("name");
			String value = atcEntry.getTextContent();
			if (name.startsWith(direction)) {
				result.put(name, value);
				nextatcEntry = XMLHelperTools.nextElement(atcEntry);
				atcEntry = (Element) activityTypeConfiguration.removeChild(atcEntry);
			} else {
				nextatcEntry = XMLHelperTools.nextElement(atcEntry);
			}
			atcEntry = nextatcEntry;
		}
		return result;
	}

	/**
	 * Gives each parameter in the block a NativeDataType atpcEntry for every map key that contains
	 * the parameter's name, creating activityTypeParameterConfiguration when it is missing.
	 * Matching is by substring over a HashMap, so one parameter can collect several entries in no
	 * fixed order. Example: a parameter named Param matches every key, since all keys start with
	 * InputParameter or OutputParameter.
	 */
	private static void addParameterConfiguration(Document doc, Node parameters, Map<String, String> entries) {
		Node parameter;
		if (parameters.getNodeName().equals("inputParameters")) {
			parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
		} else {
			parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
		}

		for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
			Node parameterName = XMLHelperTools.nextElement(parameter.getFirstChild(), "name");
			String name = parameterName.getTextContent();
			Node activityTypeParameterConfiguration = XMLHelperTools.nextElement(parameter.getFirstChild(), "activityTypeParameterConfiguration");
			if (activityTypeParameterConfiguration != null) {
				Element atcChild = XMLHelperTools.nextElement(activityTypeParameterConfiguration.getFirstChild(), "atpcEntry");
				while (atcChild != null) {
					// Existing NativeDataType entries are removed before new ones are added.
					if (atcChild.getAttribute("name").equals("NativeDataType")) {
						activityTypeParameterConfiguration.removeChild(atcChild);
					}
					atcChild = XMLHelperTools.nextElement(atcChild);
				}
			}

			for (Map.Entry<String, String> entry : entries.entrySet()) {
				if (entry.getKey().contains(name)) {
					Element atpcEntry = doc.createElementNS(NS, "atpcEntry");
					atpcEntry.setAttributeNS(null, "name", "NativeDataType");
					atpcEntry.setTextContent(entry.getValue());
					if (activityTypeParameterConfiguration == null) {
						activityTypeParameterConfiguration = doc.createElementNS(NS, "activityTypeParameterConfiguration");
						parameter.appendChild(activityTypeParameterConfiguration);
					}
					activityTypeParameterConfiguration.appendChild(atpcEntry);
				}

			}
		}
	}

	/**
	 * Template step 9 to 10. supervisorAgent's text becomes an agentID child and
	 * supervisorOrgPosition's text an orgPositionID child, both named supervisor, and
	 * supervisorOrgPosition is removed. Example: after tUpdate_5_6 both texts are
	 * Integer.MIN_VALUE, so agentID and orgPositionID become -2147483648.
	 */
	static void tUpdate_9_10(Document doc) {
		Node template = doc.getDocumentElement();
		Node supervisorAgent = XMLHelperTools.nextElement(template.getFirstChild(), "supervisorAgent");
		Node supervisorOrgPosition = XMLHelperTools.nextElement(supervisorAgent, "supervisorOrgPosition");

		Node agentID = doc.createElementNS(NS, "agentID");
		agentID.setTextContent(supervisorAgent.getTextContent());

		Node agentName = doc.createElementNS(NS, "agentName");
		agentName.setTextContent("supervisor");

		Node orgPositionID = doc.createElementNS(NS, "orgPositionID");
		orgPositionID.setTextContent(supervisorOrgPosition.getTextContent());

		Node orgPositionName = doc.createElementNS(NS, "orgPositionName");
		orgPositionName.setTextContent("supervisor");

		// Clearing the text removes the old id text node, so the element ends with only the four
		// new children.
		supervisorAgent.setTextContent(null);
		supervisorAgent.appendChild(agentID);
		supervisorAgent.appendChild(agentName);
		supervisorAgent.appendChild(orgPositionID);
		supervisorAgent.appendChild(orgPositionName);
		template.removeChild(supervisorOrgPosition);

		fixVersion(doc, "10");
	}

	/**
	 * Template step 8 to 9. Empty staff assignment rules become Agent(). Each lightWeightProcess
	 * gets activityTypeID=LWP and then executionControlProperties right after its name, with
	 * abortable and suspensible true and resettable and closable false.
	 */
	static void tUpdate_8_9(Document doc) {
		Node template = doc.getDocumentElement();

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Element staffAssignmentRule = XMLHelperTools.nextElement(node.getFirstChild(), "staffAssignmentRule");
			// tUpdate_4_5 gives every node a rule, which is empty when no activity supplied a
			// value; those empty rules become Agent() here.
			if (staffAssignmentRule.getTextContent().length() == 0) {
				staffAssignmentRule.setTextContent("Agent()");
			}
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				Node ebpChild = ebp.getFirstChild().getNextSibling();
				if (ebpChild != null && ebpChild.getNodeName().equals("lightWeightProcess")) {
					Node name = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "name");
					Node placeToInsert = XMLHelperTools.nextElement(name);

					Node isAbortable = doc.createElementNS(NS, "isAbortable");
					isAbortable.setTextContent("true");
					Node isSuspensible = doc.createElementNS(NS, "isSuspensible");
					isSuspensible.setTextContent("true");
					Node isResettable = doc.createElementNS(NS, "isResettable");
					isResettable.setTextContent("false");
					Node isClosable = doc.createElementNS(NS, "isClosable");
					isClosable.setTextContent("false");
					Node executionControlProperties = doc.createElementNS(NS, "executionControlProperties");
					executionControlProperties.appendChild(isAbortable);
					executionControlProperties.appendChild(isSuspensible);
					executionControlProperties.appendChild(isResettable);
					executionControlProperties.appendChild(isClosable);
					if (placeToInsert != null) {
						ebpChild.insertBefore(executionControlProperties, placeToInsert);
					} else {
						ebpChild.appendChild(executionControlProperties);
					}

					Node activityTypeID = doc.createElementNS(NS, "activityTypeID");
					activityTypeID.setTextContent("LWP");
					// activityTypeID goes directly before the new properties, giving the order
					// name, activityTypeID, executionControlProperties.
					ebpChild.insertBefore(activityTypeID, executionControlProperties);

				}

			}
		}
		fixVersion(doc, "9");
	}

	/**
	 * Template step 7 to 8. isResetable is renamed to isResettable inside activity execution
	 * control. Data elements and parameters get isFormEnabled and isStreamReplaceable set to true.
	 * A parameter's activityTypeConfiguration becomes an activityTypeParameterConfiguration with
	 * the same entries.
	 */
	static void tUpdate_7_8(Document doc) {
		Node template = doc.getDocumentElement();

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				Node ebpChild = ebp.getFirstChild().getNextSibling();
				if (ebpChild != null) {

					if (ebpChild.getNodeName().equals("activity")) {
						System.out.println("Activity found: " + ebpChild.getNodeName());

						Node executionControlProperties = XMLHelperTools.nextElement(ebpChild.getFirstChild(),
								"executionControlProperties");
						// isResetable sits inside executionControlProperties because tUpdate_5_6
						// moved it there.
						Node isResetable = XMLHelperTools.nextElement(executionControlProperties.getFirstChild(), "isResetable");
						Node isResettable = doc.createElementNS(NS, "isResettable");
						isResettable.setTextContent(isResetable.getTextContent());
						executionControlProperties.replaceChild(isResettable, isResetable);

					}

					Node parameters = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "inputParameters");
					if (parameters == null) {
						parameters = XMLHelperTools.nextElement(ebpChild.getFirstChild(), "outputParameters");
					}
					for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
						System.out.println("Parameter found: " + parameters.getNodeName());
						Node parameter;
						if (parameters.getNodeName().equals("inputParameters")) {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
						} else {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
						}
						for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
							Node activityTypeConfiguration = XMLHelperTools.nextElement(parameter.getFirstChild(), "activityTypeConfiguration");
							Node activityTypeParameterConfiguration = doc.createElementNS(NS, "activityTypeParameterConfiguration");

							// When a configuration exists, both flags go before it and the
							// atpcEntry copy replaces it in place; otherwise the flags are
							// appended at the end of the parameter.
							if (activityTypeConfiguration != null) {
								System.out.println("Parameter has activityTypeConfiguration...");
								Node formEnabled = doc.createElementNS(NS, "isFormEnabled");
								formEnabled.setTextContent("true");
								parameter.insertBefore(formEnabled, activityTypeConfiguration);
								Node streamReplaceable = doc.createElementNS(NS, "isStreamReplaceable");
								streamReplaceable.setTextContent("true");
								parameter.insertBefore(streamReplaceable, activityTypeConfiguration);

								// Each atcEntry becomes an atpcEntry with the same name and text.
								// Example: the position entry written by tUpdate_6_7 keeps its
								// name and value.
								for (Element atcEntry = XMLHelperTools.nextElement(activityTypeConfiguration.getFirstChild(), "atcEntry"); atcEntry != null; atcEntry = XMLHelperTools
										.nextElement(atcEntry)) {

									Element atpcEntry = doc.createElementNS(NS, "atpcEntry");
									atpcEntry.setAttributeNS(null, "name", atcEntry.getAttribute("name"));
									atpcEntry.setTextContent(atcEntry.getTextContent());

									activityTypeParameterConfiguration.appendChild(atpcEntry);
								}
								parameter.replaceChild(activityTypeParameterConfiguration, activityTypeConfiguration);
							} else {
								Node formEnabled = doc.createElementNS(NS, "isFormEnabled");
								formEnabled.setTextContent("true");
								parameter.appendChild(formEnabled);
								Node streamReplaceable = doc.createElementNS(NS, "isStreamReplaceable");
								streamReplaceable.setTextContent("true");
								parameter.appendChild(streamReplaceable);
							}
						}
					}
				}
			}
		}
		// Data elements get both flags appended at the end; tUpdate_12_13 removes them again.
		Node dataElements = XMLHelperTools.nextElement(template.getFirstChild(), "dataElements");
		for (Node dataElement = XMLHelperTools.nextElement(dataElements.getFirstChild(), "dataElement"); dataElement != null; dataElement = XMLHelperTools
				.nextElement(dataElement)) {
			Node formEnabled = doc.createElementNS(NS, "isFormEnabled");
			formEnabled.setTextContent("true");
			dataElement.appendChild(formEnabled);
			Node streamReplaceable = doc.createElementNS(NS, "isStreamReplaceable");
			streamReplaceable.setTextContent("true");
			dataElement.appendChild(streamReplaceable);
		}

		// The template's own parameters get the same treatment as the EBP parameters above.
		Node parameters = XMLHelperTools.nextElement(template.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(template.getFirstChild(), "outputParameters");
		}
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			System.out.println("Parameter found: " + parameters.getNodeName());
			Node parameter;
			if (parameters.getNodeName().equals("inputParameters")) {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}
			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {
				Node activityTypeConfiguration = XMLHelperTools.nextElement(parameter.getFirstChild(), "activityTypeConfiguration");
				Node activityTypeParameterConfiguration = doc.createElementNS(NS, "activityTypeParameterConfiguration");

				if (activityTypeConfiguration != null) {
					System.out.println("Parameter has activityTypeConfiguration...");
					Node formEnabled = doc.createElementNS(NS, "isFormEnabled");
					formEnabled.setTextContent("true");
					parameter.insertBefore(formEnabled, activityTypeConfiguration);
					Node streamReplaceable = doc.createElementNS(NS, "isStreamReplaceable");
					streamReplaceable.setTextContent("true");
					parameter.insertBefore(streamReplaceable, activityTypeConfiguration);

					for (Element atcEntry = XMLHelperTools.nextElement(activityTypeConfiguration.getFirstChild(), "atcEntry"); atcEntry != null; atcEntry = XMLHelperTools
							.nextElement(atcEntry)) {

						Element atpcEntry = doc.createElementNS(NS, "atpcEntry");
						atpcEntry.setAttributeNS(null, "name", atcEntry.getAttribute("name"));
						atpcEntry.setTextContent(atcEntry.getTextContent());

						activityTypeParameterConfiguration.appendChild(atpcEntry);
					}
					parameter.replaceChild(activityTypeParameterConfiguration, activityTypeConfiguration);
				} else {
					Node formEnabled = doc.createElementNS(NS, "isFormEnabled");
					formEnabled.setTextContent("true");
					parameter.appendChild(formEnabled);
					Node streamReplaceable = doc.createElementNS(NS, "isStreamReplaceable");
					streamReplaceable.setTextContent("true");
					parameter.appendChild(streamReplaceable);
				}
			}
		}
		fixVersion(doc, "8");
	}

	/**
	 * Template step 6 to 7: sets the testMode of every activity to NO_TEST, whatever it held,
	 * after printing the old value.
	 */
	static void tUpdate_6_7(Document doc) {
		Node template = doc.getDocumentElement();

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				Element activity = XMLHelperTools.nextElement(ebp.getFirstChild(), "activity");
				if (activity != null) {
					Node testMode = XMLHelperTools.nextElement(activity.getFirstChild(), "testMode");
					System.out.println("Old test mode value was: " + testMode.getTextContent());
					testMode.setTextContent("NO_TEST");
				}
			}
		}
		fixVersion(doc, "7");
	}

	/**
	 * Template step 5 to 6. supervisor is replaced by supervisorAgent and supervisorOrgPosition,
	 * both Integer.MIN_VALUE. Activities are reshaped: control flags are grouped, several elements
	 * are renamed or dropped, and metadata becomes activityTypeConfiguration and guiContextID.
	 * Each parameter's position moves into an activityTypeConfiguration entry, data connector
	 * mappings are renamed, and NT_OR_ node types become NT_XOR_.
	 */
	static void tUpdate_5_6(Document doc) {
		Node template = doc.getDocumentElement();

		Node supervisor = XMLHelperTools.nextElement(template.getFirstChild(), "supervisor");
		Element supervisorAgent = doc.createElementNS(NS, "supervisorAgent");
		supervisorAgent.setTextContent(Integer.toString(Integer.MIN_VALUE));
		Element supervisorOrgPosition = doc.createElementNS(NS, "supervisorOrgPosition");
		supervisorOrgPosition.setTextContent(Integer.toString(Integer.MIN_VALUE));
		// The old supervisor value is not carried over; both new elements take its place, in the
		// order supervisorAgent, supervisorOrgPosition.
		template.replaceChild(supervisorOrgPosition, supervisor);
		template.insertBefore(supervisorAgent, supervisorOrgPosition);

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {

				System.out.println("Node " + node + " has EBP...");
				Element activity = XMLHelperTools.nextElement(ebp.getFirstChild(), "activity");
				if (activity != null) {
					Node activityTemplateID = XMLHelperTools.nextElement(activity.getFirstChild(), "activityTemplateID");
					System.out.println("activity found...\nupdating: " + activityTemplateID.getNodeName());
					Node activityTemplateVersionID = doc.createElementNS(NS, "activityTemplateVersionID");
					activityTemplateVersionID.setTextContent(activityTemplateID.getTextContent());
					activity.replaceChild(activityTemplateVersionID, activityTemplateID);

					Node componentType = XMLHelperTools.nextElement(activity.getFirstChild(), "componentType");
					System.out.println("removing: " + componentType.getNodeName());
					activity.removeChild(componentType);

					Node isResetable = XMLHelperTools.nextElement(activity.getFirstChild(), "isResetable");

					Node isAbortable = XMLHelperTools.nextElement(activity.getFirstChild(), "isAbortable");

					Node isSuspendable = XMLHelperTools.nextElement(activity.getFirstChild(), "isSuspendable");
					Node isSuspensible = doc.createElementNS(NS, "isSuspensible");
					isSuspensible.setTextContent(isSuspendable.getTextContent());

					Node isClosable = doc.createElementNS(NS, "isClosable");
					isClosable.setTextContent("false");

					Element executionControlProperties = doc.createElementNS(NS, "executionControlProperties");
					System.out.println("updating: " + executionControlProperties.getNodeName());
					// executionControlProperties takes isResetable's position, and isAbortable and
					// isResetable are then moved into it. isSuspendable's text is copied into
					// isSuspensible before isSuspendable is removed. The result is isAbortable,
					// isSuspensible, isResetable, isClosable=false.
					activity.replaceChild(executionControlProperties, isResetable);
					executionControlProperties.appendChild(isAbortable);
					executionControlProperties.appendChild(isSuspensible);
					executionControlProperties.appendChild(isResetable);
					executionControlProperties.appendChild(isClosable);

					activity.removeChild(isSuspendable);

					Node uri = XMLHelperTools.nextElement(activity.getFirstChild(), "uri");
					System.out.println("removing: " + uri.getNodeName());
					// uri is detached but still read below, where a non-empty value becomes the
					// ComponentURI entry.
					activity.removeChild(uri);

					Node executionMode = XMLHelperTools.nextElement(activity.getFirstChild(), "executionMode");
					Node testMode = doc.createElementNS(NS, "testMode");
					System.out.println("updating: " + testMode.getNodeName());
					testMode.setTextContent(executionMode.getTextContent());
					// executionMode's value moves to testMode; fixActivity wrote INTERACTIVE or
					// AUTOMATIC_CLIENT there. tUpdate_6_7 then overwrites it with NO_TEST.
					activity.replaceChild(testMode, executionMode);

					Node executionEnvironment = XMLHelperTools.nextElement(activity.getFirstChild(), "executionEnvironment");
					Node activityTypeID = doc.createElementNS(NS, "activityTypeID");
					System.out.println("updating: " + activityTypeID.getNodeName());
					activityTypeID.setTextContent(executionEnvironment.getTextContent());
					// executionEnvironment's value becomes activityTypeID, which tUpdate_10_11
					// later switches on.
					activity.replaceChild(activityTypeID, executionEnvironment);

					Node activityTemplateRevision = XMLHelperTools.nextElement(activity.getFirstChild(), "activityTemplateRevision");
					System.out.println("removing: " + activityTemplateRevision.getNodeName());
					activity.removeChild(activityTemplateRevision);

					Node componentName = XMLHelperTools.nextElement(activity.getFirstChild(), "componentName");
					Node configurationNamespace = doc.createElementNS(NS, "configurationNamespace");
					System.out.println("updating: " + configurationNamespace.getNodeName());
					configurationNamespace.setTextContent(componentName.getTextContent());
					// componentName's value becomes configurationNamespace; that value is (unnamed
					// component) when fixActivity added it.
					activity.replaceChild(configurationNamespace, componentName);

					Element metaDataEntries = XMLHelperTools.nextElement(activity.getFirstChild(), "metaDataEntries");
					Element atcEntries = doc.createElementNS(NS, "activityTypeConfiguration");
					Node guiContextID = doc.createElementNS(NS, "guiContextID");

					if (metaDataEntries != null) {
						System.out.println("Activity: " + activity + " has metaDataEntries...");
						for (Element metaDataEntry = XMLHelperTools.nextElement(metaDataEntries.getFirstChild(), "metaData"); metaDataEntry != null; metaDataEntry = XMLHelperTools
								.nextElement(metaDataEntry)) {
							// The GUIContext entry supplies guiContextID; every other metaData
							// becomes an atcEntry with the same name and text.
							if (metaDataEntry.getAttribute("name").equals("GUIContext")) {
								guiContextID.setTextContent(metaDataEntry.getTextContent());
							} else {
								Element atcEntry = doc.createElementNS(NS, "atcEntry");
								atcEntry.setAttributeNS(null, "name", metaDataEntry.getAttribute("name"));
								atcEntry.setTextContent(metaDataEntry.getTextContent());
								atcEntries.appendChild(atcEntry);
							}
						}
						// a non-empty component URI is kept in the activity type configuration
						if (uri.getTextContent().length() != 0) {
							Element atcEntry = doc.createElementNS(NS, "atcEntry");
							atcEntry.setAttributeNS(null, "name", "ComponentURI");
							atcEntry.setTextContent(uri.getTextContent());
							atcEntries.appendChild(atcEntry);
						}
						// Without metaDataEntries no activityTypeConfiguration is created, so a
						// non-empty uri is not kept in that case.
						activity.replaceChild(atcEntries, metaDataEntries);
					}
					// guiContextID goes right after the new activityTypeConfiguration. When there
					// was no metadata, it goes before the first parameter block, or at the end if
					// there is none.
					Node placeToInsert = XMLHelperTools.nextElement(atcEntries);
					if (metaDataEntries == null) {
						placeToInsert = XMLHelperTools.nextElement(activity.getFirstChild(), "inputParameters");
						if (placeToInsert == null) {
							placeToInsert = XMLHelperTools.nextElement(activity.getFirstChild(), "outputParameters");
						}
					}
					if (placeToInsert != null) {
						activity.insertBefore(guiContextID, placeToInsert);
					} else {
						activity.appendChild(guiContextID);
					}

					// Every element sibling after guiContextID is treated as a parameter block.
					// Each parameter's position element is removed, and its value is kept as an
					// atcEntry named position in a new activityTypeConfiguration appended to the
					// parameter.
					for (Node parameters = XMLHelperTools.nextElement(guiContextID); parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
						System.out.println("Parameter found: " + parameters.getNodeName());
						Node parameter;
						if (parameters.getNodeName().equals("inputParameters")) {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
						} else {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
						}

						for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {

							Node position = XMLHelperTools.nextElement(parameter.getFirstChild(), "position");
							System.out.println(position);
							// The detached position element still holds its text, which the new
							// entry copies.
							parameter.removeChild(position);

							Node activityTypeConfiguration = doc.createElementNS(NS, "activityTypeConfiguration");
							Element atcEntry = doc.createElementNS(NS, "atcEntry");
							atcEntry.setAttributeNS(null, "name", "position");
							atcEntry.setTextContent(position.getTextContent());

							activityTypeConfiguration.appendChild(atcEntry);
							parameter.appendChild(activityTypeConfiguration);
						}
					}
				}

				// Lightweight processes receive only the same position conversion, applied to
				// their parameters.
				Element lwp = XMLHelperTools.nextElement(ebp.getFirstChild(), "lightWeightProcess");
				if (lwp != null) {
					Node parameters = XMLHelperTools.nextElement(lwp.getFirstChild(), "inputParameters");
					if (parameters == null) {
						parameters = XMLHelperTools.nextElement(lwp.getFirstChild(), "outputParameters");
					}
					for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
						System.out.println("Parameter found: " + parameters.getNodeName());
						Node parameter;
						if (parameters.getNodeName().equals("inputParameters")) {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
						} else {
							parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
						}
						for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {

							Node position = XMLHelperTools.nextElement(parameter.getFirstChild(), "position");
							System.out.println(position);
							parameter.removeChild(position);

							Node activityTypeConfiguration = doc.createElementNS(NS, "activityTypeConfiguration");
							Element atcEntry = doc.createElementNS(NS, "atcEntry");
							atcEntry.setAttributeNS(null, "name", "position");
							atcEntry.setTextContent(position.getTextContent());

							activityTypeConfiguration.appendChild(atcEntry);
							parameter.appendChild(activityTypeConfiguration);
						}
					}
				}
			}

			// Each dataConnectorParameterMapping becomes a connectorParameterMapping with the same
			// accessType and parameterName; the dataConnector attribute is renamed to connector.
			Element dataConnectorMappings = XMLHelperTools.nextElement(node.getFirstChild(), "dataConnectorParameterMappings");
			Element connectorMappings = doc.createElementNS(NS, "connectorParameterMappings");
			if (dataConnectorMappings != null) {
				System.out.println("Node " + node + " has dataConnectorMappings...");
				for (Element dataConnectorMapping = XMLHelperTools.nextElement(dataConnectorMappings.getFirstChild(),
						"dataConnectorParameterMapping"); dataConnectorMapping != null; dataConnectorMapping = XMLHelperTools
								.nextElement(dataConnectorMapping)) {
					Element connectorMapping = doc.createElementNS(NS, "connectorParameterMapping");
					String accessType = dataConnectorMapping.getAttribute("accessType");
					String connector = dataConnectorMapping.getAttribute("dataConnector");
					String parameterName = dataConnectorMapping.getAttribute("parameterName");
					connectorMapping.setAttributeNS(null, "accessType", accessType);
					connectorMapping.setAttributeNS(null, "connector", connector);
					connectorMapping.setAttributeNS(null, "parameterName", parameterName);
					connectorMappings.appendChild(connectorMapping);
				}
				// The new element replaces the old one in place, so the node keeps its child
				// order.
				node.replaceChild(connectorMappings, dataConnectorMappings);
			}
		}

		Node structuralData = XMLHelperTools.nextElement(template.getFirstChild(), "structuralData");
		for (Node structuralNodeData = XMLHelperTools.nextElement(structuralData.getFirstChild(), "structuralNodeData"); structuralNodeData != null; structuralNodeData = XMLHelperTools
				.nextElement(structuralNodeData)) {
			Node nodeType = XMLHelperTools.nextElement(structuralNodeData.getFirstChild(), "type");
			// substring(6) drops the six characters of NT_OR_. Example: NT_OR_SPLIT becomes
			// NT_XOR_SPLIT.
			if (nodeType.getTextContent().startsWith("NT_OR_")) {
				System.out.println("NT_OR_ found:" + nodeType.getTextContent());
				String newText = "NT_XOR_" + nodeType.getTextContent().substring(6);
				System.out.println("newText: " + newText);
				nodeType.setTextContent(newText);
			}
		}

		// Template-level parameters get the same position conversion as activity parameters.
		Node parameters = XMLHelperTools.nextElement(template.getFirstChild(), "inputParameters");
		if (parameters == null) {
			parameters = XMLHelperTools.nextElement(template.getFirstChild(), "outputParameters");
		}
		for (; parameters != null; parameters = XMLHelperTools.nextElement(parameters)) {
			System.out.println("Parameter found: " + parameters.getNodeName());
			Node parameter;
			if (parameters.getNodeName().equals("inputParameters")) {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "inputParameter");
			} else {
				parameter = XMLHelperTools.nextElement(parameters.getFirstChild(), "outputParameter");
			}
			for (; parameter != null; parameter = XMLHelperTools.nextElement(parameter)) {

				Node position = XMLHelperTools.nextElement(parameter.getFirstChild(), "position");
				System.out.println(position);
				parameter.removeChild(position);

				Node activityTypeConfiguration = doc.createElementNS(NS, "activityTypeConfiguration");
				Element atcEntry = doc.createElementNS(NS, "atcEntry");
				atcEntry.setAttributeNS(null, "name", "position");
				atcEntry.setTextContent(position.getTextContent());

				activityTypeConfiguration.appendChild(atcEntry);
				parameter.appendChild(activityTypeConfiguration);
			}
		}

		fixVersion(doc, "6");
	}

	/**
	 * Template step 4 to 5. Every node gets a staffAssignmentRule right after description, taking
	 * the text of its activity's staffAssignmentRule, which is then removed; nodes without an
	 * activity get an empty rule. Edge codes of 0 become Integer.MIN_VALUE.
	 */
	static void tUpdate_4_5(Document doc) {
		Node template = doc.getDocumentElement();

		Node child = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(child.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Element description = XMLHelperTools.nextElement(node.getFirstChild(), "description");
			Element staffAssignmentrule = doc.createElementNS(NS, "staffAssignmentRule");
			node.replaceChild(staffAssignmentrule, description);
			// replaceChild followed by insertBefore leaves description and then the new
			// staffAssignmentRule at description's old place.
			node.insertBefore(description, staffAssignmentrule);

			Element ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {
				System.out.println("Node " + node + " has EBP..");
				Element activity = XMLHelperTools.nextElement(ebp.getFirstChild(), "activity");
				if (activity != null) {
					Element staff = XMLHelperTools.nextElement(activity.getFirstChild(), "staffAssignmentRule");
					System.out.println("activity found.. updating SAD: " + staff.getTextContent());
					staffAssignmentrule.setTextContent(staff.getTextContent());
					activity.removeChild(staff);
				}
			}
		}

		child = XMLHelperTools.nextElement(template.getFirstChild(), "edges");
		for (Node edge = XMLHelperTools.nextElement(child.getFirstChild(), "edge"); edge != null; edge = XMLHelperTools.nextElement(edge)) {
			Element edgeCode = XMLHelperTools.nextElement(edge.getFirstChild(), "edgeCode");
			// Example: edgeCode 0 becomes -2147483648 and any other value stays. A non-integer
			// text throws and ends the file's conversion.
			if (0 == Integer.parseInt(edgeCode.getTextContent())) {
				edgeCode.setTextContent(Integer.toString(Integer.MIN_VALUE));
			}
		}
		fixVersion(doc, "5");
	}

	/**
	 * Template step 3 to 4: gives every node an empty description directly after its name, using
	 * the same replace-then-reinsert swap.
	 */
	static void tUpdate_3_4(Document doc) {
		Node template = doc.getDocumentElement();
		Node child = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		for (Node node = XMLHelperTools.nextElement(child.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			Node name = XMLHelperTools.nextElement(node.getFirstChild(), "name");
			Element description = doc.createElementNS(NS, "description");
			node.replaceChild(description, name);
			node.insertBefore(name, description);
		}
		fixVersion(doc, "4");
	}

	/**
	 * Template step from 0 to 3, driven by three checks instead of by version. It builds
	 * structuralData if the document has no structuralNodeData, and moves node types into
	 * structural data if the first structuralNodeData lacks a type child. It adapts activities if
	 * the document has no activityTemplateRevision anywhere.
	 */
	static void tUpdate_0_3(Document doc) {
		// The version is stamped first. The checks below decide what the file needs, so a partly
		// converted file is adapted only where it still lacks the newer elements.
		fixVersion(doc, "3");
		// getElementsByTagName matches the tag name over the whole document, nested templates
		// included.
		NodeList structNode = doc.getElementsByTagName("structuralNodeData");
		if (structNode.getLength() == 0) {
			// Fix the structs
			fixStructureNodes(doc);
		}

		boolean nodesFixed = false;
		NodeList nodeElements = doc.getElementsByTagName("structuralNodeData");
		// Only the first structuralNodeData is inspected to decide whether types were already
		// moved.
		Node node = nodeElements.item(0);
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); ++i) {
			if (childNodes.item(i) instanceof Element) {
				Element element = (Element) childNodes.item(i);
				if (XMLHelperTools.hasTagName(element, "type")) {
					nodesFixed = true;
				}
			}
		}
		if (!nodesFixed) {
			// fix the node types
			fixNodeType(doc);
		}

		if (doc.getElementsByTagName("activityTemplateRevision").getLength() <= 0) {
			// otherwise we can ignore
			fixActivity(doc);
		}
	}

	/**
	 * Collects each node's branchID and splitNode text by node id, removes both from the nodes,
	 * and builds structuralData directly after endNode. Each node that had a branchID gets one
	 * structuralNodeData with topologicalID 0, the branch id and a SplitNode child holding the
	 * split value, empty when there was none. Nodes with only a splitNode get no entry.
	 */
	private static void fixStructureNodes(Document doc) {
		System.out.print("Creating structural data.. ");
		Node template = doc.getDocumentElement();
		Node child = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		HashMap<String, String> branchID = new HashMap<String, String>();
		HashMap<String, String> splitID = new HashMap<String, String>();

		for (Node node = XMLHelperTools.nextElement(child.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			String id = ((Element) node).getAttribute("id");
			Node branchNode = XMLHelperTools.nextElement(node.getFirstChild(), "branchID");
			if (id != null && branchNode != null) {
				String type = branchNode.getTextContent();
				branchID.put(id, type);
				node.removeChild(branchNode);
			}

			Node splitNode = XMLHelperTools.nextElement(node.getFirstChild(), "splitNode");
			if (id != null && splitNode != null) {
				String type = splitNode.getTextContent();
				splitID.put(id, type);
				node.removeChild(splitNode);
			}
		}
		System.out.println(" .. BranchIDs = " + branchID.size() + ", SplitIDs = " + splitID.size());
		System.out.println(branchID + "\n" + splitID);

		Node structNode = doc.createElementNS(NS, "structuralData");
		// Iterates a HashMap, so the order of structuralNodeData need not follow the node order.
		for (Map.Entry<String, String> entry : branchID.entrySet()) {
			Element structElement = doc.createElementNS(NS, "structuralNodeData");
			structElement.setAttributeNS(null, "nodeID", entry.getKey());

			Element topoIDnode = doc.createElementNS(NS, "topologicalID");
			topoIDnode.setTextContent("0");

			Element branchIDnode = doc.createElementNS(NS, "branchID");
			branchIDnode.setTextContent(entry.getValue());

			Element splitIDnode = doc.createElementNS(NS, "SplitNode");
			splitIDnode.setTextContent(splitID.get(entry.getKey()));

			structElement.appendChild(topoIDnode);
			structElement.appendChild(branchIDnode);
			structElement.appendChild(splitIDnode);

			structNode.appendChild(structElement);
		}

		child = XMLHelperTools.nextElement(template.getFirstChild(), "endNode");
		template.replaceChild(structNode, child);
		// structuralData takes endNode's place and endNode is put back in front of it, giving
		// endNode, structuralData.
		template.insertBefore(child, structNode);
		System.out.println("*** WARNING: The topological IDs have been initialized with 0");
	}

	/**
	 * Adapts each activity: type becomes componentType, and isInteractive becomes executionMode,
	 * INTERACTIVE for true and AUTOMATIC_CLIENT for anything else. An activity without
	 * activityTemplateRevision gains activityTemplateRevision 0, componentName (unnamed component)
	 * and isAbstract false, directly after executionEnvironment.
	 */
	private static void fixActivity(Document doc) {
		Node template = doc.getDocumentElement();

		Node nodes = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");

		Node node = XMLHelperTools.nextElement(nodes.getFirstChild(), "node");
		while (node != null) {

			Node ebp = XMLHelperTools.nextElement(node.getFirstChild(), "executableBusinessProcess");
			if (ebp != null) {
				Node activity = XMLHelperTools.nextElement(ebp.getFirstChild(), "activity");
				System.out.println("activity: " + activity);
				if (activity == null) {
					// The node is advanced before continue because the while loop has no update
					// clause.
					node = XMLHelperTools.nextElement(node);
					continue;
				}
				Node oldType = XMLHelperTools.nextElement(activity.getFirstChild(), "type");
				if (oldType != null) {
					Node newType = doc.createElementNS(NS, "componentType");
					newType.setTextContent(oldType.getTextContent());
					activity.replaceChild(newType, oldType);
				}
				Node oldInteractive = XMLHelperTools.nextElement(activity.getFirstChild(), "isInteractive");
				if (oldInteractive != null) {
					Node newInteractive = doc.createElementNS(NS, "executionMode");
					if (oldInteractive.getTextContent().equals("true")) {
						newInteractive.setTextContent("INTERACTIVE");
					} else {
						newInteractive.setTextContent("AUTOMATIC_CLIENT");
					}
					activity.replaceChild(newInteractive, oldInteractive);
				}

				if (XMLHelperTools.nextElement(activity.getFirstChild(), "activityTemplateRevision") == null) {
					// if there isn't such an element, we need to add them

					// set revision to "0"
					Node activityTemplateRevision = doc.createElementNS(NS, "activityTemplateRevision");
					activityTemplateRevision.setTextContent("0");

					// set componentName to a placeholder
					Node componentName = doc.createElementNS(NS, "componentName");
					componentName.setTextContent("(unnamed component)");

					// set isAbstract to false
					Node isAbstract = doc.createElementNS(NS, "isAbstract");
					isAbstract.setTextContent("false");

					// insert these right after the execution environment
					Node executionEnvironment = XMLHelperTools.nextElement(activity.getFirstChild(), "executionEnvironment");
					Node insertPosition = XMLHelperTools.nextElement(executionEnvironment);
					// Each insert goes before the previous one, so the final order is
					// executionEnvironment, activityTemplateRevision, componentName, isAbstract.
					// When executionEnvironment is last, the first insert appends.
					activity.insertBefore(isAbstract, insertPosition);
					activity.insertBefore(componentName, isAbstract);
					activity.insertBefore(activityTemplateRevision, componentName);
				}
			}
			node = XMLHelperTools.nextElement(node);
		}
	}

	/**
	 * Overwrites the root's version attribute. Steps on embedded templates never call it, so only
	 * the root is stamped.
	 */
	private static void fixVersion(Document doc, String version) {
		Element template = doc.getDocumentElement();
		template.setAttributeNS(null, "version", version);
	}

	/**
	 * Moves each node's type child, keyed by node id, to the front of the matching
	 * structuralNodeData, and removes it from every node that had one. Ids without a stored type
	 * are reported and left without one.
	 */
	private static void fixNodeType(Document doc) {
		Node template = doc.getDocumentElement();
		Node child = XMLHelperTools.nextElement(template.getFirstChild(), "nodes");
		HashMap<String, String> types = new HashMap<String, String>();
		for (Node node = XMLHelperTools.nextElement(child.getFirstChild(), "node"); node != null; node = XMLHelperTools.nextElement(node)) {
			String id = ((Element) node).getAttribute("id");
			Node typeNode = XMLHelperTools.nextElement(node.getFirstChild(), "type");
			if (id != null && typeNode != null) {
				String type = typeNode.getTextContent();
				types.put(id, type);
				node.removeChild(typeNode);
			}
		}

		System.out.println(types);

		for (Node structure = XMLHelperTools.nextElement(XMLHelperTools.nextElement(template.getFirstChild(), "structuralData").getFirstChild(),
				"structuralNodeData"); structure != null; structure = XMLHelperTools.nextElement(structure)) {
			String id = ((Element) structure).getAttribute("nodeID");
			if (!types.containsKey(id))
				System.out.println("Error: No type for " + id);
			else {
				Element typeElement = doc.createElementNS(NS, "type");
				typeElement.setTextContent(types.get(id));
				// Inserting before the current first child puts type ahead of the topologicalID,
				// branchID and SplitNode children.
				structure.insertBefore(typeElement, structure.getFirstChild());
			}
		}
	}

	/**
	 * Parses the file with this object as error handler, so the callbacks below receive the parse
	 * problems.
	 */
	private Document getDocument(File input) throws Exception {
		return XMLHelperTools.getDocumentFromFile(input, null, this);
	}

	/**
	 * Prints the warning without rethrowing, so a warning never stops parsing.
	 */
	@Override
	public void warning(SAXParseException exception) throws SAXException {
		exception.printStackTrace();
	}

	/**
	 * Prints the error without rethrowing, so a recoverable parse error does not by itself stop
	 * parsing or the conversion.
	 */
	@Override
	public void error(SAXParseException exception) throws SAXException {
		exception.printStackTrace();
	}

	/**
	 * Prints the error without rethrowing; a SAX parser may still stop after a fatal error, and
	 * the failure then reaches convertFile's catch.
	 */
	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		exception.printStackTrace();
	}

}
