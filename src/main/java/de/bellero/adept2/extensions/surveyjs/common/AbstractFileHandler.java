/*
 * Converts files between the server's FileUDT model values and the file entries of SurveyJS JSON,
 * in both directions. Outbound, files become either data URIs with Base64 content (inline) or
 * "filename:" references, and referenced files are kept in fileUdts under a unique name. Inbound,
 * client entries are resolved either by decoding an inline data URI or by looking the name up in
 * fileUdts, and inline files are checked against the question's accepted types and maximum size.
 * initalisationComplete snapshots the known names so that later lookups can tell new files from
 * initial ones. close runs the registered cleanup, which closes every file the handler still
 * holds.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.SurveyJsMessagesLoader;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypeException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for the various interaction components that support communication of files
 * between the ADEPT2 server and a SurveyJS client.
 */
public abstract class AbstractFileHandler implements Closeable {
    /** Unique file name for use when inlining file data in the generated SurveyJS JSON data. */
    protected static final String INLINE = "NameForInlineFileValue";

    /** The underlying logger. */
    protected final Logger logger;
    /** Stores the data for all loaded and newly created files, with their name as key. */
    protected final Map<String, FileUDT> fileUdts;
    /** Stores the file names of all files known at question load time. */
    protected final Collection<String> initialFileNames;
    /** Cache of accepted file types for each question. */
    protected final Map<Question, Pair<Collection<String>, Collection<MediaType>>> acceptedTypes;
    /** Internationalised messages for the given locale. */
    protected final Messages messages;
    /** Management of resource cleanup. */
    protected final Cleanup<IOException> cleanup;


    /**
     * <b>For internal use only</b>
     * 
     * @deprecated since v14.x, use {@link #AbstractFileHandler(Locale, Logger)} instead
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    public AbstractFileHandler(Logger logger) {
        // Delegates with the JVM default locale, which then decides the language of the constraint
        // violation messages.
        this(Locale.getDefault(), logger);
    }


    /**
     * <b>For internal use only</b>
     */
    protected AbstractFileHandler(Locale locale, Logger logger) {
        // All collections start empty; fileUdts and initialFileNames are plain hash collections,
        // while acceptedTypes is concurrent because checkFileConstraints fills it lazily with
        // putIfAbsent.
        this.logger = logger;
        this.fileUdts = new HashMap<>();
        this.initialFileNames = new HashSet<>();
        this.acceptedTypes = new ConcurrentHashMap<>();
        // These messages only feed the constraint violation texts built in checkFileConstraints.
        this.messages = SurveyJsMessagesLoader.forLocale(locale);

        // The close task receives the live values view of fileUdts, not a copy, so FileUDTs stored
        // after construction by createFileJsonInArray or createFileArray are closed by close() as
        // well.
        this.cleanup = Cleanup.register(this, IOException.class);
        cleanup.addTask(
            new Cleanup.CollectionCloseTask("AbstractFileHandlerFileUdtClosing", logger, fileUdts.values()));
    }


    /**
     * Creates a single inlined or changed file JSON object that can be used for a
     * file-select question in a JSON data structure for a SurveyJS display.
     * <p>
     * The value can be <code>null</code> and results in <code>null</code>.
     * </p>
     * <p>
     * Note that this method does not automatically update the JSON data structure in a
     * FileUDT value. Hence, if it is called repeatedly with the same value object, it will
     * result in multiple reported file objects.
     * </p>
     * 
     * @param inline If inline file data shall be produced.
     * @param value  The model value, which represents the file.
     * @return The JSON structure that represents the file in SurveyJS, or <code>null</code>.
     */
    public JSONArray createFileJsonInArray(boolean inline, FileUDT value) {
        // The result stays null for a null value, so callers get null rather than an empty array.
        JSONArray ret = null;
        if (null != value) {
            // The pair's second element is the name under which a referenced file is stored. For
            // inline output this is just the file name, because the content travels inside the
            // JSON itself.
            Pair<JSONObject, String> pair = createSurveyJsFileValue(value, inline);
            if (inline) {
                // Inline output already holds the Base64 content, so the handler keeps no
                // reference and closes the FileUDT immediately.
                IoTools.closeLogged(logger, value);
            } else {
                // For referenced output the handler takes ownership of the FileUDT so a later
                // client reply can resolve it by name. Any FileUDT previously stored under the
                // same key is passed to closeLogged.
                IoTools.closeLogged(logger, this.fileUdts.put(pair.getSecond(), value));
            }
            ret = new JSONArray();
            ret.put(pair.getFirst());
        }
        return ret;
    }


