package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.TypedCloneable;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.types.CloseablePair;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tika.mime.MediaType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents files in ADEPT2 and enables the usage of data objects in ADEPT2's business processes. The file
 * is initially read into a rereadable content and can be retrieved as byte array, input stream, or UDT value.
 * <p>
 * The file is managed as a new ADEPT2 object, and, thus, gets a name, encoding, and mime type. The name can differ
 * from the original one. The name as well as the encoding and mime type can easily be retrieved from the FileUDT with
 * the methods provided by this class.
 * </p>
 * <p>
 * A FileUDT <b>is</b> registered for cleanup.
 * </p>
 *
 */
public class FileUDT implements Serializable, Closeable, TypedCloneable<FileUDT> {

   private static final long serialVersionUID = 4166159344489422431L;
   private static final String XML_DATA = "data";
   private static final String XML_FILENAME = "filename";
   private static final String XML_ENCODING = "encoding";
   private static final String XML_MIMETYPE = "mimetype";
   private static final String XML_SIZE = "size";

   protected static final String CLEANUP_NAME = "FileUDTClosing";

   // store the data
   @Deprecated(since = "15.0.0", forRemoval = true)
   private byte[] data;
   /**
    * Volatile so a `null` set by `close()` in one thread is seen by the others. Every reader
    * copies it into a local before checking it.
    */
   volatile RereadableContent rrc;
   /**
    * Transient because the registration is per instance. `readObject` and `clone` register anew.
    */
   transient protected Cleanup<IOException> cleanup;
   String filename;
   String encoding;
   String mimetype;

   /**
    * Like `data`, only written during serialization, from the content's size.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private long size;

   /**
    * Create a new FileUDT Object by reading given file and using the containing file's name.
    *
    * @param file The file which shall be added to the process.
    * @deprecated Use {@link #FileUDT(File, boolean...)}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(File file) {
      this(file, file.getName());
   }

   /**
    * Create a new FileUDT Object by reading given file.
    *
    * @param file                   The file which shall be added to the process.
    * @param deprecatedEmptyVarargs This arguments is used to indicate that the new constructor must be used.
    * @throws IOException If there are problems reading the file.
    */
   public FileUDT(File file, boolean... deprecatedEmptyVarargs) throws IOException {
      // Arguments are swapped to reach the non-deprecated `(String, File)` constructor. The empty
      // varargs only keep this signature apart from `FileUDT(File)`.
      this(file.getName(), file);
   }

   /**
    * Create a new FileUDT Object by reading given file and setting given {@link File}'s name.
    *
    * @param file        The file which shall be added to the process.
    * @param newFileName The name of the file.
    * @deprecated Use {@link #FileUDT(String, File)}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(File file, String newFileName) {

      if (!file.exists()) {
         String msg = String.format("The file '%s' does not exist!", file);
         throw new RuntimeException(msg);
      }

      if (file.isDirectory()) {
         String msg = String.format("'%s' is a directory, which is not supported!", file);
         throw new RuntimeException(msg);
      }

      // Sizes above `Integer.MAX_VALUE` are rejected before reading.
      if (file.length() > Integer.MAX_VALUE) {
         String msg = String.format("'%s' has %,d bytes. The maximum supported file size is %,d bytes.",
                  file, file.length(), Integer.MAX_VALUE);
         throw new RuntimeException(msg);
      }

      try {
         try (InputStream is = new FileInputStream(file);
                  RereadableContentBuilder rcb = new RereadableContentBuilder(file.length())) {

            rrc = rcb.data(is).build();
            cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
         }
         filename = newFileName;

         // Same metadata lookup as in the current `File` constructor. Failures here are wrapped as
         // unchecked because this constructor declares no IOException.
         URLConnection con = file.toURI().toURL().openConnection();
         encoding = con.getContentEncoding();
         mimetype = con.getContentType();
         try {
            con.getInputStream().close();

         } catch (IOException | RuntimeException e) {
            // ignore
         }
      } catch (IOException e) {
         String msg = String.format("An IOException occurred while trying to initialise a FileUDT from the file '%s'.",
                  file);
         throw new UncheckedIOException(msg, e);
      }
   }

   /**
    * Create a new FileUDT Object by reading given file and setting given {@link File}'s name.
    *
    * @param newFileName The name of the file.
    * @param file        The file which shall be added to the process.
    * @throws IOException If there are problems reading the file.
    */
   public FileUDT(String newFileName, File file) throws IOException {

      if (!file.exists()) {
         String msg = String.format("The file '%s' does not exist!", file);
         throw new IllegalArgumentException(msg);
      }

      if (file.isDirectory()) {
         String msg = String.format("'%s' is a directory not a file!", file);
         throw new IllegalArgumentException(msg);
      }

      try (InputStream is = new FileInputStream(file);
               RereadableContentBuilder rcb = new RereadableContentBuilder(file.length())) {

         rrc = rcb.data(is).build();
         cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
      }

      // The name is checked only after the content is read and registered for cleanup.
      filename = ArgChecks.notBlank(newFileName, "newFileName");

      // A file URL's connection provides the content type and encoding. Its input stream is closed
      // below to release the file, and failures there are ignored because the values are already
      // read.
      URLConnection con = file.toURI().toURL().openConnection();
      encoding = con.getContentEncoding();
      mimetype = con.getContentType();
      try {
         con.getInputStream().close();

      } catch (IOException | RuntimeException e) {
         // ignore
      }
   }

