/*
 * Resizable JFace dialog that lists the given FILERO classes in a flat, filterable table and
 * returns the row the user picks. The quick search keeps a row when its name or English caption
 * contains the lower-cased search text. OK stays disabled until a selection event arrives; OK or a
 * double-click then closes the dialog, and the caller reads getSelectedClassDefinition.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.filero.datasource.FileroClass;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting a FILERO class.
 * 
 */
public class ClassSelectionDialog extends Dialog {
	
	private FilteredListUIComponent classList;
		
	/**
	 * Handed to the list as its input as it is.
	 */
	private List<FileroClass> classDefs;
	
	private FileroClass selectedClassDef;

	public ClassSelectionDialog(Shell parentShell, List<FileroClass> classDefs) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.classDefs = classDefs;
	}

	/**
	 * Configure shell.
	 * 
	 * {@inheritDoc}
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("FILERO Class Selection");
	}

	/**
	 * Create dialog area.
	 * 
	 * {@inheritDoc}
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		Label lblSelectTheFilero = new Label(container, SWT.NONE);
		lblSelectTheFilero.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblSelectTheFilero.setText("Select the FILERO Class and press OK");
		
		FilterProvider quickSearch = new FilterProvider() {
			@Override
			public ViewerFilter getFilter(final String searchString, String searchKey) {

				return new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						// Unlike the archive tree, the list is flat, so there is no recursion and
						// no cache; each row is tested directly.
						String s = searchString.toLowerCase();
						FileroClass c = (FileroClass) element;
						
						if (c.getName().toLowerCase().contains(s)) {
							return true;
						}	
						if (c.getCaption(new String[] {"en"}).toLowerCase().contains(s)) {
							return true;
						}
						return false;
					}
				};
			}
		};
		
		// No Tree.class argument is passed here, unlike the archive dialog, so the list is flat
		// rather than a tree.
		classList = new FilteredListUIComponent(container, SWT.BORDER | SWT.FULL_SELECTION, quickSearch) {
			
			@Override
			protected void registerColumns() {
				registerColumn("name", "Name", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						FileroClass c = (FileroClass) element;
						return c.getName();
					}
				}, null);
				
				registerColumn("caption", "Caption", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						FileroClass c = (FileroClass) element;
						return c.getCaption(new String[] {"en"});
					}
				}, null);
				
			}
			
		};
		
		classList.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				
		classList.initColumns(null, null, "name", true);
		

		// Set after the columns are registered and initialised.
		classList.setInput(classDefs);
		
		classList.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Takes the first element of the selection and enables OK from then on.
				selectedClassDef = (FileroClass)((IStructuredSelection) event.getSelection()).getFirstElement();			
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
		});

		classList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Confirms with whatever row the last selection event stored.
				okPressed();				
			}
		});
		
		return container;
	}
	
	/**
	 * Create buttons for button bar.
	 * 
	 * {@inheritDoc}
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button but starts disabled until a row is selected.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Return the initial size of the dialog.
	 * {@inheritDoc}
	 */
	 @Override 
	 protected Point getInitialSize() { return new Point(450, 400); }
	 

	
	/**
	 * Null until a selection event has stored a row.
	 */
	public FileroClass getSelectedClassDefinition() {
		return selectedClassDef;
	}

}
