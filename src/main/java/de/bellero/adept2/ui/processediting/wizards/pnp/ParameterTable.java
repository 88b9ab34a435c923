/*
 * Wraps an SWT table that lists the parameters of one access type from the plug-and-play wizard
 * data, one row per parameter with name, description and type columns. Each row keeps its
 * ProcessModelParameter as item data, which getSelectedParameter returns. refreshParameters
 * rebuilds every row from the data, so it must be called again after the parameters change.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A table displaying the parameters of the given access type
 * 
 */
public class ParameterTable
{

    protected Table table;

    protected EBPPnPWizardData data;

    protected ActivityConstants.AccessType accessType;
    
    public ParameterTable(Composite _parent, EBPPnPWizardData _data, ActivityConstants.AccessType _at)
    {
	this.data = _data;
	this.accessType = _at;
	
	// SWT.SINGLE allows at most one selected row, and FULL_SELECTION highlights the whole row
	// instead of only the first cell.
	this.table = new Table(_parent, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);

	TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
	nameColumn.setText("Name");
	nameColumn.setWidth(100);

	// Despite the variable name, this column holds the parameter description.
	TableColumn uriColumn = new TableColumn(table, SWT.LEFT);
	uriColumn.setText("Description");
	uriColumn.setWidth(200);

	TableColumn typeColumn = new TableColumn(table, SWT.LEFT);
	typeColumn.setText("Type");
	typeColumn.setWidth(100);

	table.setHeaderVisible(true);

	refreshParameters();

    }

    public void refreshParameters()
    {
	Set<ProcessModelParameter> parameters = data.getParameters(accessType);
	// Clearing first keeps repeated refreshes from duplicating rows.
	table.removeAll();
	for (ProcessModelParameter param : parameters)
	{
	    TableItem item = new TableItem(table, SWT.NONE);
	    // The parameter object is stored on the row so the selection can be mapped back to it
	    // without any lookup.
	    item.setData(param);
	    item.setText(0, param.getName());
	    item.setText(1, param.getDescription());
	    // The type column shows the toString form of the parameter's data type.
	    item.setText(2, param.getDataType().toString());
	}
    }

    public Table getTable()
    {
	return table;
    }

    public ProcessModelParameter getSelectedParameter()
    {
	TableItem[] selItems = table.getSelection();
	if (selItems.length > 0)
	{
	    // Because of SWT.SINGLE the selection holds at most one item, so the first item is the
	    // selected row.
	    return (ProcessModelParameter) selItems[0].getData();
	}
	else
	{
	    // Returned when no row is selected.
	    return null;
	}
    }

}
