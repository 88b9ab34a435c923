package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * A class representing the result of a sent e-mail as {@link Serializable}.
 * 
 * @see #successful()
 * @see {@link #asynchronousRetry()}
 */
public class EmailResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Email       mail;
    private final byte[]      rawEmail;

    private final Throwable   throwable;
    private final Boolean     retryPossible;

    // ****************************
    // --- Constructor

    /**
     * Instantiates this EmailResult with the given <code>email</code>.
     * 
     * @param email the e-mail object this EmailResult is the result for
     * 
     * @see #EmailResult(Email, Throwable, Boolean)
     * @see #EmailResult(Email, byte[], Throwable, Boolean)
     */
    public EmailResult(Email email) {
        this(email, null, null, null);
    }

    /**
     * Instantiates this EmailResult with the given <code>throwable</code>.
     * 
     * @param throwable      the throwable this EmailResult is the result for
     * @param retryPossible  a Boolean indicating whether retrying the e-mail is possible
     * 
     * @throws IllegalArgumentException if the given <code>throwable</code> is null
     * 
     * @see #EmailResult(Email, Throwable, Boolean)
     * @see #EmailResult(Email, byte[], Throwable, Boolean)
     */
    public EmailResult(Throwable throwable, Boolean retryPossible) {
        // A result built from a throwable has no email, so it is never successful.
        this(null, null, ArgChecks.notNull(throwable, "throwable"), retryPossible);
    }

    /**
     * Instantiates this EmailResult with the given arguments.
     * 
     * @param email          the e-mail object this EmailResult is the result for or null if not applicable
     * @param throwable      a throwable in case of an issue or null if not applicable
     * @param retryPossible  a Boolean indicating whether retrying the e-mail is possible or null if not applicable.
     * 
     * @see #EmailResult(Email, byte[], Throwable, Boolean)
     */
    public EmailResult(Email email, Throwable throwable, Boolean retryPossible) {
        this(email, null, throwable, retryPossible);
    }

    /**
     * Instantiates this EmailResult with the given arguments.
     * 
     * @param email          the e-mail object this EmailResult is the result for or null if not applicable
     * @param rawEmail       the optional raw e-mail as byte[] that has been sent or null if not applicable
     * @param throwable      a throwable in case of an issue or null if not applicable
     * @param retryPossible  a Boolean indicating whether retrying the e-mail is possible or null if not applicable.
     */
    public EmailResult(Email email, byte[] rawEmail, Throwable throwable, Boolean retryPossible) {
        this.mail = email;
        // The array is stored and returned as given, without copying.
        this.rawEmail = rawEmail;

        this.throwable = throwable;
        this.retryPossible = retryPossible;
    }

    // ****************************
    // --- Methods

    /**
     * Indicates whether this result was successful.
     * 
     * @return true if the e-mail object for this result was not null, false otherwise
     */
    public boolean successful() {
        // This depends only on the email. A result carrying both an email and a throwable still
        // counts as successful.
        if (this.getMail() != null) {
            return true;
        }

        return false;
    }
    
    /**
     * Indicates whether an asynchronous retry strategy should be used. This is true if no e-mail object AND
     * no throwable are set for this result.
     * 
     * @return true if an asynchronous retry strategy should be used, false otherwise
     */
    public boolean asynchronousRetry() {
        // True only when both are null; for example, new EmailResult(null, null, null) asks for an
        // asynchronous retry.
        if (this.getMail() == null && this.getThrowable() == null) {
            return true;
        }

        return false;
    }

    public Email getMail() {
        return mail;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isRetryPossible() {
        // An unset (null) retry flag reads as false.
        if (this.retryPossible != null && this.retryPossible) {
            return true;
        }

        return false;
    }

    public byte[] getRawEmail() {
        return rawEmail;
    }
}
