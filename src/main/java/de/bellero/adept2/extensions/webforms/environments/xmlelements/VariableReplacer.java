/*
 * Expands placeholders of the form ${Group.name} in a string, taking values from the agent, the
 * session's instance reference, the activity instance and the form settings held by the
 * RuntimeContext. Placeholders that resolve to null are left in the text unchanged and logged as a
 * warning.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableReplacer {

	RuntimeContext rc;
	/**
	 * The lazy second group stops at the first closing brace, so ${Agent.email} and ${Form.locale}
	 * in one string are two separate matches.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(Agent|Node|Instance|Form|Activity|Input).(.*?)\\}");

	public VariableReplacer(RuntimeContext rc) {
		this.rc = rc;
	}

	public String replaceVariables(String string) {
		StringBuffer sb = new StringBuffer();
		Matcher matcher = VAR_PATTERN.matcher(string);
		while (matcher.find()) {
			String attrValue = null;
			String attrGroup = matcher.group(1);
			String attrName = matcher.group(2);

			RichAgent agent = this.rc.getAgent();
			// When no agent is set, Agent placeholders stay unresolved.
			if (attrGroup.equals("Agent") && agent != null) {

				if (attrName.equals("id")) {
					attrValue = Long.toString(agent.getQualifiedAgent().getAgentID());
				} else if (attrName.equals("userName")) {
					attrValue = agent.getQualifiedAgent().getAgentUserName();
				} else if (attrName.equals("fullName")) {
					attrValue = agent.getUserReadableName();
				} else if (attrName.equals("email")) {
					attrValue = agent.getMailAddress();
				} else if (attrName.equals("locale")) {
					attrValue = agent.getLocale().toString();
				} else if (attrName.equals("language")) {
					attrValue = agent.getLocale().getLanguage();
				} else if (attrName.equals("country")) {
					attrValue = agent.getLocale().getCountry();
				} else if (attrName.equals("orgPosId")) {
					attrValue = Long.toString(agent.getQualifiedAgent().getOrgPositionID());
				} else if (attrName.equals("orgPosName")) {
					attrValue = agent.getQualifiedAgent().getOrgPositionName();
				} else {
					// Any other name is looked up in the agent's additional attributes and becomes
					// an empty string if absent, so an Agent placeholder never stays unresolved
					// while an agent exists.
					attrValue = agent.getAdditionalAttributes().get(attrName);
					if (attrValue == null) {
						attrValue = "";
					}
				}

			} else if (attrGroup.equals("Node")) {

				if (attrName.equals("id")) {
					attrValue = Integer.toString(this.rc.getSessionContext().getEBPInstanceReference().getNodeID());
				} else if (attrName.equals("name")) {
					attrValue = this.rc.getActivityInstance().getName();
				} else if (attrName.equals("description")) {
					attrValue = this.rc.getActivityInstance().getDescription();
				} else if (attrName.equals("iteration")) {
					attrValue = Integer.toString(this.rc.getSessionContext().getEBPInstanceReference().getNodeIteration());
				}

			} else if (attrGroup.equals("Instance")) {

				if (attrName.equals("id")) {
					attrValue = this.rc.getSessionContext().getEBPInstanceReference().getInstanceID().toString();
				} else if (attrName.equals("logId")) {
					attrValue = this.rc.getSessionContext().getEBPInstanceReference().getInstanceLogId().toString();
				} else if (attrName.equals("name")) {
					attrValue = this.rc.getActivityInstance().getProcessInstanceName();
				} else if (attrName.equals("baseTemplateId")) {
					attrValue = this.rc.getSessionContext().getEBPInstanceReference().getBaseTemplateID().toString();
				}

			} else if (attrGroup.equals("Form")) {

				if (attrName.equals("locale")) {
					// Without a form locale the value stays null and the placeholder is kept.
					if (this.rc.getFormLocale() != null) {
						attrValue = this.rc.getFormLocale().toString();
					}
				} else if (attrName.equals("isViewOnly")) {
					attrValue = Boolean.toString(this.rc.isViewOnly());
				}

			} else if (attrGroup.equals("Activity")) {
				// no attributes supported

			} else if (attrGroup.equals("Input")) {
				// no attributes supported
			}

			if (attrValue != null) {
				// quoteReplacement keeps $ and backslash in a value from being read as group
				// references by appendReplacement.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(attrValue));
			} else {
				String msg = "The attribute '%s.%s' does not exist or is not set.";
				msg = String.format(msg, attrGroup, attrName);
				this.rc.getLogger().warning(msg);
				// Appending the matched text itself keeps an unresolved placeholder verbatim;
				// Activity and Input placeholders always end up here.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));
			}
		}
		// Adds the text after the last match, or the whole input when nothing matched.
		matcher.appendTail(sb);

		return sb.toString();
	}
}
