/*
 * Provides the table used on each side of the selection dialog: a filterable, multi-column list of
 * data elements with tooltip support. The constructor adds full-row selection to the given style
 * and installs a quick-search filter that matches on names. registerColumns sets up the name, id
 * and subinstance columns, with headers taken from the active agent's locale and sorting by label
 * text.
 */
package de.bellero.adept2.ui.dataelementselection;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.i18n.Messages;

import java.util.List;
import java.util.Locale;

import nl.DESMessagesLoader;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DataElementsListUIComponent extends FilteredListUIComponent
{

    /**
     * Set in registerColumns, not the constructor, and used there for the column headers.
     */
    private Messages messages;

    public DataElementsListUIComponent( Composite parent, int style )
    {

        // FULL_SELECTION is always added, so a click anywhere in a row selects the whole row.
        super( parent, style | SWT.FULL_SELECTION, new DataElementQuickSearchProvider() );

        initDefaultToolTipSupport();
    }

    @Override
    protected void registerColumns()
    {
        // Uses the activator from de.bellero.adept2, not the same-named class in this package, to
        // reach the active agent's locale.
        AdministrationService admService = de.bellero.adept2.Activator.getDefault().getAdministrationService();
        Locale locale = admService.getActiveAgent().getLocale();
        this.messages = DESMessagesLoader.forLocale( locale );

        String columnKey = DESMessagesLoader.COL_NAME;

        this.registerColumn( columnKey, this.messages.getString( columnKey ), SWT.LEFT, new ColumnData( 1f ),
            new ColumnLabelProvider()
            {

                @Override
                public String getText( Object element )
                {
                    return ((TemplTreeDataElement) element).getName();
                }
            }, null );

        // The Id column has the fixed header Id rather than a translated one; its text is the
        // element's int id.
        this.registerColumn( "DEId", "Id", SWT.LEFT, new ColumnData( 1f ), new ColumnLabelProvider()
        {

            @Override
            public String getText( Object element )
            {
                return Integer.toString( ((TemplTreeDataElement) element).getId() );
            }
        }, null );

        columnKey = DESMessagesLoader.DES_COL_SUBINSTANCE;

        // Shows the element's template hierarchy path through List.toString, so a path of 1 and 2
        // gives "[1, 2]"; a null or empty path gives an empty cell.
        this.registerColumn( "subinst", this.messages.getString( columnKey ), SWT.LEFT, new ColumnData( 1f ),
            new ColumnLabelProvider()
            {

                @Override
                public String getText( Object element )
                {
                    String ret = "";

                    List<Integer> hierPath = ((TemplTreeDataElement) element).getTemplHierPath();
                    if ( hierPath != null && !hierPath.isEmpty() )
                    {
                        ret = hierPath.toString();
                    }

                    return ret;
                }
            }, null );

        // Columns sort by their label text, compared for the agent's locale.
        this.setDefaultColumnComparator( new LabelColumnComparator( locale ) );

        this.initColumns( null, new String[] { "DEId" }, DESMessagesLoader.COL_NAME, true );
    }

    /**
     * Builds name filters for the quick search; the search key is ignored.
     */
    protected static class DataElementQuickSearchProvider implements FilterProvider
    {

        @Override
        public ViewerFilter getFilter( final String searchString, final String searchKey )
        {
            // 'searchKey' is not used, the filter always matches the name

            return new ViewerFilter()
            {

                // Lowercased once per filter with Locale.ENGLISH, so matching does not depend on
                // the default locale's case rules.
                private String lowerCasedSearchString = searchString.toLowerCase( Locale.ENGLISH );

                @Override
                public boolean select( Viewer viewer, Object parentElement, Object element )
                {
                    TemplTreeDataElement daa = (TemplTreeDataElement) element;

                    String name = daa.getName();
                    name = name.toLowerCase( Locale.ENGLISH );

                    // Case-insensitive substring test: searching "cust" keeps "CustomerId", and an
                    // empty search string keeps every element.
                    return name.contains( this.lowerCasedSearchString );
                }
            };
        }
    }
}
