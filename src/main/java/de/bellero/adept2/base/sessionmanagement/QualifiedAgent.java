/*
 * Represents an agent in one organizational position as a value object, with equality and hashing
 * based only on agentID and orgPositionID. The factory methods build an instance and pass it
 * through intern(), which keeps one canonical instance per agent ID, user name, position ID and
 * position name in a weak-reference cache. Instances that carry a userSessionID bypass the cache.
 * Deserialization re-interns the strings and then resolves to the canonical instance, so a round
 * trip still yields the shared object.
 */
package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Represents an agent which is qualified for some work via its position in the organization model.
 * <p>
 * A single agent (user) can have different QualifiedAgent representations, since it can have different organizational positions or since it can use
 * different session IDs. Two QualifiedAgent instances are <code>#equals</code> if both their agentID and orgPositionID are equal. The user name,
 * the organizational position name and the userSessionID are ignored when checking equality.
 * <p>
 * Instances are immutable.
 * 
 * @see RichAgent
 */
public final class QualifiedAgent implements Serializable {

  /**
   * Maps each Key to a weak reference, so a canonical instance can still be garbage-collected;
   * Key.cleanup removes the entry once its cleanup task runs.
   */
  private static final ConcurrentMap<Key, Reference<QualifiedAgent>> internCache = new ConcurrentHashMap<>(50);

  private static final long serialVersionUID = -7119385607111995003L;

  private final long agentID;
  /**
   * Not final so that readObject can replace the deserialized string with the interned one; the
   * same holds for orgPositionName and userSessionID.
   */
  private String agentUserName;
  private final long orgPositionID;
  private String orgPositionName;
  private String userSessionID;

  protected QualifiedAgent(long agentID, String agentUserName, long orgPositionID, String orgPositionName) {
    this(agentID, agentUserName, orgPositionID, orgPositionName, null);
  }

  protected QualifiedAgent(long agentID, String agentUserName, long orgPositionID, String orgPositionName,
      String userSessionID) {
    // Rejects null names before interning; userSessionID alone may be null.
    ArgChecks.notNull(agentUserName, "agentUserName");
    ArgChecks.notNull(orgPositionName, "orgPositionName");
    this.agentID = agentID;
    this.agentUserName = StringTools.intern(agentUserName);
    this.orgPositionID = orgPositionID;
    this.orgPositionName = StringTools.intern(orgPositionName);
    if (userSessionID != null) {
      this.userSessionID = StringTools.intern(userSessionID);
    } else {
      this.userSessionID = null;
    }
  }

  /**
   * The result may be an earlier, equal instance rather than the one just constructed.
   */
  public static QualifiedAgent create(long agentID, String agentUserName, long orgPositionID, String orgPositionName) {
    QualifiedAgent ret = new QualifiedAgent(agentID, agentUserName, orgPositionID, orgPositionName);
    return ret.intern();
  }

  public static QualifiedAgent create(long agentID, String agentUserName, long orgPositionID, String orgPositionName,
      String userSessionID) {
    QualifiedAgent ret = new QualifiedAgent(agentID, agentUserName, orgPositionID, orgPositionName,
        userSessionID);
    if (userSessionID != null) {
      ret = ret.intern();
    }
    return ret;
  }

  @UseInFilter
  public long getAgentID() {
    return this.agentID;
  }

  @UseInFilter
  public String getAgentUserName() {
    return this.agentUserName;
  }

  @UseInFilter
  public long getOrgPositionID() {
    return this.orgPositionID;
  }

  @UseInFilter
  public String getOrgPositionName() {
    return this.orgPositionName;
  }

  @UseInFilter
  public String getUserSessionID() {
    return this.userSessionID;
  }

