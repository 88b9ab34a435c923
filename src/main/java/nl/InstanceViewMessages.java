/*
 * Memberless; the private constructor prevents instances, so the class only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the instance view (nl/InstanceViewMessages*.properties).
 * {@link InstanceViewMessagesLoader} finds it by name and holds the keys.
 */
public final class InstanceViewMessages {

    private InstanceViewMessages() {
    }
}
