/*
 * Tests the HTML template component through the shared run helper. The template is configured as
 * Base64 of its UTF-8 bytes, and the form context proxy keeps the page the component renders while
 * replying at once with the submitted fields. The assertions cover the rendered page, the string
 * output stored as sent, and the date output parsed with its configured format.
 */
package de.bellero.adept2.extensions.htmltemplates.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.util.Base64;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTML template activity: the page shows the input values HTML-escaped in place of their references, and the
 * fields the user sends back are written to the outputs of the same name.
 */
class HTMLTemplateEnvironmentTest
{
	/**
	 * The prefix s marks the string input name and i the integer input amount; the expected page
	 * shows their values, and the relative link from the form context in place of %BaseURL%.
	 */
	static final String FORM = "<p>Dear %s:name%, you owe %i:amount% EUR.</p><form action=\"%BaseURL%\"><input name=\"answer\"/>"
			+ "<input name=\"payday\"/></form>";

	@Test
	void showsTheInputsAndWritesTheSubmittedFields(@TempDir Path dataDir) throws Exception
	{
		AtomicReference<String> page = new AtomicReference<>();
		// Only the submitted fields are set; the other maps of the reply are empty and its last
		// three values null.
		HTTPReply reply = new HTTPReply(Map.of("answer", "paid <today>", "payday", "2026-12-24"), Map.of(), Map.of(), Map.of(), null,
				null, null);
		HTMLContext gui = GenericExeExecutionEnvironmentTest.htmlContext(reply, page);
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		// The value holds an ampersand and quotes, so the page has to show them as &amp; and
		// &quot;.
		in.put(param("name", AdeptDataType.STRING, null), "Tom & \"Jerry\"");
		// The integer input is a Long, and it appears in the page as plain 12.
		in.put(param("amount", AdeptDataType.INTEGER, null), 12L);
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericExeExecutionEnvironmentTest.run(HTMLTemplateEnvironment::new, "de.bellero.html.HTMLTemplate",
				"show", conf("DataDir", dataDir.toString(), "Form", Base64.encodeBytes(FORM.getBytes(StandardCharsets.UTF_8))), in,
				List.of(param("answer", AdeptDataType.STRING, null), param("payday", AdeptDataType.DATE, conf("DateFormat", "yyyy-MM-dd"))),
				closed, gui);
		assertTrue(closed.get());
		assertEquals("<p>Dear Tom &amp; &quot;Jerry&quot;, you owe 12 EUR.</p><form action=\"./form-4711\"><input name=\"answer\"/>"
				+ "<input name=\"payday\"/></form>", page.get());
		// The submitted value is stored unescaped: escaping applies only to what the page shows.
		assertEquals("paid <today>", dc.storedStringParameterValue("answer"));
		// Formats the stored Date with the same pattern and Locale.US, so the check compares text
		// and does not depend on the time zone's midnight.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		assertEquals("2026-12-24", day.format(dc.storedDateParameterValue("payday")));
	}
}
