package de.bellero.adept2.util.net;

import de.bellero.adept2.util.StringTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Useful methods to deal with HTTP specifics.
 * 
 */
public class HttpTools {
    /**
     * The key for the HTTP forwarded header.
     */
    public static final String HEADER_FORWARDED = "Forwarded";

    /**
     * The key for the HTTP X-Forwarded-Host header.
     */
    public static final String HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";

    /**
     * The key for the HTTP X-Forwarded-Port header.
     */
    public static final String HEADER_X_FORWARDED_PORT = "X-Forwarded-Port";

    /**
     * The key for the HTTP X-Forwarded-Proto header.
     */
    public static final String HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";

    /**
     * The pattern for the forwarded host information;
     */
    protected static final Pattern hostPattern = Pattern.compile(".*host=([^:;]+)(:(\\d*))?.*");

    /**
     * The pattern for the forwarded protocol;
     */
    protected static final Pattern protoPattern = Pattern.compile(".*proto=([^:;]+).*");

    /**
     * The pattern for the charset information, if any is presented;
     */
    protected static final Pattern charsetPattern = Pattern.compile(".*charset=\\s*([^:;\\s]*).*");

    /**
     * Adapt the given URL string by applying information provided in a forwarded HTTP request, e.g. via HTTP headers.
     * <p>
     * In case any error occurs or misunderstanding happens, the given URL is returned.
     * 
     * @param urlStr The URL string to potentially adapt.
     * @param headers A means to retrieve the header values via their key that are sent with the request. This means is consstart to be
     *            applicable with an {@link HttpServletRequest Http servlet request}, i.e., use
     *            {@code HttpServletRequest::getHeader}.
     * @param logger A logger to provide further information. May be {@code null}.
     * @return Returns the given URL string, which has been adapted or an unmodified string, i.e., the same object if nothing was done.
     * @see #adaptUrl(URL, Function, Logger)
     */
    public static String adaptUrl(String urlStr, Function<String, String> headers, Logger logger) {
        String ret;

        try {
            // An unparseable string makes the URL constructor throw, and the input string is
            // returned unchanged.
            URL url = new URL(urlStr);
            url = HttpTools.adaptUrl(url, headers, logger);
            ret = url.toExternalForm();
        } catch (MalformedURLException e) {
            ret = urlStr;
        }

        return ret;
    }

    /**
     * Adapt the given URL by applying information provided in a forwarded HTTP request, e.g. via HTTP headers.
     * <p>
     * In case any error occurs or misunderstanding happens, the given URL is returned.
     * 
     * @param url The URL to adapt.
     * @param headers A means to retrieve the header values via their key that are sent with the request. This means is consist to be
     *            applicable with an {@link HttpServletRequest Http servlet request}, i.e., use
     *            {@code Function<String, String>(HttpServletRequest::getHeader}).
     * @param logger A logger to provide further information. May be {@code null}.
     * @return Returns the given URL, which has been adapted or an unmodified URL, i.e., the same object if nothing was done.
     */
    public static URL adaptUrl(URL url, Function<String, String> headers, Logger logger) {
        String host = null;
        String proto = null;
        String port = null;
        String s;

        // The Forwarded header is read first. Each of host, port and protocol left unset falls
        // back separately to its X-Forwarded-* header, then to the original URL.
        if (StringTools.hasValue(s = headers.apply(HEADER_FORWARDED))) {
            // Forwarded header with host and proto parameters
            Matcher matcher = HttpTools.hostPattern.matcher(s);
            // The pattern must match the whole value. For "host=app:8443;proto=https", group 1 is
            // "app" and group 3 is "8443"; the host part stops at ':' or ';'.
            if (matcher.matches()) {
                host = matcher.group(1);
                // For "host=app:", group 3 is empty, so the port counts as missing and falls back
                // below.
                if (matcher.group(3) != null) {
                    port = matcher.group(3);
                }
            }

            // The protocol is taken independently of the host, so a Forwarded header may supply
            // only one of them.
            matcher = HttpTools.protoPattern.matcher(s);
            if (matcher.matches()) {
                proto = matcher.group(1);
            }
        }

        if (!StringTools.hasValue(host)) {
            if (StringTools.hasValue(s = headers.apply(HEADER_X_FORWARDED_HOST))) {
                host = s;
            } else {
                host = url.getHost();
            }
        }
        if (!StringTools.hasValue(port)) {
            if (StringTools.hasValue(s = headers.apply(HEADER_X_FORWARDED_PORT))) {
                port = s;
            } else {
                // getPort() gives -1 when the URL has no explicit port. That -1 parses back and
                // makes the new URL use the protocol's default port.
                port = Integer.toString(url.getPort());
            }
        }
        if (!StringTools.hasValue(proto)) {
            if (StringTools.hasValue(s = headers.apply(HEADER_X_FORWARDED_PROTO))) {
                proto = s;
            } else {
                proto = url.getProtocol();
            }
        }

        URL ret;
        int portI;
        try {
            // Only the port can come from a non-numeric header value. In that case the original
            // URL's port is used.
            portI = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            portI = url.getPort();

            if (logger != null && logger.isLoggable(Level.INFO)) {
                String msg = "The HTTP header provides '%s' for the port which is not a valid number. Using port %d of the original URL '%s' instead.";
                msg = String.format(msg, port, portI, url);
                logger.log(Level.INFO, msg, nfe);
            }
        }
        try {
            // getFile() keeps the path and query. The fragment of the original URL is not carried
            // over.
            ret = new URL(proto, host, portI, url.getFile());
        } catch (MalformedURLException mue) {
            ret = url;
            if (logger != null && logger.isLoggable(Level.INFO)) {
                String msg = "Cannot adapt the URL '%s' with proto '%s', host '%s' and port %d. Keeping the original URL instead.";
                msg = String.format(msg, url, proto, host, portI);
                logger.log(Level.INFO, msg, mue);
            }
        }

        return ret;
    }

    /**
     * Retrieves the {@link Charset} of given URL connection. Since the request parameter may be the source of this information on the
     * web-app server side, this methods just pulls this information from the given connection. In case this is missing or broken, the
     * returned charset is {@code null}.
     * 
     * @param connection A given url connection.
     * @return The extracted charset or {@code null}, if the request parameter does not have this information or this turned out broken.
     */
    public static Charset getCharset(URLConnection connection) {
        Charset ret = null;

        String contType;
        // getContentType() may return null, which skips the lookup and returns null.
        if (StringTools.hasValue(contType = connection.getContentType())) {
            // For "text/html; charset=UTF-8", group 1 is "UTF-8". Whitespace after '=' is skipped,
            // and the name ends at ';', ':' or whitespace.
            Matcher m = HttpTools.charsetPattern.matcher(contType);
            if (m.matches()) {
                try {
                    // A charset this JVM does not support yields null rather than an exception.
                    ret = Charset.forName(m.group(1));
                } catch (UnsupportedCharsetException | IllegalCharsetNameException uce) {
                    // unknown charset, no charset is returned
                }
            }
        }
        return ret;
    }
}
