package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * Describes the interface that generated forms must implement,
 * insofar that the form is displayed through SWT and that the
 * user is able to edit the forms created.
 */
public interface GeneratedSWTForm extends GeneratedForm, GraphicalParameterToolkit
{

    // ----------------------------------- INTERFACE METHODS -----------------------------------

    /**
     * Initializes the Generated SWT Form in the component's thread.
     *
     * @param sessionContext The component's session context.
     */
    default void initComponentThread(SessionContext sessionContext) {}

    /**
     * The generated form, when displayed in
     * any kind of SWT-drawn window, needs to be able to
     * close that same window and all objects connected
     * to it.
     */
    void dispose();

}
