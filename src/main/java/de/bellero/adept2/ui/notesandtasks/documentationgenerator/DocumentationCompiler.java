/*
 * Generates an HTML documentation set for one process template in an output directory.
 * compileHTMLDocumentation copies static resources and renders the process, its nodes and its data
 * elements through Velocity templates into one page named after the template. It then rebuilds
 * index.html from all such pages in the directory. As sections render, registerTopic numbers each
 * heading and records it in two path-keyed maps, which buildIndex turns into a table of contents,
 * so the body must be rendered before the index. Templates are looked up in the user's data
 * directory first and in the plugin bundle second, and an identifier cache avoids repeated
 * repository lookups.
 */
package de.bellero.adept2.ui.notesandtasks.documentationgenerator;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.notesandtasks.tools.NotesAndTasksTools;
import de.bellero.adept2.ui.processvisualisation.actions.DefaultImageOptions;
import de.bellero.adept2.ui.processvisualisation.actions.ExportImage;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.URLResourceLoader;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Builds documentation for one template per instance. The numbering counters, index maps and
 * identifier cache live in fields that are never reset, so a second compile on the same instance
 * continues numbering where the first stopped.
 */
@SuppressWarnings("all")
public class DocumentationCompiler
{
	/**
	 * Prefix of every generated process page; createIndexFile also selects pages by this prefix
	 * and strips it back off to get the link titles.
	 */
	private static final String FILE_PREFIX = "Process ";
	
	/**
	 * Usual logger.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Orders nodes alphabetically by name; it sorts the reading, writing and combined node lists
	 * of each data element.
	 */
	protected class NodeComparator implements Comparator<Node>
	{

		public int compare(Node o1,Node o2)
		{
			return o1.getName().compareTo(o2.getName());
		}
	}

	/**
	 * Wraps file and Velocity failures so callers of compileHTMLDocumentation handle one checked
	 * type.
	 */
	public class DocumentationException extends Exception
	{
		public DocumentationException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * Switches for the parts of the documentation; every flag starts as true.
	 */
	public static class CompileOptions
	{
		public boolean functionalDocumentation = true;
		public boolean technicalDocumentation = true;
		public boolean includeNotes = true;
		public boolean includeTasks = true;
		public boolean includeDataElements = true;
		public boolean resolveAssignmentRules = true;
	}

	private final Template template;
	private final CompileOptions options;
	private final File outputDirectory;
	
	/**
	 * Template file names, resolved against the user template directory and then the bundle's
	 * default directory. The dataelements, element-documentation, scheduling, EBP subprocess,
	 * decision-activity and index-file templates are read as plain text by loadTemplate and filled
	 * by string replacement; the others are merged by Velocity.
	 */
	private static final String TPL_MAIN = "main.html";
	private static final String TPL_PROCESS = "process.html";
	private static final String TPL_NODES = "nodes.html";
	private static final String TPL_NODE = "node.html";
	private static final String TPL_NODE_EBP_ACTIVITY = "node_ebp_activity.html";
	private static final String TPL_NODE_EBP_SUBPROCESS = "node_ebp_subprocess.html";
	private static final String TPL_NODE_EBP_DECISION_ACTIVITY = "node_ebp_decision-activity.html";
	/**
	 * Component-specific templates are named component_<executable component name>.html and are
	 * optional.
	 */
	private static final String TPL_COMPONENT_PRE = "component_";
	private static final String TPL_COMPONENT_SUFF = ".html";
	private static final String TPL_SCHEDULING = "scheduling.html";
	private static final String TPL_PARAMETER_MAPPING = "parameter-mapping.html";
	private static final String TPL_DATA_ELEMENTS = "dataelements.html";
	private static final String TPL_DATA_ELEMENT = "dataelement.html";
	private static final String TPL_ELEMENT_DOCUMENTATION = "element-documentation.html";
	private static final String TPL_NOTES = "notes.html";
	private static final String TPL_TASKS = "tasks.html";
	private static final String TPL_TOC = "toc.html";
	private static final String TPL_INDEX_FILE = "indexfile.html";

	private static final String DIR_DEF_TPL = "/docbase/";
	private static final String DIR_DEF_RES = "/docbase/resources/";

	/**
	 * User-supplied overrides. Templates found here win over the bundled defaults, and user
	 * resources are copied after the defaults, so they replace them.
	 */
	private static final String DIR_USER_TPL = Activator.getDefault().getDataDir() + "/ProcessDocumentationBase/Templates/";
	private static final String DIR_USER_RES = Activator.getDefault().getDataDir() + "/ProcessDocumentationBase/Resources/";

	/**
	 * Index paths for the top sections. The digit in each segment makes PathComparator's string
	 * comparison place nodes, data elements, task summary and check summary in that order.
	 */
	private final static String SECT_PROC = "/process/";
	private final static String SECT_NODE = "/process/3nodes/";
	private final static String SECT_DATA_ELEMENTS = "/process/4dataelements/";
	private final static String SECT_TASK_SUMMARY = "/process/6taskSummary/";
	private final static String SECT_CHECK_SUMMARY = "/process/7checkSummary/";
	
	/**
	 * Maps a bare path segment name to the number of topics registered directly below a segment of
	 * that name; it is keyed by the name, not the full path, and filled by registerTopic.
	 */
	private final Map<String,Integer> pathCounters = new HashMap<String,Integer>();
	
