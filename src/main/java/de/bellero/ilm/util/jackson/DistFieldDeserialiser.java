package de.bellero.ilm.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserSequence;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.Locale;

/**
 * This is the Jackson Deserialiser basically used to implement custom
 * polymorphic types Jackson's built-in methods will not be able to handle.
 *
 * <ul>
 * <li>Read the start object token.</li>
 * <li>Copy all the tokens until field of interest has been read or until the
 * end of the object has been read. Done by
 * {@link #chooseSubtypeHierarchy(JsonParser, DeserializationContext)}.</li>
 * <li>(On the parser and tokens returned before) Read the object depending on
 * the chosen class.</li>
 * </ul>
 *
 * @param <F>
 *            (Common) Root type of the type hierarchy
 * @param <F1>
 *            First root type of one of the possible type hierarchies contained
 *            within the type hierarchy rooted at F; Has to be a subclass of F
 * @param <F2>
 *            Second root type of one of the possible type hierarchies contained
 *            within the type hierarchy rooted at F; Has to be a subclass of F
 */
public abstract class DistFieldDeserialiser<
            F, F1 extends F, F2 extends F>
        extends
            JsonDeserializer<F> {
    /**
     * This is chosen when the distinguishing field is absent; root2 is chosen when it is present.
     */
    protected final Class<F1> root1;
    protected final String distFieldName;
    protected final Class<F2> root2;

    protected DistFieldDeserialiser(Class<F1> root1, String distFieldName, Class<F2> root2) {
        this.root1 = ArgChecks.notNull(root1, "root1");
        this.distFieldName = ArgChecks.notBlank(distFieldName, "distFieldName");
        this.root2 = ArgChecks.notNull(root2, "root2");
    }

    /**
     * Determines whether {@link #root1} or {@link #root2} will be chosen by
     * reading all tokens and checking for the field of interest.
     *
     * @param p
     *            Current parser
     * @param ctxt
     *            Current context
     * @return A pair of {@link Boolean} whether the second class was chosen as
     *         specific type to deserialise into and a {@link JsonParser}
     *         replaying the tokens read so far followed by the remaining input
     * @throws IOException
     *             If an I/O error occurs
     */
    protected Pair<Boolean, JsonParser> chooseSubtypeHierarchy(
            JsonParser p, DeserializationContext ctxt)
            throws IOException {
        // Check whether the property names are treated ignoring case
        final boolean ignoreCase = ctxt.isEnabled(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES);

        String casedFieldName = distFieldName;
        if(ignoreCase) {
            // Both sides are lowercased with a fixed locale so that case folding does not vary
            // with the default locale.
            casedFieldName = distFieldName.toLowerCase(Locale.ENGLISH);
        }

        // This records every token consumed from p so the chosen deserialiser can replay them.
        TokenBuffer tb = ctxt.bufferForInputBuffering(p);
        JsonToken t = p.currentToken();
        // First token has to be "start object"
        if(JsonToken.START_OBJECT != t) {
            String msg = "Expected a START_OBJECT token for deserialising instances of '%1$s' or '%2$s'.";
            msg = String.format(msg, root1.getSimpleName(),
                    root2.getSimpleName());

            throw ctxt.wrongTokenException(p, root1, JsonToken.START_OBJECT, msg);
        }
        // The START_OBJECT token was only inspected, not copied, so it is written explicitly for
        // the replay to begin with the object.
        tb.writeStartObject();

        t = p.nextToken();
        boolean chosen = false;
        // Iterate over all the fields
        while(JsonToken.FIELD_NAME == t) {
            String name = p.currentName();
            if(ignoreCase) {
                name = name.toLowerCase(Locale.ENGLISH);
            }

            // This copies the field name together with its whole value, nested objects and arrays
            // included, and leaves p on the value's last token. The next call then reaches the
            // next field name or END_OBJECT. The distinguishing field itself is copied too, so
            // root2 still receives it.
            tb.copyCurrentStructure(p);
            // If the field's name equals the field of interest, stop reading
            if(casedFieldName.equals(name)) {
                // Only the first match matters. Fields after it stay unread in p and come after
                // the buffered tokens.
                chosen = true;
                // Move p off the already buffered value so that only unread tokens follow.
                p.nextToken();
                break;
            }

            t = p.nextToken();
        }

        // Join the buffered tokens and the remaining input into one parser
        p = JsonParserSequence.createFlattened(true, tb.asParser(p), p);
        // Advance the joined parser unless it is already at the end of the
        // object.
        if(p.currentToken() != JsonToken.END_OBJECT) {
            // readValue must start on the replayed START_OBJECT, not ahead of it.
            p.nextToken();
        }

        return new Pair<>(chosen, p);
    }

    @Override
    public F deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Read ahead to see which of the two hierarchies to choose
        Pair<Boolean, JsonParser> pair = chooseSubtypeHierarchy(p, ctxt);
        F ret;
        // Use the adapted parser to start reading either as an instance of
        // 'F1' or 'F2'.
        if(pair.getFirst().booleanValue()) {
            // For example, with distFieldName "kind", {"a":1,"kind":2} is read as root2 and
            // {"a":1} as root1.
            ret = ctxt.readValue(pair.getSecond(), root2);
        } else {
            ret = ctxt.readValue(pair.getSecond(), root1);
        }

        return ret;
    }

    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer)
            throws IOException {
        // Simply wrap the actual deserialisation.
        return deserialize(p, ctxt);
    }
}
