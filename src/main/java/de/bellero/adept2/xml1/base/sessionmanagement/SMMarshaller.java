package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for marshalling {@code SessionManagement} classes.
 */
public class SMMarshaller
{

	/**
	 * Marshals a {@code ClientSessionFactory} into child elements of the given parent node.
	 * 
	 * @param csf
	 *            The {@code ClientSessionFactory} to marshal.
	 * @param uris
	 *            The supported {@code URI}s (URIs of the calling component).
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 * 
	 * @throws IOException
	 *             if any I/O problems were encountered during session serialization.
	 */
	public static void marshalClientSessionFactory(ClientSessionFactory csf, URI[] uris, Node parent, Element nsRoot)
			throws IOException
	{
		Document doc = parent.getOwnerDocument();
		// setAttributeNS replaces an attribute with the same namespace and name. Nested marshal
		// calls repeating this leave a single declaration on nsRoot.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// clientSessionFactory: agent (authenticatedAgent)
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:agent");
		// The RichAgent writes its own sm:agent child, so the result nests as sm:agent/sm:agent
		// holding the QualifiedAgent fields.
		marshalRichAgent(csf.getAuthenticatedAgent(), child, nsRoot);
		parent.appendChild(child);

		// clientSessionFactory: token -> marshal and Base64 encode SignedSecurityToken of ClientSessionFactory
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:token");
		// The session token is requested for the given URIs, and only its signed security token is
		// written.
		SignedSecurityToken ss = csf.getSessionToken(uris).getSecurityToken();
		marshalSignedSecurityToken(ss, child);
		parent.appendChild(child);
	}

