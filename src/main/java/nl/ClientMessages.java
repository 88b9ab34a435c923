/*
 * Has no members, and its private constructor forbids instances, so it only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the client applications (nl/ClientMessages*.properties).
 * {@link ClientMessagesLoader} finds it by name and holds the keys.
 */
public final class ClientMessages {

    private ClientMessages() {
    }
}
