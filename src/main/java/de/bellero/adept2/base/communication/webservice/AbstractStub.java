/*
 * Gives web service client stubs two modes, chosen by the constructor. A REST stub keeps only the
 * object mapper supplier. A SOAP stub keeps the endpoint, namespace, service name, optional
 * schemas and a message factory. Each mode leaves the other mode's fields null. For SOAP, a
 * subclass calls createRequest to get the operation element and its message, adds the arguments
 * under that element, then hands the message to invoke. invoke validates the request, sends it
 * over a fresh connection, turns a fault into an exception and validates the reply.
 */
package de.bellero.adept2.base.communication.webservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Base of the client stubs of web services. A REST stub reads and writes its entities with the
 * object mapper; a SOAP stub builds request messages for the operations of the service, validates
 * them against the schema (if given), sends them and validates the responses.
 */
public abstract class AbstractStub
{
	/**
	 * The REST constructor takes it from the log service; the SOAP constructor takes a plain JUL
	 * logger named after the concrete class.
	 */
	protected final Logger logger;

	/**
	 * Object mapper of a REST stub.
	 */
	protected final Supplier<ObjectMapper> om;

	/**
	 * URI of the web service of a SOAP stub.
	 */
	protected final URI wsURI;

	/**
	 * Target namespace of the SOAP operations.
	 */
	protected final String namespace;

	/**
	 * Name of the SOAP web service.
	 */
	protected final String serviceName;

	/**
	 * Schemas to validate SOAP requests and responses with, null for no validation.
	 */
	protected final Schema requestSchema, responseSchema;

	/**
	 * Created once per SOAP stub and reused for every request; null in a REST stub, so
	 * createRequest works only on SOAP stubs.
	 */
	protected final MessageFactory messageFactory;

	/**
	 * Creates a REST stub.
	 *
	 * @param om
	 *            supplier of the object mapper for the entities
	 * @param logService
	 *            the log service
	 */
	protected AbstractStub(Supplier<ObjectMapper> om, LogService logService)
	{
		// All SOAP fields are set to null, so the SOAP helpers below cannot be used on a stub
		// built this way.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.om = om;
		this.wsURI = null;
		this.namespace = null;
		this.serviceName = null;
		this.requestSchema = null;
		this.responseSchema = null;
		this.messageFactory = null;
	}

	/**
	 * Creates a SOAP stub.
	 *
	 * @param wsURI
	 *            URI of the web service
	 * @param namespace
	 *            target namespace of the operations
	 * @param serviceName
	 *            name of the web service
	 * @param requestSchema
	 *            schema to validate the requests with or null
	 * @param responseSchema
	 *            schema to validate the responses with or null
	 * @throws SOAPException
	 *             the SOAP message factory cannot be created
	 */
	protected AbstractStub(URI wsURI, String namespace, String serviceName, Schema requestSchema, Schema responseSchema) throws SOAPException
	{
		// This constructor takes no log service, so the logger comes straight from
		// java.util.logging.
		this.logger = Logger.getLogger(getClass().getName());
		this.om = null;
		this.wsURI = wsURI;
		this.namespace = namespace;
		this.serviceName = serviceName;
		this.requestSchema = requestSchema;
		this.responseSchema = responseSchema;
		// Failure to create the SAAJ factory surfaces as the SOAPException declared by the
		// constructor.
		this.messageFactory = MessageFactory.newInstance();
	}

	/**
	 * @return the qualified name of an element in the namespace of the service
	 */
	protected QName getQName(String localName)
	{
		// In a REST stub the namespace is null, so the name has no namespace.
		return new QName(this.namespace, localName);
	}

	/**
	 * Creates a request message for an operation.
	 *
	 * @return the element of the operation in the body and the message
	 */
	protected Pair<SOAPBodyElement, SOAPMessage> createRequest(String operation) throws SOAPException
	{
		SOAPMessage message = this.messageFactory.createMessage();
		// The operation element is added straight into the body, so anything the caller adds to
		// the returned element ends up in the sent message.
		return new Pair<>(message.getSOAPBody().addBodyElement(getQName(operation)), message);
	}

	/**
	 * Sends a request message to the web service and returns the response.
	 *
	 * @throws SOAPException
	 *             the message cannot be sent or the response is a fault
	 */
	protected SOAPMessage invoke(SOAPMessage request) throws SOAPException
	{
		// Commits the caller's edits to the message before it is validated and sent.
		request.saveChanges();
		// Validation runs before any connection is opened, so an invalid request is never sent.
		validate(request.getSOAPBody(), this.requestSchema, "request");
		// A new connection is opened for each call and closed in the finally block, whether the
		// call succeeds or throws.
		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		SOAPMessage response;
		try
		{
			response = connection.call(request, this.wsURI.toURL());
		}
		catch (MalformedURLException mue)
		{
			// Only a MalformedURLException from the URI conversion is rewrapped here, naming both
			// the URI and the service; errors from the call itself pass through unchanged.
			String msg = "The URI '%s' of the web service '%s' is no valid URL.";
			throw new SOAPException(String.format(msg, this.wsURI, this.serviceName), mue);
		}
		finally
		{
			connection.close();
		}
		if (response == null)
		{
			// A call that yields no response returns null without any checks, so callers must
			// handle null.
			return null;
		}
		SOAPBody body = response.getSOAPBody();
		// The fault check comes before response validation, so a fault body is never checked
		// against the response schema. The fault is raised as an unchecked WebServiceException
		// rather than a SOAPException.
		if (body.hasFault())
		{
			String msg = "The web service '%s' at '%s' replied with a fault: %s";
			msg = String.format(msg, this.serviceName, this.wsURI, body.getFault().getFaultString());
			throw new WebServiceException(msg);
		}
		validate(body, this.responseSchema, "response");
		return response;
	}

	/**
	 * Validates each element child of the body on its own, using a new Validator from the schema
	 * each time. Text and whitespace nodes between elements are skipped. The first invalid element
	 * stops the loop; its error is logged at FINE with the stack trace and rethrown as a
	 * SOAPException naming the kind ("request" or "response") and the service.
	 */
	private void validate(SOAPBody body, Schema schema, String kind) throws SOAPException
	{
		if (schema == null)
		{
			return;
		}
		for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				try
				{
					schema.newValidator().validate(new DOMSource(child));
				}
				catch (SAXException | java.io.IOException e)
				{
					String msg = "The %s to the web service '%s' is not valid: %s";
					msg = String.format(msg, kind, this.serviceName, e.getMessage());
					if (this.logger.isLoggable(Level.FINE))
					{
						this.logger.log(Level.FINE, msg, e);
					}
					throw new SOAPException(msg, e);
				}
			}
		}
	}
}
