package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.configuration2.Configuration;
import org.json.JSONObject;

/**
 * An implementation of the <a href=
 * "https://tools.ietf.org/html/rfc6749#section-4.4">OAuth 2.0 Client Credentials
 * Grant</a>. The client ID and client secret are posted form-encoded to an HTTP-based
 * token endpoint to acquire an access token.
 * <p>
 * For instruction on how to configure and use this OAuth2 access token provider in
 * configuration properties, refer to {@link #CONF_TIMEOUT},
 * {@link #CONF_REQUEST_TIMEOUT}, {@link #CONF_TOKEN_ENDPOINT}, {@link #CONF_CLIENT_ID},
 * {@link #CONF_CLIENT_SECRET} and {@link #CONF_SCOPE}.
 */
@ConfigurationDescription(properties =
{
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_TOKEN_ENDPOINT, isRequired = true,
              description = "The HTTP-based endpoint used to acquire the OAuth 2.0 token."),
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_CLIENT_ID, isRequired = true,
              description = "The client ID identifiers the requesting application; similar to a user name."),
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_CLIENT_SECRET, isRequired = true,
              description = "The client secret authenticating the requesting application; similar to a user's password."),
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_SCOPE, defaultNull = true,
              description = "An optional scope for the access token."),
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_TIMEOUT, type = Property.Type.LONG, defaultValue = "10",
              description = "The time in seconds for establishing a connection with the server."),
    @Property(name = ClientCredentialsAccessTokenProvider.CONF_REQUEST_TIMEOUT, type = Property.Type.LONG, defaultValue = "15",
              description = "The time in seconds for the whole HTTP call.")
})
public class ClientCredentialsAccessTokenProvider implements OAuth2AccessTokenProvider
{

    /**
     * The timeout for connecting to the token endpoint in seconds.
     *
     */
    public static final String CONF_TIMEOUT = "ClientTimeoutSeconds";

    /**
     * The request timeout completing the whole HTTP call in seconds.
     *
     */
    public static final String CONF_REQUEST_TIMEOUT = "RequestTimeoutSeconds";

    /**
     * The token endpoint from which the access token will be acquired. This property
     * must contain a valid URI. The server and port to connect to must also be provided.
     *
     */
    public static final String CONF_TOKEN_ENDPOINT = "TokenEndpoint";

    /**
     * The client ID identifiers the requesting application; similar to a user name. This
     * property must provide any String possibly representing an existing client ID on
     * the token server side.
     *
     */
    public static final String CONF_CLIENT_ID = "ClientId";

    /**
     * The client secret authenticating the requesting application; similar to a user's
     * password. This property must provide any String possibly representing an existing
     * client secret on the token server side.
     *
     */
    public static final String CONF_CLIENT_SECRET = "ClientSecret";

    /**
     * An optional scope for the access token. Scopes may be used to specify roles or
     * permissions. If omitted, the default scope for the given client ID is used.
     *
     */
    public static final String CONF_SCOPE = "Scope";

    /**
     * @deprecated use {@link #requestBuilder} instead.
     */
    @Deprecated(since = "15.3.0", forRemoval = true)
    protected final URI tokenEndpoint;
    /**
     * @deprecated use {@link #requestBuilder} instead.
     */
    @Deprecated(since = "15.3.0", forRemoval = true)
    protected final HttpRequest.BodyPublisher postRequestData;
    /**
     * @deprecated use {@link #clientBuilder} instead.
     */
    @Deprecated(since = "15.3.0", forRemoval = true)
    protected final long clientTimeout;
    /**
     * @deprecated use {@link #requestBuilder} instead.
     */
    @Deprecated(since = "15.3.0", forRemoval = true)
    protected final long requestTimeout;

    /**
     * Builder for the HTTP client connecting to the token endpoint.
     *
     */
    protected final HttpClient.Builder clientBuilder;

    /**
     * Builder for the POST request acquiring the access token from the token endpoint.
     *
     */
    protected final HttpRequest.Builder requestBuilder;

    /**
     * Client built from {@link #clientBuilder}. Once built, the {@link HttpClient} is
     * reused for subsequent requests until a request fails.
     *
     */
    protected volatile HttpClient client;

    /**
     * Request built from {@link #requestBuilder}. Once built, the {@link HttpRequest} is
     * reused for subsequent requests until a request fails.
     *
     */
    protected volatile HttpRequest request;

