/*
 * Memberless; the private constructor forbids instances, so the class only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the worklist view (nl/WorklistViewMessages*.properties).
 * {@link WorklistViewMessagesLoader} finds it by name and holds the keys.
 */
public final class WorklistViewMessages {

    private WorklistViewMessages() {
    }
}
