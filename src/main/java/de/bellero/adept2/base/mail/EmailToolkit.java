package de.bellero.adept2.base.mail;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.SerialisableAttachmentDataSource;
import de.bellero.adept2.model.mail.SerialisedEmail;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.tika.mime.MediaType;

/**
 * Sends emails based on Commons Email, supporting {@link SerialisableAttachment}.
 * 
 * @deprecated
 */
@Deprecated
public class EmailToolkit
{

  /** The constant <code>Connectiontimeout</code> from the Java Enterprise System. */
  public static final String	CONNECTION_TIMEOUT	= "mail.smtp.connectiontimeout";

  /** The constant <code>Timeout</code> from the Java Enterprise System. */
  public static final String	TIMEOUT	= "mail.smtp.timeout";

  /** The constant <code>Writetimeout</code> from the Java Enterprise System. */
  public static final String	WRITE_TIMEOUT	= "mail.smtp.writetimeout";

  /** The constant to configure the SSL socket factory class. */
  public static final String	SOCKET_FACTORY	= "mail.smtp.ssl.socketFactory.class";

  /**
   * Tries to parse the Address. If it succeeds, <code>null</code> is returned. Otherwise, the
   * including message body and the localised message body of the exception will be delivered.
   * 
   * @param address The address as <code>String</code>.
   * @return <code>null</code> if the address is valid. Otherwise a pair of the message body and the
   *         localised message of the raised exception.
   */
  public static SerialisablePair<String, String> verifyAddress(String address)
  {
    SerialisablePair<String, String> ret = null;
    try
    {
      InternetAddress ia = new InternetAddress(address);
      ia.validate();
    }
    catch (AddressException ae)
    {
      ret = new SerialisablePair<String, String>(ae.getMessage(), ae.getLocalizedMessage());
    }
    return ret;
  }

  /**
   * Creates all necessary mail objects and send a mail.
   * 
   * @param from The address of the sender (from-field) as string.
   * @param to The address of the recipient (to-field) as string.
   * @param cc The address of the recipient as copy and visible for all (cc-field) as string.
   * @param bcc The address of the recipient as copy and invisible for other recipients (bcc-field)
   *        as string.
   * @param subject The subject as string.
   * @param body The message body as string.
   * @param attachments may be <code>null</code>. If set, all attachments in this list will be
   *        attached to this email.
   * @param hostname The mail host name (e.g. mail.example).
   * @return A description of the sent email
   */
  public static SerialisedEmail sendMail(String from,
																				 String[] to,
																				 String[] cc,
																				 String[] bcc,
																				 String subject,
																				 String body,
																				 List<? extends SerialisableAttachment> attachments,
																				 String hostname)
  {
    return sendMail(from, to, cc, bcc, subject, body, attachments, hostname, 0, null, null, false,
                    false, false);
  }

  /**
   * Creates all necessary mail objects and send a mail.
   * 
   * @param from The address of the sender (from-field) as string.
   * @param to The address of the recipient (to-field) as string.
   * @param cc The address of the recipient as copy and visible for all (cc-field) as string.
   * @param bcc The address of the recipient as copy and invisible for other recipients (bcc-field)
   *        as string.
   * @param subject The subject as string.
   * @param body The message body as string.
          * @param attachments may be <code>null</code>. If set, all attachments in this list will be
          *        attached to this email.
   * @param hostname The mail host name (e.g. mail.example).
   * @param hostport The SMTP-Port of the mail host. Only used if greater than 0.
   * @param useTLS Switch on or off using TLS.
   * @param useSSL Switch on or off using SSL.
   * @param overtrustful Switch on or off to accept all certificates without verification.
   * @return A description of the sent email
   */
  public static SerialisedEmail sendMail(String from,
																				 String[] to,
																				 String[] cc,
																				 String[] bcc,
																				 String subject,
																				 String body,
																				 List<? extends SerialisableAttachment> attachments,
																				 String hostname,
																				 int hostport,
																				 boolean useTLS,
																				 boolean useSSL,
																				 boolean overtrustful)
  {
    return sendMail(from, to, cc, bcc, subject, body, attachments, hostname, hostport, null, null,
                    useTLS, useSSL, overtrustful);
  }

