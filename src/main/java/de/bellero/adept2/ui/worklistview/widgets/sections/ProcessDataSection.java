/*
 * Shows the parameters of the data context attached to a worklist item as a two-column key and
 * value table without a header. Every showItem call swaps in a new DataContextProvider, which
 * fetches the context from the worklist update manager by session token and item ID in its
 * constructor. A null item gives a provider without a context and so an empty table. Cell text is
 * formatted by each parameter's declared data type, with localized text for unset values and
 * errors. Sorting, column changes and per-cell styling are not supported: the provider returns
 * fixed defaults and ignores change callbacks.
 */
package de.bellero.adept2.ui.worklistview.widgets.sections;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider.WorklistTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.DefaultTableWidgetProvider;
import de.bellero.adept2.ui.worklistview.table.TableWidget;
import de.bellero.adept2.util.i18n.Messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * This section allows to view the parameters of the data context which is attached to a worklist item.
 */
public class ProcessDataSection extends AbstractWorklistItemPropertySection
{

    /**
     * Its provider is replaced on each showItem instead of being refreshed in place.
     */
    private final TableWidget tblProcessData;
    private final Messages messages;

    public ProcessDataSection(Composite parent, FormToolkit toolkit, int style, ScrolledForm form,
    		WorklistTableWidgetProvider itemProvider)
    {
        super(parent, toolkit, style, form, itemProvider);
        Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
        messages = WorklistViewMessagesLoader.forLocale(locale);

        section.setText(messages.getString("PDSProcessData"));

        FillLayout layout = new FillLayout();
        client.setLayout(layout);

        // The first provider has no context, so the table starts with no rows until an item is
        // shown.
        tblProcessData = new TableWidget(client, SWT.NONE, new DataContextProvider(null, messages), null, false, null, "", null);
        // The column names Key and Value are never shown to the user, so they serve only as
        // internal identifiers in getText and need no localization.
        tblProcessData.setHeaderVisible(false);
    }

    @Override
    public void showItem(ClientWorklistItem item)
    {
    	super.showItem(item);
        if (item != null)
        {
            // Uses the inherited itemShown rather than the item argument; because a new provider
            // is built, even showing the same item again fetches the context anew.
            tblProcessData.setProvider(new DataContextProvider(itemShown, messages));
        }
        else
        {
            tblProcessData.setProvider(new DataContextProvider(null, messages));
        }
    }

    private static class DataContextProvider extends DefaultTableWidgetProvider
    {

        private static final String       COLUMN_VALUE = "Value";
        private static final String       COLUMN_KEY   = "Key";
        /**
         * Stays null when built for no item, which makes getElements return an empty list.
         */
        private ParameterDataContext      dataContext  = null;
        private final Messages            messages;

        public DataContextProvider(ClientWorklistItem item, Messages messages)
        {
            if (item != null)
            {
                ADEPT2ClientService service = Activator.getDefault().getFullService();
                // Remote lookup keyed by the session token and the item ID; it runs once per
                // provider, that is once per showItem call.
                dataContext = service.getWorklistManager().getWorklistUpdateManager().getAttachedDataContext(service.getSessionToken(), item.getID());
            }
            this.messages = messages;
        }

        @Override
        public List<String> getColumnNames()
        {
            // The order of this list fixes the column order: key first, then value.
            List<String> res = new ArrayList<String>();
            res.add(COLUMN_KEY);
            res.add(COLUMN_VALUE);
            return res;
        }

        @Override
        public ColumnComparator getComparator(String columnName)
        {
            // No comparator is given for any column, so the table offers no sorting.
            return null;
        }

        @Override
        public List<Object> getElements()
        {
            // Rows are the parameter names, the keys of the parameter map; both a null context and
            // a null map give no rows.
            if (dataContext != null && dataContext.getParameters() != null)
            {
                // The keys are copied into a new list, in the map's iteration order.
                return new ArrayList<Object>(dataContext.getParameters().keySet());
            }
            return new ArrayList<Object>();
        }

