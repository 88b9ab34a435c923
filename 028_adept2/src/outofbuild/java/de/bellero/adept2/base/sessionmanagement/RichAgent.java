package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An agent bundles a {@link QualifiedAgent} (essentially with organization) with additional information about the person bound to the
 * organizational entity. These consolidate the 'UserReadable' in the agent's name, the 'E-Mail' address and the 'Locale' of the agent.
 */
public class RichAgent implements Serializable {

  /**
   * Must stay unchanged for already serialized instances to remain readable.
   */
  private static final long serialVersionUID = 7465435863450172584L;

  /**
   * Returns the default locale, if the parsing of 'locale' fails for some reason.
   *
   * @see LocaleTools#parseLocaleString(String)
   */
  private static Locale parseLocale(String locale) {
    // An unparseable or null locale string falls back to the JVM default locale at construction
    // time. Two agents built from the same bad string can therefore differ between JVMs, including
    // in equals.
    Locale ret = LocaleTools.parseLocaleString(locale);
    if (ret == null) {
      ret = Locale.getDefault();
    }
    return ret;
  }

  private final QualifiedAgent agent;
  /**
   * Not final because readObject reassigns it after interning.
   */
  private String userReadableName;
  private String mailAddress;
  private final Locale locale;
  private final HashMap<String, String> additionalAttributes;

  /**
   * Creates an agent.
   *
   * @param agent
   *          qualified agent providing the agent id, user name, organizational position and session
   * @param userReadableName
   *          name of the agent, possible fields may be first and last name of the user bound to the organizational position; if <code>null</code>, an
   *          empty name is used
   * @param mailAddress
   *          mail address of the agent used to send electronic messages to the agent; if <code>null</code>, an empty address is used
   * @param locale
   *          locale of the agent's user for internationalizations
   * @param additionalAttributes
   *          optional additional information about the agent's user; any relational key-value pair is acceptable, for example (<i>'Department',
   *          'IT'</i>)
   */
  public RichAgent(QualifiedAgent agent, String userReadableName, String mailAddress, String locale, Map<String, String> additionalAttributes) {
    this(agent.getAgentID(), agent.getAgentUserName(), agent.getOrgPositionID(), agent.getOrgPositionName(), agent.getUserSessionID(), userReadableName,
        mailAddress, locale, additionalAttributes);
  }

  /**
   * Creates an agent.
   *
   * @param agentID
   *          unique agent id in the running system or persistent agent id in the relational data base
   * @param agentUserName
   *          name of the user bound to the organizational position
   * @param orgPositionID
   *          unique id of the organizational position
   * @param orgPositionName
   *          name of the organizational position the user is related to
   * @param userSessionID
   *          ID of the respective agent's session
   * @param userReadableName
   *          name of the agent, possible fields may be first and last name of the user bound to the organizational position; if <code>null</code>, an
   *          empty name is used
   * @param mailAddress
   *          mail address of the agent used to send electronic messages to the agent; if <code>null</code>, an empty address is used
   * @param locale
   *          locale of the agent's user for internationalizations
   * @param additionalAttributes
   *          optional additional information about the agent's user; any relational key-value pair is acceptable, for example (<i>'Department',
   *          'IT'</i>)
   */
  public RichAgent(long agentID, String agentUserName, long orgPositionID, String orgPositionName, String userSessionID, String userReadableName,
      String mailAddress, String locale, Map<String, String> additionalAttributes) {
    // Only these two are checked here. The first constructor also needs a non-null agent, since it
    // dereferences it.
    ArgChecks.notNull(agentUserName, "agentUserName");
    ArgChecks.notNull(orgPositionName, "orgPositionName");

    this.agent = QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName, userSessionID);

    // Null is normalised to an empty string, so the getter and toString never see null.
    if (userReadableName == null) {
      this.userReadableName = StringTools.intern("");
    } else {
      this.userReadableName = StringTools.intern(userReadableName);
    }

    if (mailAddress == null) {
      this.mailAddress = StringTools.intern("");
    } else {
      this.mailAddress = StringTools.intern(mailAddress);
    }

    this.locale = RichAgent.parseLocale(locale);

    // The map is copied, so later changes to the caller's map do not affect this agent. An empty
    // map replaces null, so getAdditionalAttributes never returns null.
    if (additionalAttributes != null) {
      this.additionalAttributes = new HashMap<>(additionalAttributes);
    } else {
      this.additionalAttributes = new HashMap<>(0);
    }
  }

  /**
   * Gets the qualified agent, for obtaining unique information about the agent and its binding to an organizational position.
   */
  @UseInFilter
  public QualifiedAgent getQualifiedAgent() {
    return this.agent;
  }

  @UseInFilter
  public String getUserReadableName() {
    return this.userReadableName;
  }

  @UseInFilter
  public String getMailAddress() {
    return this.mailAddress;
  }

  public Locale getLocale() {
    return this.locale;
  }

  /**
   * Gets only a read-only view on the agent's additional attributes passed via
   * {@link RichAgent#RichAgent(long, String, long, String, String, String, String, String, Map) RichAgent(...)}. The return value cannot be
   * <code>null</code>.
   */
  public Map<String, String> getAdditionalAttributes() {
    return Collections.unmodifiableMap(this.additionalAttributes);
  }

  /**
   * {@inheritDoc}
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("Agent '%s' (%s)", this.userReadableName, this.mailAddress);
  }

  @Override
  public boolean equals(Object obj) {
    // Exact class comparison rather than instanceof, so an instance of a subclass never equals a
    // RichAgent.
    boolean ret = obj != null && this.getClass().equals(obj.getClass());
    if (!ret) {
      return ret;
    }
    RichAgent other = (RichAgent) obj;
    ret &= HashCalc.equals(this.agent, other.agent);
    ret &= HashCalc.equals(this.userReadableName, other.userReadableName);
    ret &= HashCalc.equals(this.mailAddress, other.mailAddress);
    ret &= HashCalc.equals(this.locale, other.locale);
    ret &= HashCalc.equals(this.additionalAttributes, other.additionalAttributes);
    return ret;
  }

  @Override
  public int hashCode() {
    // Feeds exactly the fields compared in equals, keeping hashCode consistent with it.
    HashCalc hash = new HashCalc(this.getClass());
    hash.feed(this.agent);
    hash.feed(this.userReadableName);
    hash.feed(this.mailAddress);
    hash.feed(this.locale);
    hash.feed(this.additionalAttributes);
    return hash.hashCode();
  }

  /**
   * When de-serializing a Rich Agent object, intern the strings containing the name of the user readably and his mail address. This makes further filter
   * matches faster.
   */
  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Deserialisation creates fresh string instances, so the interning done by the constructor has
    // to be repeated for both fields.
    in.defaultReadObject();
    this.userReadableName = StringTools.intern(this.userReadableName);
    this.mailAddress = StringTools.intern(this.mailAddress);
  }

}
