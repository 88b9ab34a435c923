/*
 * A JAX-WS SOAP handler that adds a WS-Security header with a UsernameToken to each outbound
 * message. The token holds the user name and, when a password is given, a plain-text Password.
 * Inbound messages and faults pass through unchanged, and getHeaders declares the Security header
 * as understood.
 */
package de.bellero.adept2.extensions.wssupport.environments.soap;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Handler class, which is added to the WebService-Client and adds a WS-Security header with a
 * UsernameToken (user name and plain text password) to every outbound message.
 */
public class WsSecurityUsernameTokenHandler implements SOAPHandler<SOAPMessageContext> {

    protected static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    protected static final String WSSE_PREFIX = "wsse";
    protected static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    /**
     * The same namespace and prefix as in handleMessage, so the header declared in getHeaders
     * matches the one that is written.
     */
    protected static final QName SECURITY = new QName(WSSE_NS, "Security", WSSE_PREFIX);

    protected final String userName;
    protected final String password;

    /**
     * @param userName
     *            user name to be sent in the UsernameToken
     * @param password
     *            password to be sent in the UsernameToken, may be <code>null</code> to send none
     */
    public WsSecurityUsernameTokenHandler(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // When the property is missing, the message is treated as inbound and passes through
        // unchanged.
        Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        if (null != outboundProperty && outboundProperty.booleanValue()) {
            try {
                SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
                SOAPHeader header = envelope.getHeader();
                // A message without a SOAP header gets one created before the security element is
                // added.
                if (header == null) {
                    header = envelope.addHeader();
                }
                // A new Security element is appended to the header on every outbound call.
                SOAPElement security = header.addChildElement("Security", WSSE_PREFIX, WSSE_NS);
                SOAPElement token = security.addChildElement("UsernameToken", WSSE_PREFIX);
                token.addChildElement("Username", WSSE_PREFIX).addTextNode(this.userName);
                // With a null password, the token carries only the Username element.
                if (this.password != null) {
                    SOAPElement pwd = token.addChildElement("Password", WSSE_PREFIX);
                    // The Type attribute marks the password as plain text, following the
                    // UsernameToken profile.
                    pwd.setAttribute("Type", PASSWORD_TEXT);
                    pwd.addTextNode(this.password);
                }
                // saveChanges makes the modified envelope part of the message that is sent.
                context.getMessage().saveChanges();
            } catch (SOAPException e) {
                // A SOAPException is turned into a WebServiceException, so the call fails instead
                // of going out without the header.
                throw new WebServiceException("Could not add the WS-Security header.", e);
            }
        }
        // Returning true lets the rest of the handler chain process the message.
        return true;
    }

    @Override
    public Set<QName> getHeaders() {
        // Declares the Security header as understood, so responses that carry it are accepted.
        return Collections.singleton(SECURITY);
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        // Faults are passed on without any change.
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // nothing to release
    }
}
