package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

/**
 * Describes the interface that generated forms must implement,
 * insofar that they allow to add parameters and be displayed
 * afterwards.
 */
public interface GeneratedForm
{

    // ----------------------------------- INTERFACE METHODS -----------------------------------

    /**
     * Adds a parameter with its graphical extension. This must
     * be done before displaying the form.
     *
     * @param parameter The parameter to add to the form, which
     *            must have a proper corresponding graphical
     *            representation.
     * @param editable Whether the initial value of the part of
     *            the form that edits the parameter's value is
     *            initially editable.
     * @param graphicalParameter The graphical parameter associating
     *            a graphical representation with the parameter.
     */
    void addParameter(ProcessModelParameter parameter, boolean editable, GraphicalParameter<?> graphicalParameter);


    /**
     * Displays the form after parameters have been added to it.
     */
    void display();

}
