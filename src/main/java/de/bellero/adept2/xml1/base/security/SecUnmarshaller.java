/*
 * Turns an afCallbackHandlerData element into one AFCallbackHandler, or null when its values fit
 * no supported combination. The parser collects up to five optional child values, then a fixed
 * precedence picks the handler: password first, then appName, then a bare name, then a non-empty
 * orgPositionIds list. paramCombination describes which values were present for the log messages,
 * without their contents.
 */
package de.bellero.adept2.xml1.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NamePasswordHandler;
import de.bellero.adept2.base.security.callbackhandler.PasswordHandler;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class to unmarshal security related XML format Strings into Adept2 parameter classes.
 */
public class SecUnmarshaller
{

	/**
	 * Describes which of the given parameters are set, without revealing their values.
	 */
	protected static String paramCombination(String userName, List<QualifiedAgent> orgPositionIds, String password,
			String appName, String userSessionId)
	{
		StringBuilder ret = new StringBuilder();

		if (userName == null)
			ret.append("userName not set, ");
		else
			ret.append("userName set, ");
		if (orgPositionIds == null)
			ret.append("orgPositionIds not set, ");
		else
		{
			// An empty list is reported separately from a missing one because the handler choice
			// treats both as "no positions" while the log should still tell them apart.
			if (orgPositionIds.size() <= 0)
				ret.append("empty list of orgPositionIds provided, ");
			else
				ret.append("list of orgPositionIds provided, ");
		}
		if (password == null)
			ret.append("password not set, ");
		else
			ret.append("password set, ");
		if (appName == null)
			ret.append("appName not set, ");
		else
			ret.append("appName set, ");
		if (userSessionId == null)
			ret.append("userSessionId not set");
		else
			ret.append("userSessionId set");

		return ret.toString();
	}

	/**
	 * Parses an {@code <afCallbackHandlerData>} element and creates an instance of an {@link AFCallbackHandler}.<br>
	 * <br>
	 * The logger is used to report invalid parameter combinations of the {@code AFCallbackHandlerData}.
	 * 
	 * @param node
	 *            The {@code <afCallbackHandlerData>} element to unmarshal.
	 * @param logger
	 *            The logger.
	 * 
	 * @return The {@code AFCallbackHandler} created from the given {@code <afCallbackHandlerData>} element, or
	 *         {@code null} if the element didn't contain any relevant information.
	 */
	public static AFCallbackHandler unmarshalAfCallbackHandler(Node node, Logger logger)
	{
		String userName = null;
		List<QualifiedAgent> orgPositionIds = null;
		String password = null;
		String appName = null;
		String userSessionId = null;

		Element element;
		// Any other element yields null at the final else, without logging.
		if (XMLHelperTools.hasTagName(node, "afCallbackHandlerData"))
		{
			// Unknown children are skipped; if a tag repeats, the last occurrence wins.
			for (element = XMLHelperTools.getElement(node.getFirstChild()); element != null; element = XMLHelperTools.nextElement(element))
			{
				if (XMLHelperTools.hasTagName(element, new String[] {"userName"}))
					userName = element.getTextContent();
				else if (XMLHelperTools.hasTagName(element, new String[] {"orgPositionIds"}))
					orgPositionIds = SMUnmarshaller.unmarshalQualifiedAgentList(element);
				else if (XMLHelperTools.hasTagName(element, new String[] {"password"}))
					password = element.getTextContent();
				else if (XMLHelperTools.hasTagName(element, new String[] {"appName"}))
					appName = element.getTextContent();
				else if (XMLHelperTools.hasTagName(element, new String[] {"userSessionId"}))
					userSessionId = element.getTextContent();
			}

			if (userName == null)
			{
				// Without a user name, a password alone is enough, and any other values present
				// are dropped with an INFO message.
				if (password != null)
				{
					if (orgPositionIds != null || appName != null || userSessionId != null)
					{
						// The isLoggable guard keeps the message from being formatted at all when
						// INFO is disabled.
						if (logger.isLoggable(Level.INFO))
						{
							String msg = "Invalid combination for AFCallbackHandlerData: %s. Using only password from AFCallbackHandlerData.";
							msg = String.format(msg,
									paramCombination(userName, orgPositionIds, password, appName, userSessionId));
							logger.info(msg);
						}
					}

					return new PasswordHandler(password);
				}
				else if (orgPositionIds == null || orgPositionIds.size() <= 0)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						String msg = "Invalid combination for AFCallbackHandlerData: %s. Ignoring AFCallbackHandlerData";
						msg = String.format(msg,
								paramCombination(userName, orgPositionIds, password, appName, userSessionId));
						logger.warning(msg);
					}

					return null;
				}
			}
			else if (password != null)
			{
				if (orgPositionIds != null || appName != null || userSessionId != null)
				{
					if (logger.isLoggable(Level.INFO))
					{
						String msg = "Invalid combination for AFCallbackHandlerData: %s. Using only password from AFCallbackHandlerData.";
						msg = String.format(msg,
								paramCombination(userName, orgPositionIds, password, appName, userSessionId));
						logger.info(msg);
					}
				}

				return new NamePasswordHandler(userName, password);
			}
			else if (appName != null)
				return new NameAppNameHandler(userName, appName);

			else if (orgPositionIds == null && userSessionId == null)
				return new NameHandler(userName);

			// Reached with a name plus orgPositionIds or userSessionId, or with no name and a
			// non-empty list; appName and userSessionId are passed on and may be null.
			if (orgPositionIds != null && orgPositionIds.size() > 0)
			{
				if (userName != null)
					return new NameOrgPosSesIDAppNameHandler(userName, orgPositionIds, appName, userSessionId);
				else
					return new NameOrgPosSesIDAppNameHandler(orgPositionIds, appName, userSessionId);
			}

			// Example: userName and userSessionId set, nothing else. This skips NameHandler
			// because userSessionId is set, and the list is null, so the element ends up rejected
			// here.
			if (logger.isLoggable(Level.WARNING))
			{
				String msg = "Invalid combination for AFCallbackHandlerData: %s. Ignoring AFCallbackHandlerData";
				msg = String.format(msg, paramCombination(userName, orgPositionIds, password, appName, userSessionId));
				logger.warning(msg);
			}

			return null;
		}
		else
		{
			return null;
		}
	}
}
