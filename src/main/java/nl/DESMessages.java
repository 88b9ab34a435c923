/*
 * Memberless, and its private constructor forbids instances; it exists only to name its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the data element selection (nl/DESMessages*.properties).
 * {@link DESMessagesLoader} finds it by name and holds the keys.
 */
public final class DESMessages {

    private DESMessages() {
    }
}
