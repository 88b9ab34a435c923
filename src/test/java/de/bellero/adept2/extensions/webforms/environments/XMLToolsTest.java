/*
 * Checks that the translations the form designer writes can be read by the web form runtime's
 * `XMLTools`. The test builds a form model with a translated layout name and two message texts,
 * exports it with `XmlExport`, Base64-decodes and parses the result, and then queries the DOM.
 * Lookups match only the exact locale, and they return the given default when no translation
 * exists.
 */
package de.bellero.adept2.extensions.webforms.environments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.LocalisedTextProperties;
import de.bellero.adept2.extensions.formdesigner.xml.XmlExport;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The web form runtime reads the translations that the form designer writes.
 */
class XMLToolsTest
{
	/**
	 * Builds a mutable list with a single German translation for Germany.
	 */
	private static List<Pair<Locale, String>> german(String text)
	{
		List<Pair<Locale, String>> translations = new ArrayList<>();
		translations.add(new Pair<>(Locale.GERMANY, text));
		return translations;
	}

	@Test
	void designerTranslationsAreFoundByLocale() throws Exception
	{
		WsForm form = new WsForm(null, null, null, null);
		WsLayout layout = new WsLayout(form);
		layout.setPropertyValue("name", "Customer");
		((LocalisedText) layout.getProperty("textLocalisation").getValue()).setTranslations(german("Kunde"));
		LocalisedTextProperties messages = (LocalisedTextProperties) form.getChildOfClass(LocalisedTextProperties.class);
		messages.addStaticItem(new LocalisedText("saved", "Saved", german("Gespeichert")));
		// This message has an empty German text; the assertions below show it stays in the map as
		// an empty string.
		messages.addStaticItem(new LocalisedText("empty", "Empty", german("")));

		// `generateXmlFromModel` returns Base64 text, so it is decoded to bytes before parsing.
		byte[] xml = Base64.decode(XmlExport.generateXmlFromModel(form));
		Element formElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		// The layout is looked up as a child element of the form's root.
		Element layoutElement = XMLTools.getChildElementByTagName(formElement, "Layout");

		assertEquals("Kunde", XMLTools.getLocalisedString(layoutElement, Locale.GERMANY, "name", "Customer"));
		// the locale must match exactly: no fallback from de_DE to de
		assertEquals("Customer", XMLTools.getLocalisedString(layoutElement, Locale.GERMAN, "name", "Customer"));
		// `caption` has no translation, so the given default is returned even for the matching
		// locale.
		assertEquals("Customer", XMLTools.getLocalisedString(layoutElement, Locale.GERMANY, "caption", "Customer"));

		// `getLocalisedMap` maps each message key to its text for the locale.
		Map<String, String> german = XMLTools.getLocalisedMap(formElement, Locale.GERMANY, "Messages");
		assertEquals("Gespeichert", german.get("saved"));
		// the list keeps strings without text, the plain localisations skip them
		assertEquals("", german.get("empty"));
		// A locale with no translations gives an empty map, not null.
		assertTrue(XMLTools.getLocalisedMap(formElement, Locale.UK, "Messages").isEmpty());
		// Only properties translated for the locale appear, so the layout yields just `name`.
		assertEquals(Map.of("name", "Kunde"), XMLTools.getLocalisations(layoutElement, Locale.GERMANY));
	}
}
