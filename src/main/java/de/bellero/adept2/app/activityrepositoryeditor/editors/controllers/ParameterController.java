package de.bellero.adept2.app.activityrepositoryeditor.editors.controllers;

import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterWidget;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.globals.ActivityConstants;

/**
 * Controller for parameters.
 */
public interface ParameterController
{
  /**
   * Retrieves all parameters.
   *
   * @param parameterWidget
   *          The widget the controller belongs to.
   * @param accessType
   *          The access type.
   *
   * @return The list of parameters.
   */
  InheritedCollection<String, ActivityModelParameter> getParameters(ParameterWidget parameterWidget, ActivityConstants.AccessType accessType);

  /**
   * Informs the controller that the parameters changed.
   *
   * @param parameters
   *          The new parameters.
   * @param accessType
   *          The access type.
   */
  void parametersChanged(InheritedCollection<String, ActivityModelParameter> parameters, ActivityConstants.AccessType accessType);
}
