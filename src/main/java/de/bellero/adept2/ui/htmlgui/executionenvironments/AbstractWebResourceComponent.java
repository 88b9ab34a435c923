package de.bellero.adept2.ui.htmlgui.executionenvironments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * <b>DESCRIPTION:</b><br>
 * Abstract web resource component that, besides the basic component, is able to handle
 * further GET parameters.
 *
 */
public abstract class AbstractWebResourceComponent extends ExecutionEnvironment {

	/**
	 * Config key for reading out the external resource directory. If not given, we will look into the
	 * ActivityConfig-property {@code DataDir} and derive {@code DataDir + e_environmentLocationURI + GLOBAL_EXT_RESOURCE_DIR}.
	 * If the resulting directory does not exist, the internal resource path given by
	 * {@link #AbstractWebResourceComponent(String, ActivityInstance, String)}#e_internalResourcePath will be used.
	 */
	public static final String CONF_EXT_RESOURCE_DIR = "ResourceDir";

	/**
	 * Default dir name for global external resources under {@code DataDir}.
	 */
	public static final String GLOBAL_EXT_RESOURCE_DIR = "/resources/";

	/**
	 * Key (name) of the "User Signal" containing an internal file.
	 */
	public static final String USER_SIGNAL_FILE = "File";

	/**
	 * Key (name) of the "User Signal" containing an external file.
	 */
	public static final String USER_SIGNAL_EXT_FILE = "ExtFile";

	/**
	 * Path to the external resource of this adapter. May be absent.
	 */
	private final String externalResourcePath; // Ext = File-based

	/**
	 * Sorted names of the JavaScript files in the external resource directory.
	 */
	protected final List<String> extScripts;

	/**
	 * Sorted names of the CSS files in the external resource directory.
	 */
	protected final List<String> extCssFiles;

	/**
	 * Path to the local (stored in jar) resource directory.
	 */
	private final String internalResourcePath;

	/**
	 * The HTMLContext with the communication objects.
	 */
	protected HTMLContext htmlContext;

	/**
	 * Relative link to the web page.
	 */
	protected String url;

	/**
	 * <b>DESCRIPTION:</b><br>
	 * See {@link ExecutionEnvironment#ExecutionEnvironment(ActivityInstance)}. <br>
	 * Responsible for all HTML page's resources.
	 *
	 * @param e_environmentLocationURI    Name used to derive the external resource directory below the data directory.
	 * @param e_activityInstance {@link ExecutionEnvironment#ExecutionEnvironment(ActivityInstance)}.
	 * @param e_internalResourcePath     The path where the application specific additional resources are located. If it
	 *                                   does not end with a '/', one will be ensured.
	 */
	public AbstractWebResourceComponent(final String e_environmentLocationURI, final ActivityInstance e_activityInstance,
			final String e_internalResourcePath) {
		// Resolves the external resource directory from the "ResourceDir" entry, or else from
		// DataDir plus the environment name plus "/resources/". Example: DataDir "/data" and name
		// "form" give "/data/form/resources/". Without such a directory, externalResourcePath is
		// null and both file lists are empty.
		super(e_activityInstance);
		// ensure the resources path ends with a '/'
		this.internalResourcePath = e_internalResourcePath.endsWith("/") ? e_internalResourcePath : e_internalResourcePath + "/";
		ActivityConfiguration conf = e_activityInstance.getConfiguration();
		String extRes = conf.getString(CONF_EXT_RESOURCE_DIR);
		if (!StringTools.hasValue(extRes)) {
			// Fall back to DataDir
			extRes = conf.getString("DataDir");
			extRes = (extRes.endsWith("/") ? extRes : extRes + "/") 
					+ e_environmentLocationURI + GLOBAL_EXT_RESOURCE_DIR;
		}
		// A null result is treated as having no external directory.
		final File extResDir = FileTools.getDir(extRes, false);
		if (extResDir != null) {
			extRes = extRes.endsWith("/") ? extRes : extRes + "/";
			this.externalResourcePath = extRes;
			// File.list returns null on an I/O error; null and empty both give an immutable empty
			// list. Sorting by name fixes the order in which scripts and stylesheets are listed.
			FilenameFilter fileNameFilter = new FileSuffixFilter(".js");
			String[] nameArr = extResDir.list(fileNameFilter);
			if (nameArr != null && nameArr.length > 0) {
				Arrays.sort(nameArr);
				this.extScripts = ArrayTools.toList(nameArr);
			} else {
				this.extScripts = Collections.emptyList();
			}
			fileNameFilter = new FileSuffixFilter(".css");
			nameArr = extResDir.list(fileNameFilter);
			if (nameArr != null && nameArr.length > 0) {
				Arrays.sort(nameArr);
				this.extCssFiles = ArrayTools.toList(nameArr);
			} else {
				this.extCssFiles = Collections.emptyList();
			}
		} else {
			this.externalResourcePath = null;
			this.extScripts = Collections.emptyList();
			this.extCssFiles = Collections.emptyList();
		}

	}

