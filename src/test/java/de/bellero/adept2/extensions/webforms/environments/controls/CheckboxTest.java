/*
 * Renders a checked, read-only `Checkbox` and imitates a browser submitting it. The generated
 * `<input>` tags are scanned, those a browser would send are kept, and the result is fed back to
 * the `DataManager`. The value must then reach the output parameter. The proxied activity answers
 * only `getParameters` and `getConfiguration`, pointing `DataDir` at a temporary folder. Any other
 * call throws, so the test fails if the component asks for more.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest;
import de.bellero.adept2.extensions.webforms.environments.WebFormComponent;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.model.execution.ActivityInstance;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A checked read-only checkbox in a web form that is posted back: its value reaches the output parameter.
 */
class CheckboxTest {

	/**
	 * JUnit creates a new temporary folder for each test and removes it afterwards.
	 */
	@TempDir
	File dataDir;

	@Test
	void aCheckedReadOnlyBoxPostsItsValue() {
		ActivityInstance activity = (ActivityInstance) Proxy.newProxyInstance(ActivityInstance.class.getClassLoader(),
				new Class<?>[] { ActivityInstance.class }, (p, m, a) -> {
					if (m.getName().equals("getParameters"))
						return Collections.emptySet();
					if (m.getName().equals("getConfiguration"))
						return AllExecutableComponentChecksTest.conf("DataDir", dataDir.getPath());
					throw new UnsupportedOperationException(m.getName());
				});
		WebFormComponent form = new WebFormComponent(activity);
		DataManager data = form.getDataManager();
		// Both the initial input value and the preselection are `yes`, which makes the box render
		// as checked.
		data.addInitialInputValue("agree", "yes");
		Checkbox box = new Checkbox();
		box.init(form);
		// The attributes are given in a mutable copy of the map.
		box.setAttributes(new HashMap<>(Map.of("name", "agree", "readonly", "readonly", "value", "", "preselection", "yes")));
		StringBuilder html = new StringBuilder();
		box.draw(html);

		// what the browser posts: the named inputs that are not disabled (checkboxes only when checked)
		Map<String, String> posted = new HashMap<>();
		// Inputs marked `disabled='disabled'` are skipped. Checkboxes count only when `checked`
		// appears as a standalone word after whitespace and before whitespace, a slash or the
		// tag's end.
		Matcher input = Pattern.compile("<input[^>]*>").matcher(html);
		while (input.find()) {
			String tag = input.group();
			if (tag.contains("disabled='disabled'") || (tag.contains("type='checkbox'") && !tag.matches(".*\\schecked[\\s/>].*")))
				continue;
			// Only single-quoted `name` and `value` attributes are read. An input lacking either
			// is ignored, and a later input with the same name replaces an earlier one in the map.
			Matcher name = Pattern.compile("name='([^']*)'").matcher(tag);
			Matcher value = Pattern.compile("value='([^']*)'").matcher(tag);
			if (name.find() && value.find())
				posted.put(name.group(1), value.group(1));
		}
		data.setPostedValues(posted);
		// Maps the output parameter `agreed` to the control `agree`, so its value is read from
		// what was posted under that name.
		data.addDataDestinationMapping("agreed", "agree");
		assertEquals("yes", data.getValueForOutputParameter("agreed", "STRING", null));
	}
}