   /**
    * Create a new FileUDT by reading the content of the given xml UDTValue. The FileUDT will be a clone of that which is
    * represented by the UDTValue.
    *
    * @param xml The xml UDTValue containing the file.
    * @deprecated use {@link #FileUDT(InputStream, boolean...)} or {@link #FileUDT(UDTValue, boolean...)}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(InputStream xml) {
      try (InputStream is = xml) {

         Document doc;
         doc = XMLHelperTools.getDocumentFromStream(is);

         Element file = doc.getDocumentElement();
         filename = file.getAttribute(XML_FILENAME);
         encoding = file.getAttribute(XML_ENCODING);
         mimetype = file.getAttribute(XML_MIMETYPE);

         // The first child of the root is taken as the data element. This matches the layout
         // written by `getAsXML`.
         Element dataElem = XMLHelperTools.getElement(file.getFirstChild());

         try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
            try (OutputStream os = rcb.getOutputStream()) {
               os.write(Base64.decode(dataElem.getTextContent()));
            }
            rrc = rcb.build();
            cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
         }

      } catch (XMLFormatException e) {
         String msg = String.format("A XMLFormatException occurred while trying to initialise a FileUDT "
                  + "from a xml UDTValue.");
         throw new RuntimeException(msg, e);

      } catch (IOException e) {
         String msg = String.format("An IOException occurred while trying to initialise a FileUDT from "
                  + "a xml UDTValue.");
         throw new UncheckedIOException(msg, e);
      }
   }

   /**
    * Create a new FileUDT by reading the content of the given xml UDTValue. The FileUDT will be a clone of that which is
    * represented by the UDTValue.
    *
    * @param xml                    The xml UDTValue containing the file.
    * @param deprecatedEmptyVarargs Only exists to distinguish this constructor from the deprecated one ({@link
    *                               #FileUDT(InputStream)}.
    */
   public FileUDT(InputStream xml, boolean... deprecatedEmptyVarargs) throws IOException {
      try (InputStream is = xml) {

         // The data is copied into a new content before the method returns, since the stream from
         // the pair depends on temporary content.
         Pair<FileMetaData, InputStream> pair = readFromXmlInput(is, true);
         FileMetaData fmd = pair.getFirst();

         filename = fmd.getFileName();
         encoding = fmd.getEncoding();
         mimetype = fmd.getMimeType();

         try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
            rrc = rcb.data(pair.getSecond()).build();
            cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
         }

      }
   }

   /**
    * Create a new FileUDT by reading the content of the given xml UDTValue. The FileUDT will be a clone of that which is
    * represented by the UDTValue.
    *
    * @param xml The xml UDTValue containing the file.
    * @deprecated Use {@link #FileUDT(UDTValue, boolean...)}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(UDTValue xml) {
      this(xml.getValueAsStream());
   }

   /**
    * Create a new FileUDT by reading the content of the given xml UDTValue. The FileUDT will be a clone of that which is
    * represented by the UDTValue.
    *
    * @param xml                    The xml UDTValue containing the file.
    * @param deprecatedEmptyVarargs Only exists to distinguish this constructor from the deprecated one ({@link
    *                               #FileUDT(UDTValue)}.
    */
   public FileUDT(UDTValue xml, boolean... deprecatedEmptyVarargs) throws IOException {
      Pair<FileMetaData, InputStream> pair = readFromUdtValue(xml, true);
      // `null` means the value's type is neither "File" nor "FileUDT".
      if (pair == null) {
         String msg = "The UDTValue has an unexpected type %s to be read as FileUDT.";
         msg = String.format(msg, xml.getUserDefinedType());
         throw new IllegalArgumentException(msg);
      }

      FileMetaData fmd = pair.getFirst();

      filename = fmd.getFileName();
      encoding = fmd.getEncoding();
      mimetype = fmd.getMimeType();

      try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
         rrc = rcb.data(pair.getSecond()).build();
         cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
      }
   }

   /**
    * Alternative constructor for FileUDT. In this case, the data are fully determined by the parameters. <br/>
    * The encoding is not checked at all, also not worth than an ASCII character for instance.
    *
    * @param data     The file data.
    * @param fileName The name of the file.
    * @param encoding The character encoding.
    * @param size     The calculated file size
    * @deprecated Use {@link #FileUDT(String, String, byte[])} as most parameters are redundant.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(byte[] data, String fileName, String encoding, long size) {
      this(data, fileName, encoding, (MediaType) null, size);
   }

   /**
    * Alternative constructor for FileUDT. In this case, the data are fully determined by the parameters. <br/>
    * The mime type will be tried to detect.<br/>
    * The encoding is not checked at all, also not worth than an ASCII character for instance.
    *
    * @param data     The file data.
    * @param fileName The name of the file.
    * @param encoding The character encoding.
    * @throws IOException When the data cannot be stored.
    */
   public FileUDT(String fileName, String encoding, byte[] data) throws IOException {
      this(fileName, encoding, (MediaType) null, data);
   }

   /**
    * Alternative constructor for FileUDT. In this case, the data and mimetype are fully determined by the parameters.
    * <br/>
    * The encoding is not checked at all, also not worth than an ASCII character for instance.
    *
    * @param data      The file data.
    * @param fileName  The name of the file.
    * @param encoding  The character encoding.
    * @param mime_type The mime type.
    * @param size      The calculated file size
    * @deprecated Use {@link #FileUDT(String, String, MediaType, byte[])} as most parameters are redundant.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(byte[] data, String fileName, String encoding, MediaType mime_type, long size) {
      // A mime type is detected only when none is given. Data and name are checked first because
      // detection needs both.
      this(data, fileName, encoding, mime_type != null ? mime_type.toString()
            : MediaTypes.detect(ArgChecks.notNull(data, "data"), ArgChecks.notBlank(fileName, "fileName")), size);
   }

   /**
    * Alternative constructor for FileUDT. In this case, the data and mimetype are fully determined by the parameters.
    * <br/>
    * The encoding is not checked at all, also not worth than an ASCII character for instance.
    *
    * @param fileName The name of the file.
    * @param encoding The character encoding.
    * @param mimeType The mime type.
    * @param data     The file data.
    * @throws IOException When the data cannot be stored.
    */
   public FileUDT(String fileName, String encoding, MediaType mimeType, byte[] data) throws IOException {
      this(fileName, encoding, mimeType != null ? mimeType.toString()
            : MediaTypes.detect(ArgChecks.notNull(data, "data"), ArgChecks.notBlank(fileName, "fileName")), data);
   }

   /**
    * Alternative constructor for FileUDT. The mime type is taken as given and no file encoding observations are done.
    *
    * @param data       The file contents.
    * @param filename   The name of the file.
    * @param encoding   The character encoding.
    * @param mimetype   The mime type.
    * @param size       The calculated file size
    * @deprecated Use {@link #FileUDT(String, String, String, long, InputStream)} as most parameters are redundant.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public FileUDT(byte[] data, String filename, String encoding, String mimetype, long size) {
      try {
         this.filename = ArgChecks.notNull(filename, "filename"); // data is checked below
         this.encoding = encoding; // not possible to check
         this.mimetype = mimetype; // not possible to check

         try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
            try (OutputStream os = rcb.getOutputStream()) {
               os.write(ArgChecks.notNull(data, "data"));
            }
            rrc = rcb.build();
            cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
         }

      } catch (IOException ioe) {
         String msg = String.format("Exception while trying to create a FileUDT for file '%1$s' from byte[].", filename);
         throw new UncheckedIOException(msg, ioe);
      }
   }

   /**
    * Alternative constructor for FileUDT. The mime type will be detected if it is {@code null}, but no file encoding
    * observations are done.
    *
    * @param fileName The name of the file.
    * @param encoding The character encoding.
    * @param mimeType The mime type.
    * @param data     The file contents.
    * @throws IOException When there are problems reading the input.
    */
   public FileUDT(String fileName, String encoding, String mimeType, byte[] data) throws IOException {
      // The array length is the exact expected size for the stream built from it.
      this(fileName, encoding, mimeType, ArgChecks.notNull(data, "data").length, new ByteArrayInputStream(data));
   }

   /**
    * Alternative constructor for FileUDT. The mime type will be detected if it is {@code null}. <br/>
    * The encoding is not checked at all, also not worth than an ASCII character for instance.
    *
    * @param fileName The name of the file.
    * @param encoding The character encoding.
    * @param mimeType The mime type.
    * @param size     The expected size of the data.
    * @param data     The file data.
    * @throws IOException When there are problems reading the input.
    */
   public FileUDT(String fileName, String encoding, String mimeType, long size, InputStream data) throws IOException {
      filename = ArgChecks.notBlank(fileName, "fileName");
      this.encoding = encoding;

      // The size is passed to the builder only as expected size; the stream is read to its end.
      try (RereadableContentBuilder rcb = new RereadableContentBuilder(size)) {
         rrc = rcb.data(ArgChecks.notNull(data, "data")).build();
         cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);
      }
      // The input stream is consumed by the builder, so detection reads a fresh stream from the
      // stored content.
      if (mimeType != null) {
         mimetype = mimeType;

      } else {
         try (InputStream is = rrc.getInputStream()) {
            mimetype = MediaTypes.detect(is, fileName);
         }
      }
   }

   /**
    * Get this FileUDT's value as byte array. This may need a lot of memory, <b>use with caution</b>!
    *
    * @return This FileUDT's value as byte array.
    * @deprecated Use {@link #getBytes()}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public byte[] getData() {
      try {
         return getBytes();
      } catch (IOException ioe) {
         String msg = String.format("Exception while trying to get the value of FileUDT '%1$s' as array.", filename);
         throw new UncheckedIOException(msg, ioe);
      }
   }

   /**
    * Get this FileUDT's value as byte array. This may need a lot of memory, <b>use with caution</b>!
    *
    * @return This FileUDT's value as byte array.
    * @throws IOException If this FileUDT has been closed already or the value is too big for an array.
    */
   public byte[] getBytes() throws IOException {
      // The volatile field is read once so a concurrent `close()` setting it to `null` cannot
      // happen between the check and the use.
      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new IOException("Cannot get content as byte[], FileUDT has been closed.");
      }
      try (InputStream is = new BufferedInputStream(getInputStream())) {
         long size = rrc.getSize();
         // 2,147,483,639 is `Integer.MAX_VALUE` - 8, the usual largest array length a JVM
         // allocates. Checking before the cast keeps `(int) size` from overflowing.
         if (2_147_483_639L < size) {
            String msg = String.format("The value of the FileUDT '%1$s' is %2$,d long. This is too big for an array.",
                  filename, size);
            throw new IOException(msg);
         }
         try (ByteArrayOutputStream baos = new ByteArrayOutputStream((int) size)) {
            is.transferTo(baos);
            return baos.toByteArray();
         }
      }
   }

   /**
    * Get an {@link InputStream} that permits reading this FileUDT's value.
    *
    * @return This FileUDT's value as stream.
    */
   public InputStream getInputStream() throws IOException {
      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new IOException("Cannot get content as InputStream, FileUDT has been closed.");
      }
      return rrc.getInputStream();
   }

   /**
    * Get the file name.
    *
    * @return The file name.
    */
   public String getFileName() {
      return filename;
   }

   /**
    * Get the encoding used for storing the data.
    *
    * @return The encoding used for storing the data.
    */
   public String getEncoding() {
      return encoding;
   }

   /**
    * Get the mime type of the file data.
    *
    * @return The mime type of the file data.
    */
   public String getMimeType() {
      return mimetype;
   }

   /**
    * Get the size of the stored data.
    *
    * @return The size of the stored data.
    */
   public long getSize() {
      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new UncheckedIOException(new IOException("Cannot get content size, FileUDT has been closed."));
      }
      return rrc.getSize();
   }

   /**
    * Get a human readable representation for the size of the stored data.
    *
    * @return A human readable representation for the size of the stored data.
    */
   public String getSizeString() {
      long size = getSize();
      StringBuilder ret = new StringBuilder();
      // Zero or negative sizes get no unit, e.g. "0". Values truncate: 2,047 gives "2047 Bytes of
      // Data", 2,048 gives "2 KB of Data", and 3,000,000 gives 2,929 KB, then "2 MB of Data".
      if (size > 0) {
         if (size < 2048) {
            ret.append(" Bytes of Data");
         } else {
            size /= 1024;
            if (size < 2048) {
               ret.append(" KB of Data");
            } else {
               size /= 1024;
               ret.append(" MB of Data");
            }
         }
      }
      ret.insert(0, size);
      return ret.toString();
   }

   /**
    * Get the SHA512 hash of the data.
    *
    * @return The SHA512 hash of the data.
    */
   public byte[] getSHA512Hash() {
      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new UncheckedIOException(new IOException("Cannot get SHA-512 hash, FileUDT has been closed."));
      }
      return rrc.getSHA512Hash();
   }

   /**
    * Returns a UDT Value containing an xml document that stores all relevant informations regarding the
    * <code>this</code> FileUDT.<br/>
    * This xml UDTValue has following form:
    * <pre><code>&lt;?xml version="1.0"?&gt;
    *      &lt;fileUDT filename="" encoding="" mimetype="" size=""&gt;
    *              &lt;data&gt; base64 encoded data &lt;/data&gt;
    *      &lt;/fileUDT&gt;
    * </code></pre>
    *
    * @return An xml UDTValue which contains the informations regarding <code>this</code> FileUDT.
    * @deprecated This method will be removed, use {@link #toUdtValue()} or translate existing UDTValues using
    * {@link #readFromUdtValue(UDTValue, boolean, String...)}
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public UDTValue getAsXML() {

      Document doc = XMLHelperTools.createDocument();
      Element file = doc.createElement("fileUDT");

      file.setAttributeNS(null, "filename", filename);
      file.setAttributeNS(null, "encoding", encoding);
      file.setAttributeNS(null, "mimetype", mimetype);
      file.setAttributeNS(null, "size", Long.toString(rrc.getSize()));

      Element fileData = doc.createElement("data");
      fileData.setTextContent(Base64.encodeBytes(getData()));

      file.appendChild(fileData);

      doc.appendChild(file);

      try {
         return new ADEPT2UDTValue(XMLHelperTools.getByteArrayForDocument(doc), "File");

      } catch (IOException e) {
         String msg = String.format("An IOException occurred while trying to write a FileUDT to a xml UDTValue.");
         throw new UncheckedIOException(msg, e);
      }
   }

   /**
    * Computes an xml UDT value representing the informations stored in <code>this</code> FileUDT and returns it. This
    * uses no {@link Document}s, but streams the content.
    *
    * @return An xml UDTValue which contains the informations regarding <code>this</code> FileUDT.
    * @throws IOException If this FileUDT has been closed or writing the XML fails.
    */
   public UDTValue toUdtValue() throws IOException {

      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new IOException("Cannot get UDTValue, FileUDT has been closed.");
      }

      // reserve about twice the size, as binary data is base64 encoded
      try (RereadableContentBuilder rcb = new RereadableContentBuilder(2 * rrc.getSize())) {

         // write xml to obtain a UDT value
         Charset utf8 = StandardCharsets.UTF_8;
         XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
         try (OutputStream os = rcb.getOutputStream()) {
            XMLStreamWriter xsw = outputFactory.createXMLStreamWriter(os, utf8.toString());
            xsw.writeStartDocument(utf8.toString(), "1.0");
            try {
               xsw.writeStartElement("fileUDT");
               try {
                  xsw.writeAttribute("filename", filename);
                  // `null` encoding or mime type is omitted rather than written. Reading it back
                  // yields `null` again.
                  if (encoding != null) {
                     xsw.writeAttribute("encoding", encoding);
                  }
                  if (mimetype != null) {
                     xsw.writeAttribute("mimetype", mimetype);
                  }
                  xsw.writeAttribute("size", Long.toString(rrc.getSize()));

                  // The Base64 data bypasses the writer. The empty text and the flush below must
                  // complete `<data>` in `os` first. Otherwise the buffered `>` would follow the
                  // data and the document would be malformed.
                  xsw.writeStartElement("data");
                  try {
                     // this will force the start tag to be completed
                     xsw.writeCharacters("");
                     // write out the start tag, i.e., add '>'
                     xsw.flush();
                     // write the data directly to the output stream, i.e., without using the XMLStreamWriter
                     StreamTools.writeBase64To(rrc.getInputStream(), os, true);

                  } finally {
                     // this will add '</data>'
                     xsw.writeEndElement();
                  }

               } finally {
                  // this will add '</fileUDT>'
                  xsw.writeEndElement();
               }
            } finally {
               // this will close the document
               xsw.writeEndDocument();
            }
            xsw.flush();
            xsw.close();

         } catch (XMLStreamException xse) {
            String msg = String.format("Writing the content of file '%1$s' to XML failed.", filename);
            throw new IOException(msg, xse);
         }

         // The XML is built completely before the UDT value is created, so the value sees the
         // finished document.
         try (RereadableContent rc = rcb.build()) {
            // create udt value
            return new ADEPT2UDTValue(rc.getInputStream(), "File");
         }
      }
   }

   /**
    * Reads FileMetaData and, if desired, a base64-encoded input stream of data from the given xml {@link InputStream}.
    *
    * @param xml         The stream of xml data to read the file info from.
    * @param readContent If false, the resulting pair will contain {@code null} as second member instead of the data.
    * @return A {@link Pair} with file info (name, encoding, and mimetype) and (as second element, if readContent was
    * true) decoded (this means NOT Base64 encoded) binary data stream.
    */
   protected static CloseablePair<FileMetaData, InputStream> readFromXmlInput(InputStream xml, boolean readContent)
         throws IOException {

      String fileName = null;
      String encoding = null;
      String mimeType = null;
      // -1 marks a document without a size attribute.
      long size = -1;
      InputStream data = null;

      Charset cs = StandardCharsets.UTF_8;
      XMLInputFactory xif = XMLInputFactory.newFactory();
      // DTDs and external entities are turned off, so the value cannot make the parser load other
      // documents or expand declared entities.
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      if (!xml.markSupported()) {
         xml = new BufferedInputStream(xml);
      }
      // Rereading restarts at this mark. The stream must support `mark`/`reset`, which is why it
      // was wrapped above.
      xml.mark(1024);

      boolean charsetChanged;
      // The document is parsed once with UTF-8 and parsed again from the mark only if its
      // declaration names a different charset. On the second pass `cs` already equals the declared
      // charset, so the loop runs at most twice for one declaration.
      do {
         xml.reset();
         charsetChanged = false;

         try {
            // The reader is not closed, since closing it would close `xml` before the next pass.
            InputStreamReader isr = new InputStreamReader(xml, cs);
            XMLStreamReader xsr = xif.createXMLStreamReader(isr);

            // Once the charset changes, the rest of this pass is skipped so that no attribute or
            // data is taken from text decoded with the wrong charset.
            while (XMLStreamConstants.END_DOCUMENT != xsr.getEventType() && !charsetChanged) {

               // The encoding is only reported at START_DOCUMENT. A document without a declaration
               // keeps UTF-8.
               if (XMLStreamConstants.START_DOCUMENT == xsr.getEventType() && null != xsr.getEncoding()) {
                  Charset newCs = Charset.forName(xsr.getEncoding());
                  if (!cs.equals(newCs)) {
                     charsetChanged = true;
                     cs = newCs;
                  }
               }

               // The `!charsetChanged` guard keeps an element on the aborted pass from being read.
               if (xsr.isStartElement() && xsr.hasName() && !charsetChanged) {
                  if ("fileUDT".equals(xsr.getLocalName())) {
                     for (int i = 0; i < xsr.getAttributeCount(); i++) {
                        String attrName = xsr.getAttributeLocalName(i);
                        if ("filename".equals(attrName)) {
                           fileName = xsr.getAttributeValue(i);
                        } else if ("encoding".equals(attrName)) {
                           encoding = xsr.getAttributeValue(i);
                        } else if ("mimetype".equals(attrName)) {
                           mimeType = xsr.getAttributeValue(i);
                        } else if ("size".equals(attrName)) {
                           // A non-numeric size makes `parseLong` throw `NumberFormatException`,
                           // which is not wrapped into an IOException.
                           size = Long.parseLong(xsr.getAttributeValue(i));
                        }
                     }

                  } else if ("data".equals(xsr.getLocalName())) {
                     // Attributes are taken from `fileUDT`, which precedes `data`. Leaving at
                     // `data` therefore still yields complete metadata, with `null` as the data.
                     if (readContent) {
                        // skip events until the character section, the end of the element or the document is reached
                        int next = xsr.next();
                        // The text may be preceded by other events, e.g. comments. END_ELEMENT or
                        // END_DOCUMENT means `<data/>` or `<data></data>`, i.e. an empty file.
                        while (XMLStreamConstants.CHARACTERS != next
                              && XMLStreamConstants.END_ELEMENT != next
                              && XMLStreamConstants.END_DOCUMENT != next) {
                           next = xsr.next();
                        }
                        if (XMLStreamConstants.CHARACTERS != next) {
                           // if no characters were found, then the file is empty
                           data = new ByteArrayInputStream(new byte[0]);

                        } else {
                           // A parser may split long text into several CHARACTERS events, so all
                           // consecutive ones are joined in a temporary content. Base64 text is
                           // ASCII, so writing it as UTF-8 keeps it byte for byte.
                           try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
                              try (Writer osw = new OutputStreamWriter(rcb.getOutputStream(), StandardCharsets.UTF_8)) {
                                 // write all the characters to a temporary content
                                 while (XMLStreamConstants.CHARACTERS == next) {
                                    osw.write(xsr.getText());
                                    next = xsr.next();
                                 }
                              }

                              try (RereadableContent rc = rcb.build()) {
                                 // Only whitespace-free, non-empty text is decoded. An empty
                                 // buffer yields an empty stream instead of a decoder on nothing.
                                 if (0 >= rc.getSize()) {
                                    data = new ByteArrayInputStream(new byte[0]);
                                 } else {
                                    data = StreamTools.fromBase64(rc.getInputStream());
                                 }
                              }
                           }
                        }
                     } else {
                        // Without content the remaining XML, including the large Base64 text, is
                        // not parsed at all.
                        break; // skip remaining xml content
                     }
                  }
               }

               // move to the next event
               if (xsr.hasNext()) {
                  xsr.next();
               }
            }
            xsr.close();

         } catch (XMLStreamException xse) {
            String msg = String.format("Reading the content of file '%1$s' from XML (UDTValue/InputStream) failed.",
                  fileName);
            throw new IOException(msg, xse);
         }
      } while (charsetChanged);

      // `FileMetaData` rejects a `null` file name. A document without a `fileUDT` element or
      // without a `filename` attribute therefore fails here rather than returning a pair.
      return new CloseablePair<>(new FileMetaData(fileName, encoding, mimeType, size), data);
   }

   /**
    * Reads FileMetaData and, if desired, a base64-encoded input stream of data from the given {@link
    * UDTValue udt}.<br> Notes:
    * <ul>
    *   <li>The data stream will be null, if readContent is true, but no data stream is found inside the
    *   UDTValue.</li>
    * </ul>
    *
    * @param udt         The udt to read the file info from.
    * @param readContent If false, the resulting pair will contain {@code null} as second member instead of the data.
    * @return A {@link Pair} with file info (name, encoding, and mimetype) and (as second element, if readContent was
    * true) decoded (this means NOT Base64 encoded) binary data stream.
    */
   protected static Pair<FileMetaData, InputStream> readFromUdtValue(UDTValue udt, boolean readContent)
         throws IOException {
      return readFromUdtValue(udt, readContent, "File", "FileUDT");
   }

   /**
    * Reads FileMetaData and, if desired, a base64-encoded input stream of data from the given {@link
    * UDTValue udt}.<br> Notes:
    * <ul>
    *   <li>The data stream will be null, if readContent is true, but no data stream is found inside the
    *   UDTValue.</li>
    * </ul>
    *
    * @param udt          The udt to read the file info from.
    * @param readContent  If false, the resulting pair will contain {@code null} as second member instead of the data.
    * @param acceptedUdts A list of all FileUDT types that are accepted. If no valid Udt is given, {@code null} is
    *                     returned.
    * @return A {@link Pair} with file info (name, encoding, and mimetype) and (as second element, if readContent was
    * true) decoded (this means NOT Base64 encoded) binary data stream.
    */
   protected static Pair<FileMetaData, InputStream> readFromUdtValue(UDTValue udt, boolean readContent,
         String... acceptedUdts) throws IOException {

      Pair<FileMetaData, InputStream> ret = null;
      // A type not in `acceptedUdts` yields `null` without reading the value.
      if (ArrayTools.contains(acceptedUdts, udt.getUserDefinedType())) {
         try (InputStream is = udt.getInputStream()) {
            ret = readFromXmlInput(is, readContent);
         }
      }
      return ret;
   }

   /**
    * Get the meta data of given {@link UDTValue udt}.
    *
    * @param udt The udt to read the file info from. It has to be of the type File or FileUDT, otherwise, {@code
    *            null} is returned.
    * @return The {@link FileMetaData} inside given {@link UDTValue udt}.
    * @throws IOException If there could not be read any data from given {@link UDTValue udt}.
    */
   public static FileMetaData getFileUdtMetaData(UDTValue udt) throws IOException {
      // The data is not decoded; only the metadata is parsed.
      Pair<FileMetaData, InputStream> p = readFromUdtValue(udt, false);
      return p != null ? p.getFirst() : null;
   }

   @Override
   public void close() throws IOException {
      // After the first close `cleanup` is `null`, so repeated calls do nothing. With
      // `skipClosing()` the references stay, and the content may still be read.
      if (cleanup != null) {
         try {
            cleanup.clean();
         } finally {
            if (!StreamTools.skipClosing()) {
               rrc = null;
               cleanup = null;
            }
         }
      }
   }

   /**
    * Write this FileUDT object to an {@link ObjectOutputStream}.
    *
    * @param out The {@link ObjectOutputStream} to write to.
    * @throws IOException If this FileUDT has been closed or writing fails.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      RereadableContent rrc = this.rrc;
      if (rrc == null) {
         throw new IOException("Cannot write closed FileUDT.");
      }

      // Fields are written explicitly because `rrc` is not serialized as an object. Its slot
      // carries the same byte array as `data`.
      ObjectOutputStream.PutField fields = out.putFields();
      byte[] arr = getBytes();
      // the content is written for the deprecated data field as well as for rrc
      fields.put("data", arr);
      fields.put("rrc", arr);
      fields.put("filename", filename);
      fields.put("encoding", encoding);
      fields.put("mimetype", mimetype);
      fields.put("size", rrc.getSize());
      out.writeFields();
   }

   /**
    * Read this FileUDT object from an {@link ObjectInputStream}.
    *
    * @param in The {@link ObjectInputStream} to read from.
    * @throws ClassNotFoundException If the class of a serialized object cannot be found.
    * @throws IOException            If reading fails.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      ObjectInputStream.GetField fields = in.readFields();

      byte[] arr;
      // Streams from classes that only had `data` lack an `rrc` field. Both fields default to an
      // empty array, giving an empty content.
      if (fields.getObjectStreamClass().getField("rrc") != null) {
         arr = (byte[]) fields.get("rrc", new byte[0]);
      } else {
         // fall back to the deprecated data field
         arr = (byte[]) fields.get("data", new byte[0]);
      }

      try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
         try (OutputStream os = rcb.getOutputStream()) {
            os.write(arr);
         }
         rrc = rcb.build();
      }
      // Registration happens after `rrc` is built, since the task closes exactly that content.
      cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, rrc);

      // Missing metadata fields become empty strings here, whereas the constructors leave encoding
      // and mime type `null`.
      filename = (String) fields.get("filename", "");
      encoding = (String) fields.get("encoding", "");
      mimetype = (String) fields.get("mimetype", "");
   }

   @Override
   public FileUDT clone() {
      try {
         // `super.clone()` shares `rrc` with the original. The content is copied so closing either
         // object does not close the other's data.
         FileUDT ret = (FileUDT) super.clone();
         if (ret.rrc != null) {
            try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
               ret.rrc = rcb.data(ret.rrc.getInputStream()).build();
            }
         }
         // The clone gets its own cleanup, since the copied field still refers to the original's
         // registration.
         ret.cleanup = Cleanup.register(ret, IOException.class).addTask(CLEANUP_NAME, ret.rrc);
         return ret;

      } catch (CloneNotSupportedException cnse) {
         String msg = "A superclass threw a CloneNotSupportedException, however, cloning a FileUDT is legal. "
               + "Something seems wrong with the JRE.";
         throw new RuntimeException(msg, cnse);

      } catch (IOException ioe) {
         throw new UncheckedIOException(ioe);
      }
   }

   /**
    * Collection for meta information used in the constructor of {@link FileUDT}.
    */
   public static class FileMetaData implements Serializable {

      private static final long serialVersionUID = 1L;

      final protected String fileName;
      final protected String encoding;
      final protected String mimeType;
      final protected long size;

      protected FileMetaData(String fileName, String encoding, String mimeType, long size) {
         this.fileName = ArgChecks.notNull(fileName, "fileName");
         this.encoding = encoding;
         this.mimeType = mimeType;
         this.size = size;
      }

      /**
       * @return The name of the file.
       */
      public String getFileName() {
         return fileName;
      }

      /**
       * @return The encoding name.
       */
      public String getEncoding() {
         return encoding;
      }

      /**
       * @return The mime type of the file.
       */
      public String getMimeType() {
         return mimeType;
      }

      /**
       * @return the size of the file.
       */
      public long getSize() {
         return size;
      }
   }
}
