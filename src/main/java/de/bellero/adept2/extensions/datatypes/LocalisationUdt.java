package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents user data that stores data for different {@link Locale}. The data will be stored as an XML
 * representation in an UDT value in the DB.
 */
public class LocalisationUdt extends AbstractXmlBasedUdt
{
  /**
   * The UDT name.
   */
  public static final String UDT_NAME = "LocalisationData";

  /**
   * The XML namespace.
   */
  protected static final String XML_NAMESPACE = "http://bellero.de/adept2/extensions/datatype";

  /**
   * The xsd file name.
   */
  protected static final String XSD_FILE_NAME = "localisationData.xsd";

  /**
   * The type.
   */
  protected static final String TYPE = "type";

  /**
   * The entry.
   */
  protected static final String ENTRY = "entry";

  /**
   * The language element.
   */
  protected static final String LOCALE_ELEMENT_LANGUAGE = "lang";

  /**
   * The country element.
   */
  protected static final String LOCALE_ELEMENT_COUNTRY = "cntry";

  /**
   * The variant element.
   */
  protected static final String LOCALE_ELEMENT_VARIANT = "var";

  /**
   * The localisation element.
   */
  protected static final String LOCALE_ELEMENT_LOCALISATION = "l10n";

  /**
   * The schema, shared by all instances.
   */
  private static Schema schema;

  /**
   * The localisations
   */
  protected final Map<Locale, Serializable> localisationMap;

  /**
   * The inner types of the localisations. As of now, each localisation of a given instance of
   * {@link LocalisationUdt} has to have the same data type. This type must be 'simple directly deserializable', i.e.
   * its value can be retrieved directly using one of the getXXX() methods.
   */
  protected AdeptDataType innerType;

  /**
   * Initializes a new empty instance of {@link LocalisationUdt}. Make sure to call
   * {@link #setLocalisation(Locale, Serializable)}.
   *
   * @param innerType the data type of the localisation values
   */
  public LocalisationUdt(final AdeptDataType innerType)
  {
    this(null, innerType);
  }

  /**
   * Initializes a new instance of {@link LocalisationUdt}.
   *
   * @param initialLocalisations a set of initial locales-to-serializable mappings
   * @param innerType            the data type of the localisation values
   */
  public LocalisationUdt(final Map<Locale, Serializable> initialLocalisations, final AdeptDataType innerType)
  {
    super(UDT_NAME, XML_NAMESPACE);
    if (initialLocalisations != null)
    {
      // The map is copied, so later changes to the caller's map do not affect this instance; null
      // gives an empty map.
      this.localisationMap = new HashMap<>(initialLocalisations);
    }
    else
    {
      this.localisationMap = new HashMap<>();
    }
    this.innerType = innerType;

    // The schema is static and shared by all instances; it is loaded lazily by the first
    // constructor to run, and the class lock keeps concurrent constructors from loading it twice.
    // Every constructor repeats this block so the schema exists before any stream is parsed.
    synchronized (LocalisationUdt.class)
    {
      if (schema == null)
      {
        schema = this.loadXmlSchema();
      }
    }
  }

  /**
   * Initializes a localisation from an {@link UDTValue}.
   *
   * @throws IOException if something went wrong while reading the {@link UDTValue}
   * @throws XMLFormatException if the {@link UDTValue}'s structure or specific data is not valid
   * @param value the given {@link UDTValue}
   */
  public LocalisationUdt(final UDTValue value) throws IOException, XMLFormatException
  {
    super(UDT_NAME, XML_NAMESPACE);
    ArgChecks.notNull(value, "value");
    this.localisationMap = new HashMap<>();
    synchronized (LocalisationUdt.class)
    {
      if (schema == null)
      {
        schema = this.loadXmlSchema();
      }
    }
    this.loadFromUdtValue(value);
  }

