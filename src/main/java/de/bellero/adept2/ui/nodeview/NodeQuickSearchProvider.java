package de.bellero.adept2.ui.nodeview;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.filter.MultipleFilterFilter;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;

import org.eclipse.jface.viewers.ViewerFilter;

/** Provider that creates filters for the quick search of the node list of the NodeView */
class NodeQuickSearchProvider implements FilterProvider {

  private final FilterFactory filterFac;
  private final Attribute     idAttribute;
  private final Attribute     nameAttribute;
  private final Attribute     descriptionNameAttribute;

  /**
   * Create a new instance
   */
  public NodeQuickSearchProvider() {
    // Attributes are resolved once by getter name on Node and reused for every search.
    this.filterFac = Activator.getDefault().getModellingClientService().getFilterFactory();
    AttributeFactory afTempl = filterFac.createAttributeFactory(Node.class);
    this.idAttribute = afTempl.selectAttribute("getID");
    this.nameAttribute = afTempl.selectAttribute("getName");
    this.descriptionNameAttribute = afTempl.selectAttribute("getDescription");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ViewerFilter getFilter(String searchString, String searchKey) {
    // create filter for id, only if the search string is a number
    Filter idFilter = null;
    // A non-numeric search string only skips the id filter; name and description are still
    // searched.
    try {
      Integer id = Integer.valueOf(searchString);
      idFilter = this.filterFac.createComparisonFilter(this.idAttribute, ComparisonOperator.EQUALS, id);
    }
    catch (NumberFormatException e) {
      // ignore
    }

    // create filter for both name and description: search string may be in any of them -> or filter
    StringBuilder filter = new StringBuilder("*");
    // Wildcards on both sides turn LIKE into a substring match, e.g. "abc" becomes "*abc*".
    filter.append(searchString);
    filter.append("*");

    Filter nameFilter = this.filterFac.createComparisonFilter(this.nameAttribute, ComparisonOperator.LIKE,
                                                              filter.toString());
    Filter descriptionFilter = this.filterFac.createComparisonFilter(this.descriptionNameAttribute,
                                                                     ComparisonOperator.LIKE, filter.toString());

    Filter orFilter;
    // The id filter joins the OR only when one was built, so a numeric string matches by id, name
    // or description.
    if (idFilter != null) {
      orFilter = this.filterFac.createOrFilter(new Filter[] {idFilter, nameFilter, descriptionFilter});
    }
    else {
      orFilter = this.filterFac.createOrFilter(new Filter[] {nameFilter, descriptionFilter});
    }

    return new AdeptFilterWrapper(orFilter);
  }

}
