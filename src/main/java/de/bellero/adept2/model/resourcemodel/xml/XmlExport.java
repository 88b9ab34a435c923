package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.ResModelTools;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.TimedProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Export a whole resource tree, or parts of one, to an XML representation.
 * The class contains methods to serialize different elements of the resource tree or the whole
 * tree at once. These elements are {@link Resource}s, {@link Attribute}s and {@link Value}s.
 * If the whole tree is exported, the elements of the XML representation will inherit the following
 * hierarchy:
 * <ul>
 * <li>rootResource
 * <li>resource (multiple for each resource in the tree)
 * <li>attribute (multiple for each attribute in the tree)
 * <li>Value (depending on the type of the Value the correct element is used)
 * </ul>
 * UDT values are added as "udtValue" elements after the resources of the root resource.
 */
public class XmlExport
{
  /**
   * Create an XML document containing the given resources and UDT values.
   * 
   * 
   * @param resources
   *            The root resources of the tree that will be exported. The resources will be added as
   *            "resource" elements underneath the "rootResource" element of the XML document.
   * @param udts
   *            The UDT values to add to the document as "udtValue" elements. They are added to the
   *            end of the "rootResource" element and not as values of a leaf node/attribute.
   * @return The new document.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public Document createDocument(Collection<Resource> resources, Collection<IdentifiedUdtValue> udts)
  {
    // This delegates with a null logger.
    return createDocument(resources, udts, null);
  }

  /**
   * Create an XML document containing the given resources and UDT values.
   * 
   * 
   * @param resources
   *            The root resources of the tree that will be exported. The resources will be added as
   *            "resource" elements underneath the "rootResource" element of the XML document.
   * @param udts
   *            The UDT values to add to the document as "udtValue" elements. They are added to the
   *            end of the "rootResource" element and not as values of a leaf node/attribute.
   * @param logger
   *            A logger to log problems to, may be null.
   * @return The new document.
   */
  public Document createDocument(Collection<Resource> resources, Collection<IdentifiedUdtValue> udts, Logger logger)
  {
    Document ret = XMLHelperTools.createDocument();

    Element root = ret.createElementNS("http://bellero.com/model/resourcemodel", "rootResource");
    // This declares the xsi prefix explicitly, so the schemaLocation attribute set next has a
    // declared prefix when the document is serialised.
    root.setAttribute("xmlns:xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
    root.setAttributeNS(
        XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
        "xsi:schemaLocation",
        "http://bellero.com/model/resourcemodel resource.xsd");
    // The root must be attached before any resource is marshalled. Nested USERDEFINED values check
    // the document element for rootResource, and without it they would be written inline instead
    // of being collected under the root.
    ret.appendChild(root);

    if (resources != null)
    {
      Iterator<Resource> iter = resources.iterator();
      while (iter.hasNext())
        addResource(root, iter.next(), new UUID(0, 0), logger);
    }

    if (udts != null)
    {
      for (IdentifiedUdtValue udt : udts)
      {
        try
        {
          // A UDT already written while marshalling a resource has the same ID, so it is replaced
          // here and not added twice.
          addOrUpdateUdt(root, udt, new UUID(0, 0));
        } catch (IOException ioe)
        {
          // createDocument declares no checked exceptions, so an encoding failure is wrapped with
          // the UDT type and ID and rethrown unchecked.
          String msg = "Marshalling value of UDT '%1$s' ID '%2$s' failed when serialising/Base64-encoding value.";
          msg = String.format(msg, udt.getUserDefinedType(), udt.getId());
          throw new UncheckedIOException(msg, ioe);
        }
      }
    }

    return ret;
  }

  /**
   * Add a resource to the parent node. The whole subtree below {@code res} will be included.
   * 
   * 
   * @param parent
   *            The parent node to add to. This could be the document root, the root resource in it,
   *            or any {@code <resource>} element.
   * @param res
   *            The resource to add.
   * @return The modified {@code parent} node.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public Node addResource(Node parent, Resource res, UUID version)
  {
    return addResource(parent, res, version, null);
  }

  /**
   * Add a resource to the parent node. The whole subtree below {@code res} will be included.
   * 
   * 
   * @param parent
   *            The parent node to add to. This could be the document root, the root resource in it,
   *            or any {@code <resource>} element.
   * @param res
   *            The resource to add.
   * @return The modified {@code parent} node.
   */
  public Node addResource(Node parent, Resource res, UUID version, Logger logger)
  {
    Node ret = parent;
    // Pass resource version to main resource as well as subresources
    Node newNode = marshalResource(parent.getOwnerDocument(), "resource", version, res, true, logger);

    // Insert the new resource at the correct position
    Element child;
    // The new resource goes before the first child that is not a name, description or resource
    // element, so resources stay after the header and ahead of attributes and udtValue elements.
    // If only such children exist, it is appended. This is why resources added after UDT values
    // still end up in front of them.
    for (child = XMLHelperTools.getElement(ret.getFirstChild()); child != null &&
        XMLHelperTools.hasTagName(child, "name", "description", "resource"); child = XMLHelperTools
        .nextElement(child))
      ;
    if (child != null)
      ret.insertBefore(newNode, child);
    else
      ret.appendChild(newNode);

    return ret;
  }

  /**
   * Update the version, description and attributes of a resource element.
   * 
   * @param ret
   *            The resource to update. The original document is modified by this change.
   * @param res
   *            The values are read from here.
   * @return The modified {@code ret} element.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public Element updateResourceAttributes(Element ret, Resource res, UUID version)
  {
    return updateResourceAttributes(ret, res, version, null);
  }

  /**
   * Update the version, description and attributes of a resource element.
   * 
   * @param ret
   *            The resource to update. The original document is modified by this change.
   * @param res
   *            The values are read from here.
   * @return The modified {@code ret} element.
   */
  public Element updateResourceAttributes(Element ret, Resource res, UUID version, Logger logger)
  {
    // Create new resource element
    Element node = marshalResource(ret.getOwnerDocument(), "resource", version, res, false, logger);

    // Take info from new resource element for original element
    ret.setAttribute("version", node.getAttribute("version"));
    Node newDescription = XMLHelperTools.nextElement(node.getFirstChild(), "description");

    Node child, next;
    // This walks only the header part, the children before the first resource or attribute
    // element. The first description takes over the new text. Because newDescription is cleared
    // afterwards, any further description element in the header is removed. When the loop ends,
    // child is the first resource or attribute, or null.
    for (child = ret.getFirstChild(); child != null &&
        !XMLHelperTools.hasTagName(child, "resource", "attribute"); child = next)
    {
      // next is read first, because removeChild would detach the child from its siblings.
      next = child.getNextSibling();
      if (XMLHelperTools.hasTagName(child, "description"))
      {
        if (newDescription == null)
          ret.removeChild(child);
        else
        {
          child.setTextContent(newDescription.getTextContent());
          // The new description has been taken over
          newDescription = null;
        }
      }
    }
    // The old element had no description, so the new one goes at the end of the header. Both
    // elements come from the same owner document, so the node can be moved without importing it.
    if (newDescription != null)
    {
      if (child == null)
        ret.appendChild(newDescription);
      else
        ret.insertBefore(newDescription, child);
      newDescription = null;
    }

    // Remove old attribute nodes
    for (; child != null; child = next)
    {
      next = child.getNextSibling();
      if (XMLHelperTools.hasTagName(child, "attribute"))
        ret.removeChild(child);
    }
    // Add new attribute nodes
    for (child = node.getFirstChild(); child != null; child = next)
    {
      next = child.getNextSibling();
      if (XMLHelperTools.hasTagName(child, "attribute"))
        ret.appendChild(child);
    }

    return ret;
  }

  /**
   * Adds a new UDT value or updates an already existing one. Such a value is always added as a
   * child of the {@code <rootResource>} element and not nested inside an
   * {@code <attribute>} element. Please document, fix/refactor readers and writers if this
   * changes in the future.
   * 
   * @param rootResource
   *            The root resource to add the value to.
   * @param udt
   *            The value to add/update
   * @param version
   *            The version to assume for the given value.
   * @return The modified {@code rootResource} node.
   * @throws IOException
   *             If a problem occurs while serializing the UDT value and/or marshaling the value's
   *             data to Base64.
   */
  public Node addOrUpdateUdt(Element rootResource, IdentifiedUdtValue udt, UUID version) throws IOException
  {
    Node ret = rootResource;
    // This returns the root element passed in, not the new or replaced udtValue element.
    addOrUpdateUdtInternal(rootResource, udt, version);
    return ret;
  }

  private Element addOrUpdateUdtInternal(Element rootResource, IdentifiedUdtValue udt, UUID version) throws IOException
  {
    // Look for an existing UDT value
    Element child = XMLHelperTools.getElement(rootResource.getFirstChild());
    // udtValue elements follow the resource elements, so the leading resources are skipped. Every
    // later element is then compared by its id attribute, and the first match is replaced in
    // place, keeping its position. Setting child to null ends the search.
    while (XMLHelperTools.hasTagName(child, "resource"))
      child = XMLHelperTools.nextElement(child);
    Element ret = null;
    while (child != null)
    {
      if (!udt.getId().equals(child.getAttribute("id")))
        child = XMLHelperTools.nextElement(child);
      else
      {
        // Replace old value
        ret = marshalUdt(rootResource.getOwnerDocument(), "udtValue", version, udt);
        child.getParentNode().replaceChild(ret, child);
        child = null;
      }
    }
    // No existing element had this ID, so the value is appended at the end of the root.
    if (ret == null)
    {
      // Add new UDT value
      ret = marshalUdt(rootResource.getOwnerDocument(), "udtValue", version, udt);
      rootResource.appendChild(ret);
    }
    return ret;
  }

  /**
   * Remove a node from the document. The node itself and all subnodes are removed from the
   * document's structure.
   * 
   * @param node
   *            The node to remove.
   * @return The modified node's parent.
   */
  public Node removeNode(Node node)
  {
    // The node must still be attached to a parent. A detached node yields a null parent, and
    // removeChild then throws a NullPointerException.
    Node ret = node.getParentNode();
    ret.removeChild(node);
    return ret;
  }

  /**
   * Convert a resource to an element, does not include pointers of subresources to the document.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param res
   *            The resource to convert.
   * @param includeSubRes
   *            If this resource's subresources should be included as elements or skipped.
   * @return The new element.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected Element marshalResource(Document doc, String name, UUID version, Resource res, boolean includeSubRes)
  {
    return marshalResource(doc, name, version, res, includeSubRes, null);
  }

  /**
   * Convert a resource to an element, does not include pointers of subresources to the document.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param res
   *            The resource to convert.
   * @param includeSubRes
   *            If this resource's subresources should be included as elements or skipped.
   * @return The new element.
   */
  protected Element marshalResource(Document doc, String name, UUID version, Resource res, boolean includeSubRes,
      Logger logger)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    // id and version are set as attributes without a namespace, even though the element itself is
    // namespaced.
    ret.setAttribute("id", res.getId());
    ret.setAttribute("version", version.toString());

    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "name");
    child.setTextContent(res.getName());
    ret.appendChild(child);

