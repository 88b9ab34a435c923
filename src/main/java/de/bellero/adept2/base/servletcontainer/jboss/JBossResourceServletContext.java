package de.bellero.adept2.base.servletcontainer.jboss;

import de.bellero.adept2.base.servletcontainer.dynamic.BaseResourceServletContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * This class is used to list resources relative to a base class (that is a java class of the embedding
 * web app).
 * 
 */
public class JBossResourceServletContext extends BaseResourceServletContext
{
	/**
	 * Protocol of URLs into the JBoss virtual file system.
	 */
	public static final String VIRTUAL_FILE_SYSTEM_PROTOCOL = "vfs";

	public JBossResourceServletContext(ServletContext delegate, Class<?> baseClass, Logger logger)
			throws MalformedURLException
	{
		super(delegate, baseClass, logger);
	}

	/**
	 * Returns null when either URL is not a VFS URL or opening a connection fails; the failure is
	 * only logged.
	 */
	@Override
	protected Set<String> listContentOfUrlExt(URL resource, URL base, String relResPath)
	{
		Set<String> ret = null;
		// Resources and base in the JBoss virtual file system are listed via the virtual files.
		if (resource.getProtocol().equals(VIRTUAL_FILE_SYSTEM_PROTOCOL)
				&& base.getProtocol().equals(VIRTUAL_FILE_SYSTEM_PROTOCOL))
		{
			org.jboss.vfs.VirtualFile baseFile = null;
			try
			{
				// The base file is opened first because it is the reference for the relative child
				// paths. Without it the resource connection is still opened and closed, but
				// nothing is listed.
				URLConnection conn = base.openConnection();
				if (conn != null)
				{
					baseFile = (org.jboss.vfs.VirtualFile) conn.getContent();
					try
					{
						// remove read lock, which was taken for getting back the virtual file
						conn.getInputStream().close();
					} catch (IOException | RuntimeException e)
					{
						// A failed close is only logged, because the listing is already complete;
						// the lock may then stay held.
						if (logger.isLoggable(Level.INFO))
						{
							String msg = "An exception occurred when closing the input stream for URL connection '%s' "
									+ "to base '%s'. Continuing, but a file handle (lock) may be kept.";
							msg = String.format(msg, conn, base);
							logger.log(Level.INFO, msg, e);
						}
					}
				}
				conn = resource.openConnection();
				if (conn != null)
				{
					if (baseFile != null)
					{
						org.jboss.vfs.VirtualFile parent = (org.jboss.vfs.VirtualFile) conn.getContent();
						if (parent != null)
						{
							// A resource whose content is null leaves the result null rather than
							// empty.
							ret = getChildren(parent, baseFile);
						}
					}
					try
					{
						// remove read lock, which was taken for getting back the virtual file
						conn.getInputStream().close();
					} catch (IOException | RuntimeException e)
					{
						if (logger.isLoggable(Level.INFO))
						{
							String msg = "An exception occurred when closing the input stream for URL connection '%s' "
									+ "to resource '%s'. Continuing, but a file handle (lock) may be kept.";
							msg = String.format(msg, conn, resource);
							logger.log(Level.INFO, msg, e);
						}
					}
				}

			} catch (IOException ioe)
			{
				String msg = "Problems opening a connection/file to the jar file for retrieving the resources '%s' "
						+ "relative to '%s'.";
				msg = String.format(msg, resource, base);
				logger.log(Level.WARNING, msg, ioe);
			}
		}

		return ret;
	}

	/**
	 * Returns the children paths relative to the base file
	 * 
	 * @param parent
	 *          the virtual file whose children are listed
	 * @param baseFile
	 *          the virtual file the returned paths are relative to
	 * @return the relative paths of the children, directories ending with a slash; an empty set if
	 *         the parent is no directory
	 */
	protected Set<String> getChildren(org.jboss.vfs.VirtualFile parent, org.jboss.vfs.VirtualFile baseFile)
	{
		Set<String> ret;
		if (parent.isDirectory())
		{
			List<org.jboss.vfs.VirtualFile> children = parent.getChildren();
			ret = new HashSet<>(children.size());
			for (org.jboss.vfs.VirtualFile child : children)
			{
				// For example, child "com/x/img/a.png" relative to base "com/x" gives "img/a.png",
				// and a directory gives "img/".
				String pathNameRelativeTo = child.getPathNameRelativeTo(baseFile);
				if (child.isDirectory())
				{
					// mark directories with a trailing slash
					pathNameRelativeTo += "/";
				}
				ret.add(pathNameRelativeTo);
			}
		} else
		{
			ret = Collections.emptySet();
		}

		return ret;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException
	{
		// Paths are made absolute before delegating, so "img/a.png" is looked up as "/img/a.png".
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		URL resource = super.getResource(path);
		return resource;
	}

	@Override
	public Set<String> getResourcePaths(String path)
	{
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		Set<String> resourcePaths = super.getResourcePaths(path);
		return resourcePaths;
	}

}
