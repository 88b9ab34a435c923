package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractSyncService;

/**
 * Synchroniser that synchronises entities from a FILERO source with the organisational
 * model.
 * 
 * @see SynchroniseFileroData
 * 
 */
public class FileroSyncService extends AbstractSyncService<DefaultOrgModelManager> {

   /** The name of the attribute holding the update ID in an entity. */
   public static final String ATTR_SYNC_UPDATE_ID = "FILERO_SyncUpdateID";

   /** Name of the sequence with the sync ID. */
   protected static final String SEQID_SYNC_UPDATE_ID = "currentFileroSyncUpdateID";

   protected final FileroExtension fileroExt;
   protected final boolean disableDeleted;

   /**
    * Constructor.
    * 
    * @param omm
    *           The org model manager.
    * @param fileroExt The {@link de.bellero.adept2.core.orgmodelmanager.extension org model extension} for FILERO.
    * @param syncPeriod
    *           The sync period in milliseconds.
    * @param disableDeleted Whether entities to delete should be disabled instead.
    */
   public FileroSyncService(DefaultOrgModelManager omm, FileroExtension fileroExt, long syncPeriod, boolean disableDeleted) {
      // The name of the sync service includes the data source URI, for example "FILERO <uri>". The
      // sequence keeps the update IDs consistent across runs. syncPeriod is already in
      // milliseconds here, and a value of 0 or below disables the periodic runs.
      super(omm, omm.getTxManager(), String.format("FILERO %s", fileroExt.getDataSourceUri()), syncPeriod,
            SEQID_SYNC_UPDATE_ID);
      this.fileroExt = fileroExt;
      this.disableDeleted = disableDeleted;
   }

   @Override
   protected Runnable createSyncRunnable() {
      // Each call creates a new runnable. disableDeleted decides whether entities missing in
      // FILERO are disabled rather than deleted.
      return new SynchroniseFileroData(disableDeleted, fileroExt, this, service);
   }
}
