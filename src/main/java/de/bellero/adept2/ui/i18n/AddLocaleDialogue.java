/*
 * Shows a modal dialog with an editable combo that lists a caller-supplied set of locales and
 * yields the locale parsed from the combo's text when OK is pressed. The caller fills the set
 * through setCommonLocales before the dialog area is built, because createDialogArea hands that
 * set to the combo as its input. Picking an entry copies its locale string into the combo text, so
 * typed and picked values both go through the same parse in okPressed. getLocale stays null until
 * OK is pressed.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddLocaleDialogue extends Dialog
{
	/**
	 * Backing set for the combo entries; as a HashSet it drops duplicate locales, and the viewer
	 * comparator, not the set, decides display order.
	 */
	private Set<Locale> commonLocales = new HashSet<Locale>();
	private Locale selectedLocale;
	ComboViewer localesCombo;
	
	
	public AddLocaleDialogue(Shell parentShell)
	{
		super(parentShell);
	}
	
	
	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		
		newShell.setText("Add Locale");
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(area);
        
        
        Label label = new Label(area, SWT.NONE);
        label.setText("Please enter the new locale or select one from the drop down menu.");
        
        
        localesCombo = new ComboViewer(area, SWT.NONE);
        GridDataFactory.fillDefaults().applyTo(localesCombo.getControl());
        
        // Lets the drop-down show up to 1000 entries at once instead of a short scrolling list.
        localesCombo.getCombo().setVisibleItemCount(1000);
        // The default comparator sorts entries by the text the label provider returns, so the list
        // is ordered by locale label.
        localesCombo.setComparator(new ViewerComparator());
        localesCombo.setLabelProvider(new LabelProvider() 
        {
			@Override
			public String getText(Object element) 
			{
				Locale locale = (Locale)element;
				
				return LocaleTools.getLocaleLabel(locale);
			}
		});
        localesCombo.setContentProvider(new ArrayContentProvider());
        // The viewer reads the set here; locales added later appear only if the viewer is
        // refreshed.
        localesCombo.setInput(commonLocales);
        localesCombo.addSelectionChangedListener(new ISelectionChangedListener() 
        {
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				StructuredSelection selection = (StructuredSelection) event.getSelection();
	    		Locale locale = (Locale) selection.getFirstElement();
	    		
	    		if (locale != null)
	    		{
	    			// Writes the locale's toString form, for example "de_DE" for Locale.GERMANY,
	    			// into the editable text, because okPressed parses the text rather than
	    			// reading the selection.
	    			localesCombo.getCombo().setText(locale.toString());
	    		}
			}
		});
        
		return area;
	}
	
	
	@Override
	protected void okPressed() 
	{
		// Read before super.okPressed closes the dialog and disposes the combo; the result is
		// whatever LocaleTools makes of the text, whether typed or picked.
		selectedLocale = LocaleTools.parseLocaleString(localesCombo.getCombo().getText());
		
		super.okPressed();
	}
	
	
	public void setCommonLocales(Locale ... locales)
	{
		// The check runs before clear(), so the existing set is replaced only once the argument
		// has been checked.
		ArgChecks.noNulls(locales, "locales");
		
		// Replaces rather than merges: a second call discards the locales passed by the first.
		commonLocales.clear();
		
		for (Locale locale : locales)
		{
			commonLocales.add(locale);
		}
	}
	
	
	public void setCommonLocales(Collection<Locale> locales)
	{
		ArgChecks.noNulls(locales, "locales");
		
		commonLocales.clear();
		commonLocales.addAll(locales);
	}
	
	
	/**
	 * Null until OK is pressed, and it stays null if the dialog is cancelled.
	 */
	public Locale getLocale()
	{
		return selectedLocale;
	}
}
