/*
 * Deploys a servlet web app under a fixed context path through the platform's ServletService when
 * the bundle starts and stores the URL that the deployment returns. It then opens a short test
 * connection to that URL, and start fails with a BundleException if either the deployment or the
 * connection fails. Callers get the stored URL, optionally with an encoded query string appended,
 * and stop undeploys the app. The configuration and locale accessors all read through the static
 * getDefault lookup.
 */
package de.bellero.adept2.extensions.surveyjs.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.extensions.surveyjs.ui.servlet.SurveyJsCreatorServlet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator extends AbstractActivator
{
	private static final String CONTEXT_PATH = "/surveyjs-creator";

	public static final String PLUGIN_ID = "de.bellero.adept2.extensions.surveyjs.ui";

	private ServletService servletService;

	private URL surveyJsCreatorUrl;

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.AbstractActivator#start(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);

		// The generic getFullService is called twice, and its result is typed once as service
		// access and once as administration service. The session token from the administration
		// service authorises the ServletService lookup.
		ServiceAccess serviceAccess = getFullService();
		AdministrationService clientService = getFullService();
		SessionToken initSession = clientService.getSessionToken();

		servletService = serviceAccess.getServiceOfType(initSession, "ServletService", ServletService.class);

		HttpURLConnection suveyJsCreatorTestConnection;

		try
		{
			Map<String, Object> contextAttributes = new HashMap<>();
			DynamicServlet servlet = new SurveyJsCreatorServlet(isDebugMode(), logger);
			Map<String, String> initParams = new HashMap<>();
			String urlMapping = "/*";

			surveyJsCreatorUrl = servletService.deployWebApp(CONTEXT_PATH, null, servlet, initParams, contextAttributes,
					urlMapping, false);

			logger.info(() -> String.format("Published SurveyJS Creator at '%s'.", surveyJsCreatorUrl));

			// Assigning null here makes the variable definitely assigned, which the finally block
			// below needs because it reads the variable even if openConnection throws.
			suveyJsCreatorTestConnection = null;
		}
		catch (ServletDeploymentException ex)
		{
			String msg = "Failed to prepare the SurveyJS Creator.";
			throw new BundleException(msg, ex);
		}

		// test the connection to ensure that everything went as expected
		try
		{
			suveyJsCreatorTestConnection = (HttpURLConnection) surveyJsCreatorUrl.openConnection();
			// Connect and read each time out after 10 seconds. connect only opens the connection
			// and reads no response, so only reachability is checked.
			suveyJsCreatorTestConnection.setConnectTimeout(10000);
			suveyJsCreatorTestConnection.setReadTimeout(10000);
			suveyJsCreatorTestConnection.connect();
		}
		catch (MalformedURLException ex)
		{
			String msg = String.format("Malformed SurveyJS Creator url '%s'.", surveyJsCreatorUrl);
			throw new BundleException(msg, ex);
		}
		catch (IOException ex)
		{
			String msg = String.format("Error testing SurveyJS Creator url '%s'.", surveyJsCreatorUrl);
			throw new BundleException(msg, ex);
		}
		finally
		{
			if (suveyJsCreatorTestConnection != null)
			{
				suveyJsCreatorTestConnection.disconnect();
			}
		}
	}

	/**
	 * Get the URL of the SurveyJS Creator application.
	 *
	 * @deprecated Use {@link #getSurveyJsCreatorUrl(Map)} instead.
	 *
	 * @return The SurveyJS Creator url.
	 *
	 */
	@Deprecated
	public URL getSurveyJsCreatorUrl()
	{
		return surveyJsCreatorUrl;
	}

	/**
	 * Get the URL of the SurveyJS Creator application with the given parameters.
	 *
	 * @param query
	 *            The query parameters for the url.
	 *
	 * @return The SurveyJS Creator url together with the parameters.
	 *
	 * @throws MalformedURLException
	 *             If the url cannot be constructed.
	 */
	public URL getSurveyJsCreatorUrl(Map<String, String> query) throws MalformedURLException
	{
		StringBuilder querySpec = new StringBuilder();

		// A null or empty map leaves the spec empty, and resolving an empty spec yields the stored
		// URL unchanged.
		if (query != null && !query.isEmpty())
		{
			querySpec.append('?');
			for (Map.Entry<String, String> qParam : query.entrySet())
			{
				// Keys and values are UTF-8 form-encoded. For example, {"a b":"x&y"} becomes
				// "?a+b=x%26y". Pairs follow the map's iteration order.
				querySpec.append(URLEncoder.encode(qParam.getKey(), StandardCharsets.UTF_8));
				querySpec.append('=').append(URLEncoder.encode(qParam.getValue(), StandardCharsets.UTF_8));
				querySpec.append('&');
			}
			// This drops the '&' left behind by the last pair.
			querySpec.deleteCharAt(querySpec.length() - 1);
		}

		// A spec that starts with '?' replaces only the query of the stored URL and keeps its
		// path.
		return new URL(surveyJsCreatorUrl, querySpec.toString());
	}

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.AbstractActivator#stop(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		try
		{
			servletService.undeployWebApp(CONTEXT_PATH, CONTEXT_PATH);
		}
		catch (ServletDeploymentException ex)
		{
			String msg = "Failed to undeploy SurveyJS Creator on shutdown.";
			logger.log(Level.SEVERE, msg, ex);
		}

		super.stop(context);
	}

	public boolean isDebugMode()
	{
		// A missing configuration or a missing key both give false.
		return Optional.ofNullable(getDefault().getPluginConfiguration())
				.map(c -> c.getBoolean("DebugMode", false))
				.orElse(false);
	}

	public String getGoogleApiKey()
	{
		// Gives null when no plugin configuration exists.
		return Optional.ofNullable(getDefault().getPluginConfiguration())
				.map(c -> c.getString("GoogleAPIKey"))
				.orElse(null);
	}

	public Locale getLocale()
	{
		return getDefault().getExecutionClientService().getActiveAgent().getLocale();
	}

	public static Activator getSpecificDefault()
	{
		return getActivator(Activator.class);
	}

	/**
	 * Gets the activator of this bundle or a fallback.
	 *
	 * @return instance of the activator
	 */
	public static AbstractActivator getDefault()
	{
		// The instance accessors above go through this lookup rather than through this, so they
		// read from whatever instance it returns.
		return getActivatorOrFallback(Activator.class);
	}
}