    /**
     * Creates JSON structures in an array that can be used for a list-of-file-select questions in a JSON data structure
     * for a SurveyJS display.
     * <p>
     * The value can be <code>null</code> and results in <code>null</code>.
     * </p>
     * <p>
     * Note that this method does not automatically update the JSON data structure in a
     * ListUDT value. Hence, if it is called repeatedly with the same list, it will
     * result in multiple reported file objects.
     * </p>
     * 
     * @param inline Whether or not to inline the file data.
     * @param list   The model value, which represents the list of files.
     * @return The array of JSON structures that represent files in SurveyJS, or
     *         <code>null</code>.
     */
    public JSONArray createFileArray(boolean inline, List<Serializable> list) {
        // A null or empty list yields null, not an empty array.
        JSONArray ret = null;
        if (null != list && !list.isEmpty()) {
            ret = new JSONArray();
            // i counts every list element, including skipped ones, so the index in a warning
            // matches the element's position in the input list.
            int i = 0;
            for (Serializable element : list) {
                try {
                    // Each element is wrapped in a new FileUDT. If that fails with IOException,
                    // only this element is left out of the array and the loop continues.
                    FileUDT fileUdt = new FileUDT((UDTValue) element, true);
                    Pair<JSONObject, String> pair = createSurveyJsFileValue(fileUdt, inline);
                    // The JSON entry is added before the FileUDT is closed or stored, so its
                    // content was read while the FileUDT was still open.
                    ret.put(pair.getFirst());
                    if (inline) {
                        IoTools.closeLogged(logger, fileUdt);
                    } else {
                        // Ownership moves to fileUdts under the unique name produced by
                        // createSurveyJsFileValue. The close task registered in the constructor
                        // later closes it.
                        IoTools.closeLogged(logger, this.fileUdts.put(pair.getSecond(), fileUdt));
                    }
                } catch (IOException ioe) {
                    if (logger.isLoggable(Level.WARNING)) {
                        String msg =
                            "Could not convert file at position %1$,d to FileUDT. The corresponding list element will be skipped.";
                        msg = String.format(msg, i);
                        logger.log(Level.WARNING, msg, ioe);
                    }
                }
                ++i;
            }
        }
        return ret;
    }


    /**
     * Creates the value for the <code>content</code> field of a SurveyJS JSON structure
     * for a binary file with inlined content.
     * 
     * @param fileUdt The representation of the file in the model.
     * @return The data URI with the Base64-encoded file content.
     */
    public String createInlineContent(FileUDT fileUdt) {
        // The result has the form "data:<mime>;base64,<data>". Without a MIME type it becomes
        // "data:;base64,<data>", which parseContent splits into an empty MIME type, and the
        // decoding callers then fall back to the JSON type field or content detection.
        StringBuilder ret = new StringBuilder("data:");
        String mimeType = fileUdt.getMimeType();
        if (StringTools.hasValue(mimeType)) {
            ret.append(fileUdt.getMimeType());
        }
        ret.append(";base64,");
        try (InputStream is = fileUdt.getInputStream()) {
            // The whole stream is read into one Base64 string, so memory use grows with the file
            // size.
            ret.append(StreamTools.toBase64(is, false));
        } catch (IOException ioe) {
            // log and continue with empty content
            ret.append(Base64.encodeBytes(new byte[0]));
            if (logger.isLoggable(Level.WARNING)) {
                String msg =
                    "Could not retrieve content of file '%1$s' for Base64-encoding inline content. Using empty content instead.";
                msg = String.format(msg, fileUdt.getFileName());
                logger.log(Level.WARNING, msg, ioe);
            }
        }
        return ret.toString();
    }


