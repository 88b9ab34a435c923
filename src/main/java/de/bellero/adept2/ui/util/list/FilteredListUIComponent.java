package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.ui.images.Filter;
import de.bellero.adept2.ui.util.components.SearchEvent;
import de.bellero.adept2.ui.util.components.SearchListener;
import de.bellero.adept2.ui.util.components.SearchUIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An extension to {@link ListUIComponent} which provides the possibility to use
 * filters for custom results. Filters can either be toggled in the list's
 * context menu ({@link #registerFilter(String, String, ViewerFilter)},
 * {@link #activateFilter(String)} and {@link #deactivateAllFilters()}) or can
 * be set by accessing the list's viewer with {@link #getColumnViewer()} and
 * adding / removing / replacing {@link ViewerFilter}s.
 * 
 * It also provides a quick search text component above the list. In order to
 * enable it, a {@link FilterProvider} has to be provided in the constructor.
 * This filter provider is then used to provide a {@link ViewerFilter} for the
 * query in the search field.
 */
public class FilteredListUIComponent
        extends ListUIComponent
{
    /**
     * The delay after which the quick search is triggered, in ms.
     */
    public static final int DEFAULT_SEARCH_DELAY = 1000;

    /** the registered filters */
    protected Map<String, FilterDef> filterDefs = new LinkedHashMap<String, FilterDef>();
    /** the active filters */
    protected Map<String, ViewerFilter> activeFilters = new HashMap<String, ViewerFilter>();

    /**
     * The quick search filter. This is the first filter which is evaluated for
     * each element. Only if it succeeds, the actual {@link #viewerFilter}
     * decides whether a list element should be shown or not.
     */
    protected ViewerFilter quickSearchFilter;

    /**
     * The actual viewer filter through which all list elements are filtered.
     * Filters out elements that do not match a previously defined quick search
     * filter ( {@link #quickSearchFilter}), or if a filter is active that is
     * unmatched by the shown element. Filters are defined by the client of this
     * class by means of {@link #registerFilter(String, String, ViewerFilter)}
     * and activated via their ID through {@link #activateFilter(String)}.
     */
    protected final ViewerFilter viewerFilter = new ViewerFilter()
    {

        // The quick search is checked first and short-circuits; only elements passing it reach the
        // active filters. With no active filter, everything that passed is shown.
        @Override
        public boolean select(Viewer viewer, Object parentElement,
                Object element)
        {
            if (quickSearchFilter != null)
            {
                if (!quickSearchFilter.select(viewer, parentElement, element))
                {
                    return false;
                }
            }

            if (activeFilters.isEmpty())
            {
                return true;
            }

            // OR over the active filters when matchAnyFilter, else AND. With at most one active
            // filter, as in single mode, both give the same result.
            if (matchAnyFilter)
            {
                for (ViewerFilter f : activeFilters.values())
                {
                    if (f.select(viewer, parentElement, element))
                        return true;
                }
                return false;
            }
            else
            {
                for (ViewerFilter f : activeFilters.values())
                {
                    if (!f.select(viewer, parentElement, element))
                        return false;
                }
                return true;
            }
        }
    };

    /**
     * Whether the selection of multiple filters at the same time is supported
     * or not.
     */
    protected boolean allowMultipleFilters = false;

    /**
     * Whether the multiple selection of filters should use "OR" as combination
     * mode for all active filters. If <code>false</code>, "AND" is used.
     */
    protected boolean matchAnyFilter = true;

    /**
     * The filter provider that provided the initial quick search filter.
     */
    protected FilterProvider quickSearchFilterProvider;

    /**
     * The lazily created context menu for the filters.
     */
    protected MenuManager filterContextMenu;

    /**
     * Creates a {@link FilteredListUIComponent} within the <i>parent</i>.
     * 
     * @param parent
     *            the parent Composite
     * @param style
     *            the style with which to create the list. Calls
     *            {@link #ListUIComponent(Composite, int)}.
     */
    public FilteredListUIComponent(Composite parent, int style)
    {
        this(parent, style, null);
    }

    /**
     * Creates a {@link FilteredListUIComponent} within the <i>parent</i>, using
     * the <code>columnContainerClass</code> class to instantiate the
     * underlying column container.
     * 
     * @param columnContainerClass
     *            The class used to instantiate the underlying column container.
     *            Must provide a constructor that takes two arguments of types
     *            {@link Composite} and {@link int} and thus can be
     *            <code>Table.class</code> or <code>Tree.class</code>.
     * @param parent
     *            the parent Composite
     * @param style
     *            the style with which to create the list. Calls
     *            {@link #ListUIComponent(Class, Composite, int)}.
     */
    public FilteredListUIComponent(
            Class<? extends Control> columnContainerClass, Composite parent,
            int style)
    {
        this(columnContainerClass, parent, style, null);
    }

    /**
     * Creates a {@link FilteredListUIComponent} within the <i>parent</i>.
     * 
     * @param parent
     *            the parent Composite
     * @param style
     *            the style with which to create the list. Calls
     *            {@link #ListUIComponent(Composite, int)}.
     * @param filterProvider
     *            the filter provider that creates a filter for the quick search
     */
    public FilteredListUIComponent(Composite parent, int style,
            FilterProvider filterProvider)
    {
        // Here SWT.BORDER is added only when there is a quick search provider.
        super(parent, filterProvider == null ? style : (style | SWT.BORDER));

        // quickSearchContainer was built excluded and hidden in getParentReplacement while super
        // ran; showing it needs exclude cleared and visible set, then a parent layout to give it
        // space. quickSearchFilterProvider is set only on this path.
        if (filterProvider != null)
        {
            this.quickSearchFilterProvider = filterProvider;
            ((GridData) quickSearchContainer.getLayoutData()).exclude = false;

            quickSearchContainer.setVisible(true);

            parent.layout();
        }

        getColumnControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        // Added once; later filter changes only swap quickSearchFilter or activeFilters and
        // refresh, never touching the viewer's filter list.
        getColumnViewer().addFilter(viewerFilter);
    }

    /**
     * Creates a {@link FilteredListUIComponent} within the <i>parent</i>, using
     * the <code>columnContainerClass</code> class to instantiate the
     * underlying column container.
     * 
     * @param columnContainerClass
     *            The class used to instantiate the underlying column container.
     *            Must provide a constructor that takes two arguments of types
     *            {@link Composite} and {@link int} and thus can be
     *            <code>Table.class</code> or <code>Tree.class</code>.
     * @param parent
     *            the parent Composite
     * @param style
     *            the style with which to create the list. Calls
     *            {@link #ListUIComponent(Class, Composite, int)}.
     * @param filterProvider
     *            the filter provider that creates a filter for the quick search
     */
    public FilteredListUIComponent(
            Class<? extends Control> columnContainerClass, Composite parent,
            int style, FilterProvider filterProvider)
    {
        // This variant always adds SWT.BORDER, with or without a provider.
        super(columnContainerClass, parent, (style | SWT.BORDER));

        if (filterProvider != null)
        {
            this.quickSearchFilterProvider = filterProvider;
            ((GridData) quickSearchContainer.getLayoutData()).exclude = false;

            quickSearchContainer.setVisible(true);

            parent.layout();
        }

        getColumnControl().setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true));

        getColumnViewer().addFilter(viewerFilter);
    }

    private MenuManager createFilterMenu()
    {
        MenuManager filterMenu = new MenuManager(
                messages.getString("FilteredListUIComponent.Filters"), //$NON-NLS-1$
                Filter.getDescriptor("/images/filter/filters.png"), //$NON-NLS-1$
                "configFilters"); //$NON-NLS-1$

        // The menu is emptied and refilled on every show, so the check and radio states, read in
        // the action constructors, match the current filters.
        filterMenu.setRemoveAllWhenShown(true);
        filterMenu.addMenuListener(new IMenuListener()
        {
            @Override
            public void menuAboutToShow(IMenuManager manager)
            {
                manager.add(new ClearAllFiltersAction());
                manager.add(new Separator());
                if (filterDefs.size() > 0)
                {
                    // filterDefs is a LinkedHashMap, so entries appear in registration order.
                    for (String filterKey : filterDefs.keySet())
                    {
                        String filterTitle = filterDefs.get(filterKey).title;
                        manager.add(new ToggleFilterAction(filterKey,
                                filterTitle));
                    }
                }
                else
                {
                    // Disabled placeholder shown when no filter is registered.
                    manager.add(new Action(
                            messages.getString(
                                    "FilteredListUIComponent.NoFilters"), //$NON-NLS-1$
                            IAction.AS_CHECK_BOX)
                    {
                        {
                            setEnabled(false);
                        }
                    });
                }
                manager.add(new Separator());
                manager.add(new SetSingleFilterModeAction());
                manager.add(new SetMatchAnyFilterAction());
                manager.add(new SetMatchAllFiltersAction());
            }
        });
        return filterMenu;
    }

    @Override
    protected void fillContextMenu(final MenuManager contextMenu)
    {
        super.fillContextMenu(contextMenu);

        // The filter submenu is only added when filters are registered at the time the context
        // menu is filled.
        if (filterDefs.size() > 0)
        {
            contextMenu.prependToGroup("listConfigGroup", //$NON-NLS-1$
                    getFilterContextMenu());
        }
    }

    protected MenuManager getFilterContextMenu()
    {
        // Created once and reused; dispose releases it.
        if (filterContextMenu == null)
            filterContextMenu = createFilterMenu();
        return filterContextMenu;
    }

    /**
     * Registers a {@link ViewerFilter} for this component. This filter will be
     * available in the list's filter context menu. It can then be triggered by
     * clicking on it and will have the ability to be combined with other
     * filters by being in parallel active (depending on the authorisation of
     * multiple active filters).
     * 
     * @param filterKey
     *            a unique identifier for this filter, e.g., "filter1"
     * @param title
     *            the name of the filter that will be shown in the context menu,
     *            e.g., "Filter No. 1"
     * @param filter
     *            the actual filter; cannot be null.
     * @throws IllegalArgumentException
     *             if filterKey is already registered
     */
    public void registerFilter(String filterKey, String title,
            ViewerFilter filter)
    {
        ArgChecks.notNull(filterKey, "filterKey"); //$NON-NLS-1$
        ArgChecks.notNull(title, "title"); //$NON-NLS-1$
        ArgChecks.notNull(filter, "filter"); //$NON-NLS-1$

        // Keys are unique; to replace a filter, deregister it first.
        if (filterDefs.containsKey(filterKey))
        {
            String msg = "Filter with key '%s' already registered."; //$NON-NLS-1$
            msg = String.format(msg, filterKey);
            throw new IllegalArgumentException(msg);
        }
        filterDefs.put(filterKey, new FilterDef(filterKey, title, filter));
    }

    /**
     * Deregisters a filter. If it is currently active, it will be deactivated
     * first.
     * 
     * @param filterKey
     *            the filter's key
     */
    public void deregisterFilter(String filterKey)
    {
        // Unknown keys are ignored here, unlike activateFilter and deactivateFilter, which throw.
        // Deactivation must come before removal: deactivateFilter throws for unregistered keys and
        // refreshes only if the filter was active.
        if (isFilterRegistered(filterKey) == false)
            return;

        deactivateFilter(filterKey);

        filterDefs.remove(filterKey);
    }

    /**
     * Checks whether a filter is already registered
     * 
     * @param filterKey
     *            the filterKey
     * @return true if the filter is registered, otherwise false
     */
    public boolean isFilterRegistered(String filterKey)
    {
        return filterDefs.containsKey(filterKey);
    }

    /**
     * Sets whether multiple filters may be active at the same time.
     * 
     * @param allow
     *            on/off
     * @param matchAnyFilter
     *            if true, elements shown have to match one of the active
     *            filters; if false, elements have to match all active filters
     */
    public void setAllowMultipleFilters(boolean allow, boolean matchAnyFilter)
    {
        // Acts only on a real change: toggling the mode, or changing the combination while
        // multiple filters are allowed. With multiple disallowed, the matchAnyFilter argument is
        // ignored and not stored.
        if (allowMultipleFilters != allow || (allowMultipleFilters
                && (this.matchAnyFilter != matchAnyFilter)))
        {
            allowMultipleFilters = allow;
            if (allowMultipleFilters)
            {
                this.matchAnyFilter = matchAnyFilter;
            }
            else
            {
                // Leaving multi mode drops every active filter, even a single one.
                // deactivateAllFilters already refreshes, hence the return.
                if (activeFilters.size() > 0)
                {
                    deactivateAllFilters();
                    return;
                }
            }
            getColumnViewer().refresh();
        }
    }

    /**
     * Returns whether multiple filters can currently be active at the same
     * time.
     * 
     * @return true if multiple filters are allowed, else false
     */
    public boolean getAllowMultipleFilters()
    {
        return allowMultipleFilters;
    }

    /**
     * Returns the current filter combination mode for active filters.
     * 
     * @return false for matching all active filters, true for matching any
     *         active filter
     */
    public boolean getMatchAnyFilter()
    {
        return matchAnyFilter;
    }

    /**
     * Activates a registered filter.
     * 
     * @param filterKey
     *            the filter's key
     */
    public void activateFilter(String filterKey)
    {
        ArgChecks.notNull(filterKey, "filterKey"); //$NON-NLS-1$
        FilterDef filterDef = filterDefs.get(filterKey);
        if (filterDef == null)
        {
            String msg = "Filter with key '%s' does not exist!"; //$NON-NLS-1$
            msg = String.format(msg, filterKey);
            throw new IllegalArgumentException(msg);
        }
        // Nothing to do when already active and nothing must be dropped: in multi mode, or when it
        // is the only active filter. Re-activating the active filter in single mode is thus a
        // no-op.
        if (isFilterActive(filterKey)
                && (allowMultipleFilters || activeFilters.size() == 1))
            return;
        if (activeFilters.size() == 0)
        {
            activeFilters.put(filterKey, filterDef.filter);
        }
        else
        {
            // Single mode keeps at most one active filter by clearing the others first.
            if (!allowMultipleFilters)
                activeFilters.clear();
            activeFilters.put(filterKey, filterDef.filter);
        }
        getColumnViewer().refresh();
    }

    /**
     * Deactivates a registered filter.
     * 
     * @param filterKey
     *            the filter's key
     */
    public void deactivateFilter(String filterKey)
    {
        ArgChecks.notNull(filterKey, "filterKey"); //$NON-NLS-1$

        if (!filterDefs.containsKey(filterKey))
        {
            String msg = "Filter with key '%s' does not exist!"; //$NON-NLS-1$
            msg = String.format(msg, filterKey);
            throw new IllegalArgumentException(msg);
        }

        // Not active means nothing changed, so no refresh.
        if (activeFilters.remove(filterKey) == null)
            return;
        getColumnViewer().refresh();
    }

    /**
     * Deactivates all active filters.
     */
    public void deactivateAllFilters()
    {
        activeFilters.clear();
        getColumnViewer().refresh();
    }

    /**
     * Returns whether a filter with the key <code>filterKey</code> is currently
     * active.
     * 
     * @param filterKey
     *            the filter's key
     * @return true if the filter is active, else false
     */
    public boolean isFilterActive(String filterKey)
    {
        return activeFilters.containsKey(filterKey);
    }

    @Override
    public void dispose()
    {
        // The menu is created lazily, so it may still be null.
        if (filterContextMenu != null)
        {
            filterContextMenu.dispose();
        }
        super.dispose();
    }

    // ########################################
    // default search area
    // ########################################

    private Composite quickSearchContainer;
    /**
     * This field and quickSearchContainer must keep no initializer: getParentReplacement assigns
     * them while super runs, and a field initializer would run afterwards and overwrite them
     * before the constructors read them.
     */
    SearchUIComponent quickSearchComponent;

    // ########################################
    // protected methods
    // ########################################

    @Override
    protected Composite getParentReplacement(Composite parent)
    {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0)
                .create());

        // Hidden and excluded from the grid layout until a constructor receives a filter provider.
        quickSearchContainer = new Composite(container, SWT.NONE);
        quickSearchContainer.setLayoutData(
                GridDataFactory.fillDefaults().exclude(true).create());
        quickSearchContainer.setVisible(false);

        quickSearchContainer.setLayout(
                GridLayoutFactory.fillDefaults().extendedMargins(0, 0, 0, 2)
                        .create());

        this.quickSearchComponent = new SearchUIComponent(quickSearchContainer);
        quickSearchComponent.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        quickSearchComponent.setSearchDelay(DEFAULT_SEARCH_DELAY);
        quickSearchComponent.setMessage(
                messages.getString("FilteredListUIComponent.QuickSearch")); //$NON-NLS-1$
        quickSearchComponent.addSearchListener(new SearchListener()
        {
            @Override
            public void searchCancelled()
            {
                // Cancelling and triggering both rebuild the filter from the current search text.
                update();
            }

            @Override
            public void searchTriggered(SearchEvent event)
            {
                update();
            }

            private void update()
            {
                String searchString = quickSearchComponent.getSearchString();

                // Empty text removes the quick search filter. Non-empty text only comes from the
                // search field, which is shown only when quickSearchFilterProvider was set.
                if (searchString.length() > 0)
                    quickSearchFilter = quickSearchFilterProvider.getFilter(
                            searchString,
                            quickSearchComponent.getActiveSearchKey());
                else
                    quickSearchFilter = null;

                getColumnViewer().refresh();

            }
        });
        return container;
    }

    /**
     * Immutable record of a registered filter; key repeats its map key in filterDefs.
     */
    protected static class FilterDef
    {
        public final String key;
        public final String title;
        public final ViewerFilter filter;

        public FilterDef(String key, String title, ViewerFilter filter)
        {
            this.key = key;
            this.title = title;
            this.filter = filter;
        }
    }

    protected class ToggleFilterAction
            extends Action
    {
        private String filterKey;

        public ToggleFilterAction(String filterKey, String filterTitle)
        {
            // The style follows the mode at construction time, which stays correct because the
            // menu is rebuilt on each show.
            super(filterTitle, getAllowMultipleFilters() ? AS_CHECK_BOX
                    : AS_RADIO_BUTTON);
            this.filterKey = filterKey;
            setChecked(isFilterActive(this.filterKey));
        }

        public void run()
        {
            // In multi mode clicking an active filter turns it off; in single mode it always
            // activates, a no-op for the active one, so the radio item cannot unselect itself.
            if (getAllowMultipleFilters() && isFilterActive(filterKey))
            {
                // Deactivate only this filter
                deactivateFilter(filterKey);
            }
            else
            {
                // Activate this filter (if multi selection is disallowed, all
                // others will automatically be removed)
                activateFilter(filterKey);
            }
        }
    }

    protected class ClearAllFiltersAction
            extends Action
    {
        public ClearAllFiltersAction()
        {
            super(messages.getString("FilteredListUIComponent.ClearFilters"), //$NON-NLS-1$
                    AS_PUSH_BUTTON);
        }

        public void run()
        {
            deactivateAllFilters();
        }
    }

    protected class SetSingleFilterModeAction
            extends Action
    {
        public SetSingleFilterModeAction()
        {
            super(messages.getString(
                    "FilteredListUIComponent.SingleFilterMode"), //$NON-NLS-1$
                    AS_RADIO_BUTTON);
            setChecked(getAllowMultipleFilters() == false);
        }

        public void run()
        {
            // A radio action can also run when it loses the selection; the isChecked guard lets
            // only the newly checked one change the mode.
            if (isChecked())
                setAllowMultipleFilters(false, true);
        }
    }

    protected class SetMatchAnyFilterAction
            extends Action
    {
        public SetMatchAnyFilterAction()
        {
            super(messages.getString(
                    "FilteredListUIComponent.MatchAnyFilter"), //$NON-NLS-1$
                    AS_RADIO_BUTTON);
            // Checked only in multi mode, so neither combination item is checked in single mode.
            setChecked(getAllowMultipleFilters() && getMatchAnyFilter() == true);
        }

        public void run()
        {
            if (isChecked())
                setAllowMultipleFilters(true, true);
        }
    }

    protected class SetMatchAllFiltersAction
            extends Action
    {
        public SetMatchAllFiltersAction()
        {
            super(messages.getString(
                    "FilteredListUIComponent.MatchAllFilters"), //$NON-NLS-1$
                    IAction.AS_RADIO_BUTTON);
            setChecked(getAllowMultipleFilters() && getMatchAnyFilter() == false);
        }

        public void run()
        {
            if (isChecked())
                setAllowMultipleFilters(true, false);
        }
    }
}
