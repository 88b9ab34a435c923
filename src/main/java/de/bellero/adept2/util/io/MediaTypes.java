/*
 * Detects and compares media types through a shared Tika instance whose detector rewrites some
 * results: application/json becomes text/javascript and text/x-web-markdown becomes text/markdown.
 * The static block loads Tika's default configuration, registers each of those two pairs in the
 * registry as type and alias, and then wraps the default detector while reusing the default parser
 * and translator. The detect overloads delegate to that instance. The remaining helpers build
 * charset-qualified types and test whether one type falls under another, where a "*" subtype
 * matches on the top-level type.
 */
package de.bellero.adept2.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * Set of helper methods for working with {@link MediaType MediaTypes}.
 *
 */
@SuppressWarnings("javadoc")
public class MediaTypes {

    public static final MediaType TEXT = MediaType.text("*");

    public static final MediaType IMAGE = MediaType.image("*");

    public static final MediaType MULTIPART = MediaType.parse("multipart/*");


    public static final MediaType TEXT_JAVASCRIPT = MediaType.text("javascript");

    public static final MediaType TEXT_MARKDOWN = MediaType.text("markdown");

    public static final MediaType TEXT_PLAIN_UTF8 = getTextPlainCharset(StandardCharsets.UTF_8);


    public static final MediaType APPLICATION_PDF = MediaType.application("pdf");

    public static final MediaType APPLICATION_JSON = MediaType.application("json");

    /**
     * Must stay below APPLICATION_JSON and TEXT_JAVASCRIPT, because static fields initialise in
     * declaration order and this map reads both constants.
     */
    private static final Map<MediaType, MediaType> REPLACEMENT_MAP =
            Map.of(MediaTypes.APPLICATION_JSON, MediaTypes.TEXT_JAVASCRIPT,
                    MediaType.text("x-web-markdown"), MediaTypes.TEXT_MARKDOWN);

    /**
     * Internal helper object.
     */
    protected static final Tika tika;

    /**
     * Internal helper object.
     */
    protected static final MimeTypes mimeTypes;

    static {
        TikaConfig tc = TikaConfig.getDefaultConfig();
        mimeTypes = tc.getMimeRepository();

        // Add custom aliases
        MediaTypeRegistry mtr = mimeTypes.getMediaTypeRegistry();
        for (Map.Entry<MediaType, MediaType> replacement : REPLACEMENT_MAP.entrySet()) {
            // Registers each key as an alias of its value, so a registry lookup of
            // application/json resolves to text/javascript.
            mtr.addAlias(replacement.getValue(), replacement.getKey());
        }

        Tika wrapped = new Tika(tc);
        // Detection goes through the replacing wrapper; only the detector differs from the default
        // Tika.
        tika = new Tika(new ReplacingTypeDetector(wrapped.getDetector(),
                REPLACEMENT_MAP),
                wrapped.getParser(),
                wrapped.getTranslator());
    }

    public static final MediaType getTextPlainCharset(Charset cs) {
        return addCharset(MediaType.TEXT_PLAIN, cs);
    }

    public static final MediaType getTextHtmlCharset(Charset cs) {
        return addCharset(MediaType.TEXT_HTML, cs);
    }

    public static final MediaType addCharset(MediaType mt, Charset cs) {
        // Yields, for example, text/plain; charset=UTF-8 when given UTF_8.
        return new MediaType(mt, Collections.singletonMap("charset", cs.toString()));
    }


    protected static class ReplacingTypeDetector
            implements Detector {

        private static final long serialVersionUID = 1L;

        protected final Detector wrapped;

        protected final Map<MediaType, MediaType> replacement;

        /**
         * Creates a new instance of {@link ReplacingTypeDetector}.
         *
         * @param wrapped     the detector to wrap
         * @param replacement the replacement queries
         */
        protected ReplacingTypeDetector(Detector wrapped, Map<MediaType, MediaType> replacement) {
            this.wrapped = wrapped;
            if (replacement instanceof Serializable) {
                this.replacement = replacement;
            } else {
                this.replacement = Map.copyOf(replacement);
            }
        }

        @Override
        public MediaType detect(InputStream input, Metadata metadata)
                throws IOException {

            // A detected type found among the map's keys is swapped for its REPLACEMENT_MAP value;
            // any other result passes through unchanged.
            MediaType ret = wrapped.detect(input, metadata);
            if (replacement.containsKey(ret)) {
                ret = REPLACEMENT_MAP.get(ret);
            }

            return ret;
        }

    }

    public static String detect(String name) {
        return tika.detect(name);
    }

    public static String detect(byte[] prefix) {
        return tika.detect(prefix);
    }

    public static String detect(byte[] prefix, String name) {
        return tika.detect(prefix, name);
    }

    public static String detect(InputStream stream)
            throws IOException {
        return tika.detect(stream);
    }

    /**
     * Content detection comes first, and the name-based result is used only if reading the stream
     * throws an IOException or returns null.
     */
    public static String detect(InputStream stream, String name) {
        String ret;
        try {
            ret = tika.detect(stream, name);
        } catch (IOException e) {
            ret = null;
        }
        if (ret == null) {
            ret = tika.detect(name);
        }
        return ret;
    }

    public static String getFileExtension(String mimeType)
            throws MimeTypeException {

        // forName throws MimeTypeException for a string that cannot be parsed as a media type.
        return mimeTypes.forName(mimeType).getExtension();
    }

    public static boolean isSubtype(String type, MediaType mimeType) {
        boolean ret = false;
        // A null type string yields false rather than a parse failure.
        if (type != null) {
            ret = isSubtype(MediaType.parse(type), mimeType);
        }
        return ret;
    }

    public static boolean isSubtype(MediaType subType, MediaType mimeType) {
        boolean ret = false;
        if (subType != null) {
            if (mimeType.getSubtype().equals("*")) {
                for (; !ret && (subType != null); subType =
                        mimeTypes.getMediaTypeRegistry().getSupertype(subType)) {
                    ret = subType.getType().equals(mimeType.getType());
                }
            } else {
                // For a concrete target, the registry decides, so aliases and registered
                // supertypes count as matches.
                ret = mimeTypes.getMediaTypeRegistry().isInstanceOf(subType,
                        mimeType);
            }
        }
        return ret;
    }

}
