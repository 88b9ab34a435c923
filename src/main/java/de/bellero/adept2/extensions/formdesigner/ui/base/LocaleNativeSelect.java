/*
 * Fills a native select with every locale the JVM reports, sorted by identifier.
 */
package de.bellero.adept2.extensions.formdesigner.ui.base;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import com.vaadin.ui.NativeSelect;

/**
 * A native select offering all locales available to the JVM. The item ids are the
 * {@link Locale} objects themselves, captioned by their display name and identifier.
 */
public class LocaleNativeSelect extends NativeSelect {

	public LocaleNativeSelect(){
		super();
		Locale[] locales = Locale.getAvailableLocales();
		// Sorted by identifier string rather than display name; for example, "de" comes before
		// "de_AT", which comes before "en".
		Arrays.sort(locales, new Comparator<Locale>() {
			@Override
			public int compare(Locale l1, Locale l2) {
				return l1.toString().compareTo(l2.toString());
			}
		});
		for (Locale locale : locales) {
			// The root locale has an empty identifier and is skipped.
			if (locale.toString().length() == 0) {
				continue;
			}
			addItem(locale);
			setItemCaption(locale, locale.getDisplayName() + " (" + locale.toString() + ")");
		}
	}
}