  /**
   * Initializes a localisation from an {@link InputStream}.
   *
   * @param stream the stream
   *
   * @throws IOException if something went wrong while reading the stream
   * @throws XMLFormatException if the stream contents' are not valid
   */
  public LocalisationUdt(final InputStream stream) throws IOException, XMLFormatException
  {
    super(UDT_NAME, XML_NAMESPACE);
    ArgChecks.notNull(stream, "stream");
    this.localisationMap = new HashMap<>();
    synchronized (LocalisationUdt.class)
    {
      if (schema == null)
      {
        schema = this.loadXmlSchema();
      }
    }
    this.loadFromStream(stream);
  }

  @Override
  protected String getXsdFileName()
  {
    return XSD_FILE_NAME;
  }

  @Override
  public String loadFromStream(final InputStream in) throws IOException, XMLFormatException
  {
    ArgChecks.notNull(in, "in");
    // Clearing first means a reload replaces the localisations instead of merging with the
    // previous ones.
    this.localisationMap.clear();

    // Retrieve document from stream.
    final Document doc;
    // This closes the caller's stream once the document is read, so callers must not use it
    // afterwards.
    try (InputStream xmlIn = in)
    {
      doc = XMLHelperTools.getDocumentFromStream(xmlIn, schema, null, true);
    }

    // Traverse elements.
    Element elem = XMLHelperTools.getElement(doc.getDocumentElement());
    // The inner type has to be set before any entry is read, because unmarshalLocalisation chooses
    // how to parse each value from it. An unknown type name makes valueOf throw
    // IllegalArgumentException.
    this.innerType = AdeptDataType.valueOf(elem.getAttribute(TYPE));
    // Each child of this element is one entry holding a locale and its localisation.
    elem = XMLHelperTools.getElement(elem.getFirstChild());
    while (elem != null)
    {
      this.unmarshalLocalisation(elem);
      elem = XMLHelperTools.nextElement(elem);
    }

    // No transformed content.
    return null;
  }

  /**
   * Gets the localisation directly associated with a given {@link Locale}. The returned value depends on the
   * context of this instance of {@link LocalisationUdt}.
   *
   * @param locale the given {@link Locale}
   *
   * @return the localisation for the given locale or null for a locale without any associated localisation
   */
  public Serializable getLocalisationDirect(final Locale locale)
  {
    // Null is returned both when the locale has no entry and when it is mapped to null.
    return this.localisationMap.get(locale);
  }

  /**
   * Gets a localisation directly associated with the given {@link Locale}. If the given locale does not provide a
   * localisation all parts of the {@link Locale} will be stripped from right to left: defaults to no variant, defaults
   * to no country and defaults to no language. This order is important since a locale's variant is always related to
   * the country and the country is always related to the language. If the final "No Locale" fallback is reached
   * (without) even using the "" locale or for a locale without any associated string localisation, null will be
   * returned.
   *
   * @param locale the desired {@link Locale}
   *
   * @return the closest matching localisation
   */
  public Serializable getClosestLocalisation(final Locale locale)
  {
    // The locale must not be null, because its parts are read right after the lookup.
    Serializable ret = this.getLocalisationDirect(locale);
    String currPart = locale.getVariant();
    Locale replace;

    // The fallback removes the variant, then the country, then the language; a step runs only if
    // nothing has been found yet and the part it removes is non-empty. For example, de_DE_POSIX
    // tries de_DE_POSIX, then de_DE, then de, then the root locale "".
    if (ret == null && currPart != null && currPart.length() > 0)
    {
      // Locale with no variant.
      replace = new Locale(locale.getLanguage(), locale.getCountry());
      ret = this.getLocalisationDirect(replace);
    }

    currPart = locale.getCountry();
    if (ret == null && currPart != null && currPart.length() > 0)
    {
      // Locale with no country.
      replace = new Locale(locale.getLanguage());
      ret = this.getLocalisationDirect(replace);
    }

    currPart = locale.getLanguage();
    if (ret == null && currPart != null && currPart.length() > 0)
    {
      // Locale with no language.
      replace = new Locale("");
      ret = this.getLocalisationDirect(replace);
    }

    return ret;
  }

  /**
   * Places a localisation for a specific locale. This also replaces any older, existing localisations for this locale.
   *
   * @param locale the locale this should be associated with
   * @param localisation the serializable object to use as localisation for the given locale
   */
  public void setLocalisation(final Locale locale, final Serializable localisation)
  {
    this.localisationMap.put(locale, localisation);
  }