    /**
     * Creates a file reference for a SurveyJS JSON data structure for the given file.
     * 
     * @param fileUdt The data of the file to represent.
     * @param inline  If the content shall be inlined or not.
     * @return A pair of: [1] The JSON structure that represents a file in SurveyJS, and [2] The unique name of the
     *         file.
     */
    protected Pair<JSONObject, String> createSurveyJsFileValue(FileUDT fileUdt, boolean inline) {
        // The returned object always has exactly the three fields name, type and content that
        // getUniqueFileNameFromJson and inlineFileToFileUdt read back when the client replies.
        JSONObject ret = new JSONObject();

        String fileName = fileUdt.getFileName();
        String mimeType = fileUdt.getMimeType();

        StringBuilder content = new StringBuilder();
        String uniqueFileName;

        if (inline) {
            // Inline entries keep the plain file name. They are never stored in fileUdts, so they
            // need no unique key.
            uniqueFileName = fileName;
            content.append("data:");
            if (StringTools.hasValue(mimeType)) {
                content.append(fileUdt.getMimeType());
            }
            content.append(";base64,");
            // This builds the same data URI as createInlineContent, with the same empty-content
            // fallback if the stream cannot be read.
            try (InputStream is = fileUdt.getInputStream()) {
                content.append(StreamTools.toBase64(is, false));
            } catch (IOException ioe) {
                // log and continue with empty content
                content.append(Base64.encodeBytes(new byte[0]));
                if (logger.isLoggable(Level.WARNING)) {
                    String msg =
                        "Could not retrieve content of file '%1$s' for Base64-encoding. Using empty content instead.";
                    msg = String.format(msg, fileUdt.getFileName());
                    logger.log(Level.WARNING, msg, ioe);
                }
            }
        } else {
            // The unique name is computed against the names already in fileUdts, so two files that
            // share a display name still get distinct keys. The caller must store the file under
            // this name before the next call, or the same name could be handed out twice.
            uniqueFileName = FileTools.getUniqueFileName(fileName, fileUdts.keySet());
            // The content is only a "filename:" marker, without the "data:" prefix.
            // getUniqueFileNameFromJson therefore treats the returned entry as a reference and
            // resolves it through the name field.
            content.append("filename:").append(fileName);
        }
        ret.put("name", uniqueFileName);
        // A missing MIME type is written as an empty string rather than being left out of the
        // JSON.
        ret.put("type", StringTools.hasValue(mimeType) ? mimeType : "");
        ret.put("content", content.toString());

        return new Pair<>(ret, uniqueFileName);
    }


    /**
     * Tries to extract the <code>name</code> from the given SurveyJS JSON data structure,
     * under which a file is known in this {@link AbstractFileHandler}.
     * 
     * @param fileJson The JSON data structure, which shall contain information about a
     *                 single file.
     * @return <p>
     *         The name, under which the file is to be known in this {@link AbstractFileHandler}.
     *         </p>
     *         <p>
     *         This can be different from the <code>name</code> field in the JSON.
     *         If it is equal to <code>INLINE</code>, it means that a single file with
     *         this flag shall be expected in the input <code>values</code>. If it is
     *         <code>null</code>, no name could be determined from the input.
     *         </p>
     */
    protected String getUniqueFileNameFromJson(JSONObject fileJson) {
        String ret = null;
        if (null != fileJson) {
            // org.json's optString returns an empty string for a missing field, so content is
            // never null here. An entry without content or name yields an empty name, not null.
            String content = fileJson.optString("content");
            if (null != content && content.startsWith("data:")) {
                // Any data URI counts as inline whatever its name field says. Example:
                // {"name":"a.pdf","content":"data:application/pdf;base64,..."} gives INLINE, while
                // {"name":"a_1.pdf","content":"filename:a.pdf"} gives "a_1.pdf".
                ret = INLINE;
            } else {
                // The name returned here is the key that createSurveyJsFileValue put into the
                // JSON, so it matches the fileUdts key.
                ret = fileJson.optString("name");
            }
        }
        return ret;
    }


