/*
 * Chooses a label formatter for a model object by its runtime class and has it write texts onto a
 * node figure or connection figure, passing the viewer and locale fixed at construction.
 * Formatters sit in a map keyed by class. Four defaults are registered on construction, and
 * callers may add, replace or remove entries afterwards.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.gef.GraphicalViewer;

/**
 * Provides texts and other information for the different types of graphical objects that can be
 * added to the model.
 */
public class LabelTextProvider {

  protected HashMap<Class<?>, LabelTextFormatter> providerMap = new HashMap<Class<?>, LabelTextFormatter>();

  protected GraphicalViewer viewer;
  
  protected Locale locale;

  public LabelTextProvider(GraphicalViewer viewer, Locale locale) {
    this.viewer = viewer;
    this.locale = locale;
    // The viewer must be assigned before this call, because each registration hands it to the
    // formatter's init.
    installDefaultFormatters();
  }

  private void installDefaultFormatters() {
    addLabelTextFormatter(Node.class, new LabelTextFormatter.DefaultNodeFormatter());
    addLabelTextFormatter(DataElement.class, new LabelTextFormatter.DefaultDataElementFormatter());
    addLabelTextFormatter(Edge.class, new LabelTextFormatter.DefaultEdgeFormatter());
    addLabelTextFormatter(DataEdge.class, new LabelTextFormatter.DataEdgeFormatter());
  }

  public void addLabelTextFormatter(Class<?> source, LabelTextFormatter formatter) {
    // A second formatter for the same class replaces the first one.
    providerMap.put(source, formatter);
    formatter.init(viewer);
  }

  public void removeLabelTextFormatter(Class<?> source) {
    providerMap.remove(source);
  }

  public void formatLabel(NodeFigure figure, Object source, Instance instance) {
    findFormatter(source).format(figure, source, instance, locale);
  }

  protected LabelTextFormatter findFormatter(Object source) {

    // Returns the formatter of the first key the source is an instance of. HashMap iteration order
    // is unspecified, so if several keys match, registration order does not decide which one wins.
    // A null source matches no key.
    for (Iterator iterator = providerMap.keySet().iterator(); iterator.hasNext();) {
      Class<?> c = (Class<?>) iterator.next();

      if (c.isInstance(source)) {
        return providerMap.get(c);
      }
    }

    // With no match, a new plain formatter is built on every call, and init is never called on it.
    return new LabelTextFormatter();
  }

  public void formatLabel(ProcessConnection connectionFigure, Object source, LabelTextFormatter.EdgeData data) {
    findFormatter(source).format(connectionFigure, source, data, locale);
  }

}
