package de.bellero.adept2.model.timemodel;

/**
 * Abstract super class of the exceptions that are thrown when a time model is detected to be
 * inconsistent.
 */
public abstract class InconsistencyException extends Exception {

	/**
	 * Fixed so that exceptions serialized with this value can still be read; changing it breaks
	 * deserialization of those.
	 */
	private static final long serialVersionUID = -8068346333726080987L;
	/**
	 * Typed as Object because it may be a subprocess template, a template or an instance, so
	 * callers of getModel() must cast.
	 */
	private final Object model;

	/**
	 * Constructor
	 * 
	 * @param model
	 *            subprocess template/template/instance containing the inconsistency
	 */
	public InconsistencyException(Object model) {
		// No message is set in this form, so getMessage() returns null.
		this.model = model;
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            text message containing details about the problem
	 * @param model
	 *            subprocess template/template/instance containing the inconsistency
	 */
	public InconsistencyException(String message, Object model) {
		super(message);
		this.model = model;
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            text message containing details about the problem
	 * @param cause
	 *            the original exception (if available)
	 * @param model
	 *            subprocess template/template/instance containing the inconsistency
	 */
	public InconsistencyException(String message, Throwable cause, Object model) {
		super(message, cause);
		this.model = model;
	}

	/**
	 * @return subprocess template/template/instance containing the inconsistency, DON'T FORGET TO
	 *         CAST!
	 */
	public Object getModel() {
		return model;
	}

}
