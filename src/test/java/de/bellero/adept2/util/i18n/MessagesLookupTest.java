/*
 * Looks up messages through ResBundleMessages over an in-memory bundle. A key with arguments is
 * formatted, a key without arguments is returned as stored, and a missing key comes back as its
 * name between exclamation marks.
 */
package de.bellero.adept2.util.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MessagesLookupTest {

	private static final class Bundle extends ListResourceBundle {
		@Override
		protected Object[][] getContents() {
			// One text has a %s slot and the other a bare percent sign, so each lookup path has a
			// case that shows whether formatting took place.
			return new Object[][] { { "greeting", "Hello %s" }, { "percent", "100 %" } };
		}
	}

	@Test
	void knownKeysAreFormattedAndMissingKeysAreMarked() {
		ResBundleMessages messages = new ResBundleMessages(Locale.ENGLISH, new Bundle());
		assertEquals("Hello World", messages.getString("greeting", "World"));
		// without arguments the text stays unformatted
		assertEquals("100 %", messages.getString("percent"));
		// "title" is not in the bundle.
		assertEquals("!title!", messages.getString("title"));
	}
}
