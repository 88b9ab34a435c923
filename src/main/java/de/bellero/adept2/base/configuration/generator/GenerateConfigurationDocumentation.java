/*
 * Scans the class path for classes and ADEPT2.properties files, then writes an HTML page that
 * documents the configuration properties of classes carrying a ConfigurationDescription. The class
 * path is scanned first, giving configuration URLs and class names. The URLs are loaded to find
 * which configured instances each implementation class has, and the class names are loaded to keep
 * only described classes. Output goes through one writer and a stack of open tag names that sets
 * indentation and supplies closing tags. Callers must run init, generate and close in that order;
 * main does this.
 */
package de.bellero.adept2.base.configuration.generator;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.text.StringEscapeUtils;

/**
 *         Utility class to extract configuration descriptions and generate an HTML page which documents those parameters.
 */
public class GenerateConfigurationDocumentation {

	/**
	 * Option that names the log target in main; its value is the next argument.
	 */
	protected static final String ARG_PREFIX_LOG_FILE = "-logfile";

	/**
	 * Option that names the log level in main; its value must be a name that Level.parse accepts.
	 */
	protected static final String ARG_PREFIX_LOG_LEVEL = "-loglevel";

	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Single UTF-8 output for the whole page; it is only closed in close().
	 */
	protected final Writer writer;

	/**
	 * Tag names still open, innermost on top; its size is the indentation depth, so every open
	 * must be matched by exactly one close.
	 */
	protected final Stack<String> openTags;

