/*
 * Has no members, and its private constructor forbids instances; it only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the test client (nl/TestClientMessages*.properties).
 * {@link TestClientMessagesLoader} finds it by name and holds the keys.
 */
public final class TestClientMessages {

    private TestClientMessages() {
    }
}
