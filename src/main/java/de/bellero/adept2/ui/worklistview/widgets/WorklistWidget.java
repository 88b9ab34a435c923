/*
 * Builds the worklist view body: a one-column grid with a quick-search filter bar on top and,
 * below it, a sash split between the item table and a property panel for the selected item. The
 * filter bar is linked to the table and to a provider that turns typed text into an OR of LIKE
 * comparisons over four item attributes. A checked context-menu entry on the table shows or hides
 * the filter bar. Hiding the bar also clears its filters and drops it from the layout.
 */
package de.bellero.adept2.ui.worklistview.widgets;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.newActions.AbstractWorklistTableItemAction;
import de.bellero.adept2.ui.worklistview.newActions.EnquiryReplyAction;
import de.bellero.adept2.ui.worklistview.provider.actionProvider.WorklistItemActionProvider;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.AbstractTableItemAction;
import de.bellero.adept2.ui.worklistview.table.TableWidgetFilter;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class WorklistWidget extends Composite {

	protected WorklistTableWidget tableWidget;
	protected WorklistItemPropertyWidget widget;
	TableWidgetFilter filterWidget;
	private Composite client;
	private ShowFilterAction showFilterAction;
	private WorklistItemQuickSearchProvider quickSearchProvider;
	/**
	 * Looked up once from the active agent's locale. It must be set before ShowFilterAction is
	 * built, because that constructor reads it for its label.
	 */
	private final Messages messages;


	public WorklistWidget(final Composite parent, final int style, final String actionSet, 
			final WorklistItemActionProvider actionProvider, final IWorkbenchPartSite site, final IViewPart worklistView, 
			final WorklistTableWidgetProvider worklistProvider) {
		super(parent, SWT.NONE);
		this.setLayout(new FillLayout());
		Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
		this.messages = WorklistViewMessagesLoader.forLocale(locale);
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// Every child below is parented to this toolkit composite rather than to the widget
		// itself. The FillLayout set above makes the composite fill the widget.
		this.client = toolkit.createComposite(this, SWT.SINGLE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.client.setLayout(gridLayout);
		this.filterWidget = new TableWidgetFilter(this.client, SWT.NONE, this.messages);
		// The filter bar fills horizontally but does not grab vertical space, so the sash takes
		// the remaining height. ShowFilterAction.run later casts this same GridData and flips its
		// exclude flag.
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		gridData.exclude = false;
		this.filterWidget.setVisible(true);
		this.filterWidget.setLayoutData(gridData);
		// The sash gets the caller's style bits, while the outer composite always uses SWT.NONE.
		// Its children are created in order, table first and property panel second, which is the
		// order the weights below refer to.
		SashForm form = new SashForm(client, style);
		form.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		this.tableWidget = new WorklistTableWidget(form, SWT.NONE, actionSet, site, actionProvider,
				worklistProvider, worklistView);
		// Can only run after the table exists, since the filter bar needs the inner table to apply
		// filters to.
		this.filterWidget.setTableWidget(this.tableWidget.getTableWidget());
		this.quickSearchProvider = new WorklistItemQuickSearchProvider();
		this.filterWidget.setFilterProvider(this.quickSearchProvider);
		this.showFilterAction = new ShowFilterAction();
		this.tableWidget.getTableWidget().addAdditionalContextMenuEntry(showFilterAction);
		// Every action is scanned, so if several are EnquiryReplyAction the last one wins. If
		// there are none, null is passed on to the property panel.
		AbstractWorklistTableItemAction rplyAction = null;
		for(AbstractTableItemAction action : actionProvider.getActions()){
			if(action instanceof EnquiryReplyAction){
				rplyAction = (EnquiryReplyAction) action;
			}
		}
		this.widget = new WorklistItemPropertyWidget(form, SWT.NONE, site, rplyAction, worklistProvider);
		// The array needs one entry per sash child (table, then property panel), giving a 65/35
		// split.
		form.setWeights(new int[]{65,35});
	}

	public WorklistTableWidget getWorklistTableWidet() {
		return tableWidget;
	}

	@Override
	public void dispose() {
		// Both child widgets are disposed explicitly before the composite's own disposal runs.
		this.tableWidget.dispose();
		this.widget.dispose();
		super.dispose();
	}
	
	/**
	 * Action that shows or hides the filters.
	 * 
	 */
	private class ShowFilterAction extends Action {
		public ShowFilterAction() {
			super();
			// Starts checked because the filter bar starts visible. The checked state is treated
			// as "show".
			this.setChecked(true);
			this.setText(WorklistWidget.this.messages.getString("WWSFAFilter", new Object[0]));
		}

		@Override
		public void run() {
			// Relies on the constructor having set a GridData as the filter bar's layout data.
			GridData gridData = (GridData) WorklistWidget.this.filterWidget.getLayoutData();
			if (this.isChecked()) {
				gridData.exclude = false;
				WorklistWidget.this.filterWidget.setVisible(true);
				// grab the focus for the edit combo
				WorklistWidget.this.filterWidget.takeFocus();
			}
			else {
				// Filters are removed before hiding, so the table is not left filtered by input
				// the user can no longer see.
				WorklistWidget.this.filterWidget.removeAllFilters();
				gridData.exclude = true;
				WorklistWidget.this.filterWidget.setVisible(false);
			}
			// Re-lays out all descendants of the shell without flushing cached sizes, so the
			// changed exclude flag takes effect.
			WorklistWidget.this.getShell().layout(false, true);
		}
	}
	
	/** 
	 *
	 *Provide filter for the worklist item table. The filter will filter for 
	 *the given string in the title, the description, the process instance name
	 *or in the individual title.
	 */
	protected static class WorklistItemQuickSearchProvider implements FilterProvider {

		/**
		 * Used both to build the four attributes in the constructor and to build a new filter on
		 * every search.
		 */
		private final FilterFactory filterFac;
		
		/**
		 * Filled once in the constructor. Every search compares against all four attributes.
		 */
		private List<Attribute> attributes = new ArrayList<>();

		public WorklistItemQuickSearchProvider() {
			this.filterFac = Activator.getDefault().getFullService().getFilterFactory();
			AttributeFactory attributeFactory = this.filterFac.createAttributeFactory(ClientWorklistItem.class);
			// Attributes are selected by the getter names of ClientWorklistItem.
			this.attributes.add(attributeFactory.selectAttribute("getTitle"));
			this.attributes.add(attributeFactory.selectAttribute("getDescription"));
			this.attributes.add(attributeFactory.selectAttribute("getProcessInstanceName"));
			this.attributes.add(attributeFactory.selectAttribute("getIndividualTitle"));
		}

		/* (non-Javadoc)
		 * @see de.bellero.adept2.ui.util.list.FilterProvider#getFilter(java.lang.String, java.lang.String)
		 */
		@Override
		public ViewerFilter getFilter(String searchString, String searchKey) {
			// Wrapping the input in asterisks gives a substring match; for example, "inv" becomes
			// the pattern "*inv*". The searchKey argument is not used.
			StringBuilder filter = new StringBuilder("*");
			filter.append(searchString);
			filter.append("*");
			List<Filter> filters = new ArrayList<>();
			
			for (Attribute attribute : this.attributes) {
				filters.add(this.filterFac.createComparisonFilter(attribute, ComparisonOperator.LIKE, filter.toString()));
			}
			
			// An item passes if any single attribute matches the pattern.
			Filter searchFilter = this.filterFac.createOrFilter(filters.toArray(new Filter[filters.size()]));
			
			return new AdeptFilterWrapper(searchFilter);
		}

	}
}
