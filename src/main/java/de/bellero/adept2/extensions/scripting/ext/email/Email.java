package de.bellero.adept2.extensions.scripting.ext.email;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.mail.ByteArrayAttachment;
import de.bellero.adept2.model.mail.DataSourceAttachment;
import de.bellero.adept2.model.mail.EmailAddress;
import de.bellero.adept2.model.mail.EmailPriority;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.UDTAttachment;
import de.bellero.adept2.model.mail.URLAttachment;
import de.bellero.adept2.util.ArgChecks;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

/**
 * Represents an email to send.
 */
public class Email
{
  /**
   * This name is used whenever a caller passes no file name. The same text serves as the fixed
   * description of every attachment and image.
   */
  protected static final String ATTACHMENT_NAME = "attachment";
  protected static final String ATTACHMENT_DESCRIPTION = "attachment";
  private static final String HEADER_PRIORITY = "X-Priority";
  private EmailAddress from;
  private EmailAddress replyTo;
  private EmailAddress bounceTo;
  /**
   * All collections are plain, unsynchronised lists and maps, so using one instance from several
   * threads needs outside locking.
   */
  private final List<EmailAddress> to = new ArrayList<EmailAddress>();
  private final List<EmailAddress> cc = new ArrayList<EmailAddress>();
  private final List<EmailAddress> bcc = new ArrayList<EmailAddress>();
  private String subject;
  private String text;
  private boolean isHtml;
  private final List<SerialisableAttachment> embeddedImages = new ArrayList<SerialisableAttachment>();
  private final List<SerialisableAttachment> attachments = new ArrayList<SerialisableAttachment>();
  private final Map<String, String> headers = new HashMap<String, String>();

  /**
   * Sets the from address.
   * 
   * @param address
   *          Sender address.
   * @return This email.
   */
  public Email from(String address)
  {
    // Setting the sender again replaces the previous one. Unlike the recipient lists, single
    // addresses never accumulate.
    this.from = new EmailAddress(address);
    return this;
  }

  /**
   * Sets the from address.
   * 
   * @param name
   *          Personal name of the sender.
   * @param address
   *          Sender address.
   * @return This email.
   */
  public Email from(String name, String address)
  {
    this.from = new EmailAddress(name, address);
    return this;
  }

  /**
   * Sets the reply-to address.
   * 
   * @param address
   *          Reply to address.
   * @return This email.
   */
  public Email replyTo(String address)
  {
    this.replyTo = new EmailAddress(address);
    return this;
  }

  /**
   * Sets the reply-to address.
   * 
   * @param name
   *          Personal name of the reply to address.
   * @param address
   *          Reply to address.
   * @return This email.
   */
  public Email replyTo(String name, String address)
  {
    this.replyTo = new EmailAddress(name, address);
    return this;
  }

  /**
   * Sets the bounce address where to send this Email to should it get
   * undeliverable.
   * 
   * @param address
   *          Bounce address.
   * @return This email.
   */
  public Email bounceTo(String address)
  {
    this.bounceTo = new EmailAddress(address);
    return this;
  }

  /**
   * Sets the bounce address where to send this Email to should it get
   * undeliverable.
   * 
   * @param name
   *          Personal name of the bounce address.
   * @param address
   *          Bounce address.
   * @return This email.
   */
  public Email bounceTo(String name, String address)
  {
    this.bounceTo = new EmailAddress(name, address);
    return this;
  }

  /**
   * Adds a to recipient.
   * 
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email to(String address)
  {
    // Recipients are appended in call order without a duplicate check, so adding the same address
    // twice keeps both entries.
    to.add(new EmailAddress(address));
    return this;
  }

  /**
   * Adds a to recipient.
   * 
   * @param name
   *          Personal name of the to address.
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email to(String name, String address)
  {
    to.add(new EmailAddress(name, address));
    return this;
  }

  /**
   * Adds a cc recipient.
   * 
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email cc(String address)
  {
    cc.add(new EmailAddress(address));
    return this;
  }

  /**
   * Adds a cc recipient.
   * 
   * @param name
   *          Personal name of the cc address.
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email cc(String name, String address)
  {
    cc.add(new EmailAddress(name, address));
    return this;
  }

  /**
   * Adds a bcc recipient.
   * 
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email bcc(String address)
  {
    bcc.add(new EmailAddress(address));
    return this;
  }

  /**
   * Adds a bcc recipient.
   * 
   * @param name
   *          Personal name of the bcc address.
   * @param address
   *          Address to add.
   * @return This email.
   */
  public Email bcc(String name, String address)
  {
    bcc.add(new EmailAddress(name, address));
    return this;
  }

