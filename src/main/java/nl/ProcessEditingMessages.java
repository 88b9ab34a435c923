/*
 * Memberless, with a private constructor that forbids instances; the class only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the process editing (nl/ProcessEditingMessages*.properties).
 * {@link ProcessEditingMessagesLoader} finds it by name and holds the keys.
 */
public final class ProcessEditingMessages {

    private ProcessEditingMessages() {
    }
}