	/**
	 * Orders classes by fully qualified name, so the table of contents and the sections come out
	 * alphabetically.
	 */
	protected static class ClassComparator implements Comparator<Class<?>>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Class<?> c1, Class<?> c2) {
			return c1.getName().compareTo(c2.getName());
		}

	}

	/**
	 * Opens (and truncates) the output file at construction, so a bad path fails before any
	 * scanning. The level is parsed first, so an unknown level name throws before any handler or
	 * file is created.
	 */
	public GenerateConfigurationDocumentation(String outFile, String logFile, String logLevel) throws IOException {
		Level level = Level.parse(logLevel);

		StreamHandler handler;
		// "system.out" and "system.err" are matched ignoring case, so main's default "System.err"
		// selects standard error; any other value is used as a FileHandler file pattern.
		if ("system.out".equalsIgnoreCase(logFile)) {
			handler = new StreamHandler(System.out, new SimpleFormatter());
		} else if ("system.err".equalsIgnoreCase(logFile)) {
			handler = new StreamHandler(System.err, new SimpleFormatter());
		} else {
			handler = new FileHandler(logFile);
			handler.setFormatter(new SimpleFormatter());
		}
		// Both handler and logger get the level, so messages below it are dropped at the logger
		// and never formatted.
		handler.setLevel(level);
		logger.setLevel(level);
		logger.addHandler(handler);

		this.writer = new OutputStreamWriter(new FileOutputStream(outFile), Charset.forName("UTF-8"));
		openTags = new Stack<>();
	}

	protected String getIndentation() {
		// One space per open tag, e.g. three open tags give three spaces.
		return StringTools.repeat(" ", openTags.size());
	}

	/**
	 * Writes the tag on its own line at the current depth, then pushes it, so its contents are
	 * indented one deeper. Each extra string is written verbatim after a space as an attribute,
	 * unescaped.
	 */
	protected void openIndentedTag(String tag, String... additional) throws IOException {
		writer.append(getIndentation());
		writer.append('<');
		writer.append(tag);
		if (additional != null && additional.length > 0) {
			for (String add : additional) {
				writer.append(' ');
				writer.append(add);
			}
		}
		writer.append(">\n");
		openTags.push(tag);
	}

	protected void closeIndentedTag() throws IOException {
		// Pops before indenting, so the closing tag lines up with its opening tag; calling this
		// with nothing open throws EmptyStackException.
		String tag = openTags.pop();
		writer.append(getIndentation());
		writer.append("</");
		writer.append(tag);
		writer.append(">\n");
	}

	protected void writeIndentedLine(String... strings) throws IOException {
		// With no arguments nothing is written, not even an empty line; the strings are
		// concatenated as given, so callers must escape them.
		if (strings != null && strings.length > 0) {
			writer.append(getIndentation());
			for (String val : strings) {
				writer.append(val);
			}
			writer.append('\n');
		}
	}

	/**
	 * Each entry links to the h2 id written by writeConfDesc for the same class name.
	 */
	protected void writeTableOfContents(Collection<Class<?>> classes) throws IOException {
		openIndentedTag("ul");
		for (Class<?> cls : classes) {
			String className = cls.getName();
			className = StringEscapeUtils.escapeHtml4(className);
			openIndentedTag("li");
			writeIndentedLine(String.format("<a href=\"#%1$s\">%1$s</a>", className));
			closeIndentedTag();
		}
		closeIndentedTag();

		// add explanation for '*' character
		writeIndentedLine("Mandatory configuration entries are marked with a ");
		// Same span style as the mark on required properties in writeProperty, so the legend
		// matches the markers.
		openIndentedTag("span", "style=\"font-size: 16pt; color: red; vertical-align: sub;\"");
		writeIndentedLine("*");
		closeIndentedTag();

		// write explanation for 'v' character
		writeIndentedLine(".<br>");
		writeIndentedLine("Configuration entries that do not apply directly, e. g. contains a placeholder or needs a different prefix, are marked with a ");
		// Same style as the mark on documentation-only properties in writeProperty.
		openIndentedTag("span", "style=\"font-weight: bold; color: blue;\"");
		writeIndentedLine("v");
		closeIndentedTag();

		writeIndentedLine(".<br>");
		writeIndentedLine("Apparently there can be several of these entries (with different values for the placeholders).<br>");
	}

	/**
	 * Writes one div per class: a heading, an optional link to its superclass, the instance names
	 * from the default configuration, and a dl of its own properties. A null confDesc means the
	 * description was found only on a superclass, so no dl is written.
	 */
	protected void writeConfDesc(Collection<Class<?>> classes, Class<?> cls, ConfigurationDescription confDesc, Collection<String> insts) throws IOException {
		String className = cls.getName();
		openIndentedTag("div");

		openIndentedTag("h2", new StringBuilder("id=\"").append(className).append("\"").toString());
		writeIndentedLine(StringEscapeUtils.escapeHtml4(className));
		closeIndentedTag();

		Class<?> parent = cls.getSuperclass();
		// The superclass is linked only when it has its own section on the page, so the link never
		// points at a missing anchor.
		if (parent != null && classes.contains(parent)) {
			className = parent.getName();
			className = StringEscapeUtils.escapeHtml4(className);

			writeIndentedLine(String.format("extends <a href=\"#%1$s\">%1$s</a><br>", className));
			// Restores the class's own name after the parent's escaped name was used for the link.
			className = cls.getName();
		}

		if (insts != null && !insts.isEmpty()) {
			// Joining with "</i>, <i>" inside the outer <i>…</i> italicizes each name, e.g. [a, b]
			// gives <i>a</i>, <i>b</i>.
			String instList = StringTools.join("</i>, <i>", insts);
			openIndentedTag("p");
			StringTools.join(className, openTags);
			writeIndentedLine(String.format("Declared in default configuration as: <i>%s</i>", instList));
			closeIndentedTag();
		}

		// Properties come from the annotation in their declared order; the rows for each come from
		// writeProperty.
		if (confDesc != null) {
			openIndentedTag("dl");
			for (Property property : confDesc.properties()) {
				writeProperty(cls, property);
			}
			closeIndentedTag();
		}

		closeIndentedTag();
	}

	/**
	 * The dt holds the bold name followed by optional markers; the dd holds a table with type,
	 * default, description and restrictions. When a marker applies, the bold tag (or the previous
	 * marker span) is closed before the marker span opens, so two closes always end the dt.
	 */
	protected void writeProperty(Class<?> cls, Property property) throws IOException {
		openIndentedTag("dt");
		openIndentedTag("b");

		writeIndentedLine(StringEscapeUtils.escapeHtml4(property.name()));

		if (property.isRequired()) {
			closeIndentedTag();
			openIndentedTag("span", "style=\"font-size: 16pt; color: red; vertical-align: sub;\"");
			writeIndentedLine("*");
		}

		if (property.documentationOnly()) {
			closeIndentedTag();
			openIndentedTag("span", "style=\"font-weight: bold; color: blue;\"");
			writeIndentedLine("v");
		}

		// Closes the innermost open element (b or the last marker span), then the dt.
		closeIndentedTag();
		closeIndentedTag();

		openIndentedTag("dd");

		openIndentedTag("table", "style=\"font-size: 10pt; word-wrap: break-word; table-layout: fixed; width: 100%;\"");

		writePropertyRow("type", StringEscapeUtils.escapeHtml4(property.type().name()), false);
		
		// Required properties get no default row, since a value must be configured.
		if (!property.isRequired()) {
			String defaultValue = property.defaultValue();
			boolean italic = false;
			// A null default is shown as italic null, an empty one as italic "", so both are
			// distinguishable from literal text.
			if (property.defaultNull()) {
				defaultValue = "null";
				italic = true;
			} else if (defaultValue.length() <= 0) {
				defaultValue = "\"\"";
				italic = true;
			}
			// Escaping happens before newlines become <br>, so the inserted tags are not escaped
			// themselves.
			writePropertyRow("default", StringEscapeUtils.escapeHtml4(defaultValue).replace("\n", "<br>"), italic);
		}

		String desc = property.description();
		desc = StringEscapeUtils.escapeHtml4(desc);
		desc = desc.replace("\n", "<br>");
		writePropertyRow("description", desc, false);

		String[] restrs = property.restrictions();
		// Restrictions are joined with commas and escaped as one string, e.g. {"a", "b<c"} gives
		// a,b&lt;c.
		if (restrs != null && restrs.length > 0) {
			StringBuilder restrBuilder = new StringBuilder();
			for (int i = 0; i < restrs.length; i++) {
				if (restrBuilder.length() > 0) {
					restrBuilder.append(",");
				}
				restrBuilder.append(restrs[i]);
			}
			writePropertyRow("restrictions", StringEscapeUtils.escapeHtml4(restrBuilder.toString()), false);
		}

		closeIndentedTag();
		closeIndentedTag();
	}

	/**
	 * Writes one two-cell table row; the value is written as given, so callers pass HTML-escaped
	 * text.
	 */
	private void writePropertyRow(String caption, String value, boolean italic) throws IOException {
		String formattedValue = value;
		if (italic) {
			formattedValue = new StringBuilder("<i>").append(value).append("</i>").toString();
		}
		
	    openIndentedTag("tr", "valign=top");

	    openIndentedTag("td", "width=80px");
	    // String.valueOf keeps a null caption from failing; it prints as null.
	    writeIndentedLine(new StringBuilder(String.valueOf(caption)).append(":").toString());
	    closeIndentedTag();

	    openIndentedTag("td");
	    writeIndentedLine(formattedValue);
	    closeIndentedTag();

	    closeIndentedTag();
	}
	
	/**
	 * Returns configuration locations first and class names second. Jar entries and directories
	 * named ...classes contribute class names only under de/bellero/ or com/bellero/. Any jar
	 * entry path ending with ADEPT2.properties, and any class path directory holding that file,
	 * contributes a location. The name set drops classes seen in more than one entry.
	 */
	protected Pair<Collection<String>, Collection<String>> getConfsAndClassesFromClasspath() throws IOException {
		Collection<String> confUrls = new ArrayList<>();
		Collection<String> classNames = new HashSet<>();

		// we want to read everything from the classpath
		String classpath = System.getProperty("java.class.path");
		// The class path is split with the platform path separator, so each element is a jar or
		// directory path.
		String[] cpFiles = classpath.split(File.pathSeparator);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Looking for classes in classpath '%s'.";
			msg = String.format(msg, classpath);
			logger.fine(msg);
		}

		JarFile jf = null;
		for (String cpFile : cpFiles) {
			if (cpFile.endsWith(".jar")) {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "Looking for configuration file '%s' and classes in Jar file '%s'.";
					msg = String.format(msg, "ADEPT2.properties", cpFile);
					logger.info(msg);
				}

				// An unreadable jar is logged and skipped so the scan continues with the remaining
				// elements.
				try {
					jf = new JarFile(new File(cpFile));
					Enumeration<JarEntry> entries = jf.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						String fileName = entry.getName();

						// found class file
						if (fileName.endsWith(".class") && (fileName.startsWith("de/bellero/") || fileName.startsWith("com/bellero/"))) {
							// Drops ".class" (6 characters) and turns the entry path into a class
							// name. Example: "de/bellero/a/B.class" becomes
							// "de.bellero.a.B".
							fileName = fileName.substring(0, fileName.length() - 6);
							fileName = fileName.replace('/', '.');
							classNames.add(fileName);

							if (logger.isLoggable(Level.FINE)) {
								String msg = "Found class file '%s' in Jar file '%s'.";
								msg = String.format(msg, fileName, cpFile);
								logger.fine(msg);
							}
						} else if (fileName.endsWith("ADEPT2.properties")) {
							// found configuration file
							fileName = fileName.substring(0, fileName.length() - "ADEPT2.properties".length());
							fileName = String.format("jar:file:%s!/%s", cpFile, fileName);
							confUrls.add(fileName);

							if (logger.isLoggable(Level.FINE)) {
								String msg = "Found configuration file '%s' in directory (in Jar file) '%s'.";
								msg = String.format(msg, "ADEPT2.properties", fileName);
								logger.fine(msg);
							}
						} else {
							if (logger.isLoggable(Level.FINER)) {
								String msg = "Ignoring file '%s' in Jar file '%s'.";
								msg = String.format(msg, fileName, cpFile);
								logger.finer(msg);
							}
						}
					}
				} catch (IOException e) {
					String msg = "Cannot read file '%s' as Jar file. Ignoring it.";
					msg = String.format(msg, cpFile);
					logger.warning(msg);
				} finally {
					if (jf != null) {
						jf.close();
					}
				}
			} else {
				File f = new File(cpFile);
				// Non-directory elements that are not jars are ignored.
				if (f.isDirectory()) {
					// this is one of the 'classes' directories
					if (cpFile.endsWith("classes")) {
						if (logger.isLoggable(Level.INFO)) {
							String msg = "Looking for classes in directory '%s'.";
							msg = String.format(msg, cpFile);
							logger.info(msg);
						}

						// The +1 skips the separator after the root directory. Example: root
						// "/x/classes" has length 10, offset 11, and
						// "/x/classes/de/bellero/A.class" becomes "de/bellero/A".
						addClassesFromDir(f.getCanonicalPath().length() + 1, f, new ClassFileFilter(), classNames);
					}

					if (logger.isLoggable(Level.FINE)) {
						String msg = "Looking for configuration file '%s' in directory '%s'.";
						msg = String.format(msg, "ADEPT2.properties", cpFile);
						logger.fine(msg);
					}

					// let's check for the config file
					f = new File(f, "ADEPT2.properties");
					if (f.isFile()) {
						confUrls.add(cpFile);

						if (logger.isLoggable(Level.FINE)) {
							String msg = "Found configuration file '%s' in directory '%s'.";
							msg = String.format(msg, "ADEPT2.properties", cpFile);
							logger.fine(msg);
						}
					}
				}
			}
		}

		return Pair.pair(confUrls, classNames);
	}

	/**
	 * Maps each implementation class name to the instance names configured for it. Every key below
	 * Components names a type, e.g. Components.Foo gives Foo. Instances.Foo lists its instances,
	 * or Foo alone is the instance when that key is absent. Each instance's <inst>.Implementation
	 * value is the class name it maps to, e.g. Instances.Foo = a, b with a.Implementation = x.Y
	 * gives x.Y -> [a, b].
	 */
	protected Map<String, Collection<String>> getDeclaredInstances(Collection<String> confUrls) throws ConfigurationException {
		Map<String, Collection<String>> ret = new HashMap<>();

		Map<String, String> props = new HashMap<>(1);
		// join all configuration URLs separated by ';'
		StringBuilder sb = new StringBuilder();
		for (String confUrl : confUrls) {
			sb.append(confUrl);
			sb.append(";");
		}
		// Drops the trailing ';'; this needs at least one URL, which generate ensures before
		// calling.
		sb.delete(sb.length() - ";".length(), sb.length());
		// All locations are passed together under arflow.confurl, so UrlConfigurationManager loads
		// them as one root configuration.
		props.put("arflow.confurl", sb.toString());
		ConfigurationPropertyProvider provider = new ConfigurationPropertyProvider(props, false, false);
		ConfigurationManager confMgr = new UrlConfigurationManager("ADEPT2.properties", null, true, provider, null);

		// iterate over the configuration
		Configuration conf = confMgr.getRootConfiguration();
		Iterator<String> typeIterator = conf.getKeys("Components");
		while (typeIterator.hasNext()) {
			String type = typeIterator.next();
			type = type.substring("Components".length() + 1);
			String key = String.format("%s.%s", "Instances", type);
			Collection<String> insts;
			if (ConfigurationTools.propertyValuePresent(conf, key)) {
				insts = ConfigurationTools.getList(conf, key);
			} else {
				insts = Collections.singletonList(type);
			}
			for (String inst : insts) {
				key = String.format("%s.%s", inst, "Implementation");
				if (ConfigurationTools.propertyValuePresent(conf, key)) {
					String implClass = conf.getString(key);
					Collection<String> instPerClass = ret.get(implClass);
					// Instances without an Implementation key are skipped; repeated instances are
					// added again.
					if (instPerClass == null) {
						instPerClass = new ArrayList<>();
						ret.put(implClass, instPerClass);
					}
					instPerClass.add(inst);
				}
			}
		}

		return ret;
	}

	/**
	 * Walks the directory tree depth first, adding class names whose path relative to the root
	 * starts with de/bellero/ or com/bellero/. classPathLength is the length of the root's
	 * canonical path plus its separator, so the substring starts at the package path.
	 */
	protected void addClassesFromDir(int classPathLength, File dir, FileFilter ff, Collection<String> classNames) throws IOException {
		File[] files = dir.listFiles(ff);
		// listFiles gives null when the directory cannot be read; it is then skipped without
		// error.
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				addClassesFromDir(classPathLength, files[i], ff, classNames);
			} else {
				String className = files[i].getCanonicalPath();
				// Cuts the root prefix and the 6-character .class suffix and uses '/' on every
				// platform, e.g. root /x/classes, file /x/classes/de/bellero/A.class gives
				// de/bellero/A.
				className = className.substring(classPathLength, className.length() - 6).replace(File.separatorChar, '/');

				// only classes of BelleRo
				if (className.startsWith("de/bellero/") || className.startsWith("com/bellero/")) {
					className = className.replace('/', '.');
					classNames.add(className);

					if (logger.isLoggable(Level.FINE)) {
						String msg = "Found class file '%s' in directory '%s'.";
						msg = String.format(msg, className, dir);
						logger.fine(msg);
					}
				} else {
					if (logger.isLoggable(Level.FINER)) {
						String msg = "Ignoring class file '%s' in directory '%s'.";
						msg = String.format(msg, className, dir);
						logger.finer(msg);
					}
				}
			}
		}
	}

	/**
	 * Loads each name with the system class loader and keeps classes that are annotated, mapped to
	 * their annotation, or that have an annotated superclass, mapped to null. The TreeMap keeps
	 * entries sorted by class name, which fixes the page order.
	 */
	protected SortedMap<Class<?>, ConfigurationDescription> getClassesWithConfDesc(Collection<String> classNames) {
		SortedMap<Class<?>, ConfigurationDescription> ret = new TreeMap<>(new ClassComparator());

		ClassLoader cl = ClassLoader.getSystemClassLoader();

		for (String className : classNames) {
			try {
				if (logger.isLoggable(Level.FINEST)) {
					String msg = "About to load class '%s'.";
					msg = String.format(msg, className);
					logger.finest(msg);
				}
				Class<?> cls = cl.loadClass(className);
				ConfigurationDescription confDesc = cls.getAnnotation(ConfigurationDescription.class);
				if (confDesc != null) {
					ret.put(cls, confDesc);

					if (logger.isLoggable(Level.FINE)) {
						String msg = "Found configuration description in class '%s'.";
						msg = String.format(msg, className);
						logger.fine(msg);
					}
				} else {
					boolean add = false;
					Class<?> parent = cls.getSuperclass();
					// Walks up the superclass chain and stops at the first annotated ancestor;
					// parent then names it for the log message.
					while (parent != null) {
						confDesc = parent.getAnnotation(ConfigurationDescription.class);
						if (confDesc != null) {
							add = true;
							break;
						}
						parent = parent.getSuperclass();
					}
					if (add) {
						ret.put(cls, null);

						if (logger.isLoggable(Level.FINE)) {
							String msg = "Found configuration description for '%s' in its super class '%s'.";
							msg = String.format(msg, className, parent.getName());
							logger.fine(msg);
						}
					} else if (logger.isLoggable(Level.FINER)) {
						String msg = "Ignoring class '%s', neither it nor its super classes have a configuration description.";
						msg = String.format(msg, className);
						logger.finer(msg);
					}
				}
			} catch (ClassNotFoundException e) {
				String msg = "Cannot load class '%s' from system classloader. Ignoring it.";
				msg = String.format(msg, className);
				logger.warning(msg);
			} catch (NoClassDefFoundError ncdfe) {
				String msg = "Cannot load class '%s' from system classloader due to a transitive dependency to a class that cannot be loaded. Ignoring it.";
				msg = String.format(msg, className);
				logger.log(Level.WARNING, msg, ncdfe);
			}
		}

		return ret;
	}

	/**
	 * Accepts directories so addClassesFromDir can recurse, plus files whose name ends with .class
	 * ignoring case.
	 */
	protected static class ClassFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName().toLowerCase(Locale.ENGLISH);
			if (pathname.isDirectory() || name.endsWith(".class")) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Leaves html and body open so generate can write into the body; close() closes exactly these
	 * two.
	 */
	public void init() throws IOException {
		openIndentedTag("html");

		openIndentedTag("head");

		openIndentedTag("title");
		writeIndentedLine("Description for BelleRo service configurations");
		closeIndentedTag();

		closeIndentedTag();

		openIndentedTag("body", "style=\"font-family: sans-serif;font-size: 10pt;\"");

		openIndentedTag("h2");
		writeIndentedLine("This page lists the configurations for the following services:");
		closeIndentedTag();
	}

	/**
	 * Skips loading the configuration when no ADEPT2.properties was found, so getDeclaredInstances
	 * never receives an empty list; every class then shows no instances.
	 */
	public void generate() throws IOException, ConfigurationException {
		Pair<Collection<String>, Collection<String>> pair = getConfsAndClassesFromClasspath();
		final Collection<String> confUrls = pair.getFirst();
		final Map<String, Collection<String>> compInsts;
		if (confUrls == null || confUrls.isEmpty()) {
			compInsts = Collections.emptyMap();
		} else {
			compInsts = getDeclaredInstances(confUrls);
		}

		Collection<String> classes = pair.getSecond();
		Map<Class<?>, ConfigurationDescription> describedCls = getClassesWithConfDesc(classes);

		writeTableOfContents(describedCls.keySet());
		for (Map.Entry<Class<?>, ConfigurationDescription> entry : describedCls.entrySet()) {
			String clsName = entry.getKey().getName();
			// Instances are looked up by fully qualified name, the same form as the Implementation
			// values in the configuration.
			writeConfDesc(describedCls.keySet(), entry.getKey(), entry.getValue(), compInsts.get(clsName));
		}
	}

	/**
	 * Closes body and html from init; any other tag still open would cause the wrong tags to be
	 * closed.
	 */
	public void close() throws IOException {
		closeIndentedTag();

		closeIndentedTag();

		writer.close();
	}

	/**
	 * Options come in pairs before the output file, and the last argument is always the output
	 * file, e.g. -loglevel FINE out.html. Unrecognized arguments before it are skipped.
	 */
	public static void main(String[] args) throws IOException, ConfigurationException {
		if (args.length < 1) {
			String msg = "Please provide at least the output file as complete path. Optional arguments are %s and %s. Both have to appear before the output file, separate their values with a whitespace.";
			msg = String.format(msg, ARG_PREFIX_LOG_FILE, ARG_PREFIX_LOG_LEVEL);
			throw new RuntimeException(msg);
		}

		String logFile = "System.err";
		String logLevel = "WARNING";
		int i;
		// The loop stops before the last argument, so after it i points at the output file unless
		// an option consumed that argument.
		for (i = 0; i < args.length - 1; i++) {
			if (ARG_PREFIX_LOG_FILE.equalsIgnoreCase(args[i])) {
				logFile = args[++i];
			} else if (ARG_PREFIX_LOG_LEVEL.equalsIgnoreCase(args[i])) {
				logLevel = args[++i];
			}
		}
		String outFile = args[i];

		// remove all handlers
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			logger.removeHandler(handler);
		}

		try {
			GenerateConfigurationDocumentation gcd = new GenerateConfigurationDocumentation(outFile, logFile, logLevel);
			gcd.init();
			gcd.generate();
			gcd.close();
		} finally {
			// remove handler
			for (Handler handler : logger.getHandlers()) {
				logger.removeHandler(handler);
			}
			// and add previous ones again
			for (Handler handler : handlers) {
				logger.addHandler(handler);
			}
		}
	}

}