  /**
   * Sets the email priority.
   * 
   * @param priority
   *          Priority value between 1 and 5.
   * @return This email.
   */
  public Email priority(int priority)
  {
    // Both bounds are checked before the header is written. The stored value is the decimal text
    // of the number, e.g. 4 becomes "4".
    ArgChecks.min(priority, 1.0, "priority");
    ArgChecks.max(priority, 5.0, "priority");
    // This goes through header(), so it replaces any earlier priority, including one set directly
    // with header("X-Priority", ...).
    return header(HEADER_PRIORITY, Integer.toString(priority));
  }

  /**
   * Sets the email priority.
   * 
   * @param priority
   *          Priority specification from "very low" to "very high".
   * @return This email.
   */
  public Email priority(String priority)
  {
    // Matching ignores case, so "HIGH" and "Very Low" are accepted. The words must still match
    // exactly, including the single space in "very low" and "very high". A null argument matches
    // no branch and ends in the exception.
    if ("very low".equalsIgnoreCase(priority))
      priority(EmailPriority.VERY_LOW.value());
    else if ("low".equalsIgnoreCase(priority))
      priority(EmailPriority.LOW.value());
    else if ("normal".equalsIgnoreCase(priority))
      priority(EmailPriority.NORMAL.value());
    else if ("high".equalsIgnoreCase(priority))
      priority(EmailPriority.HIGH.value());
    else if ("very high".equalsIgnoreCase(priority))
      priority(EmailPriority.VERY_HIGH.value());
    else
      throw new IllegalArgumentException("not a valid email priority: " + priority);
    // Every branch goes through priority(int), so the range checks and the single X-Priority
    // header apply here too. The value each branch returns is ignored, because it is this same
    // email.
    return this;
  }

  /**
   * Sets the email priority.
   * 
   * @param priority
   *          Priority value.
   * @return This email.
   */
  public Email priority(EmailPriority priority)
  {
    return priority(priority.value());
  }

  /**
   * Sets the email subject.
   * 
   * @param subject
   *          Subject text.
   * @return This email.
   */
  public Email subject(String subject)
  {
    this.subject = subject;
    return this;
  }

  /**
   * Sets the message text (without markup).
   * 
   * @param text
   *          Non-markup variant of the email text.
   * @return This email.
   */
  public Email text(String text)
  {
    // Plain text and HTML share one field. Whichever of text() or html() runs last wins and sets
    // the flag to match, so only one body variant is kept.
    this.text = text;
    this.isHtml = false;
    return this;
  }

  /**
   * Sets the message text (HTML markup).
   * 
   * @param html
   *          HTML variant of the email text.
   * @return This email.
   */
  public Email html(String html)
  {
    // This overwrites any plain text set before and marks the body as HTML.
    this.text = html;
    this.isHtml = true;
    return this;
  }