    /**
     * Creates a new instance for the configured token endpoint and client credentials.
     *
     * @param conf     a {@link Configuration} for configuring this provider.
     * @param em       the {@link EventManager}.
     * @param registry the {@link Registry}.
     *
     * @throws AbortServiceException in case the configured token endpoint is invalid.
     *
     */
    public ClientCredentialsAccessTokenProvider(Configuration conf
                                                              , EventManager em, Registry registry) throws AbortServiceException
    {
        // The connect timeout is read once here. It is 10 seconds when not configured, as declared
        // in the configuration description above.
        clientTimeout = conf.getLong(CONF_TIMEOUT);
        clientBuilder = HttpClient.newBuilder()
                                  .connectTimeout(Duration.ofSeconds(clientTimeout));
        // Surrounding blanks are removed before parsing, so an endpoint configured with leading or
        // trailing spaces yields the same URI as without them.
        String tokenEndpointString = StringTools.trimToNull(conf.getString(CONF_TOKEN_ENDPOINT));
        try
        {
            tokenEndpoint = new URI(tokenEndpointString);
        }
        catch (URISyntaxException urise)
        {
            String msg = "Cannot parse URI from configured OAuth 2.0 endpoint '%1$s'. "
                         + "Please check name.";
            msg = String.format(msg, tokenEndpointString);
            // A malformed endpoint aborts service creation here instead of failing on the first
            // token request.
            throw new AbortServiceException(msg, urise);
        }
        requestTimeout = conf.getLong(CONF_REQUEST_TIMEOUT);
        // The form body is built once from the configuration and shared by every request built
        // from the builder. Configuration changes after construction are not picked up.
        postRequestData = createRequestData(conf);

        requestBuilder = HttpRequest.newBuilder(tokenEndpoint)
                                    .timeout(Duration.ofSeconds(requestTimeout))
                                    .header("Content-Type", "application/x-www-form-urlencoded")
                                    .POST(postRequestData);
    }

    /**
     * Creates the POST request data using the provided configuration.
     *
     */
    protected HttpRequest.BodyPublisher createRequestData(Configuration conf)
    {
        // Insertion order is kept, so the body always starts with grant_type, followed by
        // client_id, client_secret and the optional scope.
        Map<String, String> formData = new LinkedHashMap<>();

        formData.put("grant_type", "client_credentials");
        formData.put("client_id", conf.getString(CONF_CLIENT_ID));
        formData.put("client_secret", conf.getString(CONF_CLIENT_SECRET));

        // Only a missing scope is left out. An empty string is not null and is still sent as
        // "scope=".
        String value = conf.getString(CONF_SCOPE);
        if (value != null)
        {
            formData.put("scope", value);
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : formData.entrySet())
        {
            if (builder.length() > 0)
            {
                builder.append("&");
            }
            // Keys and values are form-encoded as UTF-8. For example, client ID "my app&x" is sent
            // as "client_id=my+app%26x", which matches the declared content type.
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            builder.append("=");
            builder.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return HttpRequest.BodyPublishers.ofString(builder.toString());
    }

    @Override
    public String getAccessToken() throws MessagingException
    {
        // Counts attempts. A client built in this call already counts as one, so it gets a single
        // attempt. A cached client starts at zero and gets one retry after a failure.
        byte run = 0;

        // request to acquire a token
        HttpClient client = this.client;
        if (client == null)
        {
            client = clientBuilder.build();
            this.client = client;
            run++;
        }
        HttpRequest request = this.request;
        if (request == null)
        {
            request = requestBuilder.build();
            this.request = request;
        }

        /*
         * Retry to acquire access token once in case it is necessary.
         */
        String ret = null;
        MessagingException excp = null;
        do
        {
            run++;
            HttpResponse<String> response;
            try
            {
                response = client.send(request, HttpResponse.BodyHandlers.ofString());
            }
            catch (InterruptedException | IOException | RuntimeException ex)
            {
                // Any failure, including runtime exceptions from send, drops the cached client and
                // request so that the next call builds them again.
                this.client = null;
                this.request = null;
                String msg = "Failed to acquire an OAuth2 access token.";
                MessagingException me = new MessagingException(msg, ex);
                // The failure of an earlier attempt is kept as a suppressed exception, so both
                // failures reach the caller.
                if (excp != null)
                {
                    me.addSuppressed(excp);
                }
                excp = me;
                // Skips to the loop condition, which decides whether a retry is left.
                continue;
            }
            // Only status 200 counts as success. Any other status, including other 2xx codes, is a
            // failure that carries the response body in its message.
            if (200 != response.statusCode())
            {
                this.client = null;
                this.request = null;
                String msg = "Failed to acquire an OAuth2 access token from response:\n%1$s";
                MessagingException me = new MessagingException(String.format(msg, response.body()));
                if (excp != null)
                {
                    me.addSuppressed(excp);
                }
                excp = me;
            }
            else
            {
                try
                {
                    JSONObject responseJson = new JSONObject(response.body());
                    // A missing access_token or a body that is not a JSON object raises a runtime
                    // JSON exception. It is handled below like a failed request.
                    ret = responseJson.getString("access_token");
                    // Success discards any failure from an earlier attempt, which also ends the
                    // loop.
                    excp = null;
                }
                catch (RuntimeException re)
                {
                    this.client = null;
                    this.request = null;
                    String msg = "Failed to parse the OAuth2 access token from the HTTP response:\n%1$s";
                    MessagingException me = new MessagingException(String.format(msg, response.body()), re);
                    if (excp != null)
                    {
                        me.addSuppressed(excp);
                    }
                    excp = me;
                }
            }
        }
        while (excp != null && 2 > run);
        if (excp != null)
        {
            throw excp;
        }
        return ret;
    }
}
