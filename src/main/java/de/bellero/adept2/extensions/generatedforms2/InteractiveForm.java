package de.bellero.adept2.extensions.generatedforms2;

/**
 * Interface for interacting with forms.
 */
public interface InteractiveForm {

    /**
     * Send a signal to the form, interpreted as in {@link ExecutableComponent}.
     * 
     * @param signal
     *            the signal to send to this form
     */
    public void userSignal(int signal);

    /**
     * Get an array of {@link UserInteraction} elements describing the current options for the user
     * to interact with the form.
     * 
     * @return an array of {@link UserInteraction} elements; must not be null because nobody would
     *         be able to leave the form, but may be zero-length.
     */
    public UserInteraction[] getUserInteractions();

    /**
     * Immutable description of one action offered to the user. Its signal is what userSignal
     * receives when the user picks it.
     */
    final public static class UserInteraction {

        /**
         * The name of the user interaction. Will be used as caption for a button for instance.
         */
        public final String name;

        /**
         * A description for the user interaction, for instance as tooltip.
         */
        public final String description;

        /**
         * The signal sent to the form upon interaction.
         */
        public final int signal;

        /**
         * Whether this action shall only be possible when all form values are consistent.
         */
        public final boolean consistencyRestricted;

        /**
         * When consistencyRestricted is true, the action is meant to be offered only while all
         * form values are consistent, as for "Confirm".
         */
        public UserInteraction(String name, String description, int signal, boolean consistencyRestricted) {
            this.name = name;
            this.description = description;
            this.signal = signal;
            this.consistencyRestricted = consistencyRestricted;
        }
    }
}
