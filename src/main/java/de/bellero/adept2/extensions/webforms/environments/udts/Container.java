package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * The container's state is the wrapped XML element. Bytes, streams and the string form are
 * serialised from it on every call, so they reflect all earlier value updates.
 */
public class Container implements UDTValue {
  private static final long serialVersionUID = 6719426745634821184L;

  private String containerName;
  private Element containerXML;

  Container(String name, Element containerXML) {
    this.containerName = name;
    this.containerXML = containerXML;

    // These attributes are stripped from the caller's element itself, because the reference is
    // kept rather than copied. They never appear in the serialised form.
    this.containerXML.removeAttribute("id");
    this.containerXML.removeAttribute("description");
  }

  @Override
  public String getUserDefinedType() {
    return "Container";
  }

  public byte[] getValueAsArray() {
    return getBytes();
  }

  @Override
  public byte[] getBytes() {
    return Helper.nodeToByteArray(containerXML);
  }

  public InputStream getValueAsStream() {
    return getInputStream();
  }

  @Override
  public InputStream getInputStream() {
    // Each call returns a new stream over a fresh serialisation, so callers may consume streams
    // independently.
    return new ByteArrayInputStream(getBytes());
  }

  @Override
  public String toString() {
    return Helper.nodeToString(containerXML);
  }

  /**
   * Sets the value of an element in the container. If the element does not yet exist, an exception is
   * thrown.
   *
   * @param name Name of the element whose value should be set.
   * @param value Value of the element to be set.
   */
  public void insertValueIntoUDT(String name, String value) {
    Element elementNode =
            XMLTools.getChildElementWithAttributeValue(containerXML, "name", name);
    elementNode.setAttribute("value", value);
  }

  /**
   * Get the value of an element in the container. If the element does not exist, an exception is
   * thrown.
   *
   * @param name Name of the element whose value should be retrieved.
   * @return The current value of the element.
   */
  public String getValueFromUDT(String name) {
    return XMLTools.getChildElementWithAttributeValue(containerXML, "name", name).getAttribute("value");
  }

  /**
   * Get the data type of an element in the container. If the element does not exist, an exception is
   * thrown.
   *
   * @param name Name of the element whose data type should be retrieved.
   * @return The data type of the element, or STRING if the type is unknown.
   */
  public ProcessConstants.AdeptDataType getDataType(String name) {
    String typeString = XMLTools.getChildElementWithAttributeValue(containerXML, "name", name)
                                .getAttribute("type");
    if (typeString == null) {
      return ProcessConstants.AdeptDataType.STRING;
    } else {
      // The type attribute must exactly match an enum constant name, including case. Anything else
      // falls back to STRING.
      try {
        return ProcessConstants.AdeptDataType.valueOf(typeString);
      } catch (IllegalArgumentException e) {
        return ProcessConstants.AdeptDataType.STRING;
      }
    }
  }

  @Override
  public UDTValue clone() throws CloneNotSupportedException {
    return UDTValue.super.clone();
  }

}
