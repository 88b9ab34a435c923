package de.bellero.adept2.app.activityrepositoryeditor.editors.controllers;

import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateWidget;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;

/**
 * Controller for parameter templates.
 */
public interface ParameterTemplateController
{
  /**
   * Retrieves all parameter templates.
   *
   * @param parameterTemplateWidget
   *          The widget the controller belongs to.
   *
   * @return The list of parameter templates.
   */
  InheritedCollection<String, ParameterTemplate> getParameterTemplates(ParameterTemplateWidget parameterTemplateWidget);

  /**
   * Informs the controller that the parameter templates changed.
   *
   * @param parameterTemplates
   *          The new parameter templates.
   */
  void parameterTemplatesChanged(InheritedCollection<String, ParameterTemplate> parameterTemplates);
}
