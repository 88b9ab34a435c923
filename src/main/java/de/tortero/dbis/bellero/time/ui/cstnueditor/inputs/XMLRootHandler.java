/*
 * Runs a SAX parse over content to learn the name of its root element. parseContents resets the
 * stored name and parses with this object as the handler. startElement records the first element
 * and, in stop-at-root mode, throws a private exception to end the parse, which parseContents
 * swallows. resolveEntity answers every external entity with empty content, so no DTD or entity is
 * fetched.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.inputs;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Liest den Namen des Wurzelelements eines XML-Dokuments, an dem der CSTNU-Editor den Dateityp
 * erkennt ("cstnu" oder "graphml").
 */
public class XMLRootHandler extends DefaultHandler {

	/** Ends the parse once the root element is known. */
	private static final class StopParsingException extends SAXException {
		/**
		 * SAXException is serializable, so the subclass declares its own version id.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * When false, the whole document is read, so any error after the root still surfaces as a
	 * SAXException.
	 */
	private final boolean stopAtRoot;

	/**
	 * Stays null until the first start tag is seen.
	 */
	private String rootName;

	/**
	 * @param stopAtRoot
	 *            - true: nur bis zum Wurzelelement lesen; false: das ganze Dokument lesen (und
	 *            damit auf Wohlgeformtheit prüfen)
	 */
	public XMLRootHandler(boolean stopAtRoot) {
		this.stopAtRoot = stopAtRoot;
	}

	/**
	 * Parst den Inhalt.
	 * 
	 * @param source
	 *            - der Inhalt
	 * @return true, wenn ein Wurzelelement gefunden wurde
	 * @throws SAXException
	 *             - wenn der Inhalt kein wohlgeformtes XML ist
	 * @throws ParserConfigurationException
	 *             - wenn kein Parser erzeugt werden kann
	 * @throws IOException
	 *             - Fehler beim Lesen
	 */
	public boolean parseContents(InputSource source) throws SAXException, ParserConfigurationException, IOException {
		// Clearing the name lets one handler be reused; a stale name from an earlier parse would
		// otherwise turn a failed parse into true.
		rootName = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness the parser fills in localName, so a prefixed root such as
		// "g:graphml" yields "graphml".
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		try {
			// Only the private stop exception is caught; any other SAXException from malformed
			// content propagates to the caller.
			factory.newSAXParser().parse(source, this);
		} catch (StopParsingException e) {
			// root element read
		}
		// True exactly when startElement ran at least once, whether the parse stopped early or
		// reached the end.
		return rootName != null;
	}

	/**
	 * @return den lokalen Namen des Wurzelelements oder null, wenn keines gelesen wurde
	 */
	public String getRootName() {
		return rootName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only the first element, the root, is recorded; nested elements leave the name unchanged.
		if (rootName == null) {
			// Falls back to the qualified name when the parser supplies no local name.
			rootName = (localName == null || localName.isEmpty()) ? qName : localName;
			if (stopAtRoot)
				throw new StopParsingException();
		}
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external DTDs and entities are not needed to find the root, so none is fetched
		return new InputSource(new StringReader(""));
	}
}
