package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.model.communication.webservice.ReplacingException;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.StatusType;

public class ResponseHandlerFilter implements ContainerRequestFilter, ContainerResponseFilter, ResponseHandler {

    /**
     * the HTTP Header field name for the access origin.
     */
    public static final String HEADER_ORIGIN = "Origin";

    /**
     * the HTTP Header field name for setting the allowed Origin for remote access.
     */
    public static final String HEADER_CORS_ALLOW_ORIGIN = "Access-Control-Allow-Origin";

    /**
     * the HTTP Header field name for setting the allowed Methods for remote access.
     */
    public static final String HEADER_CORS_ALLOW_METHODS = "Access-Control-Allow-Methods";

    /**
     * the HTTP Header field name for setting the allowed Headers for remote access.
     */
    public static final String HEADER_CORS_ALLOW_HEADERS = "Access-Control-Allow-Headers";

    /**
     * the HTTP Header field name for setting the allowed Credentials for remote access.
     */
    public static final String HEADER_CORS_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";

    /**
     * the HTTP Header field name for setting the exposed Headers for remote access.
     */
    public static final String HEADER_CORS_EXPOSE_HEADERS = "Access-Control-Expose-Headers";

    /**
     * the HTTP Header field name that sets the current version used to access the API.
     */
    public static final String HEADER_AF_VERSION = "x-AF-Version";

    /**
     * the HTTP headers for the preflight response
     */
    protected final Map<String, String> PREFLIGHT_HEADERS = new HashMap<>();

    /**
     * the HTTP headers for regular responses
     */
    protected final Map<String, String> GENERAL_HEADERS;

    /**
     * the default version to push to the client if no version has been set.
     */
    protected String defaultVersion;

    /**
     * the current version to push to the client.
     */
    protected final ThreadLocal<String> version;

    /**
     * the current status to push to the client.
     */
    protected final ThreadLocal<Pair<Class<?>, StatusType>> status;

    /**
     * the current headers to push to the client.
     */
    protected final ThreadLocal<Map<String, String>> headers;

    protected final ThreadLocal<NewCookie[]> cookies;

    /**
     * instantiates this filter
     */
    public ResponseHandlerFilter() {
        String[] phKeys = new String[] { HEADER_CORS_ALLOW_METHODS, HEADER_CORS_ALLOW_HEADERS,
                HEADER_CORS_ALLOW_CREDENTIALS };
        String[] phValues = new String[] { StringTools.join(", ", "GET", "POST", "DELETE", "PUT"),
                StringTools.join(", ", "Content-Type", "api_key", "Authorization", "x-AF-Accept-Version", "x-AF-Security-Token", "x-AF-Caller-URI", "x-AF-Add-UrlEnc-Attr",
                        "x-AF-Session-ID"),
                Boolean.TRUE.toString() };
        for (int i = 0; phKeys.length > i; i++) {
            this.PREFLIGHT_HEADERS.put(phKeys[i], phValues[i]);
        }

        this.GENERAL_HEADERS = new HashMap<>();
        String[] hKeys = new String[] { HEADER_CORS_EXPOSE_HEADERS, phKeys[1], phKeys[2], "Vary" };
        String[] hValues = new String[] { HEADER_AF_VERSION, phValues[1], phValues[2], HEADER_ORIGIN };
        for (int i = 0; hKeys.length > i; i++) {
            this.GENERAL_HEADERS.put(hKeys[i], hValues[i]);
        }

        this.version = new ThreadLocal<>();
        this.status = new ThreadLocal<>();
        this.headers = new ThreadLocal<>();
        this.cookies = new ThreadLocal<>();
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (isCorsPreflightReqest(requestContext)) {
            addCurrentHeaders(this.PREFLIGHT_HEADERS);
            requestContext.abortWith(Response.ok().build());
        }
    }

    /**
     * checks if the request is a preflight request.
     *
     * @param request the request in question
     * @return true if the request is a preflight
     */
    protected boolean isCorsPreflightReqest(ContainerRequestContext request) {
        if (StringTools.hasValue(request.getHeaderString(HEADER_ORIGIN)) && StringTools.hasValue(request.getHeaderString(HEADER_ORIGIN))
                && request.getMethod().equalsIgnoreCase("OPTIONS")) {
            return true;
        }
        return false;
    }