	/**
	 * <b>DESCRIPTION:</b><br>
	 *
	 * @param sessContext {@link ExecutionEnvironment#init(SessionContext)}.
	 */
	@Override
	public void init(final SessionContext sessContext) {
		// htmlContext and url are set before initialiseAndGetInitialContent runs, so the subclass
		// can build resource links there. The GUI context must be an HTMLContext, or the cast
		// throws ClassCastException.
		super.init(sessContext);
		this.htmlContext = (HTMLContext) sessContext.getGUIContext();
		// Save URL.
		this.url = this.htmlContext.getRelativeLink();

		// Save initial content.
		this.htmlContext.setInitialContent(this.initialiseAndGetInitialContent());
	}

	/**
	 * <b>DESCRIPTION:</b><br>
	 * Initialises, lets the specific component prepare and returns the initial HTML page (including the one body) as
	 * String.
	 *
	 * @return {@link #htmlContext}'s {@link HTMLContext#setInitialContent(String)}.
	 */
	protected abstract String initialiseAndGetInitialContent();

	/**
	 * <b>DESCRIPTION:</b><br>
	 * Returns the content specified by the name.
	 *
	 * @param name
	 *          Name the the internal or local resource.
	 * @param loadAsExt
	 *          True iff the resource shall be loaded as file-based (external), otherwise load it as jar-based
	 * @return string content of the resource.
	 * @throws FileNotFoundException
	 *           if no such resource is present
	 * @throws IOException
	 *           if any other problems occur
	 */
	protected String getResourceAsString(final String name, final boolean loadAsExt)
			throws FileNotFoundException, IOException {
		// The content is decoded as UTF-8.
		return StringTools.fromStream(this.getResourceAsStream(name, loadAsExt), StandardCharsets.UTF_8);
	}

	/**
	 * <b>DESCRIPTION:</b><br>
	 * Returns the content specified by the name.
	 *
	 * @param name
	 *          Name the the internal or local resource.
	 * @param loadAsExt
	 *          True iff the resource shall be loaded as file-based (external), otherwise load it as jar-based
	 * @return stream of the resource, or null if no such internal resource is present.
	 * @throws FileNotFoundException
	 *           if no such external resource is present
	 */
	protected InputStream getResourceAsStream(final String name, final boolean loadAsExt) throws FileNotFoundException {

		// The name is appended unchanged to the chosen base path, which always ends with '/'. For
		// internal resources getClass() is the concrete subclass, so a base path not starting with
		// '/' resolves relative to that subclass's package.
		final StringBuilder resPath = new StringBuilder();

		// Load as external file if indicated and some external resource path
		// given:
		if (loadAsExt && this.externalResourcePath != null) {
			resPath.append(this.externalResourcePath);
		} else { // Otherwise, load as internal jar-based resource:
			if (loadAsExt && (this.externalResourcePath == null)) {
				// The check avoids building the message when WARNING is not logged.
				if (this.logger.isLoggable(Level.WARNING)) {
					String msg = "Referring to an external resource but no corresponding path has been set."
							+ " Using the internal resource path '%s'."
							+ " To fix this either set an external resource directory via the activity configuration. "
							+ "Use '%s' as key and the path to the resource directory as value. Or remove the configuration entry"
							+ " to use the directory '%s' below the global data directory ('%s').";
					msg = String.format(msg, this.internalResourcePath, CONF_EXT_RESOURCE_DIR, GLOBAL_EXT_RESOURCE_DIR, this.activityInstance.getConfiguration().getString("DataDir"));
					this.logger.warning(msg);
				}
			}
			resPath.append(this.internalResourcePath);
		}
		resPath.append(name);

		InputStream ret;
		if (loadAsExt && this.externalResourcePath != null) {
			ret = new FileInputStream(resPath.toString());
		} else {
			ret = getClass().getResourceAsStream(resPath.toString());
		}

		return ret;
	}

	/**
	 * Returns the link to retrieve a file with a "User signal" = Resource.
	 * @param simpleName Simple name of the file, without path.
	 * @param external Iff true, use the external resource, otherwise the internal one.
	 * @return An URL to get the file as a HTTPRequest of a HTTPReply to the HTMLContext.
	 */
	protected String getResourceLink(String simpleName, boolean external) {
		// Example: url "form", simpleName "a.css" and external false give
		// "form?UserSignal=Resource&File=a.css". simpleName is appended without URL encoding.
		StringBuilder ret = new StringBuilder(this.url);
		ret.append("?UserSignal=Resource&");
		if (external) {
			ret.append(USER_SIGNAL_EXT_FILE);
		} else {
			ret.append(USER_SIGNAL_FILE);
		}
		ret.append("=").append(simpleName);
		return ret.toString();
	}

	/**
	 * Determines the MIME-type according to the file suffix.
	 * @param fileName Name of the file with suffix, inc. path (not important).
	 * @return MIME type string.
	 */
	@Deprecated(since = "14.0.0", forRemoval = true)	
	protected String getMimeType(String fileName) {

		// Suffix matching is case-sensitive; unmatched names fall back to
		// "application/octet-stream".
		if (fileName.endsWith(".css")) {
			return "text/css";
		}

		if (fileName.endsWith(".js")) {
			return "text/javascript";
		}

		if (fileName.endsWith(".png")) {
			return "image/png";
		}

		if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
			return "image/jpeg";
		}

		if (fileName.endsWith(".gif")) {
			return "image/gif";
		}

		if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
			return "text/html";
		}
		
		return "application/octet-stream";
	}

}