    /**
     * Returns a (cached) {@link FileUDT} object managed by this {@link AbstractFileHandler}
     * instance, if present and accepted for provided question.
     * <p>
     * If the file represented by the SurveyJS value JSON in {@code values.qNameSimple} does not exist in the cache, or
     * it does not match the
     * constraints of the given question, a
     * {@code null} value will be returned and logged, and the respective entry in {@code values.qNameSimple} may be
     * changed.
     * </p>
     * 
     * @param values          The input values from SurveyJS.
     * @param qNameSimple     The simple question name.
     * @param invalidInputLog Collector for invalid input values that occur during the
     *                        call.
     * @return Pair of: <br>
     *         1) The UDT file data belonging to the input value (or <code>null</code>,
     *         if none is found), <br>
     *         2) Whether the entry corresponding to the question needs to be updated
     *         for ADEPT2 vs. the input data.
     * @deprecated since v14.x, use {@link #getFileUdt(JSONObject, Question, JSONObject)} instead
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    public Pair<UDTValue, Boolean> getFileUdt(JSONObject values, String qNameSimple, JSONObject invalidInputLog) {
        // NameOnlyQuestion carries just the name. How the accepted-type and size checks behave for
        // it depends on that class.
        return getFileUdt(values, new NameOnlyQuestion(qNameSimple), invalidInputLog);
    }


    /**
     * Returns a (cached) {@link FileUDT} object managed by this {@link AbstractFileHandler}
     * instance, if present and accepted for provided question.
     * <p>
     * If the file represented by the SurveyJS value JSON in {@code values.qNameSimple} does not exist in the cache, or
     * it does not match the
     * constraints of the given question, a
     * {@code null} value will be returned and logged, and the respective entry in {@code values.qNameSimple} may be
     * changed.
     * </p>
     * 
     * @param values           The input values from SurveyJS.
     * @param question         The question.
     * @param invalidInputLog  Collector for invalid input values that occur during the
     *                         call.
     * @return Pair of: <br>
     *         1) The UDT file data belonging to the input value (or <code>null</code>,
     *         if none is found), <br>
     *         2) Whether the entry corresponding to the question needs to be updated
     *         for ADEPT2 vs. the input data.
     */
    public Pair<UDTValue, Boolean> getFileUdt(JSONObject values, Question question, JSONObject invalidInputLog) {
        String qName = question.getName();
        // optJSONArray returns null when the field is missing or is not an array, and both cases
        // are handled like an empty answer.
        JSONArray value = values.optJSONArray(qName);
        Pair<UDTValue, Boolean> ret;
        if (null != value && !value.isEmpty()) {
            // Only the first array element is read, since a single-file question holds at most one
            // file. Extra elements are ignored.
            ret = getFileUdtFromFileJson(value.getJSONObject(0), question, invalidInputLog);
        } else {
            // The change flag is null here, not false, so callers must test it with
            // Boolean.TRUE.equals or a null check.
            ret = new Pair<>(null, null);
        }
        return ret;
    }


    /**
     * Returns a (cached) {@link ListUdt} of {@link FileUDT} objects managed by this {@link AbstractFileHandler}
     * instance, if present.
     * <p>
     * For any file represented by the SurveyJS value JSON in {@code values.qNameSimple}, which does not exist in the
     * cache, a
     * {@code null} value will be put into the returned list and logged, and the respective entry in
     * {@code values.qNameSimple} may be changed.
     * </p>
     * 
     * @param values           The input values from SurveyJS.
     * @param qNameSimple      The simple question name.
     * @param invalidInputLog  Collector for invalid input values that occur during the
     *                         call.
     * @return Pair of: <br>
     *         1) The {@link ListUdt} list of {@link FileUDT} files belonging to the
     *         input value (or <code>null</code>, if none is found), <br>
     *         2) Whether the entry corresponding to the question needs to be updated
     *         for ADEPT2 vs. the input data.
     * @deprecated since v14.x, use {@link #getFilesListUdt(JSONObject, Question, JSONObject)} instead
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    public Pair<ListUdt, Boolean> getFilesListUdt(JSONObject values, String qNameSimple, JSONObject invalidInputLog) {
        return getFilesListUdt(values, new NameOnlyQuestion(qNameSimple), invalidInputLog);
    }


    /**
     * Returns a (cached) {@link ListUdt} of {@link FileUDT} objects managed by this {@link AbstractFileHandler}
     * instance, if present.
     * <p>
     * For any file represented by the SurveyJS value JSON in {@code values.qNameSimple}, which does not exist in the
     * cache, a
     * {@code null} value will be put into the returned list and logged, and the respective entry in
     * {@code values.qNameSimple} may be changed.
     * </p>
     * 
     * @param values           The input values from SurveyJS.
     * @param question         The question.
     * @param invalidInputLog  Collector for invalid input values that occur during the
     *                         call.
     * @return Pair of: <br>
     *         1) The {@link ListUdt} list of {@link FileUDT} files belonging to the
     *         input value (or <code>null</code>, if none is found), <br>
     *         2) Whether the entry corresponding to the question needs to be updated
     *         for ADEPT2 vs. the input data.
     */
    public Pair<ListUdt, Boolean> getFilesListUdt(JSONObject values, Question question, JSONObject invalidInputLog) {
        ListUdt ret = null;
        boolean oneChanged = false;
        String qName = question.getName();
        // A missing or empty array leads to a null list together with the flag false.
        JSONArray valueArr = values.optJSONArray(qName);
        if (null != valueArr && !valueArr.isEmpty()) {
            List<UDTValue> uList = new ArrayList<>(valueArr.length());
            for (Object object : valueArr) {
                // Entries that are not JSON objects are skipped without a placeholder. A JSON
                // object whose file cannot be resolved still adds a null element.
                if (object instanceof JSONObject) {
                    Pair<UDTValue, Boolean> pair = getFileUdtFromFileJson((JSONObject) object, question, invalidInputLog);
                    uList.add(pair.getFirst());
                    // The list counts as changed if any single entry is new or inline.
                    // Boolean.TRUE.equals treats a null flag as false.
                    oneChanged |= Boolean.TRUE.equals(pair.getSecond());
                }
            }
            // The list is wrapped as a ListUdt with the element type name "File".
            ret = new ListUdt(uList, "File");
        }
        return new Pair<>(ret, oneChanged);
    }


