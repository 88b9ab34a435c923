/*
 * Has no members, and its private constructor forbids instances; the class only names its bundle.
 */
package nl;

/**
 * Loading class of the message bundle of the login dialogue (nl/LoginDialogueMessages*.properties).
 * {@link LoginDialogueMessagesLoader} finds it by name and holds the keys.
 */
public final class LoginDialogueMessages {

    private LoginDialogueMessages() {
    }
}
