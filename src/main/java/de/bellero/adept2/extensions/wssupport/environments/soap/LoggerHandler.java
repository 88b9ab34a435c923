package de.bellero.adept2.extensions.wssupport.environments.soap;

import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.w3c.dom.Document;

/**
 * Handler class, which is added to the WebService-Client and provides the possibility to log the outbound and inbound messages to
 * an arbitrary logger.
 */
public class LoggerHandler implements SOAPHandler<SOAPMessageContext> {

    protected final Logger logger;
    protected final boolean logInbound;
    protected final boolean logOutbound;

    /**
     * Constructor, which expects the target logger to be used for logging messages
     * 
     * @param logger
     *            logger to be used for logging warnings and errors
     * @param logInbound
     *            flag indicating, whether to log inbound messages
     * @param logOutbound
     *            flag indicating, whether to log outbound messages
     */
    public LoggerHandler(Logger logger, boolean logInbound, boolean logOutbound) {
        this.logger = logger;
        this.logInbound = logInbound;
        this.logOutbound = logOutbound;
    }

    /**
     * Constructor, which expects the logger to be used.
     * 
     * @param logger
     *            logger to be used for logging warnings and errors
     */
    public LoggerHandler(Logger logger) {
        this(logger, true, true);
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {

        // With both flags off, the message is not touched at all.
        if (this.logInbound || this.logOutbound) {

            // true for outbound messages, false for inbound
            Boolean outboundProperty = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);

            // A context without a direction flag is never logged. The null check also keeps the
            // unboxing below from throwing.
            if (null != outboundProperty && (outboundProperty && this.logOutbound || !outboundProperty && this.logInbound)) {

                StringBuilder sb;

                if (outboundProperty.booleanValue()) {
                    sb = new StringBuilder("About to send web service request:\n");
                } else {
                    sb = new StringBuilder("Received web service response:\n");
                }

                // the body content is extracted for logging and added back to the body afterwards
                try {
                    SOAPBody body = context.getMessage().getSOAPBody();
                    Document doc = body.extractContentAsDocument();
                    // Normalizing, for example merging adjacent text nodes, happens before the
                    // content is serialized and put back into the body.
                    doc.normalizeDocument();

                    // Extraction has already happened, so the content is removed and restored even
                    // when INFO is off and nothing is written.
                    try {
                        if (logger.isLoggable(Level.INFO)) {

                            sb.append(XMLHelperTools.getXMLStringForDocument(doc));
                            logger.info(sb.toString());
                        }
                    } finally {
                        // This must run on every path that gets here, because extractContentAsDocument
                        // left the body empty.
                        body.addDocument(doc);
                    }

                } catch (SOAPException se) {
                    String msg = "There have been problems extracting the body of an %s SOAP message for logging. There seems "
                            + "to be a problem with the message. However, continuing message processing.";
                    // Both failure paths only log and fall through to return true, so the message
                    // keeps going.
                    msg = String.format(msg, outboundProperty.booleanValue() ? "outgoing" : "incoming");
                    logger.log(Level.WARNING, msg, se);

                } catch (IOException ioe) {
                    String msg = "There have been problems converting the body of an %s SOAP message to XML for logging. However, "
                            + "continuing message processing.";
                    msg = String.format(msg, outboundProperty.booleanValue() ? "outgoing" : "incoming");
                    logger.log(Level.WARNING, msg, ioe);
                }
            }
        }

        // indicate continuing processing of the message
        return true;
    }

    @Override
    public Set<QName> getHeaders() {
        // No header QNames are claimed, so this handler never counts as understanding a
        // mustUnderstand header.
        return Collections.emptySet();
    }

    /**
     * Faults are logged whatever the inbound and outbound flags say.
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {

        try {
            SOAPFault fault = context.getMessage().getSOAPBody().getFault();

            // getFault gives null when the body carries no fault, and then nothing is logged.
            if (null != fault) {

                String msg = "A SOAP fault (actor: '%s', code: '%s') occurred: %s";
                msg = String.format(msg, fault.getFaultActor(), fault.getFaultCode(), fault.getFaultString());

                this.logger.warning(msg);
            }

        } catch (SOAPException se) {

            // The stack trace goes into the message text rather than being passed to the logger as
            // a throwable.
            String msg = new StringBuilder().append("A soap fault occurred. When trying to retrieve it, a SOAPException occurred:\n")
                    .append(StackTraceTools.stackTraceToString(se)).toString();
            this.logger.warning(msg);
        }

        // indicate continuing processing of the message
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // no action required
    }

}
