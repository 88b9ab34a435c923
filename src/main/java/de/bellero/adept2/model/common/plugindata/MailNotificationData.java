/*
 * Declares the attribute contract for mail notifications, with each getter and setter tied to a
 * shared attribute name through @Attribute and @AttributeSetter. It also holds enums for the
 * placeholder fields and the recipient choices. The body and subject getters are marked as system
 * data consumers and declare an exception for unresolved parameter references.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * Convenience class for the "MailNotification" worklist notification.
 * 
 * 
 */
public interface MailNotificationData {

	public static final String ID = "MailNotificationMeasure";
	
	@Attribute(name = "MailAddresses")
	public String[] getMailAddresses();

	@AttributeSetter("MailAddresses")
	public void setMailAddresses(String[] value);

	
	@SystemDataConsumer
	@Attribute(name = "MailBody")
	public String getMailBody() throws UnresolvedParameterReferenceException;;

	@AttributeSetter("MailBody")
	public void setMailBody(String value);


	@SystemDataConsumer
	@Attribute(name = "MailSubject")
	public String getMailSubject() throws UnresolvedParameterReferenceException;;

	@AttributeSetter("MailSubject")
	public void setMailSubject(String value);


	/**
	 * The annotation names AssignmentMembers as this attribute's default value.
	 */
	@Attribute(name = "Addressees", defaultValue = "AssignmentMembers")
	public Addressees getAddressees();

	@AttributeSetter("Addressees")
	public void setAddressees(Addressees ad);
	
	
	
	/**
	 * Special mail fields available during process execution.
	 * 
	 * 
	 */
	public enum MailField {

		TITLE,
		DESCRIPTION,
		DUE_DATE,
		PRIORITY,
		PROCESS_TEMPLATE,
		PROCESS_INSTANCE,
		DELEGATION,
		OPEN_ENQUIRY,
		ENQUIRY_REPLY,
		ENQUIRY_QUESTION,
		PUBLIC_DATA_ELEMENTS,
		WORKLIST_OWNER;


		/**
		 * Placeholder text for this field, fixed when the constant is created.
		 */
		public final String variable;


		private MailField() {
			// The constant's name is wrapped in percent signs, so DUE_DATE yields "%DUE_DATE%".
			this.variable = "%" + name() + "%";
		}
	}
	
	
	public enum Addressees {

		MailAddresses,
		AssignmentMembers,
		AssignmentMembersAndMail,
		AssignmentSupervisorMembers,
		AssignmentSupervisorMembersAndMail,
		AssignmentMembersAndSupervisors,
		Both
	}

}
