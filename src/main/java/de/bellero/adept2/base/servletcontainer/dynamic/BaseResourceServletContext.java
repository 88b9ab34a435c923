/*
 * Servlet context that looks resources up on the class path relative to a base class's package
 * before falling back to the wrapped context. getResource and getResourceAsStream resolve a path
 * against that package; getResourcePaths lists a package directory by inspecting the file system
 * or the jar behind its URL, with other protocols left to listContentOfUrlExt. addServlet lets the
 * registration swap in this context so the servlet's init sees it. All other calls pass unchanged
 * to the delegate.
 */
package de.bellero.adept2.base.servletcontainer.dynamic;

import de.bellero.adept2.base.servletcontainer.WrapSupportingDynamic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * Servlet context reading its resources relative to the package of a base class, from the class
 * path. Everything else is passed on to the wrapped context. Resource directories are listed for
 * the "file" and "jar" protocols; subclasses list other protocols in
 * {@link #listContentOfUrlExt(URL, URL, String)}.
 */
public class BaseResourceServletContext implements ServletContext
{
	/**
	 * Receives every call except the resource lookups, and serves resources the class path lacks.
	 */
	protected final ServletContext delegate;

	protected final Class<?> baseClass;

	/**
	 * Receives FINE messages for unreadable resources and WARNING messages for jar listing
	 * failures.
	 */
	protected final Logger logger;

	/**
	 * URL of the package of the base class, ending with "/".
	 */
	protected final URL base;

	/**
	 * @param delegate
	 *          the context everything but resources is passed on to
	 * @param baseClass
	 *          the class whose package is the root of the resources
	 * @param logger
	 *          the logger
	 * @throws MalformedURLException
	 *           the URL of the package cannot be built
	 */
	public BaseResourceServletContext(ServletContext delegate, Class<?> baseClass, Logger logger) throws MalformedURLException
	{
		this.delegate = delegate;
		this.baseClass = baseClass;
		this.logger = logger;
		// Locates the base class's own class file; its URL is the anchor from which the package
		// directory is derived.
		URL classUrl = baseClass.getResource(baseClass.getSimpleName() + ".class");
		if (classUrl == null)
		{
			String msg = "The class file of '%s' cannot be found as resource.";
			throw new MalformedURLException(String.format(msg, baseClass.getName()));
		}
		// Resolving "." against the class file URL drops the file name: for example
		// "file:/classes/de/x/Foo.class" becomes "file:/classes/de/x/".
		this.base = new URL(classUrl, ".");
	}

	/**
	 * @return the path relative to the package of the base class, without leading "/"
	 */
	protected String getRelativePath(String path)
	{
		String ret = path;
		// Removes every leading slash, not just one, so "//css/a.css" becomes "css/a.css"; an
		// all-slash path becomes the empty string.
		while (ret.startsWith("/"))
		{
			ret = ret.substring(1);
		}
		return ret;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException
	{
		// A name without a leading slash is resolved by Class.getResource relative to the base
		// class's package, so "/css/a.css" maps to css/a.css beside the base class.
		URL ret = baseClass.getResource(getRelativePath(path));
		if (ret == null)
		{
			// Only if the class path has no such resource is the wrapped context asked, with the
			// original path.
			ret = delegate.getResource(path);
		}
		return ret;
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		try
		{
			URL url = getResource(path);
			// Opening the stream may fail even when the URL was found; such failures are logged at
			// FINE and reported as null, just like a missing resource.
			return (url == null) ? null : url.openStream();
		}
		catch (IOException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.log(Level.FINE, String.format("Cannot read the resource '%s'.", path), e);
			}
			return null;
		}
	}

	@Override
	public Set<String> getResourcePaths(String path)
	{
		String relResPath = getRelativePath(path);
		// Directory paths get a trailing slash so the prefix built below separates parent and
		// child, e.g. "/img" becomes "img/".
		if (!relResPath.isEmpty() && !relResPath.endsWith("/"))
		{
			relResPath += "/";
		}
		// An empty path stands for the root of the context, which is the base class's package
		// itself, looked up as ".".
		URL resource = baseClass.getResource(relResPath.isEmpty() ? "." : relResPath);
		if (resource == null)
		{
			// A directory missing from the class path yields null; unlike getResource there is no
			// fallback to the wrapped context.
			return null;
		}
		Set<String> children;
		if ("file".equals(resource.getProtocol()))
		{
			children = listFiles(resource);
		}
		else if ("jar".equals(resource.getProtocol()))
		{
			children = listJarEntries(resource);
		}
		else
		{
			// Any other protocol is left to the subclass hook; the default returns null, so such
			// directories cannot be listed.
			children = listContentOfUrlExt(resource, base, relResPath);
		}
		if (children == null)
		{
			return null;
		}
		// paths are returned relative to the root of this context, starting with "/"
		Set<String> ret = new HashSet<>(children.size());
		for (String child : children)
		{
			// Rebuilds context-relative paths: children "a.png" and "sub/" of "img/" become
			// "/img/a.png" and "/img/sub/", and at the root just "/a.png".
			ret.add("/" + relResPath + child);
		}
		return ret;
	}

	/**
	 * Lists the content of a resource directory of another protocol than "file" and "jar".
	 *
	 * @param resource
	 *          URL of the directory
	 * @param base
	 *          URL of the package of the base class
	 * @param relResPath
	 *          path of the directory relative to the base
	 * @return the names of the children relative to the directory, directories ending with "/", or
	 *         null if the content cannot be listed
	 */
	protected Set<String> listContentOfUrlExt(URL resource, URL base, String relResPath)
	{
		// Default hook result: listing is unsupported for protocols other than file and jar.
		return null;
	}

	private Set<String> listFiles(URL resource)
	{
		File dir;
		try
		{
			// toURI throws URISyntaxException for URLs that are not valid URIs, and the File
			// constructor throws IllegalArgumentException for URIs it cannot map to a file; both
			// make the listing null.
			dir = new File(resource.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			return null;
		}
		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null)
		{
			return null;
		}
		Set<String> ret = new HashSet<>(files.length);
		for (File file : files)
		{
			// Subdirectories carry a trailing slash, the form getResourcePaths expects for
			// directories.
			ret.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		return ret;
	}

	private Set<String> listJarEntries(URL resource)
	{
		try
		{
			URLConnection conn = resource.openConnection();
			// Only a JarURLConnection exposes the entry name and the jar file needed below; any
			// other connection yields null.
			if (!(conn instanceof JarURLConnection))
			{
				return null;
			}
			JarURLConnection jarConn = (JarURLConnection) conn;
			String dirName = jarConn.getEntryName();
			// A null entry name means the URL names the jar itself, so the empty prefix accepts
			// every entry; otherwise the prefix is made to end with a slash, e.g. "de/x/img/".
			String prefix = (dirName == null) ? "" : (dirName.endsWith("/") ? dirName : dirName + "/");
			Set<String> ret = new HashSet<>();
			JarFile jar = jarConn.getJarFile();
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
			{
				String name = entries.nextElement().getName();
				// The length check skips the directory's own entry, whose name equals the prefix.
				if (name.startsWith(prefix) && name.length() > prefix.length())
				{
					String rest = name.substring(prefix.length());
					// With prefix "de/x/img/", entry "de/x/img/a.png" gives "a.png" and
					// "de/x/img/sub/b.png" gives "sub/"; the set keeps one "sub/" however many
					// entries lie beneath it.
					int sep = rest.indexOf('/');
					// direct children only, directories keep their trailing slash
					ret.add(sep < 0 ? rest : rest.substring(0, sep + 1));
				}
			}
			return ret;
		}
		catch (IOException ioe)
		{
			String msg = "Problems opening the jar file for retrieving the resources '%s' relative to '%s'.";
			// Failures to open the connection or the jar are logged at WARNING with the directory
			// URL and the base, and the listing is null.
			logger.log(Level.WARNING, String.format(msg, resource, base), ioe);
			return null;
		}
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
	{
		javax.servlet.ServletRegistration.Dynamic ret = delegate.addServlet(servletName, servlet);
		// the servlet has to be initialised with this context to read the resources
		if (ret instanceof WrapSupportingDynamic)
		{
			((WrapSupportingDynamic) ret).setWrappingServletContext(delegate, this);
		}
		return ret;
	}

	/**
	 * Every method from here on passes straight to the wrapped context, so context path,
	 * dispatchers, attributes, registrations and the class loader are the container's; only
	 * resource lookups see the base package.
	 */
	@Override
	public String getContextPath()
	{
		return delegate.getContextPath();
	}

	@Override
	public javax.servlet.ServletContext getContext(String uripath)
	{
		return delegate.getContext(uripath);
	}

	@Override
	public int getMajorVersion()
	{
		return delegate.getMajorVersion();
	}

	@Override
	public int getMinorVersion()
	{
		return delegate.getMinorVersion();
	}

	@Override
	public int getEffectiveMajorVersion()
	{
		return delegate.getEffectiveMajorVersion();
	}

	@Override
	public int getEffectiveMinorVersion()
	{
		return delegate.getEffectiveMinorVersion();
	}

	@Override
	public String getMimeType(String file)
	{
		return delegate.getMimeType(file);
	}

	@Override
	public javax.servlet.RequestDispatcher getRequestDispatcher(String path)
	{
		// Dispatch paths are resolved by the wrapped context, independently of the class path
		// lookup in getResource.
		return delegate.getRequestDispatcher(path);
	}

	@Override
	public javax.servlet.RequestDispatcher getNamedDispatcher(String name)
	{
		return delegate.getNamedDispatcher(name);
	}

	@Override
	public javax.servlet.Servlet getServlet(String name) throws javax.servlet.ServletException
	{
		return delegate.getServlet(name);
	}

	@Override
	public java.util.Enumeration<javax.servlet.Servlet> getServlets()
	{
		return delegate.getServlets();
	}

	@Override
	public java.util.Enumeration<String> getServletNames()
	{
		return delegate.getServletNames();
	}

	@Override
	public void log(String msg)
	{
		delegate.log(msg);
	}

	@Override
	public void log(Exception exception, String msg)
	{
		delegate.log(exception, msg);
	}

	@Override
	public void log(String message, Throwable throwable)
	{
		delegate.log(message, throwable);
	}

	@Override
	public String getRealPath(String path)
	{
		// Real paths come from the wrapped context and are not derived from the base package, so a
		// resource found by getResource need not have one here.
		return delegate.getRealPath(path);
	}

	@Override
	public String getServerInfo()
	{
		return delegate.getServerInfo();
	}

	@Override
	public String getInitParameter(String name)
	{
		return delegate.getInitParameter(name);
	}

	@Override
	public java.util.Enumeration<String> getInitParameterNames()
	{
		return delegate.getInitParameterNames();
	}

	@Override
	public boolean setInitParameter(String name, String value)
	{
		return delegate.setInitParameter(name, value);
	}

	@Override
	public Object getAttribute(String name)
	{
		return delegate.getAttribute(name);
	}

	@Override
	public java.util.Enumeration<String> getAttributeNames()
	{
		return delegate.getAttributeNames();
	}

	@Override
	public void setAttribute(String name, Object object)
	{
		delegate.setAttribute(name, object);
	}

	@Override
	public void removeAttribute(String name)
	{
		delegate.removeAttribute(name);
	}

	@Override
	public String getServletContextName()
	{
		return delegate.getServletContextName();
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className)
	{
		// Servlets added by class name or by class are not given this context; only the instance
		// overload above switches it.
		return delegate.addServlet(servletName, className);
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends javax.servlet.Servlet> servletClass)
	{
		return delegate.addServlet(servletName, servletClass);
	}

	@Override
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createServlet(clazz);
	}

	@Override
	public javax.servlet.ServletRegistration getServletRegistration(String servletName)
	{
		return delegate.getServletRegistration(servletName);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
	{
		return delegate.getServletRegistrations();
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className)
	{
		return delegate.addFilter(filterName, className);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, javax.servlet.Filter filter)
	{
		return delegate.addFilter(filterName, filter);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends javax.servlet.Filter> filterClass)
	{
		return delegate.addFilter(filterName, filterClass);
	}

	@Override
	public <T extends javax.servlet.Filter> T createFilter(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createFilter(clazz);
	}

	@Override
	public javax.servlet.FilterRegistration getFilterRegistration(String filterName)
	{
		return delegate.getFilterRegistration(filterName);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.FilterRegistration> getFilterRegistrations()
	{
		return delegate.getFilterRegistrations();
	}

	@Override
	public javax.servlet.SessionCookieConfig getSessionCookieConfig()
	{
		return delegate.getSessionCookieConfig();
	}

	@Override
	public void setSessionTrackingModes(java.util.Set<javax.servlet.SessionTrackingMode> sessionTrackingModes)
	{
		delegate.setSessionTrackingModes(sessionTrackingModes);
	}

	@Override
	public java.util.Set<javax.servlet.SessionTrackingMode> getDefaultSessionTrackingModes()
	{
		return delegate.getDefaultSessionTrackingModes();
	}

	@Override
	public java.util.Set<javax.servlet.SessionTrackingMode> getEffectiveSessionTrackingModes()
	{
		return delegate.getEffectiveSessionTrackingModes();
	}

	@Override
	public void addListener(String className)
	{
		delegate.addListener(className);
	}

	@Override
	public <T extends java.util.EventListener> void addListener(T t)
	{
		delegate.addListener(t);
	}

	@Override
	public void addListener(Class<? extends java.util.EventListener> listenerClass)
	{
		delegate.addListener(listenerClass);
	}

	@Override
	public <T extends java.util.EventListener> T createListener(Class<T> clazz) throws javax.servlet.ServletException
	{
		return delegate.createListener(clazz);
	}

	@Override
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor()
	{
		return delegate.getJspConfigDescriptor();
	}

	@Override
	public ClassLoader getClassLoader()
	{
		// The class loader is the wrapped context's, not necessarily the base class's loader used
		// for resources.
		return delegate.getClassLoader();
	}

	@Override
	public void declareRoles(String... roleNames)
	{
		delegate.declareRoles(roleNames);
	}

	@Override
	public String getVirtualServerName()
	{
		return delegate.getVirtualServerName();
	}

}
