package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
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
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Import capabilities for the resource and process model in XML.
 *
 *
 * @param <E> the element of the specific XML implementation
 */
public abstract class XmlImport<E> {

  // ----------------------------------------------------------------------------------
  // --- Fields
  // ----------------------------------------------------------------------------------

  protected final ResourceModelFactory rmf;
  /**
   * Never null. The constructor replaces a missing function with the identity.
   */
  protected final Function<SensorBuilder, SensorBuilder> updateSensor;

  // ----------------------------------------------------------------------------------
  // --- Constructors
  // ----------------------------------------------------------------------------------

  /**
   * Creates an {@link XmlImport} instance.
   * @param rmf the model factory
   */
  public XmlImport(ResourceModelFactory rmf) {
    this(rmf, null);
  }

  /**
   * Creates an {@link XmlImport} instance.
   * @param rmf the model factory
   * @param updateSensor Function to update sensors when unmarshalling, can be
   *          {@code null}.
   */
  public XmlImport(ResourceModelFactory rmf,
      Function<SensorBuilder, SensorBuilder> updateSensor) {
    this.rmf = ArgChecks.notNull(rmf, "rmf");
    // Substituting the identity lets unmarshalSensor apply the function without a null check.
    if (updateSensor != null) {
      this.updateSensor = updateSensor;
    } else {
      this.updateSensor = Function.identity();
    }
  }

  // ----------------- Unmarshalling

  /**
   * Unmarshals the resources from an XML model into builders.
   * @param e the element containing an XML model to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @return the resources found inside the provided element
   * @deprecated since 15.0.0, use {@link #getResources(Object, Function, Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public Collection<Resource> getResources(E e, Function<String, String> udtName) {
    return getResources(e, udtName, null);
  }

  /**
   * Unmarshals the resources from an XML model into builders.
   * @param e the element containing an XML model to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param logger optionally a {@link Logger} for messages, if not present create a new one
   * @return the resources found inside the provided element
   */
  public Collection<Resource> getResources(E e, Function<String, String> udtName,
      Logger logger) {
    Collection<Resource> ret = new ArrayList<>();

    E child = getFirstChild(e);
    // Only the leading "resource" children are read. The first child of any other kind ends the
    // loop.
    while (child != null && hasLocalName(child, "resource")) {
      ret.add(unmarshalResource(child, true, udtName, logger));
      child = getNextSibling(child);
    }

    return ret;
  }

  /**
   * Unmarshals a resource from an XML model into a builder.
   * @param e the element containing an XML resource to unmarshal
   * @param includeSubs if the sub-resources of {@code e} should be included
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @return the resource builder for {@code e}
   * @deprecated since 15.0.0, use {@link #unmarshalResource(Object, boolean, Function, Logger)}
   *             instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public ResourceBuilder unmarshalResource(E e, boolean includeSubs,
      Function<String, String> udtName) {
    return unmarshalResource(e, includeSubs, udtName, null);
  }

  /**
   * Unmarshals a resource from an XML model into a builder.
   * @param e the element containing an XML resource to unmarshal
   * @param includeSubs if the sub-resources of {@code e} should be included
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param logger optionally a {@link Logger} for messages, if not present create a new one
   * @return the resource builder for {@code e}
   */
  public ResourceBuilder unmarshalResource(E e, boolean includeSubs,
      Function<String, String> udtName, Logger logger) {
    ResourceBuilder ret = null;

    // Returns null when e is not a "resource" element.
    if (hasLocalName(e, "resource")) {
      ret = rmf.createResource(getAttribute(e, "id"));

      // Expected child order is name, then an optional description, then sub-resources, then
      // attributes. The first child is taken as the name without a check. Anything out of this
      // order ends parsing without an error.
      E child = getFirstChild(e);
      ret.setName(getTextContent(child));
      child = getNextSibling(child);

      if (hasLocalName(child, "description")) {
        ret.setDescription(getTextContent(child));
        child = getNextSibling(child);
      }

      while (hasLocalName(child, "resource")) {
        // When includeSubs is false, sub-resources are still stepped over so that the attributes
        // after them are reached.
        if (includeSubs) {
          ret.addSubResource(unmarshalResource(child, includeSubs, udtName, logger));
        }
        child = getNextSibling(child);
      }

      while (hasLocalName(child, "attribute")) {
        ret.addAttribute(unmarshalAttribute(child, udtName, logger));
        child = getNextSibling(child);
      }
    }

    return ret;
  }

