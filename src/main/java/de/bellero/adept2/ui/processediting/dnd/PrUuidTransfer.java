package de.bellero.adept2.ui.processediting.dnd;

/**
 * Transfer of UUID data
 *
 */
public class PrUuidTransfer extends UUIDTransfer {
    /**
     * Eager singleton, so this type name is registered only once.
     */
    private static PrUuidTransfer _instance = new PrUuidTransfer();

    private PrUuidTransfer() {
        super("ProcessRepositoryTemplateUUID");
    }

    /**
     * Returns the singleton UUID transferer.
     *
     * @return the singleton UUID transferer
     */
    public static PrUuidTransfer getInstance() {
        return _instance;
    }

}
