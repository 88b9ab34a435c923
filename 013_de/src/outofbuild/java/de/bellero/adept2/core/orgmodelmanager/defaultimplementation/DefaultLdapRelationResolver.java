/*
 * Resolves the members of an LDAP group entry as the targets of a left-to-right OrgPosition
 * affiliation, and returns null for every other navigation so the default navigation applies. The
 * constructor picks at most one configured member attribute, which holds either DNs or user names.
 * When neither is configured, getRelatedEntities guesses the attribute for each entry from its
 * objectClass values. Member values read from a UID attribute become agent DNs through the
 * inherited resolveUID, so init must have bound an LdapAdapter before the first such call.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.RelationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.configuration2.Configuration;

/**
 * Default {@link LdapRelationResolver} implementation resolving the members of LDAP group entries for
 * OrgPosition affiliations.
 *
 */
public class DefaultLdapRelationResolver extends LdapRelationResolver {

  /** Configuration property name: attribute holding the member DNs. */
  public static final String CFG_MEMBER_ATTRIBUTE_DN = "MemberAttributeDN";

  /** Configuration property name: attribute holding the member UIDs. */
  public static final String CFG_MEMBER_ATTRIBUTe_UID = "MemberAttributeUID";

  /**
   * Name of the configured member attribute, or null when neither key is set; null makes every
   * call guess from objectClass.
   */
  private String memberAttribute;
  /**
   * True only when memberAttribute came from MemberAttributeUID, meaning its values are user names
   * rather than DNs.
   */
  private boolean memberAttributeIsUID;

  /**
   * Constructor used internally by the configuration manager.
   *
   * @param configuration the configuration for this instance.
   * @throws ConfigurationException if both member attributes are set.
   */
  public DefaultLdapRelationResolver(Configuration configuration) throws ConfigurationException {

    // A configuration naming both keys is rejected, because the single field and flag could not
    // tell which kind of value to expect.
    if (configuration.getProperty(CFG_MEMBER_ATTRIBUTE_DN) != null
        && configuration.getProperty(CFG_MEMBER_ATTRIBUTe_UID) != null) {
      String msg = "Only one of '%1$s.%2$s' and '%1$s.%3$s' may be set!";
      msg = String.format(msg, "RelationResolver", CFG_MEMBER_ATTRIBUTE_DN, CFG_MEMBER_ATTRIBUTe_UID);
      throw new ConfigurationException(msg);
    }

    // getString yields null for an absent key, so with only the UID key set this first assignment
    // is null and is then replaced below.
    memberAttribute = configuration.getString(CFG_MEMBER_ATTRIBUTE_DN);
    if (configuration.getProperty(CFG_MEMBER_ATTRIBUTe_UID) != null) {
      memberAttribute = configuration.getString(CFG_MEMBER_ATTRIBUTe_UID);
      memberAttributeIsUID = true;
    }
  }

  @Override
  public boolean getAutoGenerateOrgPositions() {
    return true;
  }

  @Override
  public boolean canProvideRelatedEntities(NavFunction navFunction) {
    if (navFunction.relationType() == RelationType.ORG_POSITION_AFFILIATION && navFunction.isLeftToRight()) {
      // we want the 'from'-elements
      return true;
    }
    return false;
  }

  @Override
  public List<String> getRelatedEntities(String sourceDN, NavFunction navFunction, DirContext ctx)
      throws NamingException {


    if (navFunction.relationType() == RelationType.ORG_POSITION_AFFILIATION && navFunction.isLeftToRight()) {
      // we want the 'from'-elements
      String memberAttributeName = memberAttribute;
      // Local copies keep a guess made for one entry out of the fields, so every later entry is
      // guessed afresh.
      boolean isUID = memberAttributeIsUID;

      Attributes attrs = ctx.getAttributes(sourceDN);

      // if there is no member-attribute back at the construction of this object
      // we do a simple guess
      if (memberAttributeName == null) {
        Attribute objectClass = attrs.get("objectClass");

        // groupOfUniqueNames is tested first, and the match ignores case, so an objectClass value
        // of 'GROUPOFNAMES' still selects 'member'.
        if (hasObjectClass(objectClass, "groupofuniquenames")) {
          memberAttributeName = "uniqueMember";
          isUID = false;
        } else if (hasObjectClass(objectClass, "groupofnames")) {
          memberAttributeName = "member";
          isUID = false;
        }
      }

      // No configured or guessed attribute, or an entry lacking it, leads to an empty list rather
      // than null, so the default navigation is not used.
      Attribute memberAttribute = memberAttributeName != null ? attrs.get(memberAttributeName) : null;

      List<String> result;
      if (memberAttribute != null) {
        result = new ArrayList<String>(memberAttribute.size());
        for (int i = 0; i < memberAttribute.size(); ++i) {
          String member = memberAttribute.get(i).toString();

          // Values in MemberAttributeUID must be resolved to an actual DN
          // of the user before being mapped to an org entity.

          if (isUID) {
            member = resolveUID(member);
          }

          result.add(member);
        }
      } else {
        result = Collections.emptyList();
      }
      return result;

    } else {
      // Use the default navigation.
      return null;
    }

  }

  private static boolean hasObjectClass(Attribute objectClass, String name) throws NamingException {
    for (int i = 0; i < objectClass.size(); ++i) {
      if (name.equalsIgnoreCase(objectClass.get(i).toString())) {
        return true;
      }
    }
    return false;
  }
}
