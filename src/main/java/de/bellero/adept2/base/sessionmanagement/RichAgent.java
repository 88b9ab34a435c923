/*
 * Bundles a QualifiedAgent with human-facing details: a readable name, mail address, locale and a
 * map of extra string attributes. Both constructors end in the long one, which obtains the agent
 * through QualifiedAgent.create and replaces missing values with defaults. Equality and hashing
 * cover every field. After deserialization the two strings are re-interned.
 */
package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Represents an agent as a human user of the system with all kind of additional information beyond the mere cryptic ID which is used within
 * BelleRo(R).
 * <p>
 * Users of a system will usually be interested in these additional attributes.
 * 
 * @see QualifiedAgent
 */
public class RichAgent implements Serializable {

  private static final long serialVersionUID = 7465435863450172584L;

  /**
   * Holds the instance returned by QualifiedAgent.create, which for a session-less agent is the
   * canonical interned one rather than the object passed to the first constructor.
   */
  private final QualifiedAgent agent;

  private String userReadableName;
  private String mailAddress;
  private final Locale locale;
  /**
   * Owned copy of the caller's map, never shared; callers only see an unmodifiable view.
   */
  private final HashMap<String, String> additionalAttributes;

  public RichAgent(QualifiedAgent agent, String userReadableName, String mailAddress, Locale locale,
      Map<String, String> additionalAttributes) {
    // Splits the agent into its fields so that the agent is rebuilt and interned the same way as
    // for direct callers.
    this(agent.getAgentID(), agent.getAgentUserName(), agent.getOrgPositionID(), agent.getOrgPositionName(),
        agent.getUserSessionID(), userReadableName, mailAddress, locale,
        additionalAttributes);
  }

  public RichAgent(long agentID, String agentUserName, long orgPositionID,
      String orgPositionName, String userSessionID, String userReadableName, String mailAddress, Locale locale,
      Map<String, String> additionalAttributes) {
    ArgChecks.notNull(agentUserName, "agentUserName");
    ArgChecks.notNull(orgPositionName, "orgPositionName");
    this.agent = QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName, userSessionID);
    // Null names and addresses become the interned empty string, so the getters and equals never
    // see null here.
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

    if (locale != null) {
      this.locale = locale;
    } else {
      // Falls back to the JVM default locale at construction time; later changes to the default do
      // not affect this instance.
      this.locale = Locale.getDefault();
    }
    if (additionalAttributes != null) {
      // Copies the map so that later changes by the caller cannot alter this agent.
      this.additionalAttributes = new HashMap<>(additionalAttributes);
    } else {
      this.additionalAttributes = new HashMap<>(0);
    }
  }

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

  public Map<String, String> getAdditionalAttributes() {
    // Read-only view of the internal map; any attempt to modify it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(this.additionalAttributes);
  }

  @Override
  public String toString() {
    return String.format("Agent '%s' (%s)", this.userReadableName, this.mailAddress);
  }

  @Override
  public boolean equals(Object obj) {
    // Unwraps a proxy before the class check so that a wrapped RichAgent can equal the plain one.
    if (obj instanceof WrappingProxy) {
      obj = ((WrappingProxy) obj).unwrap(getClass());
    }
    Class<?> myClass = (obj != null) ? obj.getClass() : null;
    boolean ret = (myClass != null) && (getClass().equals(myClass));
    if (!ret) {
      return ret;
    }

    RichAgent other = (RichAgent) obj;
    // Compares agents by QualifiedAgent.equals, so differing session IDs or position names alone
    // do not make two RichAgents unequal.
    ret &= Objects.equals(this.agent, other.agent);
    ret &= Objects.equals(this.userReadableName, other.userReadableName);
    ret &= Objects.equals(this.mailAddress, other.mailAddress);
    ret &= Objects.equals(this.locale, other.locale);
    ret &= Objects.equals(this.additionalAttributes, other.additionalAttributes);
    return ret;
  }

  @Override
  public int hashCode() {
    HashCalc hash = new HashCalc(getClass());
    // Hashes the same five fields that equals compares, which keeps the two consistent.
    hash.feed(this.agent);
    hash.feed(this.userReadableName);
    hash.feed(this.mailAddress);
    hash.feed(this.locale);
    hash.feed(this.additionalAttributes);
    return hash.hashCode();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject(); // field by field Deserialization

    // we might need to intern the string objects:
    this.userReadableName = StringTools.intern(this.userReadableName);
    // The agent field needs no handling here, since QualifiedAgent's own readObject and
    // readResolve run while it is deserialized.
    this.mailAddress = StringTools.intern(this.mailAddress);
  }

}
