/*
 * Has no members, and its private constructor forbids instances, so the class serves only to name
 * its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the worklist redistribution (nl/WorklistViewRedistMessages*.properties).
 * {@link WorklistViewRedistMessagesLoader} finds it by name and holds the keys.
 */
public final class WorklistViewRedistMessages {

    private WorklistViewRedistMessages() {
    }
}