  private ValueBuilder unmarshalValue(E e, Function<String, String> udtName, Logger logger) {
    E child = getFirstChild(e);
    // One logger is created here if none was given, and it is used for every value built below.
    if (logger == null) {
      logger = LoggerTools.getLogger(ValueBuilder.class);
    }

    // Stays null if the child has none of the known kinds. A null result also skips the isNull
    // handling.
    ValueBuilder ret = null;
    if (hasLocalName(child, "integer")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.INTEGER, logger);
      // Malformed numbers throw NumberFormatException, and this is not caught.
      ret.setInteger(Long.parseLong(getTextContent(child)));
    } else if (hasLocalName(child, "float")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.FLOAT, logger);
      ret.setFloat(Double.parseDouble(getTextContent(child)));
    } else if (hasLocalName(child, "string")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.STRING, logger);
      ret.setString(getTextContent(child));
    } else if (hasLocalName(child, "boolean")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.BOOLEAN, logger);
      // Any text other than "true" (ignoring case) gives false, without an error.
      ret.setBoolean(Boolean.parseBoolean(getTextContent(child)));
    } else if (hasLocalName(child, "date")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.DATE, logger);
      ret.setDate(ResModelTools.parseDateTime(getTextContent(child)));
    } else if (hasLocalName(child, "uri")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.URI, logger);
      ret.setUri(URI.create(getTextContent(child)));
    } else if (hasLocalName(child, "udt")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.USERDEFINED, logger);

      // A "udt" element either wraps an inline UDT value or holds only a reference id. For a
      // reference, the name is resolved through udtName, which must then be non-null.
      E udtValue = getUdtValue(child);
      if (udtValue != null) {
        // The UDT value is closed as soon as this block ends, right after it is handed to the
        // builder.
        try (IdentifiedUdtValue udt = unmarshalUdt(udtValue)) {
          ret.setUdt(udt);
        } catch (IOException ioe) {
          // I/O failures from Base64 decoding are rethrown unchecked, so callers need no throws
          // clause.
          String msg = "Unmarshalling value of UDT from element '%1$s' failed.";
          msg = String.format(msg, udtValue);
          throw new UncheckedIOException(msg, ioe);
        }
      } else {
        String udtRef = getTextContent(child);
        ret.setUdtRef(getTextContent(child), udtName.apply(udtRef));
      }
    } else if (hasLocalName(child, "udtValue")) {
      ret = rmf.createValue(ProcessConstants.AdeptDataType.USERDEFINED, logger);

      try (IdentifiedUdtValue udt = unmarshalUdt(child)) {
        ret.setUdt(udt);
      } catch (IOException ioe) {
        String msg = "Unmarshalling value of UDTValue from element '%1$s' failed.";
        msg = String.format(msg, child);
        throw new UncheckedIOException(msg, ioe);
      }
    }

    // isNull is applied after the type is set, so a null value still keeps its data type.
    if (ret != null && hasAttribute(e, "isNull") && Boolean.valueOf(getAttribute(e, "isNull"))) {
      ret.setNull();
    }

    return ret;
  }

  public String unmarshalUdtName(E e) {
    return getAttribute(e, "udtName");
  }

  public UDTValue unmarshalInlineUdt(E e) throws IOException {
    String udtName = unmarshalUdtName(e);
    // The text content is the Base64-encoded UDT data.
    return new ADEPT2UDTValue(StreamTools.fromBase64(getTextContent(e)), udtName);
  }

  public IdentifiedUdtValue unmarshalUdt(E e) throws IOException {
    // The intermediate value is closed once createUdtValue returns.
    try (UDTValue ret = unmarshalInlineUdt(e)) {
      return rmf.createUdtValue(getAttribute(e, "id"), ret);
    }
  }

  /**
   * Unmarshals an attribute from an XML model into a builder.
   * @param e the element containing an XML resource to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @return the attribute builder for {@code e}
   * @deprecated since 15.0.0, use {@link #unmarshalAttribute(Object, Function, Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected <T extends Attribute, I extends Attribute> T unmarshalAttribute(E e,
      Function<String, String> udtName) {
    return unmarshalAttribute(e, udtName, null);
  }

  /**
   * Unmarshals an attribute from an XML model into a builder.
   * @param e the element containing an XML resource to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param <T> type of the attribute to return
   * @param <I> type of the attributes inside an {@link AttributeList}
   * @param logger optionally a {@link Logger} for messages, if not present create a new one
   * @return the attribute builder for {@code e}
   */
  protected <T extends Attribute, I extends Attribute> T unmarshalAttribute(E e,
      Function<String, String> udtName, Logger logger) {
    T ret = null;

    E child = getFirstChild(e);
    // The first child is taken as the attribute name without checking its element name.
    String name = getTextContent(child);
    child = getNextSibling(child);

    String desc = null;
    if (hasLocalName(child, "description")) {
      desc = getTextContent(child);
      child = getNextSibling(child);
    }

    // The second class is non-null only for list attributes, where it holds the type of the list
    // items.
    Pair<Class<? extends Attribute>, Class<? extends Attribute>> p = getAttributeClass(child);
    if (AttributeList.class.equals(p.getFirst())) {
      // Unchecked cast: the item type comes from getAttributeClass, not from I.
      @SuppressWarnings("unchecked")
      AttributeListBuilder<I> alb = rmf.createAttributeList((Class<I>) p.getSecond());
      alb.setName(name);
      if (desc != null) {
        alb.setDescription(desc);
      }
      ret = (T) unmarshalListAttribute(alb, child, udtName, logger);
    } else {
      AttributeBuilder<T> ab = rmf.createAttribute((Class<T>) p.getFirst(), logger);
      ab.setName(name);
      if (desc != null) {
        ab.setDescription(desc);
      }
      // Each element kind here matches a class chosen in getAttributeClass. Only the matching
      // content is set before build.
      if (hasLocalName(child, "value")) {
        ab.setValue(unmarshalValue(child, udtName, logger));
      } else if (hasLocalName(child, "poi")) {
        try (Poi poi = unmarshalPoi(child)) {
          ab.setPoi(poi);
        } catch (IOException ioe) {
          String msg = "Unmarshalling value of UDT of POI attribute from element '%1$s' failed.";
          msg = String.format(msg, child);
          throw new UncheckedIOException(msg, ioe);
        }
      } else if (hasLocalName(child, "sensor")) {
        ab.setSensor(unmarshalSensor(child, udtName, logger));
      } else if (hasLocalName(child, "timeTrigger")) {
        ab.setTimeTrigger(unmarshalTimeTrigger(child));
      } else if (hasLocalName(child, "resourceRef")) {
        ab.setResourceRef(getTextContent(child));
      } else if (hasLocalName(child, "process")) {
        // A standalone process reference gets a fresh builder because null is passed.
        ab.setProcessStartRef(fillProcessStartRef(child, null));
      }
      ret = ab.build();
    }
    return ret;
  }

  private Poi unmarshalPoi(E e) throws IOException {
    // The first child of "poi" holds the inline UDT value.
    try (UDTValue value = unmarshalInlineUdt(getFirstChild(e))) {
      return rmf.createPoi(value);
    }
  }

  /**
   * Unmarshals a sensor from an XML model into a builder.
   * @param e the element containing a sensor to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   *
   * @return the sensor builder for {@code e}
   * @deprecated since 15.0.0, use {@link #unmarshalSensor(Object, Function, Logger)} instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public Sensor unmarshalSensor(E e, Function<String, String> udtName) {
    return unmarshalSensor(e, udtName, null);
  }

  /**
   * Unmarshals a sensor from an XML model into a builder.
   * @param e the element containing a sensor to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param logger optionally a {@link Logger} for messages, if not present create a new one
   *
   * @return the sensor builder for {@code e}
   */
  public Sensor unmarshalSensor(E e, Function<String, String> udtName, Logger logger) {
    SensorBuilder ret = rmf.createSensor();

    E child = getFirstChild(e);
    // Fixed order: broker URI, topic, format (carrying a "datatype" attribute), an optional value,
    // then an optional processTrigger. An invalid URI or an unknown datatype name throws.
    ret.setBroker(URI.create(getTextContent(child)));
    child = getNextSibling(child);
    ret.setTopic(getTextContent(child));
    child = getNextSibling(child);
    ProcessConstants.AdeptDataType dataType = ProcessConstants.AdeptDataType
        .valueOf(getAttribute(child, "datatype"));
    ret.setFormat(dataType, getTextContent(child));
    child = getNextSibling(child);

    if (hasLocalName(child, "value")) {
      ret.setValue(unmarshalValue(child, udtName, logger));
      child = getNextSibling(child);
    }

    if (hasLocalName(child, "processTrigger")) {
      ret.setProcessTrigger(fillProcessTrigger(child, null));
    }

    // Applied last, so the function sees a fully filled builder. Whatever it returns is the
    // result.
    return updateSensor.apply(ret);
  }

  private TimeTrigger unmarshalTimeTrigger(E e) {
    // Expected children are a date, then optionally a period followed by the relPrevStart flag.
    E child = getFirstChild(e);

    ZonedDateTime zdt = ResModelTools.parseDateTime(getTextContent(child));
    child = getNextSibling(child);
    TemporalAmount period = null;
    boolean relPrevStart = false;
    if (child != null) {
      period = ResModelTools.parseTimeAmount(getTextContent(child));
      child = getNextSibling(child);
      relPrevStart = Boolean.parseBoolean(getTextContent(child));
    }

    // A sibling after the timeTrigger element marks a timed process trigger and is read as that
    // trigger's content.
    e = getNextSibling(e);

    TimeTriggerBuilder ttb;
    if (e == null) {
      ttb = rmf.createTimeTrigger();
    } else {
      TimedProcessTriggerBuilder tptb = rmf.createTimedProcessTrigger();
      ttb = tptb;
      // The timed builder is filled in place, so the return value is not needed.
      fillProcessTrigger(e, tptb);
    }

    ttb.setDate(zdt);
    if (period != null) {
      ttb.setPeriod(period, relPrevStart);
    }

    return ttb;
  }

  /**
   * Fills builder when one is given, as for timed triggers. Otherwise it fills a new process
   * trigger.
   */
  private ProcessTrigger fillProcessTrigger(E e, ProcessTriggerBuilder builder) {
    ProcessTriggerBuilder ret;

    if (builder == null) {
      ret = rmf.createProcessTrigger();
    } else {
      ret = builder;
    }

    E child = getFirstChild(e);
    ret.setOnRule(getTextContent(child));
    child = getNextSibling(child);

    if (hasLocalName(child, "offRule")) {
      ret.setOffRule(getTextContent(child));
      child = getNextSibling(child);
    }

    // The rest of the children form the start reference. They fill the same builder, because a
    // ProcessTriggerBuilder is a ProcessStartRefBuilder.
    fillProcessStartRef(child, ret);

    return ret;
  }

  private ProcessStartRef fillProcessStartRef(E e, ProcessStartRefBuilder builder) {
    ProcessStartRefBuilder ret;

    if (builder == null) {
      ret = rmf.createProcessStartReference();
    } else {
      ret = builder;
    }

    // The first child is the template reference. An optional second child lists the UUIDs of
    // started instances, and malformed UUIDs throw.
    E child = getFirstChild(e);
    ret.setTemplate(unmarshalProcessTemplateRef(child));

    child = getNextSibling(child);
    if (child != null) {
      child = getFirstChild(child);
      while (child != null) {
        ret.addStartedInstance(UUID.fromString(getTextContent(child)));
        child = getNextSibling(child);
      }
    }

    return ret;
  }

  private ProcessTemplateRef unmarshalProcessTemplateRef(E e) {
    ProcessTemplateRef ret;

    E child = getFirstChild(e);
    // Either a template UUID, or a type with an optional second child that is passed to the
    // two-argument type factory.
    if (hasLocalName(child, "templateId")) {
      ret = rmf.createProcessTemplRefForTempl(UUID.fromString(getTextContent(child)));
    } else {
      String type = getTextContent(child);
      child = getNextSibling(child);
      if (child != null) {
        ret = rmf.createProcessTemplRefForType(type, getTextContent(child));
      } else {
        ret = rmf.createProcessTemplRefForType(type);
      }
    }

    return ret;
  }

  /**
   * Unmarshals an {@link AttributeList} from an XML model into a builder.
   * @param alb the builder to fill with the list content
   * @param e the element containing the list to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param <T> type of the attributes inside the {@link AttributeList}
   * @return the attribute list builder for {@code alb}
   * @deprecated since 15.0.0, use
   *             {@link #unmarshalListAttribute(AttributeListBuilder, Object, Function, Logger)}
   *             instead.
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected <T extends Attribute> AttributeList<T> unmarshalListAttribute(AttributeListBuilder<T> alb,
      E e, Function<String, String> udtName) {
    return unmarshalListAttribute(alb, e, udtName, null);
  }

  /**
   * Unmarshals an {@link AttributeList} from an XML model into a builder.
   * @param alb the builder to fill with the list content
   * @param e the element containing the list to unmarshal
   * @param udtName {@link Function} to map an UDT identifier to its name, used during XMLimport
   *          with external file references (UDT not inlined)
   * @param logger optionally a {@link Logger} for messages, if not present create a new one
   * @param <T> type of the attributes inside the {@link AttributeList}
   * @return the attribute list builder for {@code alb}
   */
  protected <T extends Attribute> AttributeList<T> unmarshalListAttribute(AttributeListBuilder<T> alb,
      E e, Function<String, String> udtName, Logger logger) {

    // "inherit" must name a ListInheritance constant. Otherwise valueOf throws.
    alb.setInheritance(AttributeList.ListInheritance.valueOf(getAttribute(e, "inherit")));

    E child = getFirstChild(e);
    while (child != null) {
      // Every child is read as an attribute, and nested lists recurse through unmarshalAttribute.
      alb.addAttribute(this.unmarshalAttribute(child, udtName, logger));
      child = getNextSibling(child);
    }

    return alb;
  }

  protected Pair<Class<? extends Attribute>, Class<? extends Attribute>> getAttributeClass(E e) {
    Class<? extends Attribute> ret1 = null;
    Class<? extends Attribute> ret2 = null;

    if (hasLocalName(e, "value")) {
      ret1 = ValueAttribute.class;
    } else if (hasLocalName(e, "poi")) {
      ret1 = PoiAttribute.class;
    } else if (hasLocalName(e, "sensor")) {
      ret1 = SensorAttribute.class;
    } else if (hasLocalName(e, "timeTrigger")) {
      ret1 = TimeTriggerAttribute.class;
    } else if (hasLocalName(e, "resourceRef")) {
      ret1 = ResourceRefAttribute.class;
    } else if (hasLocalName(e, "process")) {
      ret1 = ProcessStartRefAttribute.class;
    } else if (hasLocalName(e, "listAttribute")) {
      // The item type comes from the first list entry. Its name and description are skipped to
      // reach the content element.
      ret1 = AttributeList.class;

      E child = getFirstChild(e);
      child = getFirstChild(child);
      while (hasLocalName(child, "name", "description")) {
        child = getNextSibling(child);
      }
      ret2 = getAttributeClass(child).getFirst();
    }

    return new Pair<>(ret1, ret2);
  }

  // ----------------------------------------------------------------------------------
  // --- Abstract
  // ----------------------------------------------------------------------------------

  protected abstract boolean hasLocalName(E e, String... names);

  /**
   * Must return false for null, because callers test the sibling after the last child.
   */
  protected abstract boolean hasAttribute(E e, String name);

  /**
   * Returns null when there is no child. The parsing loops rely on this to stop.
   */
  protected abstract E getFirstChild(E e);

  /**
   * Returns null after the last sibling, which ends the sibling loops.
   */
  protected abstract E getNextSibling(E e);

  protected abstract String getAttribute(E e, String attributeName);

  protected abstract String getTextContent(E e);

  /**
   * Returns null when a "udt" element holds only a reference rather than an inline value.
   */
  protected abstract E getUdtValue(E e);
}
