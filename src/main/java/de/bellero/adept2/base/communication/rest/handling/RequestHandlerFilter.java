/*
 * Captures each request's headers and cookies in thread-local slots and answers the RequestHandler
 * queries from them. The request filter must run on the thread before any getter is called; the
 * getters then read what that same thread stored, and the response filter clears both slots. A
 * getter called on a thread with nothing stored sees no headers or cookies. Depending on the
 * getter, it then returns null or false, generates a fresh session id, or throws its
 * missing-parameter exception.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.model.communication.webservice.ParameterException;
import de.bellero.adept2.model.communication.webservice.ParameterMissingException;
import de.bellero.adept2.model.communication.webservice.ParameterTypeException;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.text.StringEscapeUtils;

public class RequestHandlerFilter implements ContainerRequestFilter, ContainerResponseFilter, RequestHandler
{
  /**
   * Each request thread sees only the maps it stored in filter, although a single filter instance
   * serves all threads.
   */
  protected final ThreadLocal<MultivaluedMap<String, String>> headers;
  protected final ThreadLocal<Map<String, Cookie>> cookies;


  public RequestHandlerFilter()
  {
    headers = new ThreadLocal<>();
    cookies = new ThreadLocal<>();
  }


  @Override
  public void filter(ContainerRequestContext requestContext)
  {
    this.headers.set(requestContext.getHeaders());
    this.cookies.set(requestContext.getCookies());
  }

  // RequestHandler

  @Override
  public String getAuthorisation()
  {
    return getFirstOccurenceOf(HttpHeaders.AUTHORIZATION);
  }


  @Override
  public String getApiVersion()
  {
    return getFirstOccurenceOf("x-AF-Accept-Version");
  }


  /**
   * Only the presence of the header counts; its value, even when empty or false, is ignored.
   */
  @Override
  public boolean keepExceptionStack()
  {
    return Boolean.valueOf(Optional.ofNullable(this.headers.get())//
        .map(h -> h.containsKey("x-AF-Exception-Stack"))//
        .orElse(Boolean.FALSE));
  }


  @Override
  public byte[] getSecurityToken() throws ParameterException
  {
    // The header takes precedence and is JSON-unescaped, while a cookie value is used as given.
    // Either value is then Base64-decoded, and a value that fails to decode raises
    // ParameterTypeException.
    String value = getFirstOccurenceOf("x-AF-Security-Token");
    if (value != null)
    {
      value = StringEscapeUtils.unescapeJson(value);
    }
    else
    {
      Optional<String> cookie = Optional.ofNullable(this.cookies.get())//
          .filter(c -> c.containsKey("x-AF-Security-Token"))//
          .map(c -> c.get("x-AF-Security-Token"))//
          .map(c -> c.getValue());
      if (cookie.isPresent())
      {
        value = cookie.get();
      }
      else
      {
        throw new ParameterMissingException("x-AF-Security-Token", "cookie", byte[].class);
      }
    }
    try
    {
      byte[] ret = Base64.decode(value, 16);
      return ret;
    }
    catch (IOException ioe)
    {
      throw new ParameterTypeException("x-AF-Security-Token", "cookie", byte[].class, ioe);
    }
  }


  @Override
  public List<URI> getCallerUri() throws ParameterException
  {
    // Every value of the header is used, whereas the cookie fallback yields at most one value.
    Optional<List<String>> callerUri = Optional.ofNullable(this.headers.get())//
        .filter(h -> h.containsKey("x-AF-Caller-URI"))//
        .map(h -> h.get("x-AF-Caller-URI"));
    if (!callerUri.isPresent())
    {
      callerUri = Optional.ofNullable(this.cookies.get())//
          .filter(c -> c.containsKey("x-AF-Caller-URI"))//
          .map(c -> c.get("x-AF-Caller-URI"))//
          .map(c -> c.getValue())//
          .map(uri -> Collections.singletonList(uri));

      if (!callerUri.isPresent())
      {
        throw new ParameterMissingException("x-AF-Caller-URI",
            StringTools.join(",", new String[] {"header", "cookie"}), URI.class);
      }
    }

    List<String> value = callerUri.get();
    List<URI> ret = new ArrayList<>(value.size());
    URISyntaxException uriException = null;
    for (String uriString : value)
    {
      try
      {
        ret.add(new URI(uriString));
      }
      catch (URISyntaxException e)
      {
        uriException = e;
      }
    }

    if (ret.isEmpty())
    {
      throw new ParameterTypeException("x-AF-Caller-URI", StringTools.join(",", new String[] {"header", "cookie"}),
          URI.class, String.class, uriException);
    }
    return ret;
  }


  @Override
  public UUID getSessionId() throws ParameterTypeException
  {
    UUID ret = null;

    Optional<MultivaluedMap<String, String>> mmap = Optional.ofNullable(this.headers.get())//
        .filter(h -> h.containsKey("x-AF-Session-ID"));
    // A present header is rejected if its first value fails StringTools.hasValue or is not a UUID.
    // Only an absent header falls back to a random UUID, which is new on every call, so two calls
    // in one request without the header give different ids.
    if (mmap.isPresent())
    {
      String id = mmap.map(h -> h.getFirst("x-AF-Session-ID")).orElse(null);
      if (!StringTools.hasValue(id))
      {
        throw new ParameterTypeException("x-AF-Session-ID", "header", UUID.class, null);
      }
      try
      {
        ret = UUID.fromString(id);
      }
      catch (IllegalArgumentException iae)
      {
        throw new ParameterTypeException("x-AF-Session-ID", "header", UUID.class, String.class, iae);
      }
    }
    else
    {
      ret = UUID.randomUUID();
    }
    return ret;
  }


  @Override
  public Map<String, String> getAddAttributes()
  {
    List<String> addAttrList = Optional.ofNullable(this.headers.get())//
        .filter(h -> h.containsKey("x-AF-Add-UrlEnc-Attr"))//
        .map(h -> h.get("x-AF-Add-UrlEnc-Attr"))//
        .orElse(null);

    Map<String, String> ret = null;
    // The result stays null, not an empty map, when the header is absent or has no values.
    if ((addAttrList != null) && (!addAttrList.isEmpty()))
    {
      ret = new HashMap<>(addAttrList.size());
      for (String addAttr : addAttrList)
      {
        // Decoding happens before splitting, so an encoded '=' also acts as a separator. For
        // example, a%3Db=c decodes to a=b=c, giving key a and value b=c. A value without '=' maps
        // its whole text to null, and a repeated key keeps the last value. A malformed escape
        // makes URLDecoder throw IllegalArgumentException.
        addAttr = URLDecoder.decode(addAttr, StandardCharsets.UTF_8);

        int sep = addAttr.indexOf('=');
        String key;
        String value;
        if (sep < 0)
        {
          key = addAttr;
          value = null;
        }
        else {
          key = addAttr.substring(0, sep);
          value = addAttr.substring(sep + 1, addAttr.length());
        }

        ret.put(key, value);
      }
      return ret;
    }
    return ret;
  }


  /**
   * Returns the header's first value, or null when the header is missing or nothing was stored on
   * this thread.
   */
  protected String getFirstOccurenceOf(String field)
  {
    return Optional.ofNullable(this.headers.get())//
        .map(h -> h.getFirst(field))//
        .orElse(null);
  }

  // ContainerResponseFilter

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
  {
    // clear the thread-locals so they do not leak into later requests on this thread
    this.cookies.remove();
    this.headers.remove();
  }
}
