package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.security.PublicKey;
import java.util.Map;
import java.util.UUID;

/**
 * Factory used to create or validate session tokens.
 */
public interface SessionFactory extends Serializable {

  /**
   * Serial Version UID
   */
  static final long serialVersionUID = -617281294956798555L;

  /**
   * Get a new session token for the current user.
   * Only uses rights, this token shall NOT be used for child sessions.
   *
   * @param usedRights
   *          rights that will be used for this token
   *
   * @return newly created session token
   */
  public SessionToken getSessionToken(URI[] usedRights);

  /**
   * Get a new session token for the current user.
   * Only uses rights, this token shall NOT be used for child sessions.
   *
   * @param usedRights
   *          rights that will be used for this token
   * @param attributes
   *          attributes of this session
   *
   * @return newly created session token
   */
  public SessionToken getSessionToken(URI[] usedRights, Map<String, String> attributes);

  /**
   * Get a substitute session token for the owner of newSessionToken
   *
   * @param mySessionToken
   *          A valid session token of the session user
   * @param newSessionToken
   *          The token of the session user's substitute
   * @return The new session token for the session user's substitute
   * @throws SecurityTokenIntegrityException
   *           thrown if the new substitute token is invalid
   */
  public SessionToken getSubstituteSessionToken(SessionToken mySessionToken, SignedSecurityToken newSessionToken) throws SecurityTokenIntegrityException;

  /**
   * Get a substitute session token for the owner of newSessionToken
   *
   * @param mySessionToken
   *          A valid session token of the session user
   * @param newSessionToken
   *          The token of the session user's substitute
   * @param attributes
   *          attributes of this session
   * @return The new session token for the session user's substitute
   * @throws SecurityTokenIntegrityException
   *           thrown if the new substitute token is invalid
   */
  public SessionToken getSubstituteSessionToken(SessionToken mySessionToken, SignedSecurityToken newSessionToken, Map<String, String> attributes) throws SecurityTokenIntegrityException;

  /**
   * Get a new child session token for the current session.
   * The session is initiated by the owner of parentToken.
   *
   * @param parentToken
   *          session token of the owner of the child session
   * @param usedRights
   *          rights that will be used for this child session
   *
   * @return newly created child session token (owner of parentToken is owner of the newly created child session)
   */
  public SessionToken getChildSession(SessionToken parentToken, URI[] usedRights);

  /**
   * Get a new child session token for the current session.
   * The session is initiated by the owner of parentToken.
   *
   * @param parentToken
   *          session token of the owner of the child session
   * @param usedRights
   *          rights that will be used for this child session
   * @param attributes
   *          attributes of this session
   *
   * @return newly created child session token (owner of parentToken is owner of the newly created child session)
   */
  public SessionToken getChildSession(SessionToken parentToken, URI[] usedRights, Map<String, String> attributes);

  /**
   * Get a new child session token that does not need authentication for the current session.
   * The session is initiated by the owner of parentToken.
   *
   * @param parentToken
   *          session token of the owner of the child session
   * @param usedRights
   *          rights that will be used for this child session
   *
   * @return newly created child session token (owner of parentToken is owner of the newly created child session)
   */
  public SessionToken getPrivilegedChildSession(SessionToken parentToken, URI[] usedRights);

  /**
   * Get a new child session token that does not need authentication for the current session.
   * The session is initiated by the owner of parentToken.
   *
   * @param parentToken
   *          session token of the owner of the child session
   * @param usedRights
   *          rights that will be used for this child session
   * @param attributes
   *          attributes of this session
   *
   * @return newly created child session token (owner of parentToken is owner of the newly created child session)
   */
  public SessionToken getPrivilegedChildSession(SessionToken parentToken, URI[] usedRights, Map<String, String> attributes);

  /**
   * Gets the public key of this factory. Creating and checking tokens is done through the other
   * methods; this interface exposes no private key.
   */
  public PublicKey getPublicKey();

  /**
   * Checks integrity of the session token.
   * The signature is checked and it is checked if the session is valid.
   *
   * @param sessionToken
   *          the session token to check
   *
   * @throws SecurityTokenIntegrityException
   *           thrown if the user's identity cannot be verified
   */
  public void checkIntegrity(SessionToken sessionToken) throws SecurityTokenIntegrityException;

  /**
   * Checks integrity of the session token and extracts the contained agent.
   *
   * @param sessionToken
   *          session token to check
   * @return agent data got from session token
   * @throws SecurityTokenIntegrityException
   *           thrown if the user's identity cannot be verified
   */
  public QualifiedAgent checkAndGetAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException;

  /**
   * Checks integrity of the session token and returns the top level agent.
   *
   * @param sessionToken
   *          session token to check
   * @return top level agent data got from session token
   * @throws SecurityTokenIntegrityException
   *           thrown if the user's identity cannot be verified
   */
  public QualifiedAgent checkAndGetTopLevelAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException;

  /**
   * Checks that a session has the specified capability.
   * <br />
   * All session used in the hierarchy of the given token are checked.
   *
   * @param sessionToken
   *          session token to check
   * @param capability
   *          capability to check
   *
   * @return true iff the session has the capability
   * @throws SecurityTokenIntegrityException
   *           thrown if the user's identity cannot be verified
   */
  public boolean hasCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException;

  /**
   * Checks that a session has the specified capability.
   * <br />
   * Only the used session is checked (not parents)
   *
   * @param sessionToken
   *          session token to check
   * @param capability
   *          capability to check
   *
   * @return true iff the session has the capability
   * @throws SecurityTokenIntegrityException
   *           thrown if the user's identity cannot be verified
   */
  public boolean hasTopLevelCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException;

  /**
   * Get the session token from its marshalled parts
   *
   * @param sessionId
   *          id of the encapsulated session
   * @param signedSecurityToken
   *          signature of the security token
   * @param usedRights
   *          rights this session has
   * @param attributes
   *          attributes of this session
   * @return reconstructed session token
   */
  public SessionToken unmarshalSessionToken(UUID sessionId, SignedSecurityToken signedSecurityToken, URI[] usedRights, Map<String, String> attributes);

  /**
   * Get the session token for a child session from its marshalled parts
   *
   * @param parentSession
   *          the parent of this child session
   * @param sessionId
   *          id of the encapsulated session
   * @param usedRights
   *          rights this session has
   * @param attributes
   *          attributes of this session
   * @return reconstructed session token
   */
  public SessionToken unmarshalChildSessionToken(SessionToken parentSession, UUID sessionId, URI[] usedRights, Map<String, String> attributes);


  /**
   * @return whether the security token of the session has at least one of the capabilities.
   */
  public boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

  /**
   * @return whether the top-level security token of the session has at least one of the capabilities.
   */
  public boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

  /**
   * @return whether the security token of the session has all of the capabilities.
   */
  public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;

  /**
   * @return whether the top-level security token of the session has all of the capabilities.
   */
  public boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException;
}