  /**
   * Adds a (possibly embedded) image.
   * 
   * @param fileName
   *          File name for the image (may be {@code null} in which case
   *          {@value #ATTACHMENT_NAME} (without the quotes) is used).
   * @param contentType
   *          MIME content type or {@code null}.
   * @param imageData
   *          Binary image data.
   * @return This email.
   */
  public Email image(String fileName, String contentType, byte[] imageData)
  {
    // A null file name falls back to ATTACHMENT_NAME. The description is always
    // ATTACHMENT_DESCRIPTION, whatever the caller passes.
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment imageAttachment;
    // A null content type selects the constructor without one instead of passing null on.
    if (contentType == null)
      imageAttachment = new ByteArrayAttachment(fileName, ATTACHMENT_DESCRIPTION, imageData);
    else
      imageAttachment = new ByteArrayAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, imageData);
    // Images go to their own list, so getAttachments() never contains them.
    embeddedImages.add(imageAttachment);
    return this;
  }

  /**
   * Adds a (possibly embedded) image.
   * 
   * @param fileName
   *          File name for the image (may be {@code null} in which case
   *          {@value #ATTACHMENT_NAME} (without the quotes) is used).
   * @param contentType
   *          MIME content type or {@code null}.
   * @param imageSource
   *          Generic data source for the image data.
   * @return This email.
   */
  public Email image(String fileName, String contentType, DataSource imageSource)
  {
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment imageAttachment;
    if (contentType == null)
      imageAttachment = new DataSourceAttachment(fileName, ATTACHMENT_DESCRIPTION, imageSource);
    else
      imageAttachment = new DataSourceAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, imageSource);
    embeddedImages.add(imageAttachment);
    return this;
  }

  /**
   * Adds a simple data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param attachmentData
   *          UDT value containing data for the attachment, its user defined
   *          type might be interpreted as the MIME type for the attachment.
   * @return This email.
   */
  public Email attachment(String fileName, UDTValue attachmentData)
  {
    String contentType = null;
    // Only a user defined type containing a slash, such as "text/plain", is taken as the MIME
    // type. Any other type leaves the content type null, so the attachment is built without one.
    if (attachmentData.getUserDefinedType().contains("/"))
      contentType = attachmentData.getUserDefinedType();
    return attachment(fileName, contentType, attachmentData);
  }

  /**
   * Adds a simple data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param contentType
   *          MIME content type or {@code null}.
   * @param attachmentData
   *          UDT value containing data for the attachment.
   * @return This email.
   */
  public Email attachment(String fileName, String contentType, UDTValue attachmentData)
  {
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment attachment;
    if (contentType == null)
      attachment = new UDTAttachment(fileName, ATTACHMENT_DESCRIPTION, attachmentData);
    else
      attachment = new UDTAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, attachmentData);
    // Attachments keep their order of addition, and nothing is merged. Two attachments with the
    // same file name, e.g. two with the default name, are both kept.
    attachments.add(attachment);
    return this;
  }

  /**
   * Adds a simple data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param contentType
   *          MIME content type or {@code null}.
   * @param attachmentData
   *          Binary attachment data.
   * @return This email.
   */
  public Email attachment(String fileName, String contentType, byte[] attachmentData)
  {
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment attachment;
    if (contentType == null)
      attachment = new ByteArrayAttachment(fileName, ATTACHMENT_DESCRIPTION, attachmentData);
    else
      attachment = new ByteArrayAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, attachmentData);
    attachments.add(attachment);
    return this;
  }

  /**
   * Adds a data file attachment.
   * 
   * @param attachmentSource
   *          URL for the attachment data.
   * @return This email.
   */
  public Email attachment(URL attachmentSource)
  {
    // The URL is wrapped as a generic data source, so this overload yields a DataSourceAttachment
    // with the default name. The three-argument URL overload builds a URLAttachment instead.
    final DataSource dataSource = new URLDataSource(attachmentSource);
    return attachment(dataSource);
  }

  /**
   * Adds a data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param contentType
   *          MIME content type or {@code null}.
   * @param attachmentSource
   *          URL for the attachment data.
   * @return This email.
   */
  public Email attachment(String fileName, String contentType, URL attachmentSource)
  {
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment attachment;
    if (contentType == null)
      attachment = new URLAttachment(fileName, ATTACHMENT_DESCRIPTION, attachmentSource);
    else
      attachment = new URLAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, attachmentSource);
    attachments.add(attachment);
    return this;
  }

  /**
   * Adds a data file attachment.
   * 
   * @param attachmentSource
   *          URI for the attachment data.
   * @return This email.
   * @throws MalformedURLException
   *           if conversion into an URL fails.
   */
  public Email attachment(URI attachmentSource) throws MalformedURLException
  {
    // Besides the declared MalformedURLException, URI.toURL throws IllegalArgumentException for a
    // relative URI. The result then takes the data source path of attachment(URL).
    return attachment(attachmentSource.toURL());
  }

  /**
   * Adds a data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param contentType
   *          MIME content type or {@code null}.
   * @param attachmentSource
   *          URI for the attachment data.
   * @return This email.
   * @throws MalformedURLException
   *           if conversion into an URL fails.
   */
  public Email attachment(String fileName, String contentType, URI attachmentSource) throws MalformedURLException
  {
    // Unlike the one-argument URI overload, this ends in a URLAttachment.
    return attachment(fileName, contentType, attachmentSource.toURL());
  }

  /**
   * Adds a data file attachment.
   * 
   * @param attachmentSource
   *          Generic data source for the attachment data.
   * @return This email.
   */
  public Email attachment(DataSource attachmentSource)
  {
    // Both nulls select the default file name and the constructor that takes no content type.
    return attachment(null, null, attachmentSource);
  }

  /**
   * Adds a data file attachment.
   * 
   * @param fileName
   *          File name.
   * @param contentType
   *          MIME content type or {@code null}.
   * @param attachmentSource
   *          Generic data source for the attachment data.
   * @return This email.
   */
  public Email attachment(String fileName, String contentType, DataSource attachmentSource)
  {
    if (fileName == null)
      fileName = ATTACHMENT_NAME;
    final SerialisableAttachment attachment;
    if (contentType == null)
      attachment = new DataSourceAttachment(fileName, ATTACHMENT_DESCRIPTION, attachmentSource);
    else
      attachment = new DataSourceAttachment(fileName, ATTACHMENT_DESCRIPTION, contentType, attachmentSource);
    attachments.add(attachment);
    return this;
  }

  /**
   * Adds an email header.
   * 
   * @param name
   *          Header name.
   * @param value
   *          Header value.
   * @return This email.
   */
  public Email header(String name, String value)
  {
    // HashMap.put replaces an earlier value for the same name, so each header name holds one
    // value. Keys are compared case-sensitively, so "x-priority" is a separate entry from the
    // priority header and clearPriority() leaves it in place.
    headers.put(name, value);
    return this;
  }

  /**
   * Clears the from address.
   */
  public void clearFrom()
  {
    // The clear methods return nothing and therefore end a call chain.
    from = null;
  }

  /**
   * Clears the reply-to address.
   */
  public void clearReplyTo()
  {
    replyTo = null;
  }

  /**
   * Clears the bounce address.
   */
  public void clearBounceTo()
  {
    bounceTo = null;
  }

  /**
   * Clears all to addresses.
   */
  public void clearTo()
  {
    to.clear();
  }

  /**
   * Clears all cc addresses.
   */
  public void clearCc()
  {
    cc.clear();
  }

  /**
   * Clears all bcc addresses.
   */
  public void clearBcc()
  {
    bcc.clear();
  }

  /**
   * Clears the priority setting of the email.
   */
  public void clearPriority()
  {
    // This removes only the entry stored under the exact name X-Priority.
    headers.remove(HEADER_PRIORITY);
  }

  /**
   * From address.
   * 
   * @return From address.
   */
  public EmailAddress getFrom()
  {
    return from;
  }

  /**
   * Reply-to address.
   * 
   * @return Reply-to address or {@code null}.
   */
  public EmailAddress getReplyTo()
  {
    return replyTo;
  }

  /**
   * Bounce-to address.
   * 
   * @return Bounce-to address or {@code null}.
   */
  public EmailAddress getBounceTo()
  {
    return bounceTo;
  }

  /**
   * All to-addresses.
   * 
   * @return List of to-addresses.
   */
  public List<EmailAddress> getTo()
  {
    // The returned list is read-only but live: addresses added or cleared later show through in a
    // list obtained earlier.
    return Collections.unmodifiableList(to);
  }

  /**
   * All cc-addresses.
   * 
   * @return List of cc-addresses.
   */
  public List<EmailAddress> getCc()
  {
    return Collections.unmodifiableList(cc);
  }

  /**
   * All bcc-addresses.
   * 
   * @return List of bcc-addresses.
   */
  public List<EmailAddress> getBcc()
  {
    return Collections.unmodifiableList(bcc);
  }

  /**
   * Email subject.
   * 
   * @return Email subject.
   */
  public String getSubject()
  {
    return subject;
  }

  /**
   * Email text.
   * 
   * @return Email text.
   */
  public String getText()
  {
    return text;
  }

  /**
   * Delivers {@code true} iff the {@linkplain #getText() email text} is
   * formatted as HTML.
   * 
   * @return HTML flag.
   */
  public boolean isHtml()
  {
    return isHtml;
  }

  /**
   * All embedded images.
   * 
   * @return All embedded images.
   */
  public List<SerialisableAttachment> getImages()
  {
    // This is a live, read-only view; it holds only images added through image().
    return Collections.unmodifiableList(embeddedImages);
  }

  /**
   * All attachments (excluding embedded images).
   * 
   * @return All attachments.
   */
  public List<SerialisableAttachment> getAttachments()
  {
    return Collections.unmodifiableList(attachments);
  }

  /**
   * Retrieve the headers defined for this email.
   * 
   * @return Defined headers.
   */
  public Map<String, String> getHeaders()
  {
    // This is a live, read-only view, so priority changes made later are visible through it.
    return Collections.unmodifiableMap(headers);
  }

}
