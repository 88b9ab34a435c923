package de.bellero.adept2.base.communication.serialisation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.FileTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.security.SignedObject;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * This utility class offers operations to serialise and deserialise objects for
 * the different communication stacks using {@link XStream}
 * 
 */
public class XStreamTools<I, O> {

	/** The character array used for an empty indent. */
	protected final char[] EMPTY_INDENT = new char[0];

	/** {@link Logger} instance of the class. */
	protected final Logger logger;

	/** The XStream instance to be used. */
	protected final XStream xStream;

	//////////////////////////////////////////////////////////////
	//// Constructor
	//////////////////////////////////////////////////////////////

	/**
	 * Constructs a new instance of {@link XStreamTools}. The given types
	 * together with the {@code de.bellero.adept2.**}, the Apache Commons
	 * Configuration and Text types and the callback types are allowed for the
	 * serialization process if the default security mode is applied.
	 * 
	 * @param logService
	 *            the log service to handle the logger creation.
	 * @param allowedWildcardTypes
	 *            the otherwise not by default allowed types to add to the
	 *            allowed list
	 * 
	 */
	public XStreamTools(LogService logService, Collection<String> allowedWildcardTypes) {
		// The LogService variant creates separate class-specific loggers for this class and for
		// the converter.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		xStream = new XStream();
		Logger convLogger = logService.getClassSpecificJulLogger(SerialisableConfigurationConverter.class);
		xStream.registerConverter(new SerialisableConfigurationConverter(xStream, convLogger));
		// XML elements with no matching field are skipped instead of failing deserialisation.
		xStream.ignoreUnknownElements();
		// Default security is set up first and then widened by the allow lists below.
		XStream.setupDefaultSecurity(xStream);
		int i = 0;
		String[] allowed;
		if (allowedWildcardTypes != null) {
			// Sized for the caller's patterns plus the four fixed ones. With 2 caller patterns the
			// length is 6 and the fixed ones land at indices 2 to 5.
			allowed = new String[allowedWildcardTypes.size() + 4];
			for (String type : allowedWildcardTypes) {
				allowed[i++] = type;
			}
		} else {
			// Without caller patterns only the four fixed patterns are allowed.
			allowed = new String[4];
		}
		// In XStream wildcards "**" also matches subpackages, while "*" matches only the named
		// package.
		allowed[i++] = "de.bellero.adept2.**";
		allowed[i++] = "org.apache.commons.configuration2.**";
		allowed[i++] = "org.apache.commons.text.**";
		// No increment here because i already points at the last slot.
		allowed[i] = "javax.security.auth.callback.*";
		
		xStream.allowTypesByWildcard(allowed);
		// SignedObject lies outside every wildcard above, so it is allowed by class.
		xStream.allowTypes(new Class[] { SignedObject.class });
	}

	/**
	 * Constructs a new instance of {@link XStreamTools}. The given types
	 * together with the {@code de.bellero.adept2.**}, the Apache Commons
	 * Configuration and Text types and the callback types are allowed for the
	 * serialization process if the default security mode is applied.
	 * 
	 * @param logger
	 *            the logger to handle logging for this class
	 * @param allowedWildcardTypes
	 *            types to add to the otherwise default allowed list
	 */
	public XStreamTools(Logger logger, Collection<String> allowedWildcardTypes) {
		// This logger serves both this class and the converter.
		this.logger = logger;
		xStream = new XStream();
		xStream.registerConverter(new SerialisableConfigurationConverter(xStream, logger));
		XStream.setupDefaultSecurity(xStream);
		int i = 0;
		String[] allowed;
		if (allowedWildcardTypes != null) {
			allowed = new String[allowedWildcardTypes.size() + 4];
			for (String type : allowedWildcardTypes) {
				allowed[i++] = type;
			}
		} else {
			allowed = new String[4];
		}
		allowed[i++] = "de.bellero.adept2.**";
		allowed[i++] = "org.apache.commons.configuration2.**";
		allowed[i++] = "org.apache.commons.text.**";
		allowed[i] = "javax.security.auth.callback.*";
		
		xStream.allowTypesByWildcard(allowed);
		xStream.allowTypes(new Class[] { SignedObject.class });
	}

	//////////////////////////////////////////////////////////////
	//// Public Interface
	//////////////////////////////////////////////////////////////

	/**
	 * Serialises the given object to a deflated {@code byte[]}.
	 * 
	 * @param remoteIdentifier
	 *            recipient identifier
	 * 
	 * @param input
	 *            The object to serialise.
	 * @return The byte[] that representing the serialised object.
	 * 
	 * @throws CommunicationStackException
	 *             Thrown if serialisation failed due to an exception.
	 */
	public byte[] serialise(URI remoteIdentifier, I input) throws CommunicationStackException {
		// Output is marshalled XML, UTF-8 encoded and then deflated. deserialise(byte[]) expects
		// exactly this form.
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Going to serialise Message '%s' that should be send to '%s'";
			logger.fine(String.format(msg, input, remoteIdentifier));
		}

		byte[] serialisedInput;
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			try {

				final OutputStream deflaterStream = new DeflaterOutputStream(out, deflater);
				final Writer osw = new OutputStreamWriter(deflaterStream, GlobalProperties.getUtf8Charset());
				final PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
						new XmlFriendlyNameCoder());

