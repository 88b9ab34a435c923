/*
 * Uses the same deduction pipeline as MostCommonTypeResolverBuilder and differs only in the flag
 * passed to MultiCandidateDeducingTypeDeserialiser.
 */
package de.bellero.ilm.util.jackson;

import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;

import java.util.Collection;

public class MostSpecificTypeResolverBuilder
    extends
        MostCommonTypeResolverBuilder {
    @Override
    protected TypeDeserializer createDeducingDeserialiser(
            DeserializationConfig config, final JavaType baseType,
            Collection<NamedType> subtypes, final TypeIdResolver idRes,
            final JavaType defaultImpl) {

        // Passes false where the parent builder passes true; everything else is the same.
        return new MultiCandidateDeducingTypeDeserialiser<>(baseType, idRes, defaultImpl, config, subtypes, false);
    }
}
