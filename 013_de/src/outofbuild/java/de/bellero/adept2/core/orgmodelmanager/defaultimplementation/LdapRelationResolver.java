/*
 * Base class for plug-ins that answer relation navigation from LDAP data in place of the default
 * navigation. A caller asks canProvideRelatedEntities first and then getRelatedEntities. From the
 * latter, a null result still falls back to the default navigation, while an empty list means no
 * related entities. init binds the owning LdapAdapter, which the final resolveUID uses to turn a
 * user name into an agent DN. init must therefore run before resolveUID, which dereferences the
 * stored adapter.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.model.orgmodel.NavFunction;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Defines the API for custom LDAP relation resolvers for the LDAP service. You can resolve relations between different
 * objects in LDAP via a custom implementation of this class.
 * <p>
 * {@link LdapRelationResolver} objects live inside a {@link LdapAdapter} object and so have access to
 * {@link #resolveUID(String)} to resolve a user name to the DN of the corresponding agent in LDAP.
 *
 */
public abstract class LdapRelationResolver {

  /**
   * Set by init and read only by resolveUID; stays null until init runs.
   */
  private LdapAdapter ldapAdapter;

  /**
   * Initializes this instance to work on the given adapter. Methods of this instance
   * ({@link #canProvideRelatedEntities(NavFunction)} and
   * {@link #getRelatedEntities(String, NavFunction, DirContext)}) may use the adapter after invoking this method.
   *
   * @param ldapAdapter the adapter to use.
   */
  void init(LdapAdapter ldapAdapter) {
    this.ldapAdapter = ldapAdapter;
  }

  /**
   * Specifies whether this resolver will auto-generate an OrgPosition per BelleRo Agent during initial
   * synchronization.
   *
   * @return whether to auto-generate OrgPositions.
   */
  public abstract boolean getAutoGenerateOrgPositions();

  /**
   * Specifies whether this resolver can resolve a special relation from an object to other entities. (Namely some
   * object <i>x</i> to all objects <i>y</i> such that <i>x r y</i> holds for some relation <i>r</i> specified by the
   * <tt>navFunction</tt>.)
   *
   * @param navFunction a {@link NavFunction} object specifying as exactly as possible which values are requested.
   * @return whether {@link #getRelatedEntities(String, NavFunction, DirContext)} will return a value for the given
   *         relation.
   */
  public abstract boolean canProvideRelatedEntities(NavFunction navFunction);

  /**
   * Returns a selection of LDAP objects related by the given {@link NavFunction} to some entity <i>x</i>.
   *
   * @param sourceDN a unique identifier (distinguished name of some node).
   * @param navFunction the navigation function on how to get related entities from some base entity.
   * @param ctx the context to use.
   * @return the relation target entities; can be empty or {@code null}. {@code null} means that the default
   *         navigation is to be used.
   * @throws NamingException on any kind of error resolving LDAP data.
   */
  public abstract List<String> getRelatedEntities(String sourceDN, NavFunction navFunction, DirContext ctx)
      throws NamingException;

  /**
   * @param uid the user name to resolve.
   * @return the agent DN corresponding to the user name.
   * @throws NamingException if any naming error occurred, e.g. if the given user name could not be resolved to an
   *         agent.
   */
  protected final String resolveUID(String uid) throws NamingException {
    // Delegates to LdapAdapter.resolveUid, which searches the Agent mappings and throws
    // NamingException when no user matches, or when more than one matches within a single mapping.
    return ldapAdapter.resolveUid(uid);
  }
}