    /**
     * Tries to read the corresponding file data from the cache of this {@link AbstractFileHandler} object.
     * Checks whether the file type is accepted for the supplied question.
     * <p>
     * The file in the JSON may be inlined or reference a file in the cache.
     * </p>
     * 
     * @param fileJson        The JSON representation of a file entry in the data structure that has been sent by the
     *                        SurveyJS client.
     * @param question        The question.
     * @param invalidInputLog The log for invalid input. May be <code>null</code> if not required.
     * @return Pair of: <br>
     *         1) The {@link FileUDT} object belonging to the entry (or <code>null</code>,
     *         if none is found), <br>
     *         2) Whether the entry corresponding to the question needs to be updated
     *         for ADEPT2 vs. the input data.
     */
    private Pair<UDTValue, Boolean> getFileUdtFromFileJson(JSONObject fileJson, Question question,
            JSONObject invalidInputLog) {
        UDTValue ret = null;
        // The flag starts as true, so inline uploads and a null input always report a change. Only
        // a name found by hasChanged in the initial snapshot turns it to false.
        boolean changed = true;
        String fileName = getUniqueFileNameFromJson(fileJson);
        // This compares references and relies on getUniqueFileNameFromJson returning the INLINE
        // constant object itself when the content is a data URI.
        if (INLINE == fileName) {
            // Try-with-resources closes the temporary FileUDT after its UDT value is taken. A null
            // result means the file broke a constraint, which checkFileConstraints has already
            // recorded, so ret stays null.
            try (FileUDT fu = inlineFileToFileUdt(fileJson, question, invalidInputLog)) {
                if (null != fu) {
                    ret = fu.toUdtValue();
                }
            } catch (IOException e) {
                String msg = String.format("Question '%s' contained invalid file data '%s': %s", question.getName(),
                    fileJson, e.getMessage());
                logger.log(Level.WARNING, msg, e);
                if (null != invalidInputLog) {
                    // A decoding failure replaces any earlier entry for this question with a
                    // single report entry.
                    invalidInputLog.put(question.getName(), SurveyJsValidationTools.createReportEntry(msg));
                }
            }
        } else if (null != fileName) {
            // A cached file is converted but not closed, because fileUdts still owns it.
            FileUDT fu = fileUdts.get(fileName);
            if (null != fu) {
                try {
                    ret = fu.toUdtValue();
                } catch (IOException e) {
                    String msg = "The file '%1$s' for question '%2$s' contained invalid file data '%3$s': %4$s";
                    msg = String.format(msg, fileName, question.getName(), fileJson, e.getMessage());
                    logger.log(Level.WARNING, msg, e);
                    if (null != invalidInputLog) {
                        invalidInputLog.put(question.getName(), SurveyJsValidationTools.createReportEntry(msg));
                    }
                }
            }
            // The change flag is set even when the name is not in the cache. An unknown name
            // yields a null UDT value and, since it is not in the snapshot, changed = true.
            changed = hasChanged(fileName);
        }
        return new Pair<>(ret, changed);

    }

