/*
 * Carries byte arrays in JSON bodies as one JSON string holding their Base64 text. Reading lets
 * the shared ObjectMapper parse and unescape the JSON string, then decodes it to bytes. Writing
 * encodes the bytes first and lets the mapper write the result as a quoted JSON string. Both
 * directions apply only to exactly byte[] with a JSON-compatible media type.
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ByteArrayProvider implements MessageBodyReader<byte[]>, MessageBodyWriter<byte[]>
{
   protected final ObjectMapper om;

   /**
    * Constructor.
    *
    * @param om  object mapper
    */
   public ByteArrayProvider(final ObjectMapper om)
   {
      this.om = om;
   }

   @Override
   public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations,
      final MediaType mediaType)
   {
      // The exact class comparison excludes every other type, including Byte[] and other arrays.
      if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType) && type == byte[].class)
         return true;
      else
         return false;
   }

   @Override
   public byte[] readFrom(final Class<byte[]> type, final Type genericType,
      final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders,
      final InputStream entityStream) throws IOException, WebApplicationException
   {
      // The body must be a JSON value the mapper can read as a String.
      final String ret = om.readerFor(String.class).readValue(entityStream);
      return Base64.decode(ret);
   }

   @Override
   public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
      final MediaType mediaType)
   {
      if (MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType) && type == byte[].class)
         return true;
      else
         return false;
   }

   @Override
   public void writeTo(final byte[] t, final Class<?> type, final Type genericType,
      final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders,
      final OutputStream entityStream) throws IOException, WebApplicationException
   {
      // The mapper adds the quotes and escaping, so the body is a JSON string literal and not raw
      // bytes.
      om.writerFor(String.class).writeValue(entityStream, Base64.encodeBytes(t));
   }
}
