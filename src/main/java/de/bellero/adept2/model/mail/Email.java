package de.bellero.adept2.model.mail;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

/**
 * A fluent email builder. It owns its attachments: closing the email, or clearing the attachments,
 * also closes them.
 */
public class Email implements Serializable, Closeable {

    private static final long          serialVersionUID = 1L;

    protected static final String      ATTACHMENT_NAME  = "attachment";

    /**
     * Transient, so readObject has to recreate it. After deserialization the default logger is
     * used, even if a different one was passed in.
     */
    protected transient Logger         logger;

    private EmailAddress               from;
    private EmailAddress               replyTo;
    private EmailAddress               bounceTo;

    private final List<EmailAddress>   to;
    private final List<EmailAddress>   cc;
    private final List<EmailAddress>   bcc;

    private String                     subject;
    private String                     text;
    private boolean                    isHtml;

    private EmailPriority              priority;

    private final List<SerialisableAttachment> attachments;
    private final Map<String, String>  headers;

    /**
     * Transient as well, so readObject registers it again under the same task name as the
     * constructor.
     */
    protected transient Cleanup<IOException> cleanup;

    // ****************************
    // --- Constructors

    @Deprecated(since = "15.0.0", forRemoval = true)
    public Email() {
        this(null);
    }

    /**
     * @param logger a Logger, if null Logger from {@link LoggerTools#getLogger(Object)} will be used
     */
    public Email(Logger logger) {
        this.logger = logger != null ? logger : LoggerTools.getLogger(this);

        to = new ArrayList<>();
        cc = new ArrayList<>();
        bcc = new ArrayList<>();
        // Synchronized because clearAttachments closes and clears the list under its lock, which
        // keeps concurrent adds out of that step.
        attachments = Collections.synchronizedList(new ArrayList<>());
        headers = new HashMap<>();

        // Registers the attachment list for closing. This must happen after the list exists.
        cleanup = Cleanup.register(this, IOException.class).addTask("EmailAttachmentsClosing", attachments);
    }

    // ****************************
    // --- Getters

    public EmailAddress getFrom() {
        return from;
    }

    public EmailAddress getReplyTo() {
        return replyTo;
    }

    public EmailAddress getBounceTo() {
        return bounceTo;
    }

    /**
     * The unmodifiable views reflect later changes to the underlying lists.
     */
    public List<EmailAddress> getTo() {
        return Collections.unmodifiableList(to);
    }

    public List<EmailAddress> getCc() {
        return Collections.unmodifiableList(cc);
    }