    /**
     * Tries to get a {@link FileUDT} based on the provided inlined binary data.
     * 
     * @param values           The input values from SurveyJS.
     * @param qNameSimple      The simple question name.
     * @param pName            The parameter name.
     * @param invalidInputLog  The log for invalid input. May be <code>null</code> if not required.
     * @return The UDT representation of the file.
     */
    public UDTValue getFileUdtFromInlineData(JSONObject values, String qNameSimple, String pName,
            JSONObject invalidInputLog) {
        UDTValue ret = null;
        // Unlike the question-based methods, this reads a plain data URI string rather than an
        // array of file objects, and it checks no question constraints.
        String content = values.optString(qNameSimple);
        if (StringTools.hasValue(content)) {
            // pName becomes the base of the file name, and inlineDataToFileUdt appends an
            // extension. The inner catch handles conversion errors, while the outer catch handles
            // decoding or close errors.
            try (FileUDT fu = inlineDataToFileUdt(content, pName)) {
                if (null != fu) {
                    try {
                        ret = fu.toUdtValue();
                    } catch (IOException ioe) {
                        String msg = "Could not convert file content of Question '%1$s' to UDTValue: %2$s\n%3$s";
                        msg = String.format(msg, qNameSimple, ioe.getMessage(), content);
                        logger.log(Level.WARNING, msg, ioe);
                        if (null != invalidInputLog) {
                            invalidInputLog.put(qNameSimple, SurveyJsValidationTools.createReportEntry(msg));
                        }
                    }
                }
            } catch (IOException e) {
                String msg = String.format("Question '%s' contained invalid inlined binary data '%s': %s", qNameSimple,
                    content, e.getMessage());
                logger.log(Level.WARNING, msg, e);
                if (null != invalidInputLog) {
                    invalidInputLog.put(qNameSimple, SurveyJsValidationTools.createReportEntry(msg));
                }
            }
        }
        return ret;
    }


    /**
     * Creates a {@link FileUDT} object representing the inlined binary data of the input
     * object.
     * <p>
     * The name of the UDT object is equal to the name of the input object.
     * </p>
     * <p>
     * The MIME type is taken from the inlined data, or else from the <code>type</code> field of the input JSON file
     * object.
     * </p>
     * 
     * @param fileJson The binary file data in JSONObject representation.
     * @return The corresponding {@link FileUDT} object.
     * @throws IOException If a problem occurs meanwhile.
     * @deprecated since v14.x, use {@link #inlineFileToFileUdt(JSONObject, Question, JSONObject)} instead, which enables
     *             automatic file length verification
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    protected FileUDT inlineFileToFileUdt(JSONObject fileJson) throws IOException {
        // Passing a null question makes the length and type checks be skipped.
        return inlineFileToFileUdt(fileJson, null, null);
    }


    /**
     * Creates a {@link FileUDT} object representing the inlined binary data of the input
     * object.
     * <p>
     * The name of the UDT object is equal to the name of the input object.
     * </p>
     * <p>
     * The MIME type is taken from the inlined data, or else from the <code>type</code> field of the input JSON file
     * object.
     * </p>
     * <p>
     * Optional file length verification can be performed by checking the length of the input data versus the maximum
     * length
     * specified in the question.
     * </p>
     * 
     * @param fileJson The binary file data in JSONObject representation.
     * @param question The question.
     * @return The corresponding {@link FileUDT} object.
     * @throws IOException If a problem occurs meanwhile.
     */
    protected FileUDT inlineFileToFileUdt(JSONObject fileJson, Question question, JSONObject invalidInputLog)
            throws IOException {
        // org.json's getString throws JSONException when content, type or name is missing; this is
        // unchecked and not covered by the IOException clause.
        Triple<String, String, byte[]> file = parseContent(fileJson.getString("content"));
        byte[] data = file.getThird();

        String mimeType = file.getFirst();
        if (!StringTools.hasValue(mimeType)) {
            // The type field is read only when the data URI carries no MIME type, so a URI value
            // takes priority over a conflicting type field.
            mimeType = fileJson.getString("type");
        }

        String fileName = FileTools.getFileName(fileJson.getString("name"));
        String encoding = null;

        boolean constViolated = false;
        if (null != question) {
            // The size checked is the decoded byte count, not the length of the Base64 text.
            constViolated = checkFileConstraints(question, fileName, mimeType, data.length, invalidInputLog);
        }

        FileUDT ret = null;
        if (!constViolated) {
            // No FileUDT is created after a violation, and the caller receives null.
            ret = new FileUDT(fileName, encoding, mimeType, data);
        }

        return ret;
    }


