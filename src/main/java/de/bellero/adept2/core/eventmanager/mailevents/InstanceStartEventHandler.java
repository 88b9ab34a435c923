/*
 * Starts a process instance from the latest template of a configured process type for each
 * unconsumed mail event, filling the template's input parameters from the mail. The constructor
 * checks the optional file store directory, then resolves and checks the template once.
 * handleEvent reuses that cached template, or looks it up again if it was cleared, fills a fresh
 * instance data container through processMailEvent and starts the instance. getAndCheckTemplate
 * decides which data types each known parameter name may have. Errors that point to a changed
 * template set the cached field to null, so the next event fetches the template again.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * This is a non-consuming event handler which instantiates the latest template of the configured process type with a
 * data container that has its parameters set appropriately. The parameters are
 * <ul>
 * <li>Subject: The mail event's subject</li>
 * <li>From: Comma-separated email addresses of senders</li>
 * <li>To: Comma-separated email addresses of <code>To</code> recipients. Alternatively, a var table or a list of URIs
 * can be used, which will then be filled with the email addresses.</li>
 * <li>CC: Comma-separated email addresses of <code>CC</code> recipients. Alternatively, a var table or a list of URIs
 * can be used, which will then be filled with the email addresses.</li>
 * <li>BCC: Comma-separated email addresses of <code>BCC</code> recipients. Alternatively, a var table or a list of URIs
 * can be used, which will then be filled with the email addresses.</li>
 * <li>Body: The mail text body content of the message</li>
 * <li>Sent Date: The date the message was sent.</li>
 * <li>Message: A URI pointing to a mail file containing the full mail message (no text part for simple text only
 * messages as body, but full content including header and attachments) or a UDTValue, which contains it.</li>
 * <li>Attachments: A var table or a list of URIs to which the mail's attachments are added.</li>
 * </ul>
 */
@ConfigurationDescription(properties = { @Property(name = "IsCritical", type = Property.Type.BOOLEAN,
		defaultValue = "true",
		description = "Whether the event handler is critical and problems handling the event should abort all handling of the current event."),
		@Property(name = "FileStorePath", defaultNull = true,
				description = "File system path for storing mails, e.g. in case URI parameters are used for storing the message. If this is not set, temporary files will be created."),
		@Property(name = "ProcessType", isRequired = true,
				description = "The process type of which to start the \"latest\" template as soon as the event occurs."),
		@Property(name = "<ParameterName>", documentationOnly = true,
				restrictions = "oneof: "
						+ "Subject (STRING), "
						+ "From (STRING), "
						+ "To (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), "
						+ "CC (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), "
						+ "BCC (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), "
						+ "Sent Date (DATE), "
						+ "Body (STRING), "
						+ "Message (URI or USERDEFINED), "
						+ "Attachments (USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>))",
				description = "Use these names for the input parameters of the template which to start. "
						+ "This handler will then write the corresponding input parameter. "
						+ "Each name corresponds to the related property of the mail. Respect the data type.") })
public class InstanceStartEventHandler extends AbstractEventHandler {

