package de.bellero.adept2.util.xml;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.AttributedInputStream;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.apache.commons.io.input.ReaderInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utilities for handling XML documents.
 */
public class XMLHelperTools
{

   /** @deprecated use {@link #DEFAULT_ENCODING} */
   @Deprecated
   public static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   /** the default encoding in which strings are encoded */
   public static final String DEFAULT_ENCODING = ENCODING;

   /** the default {@link Logger} */
   protected static final Logger logger = LoggerTools.getLogger(XMLHelperTools.class);

   /**
    * "&" must stay first: each replacement below adds a new "&", and any pair processed after an
    * "&" pass would have its own output escaped again. For example "<" would become "&amp;lt;"
    * instead of "&lt;".
    */
   private static final String[][] XML_ENTITIES = new String[][] { { "&", "&amp;" }, //$NON-NLS-1$ //$NON-NLS-2$
      { "<", "&lt;" }, //$NON-NLS-1$ //$NON-NLS-2$
      { ">", "&gt;" }, //$NON-NLS-1$ //$NON-NLS-2$
      { "'", "&apos;" }, //$NON-NLS-1$ //$NON-NLS-2$
      { "\"", "&quot;" } //$NON-NLS-1$ //$NON-NLS-2$
   };

   /**
    * Checks the given <code>docTree</code> against the given <code>schema</code>.
    *
    * @param docTree the {@link Node} to be validated against the given <code>schema</code>.
    * @param schema  the {@link Schema} with which the given <code>docTree</code> shall be validated.
    * @return <code>true</code> if validation was successful, <code>false</code> otherwise.
    */
   public static boolean isValid(Node docTree, Schema schema)
   {
      // Only a validation failure yields false. Other exceptions from validation propagate.
      try
      {
         validateDocument(docTree, schema);
         return true;
      }
      catch (XMLFormatException ex)
      {
         // On failure the stack trace and the serialized document go to standard error. If
         // serializing fails, false is still returned.
         ex.printStackTrace();
         try
         {
            String msg = "The following XML is not valid:\n%s"; //$NON-NLS-1$
            String nodeString = getXMLStringForDocument(docTree);
            msg = String.format(msg, nodeString);
            System.err.println(msg);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
         return false;
      }
   }

   /**
    * Checks the given source <code>in</code> against the given <code>schema</code>.
    *
    * @param in the {@link InputStream} to be validated against the given <code>schema</code>.
    * @param schema  the {@link Schema} with which the given <code>in</code> shall be validated.
    * @return <code>true</code> if validation was successful, <code>false</code> otherwise.
    */
   public static boolean isStreamValid(InputStream in, Schema schema)
   {
      try
      {
         validateStream(in, schema);
         return true;
      }
      catch (XMLFormatException ex)
      {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Checks the given {@link Node} against the given {@link Schema}, printing the
    * XML contents if validation fails.
    *
    * @param docTree the {@link Node} to be validated against the given {@link Schema}.
    * @param schema  the {@link Schema} with which the given <code>docTree</code> shall be validated.
    * @throws XMLFormatException if the given {@link Node} isn't validating against the given {@link Schema}.
    * @exception IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static void validateAndPrintDoc(Node docTree, Schema schema) throws XMLFormatException, IOException
   {
      try
      {
         validateDocument(docTree, schema);
      }
      catch (XMLFormatException ex)
      {
         // The document is printed to standard output between separator lines, then the original
         // exception is rethrown unchanged.
         System.out.println("--------------------------------------------------"); //$NON-NLS-1$
         System.out.println(getXMLStringForDocument(docTree));
         System.out.println("--------------------------------------------------"); //$NON-NLS-1$
         throw ex;
      }
   }

   /**
    * Checks the given {@link Node} that represents the root node of an XML
    * document against the given {@link Schema}.
    *
    * @param doc the {@link Node} representing the root node of an XML
    *            document, that will be validated against the given {@link Schema}.
    * @param schema the {@link Schema} used for validation.
    * @throws XMLFormatException if the given {@link Node} isn't validating against
    *            the given {@link Schema}.
    */
   public static void validateDocument(Node doc, Schema schema) throws XMLFormatException
   {
      ArgChecks.notNull(schema, "schema"); //$NON-NLS-1$
      try
      {
         Validator xmlValidator = schema.newValidator();
         // A new Validator is created per call. The Schema may be shared, but a Validator is not
         // meant for concurrent use.
         xmlValidator.validate(new DOMSource(doc));
      }
      catch (SAXException ex)
      {
         throw new XMLFormatException(ex);
      }
      catch (IOException ioe)
      {
         // The DOM tree is already in memory, so an IOException here is treated as a broken
         // invariant and thrown unchecked rather than as a validation failure.
         String msg =
            "IOException encountered where none should have been thrown, since no files or other external sources were involved!"; //$NON-NLS-1$
         logger.log(Level.SEVERE, msg, ioe);
         throw new IllegalStateException(msg, ioe);
      }
   }

   /**
    * Checks the given source <code>in</code> against the given <code>schema</code>.
    *
    * @param in the {@link InputStream} to be validated against the given <code>schema</code>.
    * @param schema  the {@link Schema} with which the given <code>in</code> shall be validated.
    * @throws XMLFormatException if the given {@link InputStream} isn't validating against the given {@link Schema}.
    */
   public static void validateStream(InputStream in, Schema schema) throws XMLFormatException
   {
      // Only the schema is checked; in is passed on as given and is not closed by this method.
      ArgChecks.notNull(schema, "schema"); //$NON-NLS-1$
      try
      {
         Validator xmlValidator = schema.newValidator();
         xmlValidator.validate(new StreamSource(in));
      }
      catch (SAXException ex)
      {
         throw new XMLFormatException(ex);
      }
      catch (IOException ioe)
      {
         // IO failures while reading the stream become IllegalStateException, not
         // XMLFormatException, so they propagate out of isStreamValid instead of producing false.
         String msg =
            "IOException encountered where none should have been thrown, since no files or other external sources were involved!"; //$NON-NLS-1$
         logger.log(Level.SEVERE, msg, ioe);
         throw new IllegalStateException(msg, ioe);
      }
   }

   /**
    * Replaces special characters of the given <code>string</code> with XML entities.
    * Affected are &amp;, &lt;, &gt;, ' and &quot;.
    *
    * @param string the {@link String} that shall be modified.
    * @return the new String
    */
   public static String replaceWithXMLEntities(String string)
   {
      StringBuilder sb = new StringBuilder(string);

      for (String[] entPair : XML_ENTITIES)
      {
         String entity = entPair[0];
         String replacement = entPair[1];

         int index, offset = 0;
         while ((index = sb.indexOf(entity, offset)) != -1)
         {
            sb.replace(index, index + entity.length(), replacement);
            // The scan restarts after the inserted replacement, so the inserted text is never
            // searched again. This matters for "&", whose replacement "&amp;" contains "&" and
            // would otherwise be matched forever. For example, in "a&b" the match is at 1, the
            // text becomes "a&amp;b", and the search resumes at 1 + 5 = 6.
            offset = index + replacement.length();
         }
      }

      return sb.toString();
   }

   /**
    * Returns an {@link Document XML document} built from the given <code>string</code>.
    * The given <code>string</code> will be read with the {@link Charset} {@link #DEFAULT_ENCODING}.
    *
    * @param string the {@link String} from which an XML document shall be built.
    * @param schema the {@link Schema} used for validating the new {@link Document}
    *            (with {@link #validateDocument(Node, Schema)}). No validation will
    *            be performed if <code>null</code> is given.
    * @return a new {@link Document}.
    * @throws XMLFormatException if the given <code>string</code> will not validate against the given {@link Schema}.
    * @throws IOException if an IO-error occurs while the given <code>string</code> is read.
    */
   public static Document getDocumentFromString(String string, Schema schema) throws XMLFormatException, IOException
   {

      // The string is encoded to UTF-8 bytes and the parser detects the encoding from those bytes.
      // A string whose XML declaration names another encoding would therefore be decoded with the
      // wrong charset.
      try (ReaderInputStream ris = ReaderInputStream.builder().setCharset(DEFAULT_ENCODING).setReader(new StringReader(string))
         .get())
      {

         // The try block closes the bridging stream after parsing, even if parsing or validation
         // throws.
         return getDocumentFromStream(ris, schema, null, true);
      }
   }

   /**
    * Returns an {@link Document XML document} built from the file identified by
    * the given {@link File File object}.
    *
    * @param file the {@link File File object} that identifies the file from which
    *            an {@link Document XML document} shall be built.
    * @param schema the {@link Schema} used for validating the new {@link Document}
    *            (with {@link #validateDocument(Node, Schema)}). No validation will
    *            be performed if <code>null</code> is given.
    * @param handler the {@link ErrorHandler} to be used if an error occurs in the
    *           {@link DocumentBuilder main DocumentBuilder}. Will be ignored if <code>null</code> is given.
    * @return a new {@link Document}.
    * @throws XMLFormatException if the given file will not validate against the given {@link Schema}.
    * @throws FileNotFoundException if the given {@link File file} does not exist.
    * @throws IOException if an IO-error occurs while the given {@link File file} is read.
    */
   public static Document getDocumentFromFile(File file, Schema schema, ErrorHandler handler)
      throws XMLFormatException, FileNotFoundException, IOException
   {

      ArgChecks.notNull(file, "file");
      // The try block closes the file stream whether parsing succeeds or fails.
      try (InputStream in = new FileInputStream(file))
      {
         return getDocumentFromStream(in, schema, handler, true);
      }
      catch (FileNotFoundException ex)
      {
         // Only a missing file is logged here; other IO errors pass through and are logged during
         // parsing.
         logger.log(Level.SEVERE, "File not found: " + file.toString(), ex); //$NON-NLS-1$
         throw ex;
      }
   }

   /**
    * Returns an {@link Document XML document} built from the given input stream.
    *
    * @param in the {@link InputStream} that contains the contents of the new
    *           {@link Document}. The <code>in</code> stream needs to be
    *           XML-compliant, otherwise an {@link XMLFormatException} is thrown
    *           during the creation of the {@link Document}.
    * @return a new {@link Document}.
    * @throws XMLFormatException if there is an error parsing the XML document.
    * @throws IOException if an IO-error occurs while the given <code>in</code> {@link InputStream} is read.
    *
    * @see #getDocumentFromStream(InputStream, Schema, ErrorHandler, boolean)
    */
   public static Document getDocumentFromStream(InputStream in) throws XMLFormatException, IOException
   {
      // Defaults: no schema, no error handler, namespace-aware.
      return getDocumentFromStream(in, null, null, true);
   }

   /**
    * Returns an {@link Document XML document} built from the given {@link InputSource}.
    *
    * @param in the {@link InputSource} that contains the contents of the new {@link Document}.
    * @return a new {@link Document}.
    * @throws XMLFormatException if there is an error parsing the XML document.
    * @throws IOException if an IO-error occurs while the given <code>in</code> {@link InputSource} is read.
    *
    * @see #getDocumentFromSource(InputSource, Schema, ErrorHandler, boolean)
    */
   public static Document getDocumentFromSource(InputSource in) throws XMLFormatException, IOException
   {
      return getDocumentFromSource(in, null, null, true);
   }

   /**
    * Returns an {@link Document XML document} built from the given {@link InputStream}.
    *
    * @param in the {@link InputStream} that contains the contents of the new
    *           {@link Document}. The <code>in</code> stream needs to be XML-
    *           compliant, otherwise an {@link XMLFormatException} is thrown during
    *           the creation of the {@link Document}.
    * @return a new {@link Document}.
    * @param schema     the {@link Schema} used to validate the newly created {@link Document}
    *           (with {@link #validateDocument(Node, Schema)}). No validation will
    *           be performed if <code>null</code> is given.
    * @param errorHandler  the {@link ErrorHandler} to be used in the main {@link DocumentBuilder}. Will
    *           be ignored if <code>null</code> is given.
    * @param namespaceAware tells whether the DocumentBuilder should be namespace-aware.
    * @throws XMLFormatException if there is an error parsing the XML document.
    * @throws IOException if an IO-error occurs while the given <code>in</code> {@link InputStream} is read.
    */
   public static Document getDocumentFromStream(InputStream in, Schema schema, ErrorHandler errorHandler,
         boolean namespaceAware) throws XMLFormatException, IOException
   {
      // No encoding is set on the InputSource, so the parser determines it from the bytes and any
      // XML declaration.
      return getDocumentFromSource(new InputSource(in), schema, errorHandler, namespaceAware);
   }

   /**
    * Returns an {@link Document XML document} built from the given {@link InputSource}.
    *
    * @param inSrc the {@link InputSource} that contains the contents of the new
    *           {@link Document}. The <code>inSrc</code> needs to be XML-
    *           compliant, otherwise an {@link XMLFormatException} is thrown during
    *           the creation of the {@link Document}.
    * @return a new {@link Document}.
    * @param schema     the {@link Schema} used to validate the newly created {@link Document}
    *           (with {@link #validateDocument(Node, Schema)}). No validation will
    *           be performed if <code>null</code> is given.
    * @param errorHandler  the {@link ErrorHandler} to be used in the main {@link DocumentBuilder}. Will
    *           be ignored if <code>null</code> is given.
    * @param namespaceAware tells whether the DocumentBuilder should be namespace-aware.
    * @throws XMLFormatException if there is an error parsing the XML document.
    * @throws IOException if an IO-error occurs while the given <code>inSrc</code> {@link InputSource} is read.
    */
   public static Document getDocumentFromSource(InputSource inSrc, Schema schema, ErrorHandler errorHandler,
         boolean namespaceAware) throws XMLFormatException, IOException
   {
      DocumentBuilder dbs;
      Document docTree;
      // A fresh factory is created for every call, so the feature settings here never leak between
      // calls with different namespaceAware values.
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      domFactory.setNamespaceAware(namespaceAware);
      // do not perform validation, since we will do it ourselves
      domFactory.setValidating(false);
      try
      {
         // do not resolve external entities or external DTDs
         domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
         // These features keep the parser from loading external entities and external DTDs. An
         // implementation that does not support one of them throws ParserConfigurationException,
         // which is turned into a RuntimeException below.
         domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
         domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
         domFactory.setXIncludeAware(false);
         dbs = domFactory.newDocumentBuilder();
         // Without a handler, the builder keeps its default error reporting.
         if (errorHandler != null)
         {
            dbs.setErrorHandler(errorHandler);
         }
         // Parsing errors arrive as SAXException and become XMLFormatException. Schema validation
         // only happens after a successful parse, and only when a schema was given.
         docTree = dbs.parse(inSrc);
         if (schema != null)
         {
            validateDocument(docTree, schema);
         }
         return docTree;
      }
      catch (IOException ex)
      {
         // The IOException is logged here and rethrown unchanged, so callers of the file and
         // stream variants see the original exception.
         logger.log(Level.SEVERE, "An IOException occurred while reading the document!", ex); //$NON-NLS-1$
         throw ex;
      }
      catch (ParserConfigurationException ex)
      {
         String message = "A configuration error occurred while creating the XML parser!"; //$NON-NLS-1$
         logger.log(Level.SEVERE, message, ex);
         throw new RuntimeException(message, ex);
      }
      catch (SAXException ex)
      {
         throw new XMLFormatException(
            "An error occurred while parsing the document" //$NON-NLS-1$
            , ex);
      }
   }

   /**
    * Creates a namespace-aware {@link Document XML document}.
    *
    * @return the created {@link Document}
    */
   public static Document createDocument()
   {
      DocumentBuilder domBuilder;
      Document docTree;
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // Namespace-aware like the parsing defaults, so getTagName finds local names on elements
         // created with the namespace DOM methods.
         dbf.setNamespaceAware(true);
         domBuilder = dbf.newDocumentBuilder();
      }
      catch (ParserConfigurationException pce)
      {
         String message = "Could not get document builder: " + pce.toString(); //$NON-NLS-1$
         logger.log(Level.SEVERE, message, pce);
         throw new RuntimeException(message, pce);
      }
      docTree = domBuilder.newDocument();
      return docTree;
   }

   /**
    * Returns a {@link String} that identifies the specified <code>docTree</code> {@link Node}.
    * This is a convenience function for {@link #getXMLStringForDocument(Node, boolean)}.
    *
    * @param docTree the {@link Node DOM Node} that contains the {@link Document} whose character stream representation
    *           shall be returned.
    * @return {@link String String object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static String getXMLStringForDocument(Node docTree) throws IOException
   {
      return getXMLStringForDocument(docTree, true);
   }

   /**
    * Returns a {@link String} that identifies the specified <code>docTree</code> {@link Node}.
    *
    * @param docTree    the {@link Node DOM Node} that contains the {@link Document} whose character stream representation
    *         shall be returned.
    * @param indent     the specified {@link Node DOM representation} will be indented,
    *         if and only if this parameter is <code>true</code>
    * @return {@link String String object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static String getXMLStringForDocument(Node docTree, boolean indent) throws IOException
   {
      // Serialization writes DEFAULT_ENCODING bytes, which the method below decodes with the same
      // charset.
      InputStream is = getInputStreamForDocument(docTree, indent);
      return getXMLStringForInputStream(is);
   }

   /**
    * Returns a {@link String} which contains the contents of the given {@link InputStream}.
    * The stream will be closed. IO-errors while reading are logged and the
    * contents read so far are returned.
    *
    * @param in the {@link InputStream} that shall be read (and closed).
    * @return the new {@link String}.
    * @throws IOException declared for compatibility.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static String getXMLStringForInputStream(InputStream in) throws IOException
   {
      // return the string representation
      StringBuilder s = new StringBuilder();
      // The charset must match the one used when the document was serialized, otherwise non-ASCII
      // characters are decoded wrongly. Closing the reader also closes in.
      try (InputStreamReader isReader = new InputStreamReader(in, Charset.forName(DEFAULT_ENCODING)))
      {
         char[] buf = new char[4096];
         int read = isReader.read(buf);
         while (read != -1)
         {
            s.append(buf, 0, read);
            read = isReader.read(buf);
         }
      }
      catch (IOException e)
      {
         // The error is logged and swallowed, so the caller receives whatever was read before the
         // failure. The declared IOException is never thrown from here.
         String message = "IOException while reading our own XML input stream!"; //$NON-NLS-1$
         logger.log(Level.SEVERE, message, e);
      }
      return s.toString();
   }

   /**
    * Returns an {@link InputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    * This is a convenience function for {@link #getInputStreamForDocument(Node, boolean)}.
    *
    * @param docTree the {@link Node DOM Node object}
    *       from which the new StreamReader will obtain its characters.
    * @return {@link InputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static AttributedInputStream getInputStreamForDocument(Node docTree) throws IOException
   {
      return getInputStreamForDocument(docTree, true);
   }

   /**
    * Returns an {@link InputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree    the {@link Node DOM Node object}
    *         from which the new StreamReader will obtain its characters.
    * @param indent     the specified docTree will be indented,
    *       if and only if this parameter is <code>true</code>
    * @return {@link InputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static AttributedInputStream getInputStreamForDocument(Node docTree, boolean indent) throws IOException
   {
      return getStreamForDocument(docTree, indent);
   }

   /**
    * Returns a byte array which contains a string representation of the given {@link Node docTree}.
    * The encoding used will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *       from which the new StreamReader will obtain its characters.
    * @return an array of bytes which can be turned into a {@link String} by
    *       using the {@link #DEFAULT_ENCODING}.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getByteArrayForDocument(Node, boolean)
    */
   public static byte[] getByteArrayForDocument(Node docTree) throws IOException
   {
      return getByteArrayForDocument(docTree, true);
   }

   /**
    * Returns a byte array which contains a string representation of the given {@link Node docTree}.
    * The encoding used will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *       from which the new StreamReader will obtain its characters.
    * @param indent  if set to true, the XML will be indented.
    * @return an array of bytes which can be turned into a {@link String} by
    *       using the {@link #DEFAULT_ENCODING}.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getByteArrayForDocument(Node)
    */
   public static byte[] getByteArrayForDocument(Node docTree, boolean indent) throws IOException
   {
      return StreamTools.copyStreamToByteArray(getStreamForDocument(docTree, indent));
   }

   /**
    * Returns a {@link ByteArrayOutputStream} which contains a string
    * representation of the given {@link Node docTree}.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *       from which the new StreamReader will obtain its characters.
    * @return an output stream which contains the characters of the given
    * <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getOutputStreamForDocument(Node, boolean)
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static ByteArrayOutputStream getOutputStreamForDocument(Node docTree) throws IOException
   {
      return getOutputStreamForDocument(docTree, true);
   }

   /**
    * Returns a {@link ByteArrayOutputStream} which contains a string
    * representation of the given {@link Node docTree}.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *           from which the new StreamReader will obtain its characters.
    * @param indent  if set to true, the XML will be indented.
    * @return an output stream which contains the characters of the given
    * <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getOutputStreamForDocument(Node)
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static ByteArrayOutputStream getOutputStreamForDocument(Node docTree, boolean indent) throws IOException
   {
      // A null stylesheet means the document is written unchanged.
      return getOutputStreamForDocument(docTree, null, indent);
   }

   /**
    * Returns a {@link ByteArrayOutputStream} which contains a string
    * representation of the given {@link Node docTree}.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *           from which the new StreamReader will obtain its characters.
    * @param xslt  the {@link Source XSLT Stylesheet} to be applied to the
    *   resulting byte array on writing the {@link Document}.
    * @return an output stream which contains the characters of the given
    * <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getOutputStreamForDocument(Node, Source, boolean)
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static ByteArrayOutputStream getOutputStreamForDocument(Node docTree, Source xslt) throws IOException
   {
      return getOutputStreamForDocument(docTree, xslt, true);
   }

   /**
    * Returns a {@link ByteArrayOutputStream} which contains a string
    * representation of the given {@link Node docTree}.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *           from which the new StreamReader will obtain its characters.
    * @param xslt  the {@link Source XSLT Stylesheet} to be applied to the
    *   resulting byte array on writing the {@link Document}.
    * @param indent  if set to true, the XML will be indented.
    * @return an output stream which contains the characters of the given
    * <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getOutputStreamForDocument(Node, Source)
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static ByteArrayOutputStream getOutputStreamForDocument(Node docTree, Source xslt, boolean indent)
      throws IOException
   {
      ByteArrayOutputStream ret = new ByteArrayOutputStream();
      try (InputStream is = getStreamForDocument(docTree, xslt, indent))
      {
         // The whole serialized document is copied into memory, and the source stream is closed
         // afterwards.
         is.transferTo(ret);
      }
      return ret;
   }

   /**
    * Returns an {@link AttributedInputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    * This is a convenience function for {@link #getStreamForDocument(Node, boolean)}.
    *
    * @param docTree the {@link Node DOM Node object}
    *       from which the new StreamReader will obtain its characters.
    * @return {@link InputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static AttributedInputStream getStreamForDocument(Node docTree) throws IOException
   {
      return getStreamForDocument(docTree, true);
   }

   /**
    * Returns an {@link AttributedInputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree    the {@link Node DOM Node object}
    *         from which the new StreamReader will obtain its characters.
    * @param indent     the specified docTree will be indented,
    *       if and only if this parameter is <code>true</code>
    * @return {@link InputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static AttributedInputStream getStreamForDocument(Node docTree, boolean indent) throws IOException
   {
      return getStreamForDocument(docTree, null, indent);
   }

   /**
    * Returns an {@link AttributedInputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *           from which the new StreamReader will obtain its characters.
    * @param xslt  the {@link Source XSLT Stylesheet} to be applied to the
    *   resulting byte array on generating the {@link Document}.
    * @return {@link InputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    *
    * @see #getStreamForDocument(Node, Source, boolean)
    */
   public static AttributedInputStream getStreamForDocument(Node docTree, Source xslt) throws IOException
   {
      return getStreamForDocument(docTree, xslt, true);
   }

   /**
    * Returns an {@link AttributedInputStream InputStream object}
    * from the specified {@link Node DOM Node} via built-in XML transformation support.
    * The encoding will be {@link #DEFAULT_ENCODING}.
    *
    * @param docTree the {@link Node DOM Node object}
    *           from which the new StreamReader will obtain its characters.
    * @param indent  the specified docTree will be indented,
    *       if and only if this parameter is <code>true</code>
    * @param xslt  the {@link Source XSLT Stylesheet} to be applied to the
    *   output of the resulting {@link AttributedInputStream InputStream}.
    * @return {@link AttributedInputStream InputStream object} that contains the character
    *         representation of the specified <code>docTree</code>.
    * @throws IOException if an IO-error occurs while the given {@link Node} is written to a stream.
    */
   public static AttributedInputStream getStreamForDocument(Node docTree, Source xslt, boolean indent)
      throws IOException
   {
      // The document is completely written and its output stream closed by the inner try before
      // build is called. The returned stream is obtained before rc and rcb are closed on leaving
      // their try blocks.
      try (RereadableContentBuilder rcb = new RereadableContentBuilder())
      {
         try (OutputStream os = rcb.getOutputStream();)
         {
            writeDocumentToStream(docTree, os, xslt, indent);
         }
         try (RereadableContent rc = rcb.build())
         {
            return rc.getInputStream();
         }
      }
   }

   /**
    * Writes xml data to the given {@link StreamResult result}.
    *
    * @param node   the {@link Node} of which the data shall be exported
    * @param result the {@link StreamResult} to which the {@code node}'s XML
    *   representation will be written.
    * @param indent whether the xml should be indented or not
    * @param encoding the encoding in which the string will be written into the given stream.
    *
    * @exception IOException if an IO-error occurs while writing into the stream
    */
   private static void writeNode(Node node, StreamResult result, boolean indent, String encoding) throws IOException
   {
      try
      {
         // identity transformer, used to write xml file
         Source source = new DOMSource(node);

         TransformerFactory factory = TransformerFactory.newInstance();
         Transformer xformer = factory.newTransformer();

         // Writes standalone="no" into the XML declaration.
         xformer.setOutputProperty(OutputKeys.STANDALONE, "no"); //$NON-NLS-1$

         // Indentation is always set explicitly, so the transformer's default never applies.
         if (indent)
         {
            xformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
         }
         else
         {
            xformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
         }

         // This sets the encoding named in the XML declaration. When the result wraps a Writer,
         // the Writer does the actual byte encoding, so a caller-supplied Writer has to encode
         // with this same encoding or the declaration will not match the bytes.
         xformer.setOutputProperty(OutputKeys.ENCODING, encoding);
         xformer.transform(source, result);
      }
      catch (TransformerConfigurationException ex)
      {
         String msg = "there is no transformer matching the configuration"; //$NON-NLS-1$
         logger.log(Level.SEVERE, msg, ex);

         // TransformerConfigurationException is a subclass of TransformerException, so this catch
         // must stay before the general one, or configuration failures would lose their own
         // message and log entry.
         IOException newEx = new IOException(msg);
         newEx.initCause(ex);
         throw newEx;
      }
      catch (TransformerException ex)
      {
         // When the transformer failed because of an IO error, that IOException is rethrown
         // unchanged so callers see the original error. Any other cause is wrapped in an
         // IOException without a message.
         Throwable cause = ex.getCause();
         if (cause instanceof IOException)
            throw (IOException) cause;
         IOException newEx = new IOException();
         newEx.initCause(ex);
         throw newEx;
      }
   }

   /**
    * Sends the contents of the given XML {@link Node} to the foreign
    * {@link OutputStream} as its serialized content. A copy of the DOM node is
    * not made.
    *
    * @param docTree
    *           {@link Node} to be transcoded into an {@link OutputStream}
    * @param out
    *           {@link OutputStream} for the result
    *
    * @exception IOException
    *               if an IO-error occurs while reading from the DOM {@link Node}
    */
   public static void writeDocumentToStream(Node docTree, OutputStream out) throws IOException
   {
      writeDocumentToStream(docTree, out, true);
   }

   /**
    * Sends the contents of the given XML {@link Node} to the foreign
    * {@link OutputStream} as its serialized content. A copy of the DOM node is
    * not made.
    *
    * @param docTree
    *           {@link Node} to be transcoded into an {@link OutputStream}
    * @param out
    *           {@link OutputStream} for the result
    * @param indent
    *           whether the xml should be indented or not
    *
    * @exception IOException
    *               if an IO-error occurs while reading from the DOM {@link Node}
    */
   public static void writeDocumentToStream(Node docTree, OutputStream out, boolean indent) throws IOException
   {
      writeNode(docTree, new StreamResult(out), indent, DEFAULT_ENCODING);
   }

   /**
    * Sends the contents of the given XML {@link Node} to the foreign
    * {@link OutputStream} as its serialized content. A copy of the DOM node is
    * not made.
    *
    * @param docTree    {@link Node} to be transcoded into an {@link OutputStream}
    * @param out        {@link OutputStream} for the result
    * @param indent     whether the xml should be indented or not
    * @param encoding   the encoding in which the string will be written into the given stream.
    *
    * @exception IOException
    *               if an IO-error occurs while reading from the DOM {@link Node}
    */
   public static void writeDocumentToStream(Node docTree, OutputStream out, boolean indent, String encoding)
      throws IOException
   {
      writeNode(docTree, new StreamResult(out), indent, encoding);
   }

   /**
    * Sends the contents of the given XML {@link Node} to the foreign
    * {@link OutputStream} as its serialized content. A copy of the DOM node is
    * not made, but the output stream will be kept open. Encoding is always
    * {@value #DEFAULT_ENCODING}
    *
    * @param docTree
    *           {@link Node} to be transcoded into an {@link OutputStream}
    * @param os
    *           {@link OutputStream} for the result
    * @param xslt
    *           an optional {@link Source} that contains an XSLT stylesheet.
    *           This may be {@code null}
    *
    * @return the {@link OutputStream}
    * @exception IOException
    *               if an IO-error occurs while reading from the DOM {@link Node}
    */
   public static OutputStream writeDocumentToStream(Node docTree, OutputStream os, Source xslt) throws IOException
   {
      return writeDocumentToStream(docTree, os, xslt, true);
   }

   /**
    * Sends the contents of the given XML {@link Node} to the foreign
    * {@link OutputStream} as its serialized content. A copy of the DOM node is
    * not made, but the output stream will be kept open. Encoding is always
    * {@value #DEFAULT_ENCODING}
    *
    * @param docTree
    *           {@link Node} to be transcoded into an {@link OutputStream}
    * @param os
    *           {@link OutputStream} for the result
    * @param xslt
    *           an optional {@link Source} that contains an XSLT stylesheet.
    *           This may be {@code null}
    * @param indent
    *           whether the xml should be indented or not
    *
    * @return the {@link OutputStream}
    * @exception IOException
    *               if an IO-error occurs while reading from the DOM {@link Node}
    */
   public static OutputStream writeDocumentToStream(Node docTree, OutputStream os, Source xslt, boolean indent)
      throws IOException
   {
      // transcode content of DOM node into the output stream
      // NO DOM copy is created !
      OutputStreamWriter writer = new OutputStreamWriter(os, DEFAULT_ENCODING);

      // The writer wrapping os is never closed here, so os stays open and remains owned by the
      // caller.
      try
      {
         TransformerFactory factory;
         Transformer transformer;

         // With a stylesheet, the result is its output, not the plain document. The output
         // properties set below override the stylesheet's own settings for standalone, indent and
         // encoding.
         if (xslt != null)
         {
            factory = TransformerFactory.newInstance();
            transformer = factory.newTransformer(xslt);
         }
         else
         {
            factory = TransformerFactory.newInstance();
            transformer = factory.newTransformer();
         }

         transformer.setOutputProperty(OutputKeys.STANDALONE, "no"); //$NON-NLS-1$

         if (indent)
         {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
         }
         else
         {
            transformer.setOutputProperty(OutputKeys.INDENT, "no"); //$NON-NLS-1$
         }

         // The declared encoding matches the UTF-8 writer created above, so the declaration and
         // the bytes agree.
         transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
         transformer.transform(new DOMSource(docTree), new StreamResult(writer));

         return os;
      }
      catch (TransformerException e)
      {
         // Every transformer failure, including one caused by an IO error, reaches the caller as
         // the cause of a new IOException without a message.
         IOException ioe = new IOException();
         ioe.initCause(e);
         throw ioe;
      }
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link File file}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param file    the {@link File} that shall be written
    * @param schema  the {@link Schema} used for validating the given {@link Node}.
    *       (with {@link #validateDocument(Node, Schema)}).
    *       No validation will be performed if <code>null</code> is given.
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link File}.
    * @exception XMLFormatException if the {@link Node node} is invalid or not suitable to export.
    * @see #writeDocumentToFile(Node, File, Schema, boolean)
    */
   public static void writeDocumentToFile(Node docTree, File file, Schema schema) throws IOException, XMLFormatException
   {
      writeDocumentToFile(docTree, file, schema, true);
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link File file}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param file    the {@link File} that shall be written
    * @param schema  the {@link Schema} used for validating the given {@link Node}.
    *       (with {@link #validateDocument(Node, Schema)}).
    *       No validation will be performed if <code>null</code> is given.
    * @param indent the specified xml data will be indented,
    *       if and only if this parameter is <code>true</code>
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link File}.
    * @exception XMLFormatException if the {@link Node node} is invalid or not suitable to export.
    */
   public static void writeDocumentToFile(Node docTree, File file, Schema schema, boolean indent)
      throws IOException, XMLFormatException
   {

      writeDocumentToFile(docTree, file, schema, indent, DEFAULT_ENCODING);
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link File file}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param file    the {@link File} that shall be written
    * @param schema  the {@link Schema} used for validating the given {@link Node}.
    *       (with {@link #validateDocument(Node, Schema)}).
    *       No validation will be performed if <code>null</code> is given.
    * @param indent the specified xml data will be indented,
    *       if and only if this parameter is <code>true</code>
    * @param encoding the encoding in which the string will be written into the given stream.
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link File}.
    * @exception XMLFormatException if the {@link Node node} is invalid or not suitable to export.
    */
   public static void writeDocumentToFile(Node docTree, File file, Schema schema, boolean indent, String encoding)
      throws IOException, XMLFormatException
   {
      // Validation runs before the file is opened, so an invalid document leaves an existing file
      // untouched.
      if (schema != null)
      {
         validateDocument(docTree, schema);
      }
      try (Writer writer =
         new OutputStreamWriter(new FileOutputStream(file), encoding))
      {
         writeNode(docTree, new StreamResult(writer), indent, encoding);
         // Flushes buffered characters before the try block closes the writer.
         writer.flush();
      }
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link Writer writer}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param out the {@link Writer} that shall be written.
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link Writer}.
    */
   public static void writeDocumentToWriter(Node docTree, Writer out) throws IOException
   {
      writeDocumentToWriter(docTree, out, true);
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link Writer writer}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param out the {@link Writer} that shall be written.
    * @param indent the specified xml data will be indented,
    *       if and only if this parameter is <code>true</code>
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link Writer}.
    */
   public static void writeDocumentToWriter(Node docTree, Writer out, boolean indent) throws IOException
   {

      writeDocumentToWriter(docTree, out, indent, DEFAULT_ENCODING);
   }

   /**
    * Writes the xml data found in the {@link Node docTree} into
    * the given {@link Writer writer}.
    *
    * @param docTree    the {@link Node DOM Node object} of which the data shall be exported
    * @param out the {@link Writer} that shall be written.
    * @param indent the specified xml data will be indented,
    *       if and only if this parameter is <code>true</code>
    * @param encoding the encoding in which the string will be written into the given stream.
    *
    * @exception IOException if an IO-error occurs on writing to the given {@link Writer}.
    */
   public static void writeDocumentToWriter(Node docTree, Writer out, boolean indent, String encoding)
      throws IOException
   {
      writeNode(docTree, new StreamResult(out), indent, encoding);
   }

   /**
    * Returns the ADEPT 2 identifier of an element {@link Node} that is
    * found in the text content of that given element.
    *
    * @param nodeforID the {@link Node DOM Node object} from which an identifier shall be parsed.
    * @return the identifier of the given {@link Node node}
    *
    * @see #getParsedID(String)
    */
   public static int getParsedID(Node nodeforID)
   {
      // An element with no text children has "" as text content, so it reaches the
      // substring-on-empty case below.
      return getParsedID(nodeforID.getTextContent());
   }

   /**
    * Returns the ADEPT 2 identifier of an element {@link Node} that is
    * found in the text content of that given element.
    *
    * @param nodeValue a {@link String} from which an identifier shall be parsed.
    * @return the identifier of the given {@link Node node}
    *
    * @see #getParsedID(Node)
    */
   public static int getParsedID(String nodeValue)
   {
      // Stays 0 when parsing fails, so a failed parse cannot be told apart from a real identifier
      // 0 by the return value alone.
      int id = 0;
      try
      {
         // remove the identifying char
         id = Integer.parseInt(nodeValue.substring(1));
      }
      catch (NumberFormatException | IndexOutOfBoundsException e)
      {
         logger.log(Level.SEVERE, "Error parsing ID from value: '" + nodeValue + "'!", e); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return id;
   }

   /**
    * Returns <code>true</code> if the given {@link Node node} is
    * a {@link Element DOM Element object} and
    * <code>name</code> exactly matches its {@link Element#getTagName() tag name},
    * and otherwise <code>false</code>.
    *
    * @param n a {@link Node DOM Node object} whose tag name in case of being
    *   a {@link Element DOM Element object} shall be tested.
    * @param names arbitrarily many tag names that shall be checked against the
    *   tag name of the given {@link Node node}, if it is an {@link Element Element object}.
    * @return <code>true</code> if a match was found, otherwise <code>false</code>.
    */
   public static boolean hasTagName(Node n, String... names)
   {
      boolean ret = false;
      // A null node, or any node that is not an Element, yields false without inspecting the
      // names.
      if (n instanceof Element)
      {
         ret = hasTagName((Element) n, names);
      }
      return ret;
   }

   /**
    * Returns <code>true</code> if the given {@link Element DOM Element object}'s
    * {@link Element#getTagName() tag name} exactly matches <code>name</code>,
    * and otherwise <code>false</code>.
    * An empty set of names will result in {@code false}.
    *
    * @param e an {@link Element DOM Element object} whose tag name shall be tested.
    * @param names arbitrarily many tag names that shall be checked against the
    *   tag name of the given {@link Element node}
    * @return <code>true</code> if a match was found, otherwise <code>false</code>.
    */
   public static boolean hasTagName(Element e, String... names)
   {
      boolean ret = false;
      if (e != null)
      {
         String tagName = getTagName(e);
         // All names are compared, without stopping at the first match. An empty array gives
         // false, a null entry never matches, and a null array throws NullPointerException.
         for (String name : names)
            ret |= tagName.equals(name);
      }
      return ret;
   }

   /**
    * Searches for a {@link Element#getLocalName() local name}
    * and returns it if found, otherwise returns the {@link Element#getTagName() tag name}.
    *
    * @param e the {@link Element DOM Element object} from which the tag or local name shall be retrieved.
    * @return the resulting tag name
    */
   protected static String getTagName(Element e)
   {
      // The local name is null for elements created with the non-namespace DOM methods or parsed
      // without namespace awareness. The tag name used instead then carries any prefix, so
      // "p:task" only matches "task" when a local name exists.
      String tagName = e.getLocalName();
      if (tagName == null)
      {
         tagName = e.getTagName();
      }
      return tagName;
   }

   /**
    * Returns the first {@link Element DOM Element object} among the given node
    * and its following siblings with the specified {@link Element#getTagName() tag name}.
    *
    * @param node the {@link Node} at which the search begins. If this node itself
    *        is an {@link Element} with the tag name, it will be returned.
    * @param name the {@link Element#getTagName() tag name} of the element that
    *        shall be found.
    * @return the next element with the specified type. null if no such Element exists.
    */
   public static Element nextElement(Node node, String name)
   {
      if (node == null)
      {
         return null;
      }

      // The search includes node itself, so passing an element with a matching name returns that
      // element.
      for (Node current = node;
         current != null; current = current.getNextSibling())
      {
         // Matching uses the local name where one exists, as described in getTagName.
         if (current.getNodeType() == Node.ELEMENT_NODE && hasTagName(current, name))
         {
            return (Element) current;
         }
      }
      return null;
   }

   /**
    * Returns the next sibling of the given node that is a
    * {@link Element DOM Element object}.
    *
    * @param node the {@link Node DOM Node} after which the next element shall be searched.
    * @return the next element; <strong>null</strong> if no such element exists.
    */
   public static Element nextElement(Node node)
   {
      // node must not be null; only the siblings after it are considered.
      return getElement(node.getNextSibling());
   }

   /**
    * Returns the given node or the first of its following siblings that is an
    * {@link Element DOM Element object}.
    *
    * @param node the {@link Node} at which the search begins.
    * @return the first element corresponding to the given node.
    * <strong>null</strong> if no such element exists.
    */
   public static Element getElement(Node node)
   {
      if (node == null)
      {
         return null;
      }

      // Recursion goes one level deeper per skipped sibling, so a long run of non-element siblings
      // means an equally deep call stack.
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
         return (Element) node;
      }

      if (node.getNextSibling() == null)
      {
         return null;
      }

      return getElement(node.getNextSibling());
   }
}