    /**
     * Creates a {@link FileUDT} object representing inlined binary data already as a string.
     * 
     * @param inlineData The binary file data in string representation, inlined into the JSON by SurveyJS.
     * @param fileName   The name of the UDT object.
     * @return The corresponding {@link FileUDT} object.
     * @throws IOException If a problem occurs meanwhile.
     */
    protected FileUDT inlineDataToFileUdt(String inlineData, String fileName) throws IOException {
        Triple<String, String, byte[]> file = parseContent(inlineData);
        byte[] data = file.getThird();

        String mimeType = file.getFirst();
        if (!StringTools.hasValue(mimeType)) {
            // Without a MIME type in the URI, the type is detected from the decoded bytes.
            mimeType = MediaTypes.detect(data);
        }
        String fileExt = null;
        try {
            fileExt = MediaTypes.getFileExtension(mimeType);
        } catch (MimeTypeException mte) {
            if (logger.isLoggable(Level.INFO)) {
                // Fall back to '.bin' below if no file extension can be determined.
                String msg =
                    "Could not determine the file extension for MIME type '%1$s'. Using '.bin' as file extension.";
                msg = String.format(msg, mimeType);
                logger.log(Level.INFO, msg, mte);
            }
        }
        if (!StringTools.hasValue(fileExt)) {
            // Example: pName "photo" whose MIME type maps to no extension becomes "photo.bin"
            // before sanitising.
            fileExt = ".bin";
        }
        fileName = fileName + fileExt;
        // Sanitising comes after the extension is appended, so the whole name, extension included,
        // is made compatible with web file names.
        fileName = FileTools.sanitise(fileName, null, FileTools.Compatibility.WEB_NAME);

        String encoding = null;
        return new FileUDT(fileName, encoding, mimeType, data);
    }


    /**
     * Parses the content of the inline data and decodes it into binary format, if possible.
     * 
     * @param content The inline data.
     * @return Triple: 1) MIME-type, 2) Data encoding, 3) The binary file data.
     * @throws IOException If the decoding fails.
     */
    protected Triple<String, String, byte[]> parseContent(String content) throws IOException {
        String mimeType;
        String dataEncoding;
        byte[] data;

        // Precondition: content starts with "data:" and contains ';' followed later by ','.
        // Example: "data:image/png;base64,iVBO" gives MIME "image/png", encoding "base64" and
        // payload "iVBO".
        String redContent = content.substring("data:".length());
        mimeType = redContent.substring(0, redContent.indexOf(';'));
        // 1 is the length of the ';' char
        redContent = redContent.substring(mimeType.length() + 1);
        dataEncoding = redContent.substring(0, redContent.indexOf(','));
        // 1 is the length of the ',' char
        redContent = redContent.substring(dataEncoding.length() + 1);

        // A non-Base64 marker is only logged. The payload is still decoded as Base64, and a
        // decoding failure surfaces as the IOException.
        if (0 != dataEncoding.compareToIgnoreCase("base64")) {
            // We'll try to parse it anyways.
            String msg = "File encoding in URI doesn't seem to be Base 64 but '%s', continuing anyway";
            logger.warning(() -> String.format(msg, dataEncoding));
        }

        data = Base64.decode(redContent);
        return new Triple<>(mimeType, dataEncoding, data);
    }


    /**
     * Marks this {@link AbstractFileHandler} instance as initialised.
     */
    public void initalisationComplete() {
        // The snapshot replaces any earlier baseline. Call this after all initial files are stored
        // and before client values are read, otherwise every file reports as changed.
        initialFileNames.clear();
        initialFileNames.addAll(fileUdts.keySet());
    }


    /**
     * Evaluates whether the file with the given name was not yet known to this
     * {@link AbstractFileHandler} when the initialisation completed.
     * 
     * @param fileName The name of the file.
     * @return <code>true</code> if the file was not known at initialisation.
     *         Otherwise <code>false</code>.
     */
    protected boolean hasChanged(String fileName) {
        // Example: a file that was in fileUdts at initalisationComplete returns false, while one
        // added afterwards, or an unknown name, returns true.
        return !this.initialFileNames.contains(fileName);
    }


