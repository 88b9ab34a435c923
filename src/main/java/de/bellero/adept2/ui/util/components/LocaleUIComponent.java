package de.bellero.adept2.ui.util.components;

import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.util.Locale;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A client component that allows to select locales.<br/>
 * A locale can be selected either from a predefined list of locales or entered via the text field of the combo box.
 * 
 *
 */
public class LocaleUIComponent extends UIComponent
{

	ComboViewer localesCombo;

	/**
	 * Creates a locale combo box.<br>
	 * It is filled with a list of commonly used locales (see {@link LocaleTools#getCommonLocales()}).<br>
	 * Use {@link #getCombo()} to retrieve the combo control with all its capabilities.<br>
	 * Use {@link #getSelectedLocale()} to convert the value of the combo box into a {@link Locale} object.
	 * 
	 * 
	 * @param parent
	 *            must not be null
	 * @see UIComponent
	 */
	public LocaleUIComponent(final Composite parent)
	{
		// The combo is editable (SWT.NONE, not READ_ONLY), so the text may hold any typed string,
		// not only a listed locale.
		localesCombo = new ComboViewer(parent, SWT.NONE);
		// A high visible-item count lets the drop-down show the whole locale list without
		// scrolling.
		localesCombo.getCombo().setVisibleItemCount(1000);
		// The default ViewerComparator sorts by the label provider's text, so entries appear in
		// label order, not input order.
		localesCombo.setComparator(new ViewerComparator());
		LabelProvider labelProvider = new LabelProvider() {
			@Override
			public String getText(Object element)
			{
				// Input elements are always Locale objects; setLocales rejects null entries.
				Locale locale = (Locale) element;
				return LocaleTools.getLocaleLabel(locale);
			}
		};
		localesCombo.setLabelProvider(labelProvider);
		localesCombo.setContentProvider(new ArrayContentProvider());
		localesCombo.setInput(LocaleTools.getCommonLocales());

		localesCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Writes locale.toString() rather than the label, so the text stays parseable by
				// getSelectedLocale. The selection is empty while text is typed, hence the null
				// check.
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				Locale locale = (Locale) selection.getFirstElement();
				if (locale != null)
					localesCombo.getCombo().setText(locale.toString());
			}
		});

		// Show the label of a valid locale string as tool tip.
		// For invalid locale strings the tool tip is removed.
		localesCombo.getCombo().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e)
			{
				Combo combo = localesCombo.getCombo();
				Locale locale = LocaleTools.parseLocaleString(combo.getText());
				if (locale == null)
					combo.setToolTipText(null);
				else
					combo.setToolTipText(LocaleTools.getLocaleLabel(locale));
			}
		});

		// Registers the combo as this component's control.
		initControl(localesCombo.getControl());
	}

	/**
	 * Returns the combo box for advanced configuration.
	 * 
	 * @return Combo control
	 */
	public Combo getCombo()
	{
		return localesCombo.getCombo();
	}

	/**
	 * Replaces the list of locales by the given list. Any previous entries will be removed.
	 * 
	 * @param locales
	 *            must not be null or contain null elements
	 */
	public void setLocales(Locale[] locales)
	{

		ArgChecks.noNulls(locales, "locales");
		// Copies the array so that later changes by the caller do not alter the viewer's input.
		localesCombo.setInput(locales.clone());
	}

	/**
	 * Returns the locale of the combo box's value, or <code>null</code>, if the value does not represent a valid locale
	 * string.
	 * 
	 * @return selected locale
	 */
	public Locale getSelectedLocale()
	{
		// Parses the text instead of reading the viewer selection, so typed locales are returned
		// as well.
		return LocaleTools.parseLocaleString(localesCombo.getCombo().getText());
	}
}
