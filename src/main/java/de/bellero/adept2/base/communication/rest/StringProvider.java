/*
 * Reads and writes String entities as JSON through the injected Jackson ObjectMapper. A JSON
 * string token such as "abc" in quotes is read as the three characters abc, and abc is written
 * back with the quotes. Both directions require a JSON-compatible media type and a type the mapper
 * can handle. Both also step aside for resources whose OpenAPI Operation id starts with
 * "OpenAPI-".
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.util.StringTools;

import io.swagger.v3.oas.annotations.Operation;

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
public class StringProvider implements MessageBodyReader<String>, MessageBodyWriter<String>
{
  protected final ObjectMapper om;


  public StringProvider(ObjectMapper om)
  {
    this.om = om;
  }


  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
  {
    boolean ret = MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
    if (ret)
    {
      // The generic type decides the Jackson type used here and again in readFrom.
      JavaType javaType = this.om.getTypeFactory().constructType(genericType);
      ret = this.om.canDeserialize(javaType);
    }
    if (ret && (annotations != null))
    {
      ret = !isOpenApiOperation(annotations);
    }
    return ret;
  }


  @Override
  public String readFrom(Class<String> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException
  {
    JavaType javaType = this.om.getTypeFactory().constructType(genericType);
    return this.om.readerFor(javaType).readValue(entityStream);
  }


  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
  {
    boolean ret = MediaType.APPLICATION_JSON_TYPE.isCompatible(mediaType);
    if (ret)
    {
      // Here the raw class is checked, while writeTo builds its Jackson type from the generic
      // type.
      ret = this.om.canSerialize(type);
    }
    if (ret && (annotations != null))
    {
      ret = !isOpenApiOperation(annotations);
    }
    return ret;
  }


  @Override
  public void writeTo(String t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException
  {
    JavaType javaType = this.om.getTypeFactory().constructType(genericType);
    this.om.writerFor(javaType).writeValue(entityStream, t);
  }


  /**
   * Only the first Operation annotation is inspected, and the method stops after it. No Operation
   * annotation, or an operationId that StringTools.hasValue rejects, gives false.
   */
  protected boolean isOpenApiOperation(Annotation[] annotations)
  {
    boolean ret = false;
    for (Annotation annotation : annotations)
    {
      if (Operation.class.equals(annotation.annotationType()))
      {
        Operation op = (Operation) annotation;
        ret = StringTools.hasValue(op.operationId()) && op.operationId().startsWith("OpenAPI-");
        break;
      }
    }
    return ret;
  }
}
