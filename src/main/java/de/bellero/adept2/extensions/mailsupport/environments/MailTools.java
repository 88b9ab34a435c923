/*
 * Turns an activity's read parameters into mail attachments in two parallel forms. getAttachments
 * builds EmailAttachment objects for sending straight over SMTP, and getSerialisableAttachments
 * builds SerialisableAttachment objects that are handed to the mail service. Both walk the
 * parameters in order: URI parameters are attached by URL and user-defined values by their bytes,
 * while every other type is logged and skipped. A parameter that the data context cannot deliver
 * is also logged and skipped, so one bad parameter does not stop the rest. The class also holds
 * the configuration keys and the recipient separator that both execution environments share.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.mail.EmailAttachment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.mail.ByteArrayAttachment;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.URLAttachment;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class MailTools {

	/**
	 * Configuration keys read through the activity's Configuration. The environments try these
	 * first and fall back to their own deprecated lower-case keys only when a lookup here returns
	 * null.
	 */
	public static final String CONF_MAIL_FROM = "MailFrom";
	public static final String CONF_MAIL_TO = "MailTo";
	public static final String CONF_MAIL_SUBJECT = "MailSubject";
	public static final String CONF_MAIL_BODY = "MailBody";

	public static final String CONF_MAIL_SMTP_HOSTNAME = "MailSMTPHostname";
	public static final String CONF_MAIL_SMTP_PORT = "MailSMTPPort";
	public static final String CONF_MAIL_SMTP_USERNAME = "MailSMTPUsername";
	public static final String CONF_MAIL_SMTP_PASSWORD = "MailSMTPPassword";
	public static final String CONF_MAIL_SMTP_USETLS = "MailSMTPUseTLS";
	public static final String CONF_MAIL_SMTP_USESSL = "MailSMTPUseSSL";
	public static final String CONF_MAIL_SMTP_OVERTRUSTFUL = "MailSMTPOvertrustful";

	/**
	 * Recipients arrive as one string and are split on this separator, so "a@x;b@y" yields two
	 * addresses. String.split does not trim, so "a@x; b@y" yields " b@y" with a leading space.
	 */
	static final String MAIL_TO_SEPARATOR = ";";

	public static final String CONF_MAIL_RETRIES = "MailErrorRetries";
	public static final String CONF_MAIL_RETRY_WAIT_TIME = "MailErrorRetryWaitTime";

	/**
	 * Returns an empty list when no parameter qualifies. Names in usedParameters are checked only
	 * for URI parameters, and the callers in this package pass an empty set.
	 */
	static List<EmailAttachment> getAttachments(Logger logger, Collection<ProcessModelParameter> inParams,
			DataContext context, Set<String> usedParameters, String activityName) {

		List<EmailAttachment> list = new ArrayList<>();

		for (ProcessModelParameter param : inParams) {

			String pname = param.getName();
			try {

				// URIs
				if (param.getDataType() == ProcessConstants.AdeptDataType.URI) {

					if (usedParameters.contains(pname)) {
						String msg = String.format("Ignore parameter '%s' as attachment, since it is used as format argument.", pname);
						logger.info(msg);
						continue;
					}

					// URI.toURL throws IllegalArgumentException for a relative URI. Only
					// MalformedURLException is caught below, so that case leaves the method.
					URI uri = context.retrieveURIParameterValue(pname);
					try {
						URL url = uri.toURL();

						String fileName;
						// The attachment is named after the parameter and keeps only the URL
						// path's extension: parameter "report" with path "/files/q3.pdf" gives
						// "report.pdf". When the path has no dot, or a dot only at index 0, the
						// bare parameter name is used.
						int lastIndexOf = url.getPath().lastIndexOf(".");
						if (lastIndexOf > 0) {
							fileName = pname.concat(url.getPath().substring(lastIndexOf));
						} else {
							fileName = pname;
						}

						list.add(new EmailAttachment(url, fileName, param.getDescription()));
					} catch (MalformedURLException e) {
						String msg = String.format("Ignore parameter '%s' as attachment, due to a MalformedURLException ('%s' could not be converted to an URL)!", pname, uri);
						logger.finer(msg);
					}
				} 
				
				// UDTs are FileUDTs or normal UDTs
				else if (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					
					UDTValue udt = context.retrieveUDTParameterValue(pname);
					String udtName = udt.getUserDefinedType();

					// FileUDT
					if(udtName.equals("FileUDT")) {
						FileUDT fileUDT = new FileUDT(udt);
						list.add(new UDTAttachment(fileUDT, fileUDT.getFileName(), param.getDescription()));
					}
					// normal UDT
					else {
						list.add(new UDTAttachment(udt, pname, param.getDescription()));
					}
				}
				
				// Ignore other parameter data-types.
				else {
					String msg = String.format("Ignore parameter '%s' as attachment, due to its data type '%s'.", pname, param.getDataType());
					logger.finest(msg);
				}

			} catch (InvalidDataTypeException idte) {
				logger.warning(String.format("The input parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.", pname, idte.getActualDataType(), activityName));
			} catch (NoSuchParameterException e) {
				logger.warning(String.format("There is no input parameter of name '%1$s' in the data context of activity '%2$s'.", pname, activityName));
			}
		}
		return list;
	}

	/**
	 * Same selection, skipping and naming as getAttachments, but URLs become URLAttachment and
	 * FileUDT content is copied into a ByteArrayAttachment together with its file name and MIME
	 * type.
	 */
	static List<SerialisableAttachment> getSerialisableAttachments(Logger logger,
			Collection<ProcessModelParameter> inParams, DataContext context, Set<String> usedParameters, String activityName) {

		List<SerialisableAttachment> list = new ArrayList<>();

		for (ProcessModelParameter param : inParams) {

			String pname = param.getName();
			try {

				// URIs
				if (param.getDataType() == ProcessConstants.AdeptDataType.URI) {

					if (usedParameters.contains(pname)) {
						String msg = String.format("Ignore parameter '%s' as attachment, since it is used as format argument.", pname);
						logger.info(msg);
						continue;
					}

					URI uri = context.retrieveURIParameterValue(pname);
					try {
						URL url = uri.toURL();

						String fileName;
						int lastIndexOf = url.getPath().lastIndexOf(".");
						if (lastIndexOf > 0) {
							fileName = pname.concat(url.getPath().substring(lastIndexOf));
						} else {
							fileName = pname;
						}

						list.add(new URLAttachment(fileName, param.getDescription(), url));

					} catch (MalformedURLException e) {
						String msg = String.format("Ignore parameter '%s' as attachment, due to a MalformedURLException ('%s' could not be converted to an URL)!", pname, uri);
						logger.finer(msg);
					}
				}
				
				// UDTs are FileUDTs or normal UDTs
				else if (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {

					UDTValue udt = context.retrieveUDTParameterValue(pname);
					String udtName = udt.getUserDefinedType();

					// FileUDT
					if (udtName.equals("FileUDT")) {
						FileUDT fileUDT = new FileUDT(udt);
						list.add(new ByteArrayAttachment(fileUDT.getFileName(), param.getDescription(),
								fileUDT.getMimeType(), fileUDT.getData()));
					}
					// normal UDT
					else {
						// Fully qualified because the same-package UDTAttachment, an
						// EmailAttachment used by getAttachments, would otherwise shadow the
						// model's serialisable class.
						list.add(new de.bellero.adept2.model.mail.UDTAttachment(pname, param.getDescription(),
								udt));
					}
				}
				
				// Ignore other parameter data-types.
				else {
					String msg = String.format("Ignore parameter '%s' as attachment, due to its data type '%s'.", pname, param.getDataType());
					logger.finest(msg);
				}

			} catch (InvalidDataTypeException idte) {
				logger.warning(String.format("The input parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.", pname, idte.getActualDataType(), activityName));
			} catch (NoSuchParameterException e) {
				logger.warning(String.format("There is no input parameter of name '%1$s' in the data context of activity '%2$s'.", pname, activityName));
			}
		}
		return list;

	}

}