  /**
   * Creates all necessary mail objects and send a mail.
   * 
   * @param from The address of the sender (from-field) as string.
   * @param to The address of the recipient (to-field) as string.
   * @param cc The address of the recipient as copy and visible for all (cc-field) as string.
   * @param bcc The address of the recipient as copy and invisible for other recipients (bcc-field)
   *        as string.
   * @param subject The subject as string.
   * @param body The message body as string.
          * @param attachments may be <code>null</code>. If set, all attachments in this list will be
          *        attached to this email.
   * @param hostname The mail host name (e.g. mail.example)
   * @param hostport The SMTP-Port of the mail host. Only used if greater than 0.
   * @param username The user name for SMTP authentication.
   * @param password The password for SMTP authentication.
   * @param useTLS Switch on or off using TLS.
   * @param useSSL Switch on or off using SSL.
   * @param overtrustful Switch on or off to accept all certificates without verification.
   * @return A description of the sent email
   */
  public static SerialisedEmail sendMail(String from,
																				 String[] to,
																				 String[] cc,
																				 String[] bcc,
																				 String subject,
																				 String body,
																				 List<? extends SerialisableAttachment> attachments,
																				 String hostname,
																				 int hostport,
																				 String username,
																				 String password,
																				 boolean useTLS,
																				 boolean useSSL,
																				 boolean overtrustful)
  {
    return sendMail(from, to, cc, bcc, subject, body, attachments, hostname, hostport, username,
                    password, useTLS, useSSL, overtrustful, Collections.<String, String>emptyMap());
  }
  
