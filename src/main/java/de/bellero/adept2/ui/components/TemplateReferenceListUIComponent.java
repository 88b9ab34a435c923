/*
 * Shows TemplateReference objects in a filtered, sortable table with one column per attribute, and
 * adds a quick search that matches typed text against several attributes at once. The constructor
 * hands a TemplateQuickSearchProvider to the base class. registerColumns loads the active agent's
 * localized messages into the messages field, and the column headers and yesNo then read that
 * field, so yesNo depends on registerColumns having run first. Each column's label provider casts
 * the row element to TemplateReference. The search builds one LIKE comparison per selected
 * attribute and ORs them into a single viewer filter.
 */
package de.bellero.adept2.ui.components;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TemplateReferenceListUIComponent extends FilteredListUIComponent {

	/**
	 * Keys under which each column is registered with the base class.
	 */
	public final static String COL_ID = "id";
	public final static String COL_NAME = "name";
	public final static String COL_DESCRIPTION = "description";
	public final static String COL_PROCESS_TYPE = "processType";
	public final static String COL_VERSION = "version";
	public final static String COL_OUTDATED = "outdated";
	public final static String COL_INSTANTIABLE = "instantiable";
	public final static String COL_SUPERVISOR = "supervisor";
	/**
	 * Set in registerColumns from the active agent's locale; null until then.
	 */
	private Messages messages;

	public TemplateReferenceListUIComponent(Composite parent, int style) {
		// FULL_SELECTION is always added to the caller's style, so a selection highlights the
		// whole row.
		super(parent, style | SWT.FULL_SELECTION, new TemplateQuickSearchProvider());
		setDefaultColumnComparator(new LabelColumnComparator());
		initDefaultToolTipSupport();
	}

	@Override
	protected void registerColumns() {

		// The locale is read once, when the columns are registered, so header texts and yes/no
		// words follow the agent that is active at that moment.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		messages = GlobalMessagesLoader.forLocale(locale);

		String columnKey = COL_ID;
		registerColumn(columnKey, messages.getString("TemplRefList.Id"), SWT.LEFT,
				new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						return template.getID().toString();
					}
				}, null);

		columnKey = COL_NAME;
		registerColumn(columnKey, messages.getString("TemplRefList.Name"), SWT.LEFT, true, true, new ColumnData(),
				new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						return template.getName();
					}
				}, null, null);

		columnKey = COL_DESCRIPTION;
		registerColumn(columnKey, messages.getString("TemplRefList.Desc"), SWT.LEFT, new ColumnData(100, 4.0F), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						// Optional.ofNullable covers both a null element and a null description,
						// giving an empty cell instead of an exception.
						return Optional.ofNullable((TemplateReference) element).map(t -> t.getDescription()).orElse("");
					}
				}, null);

		columnKey = COL_PROCESS_TYPE;
		registerColumn(columnKey, messages.getString("TemplRefList.ProcessType"), SWT.LEFT,
				new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						// Only a null process type is mapped to an empty string here; the element
						// itself is cast and used directly.
						return Optional.ofNullable(template.getProcessType()).orElse("");
					}
				}, null);

		columnKey = COL_VERSION;
		registerColumn(columnKey, messages.getString("TemplRefList.Version"), SWT.LEFT,
				new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						return Optional.ofNullable((TemplateReference) element).map(t -> t.getVersion()).orElse("");
					}
				}, null);
		
		columnKey = COL_OUTDATED;
		registerColumn(columnKey, messages.getString("TemplRefList.Outdated"),  SWT.CENTER,
				new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						// Shows the results of isOutdated(false) and isOutdated(true) side by
						// side. For example, true and false give "<Yes text> / <No text>" in the
						// agent's language.
						return yesNo(template.isOutdated(false)) + " / " + yesNo(template.isOutdated(true));
					}
				}, null);
		
		columnKey = COL_INSTANTIABLE;
		registerColumn(columnKey, messages.getString("TemplRefList.Instantiable"),  SWT.CENTER,
				new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						return yesNo(template.isInstantiable(false)) + " / " + yesNo(template.isInstantiable(true));
					}
				}, null);

		columnKey = COL_SUPERVISOR;
		// Unlike the other columns, this one passes SWT.NONE as its alignment and null instead of
		// a ColumnData.
		registerColumn(columnKey, messages.getString("TemplRefList.Supervisor"), SWT.NONE, null, new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						TemplateReference template = (TemplateReference) element;
						QualifiedAgent agent = template.getSupervisorAgent();
						// The cell shows only the user name and org position joined by " @ ". The
						// tooltip below shows the agent's full toString.
						return agent.getAgentUserName() + " @ " + agent.getOrgPositionName();
					}
					@Override
					public boolean useNativeToolTip(Object object) {
						// Native tooltips are turned on so that getToolTipText is shown for this
						// column.
						return true;
					};
					
					@Override
					public String getToolTipText(Object element) {
						TemplateReference template = (TemplateReference) element;
						return template.getSupervisorAgent().toString();
					}
				}, null);
	}

	/**
	 * Maps a flag to the localized yes or no word, using the messages loaded in registerColumns.
	 */
	String yesNo(boolean yesNo) {
		return yesNo ? messages.getString("TemplRefList.Yes") : messages.getString("TemplRefList.No");
	}

	/**
	 * Built once in the constructor, so the list of searchable attributes stays fixed for the
	 * component's lifetime.
	 */
	protected static class TemplateQuickSearchProvider implements FilterProvider {

		private final FilterFactory filterFac;
		private List<Attribute> attributes = new ArrayList<Attribute>();

		public TemplateQuickSearchProvider() {

			filterFac = Activator.getDefault().getAdministrationService().getFilterFactory();

			AttributeFactory af = filterFac.createAttributeFactory(TemplateReference.class);
			attributes.add(af.selectAttribute("getID"));
			attributes.add(af.selectAttribute("getName"));
			attributes.add(af.selectAttribute("getDescription"));
			attributes.add(af.selectAttribute("getProcessType"));
			// Moves the factory's path into the supervisor agent, cast to QualifiedAgent, so the
			// next two attributes are resolved on that agent. goUp then returns the path to
			// TemplateReference.
			af.goDownAndCast("getSupervisorAgent", QualifiedAgent.class);
			attributes.add(af.selectAttribute("getAgentUserName"));
			attributes.add(af.selectAttribute("getOrgPositionName"));
			af.goUp();

		}
		
		/**
		 * The searchKey argument is ignored, so every search covers all attributes in the list.
		 */
		public ViewerFilter getFilter(String searchString, String searchKey) {
			// Wrap the search string in '*' wildcards and match it against any attribute.
			StringBuilder filter = new StringBuilder("*");
			filter.append(searchString);
			filter.append("*");
			List<Filter> filters = new ArrayList<Filter>();
			// For example, "abc" becomes "*abc*". With the six attributes collected above, this
			// gives six LIKE filters, and a row matches if any one of them matches.
			for (Attribute attribute : attributes) {
				filters.add(filterFac.createComparisonFilter(attribute, ComparisonOperator.LIKE, filter.toString()));
			}

			Filter searchFilter = filterFac.createOrFilter(filters.toArray(new Filter[filters.size()]));
			// Wraps the model-level filter so the JFace viewer can apply it.
			return new AdeptFilterWrapper(searchFilter);
		}

	}
}
