/*
 * Has no members, and its private constructor prevents instances, so the class serves only as its
 * bundle's name.
 */
package nl;

/**
 * Loading class of the message bundle of the instance data view (nl/InstanceDataViewMessages*.properties).
 * {@link InstanceDataViewMessagesLoader} finds it by name and holds the keys.
 */
public final class InstanceDataViewMessages {

    private InstanceDataViewMessages() {
    }
}
