/*
 * Rebuilds session-management objects from DOM elements. unmarshalQualifiedAgent reads one agent
 * from its child elements by tag name. unmarshalQualifiedAgentList applies it to every
 * qualifiedAgent child, and unmarshalQualifiedAgentSet builds on that list. All methods are static
 * and keep no state.
 */
package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for unmarshalling {@code SessionManagement} classes, the counterpart of {@link SMMarshaller}.
 */
public class SMUnmarshaller
{

	/**
	 * Unmarshals a {@code QualifiedAgent} from the child elements of the given node, as written by
	 * {@link SMMarshaller#marshalQualifiedAgent}. Unknown child elements are skipped; a missing
	 * user session ID gives an agent without session.
	 * 
	 * @param node
	 *            The node holding the agent elements.
	 * @return the {@code QualifiedAgent}
	 */
	public static QualifiedAgent unmarshalQualifiedAgent(Node node)
	{
		// Defaults for absent elements: the IDs stay 0, the names and the session ID stay null,
		// and QualifiedAgent.create receives these values unchanged.
		long agentID = 0;
		String agentUserName = null;
		long orgPositionID = 0;
		String orgPositionName = null;
		String userSessionID = null;

		// The loop starts at the node's first child and ends when nextElement returns null. A tag
		// that occurs twice overwrites the earlier value, and unknown tags change nothing.
		for (Element element = XMLHelperTools.getElement(node.getFirstChild()); element != null; element = XMLHelperTools.nextElement(element))
		{
			// Numeric texts are trimmed before Long.parseLong, so surrounding whitespace is
			// tolerated, while any other text throws NumberFormatException. Name and session texts
			// are taken untrimmed.
			if (XMLHelperTools.hasTagName(element, new String[] {"agentID"}))
				agentID = Long.parseLong(element.getTextContent().trim());
			else if (XMLHelperTools.hasTagName(element, new String[] {"agentUserName"}))
				agentUserName = element.getTextContent();
			else if (XMLHelperTools.hasTagName(element, new String[] {"orgPositionID"}))
				orgPositionID = Long.parseLong(element.getTextContent().trim());
			else if (XMLHelperTools.hasTagName(element, new String[] {"orgPositionName"}))
				orgPositionName = element.getTextContent();
			else if (XMLHelperTools.hasTagName(element, new String[] {"userSessionID"}))
				userSessionID = element.getTextContent();
		}
		return QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName, userSessionID);
	}

	/**
	 * Unmarshals the {@code qualifiedAgent} child elements of the given node, as written by
	 * {@link SMMarshaller#marshalQualifiedAgentList}, in document order.
	 * 
	 * @param node
	 *            The node holding the agent list.
	 * @return the list of {@code QualifiedAgent}s
	 */
	public static List<QualifiedAgent> unmarshalQualifiedAgentList(Node node)
	{
		List<QualifiedAgent> ret = new ArrayList<>();
		for (Element element = XMLHelperTools.getElement(node.getFirstChild()); element != null; element = XMLHelperTools.nextElement(element))
		{
			// Other child elements are skipped, so the result is an empty list when no
			// qualifiedAgent child exists.
			if (XMLHelperTools.hasTagName(element, new String[] {"qualifiedAgent"}))
				ret.add(unmarshalQualifiedAgent(element));
		}
		return ret;
	}

	/**
	 * Unmarshals the {@code qualifiedAgent} child elements of the given node as a set.
	 * 
	 * @param node
	 *            The node holding the agent list.
	 * @return the set of {@code QualifiedAgent}s
	 */
	public static Set<QualifiedAgent> unmarshalQualifiedAgentSet(Node node)
	{
		// The HashSet drops agents that are equal by QualifiedAgent.equals and loses document
		// order.
		return new HashSet<>(unmarshalQualifiedAgentList(node));
	}
}