				boolean writerOpen = true;
				try {
					xStream.marshal(input, writer);
					writer.flush();
					// The writer must be closed before toByteArray. Closing finishes the deflate
					// stream, and without it the bytes would be truncated.
					writer.close();
					writerOpen = false;

					serialisedInput = out.toByteArray();
				} finally {
					// Closes only when marshal or flush threw, so the writer is never closed
					// twice.
					if (writerOpen) {
						writer.close();
					}
				}
			} finally {
				// Must be called explicitly because 'DeflaterOutputStream'
				// will not close the 'Deflater' it uses!
				deflater.end();
			}
		} catch (RuntimeException e) {
			String msg = "Cannot serialise Message '%s' that should be send to '%s', because an exception occurred during serialisation!";
			msg = String.format(msg, input, remoteIdentifier);
			logger.log(Level.SEVERE, msg, e);
			throw new CommunicationStackException(msg, e);
		}

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Message '%s' that should be sent to '%s' was successfully serialised!";
			logger.fine(String.format(msg, input, remoteIdentifier));
		}
		return serialisedInput;
	}

	/**
	 * Serialises the given object to an uncompressed stream. The given
	 * {@link OutputStream} will be closed.
	 * 
	 * @param input
	 *            The object to serialise.
	 * @param os
	 *            The stream to write to.
	 * 
	 * @throws CommunicationStackException
	 *             Thrown if serialisation failed due to an exception.
	 */
	public void serialise(I input, OutputStream os) throws CommunicationStackException {
		// Unlike the byte[] variant, nothing is compressed here. The caller's stream receives
		// plain UTF-8 XML and is closed through the writer chain.
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Going to serialise Message '%s'.";
			logger.fine(String.format(msg, input));
		}

		try {
			Writer osw = null;
			try {
				osw = new OutputStreamWriter(os, GlobalProperties.getUtf8Charset());
				PrettyPrintWriter writer = new PrettyPrintWriter(osw, PrettyPrintWriter.XML_QUIRKS, EMPTY_INDENT,
						new XmlFriendlyNameCoder());
				boolean writerOpen = true;
				try {
					xStream.marshal(input, writer);
					writer.flush();
					writer.close();
					writerOpen = false;
				} finally {
					if (writerOpen) {
						writer.close();
					}
				}

				try {
					// A failure on closing after a complete write is only logged, and
					// serialisation still counts as successful.
					osw = FileTools.close(osw);
				} catch (IOException ioe) {
					String msg = "Failed to close output stream that delivered the message to serialise due to an exception! "
							+ "Since the message has been written to the stream, I will continuing to process it.";
					logger.log(Level.WARNING, msg, ioe);
				}
			} finally {
				FileTools.closeQuietly(osw);
			}
		} catch (RuntimeException e) {
			String msg = "Cannot serialise message '%s', because an exception occurred during serialisation!";
			msg = String.format(msg, input);
			logger.log(Level.SEVERE, msg, e);
			throw new CommunicationStackException(msg, e);
		}

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Message '%s' was successfully serialised!";
			logger.fine(String.format(msg, input));
		}
	}

	/**
	 * Deserialises the given deflated {@code byte[]}.
	 * 
	 * @param input
	 *            The {@code byte[]} representing the serialised object.
	 * @return The deserialised object.
	 * 
	 * @throws CommunicationStackException
	 *             Thrown if deserialisation failed.
	 */
	@SuppressWarnings("unchecked")
	public O deserialise(byte[] input) throws CommunicationStackException {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Started to deserialise input.");
		}

		// Created outside the try, so a null array fails here with an exception that is not
		// wrapped. The input must be deflated.
		InputStream is = new InflaterInputStream(new ByteArrayInputStream(input));
		O result;
		try {
			InputStreamReader isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
			// The cast to O is unchecked; a wrong type surfaces at the caller as a
			// ClassCastException.
			result = (O) xStream.fromXML(isr);
		} catch (RuntimeException re) {
			String msg = "Failed to deserialise input, a runtime exception occurred!";
			throw new CommunicationStackException(msg, re);
		} finally {
			try {
				// A close failure is only logged, and the already deserialised result is still
				// returned.
				is.close();
			} catch (IOException ioe) {
				String msg = "Failed to close input stream that delivered the message to serialise due to an exception!"
						+ " Since the message has been read from the stream, I will continuing to process it.";
				logger.log(Level.WARNING, msg, ioe);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deserialised input successfully!");
		}
		return result;
	}

	/**
	 * Deserialises the given uncompressed stream. The given
	 * {@link InputStream} will be closed.
	 * 
	 * @param is
	 *            The {@link InputStream} from which to deserialise.
	 * @return The deserialised object.
	 * 
	 * @throws CommunicationStackException
	 *             Thrown if deserialisation failed.
	 */
	@SuppressWarnings("unchecked")
	public O deserialise(InputStream is) throws CommunicationStackException {
		// Expects uncompressed XML. The netty decoder inflates the frame before handing it over.
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Started to deserialise input.");
		}

		InputStreamReader isr = null;
		O result;
		try {
			isr = new InputStreamReader(is, GlobalProperties.getUtf8Charset());
			result = (O) xStream.fromXML(isr);
		} catch (RuntimeException re) {
			String msg = "Failed to deserialise input, a runtime exception occurred!";
			throw new CommunicationStackException(msg, re);
		}

		try {
			// A close failure after successful reading is only logged, and the result is still
			// returned.
			isr = FileTools.close(isr);
		} catch (IOException ioe) {
			String msg = "Failed to close input stream that delivered the message to serialise due to an exception!"
					+ " Since the message has been read from the stream, I will continuing to process it.";
			logger.log(Level.WARNING, msg, ioe);
		} finally {
			FileTools.closeQuietly(isr);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deserialised input successfully!");
		}
		return result;
	}
}