    /**
     * checks if the origin lies on the host the request was sent to. Credentials are allowed, so only such an origin is
     * allowed to read the responses.
     *
     * @param origin the origin of the request
     * @param request the request in question
     * @return true if the origin's host is the host of the request
     */
    protected boolean isOriginOfOwnHost(String origin, ContainerRequestContext request) {
        try {
            String host = new URI(origin).getHost();
            return host != null && host.equalsIgnoreCase(request.getUriInfo().getRequestUri().getHost());
        } catch (URISyntaxException use) {
            return false;
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // general headers
        MultivaluedMap<String, Object> respHeaders = responseContext.getHeaders();
        for (Entry<String, String> genHead : this.GENERAL_HEADERS.entrySet()) {
            respHeaders.add(genHead.getKey(), genHead.getValue());
        }
        String origin = requestContext.getHeaderString(HEADER_ORIGIN);
        if (StringTools.hasValue(origin) && isOriginOfOwnHost(origin, requestContext)) {
            respHeaders.add(HEADER_CORS_ALLOW_ORIGIN, origin);
        }

        // version
        String ver = Optional.ofNullable(this.version.get()).orElse(this.defaultVersion);
        respHeaders.add(HEADER_AF_VERSION, ver);
        this.version.remove();

        // status
        Pair<Class<?>, StatusType> pair = this.status.get();
        if (pair != null) {
            Object entity = responseContext.getEntity();
            Class<?> entClass = Optional.ofNullable(entity).map(e -> e.getClass()).orElse(null);
            Optional<Class<?>> opt = Optional.ofNullable(pair.getFirst());
            String expClassName = opt.map(c -> c.getName()).orElse(null);
            Class<?> expClass = opt.orElse(null);
            if ((pair.getFirst() == null && entity == null) || (entClass != null && ((expClass != null && expClass.isAssignableFrom(entClass))
                    || (ReplacingException.class.isAssignableFrom(entClass) && ((ReplacingException) entity).getReplacedExceptionClassName().equals(expClassName))))) {
                responseContext.setStatusInfo(pair.getSecond());
            }
        }
        this.status.remove();

        // headers
        Map<String, String> h = this.headers.get();
        if (h != null && !h.isEmpty()) {
            for (Entry<String, String> entry : h.entrySet()) {
                respHeaders.add(entry.getKey(), entry.getValue());
            }
        }
        this.headers.remove();

        // cookie
        NewCookie[] c = this.cookies.get();
        if (c != null && c.length > 0) {
            for (NewCookie nc : c) {
                respHeaders.add(HttpHeaders.SET_COOKIE, nc);
            }
        }
        this.cookies.remove();

        // default to json if a throwable is returned as entity, to not mess up the response.
        if (!MediaType.APPLICATION_JSON_TYPE.equals(responseContext.getMediaType())) {
            Object entity = responseContext.getEntity();
            if (entity instanceof Throwable) {
                responseContext.setEntity(entity, null, MediaType.APPLICATION_JSON_TYPE);
            }
        }
    }

    @Override
    public ResponseHandler setDefaultVersion(String defaultVersion) {
        this.defaultVersion = defaultVersion;
        return this;
    }

    @Override
    public ResponseHandler setCurrentVersion(String version) {
        this.version.set(version);
        return this;
    }

    @Override
    public ResponseHandler setCurrentStatus(StatusType status, Class<?> respEntityType) {
        this.status.set(new Pair<>(respEntityType, status));
        return this;
    }

    @Override
    public ResponseHandler addCurrentHeaders(Map<String, String> header) {
        if (header != null && !header.isEmpty()) {
            Map<String, String> oldHeaders = this.headers.get();
            if (oldHeaders != null && !oldHeaders.isEmpty()) {
                oldHeaders.putAll(header);
            } else {
                setCurrentHeaders(header);
            }
        }
        return this;
    }

    @Override
    public ResponseHandler setCurrentHeaders(Map<String, String> header) {
        this.headers.set(header);
        return this;
    }

    @Override
    public ResponseHandler addCurrentCookies(NewCookie... cookie) {
        if (cookie != null && cookie.length > 0) {
            NewCookie[] oldCookies = this.cookies.get();
            if (oldCookies != null && oldCookies.length > 0) {
                setCurrentCookies(ArrayTools.join(oldCookies, cookie));
            } else {
                setCurrentCookies(cookie);
            }
        }
        return this;
    }

    @Override
    public ResponseHandler setCurrentCookies(NewCookie... cookie) {
        this.cookies.set(cookie);
        return this;
    }

}