	/**
	 * Maps each index path to its numbered label and to its HTML anchor; both are sorted by
	 * PathComparator so the table of contents follows section order.
	 */
	final Map<String,String> indexLabel = new TreeMap<String,String>(new PathComparator());
	final Map<String,String> indexAnchor = new TreeMap<String,String>(new PathComparator());
	
	/**
	 * Cache of repository lookups by identifier UUID; failed lookups are stored as null.
	 */
	private final Map<UUID, Identifier> identifiers = new HashMap<UUID,Identifier>();

	private VelocityEngine velocityEngine;
	private final GraphicalViewer viewer;
	
	
	/**
	 * Sets up a private Velocity engine whose only resource loader is a URLResourceLoader over two
	 * roots, so merge can fetch templates by bare file name.
	 */
	public DocumentationCompiler(Template template, CompileOptions options, File outputDirectory, GraphicalViewer viewer)
	{
		this.template = template;
		this.options = options;
		this.outputDirectory = outputDirectory;
		this.viewer = viewer;
		
		velocityEngine = new VelocityEngine();
		velocityEngine.setProperty("resource.loader", "afDocCompiler");
		velocityEngine.setProperty("afDocCompiler.resource.loader.instance",new URLResourceLoader());

		// Velocity's URLResourceLoader tries the roots in list order, so a template present in
		// both places is taken from the user's directory, as loadTemplate does.
		List<String> roots = new ArrayList<String>(2);
		// URL of the bundled default template directory; the loader appends template names to it.
		String bundle = Activator.getDefault().getBundle().getResource(DIR_DEF_TPL).toString();
		
		File file = new File(DIR_USER_TPL);
		try
		{
			// If the user directory path cannot become a URL, only the bundle root remains.
			roots.add(file.toURI().toURL().toString());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		roots.add(bundle);

		velocityEngine.setProperty("afDocCompiler.resource.loader.root", roots);

		// Timeout passed to the loader for its URL connections.
		velocityEngine.setProperty("afDocCompiler.resource.loader.timeout", 10000);

		// All properties must be set before init, because the engine reads its configuration here.
		velocityEngine.init();

	}
	
	/**
	 * Runs the whole generation. copyResources comes first so stylesheets and images exist beside
	 * the page. getProcessHTML must run before buildIndex, because rendering the body is what
	 * registers the index topics.
	 */
	public void compileHTMLDocumentation() throws DocumentationException
	{
		copyResources();
		
		VelocityContext context = new VelocityContext();
		context.put("template", template);
		
		context.put("body", getProcessHTML());
		context.put("index", buildIndex());
		
		context.put("currentDate", getFormattedDate(System.currentTimeMillis()));

		String mainHTML = merge(TPL_MAIN, context);
		
		// write the HTML file;
		Writer writer = null;
		
		// The page name is the template name made filesystem-safe. If sanitising rejects it, a
		// random UUID is used so the page is still written.
		String fileName;
		try{
			fileName=FileTools.sanitise(template.getName(), "_");
		}
		catch(IllegalArgumentException iae){
			String oldFileName = template.getName();
			fileName=UUIDTools.createRandomUUID().toString();
			if(logger.isLoggable(Level.INFO)){
				String msg = "Filename '%s' is not valid, using '%s' instead.";
				msg = String.format(msg, oldFileName,fileName);
				logger.log(Level.INFO, msg,iae);
			}
		}
		
		// A later run for the same template name overwrites this page.
		File outFile = new File(outputDirectory,FILE_PREFIX+fileName + ".html");
		try
		{
			writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
			writer.write(mainHTML);
			writer.close();
		}
		catch (IOException e)
		{
			throw new DocumentationException("The documentation could not be created.", e);
		}

		// Runs after the page is written, so the new page appears in index.html.
		createIndexFile();
	}
	
	/**
	 * Renders the graphical viewer's diagram to images/<name>.png below the output directory and
	 * returns that relative path for the page. Returns an empty string when the file cannot be
	 * opened or written.
	 */
	private String createTemplateImage()
	{
				

		String ret = "";
		
		String fileName;
		try{
			fileName=FileTools.sanitise(template.getName(), "_");
			
		}
		catch(IllegalArgumentException e){
			String oldFileName = template.getName();
			fileName=UUIDTools.createRandomUUID().toString();
			if(logger.isLoggable(Level.INFO)){
				String msg = "Incorrect filename '%s' use '%s' instead.";
				msg = String.format(msg, oldFileName,fileName);
				logger.log(Level.INFO, msg,e);
			}
		}
		// Relative to outputDirectory and built with the platform separator.
		ret= "images"+File.separator+fileName+".png";

		try
		{
			File imageDirectory = new File(outputDirectory,"images");
			if(!imageDirectory.exists()){
				imageDirectory.mkdirs();
			}
			final OutputStream fos = new FileOutputStream(new File(outputDirectory,ret));
			try
			{
				// syncExec runs the export on the SWT UI thread and waits for it, so the image is
				// fully written before finally closes the stream.
				Display display = viewer.getControl().getDisplay();
				display.syncExec(new Runnable(){

					public void run()
					{
						ExportImage.createImage(viewer, new DefaultImageOptions(fos));
						
					}
				});
			}
			finally{
				fos.close();
			}
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			ret = "";
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			ret="";
		}
		

		return ret;
	}

	/**
	 * Builds the table of contents from the topics registered so far. Depth counts the segments
	 * after the leading slash. '/process/3nodes/0007' splits into four parts, giving depth 3.
	 * '/process/' splits into two parts because split drops the trailing empty part, giving depth
	 * 1.
	 */
	private String buildIndex() throws DocumentationException
	{
		
		VelocityContext context = new VelocityContext();
		
		Map<String,Integer> indexDepth = new TreeMap<String,Integer>(new PathComparator());
		for (String path : indexAnchor.keySet()){
			indexDepth.put(path, path.split("/").length-1);
		}
		
		context.put("indexAnchor", indexAnchor);
		context.put("indexLabel", indexLabel);
		context.put("indexDepth", indexDepth);
		return merge(TPL_TOC, context);
		

	}

	/**
	 * Copies the bundled default resources into the output directory, then the user's resource
	 * directory. Because the user copy runs second, a user file with the same relative path
	 * replaces the default.
	 */
	private void copyResources() throws DocumentationException
	{
		logger.fine("Copying default resources...");

		// copy each entry of the bundle's default resource directory
		Enumeration<URL> entries = Activator.getDefault().getBundle().findEntries(DIR_DEF_RES, "*", true);

		// findEntries returns null when nothing matches, which ends the loop at once.
		while (entries != null && entries.hasMoreElements())
		{
			URL url = entries.nextElement();
			// Entries ending in a slash are directories; each file's parent directories are
			// created from its own target path instead.
			if (url == null || url.toString().endsWith("/")){
				continue;
			}

			// no directories

			String path;
			try
			{
				// The URL path is percent-encoded, so it is decoded before being used as a file
				// path, turning %20 back into a space.
				path = URLDecoder.decode(url.getPath(), "UTF-8");
			}
			catch (UnsupportedEncodingException uee)
			{
				throw new RuntimeException("Character encoding UTF-8 not available.", uee);
			}

			if (path.contains(".svn")){
				continue;
			}

			// cut off everything that is before DIR_DEF_RES in the path
			int pathI = path.indexOf(DIR_DEF_RES);
			if (pathI != -1)
			{
				path = path.substring(pathI + DIR_DEF_RES.length());
			}

			File targetFile = new File(outputDirectory, path);
			logger.fine(String.format("Copying resource %s with path %s to %s", url, path, targetFile));

			FileOutputStream fos = null;
			try
			{
				// Creates the sub-directory chain this entry needs.
				targetFile.getParentFile().mkdirs();
				fos = new FileOutputStream(targetFile);

				copyStream(url.openStream(), fos);

				fos = FileTools.close(fos);
			}
			catch (Exception ex)
			{
				String msg="Could not copy '%s'.";
				msg=String.format(msg, url);
				throw new DocumentationException(msg,ex);
			}
			finally
			{
				FileTools.closeQuietly(fos);
			}
		}

		// copy user-provided resources
		File userResDir = new File(DIR_USER_RES);
		logger.fine(String.format("Copying user resources from '%s' ...", userResDir));
		if (userResDir.exists() && userResDir.isDirectory())
		{
			
			try
			{
				// Failures while copying user resources are only printed, so a broken user
				// directory does not stop generation.
				copyDirectoryContentsRecursively(userResDir,outputDirectory);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			logger.fine(String.format("'%s' doesn't exist or is not a directory, ignoring.", userResDir));
		}
	}

	/**
	 * Mirrors sourceDir into targetDir, skipping version-control folders and files ending in
	 * .dist. Existing target files are overwritten.
	 */
	private void copyDirectoryContentsRecursively(File sourceDir,File targetDir) throws FileNotFoundException, IOException
	{
		if(sourceDir.getName().equals(".svn")) return;
		
		if(!targetDir.exists()){
			logger.info(String.format("Creating target directory '%s'.", targetDir));
			// A failed mkdirs is only logged; the file copies that follow will then fail with an
			// IOException.
			if(!targetDir.mkdirs()){
				logger.warning(String.format("Unable to create target directory '%s'.", targetDir));
			}

		}

		// list() returns null for a non-directory or on an I/O error.
		String[] list = sourceDir.list();
		// not a directory or the content could not be listed
		if (list==null) return;
		
		for (String file : list){
			if(file.equals(".svn")) continue;
			if(file.endsWith(".dist")) continue;
			
			File src=new File(sourceDir,file);
			File dest=new File(targetDir,file);
			if(src.isDirectory()){
				copyDirectoryContentsRecursively(src, dest);
			}
			else{
				copyFile(src, dest);
			}
		}
	}

	/**
	 * Copies one file byte for byte, replacing dest if it exists; both streams are closed on every
	 * path.
	 */
	private void copyFile(File src, File dest) throws FileNotFoundException,IOException
	{
		logger.fine(String.format("Copying '%s' to '%s'.", src,dest));

		FileInputStream in=null;
		FileOutputStream out = null;
		try{
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			
			copyStream(in, out);
			in=FileTools.close(in);
			out=FileTools.close(out);			
		}
		finally{
			FileTools.closeQuietly(in,out);
		}
	}

	/**
	 * Copies in 4 KB chunks until read returns no bytes. Neither stream is closed here; closing is
	 * left to the caller.
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buf = new byte[4096];
		int read;
		do
		{
			read = is.read(buf);
			if (read > 0)
			{
				os.write(buf, 0, read);
			}
		}
		while(read>0);	// maybe 0 bytes read!
	}

	/**
	 * Renders the process section. It registers the unnumbered process topic, exports the diagram,
	 * and renders nodes and data elements, which register their own topics. It then computes task
	 * statistics, runs the production checks, and registers the task and check summaries so they
	 * are numbered after the data elements.
	 */
	private String getProcessHTML() throws DocumentationException
	{
		String label = "Process: " + template.getName();
		label = registerTopic(SECT_PROC, label, "process");
		
		String imageName = createTemplateImage();

		VelocityContext context = new VelocityContext();
		context.put("template", template);
		context.put("imageName", imageName);
		context.put("nodesHTML", getNodesHTML());
		context.put("dataElementsHTML", getDataElementsHTML());
		fillNotesAndTasksContext(context, template);

		// Template statistics
		int taskCount = 0;
		int openTaskCount = 0;
		int assignedTaskCount = 0;
		int totalEffort = 0;
		int totalOpenEffort = 0;
		List<PluginData> taskDatas = new ArrayList<PluginData>();
		PluginData taskData = template.getPluginData(NotesAndTasksData.class.getSimpleName());
		if(taskData != null)
		{
			taskDatas.add(taskData);
		}
		for(Node node : template.getNodes())
		{
			PluginData nodeTaskData = node.getPluginData(NotesAndTasksData.class.getSimpleName());
			if(nodeTaskData != null)
			{
				taskDatas.add(nodeTaskData);
			}
		}
		for(PluginData taskData1 : taskDatas)
		{
			NotesAndTasksData natd = ModelViewer.createView(taskData1.getPluginData(), NotesAndTasksData.class);
			taskCount += natd.getTasks().length;
			for(NotesAndTasksData.NoteTask task : natd.getTasks())
			{
				if(task.getState() == NotesAndTasksData.TaskState.OPEN)
				{
					openTaskCount++;
					totalOpenEffort += task.getComplexity();
				}
				else if(task.getState() == NotesAndTasksData.TaskState.ASSIGNED)
				{
					assignedTaskCount++;
					totalOpenEffort += task.getComplexity();
				}
				totalEffort += task.getComplexity();
			}
		}
		context.put("taskCount", taskCount);
		context.put("openTaskCount", openTaskCount);
		context.put("assignedTaskCount", assignedTaskCount);
		context.put("opAsTaskCount", openTaskCount + assignedTaskCount);
		// Complexities are summed as plain numbers and only formatted as time for display.
		context.put("totalEffort", DateTimeFormat.formatTime(totalEffort));
		context.put("totalOpenEffort", DateTimeFormat.formatTime(totalOpenEffort));
		
		// Check summary
		CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
		ProcessCheckService checkService = Activator.getDefault().getFullService().getProcessChecks();
		ProcessTemplateCheck checks = checkService.getExecutionProductionChecks();
		checks.performCheck(template, new NodeRelations(template), checkReport);
		context.put("checkReport", checkReport);
		
		// These take the next top-level numbers after nodes (1) and data elements (2), which gives
		// 3 Task Summary and 4 Check Summary.
		registerTopic(SECT_TASK_SUMMARY, "Task Summary","taskSummary");

		registerTopic(SECT_CHECK_SUMMARY, "Check Summary", "checkSummary");

		return merge(TPL_PROCESS, context);
	}

	/**
	 * Renders every node except null nodes, in ascending topological order, each through
	 * getNodeHTML.
	 */
	private String getNodesHTML() throws DocumentationException
	{
		String nodesLabel = "Process Steps";
		nodesLabel = registerTopic(SECT_NODE, nodesLabel, "nodes");

		Set<Node> nodeSet = template.getNodes();
		// The TreeMap keyed by topological ID sorts the nodes; if two nodes share an ID, only the
		// last one is kept.
		Map<Integer,Node> nodes = new TreeMap<Integer,Node>();
		for (Node node : nodeSet)
		{
			nodes.put(template.getNodeTopologicalID(node.getID()),node);
		}

		List<String> nodeHTMLs = new ArrayList<String>(nodes.values().size());
		for (Node node : nodes.values()){
			// null nodes are not documented
			if(ProcessModelTools.isNullNode(template.getNodeType(node.getID())))continue;

			nodeHTMLs.add(getNodeHTML(node));
		}

		VelocityContext context = new VelocityContext();
		context.put("nodesLabel", nodesLabel);
		context.put("nodeHTMLs", nodeHTMLs);
		return merge(TPL_NODES, context);
	}


	private String getNodeHTML(Node node) throws DocumentationException
	{
		String nodeLabel = node.getName() + " (#" + node.getID() + ")";
		String anchorName = "n"+node.getID();

		// %2$04d takes the second argument and zero-pads it to four digits, so topological ID 7
		// gives '/process/3nodes/0007'. The padding keeps string order equal to numeric order up
		// to 9999.
		String nodePath = String.format("%s%2$04d", SECT_NODE, template.getNodeTopologicalID(node.getID()));
		// Labels become '1.1 name (#id)', '1.2 …', because the nodes section itself is number 1.
		nodeLabel = registerTopic(nodePath, nodeLabel, anchorName);

		VelocityContext ctx = new VelocityContext();
		ctx.put("node", node);
		ctx.put("nodeLabel", nodeLabel);
		ctx.put("schedulingHTML", getSchedulingHTML(node));
		ctx.put("ebpHTML", getNodeEBPHTML(node));
		fillNotesAndTasksContext(ctx, node);

		return merge(TPL_NODE, ctx);
	}

	/**
	 * Returns the raw scheduling template with its %RULE% placeholder replaced by an empty string.
	 */
	private String getSchedulingHTML(PluginDataContainer pdc)
	{
		String schedHTML = loadTemplate(TPL_SCHEDULING);

		schedHTML = schedHTML.replace("%RULE%","");

		return schedHTML;
	}

	/**
	 * Chooses the EBP fragment by runtime type. DecisionActivity is tested before Activity, so a
	 * type that matches both takes the decision branch. A node without an EBP yields an empty
	 * string, and an unknown type yields a plain-text message naming its class.
	 */
	private String getNodeEBPHTML(Node node) throws DocumentationException
	{
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

		if (ebp instanceof DecisionActivity)
		{
			return getNodeEBPDecisionActivity(node, (DecisionActivity) ebp);
		}
		else if (ebp instanceof Activity)
		{
			return getNodeEBPActivity(node, (Activity) ebp);
		}
		else if (ebp instanceof VariableParallelismEBP)
		{
			return getNodeEBPSubprocess(node);
		}
		else if (ebp instanceof LightWeightProcess)
		{
			return getNodeEBPSubprocess(node);
		}
		else if (ebp == null){
			return "";
		}
		else
		{
			return "Unknown EBP type: " + ebp.getClass();
		}
	}

	/**
	 * Shared by variable-parallelism and lightweight-process EBPs; %RULE% is blanked as in the
	 * other plain-text fragments.
	 */
	private String getNodeEBPSubprocess(Node node)
	{
		String ebpHTML = loadTemplate(TPL_NODE_EBP_SUBPROCESS);
		ebpHTML = ebpHTML.replace("%RULE%","");
		return ebpHTML;
	}

	private String getNodeEBPDecisionActivity(Node node, DecisionActivity activity)
	{
		String ebpHTML = loadTemplate(TPL_NODE_EBP_DECISION_ACTIVITY);
		ebpHTML = ebpHTML.replace("%RULE%","");

		return ebpHTML;
	}

	/**
	 * Renders an activity EBP. activityPath joins component, operation and activity names with
	 * '#', for example 'mail#send#notify'. If a component_<component>.html template exists, it is
	 * merged with the same context first and its output passed on as componentHTML; otherwise that
	 * key stays absent.
	 */
	private String getNodeEBPActivity(Node node, Activity activity) throws DocumentationException
	{
		String activityPath = String.format("%s#%s#%s", activity.getExecutableComponentName(),
				activity.getOperationName(), activity.getActivityName());

		VelocityContext context = new VelocityContext();
		context.put("activityPath", activityPath);
		context.put("activity", activity);
		context.put("conf", activity.getConfiguration());
		// An instance goes into the context so templates can call its escape methods.
		context.put("stringEscapeUtils", new StringEscapeUtils());

		fillParamElementsContext(node, context);

		org.apache.velocity.Template tpl;
		if ((tpl = loadVTemplate(TPL_COMPONENT_PRE + activity.getExecutableComponentName() + TPL_COMPONENT_SUFF)) != null)
		{
			context.put("componentHTML", merge(tpl, context));
		}

		return merge(TPL_NODE_EBP_ACTIVITY, context);
	}

	/**
	 * Maps each read and each write parameter of the node's EBP to its connected data element. A
	 * connector of Integer.MIN_VALUE means no connection and maps to null, so unconnected
	 * parameters still appear. The maps are sorted by ParameterComparator, and parameters it
	 * treats as equal collapse into one entry.
	 */
	private void fillParamElementsContext(Node node, VelocityContext context)
	{
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		if (ebp == null) return;

		Map<ProcessModelParameter, DataElement> inParamElements = new TreeMap<ProcessModelParameter, DataElement>(new ParameterComparator());
		for (ProcessModelParameter param : ebp.getParameters(ActivityConstants.AccessType.READ))
		{
			int connector = node.getConnector(param.getName(), ActivityConstants.AccessType.READ);
			if (connector == Integer.MIN_VALUE){
				inParamElements.put(param, null);
				continue;
			}

			DataElement dataElement = template.getDataElement(node.getID(), connector);
			inParamElements.put(param, dataElement);
		}

		Map<ProcessModelParameter, DataElement> outParamElements = new TreeMap<ProcessModelParameter, DataElement>(new ParameterComparator());
		for (ProcessModelParameter param : ebp.getParameters(ActivityConstants.AccessType.WRITE))
		{
			int connector = node.getConnector(param.getName(), ActivityConstants.AccessType.WRITE);
			if (connector == Integer.MIN_VALUE){
				outParamElements.put(param, null);
				continue;
			}

			DataElement dataElement = template.getDataElement(node.getID(), connector);
			outParamElements.put(param, dataElement);
		}

		context.put("inParamElements", inParamElements);
		context.put("outParamElements", outParamElements);
	}

	/**
	 * Renders one block per data element, skipping decision and system elements, in name order.
	 * The blocks are spliced into the dataelements template by string replacement together with
	 * the numbered section label.
	 */
	private String getDataElementsHTML() throws DocumentationException
	{
		String dataElementsLabel = "Data Elements";
		dataElementsLabel = registerTopic(SECT_DATA_ELEMENTS, dataElementsLabel, "dataElements");

		String dataElementsTPL = loadTemplate(TPL_DATA_ELEMENTS);

		StringBuffer dataElementsHTML = new StringBuffer();

		Set<DataElement> dataElementSet = template.getDataElements();
		// Keyed by name, so elements are listed alphabetically; if two elements share a name, only
		// the last one is kept.
		Map<String, DataElement> dataElements = new TreeMap<String, DataElement>();
		for (DataElement de : dataElementSet){
			if (ProcessModelTools.isDecisionDataElement(template, de.getID())
					|| ProcessModelTools.isSystemDataElement(template, de.getID()))
			{
				// ignore decision and system elements
				continue;
			}
			dataElements.put(de.getName(), de);
		}

		for (DataElement de : dataElements.values())
		{
			String deAnchor = "d"+de.getID();

			String label = de.getName() + " (#" + de.getID() + ")";
			// The path is the section plus the element name, for example
			// '/process/4dataelements/amount', so index entries sort by name. Labels become '2.1
			// …', '2.2 …' after the nodes section.
			String path = String.format("%s%s", SECT_DATA_ELEMENTS, de.getName());
			label = registerTopic(path, label, deAnchor);

			Identifier identifier = getIdentifier(de.getIdentifierID());

			int[] nodeIDsR = template.getNodesForDataElement(de.getID(),
					new ActivityConstants.AccessType[]{ActivityConstants.AccessType.READ});
			int[] nodeIDsW = template.getNodesForDataElement(de.getID(),
					new ActivityConstants.AccessType[]{ActivityConstants.AccessType.WRITE});

			List<Node> readingNodes = new ArrayList<Node>(nodeIDsR.length);
			List<Node> writingNodes = new ArrayList<Node>(nodeIDsW.length);
			// A node that both reads and writes the element appears twice in allNodes.
			List<Node> allNodes = new ArrayList<Node>(nodeIDsR.length + nodeIDsW.length);
			for (int nodeID : nodeIDsR)
			{
				Node node = template.getNode(nodeID);
				readingNodes.add(node);
				allNodes.add(node);
			}

			for (int nodeID : nodeIDsW)
			{
				Node node = template.getNode(nodeID);
				writingNodes.add(node);
				allNodes.add(node);
			}
			Collections.sort(readingNodes, new NodeComparator());
			Collections.sort(writingNodes, new NodeComparator());
			Collections.sort(allNodes, new NodeComparator());

			VelocityContext context = new VelocityContext();
			context.put("anchorName", deAnchor);
			context.put("dataElement",de);
			context.put("identifier",identifier);
			context.put("label", label);
			context.put("readingNodes", readingNodes);
			context.put("writingNodes", writingNodes);
			context.put("allNodes", allNodes);
			fillNotesAndTasksContext(context, de);

			dataElementsHTML.append(merge(TPL_DATA_ELEMENT, context));
		}

		dataElementsTPL = dataElementsTPL.replace("%DATA_ELEMENT_DOCUMENTATION%", dataElementsHTML.toString());
		dataElementsTPL = dataElementsTPL.replace("%DATA_ELEMENTS_LABEL%", dataElementsLabel);

		return dataElementsTPL;
	}

	/**
	 * Returns the latest repository version of an identifier and caches it per UUID. An unknown
	 * UUID is cached as null, so it is not queried again; a null UUID returns null without a
	 * lookup.
	 */
	private Identifier getIdentifier(UUID identifierID){
		
		Identifier identifier = identifiers.get(identifierID);
		if(identifier==null && identifierID != null){
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			IdentifierManager im = service.getActivityRepository().getIdentifierManager();
			try
			{
				identifier = im.getLatestIdentifier(service.getSessionToken(), identifierID);
			}
			catch (UnknownEntityException e)
			{
				// identifier will be null
			}
			identifiers.put(identifierID, identifier);
		}
		
		return identifier;
	}

	/**
	 * Puts the functional documentation, technical documentation, tasks and notes HTML into the
	 * context. All four keys are always set, as empty strings when the container has no
	 * notes-and-tasks data, so templates can reference them unconditionally.
	 */
	private void fillNotesAndTasksContext(VelocityContext ctx, PluginDataContainer pdc) throws DocumentationException
	{
		String functionalDocumentationHTML;
		String technicalDocumentationHTML;
		String tasksHTML;
		String notesHTML;
		PluginData pluginData = pdc.getPluginData(NotesAndTasksData.class.getSimpleName());
		if (pluginData != null)
		{
			NotesAndTasksData natd = ModelViewer.createView(pluginData.getPluginData(), NotesAndTasksData.class);

			functionalDocumentationHTML = createDocumentationHTML(natd.getFunctionalDocumentation(), "Functional Documentation");

			technicalDocumentationHTML = createDocumentationHTML(natd.getTechnicalDocumentation(), "Technical Documentation");

			tasksHTML = getTasksHTML(natd.getTasks());
			notesHTML = getNotesHTML(natd.getNotes());
		}
		else
		{
			functionalDocumentationHTML = "";
			technicalDocumentationHTML = "";
			tasksHTML = "";
			notesHTML = "";
		}
		ctx.put("funcDocHTML", functionalDocumentationHTML);
		ctx.put("tecDocHTML", technicalDocumentationHTML);
		ctx.put("tasksHTML", tasksHTML);
		ctx.put("notesHTML", notesHTML);
	}

	/**
	 * Returns an empty string for missing or empty documentation. Escaping runs before newlines
	 * become <br />; in the other order the inserted tags would be escaped too.
	 */
	private String createDocumentationHTML(NotesAndTasksData.NoteTask doc,String docType)
	{
		if (doc == null || "".equals(doc.getDescription())) return "";

		String docHTML = loadTemplate(TPL_ELEMENT_DOCUMENTATION);

		docHTML = docHTML.replace("%DOC_TYPE%", docType);
		String description = StringEscapeUtils.escapeHtml4(doc.getDescription()).replace("\n", "<br />");
		docHTML = docHTML.replace("%DOCUMENTATION%", description);

		docHTML = docHTML.replace("%MODIFIED_CREATED%", NotesAndTasksTools.getModificationCreationString(doc));

		return docHTML;
	}

	/**
	 * Renders the task table with counters. taskNumOpAs counts OPEN and ASSIGNED tasks, effort
	 * sums all complexities, and effortOpAs sums only those of open and assigned tasks. An empty
	 * array yields an empty string rather than an empty table.
	 */
	private String getTasksHTML(NotesAndTasksData.NoteTask[] tasks) throws DocumentationException
	{
		if(tasks.length==0) return "";

		VelocityContext context = new VelocityContext();

		context.put("tasks", tasks);
		context.put("priority", WorklistConstants.Priority.ACTION_REQUIRED);
		context.put("dateTimeFormat", new DateTimeFormat());
		// The class object itself is passed so templates can reach NotesAndTasksTools' static
		// helpers.
		context.put("natt", NotesAndTasksTools.class);

		int taskNumOpAs = 0;
		int effort = 0;
		int effortOpAs = 0;

		for (NotesAndTasksData.NoteTask task : tasks)
		{
			if (task.getState() == NotesAndTasksData.TaskState.ASSIGNED || task.getState() == NotesAndTasksData.TaskState.OPEN)
			{
				taskNumOpAs++;
				effortOpAs += task.getComplexity();
			}
			effort+= task.getComplexity();
		}

		context.put("taskNumOpAs", taskNumOpAs);
		context.put("effort", effort);
		context.put("effortOpAs", effortOpAs);

		return merge(TPL_TASKS,context);
	}

	private String getNotesHTML(NotesAndTasksData.NoteTask[] notes) throws DocumentationException
	{
		if(notes.length==0) return "";

		VelocityContext context = new VelocityContext();

		context.put("notes", notes);
		context.put("dateTimeFormat", new DateTimeFormat());
		context.put("natt", NotesAndTasksTools.class);

		return merge(TPL_NOTES,context);
	}

	/**
	 * Reads a template as raw text for %PLACEHOLDER% replacement, from the user directory if a
	 * readable file exists there and otherwise from the bundle. Lines are re-joined with '\n' and
	 * decoded with the platform default charset; on a read error, the text read so far is
	 * returned.
	 */
	@Deprecated
	private String loadTemplate(String templateName){
		StringBuffer buffer = new StringBuffer();

		URL resource = null;
		File file = new File(DIR_USER_TPL, templateName);
		if(file.exists() && file.isFile() && file.canRead()){
			try
			{
				resource = file.toURL();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}


		if(resource==null)
		{
			resource=Activator.getDefault().getBundle().getResource(DIR_DEF_TPL+templateName);
		}

		try
		{
			InputStream stream = resource.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

			String line;
			while((line=reader.readLine())!=null)
			{
				buffer.append(line).append('\n');
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return buffer.toString();
	}
	
	/**
	 * Returns the parsed Velocity template, or null when it does not exist or cannot be parsed.
	 * getNodeEBPActivity relies on the null to detect a missing component template.
	 */
	private org.apache.velocity.Template loadVTemplate(String templateName){
		org.apache.velocity.Template ret = null;
		
		try
		{
			ret = velocityEngine.getTemplate(templateName);
		}
		catch (ResourceNotFoundException e)
		{
		}
		catch (ParseErrorException e)
		{
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Orders '/'-separated paths segment by segment using plain string comparison, and places a
	 * path before any longer path it is a prefix of. Example order: '/process/', then
	 * '/process/3nodes/', then '/process/3nodes/0001', then '/process/4dataelements/'.
	 */
	static class PathComparator implements Comparator<String>
	{
		public int compare(String o1, String o2)
		{
			String[] parts1 = o1.split("/");
			String[] parts2 = o2.split("/");

			for(int i=0;i<parts1.length;i++)
			{
				if (parts2.length<=i)
				{
					return 1;
				}

				int compareTo = parts1[i].compareTo(parts2[i]);
				if (compareTo!=0) return compareTo;

				if (i==parts1.length-1 && parts2.length>parts1.length)
				{
					return -1;
				}
			}

			// Paths that differ only by a trailing slash compare as equal, so in the index maps
			// they share one entry.
			if(o1.compareTo(o2)!=0){
				System.out.println(o1+"!="+o2);
			}

			return 0;
		}
	}

	/**
	 * Numbers a topic by its parent path and records its label and anchor under the full path. The
	 * counter of the parent's last segment is incremented, and the current counts of the segments
	 * after the leading empty one are joined with dots. Trace: '/process/3nodes/' has parent
	 * segments '' and 'process', so counter 'process' becomes 1 and the label is '1 Process
	 * Steps'. '/process/3nodes/0007' then has parent segments '', 'process' and '3nodes', which
	 * gives '1.' plus the incremented '3nodes' count, for example '1.1'.
	 */
	private String registerTopic(String path, String label, String anchor)
	{
		String counterPath = path;

		// '/process/' has the parent '/', which splits into no elements, so the process topic
		// keeps its label without a number.
		if (counterPath.endsWith("/")) counterPath = counterPath.substring(0, counterPath.length() - 1);
		counterPath = counterPath.substring(0, counterPath.lastIndexOf("/") + 1);

		String[] pathElements = counterPath.split("/");
		Integer count;
		StringBuffer counterString = new StringBuffer();
		for (int i = 0; i < pathElements.length; i++)
		{
			String element = pathElements[i];

			count = pathCounters.get(element);
			if (count == null)
			{
				count = 0;
				pathCounters.put(element, count);
			}
			if (i == pathElements.length - 1)
			{
				count++;
				pathCounters.put(element, count);
			}
			if(i>0)
			{
				counterString.append(count);
				if (i != pathElements.length - 1) counterString.append('.');
			}
		}

		String indexedLabel;
		if (pathElements.length>0)
		{
			indexedLabel = counterString.append(" ").append(label).toString();
		}
		else indexedLabel = label;

		if(indexLabel==null) throw new NullPointerException();
		indexLabel.put(path, indexedLabel);
		indexAnchor.put(path, anchor);

		return indexedLabel;
	}

	/**
	 * Rewrites index.html with a link to every 'Process ' page in the output directory, including
	 * pages that earlier runs wrote for other templates. listFiles guarantees no order, so the
	 * links are not sorted.
	 */
	private void createIndexFile() throws DocumentationException
	{
		File[] files = outputDirectory.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				if (name.startsWith(FILE_PREFIX))
				{
					return true;
				}
				return false;
			}
		});

		StringBuffer links = new StringBuffer("<ul>");
		for (File file : files)
		{
			String name = file.getName();
			// 'Process Order.html' gets the title 'Order'.
			String title = name.replace(FILE_PREFIX, "").replace(".html", "");
			links.append(String.format("<li><a href=\"%s\">%s</a> \n", name, title));
		}
		links.append("</ul>");

		String mainHTML = loadTemplate(TPL_INDEX_FILE);
		mainHTML = mainHTML.replace("%LINKS%",links);
		mainHTML = mainHTML.replace("%DATE%", getFormattedDate(System.currentTimeMillis()));

		File indexFile = new File(outputDirectory,"index.html");

		FileOutputStream out=null;
		try{
			// The page is written as UTF-8 bytes.
			byte[] html = mainHTML.getBytes(GlobalProperties.getUtf8Charset());
			out=new FileOutputStream(indexFile);
			copyStream(new ByteArrayInputStream(html), out);
			out=FileTools.close(out);
		}
		catch(Exception ex){
			String msg="Could not create/update the index file for the documentation.";
			throw new DocumentationException(msg,ex);
		}
		finally{
			FileTools.closeQuietly(out);
		}
	}

	/**
	 * Day, month and four-digit year separated by dots, in the default time zone.
	 */
	private String getFormattedDate(long timestamp)
	{
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(timestamp));
	}

	/**
	 * Renders a parsed template into a string. The overload taking a name fetches the template
	 * through the engine's two roots first.
	 */
	private String merge(org.apache.velocity.Template tpl, VelocityContext context) throws DocumentationException{
		Writer writer=new StringWriter();
		merge(tpl, context, writer);
		return writer.toString();
	}

	private String merge(String templateName, VelocityContext context) throws DocumentationException{
		org.apache.velocity.Template tpl = loadVTemplate(templateName);
		return merge(tpl, context);
	}

	/**
	 * Velocity's resource, parse and method-invocation errors are rethrown as
	 * DocumentationException with their original message.
	 */
	private void merge(org.apache.velocity.Template tpl, VelocityContext context,Writer writer
	) throws DocumentationException {
		try{

			tpl.merge(context, writer);
		}
		catch (ResourceNotFoundException e){
			throw new DocumentationException(e.getMessage(), e);
		} 
		catch (ParseErrorException e){
			throw new DocumentationException(e.getMessage(), e);
		} 
		catch (MethodInvocationException e){
			throw new DocumentationException(e.getMessage(), e);
		}
	}

}
