/*
 * Typed view of a node's enquiry settings, with each getter and setter pair bound to one stored
 * attribute by name. The recipient mode chooses how recipients are found, and its only value makes
 * the recipients rule the source. The delegation rule limits whom an enquiry may be handed on to.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "Enquiry" of a node: who may be asked in an enquiry and to whom an enquiry may be delegated.
 */
public interface EnquiryData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "Enquiry";

	/**
	 * How the recipients of an enquiry are determined.
	 */
	public enum EnquiryRecipientMode {
		/** By the staff assignment rule {@link EnquiryData#getEnquiryRecipientsRule()}. */
		RecipientsFromSar
	}

	/**
	 * The default is given as the constant name RecipientsFromSar.
	 */
	@Attribute(name = "EnquiryRecipientMode", defaultValue = "RecipientsFromSar")
	public EnquiryRecipientMode getEnquiryRecipientMode();

	@AttributeSetter("EnquiryRecipientMode")
	public void setEnquiryRecipientMode(EnquiryRecipientMode value);

	/**
	 * @return the staff assignment rule of the recipients of an enquiry
	 */
	@Attribute(name = "EnquiryRecipientsRule")
	public String getEnquiryRecipientsRule();

	@AttributeSetter("EnquiryRecipientsRule")
	public void setEnquiryRecipientsRule(String value);

	/**
	 * @return the staff assignment rule of the agents an enquiry may be delegated to
	 */
	@Attribute(name = "DelegationRule")
	public String getDelegationRule();

	@AttributeSetter("DelegationRule")
	public void setDelegationRule(String value);
}