  @Override
  protected void marshal(final Element parent)
  {
    Document doc = parent.getOwnerDocument();
    // The type attribute is written so that loadFromStream can restore innerType; innerType must
    // be set at this point.
    parent.setAttributeNS(null, TYPE, this.innerType.name());

    Set<Entry<Locale, Serializable>> localisations = this.localisationMap.entrySet();
    Element child;
    for (Entry<Locale, Serializable> entry : localisations)
    {
      child = doc.createElementNS(this.getNamespace(), ENTRY);
      parent.appendChild(child);
      this.marshalLocalisation(entry.getKey(), entry.getValue(), child);
    }
  }

  /**
   * The method marshalls a localisation into the given parent element.
   *
   * @param locale the locale
   * @param localised the localised data
   * @param parent the parent
   */
  protected void marshalLocalisation(final Locale locale, final Serializable localised, final Element parent)
  {
    Document doc = parent.getOwnerDocument();
    Element child;

    // Embed the locale first.
    child = doc.createElementNS(this.getNamespace(), LOCALE_ELEMENT_LANGUAGE);
    // The language element is always written, even when empty, while country and variant are
    // written only when non-empty. The order lang, cntry, var, l10n must match what
    // unmarshalLocalisation expects.
    child.setTextContent(locale.getLanguage());
    parent.appendChild(child);

    String value = locale.getCountry();
    if (value != null && value.length() > 0)
    {
      child = doc.createElementNS(this.getNamespace(), LOCALE_ELEMENT_COUNTRY);
      child.setTextContent(value);
      parent.appendChild(child);
    }

    value = locale.getVariant();
    if (value != null && value.length() > 0)
    {
      child = doc.createElementNS(this.getNamespace(), LOCALE_ELEMENT_VARIANT);
      child.setTextContent(value);
      parent.appendChild(child);
    }

    // Insert localised data
    child = doc.createElementNS(this.getNamespace(), LOCALE_ELEMENT_LOCALISATION);
    parent.appendChild(child);
    // Each value must have the Java type that matches innerType: Long for INTEGER, Double for
    // FLOAT, String, Boolean, Date, URI, and byte[] for USERDEFINED. Any other value fails with a
    // ClassCastException.
    switch (this.innerType)
    {
      case INTEGER:
        this.marshalLong((Long) localised, child);
        break;
      case FLOAT:
        this.marshalDouble((Double) localised, child);
        break;
      case STRING:
        child.setTextContent((String) localised);
        break;
      case BOOLEAN:
        this.marshalBoolean((Boolean) localised, child);
        break;
      case DATE:
        this.marshalDate((Date) localised, child);
        break;
      case URI:
        this.marshalURI((URI) localised, child);
        break;
      case USERDEFINED:
        try
        {
          this.marshalByteContent(new ByteArrayInputStream((byte[]) localised), false, child);
        }
        catch (IOException ioe)
        {
          // marshal cannot throw checked exceptions, so the IOException is wrapped in an unchecked
          // one that names the locale.
          String msg = "Could not marshal the byte content set for the Locale '%1$s' in LocalisationUdt.";
          msg = String.format(msg, locale);
          throw new UncheckedIOException(msg, ioe);
        }
        break;
      default:
        // Only the types handled above can be marshalled; any other inner type fails here.
        throw new AssertionError("unhandled data type: " + this.innerType);
    }
  }

