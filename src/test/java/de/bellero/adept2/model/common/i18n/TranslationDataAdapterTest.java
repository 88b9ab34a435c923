/*
 * Checks how the translation adapter keys translations of a plug-in's data as "attribute.locale",
 * which keys count toward the used locales, and that removing a locale or reading with a null
 * locale leaves the untranslated data as it was.
 */
package de.bellero.adept2.model.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.ui.i18n.ModifiablePluginData;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The translation editor's model: translations of a plug-in's localised attributes are stored under
 * "attribute.locale"; only those keys make a locale appear as used, and removing a locale leaves the
 * untranslated value and other locales alone.
 */
class TranslationDataAdapterTest {

	interface Button {
		@Localised("buttonText")
		String getButtonText();

		@Attribute(name = "tooltip", localised = true)
		String getTooltip();

		@Attribute(name = "colour")
		String getColour();
	}

	@Test
	void translationsOfALocaleAreWrittenListedAndRemoved() {
		// The seeded ".fr" and ".it" keys belong to no localised attribute, so getUsedLocales
		// starts out empty.
		ModifiablePluginData data = new ModifiablePluginData("Button",
				Map.of("buttonText", "Send", "buttonTextColor.fr", "bleu", "colour.it", "rosso"));
		TranslationDataAdapter adapter = new TranslationDataAdapter("Button", Button.class, data.getModifiablePluginData());

		assertEquals(Set.of(), adapter.getUsedLocales());
		adapter.setValue("buttonText", "Absenden", Locale.GERMANY);
		adapter.setValue("tooltip", "Schickt ab", Locale.GERMANY);
		assertEquals("Absenden", data.getPluginDataEntry("buttonText.de_DE"));
		assertEquals(Set.of(Locale.GERMANY), adapter.getUsedLocales());

		adapter.removeTranslations(Locale.GERMANY);
		assertEquals(Map.of("buttonText", "Send", "buttonTextColor.fr", "bleu", "colour.it", "rosso"), data.getPluginData());
		assertEquals("Send", adapter.getValue("buttonText", null));

		assertThrows(IllegalArgumentException.class, () -> adapter.setValue("colour", "rot", Locale.GERMANY));
	}
}
