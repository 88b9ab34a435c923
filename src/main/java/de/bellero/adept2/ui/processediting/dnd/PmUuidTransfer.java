package de.bellero.adept2.ui.processediting.dnd;

/**
 * Transfer of UUID data
 *
 */
public class PmUuidTransfer extends UUIDTransfer {
    /**
     * Eager singleton, so this type name is registered only once.
     */
    private static PmUuidTransfer _instance = new PmUuidTransfer();

    private PmUuidTransfer() {
        super("ProcessManagerTemplateUUID");
    }

    /**
     * Returns the singleton UUID transferer.
     *
     * @return the singleton UUID transferer
     */
    public static PmUuidTransfer getInstance() {
        return _instance;
    }
}