    /**
     * Evaluates the file-related constraints of the given question against the provided
     * data, and updates the invalid input data, in case there are constraint conflicts.
     * 
     * @param question        The question providing the constraints.
     * @param fileName        The name of the file.
     * @param mimeType        The MIME type of the file.
     * @param size            The size of the file in bytes.
     * @param invalidInputLog The collector for the invalid input data. May be <code>null</code>. If so it will be
     *                        skipped.
     * @return <code>true</code> if the file is <b>not</b> compatible vs. all
     *         applicable constraints. Otherwise <code>false</code>.
     */
    protected boolean checkFileConstraints(Question question, String fileName, String mimeType, long size,
            JSONObject invalidInputLog) {
        Collection<String> acceptedExts = null;
        Collection<MediaType> acceptedMts = null;

        // Evaluate file type constraint.
        boolean typeAccepted = null == question || question.getAcceptedFileTypes().isEmpty();
        if (!typeAccepted) {
            // Try to retrieve from cache.
            Pair<Collection<String>, Collection<MediaType>> pair = acceptedTypes.get(question);
            // The parsed types are computed once per Question key and reused. Later changes to
            // that question's accepted types are not seen.
            if (null == pair) {
                List<String> accepted = question.getAcceptedFileTypes();
                acceptedExts = new ArrayList<>(accepted.size());
                acceptedMts = new ArrayList<>(accepted.size());

                for (String acceptedType : accepted) {
                    if (acceptedType.startsWith(".")) {
                        acceptedExts.add(acceptedType.substring(1));
                    } else {
                        // Entries for which MediaType.parse returns null are dropped, so an
                        // unparsable type accepts nothing.
                        Optional.ofNullable(MediaType.parse(acceptedType)).ifPresent(acceptedMts::add);
                    }
                }
                pair = new Pair<>(acceptedExts, acceptedMts);
                Pair<Collection<String>, Collection<MediaType>> newPair = acceptedTypes.putIfAbsent(question, pair);
                // If the pair has already been put into the cache by another thread in the
                // meantime, just use that one.
                if (null != newPair) {
                    pair = newPair;
                }
            }

            acceptedExts = pair.getFirst();
            acceptedMts = pair.getSecond();

            // One match is enough, either by extension or by the MIME type being a subtype of an
            // accepted media type. A .pdf upload labelled with any MIME type therefore passes
            // under the example above.
            typeAccepted = acceptedExts.contains(FileTools.getExtension(fileName))
                    || acceptedMts.stream().anyMatch(mt -> MediaTypes.isSubtype(mimeType, mt));
        }

        // Evaluate file size constraint; a maximum size of 0 or less means no limit.
        boolean sizeAccepted =
            null == question || 0 >= question.getMaxFileSize() || size <= question.getMaxFileSize();

        // This block is reached only with a non-null question, because a null question makes both
        // checks pass.
        if (!typeAccepted || !sizeAccepted) {
            StringBuilder sb = new StringBuilder();
            sb.append(messages.getString("FileConstraintViolationHeader", question.getName(), fileName));
            if (!typeAccepted) {
                sb.append(' ');
                sb.append(messages.getString("FileConstraintViolationType", acceptedExts, acceptedMts));
            }
            if (!sizeAccepted) {
                sb.append(' ');
                sb.append(
                    messages.getString("FileConstraintViolationSize", size, question.getMaxFileSize()));
            }

            String qName = question.getName();
            if (null != invalidInputLog) {
                // Violations are grouped per question as an object keyed by file name, so several
                // files of a list question can each be reported.
                if (invalidInputLog.has(qName)) {
                    invalidInputLog.getJSONObject(qName).put(fileName,
                        SurveyJsValidationTools.createReportEntry(sb.toString()));
                } else {
                    invalidInputLog.put(qName, new JSONObject().put(fileName,
                        SurveyJsValidationTools.createReportEntry(sb.toString())));
                }
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(sb.toString());
            }
        }

        // True means rejected, the reverse of the accepted flags.
        return !typeAccepted || !sizeAccepted;
    }


    /**
     * Returns the SHA-512 hashes of the files managed by this {@link AbstractFileHandler}
     * instance, with the file names as keys.
     * 
     * @return The map of {@link FileUDT} hashes.
     */
    public Map<String, byte[]> getFileHashes() {
        // The map is new, so changing it does not affect fileUdts. A null stored FileUDT maps to a
        // null hash.
        Map<String, byte[]> ret = new HashMap<>(fileUdts.size());
        for (Map.Entry<String, FileUDT> entry : fileUdts.entrySet()) {
            ret.put(entry.getKey(), null != entry.getValue() ? entry.getValue().getSHA512Hash() : null);
        }

        return ret;
    }


    /**
     * Close associated resource(s).
     */
    @Override
    public void close() throws IOException {
        // Runs the registered cleanup, which includes closing every FileUDT still held in
        // fileUdts.
        cleanup.clean();
    }
}
