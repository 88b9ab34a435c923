/*
 * Deduces which subtype of a polymorphic base type a JSON object should become from the field
 * names it contains, without any type-id property. At construction each subtype's introspected
 * properties become two bit sets over a shared name-to-bit index: one of its required properties
 * and one of all its properties. At read time the object's fields are buffered while their bits
 * are collected. A subtype is a candidate when all its required bits are present and every present
 * known bit is among its properties. A single candidate is deserialised from the buffer, several
 * are narrowed by chooseFavourite, and any other outcome goes to the default implementation.
 */
package de.bellero.ilm.util.jackson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.AsPropertyTypeDeserializer;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.ClassUtil;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import de.bellero.adept2.util.reflection.ReflectionTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiCandidateDeducingTypeDeserialiser<D extends MultiCandidateDeducingTypeDeserialiser<D>>
	extends AsPropertyTypeDeserializer {

    private static final long serialVersionUID = 1L;

    /**
     * BitSet equality compares only set bits, so this equals the required fingerprint of every
     * subtype without required properties.
     */
    protected static final BitSet EMPTY_CLASS_FINGERPRINT = new BitSet(0);

    /**
     * Name-to-bit index shared by all subtypes: a property name that appears in several subtypes
     * gets one bit, so fingerprints of different subtypes can be compared.
     */
    protected Map<String, Integer> fieldBitIndex;

    /**
     * Required-property fingerprint, then all-property fingerprint (null when unknown fields are
     * ignored), then the names of the subtypes sharing both.
     */
    protected final Map<BitSet, Map<BitSet, Collection<String>>> subtypeFingerprints;

    /**
     * Maps class names back to classes when candidates are collected.
     */
    protected final Map<String, Class<?>> allTypes;

    /**
     * When true the most general candidate is favoured, otherwise the most specific one; see
     * chooseFavourite.
     */
    protected final boolean mostCommon;

    public MultiCandidateDeducingTypeDeserialiser(JavaType bt, TypeIdResolver idRes,
	    JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes,
	    boolean mostCommon) {
	// No type-property name is passed, because the subtype is deduced from field names rather than
	// read from one.
	super(bt, idRes, null, false, defaultImpl, null, true);

	fieldBitIndex = new HashMap<>();
	subtypeFingerprints = new HashMap<>();
	allTypes = new HashMap<>();
	this.mostCommon = mostCommon;

	buildFingerprints(config, subtypes, fieldBitIndex, subtypeFingerprints, allTypes);
    }

    /**
     * Shares the fingerprint maps with src by reference, so they are built once and only the bound
     * property differs between copies.
     */
    public MultiCandidateDeducingTypeDeserialiser(MultiCandidateDeducingTypeDeserialiser<D> src,
	    BeanProperty property) {
	super(src, property);
	fieldBitIndex = src.fieldBitIndex;
	subtypeFingerprints = src.subtypeFingerprints;
	allTypes = src.allTypes;
	mostCommon = src.mostCommon;
    }

    protected void buildFingerprints(DeserializationConfig config,
	    Collection<NamedType> subtypes, Map<String, Integer> fieldBitIndex,
	    Map<BitSet, Map<BitSet, Collection<String>>> subtypeFingerprints,
	    Map<String, Class<?>> allTypes) {
	boolean ignoreCase = config.isEnabled(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES);

	int nextField = 0;

	TypeFactory tf = config.getTypeFactory();

	for (NamedType subtype: subtypes) {
	    Class<?> subtypeClass = subtype.getType();
	    String subtypeName = subtypeClass.getName();
	    allTypes.put(subtypeName, subtypeClass);

	    List<BeanPropertyDefinition> properties = config.introspect(tf.constructType(
		    subtypeClass)).findProperties();
	    // The size is only a capacity hint; the BitSet grows as bits are set.
	    BitSet reqFingerprint = new BitSet(nextField + properties.size());
	    BitSet optFingerprint = new BitSet(nextField + properties.size());

	    for (BeanPropertyDefinition property: properties) {
		String name = property.getName();
		// This lower-casing must match the lower-casing of incoming field names in
		// deserializeTypedFromObject, or the bits would not line up.
		if (ignoreCase) name = name.toLowerCase(Locale.ENGLISH);

		Integer bitIndex = fieldBitIndex.get(name);
		// A name seen for the first time takes the next free bit; with subtypes A{x,y} then
		// B{x,z}, x gets 0, y gets 1 and z gets 2.
		if (null == bitIndex) {
		    bitIndex = nextField;
		    fieldBitIndex.put(name, nextField++);
		}
		// Only required properties restrict which objects match; every property, required or not,
		// may appear.
		if (property.isRequired()) {
		    reqFingerprint.set(bitIndex);
		}
		optFingerprint.set(bitIndex);
	    }

	    Map<BitSet, Collection<String>> inner = subtypeFingerprints.computeIfAbsent(
		    reqFingerprint, k -> new HashMap<>());
	    JsonIgnoreProperties jip = subtypeClass.getAnnotation(JsonIgnoreProperties.class);
	    if (null != jip && jip.ignoreUnknown()) {
		// a null fingerprint accepts any additional fields
		optFingerprint = null;
	    }
	    // Subtypes with equal fingerprints share one name set and are later narrowed by
	    // chooseFavourite.
	    inner.computeIfAbsent(optFingerprint, k -> new HashSet<>()).add(subtypeName);
	}
    }

    @Override
    public TypeDeserializer forProperty(BeanProperty prop) {
	// The same instance serves its own property and any property whose type, or container content
	// type, is the base type; other properties get a copy bound to them.
	boolean useThis = (prop == _property);
	if (!useThis) {
	    JavaType propType = prop.getType();
	    useThis = baseType().equals(prop.getType()) || (propType.isContainerType()
		    && baseType().equals(propType.getContentType()));
	}
	return useThis ? this : createCopy(prop);
    }

    protected MultiCandidateDeducingTypeDeserialiser<D> createCopy(BeanProperty prop) {
	return new MultiCandidateDeducingTypeDeserialiser<>(this, prop);
    }

    @Override
    public Object deserializeTypedFromObject(JsonParser p, DeserializationContext ctxt)
	    throws IOException {
	JsonToken t = p.currentToken();
	if (t == JsonToken.START_OBJECT) {
	    // Parsing may start at START_OBJECT or, when a caller already consumed it, at the first
	    // FIELD_NAME; any other token is not an object.
	    t = p.nextToken();
	} else if (t != JsonToken.FIELD_NAME) {
	    return handleNonFieldToken(t, p, ctxt);
	}

	if (t == JsonToken.END_OBJECT) {
	    Map<BitSet, Collection<String>> emptySubtype = subtypeFingerprints.get(
		    EMPTY_CLASS_FINGERPRINT);
	    if (null != emptySubtype) {
		// An empty object takes a subtype without required properties. If several exist, the
		// favourite among them is chosen.
		return deserialiseWithFields(new BitSet(), p, ctxt, ctxt.bufferForInputBuffering(p));
	    }
	}

	TokenBuffer tb = ctxt.bufferForInputBuffering(p);

	boolean ignoreCase = ctxt.isEnabled(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES);

	BitSet fieldBits = new BitSet();

	while (t == JsonToken.FIELD_NAME) {
	    String name = p.currentName();
	    if (ignoreCase) {
		name = name.toLowerCase(Locale.ENGLISH);
	    }
	    // copyCurrentStructure buffers the field name with its whole value and leaves the parser
	    // on the value's last token, so nextToken reaches the next name or END_OBJECT. Unknown
	    // names are buffered too but set no bit.
	    tb.copyCurrentStructure(p);
	    Integer bit = fieldBitIndex.get(name);
	    if (null != bit) {
		fieldBits.set(bit);
	    }
	    t = p.nextToken();
	}

	return deserialiseWithFields(fieldBits, p, ctxt, tb);
    }

    protected Object handleNonFieldToken(JsonToken t, JsonParser p, DeserializationContext ctxt) throws IOException {
	return _deserializeTypedUsingDefaultImpl(p, ctxt, null, "Unexpected input");
    }

    /**
     * Picks one subtype for the collected field bits and deserialises the buffered tokens as that
     * type.
     */
    protected Object deserialiseWithFields(BitSet fieldBits, JsonParser p, DeserializationContext ctxt, TokenBuffer tb) throws IOException {
	Map<Class<?>, String> candidates = determineCands(fieldBits);

	String msg = " after determining candidates for found fields";
	int candAmount = null != candidates ? candidates.size() : 0;

	if (1 < candAmount) {
	    Class<?> favourite = chooseFavourite(new ArrayList<>(candidates.keySet()), p, ctxt, tb);
	    if (null == favourite) {
		msg = String.format(" after choosing the favourite from %d candidates", candAmount);
		candAmount = 0;
	    } else if (!candidates.containsKey(favourite)) {
		msg = String.format(" after choosing the favourite %s which is not one ot the %d candidates",
			favourite.getName(), candAmount);
	    } else {
		candidates = Map.of(favourite, candidates.get(favourite));
		candAmount = 1;
	    }
	}
	if (1 == candAmount) {
	    // the fields have been consumed completely, so wrap the buffered ones in an object again
	    if (JsonToken.END_OBJECT == p.currentToken()) {
		TokenBuffer otb = ctxt.bufferForInputBuffering(p);
		otb.writeStartObject();
		otb.append(tb);
		otb.writeEndObject();
		tb = otb;
	    }

	    // The candidate's class name is handed over as the type id for the id resolver.
	    return _deserializeTypedForId(p, ctxt, tb, candidates.values().iterator().next());
	}

	String msgToReportIfDefaultImplFailsToo = String.format(
		"Cannot deduce unique subtype of %s (%d candidates match)%s.",
		ClassUtil.getTypeDescription(_baseType), candAmount, msg);
	// Reached with zero or several candidates; the message is reported only if the default
	// implementation cannot be used either.
	return _deserializeTypedUsingDefaultImpl(p, ctxt, tb, msgToReportIfDefaultImplFailsToo);
    }

    /**
     * Returns the matching subtypes ordered by ReflectionTools.sortSubclassRelation, or null when
     * none match. Example: A requires x and has {x,y}; B has {x,z} with nothing required. Fields
     * {x,y} give bits {0,1}. A's required {0} is present and {0,1} lies within A's {0,1}. B's
     * {0,2} lacks bit 1, so only A matches.
     */
    protected Map<Class<?>, String> determineCands(BitSet currentFields) {
	Map<Class<?>, String> ret = null;

	Collection<String> candNames = new HashSet<>(subtypeFingerprints.size());
	for (Map.Entry<BitSet, Map<BitSet, Collection<String>>> req: subtypeFingerprints.entrySet()) {
	    BitSet test = (BitSet) req.getKey().clone();
	    // Any required bit missing from the object rules out the whole group.
	    test.andNot(currentFields);
	    if (!test.isEmpty()) continue;

	    for (Map.Entry<BitSet, Collection<String>> opt: req.getValue().entrySet()) {
		if (null == opt.getKey()) {
		    candNames.addAll(opt.getValue());
		    continue;
		}
		test = (BitSet) currentFields.clone();
		// Any present known field outside this subtype's properties rules it out.
		test.andNot(opt.getKey());
		if (test.isEmpty()) {
		    candNames.addAll(opt.getValue());
		}
	    }
	}

	if (!candNames.isEmpty()) {
	    Map<Class<?>, String> unsorted = new HashMap<>(candNames.size());
	    for (String className: candNames) {
		unsorted.put(allTypes.get(className), className);
	    }

	    ret = new LinkedHashMap<>(unsorted.size());
	    // chooseFavourite depends on this order, testing only the first or last entry.
	    for (Class<?> cls: ReflectionTools.sortSubclassRelation(unsorted.keySet())) {
		ret.put(cls, unsorted.get(cls));
	    }
	}

	return ret;
    }

    /**
     * Expects at least one class. With mostCommon the first class must be a supertype of all the
     * others; otherwise the last must be a subtype of all. If that fails, null means no favourite.
     */
    protected Class<?> chooseFavourite(List<Class<?>> classes, JsonParser p, DeserializationContext ctxt, TokenBuffer tb) throws IOException {
	Class<?> ret;
	if (mostCommon) {
	    Class<?> cand = classes.get(0);
	    if (!classes.stream().allMatch(cand::isAssignableFrom)) {
		ret = null;
	    } else {
		ret = cand;
	    }
	} else {
	    Class<?> cand = classes.get(classes.size() - 1);
	    if (!classes.stream().allMatch(c -> c.isAssignableFrom(cand))) {
		ret = null;
	    } else {
		ret = cand;
	    }
	}
	return ret;
    }

}