  /**
   * Creates all necessary mail objects and send a mail.
   * 
   * @param from The address of the sender (from-field) as string.
   * @param to The address of the recipient (to-field) as string.
   * @param cc The address of the recipient as copy and visible for all (cc-field) as string.
   * @param bcc The address of the recipient as copy and invisible for other recipients (bcc-field)
   *        as string.
   * @param subject The subject as string.
   * @param body The message body as string.
          * @param attachments may be <code>null</code>. If set, all attachments in this list will be
          *        attached to this email.
   * @param hostname The mail host name (e.g. mail.example)
   * @param hostport The SMTP-Port of the mail host. Only used if greater than 0.
   * @param username The user name for SMTP authentication.
   * @param password The password for SMTP authentication.
   * @param useTLS Switch on or off using TLS.
   * @param useSSL Switch on or off using SSL.
   * @param overtrustful Switch on or off to accept all certificates without verification.
   * @param addAttributes Additional attributes, for instance {@code UseHtml}, {@code BounceAddress}
   *        and the SMTP timeouts.
   * @return A description of the sent email
   * @see Properties 
   */
  public static SerialisedEmail sendMail(String from,
                                         String[] to,
                                         String[] cc,
                                         String[] bcc,
                                         String subject,
                                         String body,
                                         List<? extends SerialisableAttachment> attachments,
                                         String hostname,
                                         int hostport,
                                         String username,
                                         String password,
                                         boolean useTLS,
                                         boolean useSSL,
                                         boolean overtrustful,
                                         Map<String, String> addAttributes)
  {
    if (addAttributes == null) addAttributes = Collections.emptyMap();
    
    boolean html = Boolean.parseBoolean(addAttributes.get("UseHtml"));
    String msg = body;
    Email email;
    Logger logger = LoggerTools.getLogger(EmailToolkit.class);
    Collection<Closeable> closeables = CollectionTools.<Closeable>identitySet();
    try
    {
      if (attachments == null || attachments.size() < 1)
      {
        if (html)
        {
          email = new HtmlEmail();
        }
        else
        {
          email = new SimpleEmail();
        }
      }
      else
      {
        if (html)
        {
          email = new HtmlEmail();
        }
        else
        {
          email = new MultiPartEmail();
        }
        
        for (SerialisableAttachment att : attachments)
        {
          if (email instanceof HtmlEmail && att.getInlineName() != null)
          {
            SerialisableAttachmentDataSource ds = new SerialisableAttachmentDataSource(att);
            closeables.add(ds);
            String id = ((HtmlEmail) email).embed(ds, att.getName());
            msg = msg.replaceAll(att.getInlineName(), "cid:" + id);
          }
          else
          {
            SerialisableAttachmentDataSource ds = new SerialisableAttachmentDataSource(att);
            closeables.add(ds);
            ((MultiPartEmail) email).attach(ds, att.getName(), att.getDescription());          
          }
        }
      }
      
      email.setCharset(StandardCharsets.UTF_8.name());
      
      if (hostname != null)
      {
        email.setHostName(hostname);
        if (hostport > 0)
        {   
          if (useSSL)
          {
            email.setSslSmtpPort(Integer.toString(hostport));            
          } 
          else 
          {
            email.setSmtpPort(hostport);
          }
        } 
        if (useTLS)
        {
          email.setTLS(useTLS);
        }
        if (useSSL)
        {
          email.setSSL(useSSL);
        } 
        if (username != null && username.length() > 0 && password != null)
        {
          email.setAuthentication(username, password);
        }
        
        Properties properties = email.getMailSession().getProperties();
        if (overtrustful && (useTLS || useSSL))
        {
          properties.setProperty(SOCKET_FACTORY, OvertrustfulSSLSocketFactory.class.getName());
        }

        for (String key : new String[] { CONNECTION_TIMEOUT, TIMEOUT, WRITE_TIMEOUT })
        {
          if (addAttributes.containsKey(key))
            properties.setProperty(key, addAttributes.get(key));
        }
        
        if (from != null)
        {
          email.setFrom(from);

          String bounceAddress = addAttributes.get("BounceAddress");
          if (bounceAddress != null && bounceAddress.length() > 0) {
            properties.setProperty(Email.MAIL_SMTP_FROM, bounceAddress);
          }

          for (String address : to)
          {
            email.addTo(address);
          }
          if (cc != null)
          {
            for (String address : cc)
            {
              email.addCc(address);
            }
          }
          if (bcc != null)
          {
            for (String address : bcc)
            {
              email.addBcc(address);
            }
          }

          email.setSubject(subject);
          if (html)
          {
            ((HtmlEmail) email).setHtmlMsg(msg);
          }
          else
          {
            email.setMsg(body);
          }

          email.send();
          return serialiseEmail(email.getMimeMessage());
        }
        else
        {
          throw new InternalServiceException(
            "The sender of the email must be set!");
        }
        
      }
      else
      {
        String msg2 = "The SMTP hostname for the email must be set!";
        throw new InternalServiceException(
          msg2);
      }
    }
    catch (EmailException ee)
    {
      msg = "Sending the mail failed.";
      throw new InternalServiceException(msg, ee);
    }
    finally
    {
      IoTools.closeLogged(logger, closeables);
    }
  }

  /**
   * Tracks the causes of a throwable recursively until the base of the causing hierarchy is reached.
   * If a {@link ConnectException}, an {@link UnknownHostException} or a
   * {@link SocketTimeoutException} is found, the method returns <code>true</code>.
   * 
   * @param t A <code>Throwable</code> that is to be analysed.
   * @return <code>true</code> for {@link ConnectException}, {@link UnknownHostException} or
   *         {@link SocketTimeoutException} in the causing hierarchy. <code>false</code> else.
   */
  public static boolean checkException(Throwable t)
  {
    boolean ret;
    if (t instanceof ConnectException || t instanceof UnknownHostException 
    		|| t instanceof SocketTimeoutException)
    {
      ret = true;
    }
    else if (t.getCause() != null && t != t.getCause())
    {
      ret = checkException(t.getCause());
    }
    else
    {
      ret = false;
    }
    return ret;
  }
  
