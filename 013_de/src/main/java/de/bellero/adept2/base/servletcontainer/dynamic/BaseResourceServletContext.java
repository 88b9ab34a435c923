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
	protected final ServletContext delegate;

	protected final Class<?> baseClass;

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
		URL classUrl = baseClass.getResource(baseClass.getSimpleName() + ".class");
		if (classUrl == null)
		{
			String msg = "The class file of '%s' cannot be found as resource.";
			throw new MalformedURLException(String.format(msg, baseClass.getName()));
		}
		this.base = new URL(classUrl, ".");
	}

	/**
	 * @return the path relative to the package of the base class, without leading "/"
	 */
	protected String getRelativePath(String path)
	{
		String ret = path;
		while (ret.startsWith("/"))
		{
			ret = ret.substring(1);
		}
		return ret;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException
	{
		URL ret = baseClass.getResource(getRelativePath(path));
		if (ret == null)
		{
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
		if (!relResPath.isEmpty() && !relResPath.endsWith("/"))
		{
			relResPath += "/";
		}
		URL resource = baseClass.getResource(relResPath.isEmpty() ? "." : relResPath);
		if (resource == null)
		{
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
		return null;
	}

	private Set<String> listFiles(URL resource)
	{
		File dir;
		try
		{
			dir = new File(resource.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			return null;
		}
		File[] files = dir.listFiles();
		if (files == null)
		{
			return null;
		}
		Set<String> ret = new HashSet<>(files.length);
		for (File file : files)
		{
			ret.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		return ret;
	}

	private Set<String> listJarEntries(URL resource)
	{
		try
		{
			URLConnection conn = resource.openConnection();
			if (!(conn instanceof JarURLConnection))
			{
				return null;
			}
			JarURLConnection jarConn = (JarURLConnection) conn;
			String dirName = jarConn.getEntryName();
			String prefix = (dirName == null) ? "" : (dirName.endsWith("/") ? dirName : dirName + "/");
			Set<String> ret = new HashSet<>();
			JarFile jar = jarConn.getJarFile();
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();)
			{
				String name = entries.nextElement().getName();
				if (name.startsWith(prefix) && name.length() > prefix.length())
				{
					String rest = name.substring(prefix.length());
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

	@Override
	public String getContextPath()
	{
		return delegate.getContextPath();
	}

	@Override
	public javax.servlet.ServletContext getContext(String arg0)
	{
		return delegate.getContext(arg0);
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
	public String getMimeType(String arg0)
	{
		return delegate.getMimeType(arg0);
	}

	@Override
	public javax.servlet.RequestDispatcher getRequestDispatcher(String arg0)
	{
		return delegate.getRequestDispatcher(arg0);
	}

	@Override
	public javax.servlet.RequestDispatcher getNamedDispatcher(String arg0)
	{
		return delegate.getNamedDispatcher(arg0);
	}

	@Override
	public javax.servlet.Servlet getServlet(String arg0) throws javax.servlet.ServletException
	{
		return delegate.getServlet(arg0);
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
	public void log(String arg0)
	{
		delegate.log(arg0);
	}

	@Override
	public void log(Exception arg0, String arg1)
	{
		delegate.log(arg0, arg1);
	}

	@Override
	public void log(String arg0, Throwable arg1)
	{
		delegate.log(arg0, arg1);
	}

	@Override
	public String getRealPath(String arg0)
	{
		return delegate.getRealPath(arg0);
	}

	@Override
	public String getServerInfo()
	{
		return delegate.getServerInfo();
	}

	@Override
	public String getInitParameter(String arg0)
	{
		return delegate.getInitParameter(arg0);
	}

	@Override
	public java.util.Enumeration<String> getInitParameterNames()
	{
		return delegate.getInitParameterNames();
	}

	@Override
	public boolean setInitParameter(String arg0, String arg1)
	{
		return delegate.setInitParameter(arg0, arg1);
	}

	@Override
	public Object getAttribute(String arg0)
	{
		return delegate.getAttribute(arg0);
	}

	@Override
	public java.util.Enumeration<String> getAttributeNames()
	{
		return delegate.getAttributeNames();
	}

	@Override
	public void setAttribute(String arg0, Object arg1)
	{
		delegate.setAttribute(arg0, arg1);
	}

	@Override
	public void removeAttribute(String arg0)
	{
		delegate.removeAttribute(arg0);
	}

	@Override
	public String getServletContextName()
	{
		return delegate.getServletContextName();
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, String arg1)
	{
		return delegate.addServlet(arg0, arg1);
	}

	@Override
	public javax.servlet.ServletRegistration.Dynamic addServlet(String arg0, Class<? extends javax.servlet.Servlet> arg1)
	{
		return delegate.addServlet(arg0, arg1);
	}

	@Override
	public <T extends javax.servlet.Servlet> T createServlet(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createServlet(arg0);
	}

	@Override
	public javax.servlet.ServletRegistration getServletRegistration(String arg0)
	{
		return delegate.getServletRegistration(arg0);
	}

	@Override
	public java.util.Map<String, ? extends javax.servlet.ServletRegistration> getServletRegistrations()
	{
		return delegate.getServletRegistrations();
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, String arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, javax.servlet.Filter arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public javax.servlet.FilterRegistration.Dynamic addFilter(String arg0, Class<? extends javax.servlet.Filter> arg1)
	{
		return delegate.addFilter(arg0, arg1);
	}

	@Override
	public <T extends javax.servlet.Filter> T createFilter(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createFilter(arg0);
	}

	@Override
	public javax.servlet.FilterRegistration getFilterRegistration(String arg0)
	{
		return delegate.getFilterRegistration(arg0);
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
	public void setSessionTrackingModes(java.util.Set<javax.servlet.SessionTrackingMode> arg0)
	{
		delegate.setSessionTrackingModes(arg0);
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
	public void addListener(String arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public <T extends java.util.EventListener> void addListener(T arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public void addListener(Class<? extends java.util.EventListener> arg0)
	{
		delegate.addListener(arg0);
	}

	@Override
	public <T extends java.util.EventListener> T createListener(Class<T> arg0) throws javax.servlet.ServletException
	{
		return delegate.createListener(arg0);
	}

	@Override
	public javax.servlet.descriptor.JspConfigDescriptor getJspConfigDescriptor()
	{
		return delegate.getJspConfigDescriptor();
	}

	@Override
	public ClassLoader getClassLoader()
	{
		return delegate.getClassLoader();
	}

	@Override
	public void declareRoles(String... arg0)
	{
		delegate.declareRoles(arg0);
	}

	@Override
	public String getVirtualServerName()
	{
		return delegate.getVirtualServerName();
	}

}
