package de.bellero.adept2.extensions.webforms.formdesigner;

import de.bellero.adept2.model.processmodel.Activity;

/**
 * A session for the form designer.
 * <p>
 * Each session enables the designer to be used for editing exactly one
 * {@link Activity}.
 */
public interface FormDesignerSession {
    /**
     * Get the ID of the session.
     * @return the id
     */
    public String getSessionId();

    /**
     * Get the URL for the form designer UI.
     * @return the UI URL
     */
    public String getUiUrl();

    /**
     * Load a form XML definition to edit.
     * @param activity the activity to edit the form definition from.
     */
    public void loadForm(Activity activity);

    /**
     * Returns an {@link Activity} object with the newly defined form.
     * @return the <code>Activity</code>
     */
    public Activity saveForm();

    /**
     * Get the currently set callback for the session.
     * @return the set callback, or <code>null</code>
     */
    public FormDesignerSessionCallback getSessionCallback();

    /**
     * Set the callback to use for the session.
     * @param sessionCallback the callback, <code>null</code> may be passed to
     * remove it
     */
    public void setCallback(FormDesignerSessionCallback sessionCallback);

    /**
     * Ends the session.
     */
    public void endSession();
}
