/*
 * Maps a GET request to a resource under a base URL. doGet takes the servlet path, or the path
 * info when that is empty, drops its first character and resolves the rest against the base. It
 * rejects any result outside the base or containing '%', then streams the target into the
 * response. The status starts as 404 and is written in a finally block, so only a completed copy
 * turns it into 200. The logger is transient and rebuilt on deserialization, and every log call
 * first checks it for null.
 */
package de.bellero.adept2.base.javadoc;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files below a base URL over HTTP GET, byte for byte, with the content type their names suggest.
 */
public class JavadocServlet extends HttpServlet implements DynamicServlet
{
    /** logger */
    protected transient Logger logger;

    private static final long serialVersionUID = 1L;

    protected final String servletName;
    /**
     * Relative paths resolve against its last '/', so without a trailing slash its final segment
     * would be replaced; its external form is also the prefix every served URL must start with.
     */
    protected final URL base;

    public JavadocServlet(String servletName, URL base, LogService logService)
    {
        // Takes a class-specific logger from the LogService; the field is transient and restored
        // in readObject.
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.servletName = servletName;
        this.base = base;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Default outcome; the finally block writes it whether the method returns early or throws.
        int sc = HttpServletResponse.SC_NOT_FOUND;

        try
        {
            String path = req.getServletPath();
            if (!StringTools.hasValue(path))
            {
                path = req.getPathInfo();
            }

            if (!StringTools.hasValue(path))
            {
                if ((logger != null) && logger.isLoggable(Level.INFO))
                {
                    String msg = "Cannot retrieve path from request. Neither servlet path '%s' nor path info '%s' are set. Returning SC_NOT_FOUND. Is the URL mapping of the servlet right?";
                    msg = String.format(msg, base, path);
                    logger.info(msg);
                }
                // Leaves with 404, which the finally block sets.
                return;
            }
            // Drops the leading '/', so "/index.html" becomes "index.html", resolved relative to
            // base.
            path = path.substring(1);
            if (StringTools.hasValue(path))
            {
                URL url = null;
                try
                {
                    // Example: base file:/opt/doc/ and path "../secret" resolve to
                    // file:/opt/secret, which fails the prefix check below, leaves url null and
                    // yields 404.
                    url = new URL(this.base, path);
                    // only serve content below the javadoc base; the path is already decoded, so
                    // escapes left in it would be decoded again by the URL handler
                    if (!url.toExternalForm().startsWith(this.base.toExternalForm()) || path.contains("%"))
                    {
                        url = null;
                    }
                }
                catch (IOException ioe)
                {
                    if ((logger != null) && logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Problems creating the URL with base URL '%s' and additional path '%s'. Returning SC_NOT_FOUND.";
                        msg = String.format(msg, this.base, path);
                        logger.log(Level.WARNING, msg, ioe);
                    }
                }

                // Null here means the URL was malformed or rejected; both end in 404.
                if (url != null)
                {
                    URLConnection conn = null;
                    try
                    {
                        conn = url.openConnection();
                    }
                    catch (IOException ioe)
                    {
                        if ((logger != null) && logger.isLoggable(Level.INFO))
                        {
                            String msg = "Problems opening a connection to URL '%s/%s'. Returning SC_NOT_FOUND.";
                            msg = String.format(msg, this.base, path);
                            logger.log(Level.INFO, msg, ioe);
                        }
                    }

                    if (conn != null)
                    {
                        long length = 0l;
                        IOException innerIoe = null;

                        // copy content, but ensure that all streams are closed
                        try (InputStream is = conn.getInputStream())
                        {
                            // guessContentTypeFromName may return null for an unknown extension.
                            resp.setContentType(URLConnection.guessContentTypeFromName(path));
                            try (OutputStream os = resp.getOutputStream())
                            {
                                // transferTo returns the number of bytes copied, which becomes the
                                // Content-Length.
                                length = is.transferTo(os);
                                os.flush();
                            }
                            catch (IOException ioe)
                            {
                                if ((logger != null) && logger.isLoggable(Level.WARNING))
                                {
                                    String msg = "Problems copying the content of '%s' to the HTTP response.";
                                    msg = String.format(msg, url);
                                    logger.log(Level.WARNING, msg, ioe);
                                }
                                // Kept so the failure can be rethrown after both streams are
                                // closed; the status written by finally is still 404.
                                innerIoe = ioe;
                            }
                        }
                        catch (IOException ioe)
                        {
                            // Failing to open the input stream marks length -1 so the status stays
                            // 404.
                            length = -1l;
                            if ((logger != null) && logger.isLoggable(Level.INFO))
                            {
                                String msg = "Problems opening a connection to URL '%s/%s'. Returning SC_NOT_FOUND.";
                                msg = String.format(msg, this.base, path);
                                logger.log(Level.INFO, msg, ioe);
                            }
                        }
                        if (innerIoe != null)
                        {
                            throw innerIoe;
                        }

                        // An empty file, length 0, still counts as success.
                        if ((-1l) < length)
                        {
                            resp.setContentLengthLong(length);
                            sc = HttpServletResponse.SC_OK;
                        }
                    }
                }
            }
        }
        finally
        {
            resp.setStatus(sc);
        }
    }

    @Override
    public String getServletName()
    {
        return servletName;
    }

    /**
     * Deployment callbacks do nothing; the servlet keeps no per-context state.
     */
    @Override
    public void servletDeployed(ServletContext context, String urlPattern)
    {
    }

    @Override
    public void servletUndeployed(ServletContext context)
    {
    }

    /**
     * Customize object deserialization for this class.
     * 
     * @param in
     *            input stream to read the serialized data from
     * @throws IOException
     *             various I/O problems
     * @throws ClassNotFoundException
     *             if no corresponding class to be instantiated is found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Rebuilds the transient logger through LoggerTools, because the LogService used by the
        // constructor is not kept in any field.
        logger = LoggerTools.getLogger(this);
    }
}