  /**
   * Converts the message to a {@link SerialisedEmail} object that can be used as output.
   * 
   * @param message The original mail.
   * @return The mail represented as a {@link SerialisedEmail}.
   */
  private static SerialisedEmail serialiseEmail(Message message)
  {
    ByteArrayOutputStream os = null;
    SerialisedEmail ret;
    try
    {
      os = new ByteArrayOutputStream();
      message.writeTo(os);
      byte[] data = os.toByteArray();
      os.close();
      os = null;
      
      ret = new SerialisedEmail(convertAddresses(message.getFrom()), 
                                convertAddresses(message.getAllRecipients()), 
                                message.getContentType(), message.getSubject(), 
                                convertContent(message), data);
    }
    catch (IOException ioe)
    {
      String msg = "Serialising the email message failed.";
      throw new InternalServiceException(msg, ioe);
    }
    catch (MessagingException me)
    {
      String msg = "Serialising the email message failed.";
      throw new InternalServiceException(msg, me);
    }
    finally
    {
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException ioe)
        {
          String msg = "Closing the output stream finally failed.";
          throw new InternalServiceException(msg, ioe);
        }
      }
    }
    return ret;
  }

  /**
   * Converts the addresses of the internet address array to String-addresses.
   * 
   * @param addresses An array of addresses.
   * @return An array of string addresses.
   */
  private static String[] convertAddresses(Address[] addresses)
  {
    if (addresses == null)
    {
      return new String[0];
    }

    String[] ret = new String[addresses.length];

    for (int i = 0; i < addresses.length; i++)
    {
      Address address = addresses[i];
      if (address instanceof InternetAddress)
      {
        ret[i] = ((InternetAddress) address).getAddress();
      }
      else
      {
        ret[i] = address.toString();
      }
    }

    return ret;
  }

  /**
   * Extracts content from a part as long as it's a text content or a first part of a multi-part
   * message. If the type could not be recognised, returns null.
   * 
   * @param part The part.
   * @return The text-content of this part or null if the content type is not 'text'.
   */
  private static String convertContent(Part part)
  {
    Logger logger = LoggerTools.getLogger(EmailToolkit.class);
    String ret = null;
    if (part != null)
    {
      try
      {
        MediaType ct = MediaType.parse(part.getContentType());
        if (MediaTypes.isSubtype(ct, MediaTypes.TEXT))
        {
          try
          {
            ret = (String) part.getContent();
          }
          catch (MessagingException | IOException e)
          {
            // The content is not available, so use the string representation of the part
            ret = part.toString();
            if (logger.isLoggable(Level.WARNING))
            {
              String msg = 
                  "Cannot retrieve the content of type '%1$s' of the part. Using"
                      + " the string representation of the part as content:\n%2$s";
              msg = String.format(msg, ct, ret);
              logger.log(Level.WARNING, msg, e);
            }
          }
        }
        else if (MediaTypes.isSubtype(ct, MediaTypes.MULTIPART))
        {
          Multipart mp = null;
          try
          {
            mp = (Multipart) part.getContent();
            try
            {
              ret = convertContent(mp.getBodyPart(0));
            }
            catch (MessagingException me)
            {
              ret = mp.toString();
              if (logger.isLoggable(Level.WARNING))
              {
                String msg =
                    "Cannot retrieve the first body part of the multipart. Using"
                        + " the string representation of the multipart as content:\n%1$s";
                msg = String.format(msg, ret);
                logger.log(Level.WARNING, msg, me);
              }
            }
          }
          catch (MessagingException | IOException e)
          {
            // The multipart content is not available, so use the string representation of the part
            ret = part.toString();
            if (logger.isLoggable(Level.WARNING))
            {
              String msg =
                  "Cannot retrieve the multipart-content ('%1$s') of the part. Using"
                      + " the string representation of the part as content:\n%2$s";
              msg = String.format(msg, ct, ret);
              logger.log(Level.WARNING, msg, e);
            }
          }
        }
        else if (logger.isLoggable(Level.SEVERE))
        {
          String msg = "Returning null due to unexpected content type '%1$s' of part:\n%2$s";
          msg = String.format(msg, ct, part);
          logger.severe(msg);
        }
      }
      catch (MessagingException me)
      {
        ret = part.toString();
        if (logger.isLoggable(Level.WARNING))
        {
          String msg =
              "Cannot retrieve the content type of the part. Using"
                  + " the string representation of the part as content:\n%s";
          msg = String.format(msg, ret);
          logger.log(Level.WARNING, msg, me);
        }
      }
    }
    return ret;
  }

}
