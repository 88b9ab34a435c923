package de.bellero.adept2.xml1.base.security;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class to marshal security related parameter classes into Adept2 XML format.
 */
public class SecMarshaller
{

	/**
	 * Marshals an {@link AuthenticationException} into child elements of the given parent node.
	 * 
	 * @param ae
	 *            The {@code AuthenticationException} to marshal.
	 * @param parent
	 *            The parent node to insert the elements to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalAuthenticationException(AuthenticationException ae, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		// The sec prefix is declared once on nsRoot rather than on each element, so every element
		// created below can use the "sec:" qualified name.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sec",
				"http://bellero.de/adept2/xml1/base/security");

		// authenticationException: message
		if (ae.getMessage() != null)
		{
			Node element = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:message");
			element.setTextContent(ae.getMessage());
			parent.appendChild(element);
		}

		// authenticationException: possibleAttack
		Node element = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:possibleAttack");
		// possibleAttack and countMeasReq are always written, even without a message, so the
		// namespace above is always declared.
		BasicMarshaller.marshalBoolean(ae.isPossibleAttack(), element);
		parent.appendChild(element);

		// authenticationException: counterMeasuresRequired
		element = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:countMeasReq");
		BasicMarshaller.marshalBoolean(ae.counterMeasuresRequired(), element);
		parent.appendChild(element);
	}

	/**
	 * Marshals a {@link PasswordPolicyException} into child elements of the given parent node.
	 * 
	 * @param ppe
	 *            The {@code PasswordPolicyException} to marshal.
	 * @param parent
	 *            The parent node to insert the elements to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalSecurityException(PasswordPolicyException ppe, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		// The prefix is declared only when at least one element will be written. If both values
		// are null, the parent gets no children and nsRoot is left untouched.
		if (ppe.getMessage() != null || ppe.getProblem() != null)
		{
			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sec",
					"http://bellero.de/adept2/xml1/base/security");
		}
		// passwordPolicyException: message
		if (ppe.getMessage() != null)
		{
			Node message = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:message");
			message.setTextContent(ppe.getMessage());
			parent.appendChild(message);
		}

		// passwordPolicyException: problem
		if (ppe.getProblem() != null)
		{
			// The problem follows the message, so element order is message, then problem,
			// whichever of them is present.
			Node problem = doc.createElementNS("http://bellero.de/adept2/xml1/base/security", "sec:problem");
			problem.setTextContent(ppe.getProblem());
			parent.appendChild(problem);
		}
	}
}
