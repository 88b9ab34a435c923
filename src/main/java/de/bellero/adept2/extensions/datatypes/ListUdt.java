/*
 * A user-defined list type whose elements are either of one simple data type or payloads of a
 * user-defined type, stored as a "List" XML document with an innerType attribute, an optional
 * innerTypeUdtName attribute and one "entry" child per element. Constructors either take the inner
 * type and an optional initial collection, or read the content from a UDT value or a stream
 * through loadFromStream; all of them share one lazily loaded class-wide schema. marshal writes
 * each element according to the inner type, and user-defined entries get a serMode attribute plus
 * gzipped Base64 content that loadFromStream uses to rebuild the element as a deserialised object,
 * a UDT value or a byte array. Each instance registers a Cleanup that, when coupling is on, closes
 * the list's elements on close(); the static createListUdt methods build an uncoupled temporary
 * list, save it and close it.
 */
package de.bellero.adept2.extensions.datatypes;

import static de.bellero.adept2.model.globals.SystemDataConstants.getUdtNameListUdtOfSimpleType;
import static de.bellero.adept2.model.globals.SystemDataConstants.getUdtNameListUdtOfUdt;
import static de.bellero.adept2.util.ArgChecks.notBlank;
import static de.bellero.adept2.util.ArgChecks.notNull;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.Cleanup.CollectionCloseTask;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.CloseablePair;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * User-defined type (UDT) that represents a list of simple data elements or other UDTs. The list is persisted as an XML document
 * that is based on an XML Schema (XSD). If the list elements are UDTs themselves, they are encoded as binary large objects (with
 * {@link StreamTools#fromInputStream(java.io.InputStream)}).
 * <p>
 * This type of list can be set to contain either simple types (see {@link AdeptDataType}) or user-defined types (UDTs), where
 * the name of the UDT needs to be provided.
 * <p>
 * This is especially relevant for {@link #saveToUdtValue()}, which will de/serialise each entry of the list, if it is a
 * user-defined type. If the type is not user-defined, the entry needs to match the simple type of the list.
 */
public class ListUdt extends AbstractXmlBasedUdt implements Closeable {
	
	/** Common namespace for XML representations. */
	protected static final String XML_NAMESPACE = "http://bellero.de/adept2/extensions/datatype";

	/** Name of the XML-Schema file of this UDT. */
	protected static final String XSD_FILE_NAME = "list.xsd";

	/**
	 * Inner UDT type name for a generic element type, basically declaring that everything goes in there.
	 * <p>
	 * {@value}
	 */
	protected static final String GENERIC_INNER_UDT_NAME = "java.io.Serializable";

	/**
	 * Inner UDT type name for arrays of bytes, used for wrapping byte array elements if the inner UDT type is unset in
	 * {@link #getListWrapped()}.
	 * <p>
	 * {@value}
	 */
	protected static final String BYTE_ARRAY_INNER_UDT_NAME = "byte[]";


	/** XML element for the list type. */
	protected static final String TYPE = "innerType";

	/** XML element for the user-defined list type. */
	protected static final String UDT_TYPE = "innerTypeUdtName";

	/** XML element for the list entries. */
	protected static final String ENTRY = "entry";
	
	/** XML element for the serialisation mode of a particular entry. */
	protected static final String SER_MODE = "serMode";

	/**
	 * Serialisation modi for entries if their inner type is user-defined. Used to keep the original content of the value.
	 */
	protected enum SerialisationMode {
		/**
		 * PLAIN marks a raw byte array, UNWRAPPED a UDT value whose type equals innerUdtType and
		 * is stored via its own stream, and SERIALISED any other object stored through Java
		 * serialisation.
		 */
		PLAIN,
		UNWRAPPED,
		SERIALISED
	}


	/** Local cache of the XML Schema (XSD) for marshalling and un-marshalling of this UDT. */
	private static Schema schema;
	
	/** Contains the elements of this list. */
	protected final ArrayList<Serializable> list;
	
	/** The type of the list. */
	protected AdeptDataType innerType;
	
	/**
	 * Contains a valid UDT name, if the {@link #innerType} is {@link AdeptDataType#USERDEFINED USERDEFINED}.
	 */
	protected String innerUdtType;
	
	/** Cleanup for this UDT. */
	protected final Cleanup<IOException> cleanup;
	

	/**
	 * Constructor for a list UDT that is meant to contain elements of a simple type which is provided. It is up to the caller to
	 * fill the list with content that matches the provided simple type.
	 * 
	 * @param innerType the list type, must not be {@code null}
	 */
	public ListUdt(AdeptDataType innerType) {
		// Creates an empty simple-type list whose close also closes the elements added later.
		this(null, innerType, null, true);
	}

	/**
	 * Constructor for a list UDT that is meant to contain elements of a user-defined type which is provided. It is up to the
	 * caller to fill the list with content that matches the provided user-defined type.
	 * 
	 * @param innerUdtType the inner UDT type, must not be blank
	 */
	public ListUdt(String innerUdtType) {
		// The name is checked with notBlank before delegating, so a blank name fails before any
		// other work.
		this(null, AdeptDataType.USERDEFINED, notBlank(innerUdtType, "innerUdtType"), true);
	}

	/**
	 * Constructor for a list UDT that is meant to contain elements of a simple type which is provided.
	 * 
	 * @param list the initial content, may be {@code null}
	 * @param innerType the list type, must not be {@code null}
	 */
	public ListUdt(Collection<? extends Serializable> list, AdeptDataType innerType) {
		// The given collection is copied, and closing this list closes those shared elements too.
		this(list, innerType, null, true);
	}

	/**
	 * Constructor for a list UDT that is meant to contain elements of a user-defined type which is provided.
	 * 
	 * @param list the initial content, may be {@code null}
	 * @param innerUdtType the inner UDT type, must not be blank
	 */
	public ListUdt(Collection<? extends Serializable> list, String innerUdtType) {
		this(list, AdeptDataType.USERDEFINED, notBlank(innerUdtType, "innerUdtType"), true);
	}

	/**
	 * Constructor for a list UDT that is meant to contain elements of a user-defined type which is provided.
	 * 
	 * @param list the initial content, may be {@code null}
	 * @param innerType the list type, must not be {@code null}
	 * @param innerUdtType the inner UDT type, must not be {@code null}, if {@code innerType} is
	 *            {@link AdeptDataType#USERDEFINED USERDEFINED}; otherwise, must be {@code null}
	 */
	protected ListUdt(Collection<? extends Serializable> list, AdeptDataType innerType, String innerUdtType) {
		// Unlike the public constructors, this form turns coupling off, so closing the list leaves
		// its elements open.
		this(list, innerType, innerUdtType, false);
	}

	/**
	 * Master constructor for a list UDT of particular type which is provided. Whether it is user-defined or not, and the initial
	 * collection content are optional.
	 * 
	 * @param list the initial content
	 * @param innerType the list type, must not be {@code null}
	 * @param innerUdtType the inner UDT type, if {@code innerType} is {@link AdeptDataType#USERDEFINED USERDEFINED}; otherwise,
	 *            must be {@code null}
	 * @param coupleClose whether to couple the closing of this UDT with that of its content
	 */
	protected ListUdt(Collection<? extends Serializable> list, AdeptDataType innerType, String innerUdtType, boolean coupleClose) {
		// A null innerUdtType selects the simple-type UDT name and a non-null one the user-defined
		// variant; the root element is always "List".
		super((innerUdtType == null) ? getUdtNameListUdtOfSimpleType(innerType) : getUdtNameListUdtOfUdt(innerUdtType),
				XML_NAMESPACE, "List");
		notNull(innerType, "innerType");

		if (list != null) {
			// The ArrayList copy constructor makes later changes to the caller's collection
			// invisible here, but the elements themselves are shared.
			this.list = new ArrayList<>(list);
		} else {
			this.list = new ArrayList<>();
		}
		this.innerType = innerType;
		this.innerUdtType = innerUdtType;

		// Locking on the class makes the lazy load happen in one thread at a time; if loading
		// returned null, later constructors try again because the field is still null.
		synchronized (ListUdt.class) {
			if (schema == null) {
				schema = loadXmlSchema();
			}
		}

		// Registered after the fields are set, so the close task added next refers to the fully
		// built list.
		cleanup = Cleanup.register(this, IOException.class);
		if (coupleClose) {
			// With coupling on, close() runs this task over the elements held in the list.
			cleanup.addTask(new CollectionCloseTask("ListUdtElementsClosing", logger, this.list));
		}
	}
	
	/**
	 * Constructor. This constructor loads its content from the given user-defined data value of this list type.
	 * 
	 * @param value the user-defined value
	 * @throws IOException on I/O error
	 * @throws XMLFormatException on errors during XML marshalling/unmarshalling
	 */
	public ListUdt(UDTValue value) throws IOException, XMLFormatException {
		// The UDT name is taken from the value itself, so the prefix check in loadFromUdtValue
		// compares the name with itself and passes.
		super(value.getUserDefinedType(), XML_NAMESPACE, "List");
		notNull(value, "value");
		
		// The list must exist before loading, because loadFromStream clears and then fills it.
		list = new ArrayList<>();

		synchronized (ListUdt.class) {
			if (schema == null) {
				schema = loadXmlSchema();
			}
		}

		// Sets innerType and innerUdtType from the stored document; for a generic "List" name the
		// base class adopts the specific name that loadFromStream returns.
		loadFromUdtValue(value);

		// Lists loaded from a value always close their elements when closed.
		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CollectionCloseTask("ListUdtElementsClosing", logger, list));
	}
	
	/**
	 * Constructor. This constructor loads its content from the given input stream.
	 * 
	 * @param stream the input stream
	 * @throws IOException on I/O error
	 * @throws XMLFormatException on errors during XML marshalling/unmarshalling
	 */
	public ListUdt(InputStream stream) throws IOException, XMLFormatException {
		// Starts with the generic name "List"; the name returned by loadFromStream below is not
		// used here, so getUdtName() stays "List".
		super("List", XML_NAMESPACE);
		notNull(stream, "stream");

		list = new ArrayList<>();

		synchronized (ListUdt.class) {
			if (schema == null) {
				schema = loadXmlSchema();
			}
		}

		loadFromStream(stream);

		cleanup = Cleanup.register(this, IOException.class);
		cleanup.addTask(new CollectionCloseTask("ListUdtElementsClosing", logger, list));
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getXsdFileName() {
		return XSD_FILE_NAME;
	}
	
	/**
	 * Returns the type of the list.
	 * 
	 * @return a pair for {@link AdeptDataType} and user-defined type, where the latter is present if
	 *         {@link AdeptDataType#USERDEFINED} is its first value
	 */
	public Pair<AdeptDataType, String> getInnerType() {
		return new Pair<>(innerType, innerUdtType);
	}
	
	/** {@inheritDoc} */
	@Override
	public String loadFromStream(InputStream in) throws IOException, XMLFormatException {
		// Calling it again replaces all entries, because the list is cleared before any reading
		// starts.
		notNull(in, "in");

		// discard any previous entries
		list.clear();

		// Closing the caller's stream on exit fulfils the base class contract that loadFromStream
		// closes its argument.
		try (InputStream xmlIn = in) {
			// The shared schema may be null when the XSD could not be loaded; it is passed on
			// unchanged.
			Document doc = XMLHelperTools.getDocumentFromStream(xmlIn, schema, null, true);

			Element elem = XMLHelperTools.getElement(doc.getDocumentElement());
			// Enum valueOf throws IllegalArgumentException for an unknown name; marshal writes
			// innerType.name(), so saved documents read back.
			innerType = AdeptDataType.valueOf(elem.getAttribute(TYPE));

			// hasAttribute is needed because getAttribute alone cannot tell a missing attribute
			// apart from a present one; without the attribute the list is of a simple type.
			if (elem.hasAttribute(UDT_TYPE)) {
				innerUdtType = elem.getAttribute(UDT_TYPE);
			} else {
				innerUdtType = null;
			}

			// Walks the child elements in document order, so each entry keeps its position in the
			// list.
			for (elem = XMLHelperTools.getElement(elem.getFirstChild()); elem != null; elem = XMLHelperTools.nextElement(elem)) {
				Serializable value = null;

				// An entry without text becomes null, matching marshal, which writes an empty
				// entry for a null element.
				if (StringTools.hasValue(elem.getTextContent())) {
					switch (innerType) {
						case INTEGER:
							value = unmarshalLong(elem);
							break;
	
						case FLOAT:
							value = unmarshalDouble(elem);
							break;
	
						case STRING:
							value = elem.getTextContent();
							break;
	
						case BOOLEAN:
							value = unmarshalBoolean(elem);
							break;
	
						case DATE:
							value = unmarshalDate(elem);
							break;
	
						case URI:
							value = unmarshalURI(elem);
							break;
	
						case USERDEFINED:
							// A missing serMode attribute leaves the mode null, which the branch
							// below treats like SERIALISED.
							String serModeString = elem.getAttribute(SER_MODE);
							SerialisationMode serMode = null;
							if (StringTools.hasValue(serModeString)) {
								serMode = SerialisationMode.valueOf(serModeString);
							}
	
							// The decoded content stream is closed as soon as the element has been
							// rebuilt from it.
							try (InputStream is = unmarshalByteContent(elem)) {
								if (serMode == null || SerialisationMode.SERIALISED == serMode) {
									try {
										value = StreamTools.fromInputStream(is);
									} catch (ClassNotFoundException cnfe) {
										// Wrapping in IOException keeps the method's declared
										// exceptions; an entry whose class is unavailable aborts
										// the whole load.
										throw new IOException(cnfe);
									}
								} else if (SerialisationMode.UNWRAPPED == serMode) {
									// Uses innerUdtType as read from this same document, so the
									// rebuilt value carries the list's inner type name.
									value = new ADEPT2UDTValue(is, innerUdtType);
								} else {
									// PLAIN entries come back as the raw byte array that marshal
									// stored.
									value = StreamTools.copyStreamToByteArray(is);
								}
							}
							break;
	
						// Unlike marshal, which throws an AssertionError, reading an unsupported
						// type leaves the entry null.
						default:
							// unsupported data type, the entry stays null
					}
				}

				// Null entries are still added, so list indices match the entry positions in the
				// document.
				list.add(value);
			}
			
			String ret = null;
			// Only the generic "List" name is replaced: a loaded INTEGER list without
			// innerTypeUdtName returns getUdtNameListUdtOfSimpleType(INTEGER), while a list that
			// already has a specific name returns null.
			if ("List".equals(getUdtName())) {
				// determine variant of the generic list UDT from the loaded type
				ret = (innerUdtType != null) ? SystemDataConstants.getUdtNameListUdtOfUdt(innerUdtType)
						: SystemDataConstants.getUdtNameListUdtOfSimpleType(innerType);
			}
			return ret;
		}
	}
	
	/**
	 * Returns a copy of the list where user-defined elements are wrapped.
	 * <p>
	 * If the inner type is user-defined, contained {@link UDTValue}s are cloned and all other elements are wrapped into
	 * {@link ADEPT2UDTValue}s of the inner UDT type (or {@value #BYTE_ARRAY_INNER_UDT_NAME} respectively
	 * {@value #GENERIC_INNER_UDT_NAME}, if the inner UDT type is unset). Simple type elements are left as-is.
	 * <p>
	 * Callers of this method need to ensure that the close of the elements is coupled to this very object!
	 * 
	 * @return the copy of the list with content as of {@link #loadFromStream(InputStream)}
	 * @throws IOException on I/O error
	 */
	public List<Serializable> getListWrapped() throws IOException {
		// Wrapping mode: every user-defined element comes back as a UDT value.
		return getListClone(true);
	}
	
	/**
	 * Returns a plain copy of the list.
	 * <p>
	 * The result is the same as for {@linkplain #getListWrapped()}, except that user-defined elements which are not
	 * {@link UDTValue}s are deep-copied instead of being wrapped. Simple type elements are left as-is.
	 * <p>
	 * Callers of this method need to ensure that the close of the elements is coupled to this very object!
	 * 
	 * @return the plain copy of the list with content as of {@link #loadFromStream(InputStream)}
	 * @throws IOException on I/O error
	 */
	public List<Serializable> getListPlain() throws IOException {
		// Plain mode: user-defined elements that are not UDT values come back as deep copies.
		return getListClone(false);
	}
	
	/**
	 * Returns a copy of the list using the content as of {@link #loadFromStream(InputStream)} possibly replaced with liberal
	 * clones.
	 * <p>
	 * Callers of this method need to ensure that the close of the elements is coupled to this very object!
	 * 
	 * @param liberal whether to make liberal copies
	 * @return the copy of the list with content as of {@link #loadFromStream(InputStream)}
	 * @throws IOException on I/O error
	 */
	protected List<Serializable> getListClone(boolean liberal) throws IOException {
		// copy UDT list with modified elements
		List<Serializable> ret = (List<Serializable>) list.clone();
		// Simple-type lists return the shallow copy directly, so their elements are shared with
		// this list.
		if (AdeptDataType.USERDEFINED == innerType) {
			ListIterator<Serializable> it = ret.listIterator();
			while (it.hasNext()) {
				Serializable curr = it.next();
				Serializable value;
				if (curr instanceof UDTValue) {
					// Elements that are already UDT values are cloned in both modes.
					value = ADEPT2UDTValue.clone((UDTValue) curr, true);

				} else {
					if (liberal) {
						InputStream content;
						String replInnerType;
						
						// A byte array is wrapped directly under the "byte[]" name; any other
						// object is serialised and named "java.io.Serializable".
						if (curr instanceof byte[]) {
							content = new ByteArrayInputStream((byte[]) curr);
							replInnerType = BYTE_ARRAY_INNER_UDT_NAME;

						} else {
							content = StreamTools.toInputStream(curr, false);
							replInnerType = GENERIC_INNER_UDT_NAME;
						}

						// innerUdtType wins when set; e.g. a byte[] element in a list whose
						// innerUdtType is null gets the type "byte[]".
						value = new ADEPT2UDTValue(content, (innerUdtType != null) ? innerUdtType : replInnerType);

					} else {
						// Plain mode deep-copies the element through StreamTools.clone instead of
						// wrapping it.
						value = StreamTools.clone(curr, Serializable.class);
					}
				}

				// Replaces the element only in the copy; this object's list keeps the original
				// elements.
				it.set(value);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the actual list, which MUST NOT be modified!
	 * 
	 * @return the actual list
	 */
	public List<Serializable> getList() {
		// The internal list itself, not a copy, so any change made by a caller also changes what
		// marshal writes.
		return list;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void marshal(Element parent) throws IOException {
		// Entries must be created by the document that owns the root element before they can be
		// appended to it.
		Document doc = parent.getOwnerDocument();

		// The attributes carry no namespace, matching the plain getAttribute and hasAttribute
		// calls in loadFromStream.
		parent.setAttributeNS(null, TYPE, innerType.name());
		if (innerUdtType != null) {
			parent.setAttributeNS(null, UDT_TYPE, innerUdtType);
		}

		for (Serializable value : list) {
			// Every element gets an entry, even a null one, so positions survive a save and load.
			Element child = doc.createElementNS(getNamespace(), ENTRY);
			parent.appendChild(child);

			// A null element leaves its entry empty, which loadFromStream reads back as null.
			if (value != null) {
				switch (innerType) {
					case INTEGER:
						// The casts require the exact wrapper class; an Integer in an INTEGER list
						// throws ClassCastException because a Long is expected.
						marshalLong((Long) value, child);
						break;
	
					case FLOAT:
						marshalDouble((Double) value, child);
						break;
	
					case STRING:
						child.setTextContent((String) value);
						break;
	
					case BOOLEAN:
						marshalBoolean((Boolean) value, child);
						break;
	
					case DATE:
						marshalDate((Date) value, child);
						break;
	
					case URI:
						marshalURI((URI) value, child);
						break;
	
					case USERDEFINED:
						// if necessary, serialise and wrap UDTs
						try (CloseablePair<SerialisationMode, InputStream> pair = getAsIs(value)) {
							// The mode is stored per entry, so one list can mix byte arrays,
							// matching UDT values and serialised objects.
							child.setAttributeNS(null, SER_MODE, pair.getFirst().name());
							// User-defined content is always gzipped before Base64 encoding.
							marshalByteContent(pair.getSecond(), true, child);
						}
						break;
	
					default:
						// Any inner type not listed above stops marshalling with an
						// AssertionError.
						throw new AssertionError("unhandled data type: " + innerType);
				}
			}
		}
	}
	
	/**
	 * Returns a pair of a serialisation mode and a stream with the content of the given object, which in all cases but
	 * {@link SerialisationMode#SERIALISED} represents the original content of the object.
	 * <p>
	 * NOTE: The caller must close the stream contained in the returned pair!
	 * <p>
	 * In detail:
	 * <ul>
	 * <li>A {@code byte[]} is wrapped as-is.
	 * <li>A {@link UDTValue} of {@linkplain #innerUdtType} is wrapped as-is.
	 * <li>In any other case, the value is serialised.
	 * </ul>
	 * 
	 * @param value the value to wrap
	 * @return the wrapped content and how it was encoded
	 * @throws IOException on I/O error
	 */
	private CloseablePair<SerialisationMode, InputStream> getAsIs(Serializable value) throws IOException {
		CloseablePair<SerialisationMode, InputStream> ret;
		// The checks run in order: byte arrays first, then UDT values of exactly the inner UDT
		// type, and everything else is serialised.
		if (value instanceof byte[]) {
			ret = new CloseablePair<>(SerialisationMode.PLAIN, new ByteArrayInputStream((byte[]) value));
		} else if (value instanceof UDTValue
				&& (innerUdtType != null && innerUdtType.equals(((UDTValue) value).getUserDefinedType()))) {
			// Only a UDT value whose type equals innerUdtType keeps its own content; a UDT value
			// of another type, or any UDT value when innerUdtType is null, is serialised instead.
			ret = new CloseablePair<>(SerialisationMode.UNWRAPPED, ((UDTValue) value).getInputStream());
		} else {
			ret = new CloseablePair<>(SerialisationMode.SERIALISED, StreamTools.toInputStream(value, false));
		}
		return ret;
	}
	
	/**
	 * Closes the content of this list.
	 */
	@Override
	public void close() throws IOException {
		// Runs the registered cleanup tasks, which close the elements only when coupling was on at
		// construction.
		cleanup.clean();
	}
	
	/**
	 * Creates a temporary list UDT with the content of the given collection and closes it after extracting the UDT value.
	 * <p>
	 * The elements of the given collection are <strong>NOT</strong> closed, this is up to the caller!
	 * 
	 * @see #getListWrapped()
	 * @see #getListPlain()
	 * @see #saveToUdtValue()
	 * @param coll the initial content
	 * @param innerAdt the inner type of the list or {@link AdeptDataType#USERDEFINED}, if a UDT
	 * @param innerUdtType the inner type of the list, if it is a UDT
	 * @return the saved UDT representing the given collection
	 * @throws IOException on I/O error
	 */
	public static UDTValue createListUdt(Collection<? extends Serializable> coll, AdeptDataType innerAdt, String innerUdtType)
			throws IOException {
		// Declared outside the try block so the finally block can reach it.
		ListUdt listUdt = null;
		try {
			// A null inner type falls into the user-defined branch and is paired with the given
			// innerUdtType.
			if (AdeptDataType.USERDEFINED != innerAdt && innerAdt != null) {
				// Coupling is off, so the close in the finally block leaves the caller's elements
				// open.
				listUdt = new ListUdt(coll, innerAdt, null, false);
			} else {
				listUdt = new ListUdt(coll, AdeptDataType.USERDEFINED, innerUdtType, false);
			}
			// The value is saved before the finally block closes the temporary list.
			return listUdt.saveToUdtValue();

		} finally {
			IoTools.close(listUdt);
		}
	}
	
	/**
	 * Creates a temporary list UDT with the content of the given collection and closes it after extracting the UDT value. The
	 * inner type of the list is determined from the given UDT name.
	 * <p>
	 * The elements of the given collection are <strong>NOT</strong> closed, this is up to the caller!
	 * 
	 * @see #getListWrapped()
	 * @see #getListPlain()
	 * @see #saveToUdtValue()
	 * @param udtName the expected UDT name of the returned {@link UDTValue}
	 * @param coll the collection to fill the list with
	 * @return the saved UDT representing the given collection
	 * @throws IOException on I/O error
	 */
	public static UDTValue createListUdt(String udtName, Collection<? extends Serializable> coll) throws IOException {
		// The inner data type and the inner UDT name are both derived from the given list UDT name
		// before delegating.
		Pair<AdeptDataType, String> pair = SystemDataConstants.getInnerType(udtName);
		return createListUdt(coll, pair.getFirst(), pair.getSecond());
	}
}