        @Override
        public ImageDescriptor getImage(Object element)
        {
            return null;
        }

        @Override
        public String getText(Object element, String columnName)
        {
            if (columnName.equals(COLUMN_KEY))
            {
                // Elements are the String names from getElements, so the cast holds for rows this
                // provider supplied.
                return (String) element;
            }
            else if (columnName.equals(COLUMN_VALUE))
            {
                if (dataContext == null)
                {
                    return messages.getString("PDSErrorDataContext");
                }
                // The declared type from the map selects the retrieval call and formatting below.
                ProcessConstants.AdeptDataType dataType = dataContext.getParameters().get(element);
                try
                {
                    // Unset values are caught before the switch, so they show the localized "not
                    // set" text instead of being retrieved.
                    if (dataContext.isNull((String) element))
                    {
                        return messages.getString("PDSValueNotSet");
                    }
                    switch (dataType)
                    {
                        case INTEGER:
                            long l = dataContext.retrieveIntegerParameterValue((String) element);
                            // Integers are stored as long, so 42 shows as "42".
                            return Long.valueOf(l).toString();
                        case FLOAT:
                            double d = dataContext.retrieveFloatParameterValue((String) element);
                            // Uses Double's toString, so 2.5 shows as "2.5" and ten million as
                            // "1.0E7".
                            return new Double(d).toString();
                        case STRING:
                            return dataContext.retrieveStringParameterValue((String) element);
                        case BOOLEAN:
                            boolean b = dataContext.retrieveBooleanParameterValue((String) element);
                            return Boolean.valueOf(b).toString();
                        case DATE:
                            Date da = dataContext.retrieveDateParameterValue((String) element);
                            // Fixed 24-hour pattern independent of the agent's locale; a new
                            // formatter is made for each cell.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            return df.format(da);
                        case URI:
                            return dataContext.retrieveURIParameterValue((String) element).toString();
                        case USERDEFINED:
                            // The cast to Object makes the value's own toString supply the text.
                            return ((Object) dataContext.retrieveUDTParameterValue((String) element)).toString();
                        default:
                            // Any type not listed gives an empty cell.
                            return "";
                   }
                }
                catch (InvalidDataTypeException e)
                {
                    // A type mismatch prints its stack trace and leaves the cell empty.
                    e.printStackTrace();
                    return "";
                }
                catch (NoSuchParameterException nspe)
                {
                    // A parameter missing from the context shows the localized error text.
                    return messages.getString("PDSError");
                }
            }
            // Column names other than Key and Value give empty text.
            return "";
        }

        @Override
        public int getColumnWidth(String columnName)
        {
            // Both columns get the same fixed width; columnWidthChanged ignores resizes, so they
            // are never kept.
            return 150;
        }

        @Override
        public void columnWidthChanged(String columnName, int newWidth)
        {
        }

        @Override
        public boolean isColumnVisible(String columnName)
        {
            return true;
        }

        @Override
        public void orderChanged(Map<String, Integer> newPositions)
        {
        }

        @Override
        public void visibilityChanged(String columnName, boolean visible)
        {
        }

        @Override
        public void sortingChanged(String sortingColumnName, int sortingDirection)
        {

        }

        /**
         * No sorting column and direction 0 match the missing comparators.
         */
        @Override
        public String getSortingColumn()
        {
            return null;
        }

        @Override
        public int getSortingDirection()
        {
            return 0;
        }

        @Override
        public void widgetDisposed()
        {
        }

        /**
         * No per-cell colors or fonts are supplied by this or the two methods below.
         */
        @Override
        public Color getBackground(Object element, String column)
        {
            return null;
        }

        @Override
        public Font getFont(Object element, String column)
        {
            return null;
        }

        @Override
        public Color getForeground(Object element, String column)
        {
            return null;
        }

    }

}