  /**
   * The method unmarshalls a localisation element.
   *
   * @param locElem the localisation xml element
   */
  protected void unmarshalLocalisation(final Node locElem) throws IOException
  {
    // Load locale first.
    Element child = XMLHelperTools.getElement(locElem.getFirstChild());
    // A missing country or variant stays "", which matches how marshalLocalisation leaves them
    // out.
    String language = child.getTextContent();
    String country = "";
    String variant = "";
    child = XMLHelperTools.nextElement(child);
    // Country and variant are optional, so their tag is checked before they are consumed. After
    // both checks, child is the l10n element.
    if (XMLHelperTools.hasTagName(child, LOCALE_ELEMENT_COUNTRY))
    {
      country = child.getTextContent();
      child = XMLHelperTools.nextElement(child);
    }
    if (XMLHelperTools.hasTagName(child, LOCALE_ELEMENT_VARIANT))
    {
      variant = child.getTextContent();
      child = XMLHelperTools.nextElement(child);
    }

    // Retrieve localised data.
    Serializable value;
    switch (this.innerType)
    {
      case INTEGER:
        value = this.unmarshalLong(child);
        break;
      case FLOAT:
        value = this.unmarshalDouble(child);
        break;
      case STRING:
        value = child.getTextContent();
        break;
      case BOOLEAN:
        value = this.unmarshalBoolean(child);
        break;
      case DATE:
        value = this.unmarshalDate(child);
        break;
      case URI:
        value = this.unmarshalURI(child);
        break;
      case USERDEFINED:
        // The byte content is fully copied into a byte array so the value is Serializable and
        // matches what marshalLocalisation expects for USERDEFINED.
        value = StreamTools.copyStreamToByteArray(this.unmarshalByteContent(child));
        break;
      default:
        value = null;
        break;
    }

    // Put localisation in map
    this.localisationMap.put(new Locale(language, country, variant), value);
  }

  /**
   * Use this method to get the raw string text which is stored in this {@link LocalisationUdt}.
   *
   * @param udtValue the given {@link UDTValue}.
   *
   * @return the xml string or null if udtValue is null.
   *
   * @deprecated use {@link #getContentString(UDTValue)} instead
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public static String rawTextFromUDTValue (UDTValue udtValue)
  {
    if (udtValue == null)
    {
      return null;
    }

    // Only values of the LocalisationData type are accepted. Read failures are rethrown unchecked
    // here, while getContentString passes them on as IOException.
    if (!UDT_NAME.equals(udtValue.getUserDefinedType()))
    {
      throw new IllegalArgumentException("User defined type doesn't match: " + udtValue.getUserDefinedType());
    }

    try
    {
      return udtValue.getContentString();
    }
    catch (IOException ioe)
    {
      throw new UncheckedIOException("Exception while trying to read the raw LocalisationUdt value.", ioe);
    }
  }

  /**
   * Use this method to get the raw string text which is stored in this {@link LocalisationUdt}.
   *
   * @param udtValue the given {@link UDTValue}.
   *
   * @return the xml string or null if udtValue is null.
   */
  public static String getContentString (final UDTValue udtValue) throws IOException
  {
      // A null value gives null, and a value of another user-defined type is rejected with
      // IllegalArgumentException.
      if (udtValue == null)
      {
          return null;
      }
      if (!UDT_NAME.equals(udtValue.getUserDefinedType()))
      {
          throw new IllegalArgumentException("User defined type does not match: " + udtValue.getUserDefinedType());
      }
      return udtValue.getContentString();
  }

  /**
   * Return a wrapped UDT value of a XML-String which represents a {@link LocalisationUdt}.
   *
   * @param localisationText the given XML-String,
   *
   * @return the wrapped {@link UDTValue}.
   *
   * @deprecated use {@link #udtValueFromContentString(String)} instead
   */
  @Deprecated(since = "15.0.0", forRemoval = true)
  public static UDTValue udtValueFromRawText(String localisationText)
  {
    // The text is encoded as UTF-8, and a null string fails with a NullPointerException.
    return new ADEPT2UDTValue(UDT_NAME, localisationText.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Return a wrapped UDT value of an XML-String which represents a {@link LocalisationUdt}.
   *
   * @param contentString the given XML-String
   *
   * @return the wrapped {@link UDTValue}.
   */
  public static UDTValue udtValueFromContentString (final String contentString) throws IOException
  {
      // The text is encoded as UTF-8, so the content must be read back with the same charset; a
      // null string fails with a NullPointerException.
      return new ADEPT2UDTValue(contentString.getBytes(StandardCharsets.UTF_8), UDT_NAME);
  }
}