    public List<EmailAddress> getBcc() {
        return Collections.unmodifiableList(bcc);
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public boolean isHtml() {
        return isHtml;
    }

    public EmailPriority getPriority() {
        return priority;
    }

    public List<SerialisableAttachment> getAttachments() {
        return Collections.unmodifiableList(attachments);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    // ****************************
    // --- Setters

    public Email from(String address) {
        this.from = new EmailAddress(address);

        return this;
    }

    public Email from(String name, String address) {
        this.from = new EmailAddress(name, address);

        return this;
    }

    public Email clearFrom() {
        this.from = null;

        return this;
    }

    public Email replyTo(String address) {
        this.replyTo = new EmailAddress(address);

        return this;
    }

    public Email replyTo(String name, String address) {
        this.replyTo = new EmailAddress(name, address);

        return this;
    }

    public Email clearReplyTo() {
        this.replyTo = null;

        return this;
    }

    public Email bounceTo(String address) {
        this.bounceTo = new EmailAddress(address);

        return this;
    }

    public Email bounceTo(String name, String address) {
        this.bounceTo = new EmailAddress(name, address);

        return this;
    }

    public Email clearBounceTo() {
        this.bounceTo = null;

        return this;
    }

    public Email to(String address) {
        to.add(new EmailAddress(address));

        return this;
    }

    public Email to(String name, String address) {
        to.add(new EmailAddress(name, address));

        return this;
    }

    public Email clearTo() {
        to.clear();

        return this;
    }

    public Email cc(String address) {
        cc.add(new EmailAddress(address));

        return this;
    }

    public Email cc(String name, String address) {
        cc.add(new EmailAddress(name, address));

        return this;
    }

    public Email clearCc() {
        cc.clear();

        return this;
    }

    public Email bcc(String address) {
        bcc.add(new EmailAddress(address));

        return this;
    }

    public Email bcc(String name, String address) {
        bcc.add(new EmailAddress(name, address));

        return this;
    }

    public Email clearBcc() {
        bcc.clear();

        return this;
    }

    public Email subject(String subj) {
        this.subject = subj;

        return this;
    }

    /**
     * text and html overwrite each other's content and HTML flag; the last call wins.
     */
    public Email text(String txt) {
        this.text = txt;
        this.isHtml = false;

        return this;
    }

    public Email html(String htm) {
        this.text = htm;
        this.isHtml = true;

        return this;
    }

    /**
     * Throws IllegalArgumentException outside 1..5.
     */
    public Email priority(int intPrio) {
        return priority(EmailPriority.valueOf(intPrio));
    }

    /**
     * This is the enum's name lookup, so it expects a constant name such as "VERY_HIGH".
     */
    public Email priority(String strPrio) {
        return priority(EmailPriority.valueOf(strPrio));
    }

    public Email priority(EmailPriority prio) {
        this.priority = prio;

        return this;
    }

    public Email clearPriority() {
        // Resets to NORMAL rather than null, although priority stays null until it is set.
        this.priority = EmailPriority.NORMAL;

        return this;
    }

    /**
     * Adds the given attachment.
     * 
     * @param att a SerialisableAttachment
     * 
     * @return this Email
     */
    public Email attachment(SerialisableAttachment att) {
        attachments.add(att);

        return this;
    }

    /**
     * Adds a UDT attachment.
     * 
     * @param fileName  the file name of the attachment
     * @param attData   the UDTValue to add as attachment
     * @param embed     true to embed the attachment, false otherwise
     * 
     * @return this Email
     * 
     * @see {@link #attachment(String, String, UDTValue, boolean)}
     */
    public Email attachment(String fileName, UDTValue attData, boolean embed) {
        String contentType = null;

        // The UDT name is used as content type only if it contains "/". Otherwise null passes
        // through and the attachment type falls back to its own default.
        String udtName = attData.getUserDefinedType();

        if (StringTools.hasValue(udtName) && udtName.contains("/")) {
            contentType = udtName;
        }

        return attachment(fileName, contentType, attData, embed);
    }

    /**
     * Adds a UDT attachment.
     * 
     * @param fileName    the file name of the attachment
     * @param contentType the content type of the data source of this attachment
     * @param attData     the UDTValue to add as attachment
     * @param embed       true to embed the attachment, false otherwise
     * 
     * @return this Email
     */
    public Email attachment(String fileName, String contentType, UDTValue attData, boolean embed) {
        // Only null falls back to the default name here; an empty name is kept. Both name
        // arguments get the same value.
        if (fileName == null) {
            fileName = ATTACHMENT_NAME;
        }

        SerialisableAttachment att;

        if (contentType == null) {
            att = new UDTAttachment(fileName, fileName, attData, embed);
        } else {
            att = new UDTAttachment(fileName, fileName, contentType, attData, embed);
        }

        return attachment(att);
    }

    /**
     * Adds a byte array attachment.
     * 
     * @param fileName    the file name of the attachment
     * @param contentType the content type of the data source of this attachment
     * @param attData     the byte array to add as attachment
     * @param embed       true to embed the attachment, false otherwise
     * 
     * @return this Email
     */
    public Email attachment(String fileName, String contentType, byte[] attData, boolean embed) {
        if (fileName == null) {
            fileName = ATTACHMENT_NAME;
        }

        SerialisableAttachment att;

        if (contentType == null) {
            att = new ByteArrayAttachment(fileName, fileName, attData, embed);
        } else {
            att = new ByteArrayAttachment(fileName, fileName, contentType, attData, embed);
        }

        return attachment(att);
    }

    /**
     * Adds a URLAttachment.
     * 
     * @param attSource the URL source of this attachment
     * @param embed     true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     * 
     * @see {@link #attachment(String, String, URL, boolean)}
     */
    public Email attachment(URL attSource, boolean embed) {
        // Goes through the DataSource overload, so the file name comes from the data source.
        return attachment(new URLDataSource(attSource), embed);
    }

    /**
     * Adds a URLAttachment.
     * 
     * @param fileName    a file name for the attachment
     * @param contentType the content type of the data source of this attachment
     * @param attSource   the URL providing the attachment data
     * @param embed       true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     */
    public Email attachment(String fileName, String contentType, URL attSource, boolean embed) {
        if (fileName == null) {
            fileName = ATTACHMENT_NAME;
        }

        SerialisableAttachment att;

        if (contentType == null) {
            att = new URLAttachment(fileName, fileName, attSource, embed);
        } else {
            att = new URLAttachment(fileName, fileName, contentType, attSource, embed);
        }

        return attachment(att);
    }

    /**
     * Adds a URLAttachment.
     * 
     * @param attSource the URI providing the attachment data
     * @param embed     true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     * 
     * @throws MalformedURLException if no protocol is specified in the URI source of this attachment, or an unknown protocol is specified
     */
    public Email attachment(URI attSource, boolean embed) throws MalformedURLException {
        // toURL also fails for a URI that is not absolute.
        return attachment(attSource.toURL(), embed);
    }

    /**
     * Adds a URLAttachment.
     * 
     * @param fileName    a file name for the attachment
     * @param contentType the content type of the data source of this attachment
     * @param attSource   the URI providing the attachment data
     * @param embed       true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     * 
     * @throws MalformedURLException if no protocol is specified in the URI source of this attachment, or an unknown protocol is specified
     */
    public Email attachment(String fileName, String contentType, URI attSource, boolean embed) throws MalformedURLException {
        return attachment(fileName, contentType, attSource.toURL(), embed);
    }

    /**
     * Adds an attachment with the given <code>attSource</code> being the data source of this attachment.
     * 
     * @param attSource the DataSource providing the attachments data
     * @param embed     true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     * 
     * @see {@link #attachment(String, String, DataSource, boolean)}
     */
    public Email attachment(DataSource attSource, boolean embed) {
        return attachment(attSource.getName(), null, attSource, embed);
    }

    /**
     * Adds an attachment with the given <code>attSource</code> being the data source of this attachment.
     * 
     * @param fileName    a file name for the attachment
     * @param contentType the content type of the data source of this attachment
     * @param attSource   the DataSource providing the attachment data
     * @param embed       true to embed the attachment instead of only adding it as link
     * 
     * @return this Email
     */
    public Email attachment(String fileName, String contentType, DataSource attSource, boolean embed) {
        // Unlike the other overloads, an empty name also falls back, first to the source's name
        // and then to the default. A null content type is taken from the source.
        if (!StringTools.hasValue(fileName)) {
            fileName = attSource.getName();

            if (!StringTools.hasValue(fileName)) {
                fileName = ATTACHMENT_NAME;
            }
        }

        if (contentType == null) {
            contentType = attSource.getContentType();
        }

        SerialisableAttachment att = new DataSourceAttachment(fileName, fileName, contentType, attSource, embed);

        return attachment(att);
    }

    public Email clearAttachments() {
        synchronized(attachments) {
            // Closing happens before clearing, so no attachment is dropped while still open.
            IoTools.closeLogged(logger, attachments);

            attachments.clear();
        }

        return this;
    }

    public Email header(String name, String value) {
        // A repeated header name replaces the earlier value.
        headers.put(name, value);

        return this;
    }

    public Email clearHeaders() {
        headers.clear();

        return this;
    }

    @Override
    public void close() throws IOException {
        clearAttachments();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        logger = LoggerTools.getLogger(this);

        cleanup = Cleanup.register(this, IOException.class).addTask("EmailAttachmentsClosing", attachments);
    }
}
