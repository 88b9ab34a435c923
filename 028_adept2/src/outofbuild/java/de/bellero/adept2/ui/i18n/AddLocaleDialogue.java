/*
 * A JFace dialog that lets the user type a locale string or pick one from a sorted drop-down of
 * caller-supplied common locales. Picking an entry writes that locale's string into the editable
 * combo, so typed and picked values both end up as combo text. On OK that text is parsed by
 * LocaleTools into the locale that getLocale returns. createDialogArea hands the common-locale set
 * to the viewer as its input, so setCommonLocales belongs before the dialog opens.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.miginfocom.swt.MigLayout;

import org.eclipse.jface.dialogs.Dialog;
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

public class AddLocaleDialogue extends Dialog {

	/**
	 * The viewer's input. The setters change this set's contents but never replace the set itself.
	 * Being a set, it drops duplicate locales.
	 */
	private Set<Locale> commonLocales = new HashSet<Locale>();

	/**
	 * Stays null until okPressed runs, so a cancelled dialog leaves getLocale returning null.
	 */
	private Locale selectedLocale;

	ComboViewer localesCombo;

	public AddLocaleDialogue(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Locale");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		area.setLayout(new MigLayout("wrap", "[grow, fill]"));

		Label label = new Label(area, SWT.NONE);
		label.setText("Please enter the new locale or select one from the drop down menu.");

		localesCombo = new ComboViewer(area, SWT.NONE);
		// Lets the drop-down show up to 1000 entries before it needs a scroll bar.
		localesCombo.getCombo().setVisibleItemCount(1000);

		// The default ViewerComparator sorts by the label provider's text, so entries are ordered
		// by their LocaleTools label.
		localesCombo.setComparator(new ViewerComparator());

		localesCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast holds because the input is a Set<Locale>.
				Locale locale = (Locale) element;
				return LocaleTools.getLocaleLabel(locale);
			}
		});
		localesCombo.setContentProvider(new ArrayContentProvider());
		localesCombo.setInput(commonLocales);
		localesCombo.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				Locale locale = (Locale) selection.getFirstElement();
				// The selection can be empty, for example after the user edits the text, so there
				// may be no locale to copy.
				if (null != locale) {
					localesCombo.getCombo().setText(locale.toString());
				}
			}
		});
		return area;
	}

	@Override
	protected void okPressed() {
		// Reads the combo text rather than the viewer selection, so a locale typed by hand is
		// taken as well as a picked one.
		selectedLocale = LocaleTools.parseLocaleString(localesCombo.getCombo().getText());
		super.okPressed();
	}

	public void setCommonLocales(Locale... locales) {
		// Runs before clear, so if the check rejects the argument the previous locales stay in
		// place.
		ArgChecks.noNulls(locales, "locales");
		commonLocales.clear();
		for (Locale locale : locales) {
			commonLocales.add(locale);
		}
	}

	public void setCommonLocales(Collection<Locale> locales) {
		ArgChecks.noNulls(locales, "locales");
		commonLocales.clear();
		commonLocales.addAll(locales);
	}

	public Locale getLocale() {
		return selectedLocale;
	}
}
