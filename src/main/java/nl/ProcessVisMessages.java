/*
 * Memberless; its private constructor forbids instances, so the class only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the process visualisation (nl/ProcessVisMessages*.properties).
 * {@link ProcessVisMessagesLoader} finds it by name and holds the keys.
 */
public final class ProcessVisMessages {

    private ProcessVisMessages() {
    }
}
