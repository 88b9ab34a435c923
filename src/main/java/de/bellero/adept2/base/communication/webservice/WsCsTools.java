/*
 * Static helpers for web-service messages: decodedScheme moves a scheme carried in a URI fragment
 * into the URI's scheme, and logAndValidate temporarily takes the SOAP body content out as a DOM
 * document to log it at FINER and check it against a schema before putting it back. Both methods
 * are stateless.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Document;

public class WsCsTools
{

	public static final String ENDPOINT_ID = "EndpointID";

	public static final String ENDPOINT_DECLARATION_ATTRIBUTE = "EndpointDeclaration";

	/**
	 * The fragment's text after its last dot becomes the scheme and the text before it the new
	 * fragment, e.g. fragment 'a.https' gives scheme 'https' with fragment 'a', while '.https'
	 * gives scheme 'https' and no fragment.
	 */
	public static URI decodedScheme(URI uri) throws URISyntaxException
	{
		StringBuilder frag = new StringBuilder(uri.getFragment());
		int lastDot = frag.lastIndexOf(".");
		String scheme = frag.substring(lastDot + 1, frag.length());
		frag.delete(lastDot, frag.length());
		String fragString = null;
		if (frag.length() > 0)
		{
			fragString = frag.toString();
		}
		return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), fragString);
	}

	public static void logAndValidate(SOAPMessage sMsg, Schema schema, Logger logger, boolean send) throws WebServiceException
	{
		Document doc = null;
		SOAPFault fault = null;
		// Does nothing without a logger, and with a logger only when a schema is given or FINER is
		// enabled, since otherwise there is no reason to extract the body.
		if (null != logger && (null != schema || logger.isLoggable(Level.FINER)))
		{
			try
			{
				// The fault is read before extraction because extractContentAsDocument removes the
				// content from the body.
				fault = sMsg.getSOAPBody().getFault();
				doc = sMsg.getSOAPBody().extractContentAsDocument();
				if (null != doc)
				{
					doc.normalizeDocument();
				}
				if (logger.isLoggable(Level.FINER))
				{
					String msg;
					if (send)
					{
						msg = "About to send web service response:\n%s";
					}
					else
					{
						msg = "Received web service request:\n%s";
					}
					logger.finer(String.format(msg, XMLHelperTools.getXMLStringForDocument(doc)));
				}
				// Fault messages are only logged, never validated.
				if (null != schema && null != doc && null == fault)
				{
					try
					{
						XMLHelperTools.validateDocument(doc, schema);
					}
					catch (XMLFormatException xfe)
					{
						String msg = "Validation of the following XML failed:\n%s";
						try
						{
							msg = String.format(msg, XMLHelperTools.getXMLStringForDocument(doc));
							logger.log(Level.WARNING, msg, xfe);
						}
						catch (IOException ioe)
						{
							msg = String.format(msg, "Getting the XML as string failed!");
							logger.log(Level.WARNING, msg, ioe);
						}
						msg = "The validation of the body of the SOAP message failed. The creation of the SOAP message seems to be erroneous.";
						throw new WebServiceException(msg, xfe);
					}
				}
				// Reinserting the extracted document is required on success; skipping it would
				// leave the message body empty.
				sMsg.getSOAPBody().addDocument(doc);
			}
			catch (SOAPException se)
			{
				String msg = "There have been problems extracting the body of the SOAP message for validation. The creation of the SOAP message seems to be erroneous.";
				throw new WebServiceException(msg, se);
			}
			catch (IOException ioe)
			{
				logger.log(Level.FINER, "Getting the XML as string failed!", ioe);
				try
				{
					sMsg.getSOAPBody().addDocument(doc);
				}
				catch (SOAPException se)
				{
					String msg = "There have been problems putting the extracted content back into the body of the SOAP message.";
					throw new WebServiceException(msg, se);
				}
			}
		}
	}

}
