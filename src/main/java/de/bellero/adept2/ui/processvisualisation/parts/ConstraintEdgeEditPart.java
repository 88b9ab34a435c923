/*
 * Edit part for constraint edges that shows their time lag as text on the connection. It takes the
 * first time lag found for the edge across all RelationType values. From that lag's relation type
 * it derives the reference points on the source and target, start or completion. It writes a label
 * such as "S<lag>E " on the connection. It also installs ConstraintEdgeConnectionRouter on each
 * refresh and serves ConstraintEdgePropertySource as the property source.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.globals.TimeModelConstants.RelationType;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.parts.ConstraintAnchor.ReferencePoint;
import de.bellero.adept2.ui.processvisualisation.propertysources.ConstraintEdgePropertySource;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.ui.views.properties.IPropertySource;

public class ConstraintEdgeEditPart extends EdgeEditPart {
  
  
  /**
   * RelationType values are tried in declaration order and the first non-null time lag wins; the
   * result is null when the edge has none.
   */
  protected Object getConstraint() {
    Object constraint = null;
    for (RelationType r : RelationType.values()) {
      constraint = TimeModelTools.getTimeLag(getCastedModel(), r);
      if (constraint != null) {
        return constraint;
      }
    }
    return constraint;
  }

  protected ConstraintEdge getCastedModel() {
    return (ConstraintEdge) getModel();
  }

  /**
   * Updates the text of the connection from the time lag of the constraint edge.
   */
  public void updateVisuals() {
    // The text is made of a source letter, the lag text, a target letter and a trailing space. For
    // example, an END_START lag becomes "E" + lag + "S ". Without a TimeLag the text is cleared.
    final Object constraint = getConstraint();
    if (constraint instanceof TimeLag) {
      StringBuilder s = new StringBuilder(); 
        switch (getSourceReferencePoint()) {
          case START:
            s.append("S");
            break;
          case COMPLETION:
            s.append("E");
            break;
        }
        s.append(TimeModelTools.toString((TimeLag)constraint));
        switch (getTargetReferencePoint()) {
          case START:
            s.append("S");
            break;
          case COMPLETION:
            s.append("E");
            break;
        }
        s.append(" ");
        connectionFigure.setText(s.toString());
    } else {
      connectionFigure.setText(null);
    }

    // The refresh runs after the text is updated, so the new text is shown together with the
    // refreshed visuals.
    refresh();
  }

  /**
   * Refreshes the visuals and sets the router for constraint edges.
   */
  public void refreshVisuals() {
    super.refreshVisuals();

    // Each refresh installs a new router instance.
    connectionFigure.setConnectionRouter(new ConstraintEdgeConnectionRouter());
    connectionFigure.setVisible(true);
  }

  /**
   * Creates a figure for this edit part.
   * 
   * @return the created figure.
   */
  protected IFigure createFigure() {
    // connectionFigure must be assigned before refreshVisuals runs, because refreshVisuals works
    // on it.
    connectionFigure = new ProcessConnection.ConstraintConnection((ConstraintEdge)getModel());

    // set the initial state of the connection
    refreshVisuals();

    return connectionFigure;
  }

  /**
   * Returns the adapter for the given key.
   * 
   * @param adapter the key of the adapter we're looking for.
   * @return the adapter for the given key.
   */
  public Object getAdapter(Class adapter) {
    if (adapter == IPropertySource.class) {
      // The property source is built once, with the template current at the first call; the model
      // is set again on every call.
      if (propertySource == null) {
        propertySource = new ConstraintEdgePropertySource(getTemplate());
      }
      propertySource.setModel(getCastedModel());
      return propertySource;
    }
    return super.getAdapter(adapter);
  }

  @Override
  public Template getTemplate() {
    return super.getTemplate();
  }

  @Override
  public Instance getInstance() {
    return super.getInstance();
  }


  /**
   * The target side follows the second half of the relation name: START_START and END_START give
   * START, while START_END and END_END give COMPLETION.
   */
  public ReferencePoint getTargetReferencePoint() {
    Object constraint = getConstraint();
    if (constraint instanceof TimeLag) {
      RelationType relationType = ((TimeLag) constraint).getRelationType();
      switch (relationType) {
        case START_START:
        case END_START:
          return ReferencePoint.START;
        case START_END:
        case END_END:
          return ReferencePoint.COMPLETION;
        default:
          return null;
      }
    } else {
      return null;
    }
  }

  /**
   * The source side follows the first half of the relation name: START_START and START_END give
   * START, while END_START and END_END give COMPLETION.
   */
  public ReferencePoint getSourceReferencePoint() {
    Object constraint = getConstraint();
    if (constraint instanceof TimeLag) {
      RelationType relationType = ((TimeLag) constraint).getRelationType();
      switch (relationType) {
        case START_START:
        case START_END:
          return ReferencePoint.START;
        case END_START:
        case END_END:
          return ReferencePoint.COMPLETION;
        default:
          return null;
      }
    } else {
      return null;
    }
  }
}