	// UDT name for a list of URI values. To, CC, BCC and Attachments parameters may use either
	// this type or "subtable" instead of a plain string.
	protected static final String URI_LIST_TYPE = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.URI);

	/** Process type of which to start the latest template upon an mail event occurring. */
	public static final String CONF_PROCESS_TYPE = "ProcessType";

	/** See {@link #CONF_PROCESS_TYPE}. */
	protected final String processType;
	/** See {@link #CONF_PROCESS_TYPE}. */
	protected TemplateReference template;

	// Source of sessions, template lookups, instance data containers and instance starts. The
	// constructor rejects null.
	protected final AbstractEventManager eventManager;

	// Directory for written mail and attachment files, or null when FileStorePath is not
	// configured. It is passed unchanged to every MailTools call that writes files.
	protected final File fileStore;

	/**
	 * @param conf
	 *            Configuration for the event handler.
	 * @param eventManager
	 *            The current event manager instance.
	 * @param registry
	 *            Registry of the enclosing service.
	 * @throws ConfigurationException
	 *             If the configuration contains problems.
	 */
	public InstanceStartEventHandler(Configuration conf, AbstractEventManager eventManager, Registry registry)
			throws ConfigurationException {
		// The critical flag is also passed into every EventHandlingException this handler throws,
		// so callers can tell whether handling of the event should stop.
		super(registry, true, false, conf.getBoolean("IsCritical"));
		ArgChecks.notNull(eventManager, "eventManager");

		// ProcessType is declared required, and every template lookup depends on it.
		processType = conf.getString(CONF_PROCESS_TYPE);
		this.eventManager = eventManager;

		// An existing path must be a directory that can be written. A missing path is created
		// together with its parent directories. Either failure stops configuration with a
		// ConfigurationException that names the path.
		if (conf.containsKey("FileStorePath")) {
			String fileStorePath = conf.getString("FileStorePath");
			fileStore = new File(fileStorePath);
			if (fileStore.exists()) {
				if (!(fileStore.canWrite() && fileStore.isDirectory())) {
					String msg = "File store path can not be written or is not a directory '%s'.";
					msg = String.format(msg, fileStorePath);
					throw new ConfigurationException(msg);
				}
			} else {
				if (!fileStore.mkdirs()) {
					String msg = "Unable to create file store path directory '%s'.";
					msg = String.format(msg, fileStorePath);
					throw new ConfigurationException(msg);
				}
			}
		} else {
			fileStore = null;
		}

		// Because the template is resolved here, a missing template or unsuitable parameters show
		// up as a ConfigurationException before any mail is handled, not at the first event.
		SessionToken session = eventManager.createSession();
		try {
			template = getAndCheckTemplate(session);
			if(template == null) {
				String msg = "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
				msg = String.format(msg, processType);
				throw new ConfigurationException(msg);
			}

		} catch (InvalidDataTypeException idte) {
			String msg = "Cannot instantiate the latest template of process type '%s' "
					+ "since it has an input parameter of a type unsuitable for a mail event. "
					+ "Please adapt the template appropriately.";
			msg = String.format(msg, processType);
			throw new ConfigurationException(msg, idte);
		} catch (NoSuchParameterException nspe) {
			String msg = "Cannot instantiate the latest template of process type '%s' "
					+ "since it has a mandatory input parameter that cannot be retrieved from a mail. "
					+ "Please adapt the template appropriately.";
			msg = String.format(msg, processType);
			throw new ConfigurationException(msg, nspe);
		}
	}

	// Returns the incoming consumed flag unchanged, so later handlers still see the event as
	// unconsumed. Work is done only for a MailEvent that no earlier handler consumed. Every
	// failure is turned into an EventHandlingException that carries the critical flag.
	@Override
	@SneakyThrows
	public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {
		boolean ret = consumed;
		// handle MailEvent, if not already consumed and not interrupted
		if ((eve instanceof MailEvent) && !consumed) {
			// An interrupted thread starts no instance. isInterrupted does not clear the flag, so
			// the interrupt is still visible to the caller.
			if (Thread.currentThread().isInterrupted()) {
				return ret;
			}
			try {
				MailEvent event = (MailEvent) eve;

				// A new session is created for each event and used for the template lookup, the
				// container and the start call alike.
				SessionToken session = eventManager.createSession();

				// The field is null here only after an earlier event cleared it. A lookup failure
				// at this point is reported but leaves the field null, so the next event tries
				// again.
				if (template == null) {
					try {
						template = getAndCheckTemplate(session);
					} catch (InvalidDataTypeException idte) {
						String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') "
								+ "since not all required input parameters have the right data type.";
						msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
								eve.getID(), Arrays.toString(eve.getEventManager()));
						throw new EventHandlingException(msg, idte, isCritical());
					} catch (NoSuchParameterException nspe) {
						String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') "
								+ "due to an input parameter not being present in the instance data container.";
						msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
								eve.getID(), Arrays.toString(eve.getEventManager()));
						throw new EventHandlingException(msg, nspe, isCritical());
					}
					if (template == null) {
						String msg = "No template for the process type '%s' to be instantiated for event '%s/%s/%s/%s' (service: '%s') found.";
						msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
								eve.getID(), Arrays.toString(eve.getEventManager()));
						throw new EventHandlingException(msg, isCritical());
					}
				}

				// The ID is taken before the try so that every error message below can name the
				// template that was used, even after the field has been cleared.
				UUID templateID = template.getID();
				String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
						eve.getID());
				logger.finer(msg);
				try {

					// The container lives only for this block. It is filled and handed to the
					// start call before it is closed.
					try (IoTools.Quiet<InstanceDataContainer> quiet = IoTools.quiet(logger,
							eventManager.createInstanceDataContainer(session, templateID))) {
						InstanceDataContainer dc = quiet.getWrapped();

						// Only parameters that the template declares as inputs are written. A
						// parameter the template lacks is never touched.
						processMailEvent(event, template.getInputParameters(), dc);

						UUID instId;
						try {
							// startInstance returns a pair whose first element is the new instance
							// ID. A dynamic proxy throws UndeclaredThrowableException when the
							// target raises a checked exception the interface does not declare,
							// and in that case the same container is used for the single combined
							// call.
							instId = eventManager.startInstance(session, templateID, dc).getFirst();
						} catch (UndeclaredThrowableException ute) {
							// fall back to creating and starting the instance in one call
							instId = eventManager.createAndStartInstance(session, templateID, dc);
						}
						msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
						msg = String.format(msg, instId, templateID, eve.getEventType(), eve.getSourceType(),
								eve.getSourceID(), eve.getID());
						logger.fine(msg);
					}
				} catch (InvalidDataTypeException idte) {
					template = null;
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "due to an input parameter having the wrong data type. "
							+ "For the next event a new template of the process type will will be retrieved.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, idte, isCritical());

				} catch (NoSuchParameterException nspe) {
					template = null;
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "due to an input parameter not being present in the instance data container. "
							+ "For the next event a new template of the process type will be retrieved.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, nspe, isCritical());

				} catch (MessagingException me) {
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "since retrieving the values of the input parameters from the message failed.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, me, isCritical());

				} catch (IOException ioe) {
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "since retrieving contents or attachments of the message failed.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, ioe, isCritical());

				} catch (IllegalArgumentException iae) {
					template = null;
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "since the template does not exist any more. "
							+ "For the next event a new template of the process type will be retrieved.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, iae, isCritical());

				} catch (InvalidTemplateStateException itse) {
					template = null;
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "since the template is in the wrong state. "
							+ "For the next event a new template of the process type will be retrieved.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, itse, isCritical());

				} catch (InvalidDataContainerException idce) {
					template = null;
					msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
							+ "due to problems with the instance data container. "
							+ "For the next event a new template of the process type will be retrieved.";
					msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
							eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, idce, isCritical());
				}
			} catch (RuntimeException re) {
				String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
				msg = String.format(msg, isCritical() ? "Aborting" : "Continuing", eve.getEventType(),
						eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, re, isCritical());
			}
		}
		return ret;
	}

	// Returns null when the process type has no latest template, and otherwise checks every input
	// parameter by exact, case-sensitive name. Subject, Body and From must be STRING, and Sent
	// Date must be DATE. Message may be USERDEFINED or URI. To, CC and BCC may be STRING, or
	// USERDEFINED with UDT name "subtable" or the URI list type. Attachments must be USERDEFINED
	// with one of those two UDT names. An unknown name is only logged when optional but throws
	// when mandatory. For example, a "To" of type USERDEFINED named "subtable" passes, while one
	// with any other UDT name throws InvalidDataTypeException.
	protected TemplateReference getAndCheckTemplate(SessionToken session)
			throws InvalidDataTypeException, NoSuchParameterException {
		TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);
		if (ret != null) {
			for (Parameter parameter : ret.getInputParameters()) {
				String name = parameter.getName();
				AdeptDataType type = parameter.getDataType();

				if (name.equals("Subject")) {
					if (type != AdeptDataType.STRING) {
						throw new InvalidDataTypeException(name, AdeptDataType.STRING, type);
					}
				} else if (name.equals("Body")) {
					if (type != AdeptDataType.STRING) {
						throw new InvalidDataTypeException(name, AdeptDataType.STRING, type);
					}
				} else if (name.equals("From")) {
					if (type != AdeptDataType.STRING) {
						throw new InvalidDataTypeException(name, AdeptDataType.STRING, type);
					}
				} else if (name.equals("Sent Date")) {
					if (type != AdeptDataType.DATE) {
						throw new InvalidDataTypeException(name, AdeptDataType.DATE, type);
					}
				} else if (name.equals("Message")) {
					// URI is accepted as well, but the exception reports USERDEFINED as the
					// expected type.
					if (type != AdeptDataType.USERDEFINED && type != AdeptDataType.URI) {
						throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
					}

				} else if (name.equals("To") || name.equals("CC") || name.equals("BCC")) {
					if (type != AdeptDataType.STRING) {
						if (type == AdeptDataType.USERDEFINED
								&& ("subtable".equals(parameter.getUDTName()) || URI_LIST_TYPE.equals(parameter.getUDTName()))) {
							// An accepted UDT goes straight to the next parameter. Any other
							// non-string type falls through to the throw.
							continue;
						}
						throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
					}

				} else if (name.equals("Attachments")) {
					if (type != AdeptDataType.USERDEFINED) {
						throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
					}
					// Unlike the recipient parameters, Attachments has no string form, so the UDT
					// name is checked only after the type is known to be USERDEFINED.
					if (!("subtable".equals(parameter.getUDTName()) || URI_LIST_TYPE.equals(parameter.getUDTName()))) {
						throw new InvalidDataTypeException(name, AdeptDataType.USERDEFINED, type);
					}
				} else {
					if (parameter.isOptional()) {
						String msg = "Found parameter with unknown name '%s'. Ignoring, since the parameter is optional.";
						logger.info(String.format(msg, name));
					} else {
						String msg = "Found parameter with unknown name '%s', since the parameter is mandatory, it can not be ignored.";
						throw new NoSuchParameterException(String.format(msg, name), name);
					}
				}
			}
		}
		return ret;
	}

	// Copies mail data into the container for each input parameter, choosing the value's form by
	// the parameter's name and data type. With JavaMail, reading a message's content can set its
	// SEEN flag, so the flag is saved first and written back after the loop.
	@SneakyThrows
	protected void processMailEvent(MailEvent event, Collection<? extends Parameter> inParams, InstanceDataContainer dataContainer)
			throws InvalidDataTypeException, NoSuchParameterException, MessagingException, IOException {
		Message message = event.getMessage();
		boolean previousSeen = message.isSet(Flags.Flag.SEEN);

		String msg = "Processing mail event '%s/%s/%s/%s' (retrieving and setting parameter).";
		msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
		logger.finer(msg);
		for (Parameter param : inParams) {
			String parameterName = param.getName();
			AdeptDataType dataType = param.getDataType();
			if (parameterName.equals("Subject")) {
				dataContainer.setString(parameterName, event.getSubject());

			} else if (parameterName.equals("From")) {
				// Senders are joined with a comma and a space, so two senders give "first, second"
				// as one string.
				String fromAddresses = StringTools.join(", ", event.getSenders());
				dataContainer.setString(parameterName, fromAddresses);

			} else if (parameterName.equals("To") || parameterName.equals("CC") || parameterName.equals("BCC")) {
				// The parameter name picks the JavaMail recipient type. Anything that is neither
				// "To" nor "CC" must be "BCC" at this point.
				RecipientType rType;
				if (parameterName.equals("To")) {
					rType = RecipientType.TO;
				} else if (parameterName.equals("CC")) {
					rType = RecipientType.CC;
				} else {
					rType = RecipientType.BCC;
				}
				Address[] addresses = message.getRecipients(rType);
				// A STRING parameter receives the joined addresses. Otherwise the parameter is one
				// of the two list UDTs that getAndCheckTemplate allowed, and MailTools builds it
				// from the parameter's definition. try-with-resources closes the UDT once it has
				// been set.
				if (dataType == AdeptDataType.STRING) {
					String toAddresses = StringTools.join(", ", MailTools.toString(addresses, logger));
					dataContainer.setString(parameterName, toAddresses);
				} else {
					try (UDTValue udt = MailTools.addressListToUDT(param, addresses, logger)) {
						dataContainer.setUDT(parameterName, udt);
					}
				}

			} else if (parameterName.equals("Sent Date")) {
				Date sentDate = event.getSentDate();
				dataContainer.setDate(parameterName, sentDate);

			} else if (parameterName.equals("Body")) {
				// If MailTools finds no string content, the Body parameter is left unset rather
				// than set to null.
				String contentString = MailTools.getStringContentOfMessage(message, logger);
				if (contentString != null) {
					dataContainer.setString(parameterName, contentString);
				}

			} else if (parameterName.equals("Message")) {
				// A USERDEFINED Message gets a UDT built for the parameter's UDT name. A URI
				// Message gets the URI of a file that MailTools writes, in the file store when one
				// is configured.
				if (param.getDataType() == AdeptDataType.USERDEFINED) {
					try (UDTValue udtValue = MailTools.getUdtValue(event, param.getUDTName(), fileStore, logger)) {
						dataContainer.setUDT(parameterName, udtValue);
					}
				} else {
					File file = MailTools.writeMessageToFile(event, false, fileStore, logger);
					URI fileURI = file.toURI();
					dataContainer.setURI(parameterName, fileURI);
				}
			} else if (parameterName.equals("Attachments")) {
				// The attachment UDT is built from the parameter's definition, so it matches
				// whichever of the two list types the template declares.
				try (UDTValue attachmentUDT = MailTools.attachmentsToUDT(param, event, fileStore, logger)) {
					dataContainer.setUDT(parameterName, attachmentUDT);
				}
			} else {
				// Only optional parameters with unknown names reach this branch, because
				// getAndCheckTemplate rejected the mandatory ones. They are logged and left unset.
				msg = "Parameter '%s' not specified, ignoring.";
				logger.info(String.format(msg, parameterName));
			}
		}
		// Puts back the SEEN state saved before processing, so reading the mail here does not
		// change whether it counts as read.
		message.setFlag(Flags.Flag.SEEN, previousSeen);

		msg = "Processed mail event '%s/%s/%s/%s' (retrieving and setting parameter).";
		msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
		logger.fine(msg);
	}
}