  /**
   * Returns an interned instance equal to this object. <br>
   * <br>
   * Implementation note: Instances with session ID != null are not interned.
   * 
   * @return The interned instance equal to this object.
   */
  public QualifiedAgent intern() {
    // Session-bearing instances return themselves; otherwise the cache is first read without
    // locking.
    QualifiedAgent ret = null;
    if (getUserSessionID() != null) {
      ret = this;
    } else {
      Key key = new Key(this);
      Reference<QualifiedAgent> ref = internCache.get(key);
      if (ref != null) {
        ret = ref.get();
      }
      // Either there was no entry or its referent was already collected, so this instance tries to
      // become the canonical one.
      if (ret == null) {
        Reference<QualifiedAgent> newRef = new WeakReference<>(this);
        while (ret == null) {
          // If another thread won the race, its live instance is used; a cleared reference is
          // removed only if it is still that exact entry (remove(key, ref)), and then the loop
          // retries. Example: a cached referent was collected, so get returns null, the stale
          // entry is removed, and the next putIfAbsent stores newRef.
          ref = internCache.putIfAbsent(key, newRef);
          if (ref != null) {
            ret = ref.get();
            if (ret == null) {
              internCache.remove(key, ref);
            }
          } else {
            ret = this;
            // Registers the key as a cleanup task tied to this instance, so the cache entry is
            // dropped when the instance's cleanup runs.
            Cleanup.register(this).addTask(key);
          }
        }
      }
    }
    return ret;
  }

  /**
   * Unlike QualifiedAgent.equals, also compares both names, so agents with the same IDs but
   * different names get separate canonical instances even though they are equal.
   */
  private static final class Key extends CleanupTask.AbstractCleanupTask<RuntimeException> {

    private final long agentId;
    private String agentUserName;
    private final long orgPositionId;
    private String orgPositionName;

    protected Key(QualifiedAgent qa) {
      super("QualifiedAgentSingletonRemoval");
      this.agentId = qa.getAgentID();
      this.agentUserName = qa.getAgentUserName();
      this.orgPositionId = qa.getOrgPositionID();
      this.orgPositionName = qa.getOrgPositionName();
    }

    @Override
    public boolean equals(Object obj) {
      // Exact class match; a Key is only ever compared with another Key in the cache.
      boolean ret = (obj != null) && (getClass().equals(obj.getClass()));
      if (!ret) {
        return ret;
      }
      Key other = (Key) obj;
      ret &= this.agentId == other.agentId;
      ret &= StringTools.equal(this.agentUserName, other.agentUserName);
      ret &= this.orgPositionId == other.orgPositionId;
      ret &= StringTools.equal(this.orgPositionName, other.orgPositionName);
      return ret;
    }

    @Override
    public int hashCode() {
      HashCalc hash = new HashCalc(getClass());
      hash.feed(this.agentId);
      hash.feed(this.agentUserName);
      hash.feed(this.orgPositionId);
      hash.feed(this.orgPositionName);
      return hash.hashCode();
    }

    @Override
    public void cleanup(boolean explicit) throws RuntimeException {
      // Removes whatever value is mapped to this key, which may be a newer reference put by a
      // later intern.
      QualifiedAgent.internCache.remove(this);
    }
  }

  private Object readResolve() {
    // Runs after readObject, so the interned strings are in place before the cache lookup.
    return intern();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    this.agentUserName = StringTools.intern(this.agentUserName);
    this.orgPositionName = StringTools.intern(this.orgPositionName);
    if (this.userSessionID != null) {
      this.userSessionID = StringTools.intern(this.userSessionID);
    } else {
      this.userSessionID = null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean ret = this == obj;
    if (ret) {
      return ret;
    }
    Class<?> myClass = getClass();
    // Unwraps a proxy so that a wrapped QualifiedAgent can compare equal to the plain one; a null
    // unwrap result yields false.
    if (obj instanceof WrappingProxy) {
      obj = ((WrappingProxy) obj).unwrap(myClass);
    }
    ret = (obj != null) && (myClass.equals(obj.getClass()));
    if (!ret) {
      return ret;
    }
    QualifiedAgent other = (QualifiedAgent) obj;
    // Names and session ID are ignored: two instances with IDs 5/7 but different session IDs are
    // equal.
    ret &= this.agentID == other.agentID;
    ret &= this.orgPositionID == other.orgPositionID;
    return ret;
  }

  @Override
  public int hashCode() {
    // Hashes the same two IDs that equals compares, which keeps hashCode consistent with equals.
    HashCalc hash = new HashCalc(getClass());
    hash.feed(this.agentID);
    hash.feed(this.orgPositionID);
    return hash.hashCode();
  }

  @Override
  public String toString() {
    return String.format("Agent[id='%s', userName='%s', orgPositionID='%s', orgPositionName='%s']",
        this.agentID, this.agentUserName, this.orgPositionID, this.orgPositionName);
  }

}
