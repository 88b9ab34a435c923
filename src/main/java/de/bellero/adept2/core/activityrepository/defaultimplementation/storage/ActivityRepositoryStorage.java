/*
 * Abstract base for the activity repository's storage layer, attached as a sub-service to a
 * DefaultActivityRepository. It obtains the activity model factory from the registry once at
 * construction. Subclasses supply the per-kind storages and the per-session connection and
 * iterator-transaction handling.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.storage;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.DefaultActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;

import java.util.logging.Logger;

public abstract class ActivityRepositoryStorage extends AbstractSubService<DefaultActivityRepository> {

  private ActivityModelFactory modelFactory;

  public ActivityRepositoryStorage( Registry dependencyRegistry, SessionToken initSession,
      DefaultActivityRepository service ) throws ServiceNotKnownException {
    super(service);
    // The factory is looked up under the fixed name "ActivityModelFactory", so construction
    // depends on that registry entry.
    this.modelFactory =
      dependencyRegistry.getModelFactory("ActivityModelFactory", ActivityModelFactory.class);
  }

  /**
   * Exposes the logger inherited from the sub-service base.
   */
  public Logger getLogger() {
    return this.logger;
  }

  public ActivityModelFactory getModelFactory() {
    return this.modelFactory;
  }

  /**
   * Each accessor hands out one kind of storage from the concrete subclass.
   */
  public abstract RevisionStorage getRevisionStorage();

  public abstract IdentifierStorage getIdentifierStorage();

  public abstract ECDStorage getECDStorage();

  public abstract OpStorage getOpStorage();

  public abstract CSStorage getCSStorage();

  public abstract ATDStorage getATDStorage();

  public abstract ResourceStorage getResourceStorage();

  public abstract IconStorage getIconStorage();

  /**
   * Reservation and the iterator transactions below are keyed by the caller's session token.
   */
  public abstract void reserveConnection( SessionToken token, boolean reserve );

  public abstract void unreserveConnection( SessionToken token );

  public abstract void startIteratorTransaction( SessionToken token );

  public abstract void closeIteratorTransaction( SessionToken token );

}
