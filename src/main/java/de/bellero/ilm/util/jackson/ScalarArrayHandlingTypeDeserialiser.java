/*
 * Extends field-based subtype deduction to JSON scalars and arrays, which the parent hands to
 * handleNonFieldToken instead of an object's fields. A scalar is buffered and deduced with no
 * fields present, so only subtypes without required properties can match it. Copies made for other
 * properties keep this class.
 */
package de.bellero.ilm.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.util.Collection;

public class ScalarArrayHandlingTypeDeserialiser<D extends ScalarArrayHandlingTypeDeserialiser<D>>
	extends MultiCandidateDeducingTypeDeserialiser<ScalarArrayHandlingTypeDeserialiser<D>> {

    private static final long serialVersionUID = 1L;

    public ScalarArrayHandlingTypeDeserialiser(JavaType bt, TypeIdResolver idRes,
	    JavaType defaultImpl, DeserializationConfig config, Collection<NamedType> subtypes,
	    boolean mostCommon) {
	super(bt, idRes, defaultImpl, config, subtypes, mostCommon);
    }

    public ScalarArrayHandlingTypeDeserialiser(ScalarArrayHandlingTypeDeserialiser<D> src,
	    BeanProperty property) {
	super(src, property);
    }

    @Override
    protected ScalarArrayHandlingTypeDeserialiser<D> createCopy(BeanProperty prop) {
	return new ScalarArrayHandlingTypeDeserialiser<>(this, prop);
    }

    @Override
    protected Object handleNonFieldToken(JsonToken t, JsonParser p, DeserializationContext ctxt)
	    throws IOException {
	// Arrays go to the inherited array handling. A null token, any other token or a null result
	// falls back to the parent's default-implementation path, so a scalar deserialised as null
	// also ends up there.
	Object ret = null;
	if (null != t) {
	    if (t.isScalarValue()) {
		ret = deserializeTypedFromScalar(p, ctxt);
	    } else if (JsonToken.START_ARRAY == t) {
		ret = deserializeTypedFromArray(p, ctxt);
	    }
	}
	if (null == ret) {
	    ret = super.handleNonFieldToken(t, p, ctxt);
	}
	return ret;
    }

    @Override
    public Object deserializeTypedFromScalar(JsonParser p, DeserializationContext ctxt)
	    throws IOException {
	// The parser stays on the scalar, so deserialiseWithFields sees no END_OBJECT and passes the
	// buffered scalar on without wrapping it in an object.
	TokenBuffer tb = ctxt.bufferForInputBuffering(p);
	tb.copyCurrentStructure(p);

	return deserialiseWithFields(EMPTY_CLASS_FINGERPRINT, p, ctxt, tb);
    }

}
