/*
 * Extends Jackson's standard type resolver builder so that properties typed by deduction get a
 * custom deserialiser, while every other kind of type id goes to the superclass unchanged. The
 * deduction branch repeats the standard preparation steps (validator, id resolver, default
 * implementation) and then calls an overridable factory hook. Subclasses change only that hook.
 */
package de.bellero.ilm.util.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.StdTypeResolverBuilder;

import java.util.Collection;

/**
 * Resolves deduction-based type ids with a
 * {@link MultiCandidateDeducingTypeDeserialiser}; all other type id kinds are
 * handled as by {@link StdTypeResolverBuilder}.
 *
 */
public class MostCommonTypeResolverBuilder
    extends
        StdTypeResolverBuilder {

    @Override
    public TypeDeserializer buildTypeDeserializer(
            DeserializationConfig config, final JavaType baseType,
            Collection<NamedType> subtypes) {
        TypeDeserializer ret;

        // _idType is the id kind taken from @JsonTypeInfo; only DEDUCTION is handled here.
        if(_idType==JsonTypeInfo.Id.DEDUCTION){
            final PolymorphicTypeValidator subTypeValidator = verifyBaseTypeValidity(config, baseType);
            // The flags false and true request a resolver for deserialisation only, not for
            // serialisation.
            final TypeIdResolver idRes = idResolver(config, baseType, subTypeValidator, subtypes, false, true);
            // May be null when no default implementation is configured; it is passed on unchanged.
            final JavaType defaultImpl = defineDefaultImpl(config, baseType);
            ret = createDeducingDeserialiser(config, baseType, subtypes, idRes, defaultImpl);
        }else{
            ret = super.buildTypeDeserializer(config, baseType, subtypes);
        }

        return ret;
    }

    /**
     * Extension point: subclasses return a different TypeDeserializer while reusing the
     * preparation done in buildTypeDeserializer.
     */
    protected TypeDeserializer createDeducingDeserialiser(
            DeserializationConfig config, final JavaType baseType,
            Collection<NamedType> subtypes, final TypeIdResolver idRes,
            final JavaType defaultImpl) {

        // The final argument is true here, whereas MostSpecificTypeResolverBuilder passes false.
        return new MultiCandidateDeducingTypeDeserialiser<>(baseType, idRes, defaultImpl, config, subtypes, true);
    }
}