    // A null description writes no element. updateResourceAttributes relies on this to remove an
    // old description.
    if (res.getDescription() != null)
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "description");
      child.setTextContent(res.getDescription());
      ret.appendChild(child);
    }

    if (includeSubRes)
    {
      // This recurses through the whole subresource tree. Each level gets the same version, and
      // each subresource comes before the attributes of its parent.
      for (Resource subRes : res.getSubresources().values())
        ret.appendChild(marshalResource(doc, "resource", version, subRes, includeSubRes, logger));
    }

    // The attributes follow the name, description and subresources. The insertion and update logic
    // above depends on this order.
    for (Attribute attr : res.getAttributes().values())
    {
      ret.appendChild(marshalAttribute(doc, "attribute", version, attr, logger));
    }

    return ret;
  }

  /**
   * Convert a value to an element.
   * 
   * @param name
   *            The name of the value's element, e.g. "value", "name", "integer", ...
   * @param v
   *            The value to convert.
   * @return The converted value.
   */
  public Element marshalValue(String name, UUID version, Value v)
  {
    // The fresh document has no rootResource element, so UDT values are written inline.
    return marshalValue(XMLHelperTools.createDocument(), name, version, v);
  }

  /**
   * Convert a value to an element.
   * 
   * @param name
   *            The name of the value's element, e.g. "value", "name", "integer", ...
   * @param value
   *            The value to convert.
   * @return The converted value.
   */
  private Element marshalValue(Document doc, String name, UUID version, Value value)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    // The isNull flag is added in addition to the typed child element. The switch below still
    // writes that child.
    if (value.isNull())
      ret.setAttribute("isNull", Boolean.TRUE.toString());

    switch (value.getType())
    {
    case INTEGER:
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "integer");
      child.setTextContent(Long.toString(value.getInteger()));
      ret.appendChild(child);
      break;
    case FLOAT:
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "float");
      child.setTextContent(Double.toString(value.getFloat()));
      ret.appendChild(child);
      break;
    case STRING:
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "string");
      child.setTextContent(value.getString());
      ret.appendChild(child);
      break;
    case BOOLEAN:
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "boolean");
      child.setTextContent(Boolean.toString(value.getBoolean()));
      ret.appendChild(child);
      break;
    case DATE:
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "date");
      child.setTextContent(ResModelTools.dateTimeToString(value.getDate()));
      ret.appendChild(child);
      break;
    case URI:
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "uri");
      child.setTextContent(value.getUri().toASCIIString());
      ret.appendChild(child);
      break;
    case USERDEFINED:
      IdentifiedUdtValue udt = value.getUdt();
      String udtName = udt.getUserDefinedType();
      String udtId = udt.getId();
      try
      {
        Document root = doc;
        // Documents with a root resource hold UDT values separately and reference them by ID
        if (XMLHelperTools.hasTagName(root.getDocumentElement(), "rootResource"))
        {
          // New UDTs must be printed in the XML as elements... Do so, right now, before the
          // reference to the UDT is generated.
          addOrUpdateUdtInternal(root.getDocumentElement(), udt, version);
          // Then, if needed, add the reference and don't print the value ourselves.
          child = doc.createElementNS("http://bellero.com/model/resourcemodel", "udt");
          child.setTextContent(udtId);
        } else
          // Bypass the root document and print the whole Base64 blob inline
          child = marshalUdt(root, "udtValue", null, udt);
      } catch (IOException ioe)
      {
        // marshalValue is not declared to throw IOException, so the failure is rethrown unchecked.
        // The message names the target element to help locate it.
        String msg = "Marshalling value of UDT '%1$s', ID '%2$s' for XML element '%3$s' failed when serialising/Base64-encoding value.";
        msg = String.format(msg, udtName, udtId, name);
        throw new UncheckedIOException(msg, ioe);
      }
      ret.appendChild(child);
      break;
    // Any other type produces an element without a typed child, carrying at most the isNull flag.
    default:
      break;
    }
    return ret;
  }

  /**
   * POI values are written this way, without an id or version, so they are never shared through
   * the root.
   */
  private Element marshalInlineUdt(Document doc, String name, UDTValue udt) throws IOException
  {
    // Write UDT data inline, encoded in Base64
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    ret.setAttribute("udtName", udt.getUserDefinedType());
    ret.setTextContent(StreamTools.toBase64(udt.getInputStream(), true));

    return ret;
  }

  /**
   * This is the same as marshalInlineUdt, but adds the id attribute and, only if version is
   * non-null, a version attribute. addOrUpdateUdtInternal matches elements on that id.
   */
  private Element marshalUdt(Document doc, String name, UUID version, IdentifiedUdtValue udt) throws IOException
  {
    // Write UDT data inline, encoded in Base64, together with its ID
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);
    ret.setAttribute("id", udt.getId());
    if (version != null)
      ret.setAttribute("version", version.toString());
    ret.setAttribute("udtName", udt.getUserDefinedType());
    ret.setTextContent(StreamTools.toBase64(udt.getInputStream(), true));

    return ret;
  }

  /**
   * Convert a single {@link Attribute} to an element. Common fields are included, special cases are
   * distinguished with instanceof.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param attr
   *            The {@link Attribute} to convert.
   * @return The new element.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected Element marshalAttribute(Document doc, String name, UUID version, Attribute attr)
  {
    return marshalAttribute(doc, name, version, attr, null);
  }

  /**
   * Convert a single {@link Attribute} to an element. Common fields are included, special cases are
   * distinguished with instanceof.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param attr
   *            The {@link Attribute} to convert.
   * @return The new element.
   */
  protected Element marshalAttribute(Document doc, String name, UUID version, Attribute attr, Logger logger)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "name");
    child.setTextContent(attr.getName());
    ret.appendChild(child);

    if (attr.getDescription() != null)
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "description");
      child.setTextContent(attr.getDescription());
      ret.appendChild(child);
    }

    // Record extra properties of attribute
    if (attr instanceof ValueAttribute)
    {
      // USERDEFINED values may add udtValue elements to the root of doc as a side effect.
      child = marshalValue(doc, "value", version, ((ValueAttribute) attr).getValue());
      ret.appendChild(child);
    } else if (attr instanceof PoiAttribute)
    {
      if (logger == null)
        logger = LoggerTools.getLogger(Poi.class);
      PoiAttribute pAttr = (PoiAttribute) attr;
      try
      {
        // POI data is always written inline under the attribute and never shared through the root.
        child = marshalPoi(doc, "poi", pAttr.getPoi());
        ret.appendChild(child);
      } catch (IOException ioe)
      {
        String msg = "Marshalling value of UDT '%1$s' of POI attribute '%2$s' failed when serialising/Base64-encoding value.";
        msg = String.format(msg, pAttr.getPoi().getValue(), pAttr.getName());
        throw new UncheckedIOException(msg, ioe);
      }
    } else if (attr instanceof SensorAttribute)
    {
      child = marshalSensor(doc, "sensor", version, ((SensorAttribute) attr).getSensor());
      ret.appendChild(child);
    } else if (attr instanceof TimeTriggerAttribute)
    {
      TimeTrigger timeTrigger = ((TimeTriggerAttribute) attr).getTimeTrigger();
      child = marshalTimeTrigger(doc, "timeTrigger", timeTrigger);
      ret.appendChild(child);

      // A TimedProcessTrigger also gets a processTrigger element as a sibling of the timeTrigger
      // element, not nested inside it.
      if (timeTrigger instanceof TimedProcessTrigger)
      {
        child = marshalProcessTrigger(doc, "processTrigger", (TimedProcessTrigger) timeTrigger);
        ret.appendChild(child);
      }
    } else if (attr instanceof ResourceRefAttribute)
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "resourceRef");
      child.setTextContent(((ResourceRefAttribute) attr).getResourceRef());
      ret.appendChild(child);
    } else if (attr instanceof ProcessStartRefAttribute)
    {
      // The outer element is named "process", and marshalProcessStartRef nests a second "process"
      // element for the template reference inside it.
      child = marshalProcessStartRef(doc, "process", ((ProcessStartRefAttribute) attr).getProcessReference());
      ret.appendChild(child);
    } else if (attr instanceof AttributeList)
    {
      // An AttributeList is checked last. An attribute matching none of the types gets only its
      // name and description.
      child = marshalListAttribute(doc, "listAttribute", version, (AttributeList<?>) attr, logger);
      ret.appendChild(child);
    }

    return ret;
  }

  /**
   * Convert a POI to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param p
   *            The {@link Poi} to convert.
   * @return The new element.
   */
  private Element marshalPoi(Document doc, String name, Poi p) throws IOException
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    // Push the UDT information down to the individual Base64 encoder
    Element child = marshalInlineUdt(doc, "value", p.getValue());
    ret.appendChild(child);

    return ret;
  }

  /**
   * Convert a sensor to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param s
   *            The sensor to convert.
   * @return The new element.
   */
  private Element marshalSensor(Document doc, String name, UUID version, Sensor s)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "broker");
    child.setTextContent(s.getBroker().toASCIIString());
    ret.appendChild(child);

    child = doc.createElementNS("http://bellero.com/model/resourcemodel", "topic");
    child.setTextContent(s.getTopic());
    ret.appendChild(child);

    child = doc.createElementNS("http://bellero.com/model/resourcemodel", "format");
    // The data type is stored by its enum constant name, so renaming a constant changes the
    // exported XML.
    child.setAttribute("datatype", s.getDataType().name());
    child.setTextContent(s.getFormat());
    ret.appendChild(child);

    // The value and the process trigger of a sensor are optional, and their elements are left out
    // when they are null.
    if (s.getValue() != null)
    {
      child = marshalValue(doc, "value", version, s.getValue());
      ret.appendChild(child);
    }

    if (s.getProcessTrigger() != null)
    {
      child = marshalProcessTrigger(doc, "processTrigger", s.getProcessTrigger());
      ret.appendChild(child);
    }

    return ret;
  }

  /**
   * Converts a time trigger to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param tt
   *            The {@link TimeTrigger} to convert.
   * @return The new element.
   */
  private Element marshalTimeTrigger(Document doc, String name, TimeTrigger tt)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "dateTime");
    child.setTextContent(ResModelTools.dateTimeToString(tt.getDate()));
    ret.appendChild(child);

    // relPrevStart is only meaningful with a period. Both are written together, or neither is.
    if (tt.getPeriod() != null)
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "period");
      child.setTextContent(ResModelTools.timeAmountToString(tt.getPeriod()));
      ret.appendChild(child);

      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "relPrevStart");
      child.setTextContent(Boolean.toString(tt.relativeToPreviousStart()));
      ret.appendChild(child);
    }

    return ret;
  }

  /**
   * Converts a process trigger to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param pt
   *            The {@link ProcessTrigger} to convert.
   * @return The new element.
   */
  private Element marshalProcessTrigger(Document doc, String name, ProcessTrigger pt)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "onRule");
    child.setTextContent(pt.getOnRule());
    ret.appendChild(child);

    // The onRule is always written, and the offRule only when it is present.
    if (pt.getOffRule() != null)
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "offRule");
      child.setTextContent(pt.getOffRule());
      ret.appendChild(child);
    }

    child = marshalProcessStartRef(doc, "process", pt);
    ret.appendChild(child);

    return ret;
  }

  /**
   * Convert a ProcessStartRef to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param psr
   *            The {@link ProcessStartRef} to convert.
   * @return The new element.
   */
  private Element marshalProcessStartRef(Document doc, String name, ProcessStartRef psr)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    // The template reference is nested under the same element name "process" that callers use for
    // the outer element.
    Element child = marshalProcessTemplateRef(doc, "process", psr.getTemplate());
    ret.appendChild(child);

    Element instances = doc.createElementNS("http://bellero.com/model/resourcemodel", "instances");
    // The instances element is always written, and it stays empty when no instances were started.
    for (UUID inst : psr.getStartedInstances())
    {
      child = doc.createElementNS("http://bellero.com/model/resourcemodel", "instance");
      child.setTextContent(inst.toString());
      instances.appendChild(child);
    }
    ret.appendChild(instances);

    return ret;
  }

  /**
   * Convert a ProcessTemplateRef to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param ptr
   *            The {@link ProcessTemplateRef} to convert.
   * @return The new element.
   */
  private Element marshalProcessTemplateRef(Document doc, String name, ProcessTemplateRef ptr)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    // A reference of neither subtype produces an empty element.
    if (ptr instanceof ProcessTemplateRef.TemplFromProcessType)
    {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "type");
      child.setTextContent(((ProcessTemplateRef.TemplFromProcessType) ptr).getType());
      ret.appendChild(child);

      // The version child is optional, and a missing version writes only the type.
      if (((ProcessTemplateRef.TemplFromProcessType) ptr).getVersion() != null)
      {
        child = doc.createElementNS("http://bellero.com/model/resourcemodel", "version");
        child.setTextContent(((ProcessTemplateRef.TemplFromProcessType) ptr).getVersion());
        ret.appendChild(child);
      }
    } else if (ptr instanceof ProcessTemplateRef.DirectTemplate)
    {
      Element child = doc.createElementNS("http://bellero.com/model/resourcemodel", "templateId");
      child.setTextContent(((ProcessTemplateRef.DirectTemplate) ptr).getTemplateId().toString());
      ret.appendChild(child);
    }
    return ret;
  }

  /**
   * Convert an AttributeList to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param list
   *            The {@link AttributeList} to convert.
   * @return The new element.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected Element marshalListAttribute(Document doc, String name, UUID version, AttributeList<?> list)
  {
    return marshalListAttribute(doc, name, version, list, null);
  }

  /**
   * Convert an AttributeList to an element.
   * 
   * @param doc
   *            The document that will contain the new element.
   * @param name
   *            The name of the new element.
   * @param list
   *            The {@link AttributeList} to convert.
   * @param logger
   *            A logger to use, may be null.
   * @return The new element.
   */
  protected Element marshalListAttribute(Document doc, String name, UUID version, AttributeList<?> list, Logger logger)
  {
    Element ret = doc.createElementNS("http://bellero.com/model/resourcemodel", name);

    // The inheritance mode is stored by its enum constant name.
    ret.setAttribute("inherit", list.getInheritance().name());

    for (Attribute attr : list.getAttributes())
    {
      // List members are marshalled recursively as ordinary attributes, so lists can nest. The
      // version and logger are passed down.
      Element child = marshalAttribute(doc, "attribute", version, attr, logger);
      ret.appendChild(child);
    }

    return ret;
  }
}
