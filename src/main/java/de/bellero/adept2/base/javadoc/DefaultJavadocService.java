/*
 * Locates the generated Javadoc on the class path and publishes it through a servlet. init
 * authenticates the service, looks up a marker HTML page through the class loader and derives the
 * documentation root URL from where it was found. start then fetches the ServletService, deploys a
 * JavadocServlet over that root and keeps the URL the container returns. init must run before
 * start, because start reads docBaseUrl. When the marker is missing, a placeholder URL fills both
 * URLs and no servlet is deployed.
 */
package de.bellero.adept2.base.javadoc;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = { @Property(name = DefaultJavadocService.CONF_WEB_APP_NAME, defaultValue = "BelleRoJavadoc", description = "The prefix for the name of the servlet providing javadoc.") })
public class DefaultJavadocService extends AbstractAuthenticatedService implements JavadocService
{
    // Class-path-relative page whose location reveals the Javadoc root; this relative path is cut
    // off the resolved URL to get the root.
    protected static final String DETECT_BASE_URL_FILE = "de/bellero/adept2/base/licensing/LicenceManager.html";
    public static final String CONF_WEB_APP_NAME = "ServletName";

    protected final String WEB_APP_NAME;
    // Root of the documentation tree, set by init.
    protected URL docBaseUrl;
    // Stays null until start deploys the servlet; init presets it to the placeholder when no
    // Javadoc exists, which makes start skip deployment.
    protected URL servletBaseUrl;

    public DefaultJavadocService(Configuration config, Registry registryWrapper) throws ConfigurationException
    {
        // Declares ServletService as the only required service; start looks it up by type.
        super(config, registryWrapper, new String[] { "ServletService" }, new String[] {}, DefaultJavadocService.class);

        WEB_APP_NAME = config.getString(CONF_WEB_APP_NAME);
        this.servletBaseUrl = null;
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        super.init(localExportedUris, globalExportedUris);

        try
        {
            super.authenticateService();
        }
        catch (AuthenticationException ae)
        {
            String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
            msg = String.format(msg, Arrays.toString(getURIs()));
            throw new AbortServiceException(msg, ae);
        }

        // Marks the placeholder case, which later suppresses deployment.
        boolean dummy = false;
        URL u = this.getClass().getClassLoader().getResource(DETECT_BASE_URL_FILE);
        if (u == null)
        {
            if (logger.isLoggable(Level.WARNING))
            {
                String msg = "Cannot find javadoc in classpath. Continuing, but Javadoc will not be provided via servlet.";
                logger.warning(msg);
            }

            dummy = true;

            String dummyUrl = "http://javadoc.localhost/unavailable/" + DETECT_BASE_URL_FILE;
            try
            {
                u = new URL(dummyUrl);
            }
            catch (MalformedURLException mue)
            {
                String msg = "Cannot create dummy URL for unavailable Javadoc: '%s'.";
                msg = String.format(msg, dummyUrl);
                throw new AbortServiceException(msg, mue);
            }
        }

        String protocol = u.getProtocol();
        String path;
        // Inside a jar the page lives at jar:...!/de/..., so resolving "/" against that URL yields
        // the root of the jar's entries rather than a file-system path.
        if ("jar".equalsIgnoreCase(protocol))
        {
            path = "/";
        }
        else
        {
            path = u.getPath();
            // Cuts off the detection file, e.g.
            // "/opt/doc/de/bellero/adept2/base/licensing/LicenceManager.html" becomes
            // "/opt/doc/".
            path = path.substring(0, path.lastIndexOf(DETECT_BASE_URL_FILE));
        }

        try
        {
            this.docBaseUrl = new URL(u, path);
        }
        catch (MalformedURLException mue)
        {
            String msg = "Cannot create base URL with '%s' and path '%s'.";
            msg = String.format(msg, u, path);
            throw new AbortServiceException(msg, mue);
        }

        if (dummy)
        {
            this.servletBaseUrl = this.docBaseUrl;
        }
    }

    @Override
    public void start() throws AbortServiceException
    {
        super.start();

        // Null means Javadoc was found and nothing is deployed yet; once deployment succeeds, a
        // later call does not deploy again.
        if (this.servletBaseUrl == null)
        {
            SessionToken st = super.getSessionFactory().getSessionToken(getURIs());
            ServletService servletService = registry.getServiceOfType(st, "ServletService", ServletService.class);
            // The service itself is passed as the LogService from which the servlet takes its
            // logger.
            DynamicServlet servlet = new JavadocServlet(WEB_APP_NAME, this.docBaseUrl, this);

            try
            {
                this.servletBaseUrl = servletService.deployWebApp(WEB_APP_NAME, servlet, null);
                System.out.println(String.format("Javadoc is available via '%sindex.html'.", this.servletBaseUrl));
            }
            catch (ServletDeploymentException sde)
            {
                throw new AbortServiceException(sde);
            }
        }
    }

    // Returns null before start when Javadoc was found, and the placeholder root when it was not.
    @Override
    public URL getServletBaseUrl()
    {
        return this.servletBaseUrl;
    }
}