	/**
	 * Marshals an array containing many {@link ClientSessionFactory}s.
	 * 
	 * @param csfList
	 *            The {@code ClientSessionFactory[]} array to marshal.
	 * @param uris
	 *            The supported {@code URI}s (URIs of the calling component).
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 * 
	 * @throws IOException
	 *             if any I/O problems were encountered during session serialization.
	 */
	public static void marshalClientSessionFactoryList(ClientSessionFactory[] csfList, URI[] uris, Node parent,
			Element nsRoot) throws IOException
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// A null array throws NullPointerException. An empty array writes no elements but still
		// declares the prefix.
		for (ClientSessionFactory csf : csfList)
		{
			// csDetails: clientSessionFactory (authenticatedAgent, token)
			Element csd = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
					"sm:csDetails");
			// Each factory gets its own csDetails wrapper, so every agent stays paired with its
			// token.
			marshalClientSessionFactory(csf, uris, csd, nsRoot);
			parent.appendChild(csd);
		}
	}

	/**
	 * Marshals a {@code SessionFactory} into child elements of the given parent node.
	 * 
	 * @param sf
	 *            The {@code SessionFactory} to marshal.
	 * @param uris
	 *            The supported {@code URI}s (URIs of the calling component).
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 * 
	 * @throws IOException
	 *             if any I/O problems were encountered during session serialization.
	 */
	public static void marshalSessionFactory(SessionFactory sf, URI[] uris, Node parent, Element nsRoot)
			throws IOException
	{
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// sessionFactory: token -> marshal and Base64 encode SignedSecurityToken of SessionFactory
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:token");
		// Unlike the client variant, no agent is written, only the token.
		SignedSecurityToken ss = sf.getSessionToken(uris).getSecurityToken();
		marshalSignedSecurityToken(ss, child);
		parent.appendChild(child);
	}

	/**
	 * Marshals a {@code QualifiedAgent} into child elements of the given parent node.
	 * 
	 * @param qa
	 *            The {@code QualifiedAgent} to marshal.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalQualifiedAgent(QualifiedAgent qa, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// qualifiedAgent: agentID
		Node element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:agentID");
		// Numeric ids are written as decimal text, for example 42 becomes "42".
		element.setTextContent(Long.toString(qa.getAgentID()));
		parent.appendChild(element);

		// qualifiedAgent: agentUserName
		element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:agentUserName");
		// Written unconditionally. By DOM rules a null name yields an empty element,
		// indistinguishable from an empty string.
		element.setTextContent(qa.getAgentUserName());
		parent.appendChild(element);

		// qualifiedAgent: orgPositionID
		element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:orgPositionID");
		element.setTextContent(Long.toString(qa.getOrgPositionID()));
		parent.appendChild(element);

		// qualifiedAgent: orgPositionName
		element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
				"sm:orgPositionName");
		element.setTextContent(qa.getOrgPositionName());
		parent.appendChild(element);

		// qualifiedAgent: userSessionID (optional)
		String sessionID = qa.getUserSessionID();
		// The element is omitted when there is no session id, so readers can tell absent from
		// empty.
		if (sessionID != null)
		{
			element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
					"sm:userSessionID");
			element.setTextContent(sessionID);
			parent.appendChild(element);
		}
	}

	/**
	 * Marshals a {@code Collection<QualifiedAgent>} into many {@code <qualifiedAgent>} elements.
	 * 
	 * @param agentList
	 *            The {@code Collection<QualifiedAgent>} to marshal.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalQualifiedAgentList(Collection<QualifiedAgent> agentList, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// A null collection writes nothing, though the prefix is still declared.
		if (agentList != null)
			for (QualifiedAgent qa : agentList)
			{
				// qualifiedAgentList: qualifiedAgent
				Element agent = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
						"sm:qualifiedAgent");
				marshalQualifiedAgent(qa, agent, nsRoot);
				parent.appendChild(agent);
			}
	}

	/**
	 * Marshals a {@code RichAgent} into child elements of the given parent node.
	 * 
	 * @param ra
	 *            The {@code RichAgent} to marshal.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalRichAgent(RichAgent ra, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// richAgent: agent (qualifiedAgent)
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:agent");
		// ra.getQualifiedAgent() is dereferenced in marshalQualifiedAgent, so it must not be null.
		marshalQualifiedAgent(ra.getQualifiedAgent(), child, nsRoot);
		parent.appendChild(child);

		// richAgent: userReadableName
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:userReadableName");
		child.setTextContent(ra.getUserReadableName());
		parent.appendChild(child);

		// richAgent: mailAddress
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:mailAddress");
		child.setTextContent(ra.getMailAddress());
		parent.appendChild(child);

		// richAgent: locale
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:locale");
		BasicMarshaller.marshalLocale(ra.getLocale(), child, nsRoot);
		parent.appendChild(child);

		// richAgent: additionalAttributes
		Map<String, String> additionalAttributes = ra.getAdditionalAttributes();
		// The map must be non-null. An empty map omits the element entirely.
		if (additionalAttributes.size() > 0)
		{
			child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
					"sm:additionalAttributes");

			BasicMarshaller.marshalStringMap(additionalAttributes, child, nsRoot);

			parent.appendChild(child);
		}
	}

	/**
	 * Marshals a {@code Map<QualifiedAgent, RichAgent>} into many {@code <qualifiedRichAgentPair>} elements.
	 * 
	 * @param map
	 *            The {@code Map<QualifiedAgent, RichAgent>} to marshal.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalQualifiedRichAgentMap(Map<QualifiedAgent, RichAgent> map, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// Pairs appear in the map's iteration order. A null map throws NullPointerException.
		for (Map.Entry<QualifiedAgent, RichAgent> entry : map.entrySet())
		{
			// qualifiedRichAgentPairList: qualifiedRichAgentPair (qualifiedAgent, richAgent)
			Node pair = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
					"sm:qualifiedRichAgentPair");
			marshalQualifiedRichAgentPair(entry.getKey(), entry.getValue(), pair, nsRoot);
			parent.appendChild(pair);
		}
	}

	/**
	 * Writes the key before the value. Readers relying on child order see qualifiedAgent first,
	 * then richAgent.
	 */
	static void marshalQualifiedRichAgentPair(QualifiedAgent qa, RichAgent ra, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// qualifiedAgent (key)
		Node child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
				"sm:qualifiedAgent");
		marshalQualifiedAgent(qa, child, nsRoot);
		parent.appendChild(child);

		// richAgent (value)
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:richAgent");
		marshalRichAgent(ra, child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Marshals a {@code Map<QualifiedAgent, UUID>} into many {@code <qualifiedAgentUUIDPair>} elements.
	 * 
	 * @param map
	 *            The {@code Map<QualifiedAgent, UUID>} to marshal.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 */
	public static void marshalQualifiedAgentUUIDMap(Map<QualifiedAgent, UUID> map, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		for (Map.Entry<QualifiedAgent, UUID> entry : map.entrySet())
		{
			// qualifiedAgentUUIDPairList: qualifiedAgentUUIDPair (qualifiedAgent, uuid)
			Node pair = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
					"sm:qualifiedAgentUUIDPair");
			marshalQualifiedAgentUUIDPair(entry.getKey(), entry.getValue(), pair, nsRoot);
			parent.appendChild(pair);
		}
	}

	/**
	 * Writes the key before the UUID, in fixed order, as with the rich agent pair.
	 */
	static void marshalQualifiedAgentUUIDPair(QualifiedAgent qa, UUID uuid, Node parent, Element nsRoot)
	{
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// qualifiedAgent (key)
		Node child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
				"sm:qualifiedAgent");
		marshalQualifiedAgent(qa, child, nsRoot);
		parent.appendChild(child);

		// uuid
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:uuid");
		BasicMarshaller.marshalUUID(uuid, child);
		parent.appendChild(child);
	}

	/**
	 * Marshals a {@code SessionToken} and its attributes into child elements of the given parent node.
	 * 
	 * @param session
	 *            The {@code SessionToken} to marshal.
	 * @param attributes
	 *            The {@code Map<String, String>} of all session attributes.
	 * @param parent
	 *            The parent node to insert the xml fragment to.
	 * @param nsRoot
	 *            The root {@code Element} required for the namespace definition.
	 * 
	 * @throws IOException
	 *             if any I/O problems were encountered during session serialization.
	 */
	public static void marshalSessionToken(SessionToken session, Map<String, String> attributes, Node parent,
			Element nsRoot) throws IOException
	{
		Document doc = parent.getOwnerDocument();

		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sm",
				"http://bellero.de/adept2/xml1/base/sessionmanagement");

		// sessionToken: sessionID
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement",
				"sm:sessionID");
		// The session id comes first, then the token, the calling component and the optional
		// attributes.
		BasicMarshaller.marshalUUID(session.getSessionID(), child);
		parent.appendChild(child);

		// sessionToken: securityToken
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:token");
		marshalSignedSecurityToken(session.getSecurityToken(), child);
		parent.appendChild(child);

		// sessionToken: callingComponent
		child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:callingComponent");
		// The calling component is always written, even when the URI array is empty.
		BasicMarshaller.marshalURIArray(session.getChildCallingComponent(), child, nsRoot);
		parent.appendChild(child);

		// sessionToken: attributes
		if (attributes != null && attributes.size() > 0)
		{
			// Null or empty attributes omit the element entirely.
			child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", "sm:attributes");

			BasicMarshaller.marshalStringMap(attributes, child, nsRoot);

			parent.appendChild(child);
		}
	}

	/**
	 * Serialises the given token and writes it Base64 encoded as text content of the node.
	 */
	private static void marshalSignedSecurityToken(SignedSecurityToken token, Element node) throws IOException
	{
		// The token travels as a serialised object, so the receiving side needs the same token
		// class to read it back.
		node.setTextContent(Base64.encodeObject(token));
	}
}
