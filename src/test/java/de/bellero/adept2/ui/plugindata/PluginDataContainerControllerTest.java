/*
 * Drives one PluginDataContainerController through a fixed sequence against a
 * DefaultPluginDataContainer, checking the container and the listener events after each step. The
 * order matters: initPluginDataContainer must come first so later edits have a target. The final
 * updatePluginEntry on mail fails only because mail was removed just before it.
 */
package de.bellero.adept2.ui.plugindata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The plug-in data editor's controller: it starts from the edited element's plug-ins, and every
 * added plug-in, changed entry and removal is written through to that element and told to the
 * widgets.
 */
class PluginDataContainerControllerTest {

	@Test
	void editsAreWrittenThroughToTheEditedContainer() {
		Map<String, PluginData> datas = Map.of("mail", new DefaultPluginData("mail", Map.of("to", "a@b.de")));
		DefaultPluginDataContainer node = new DefaultPluginDataContainer(Map.of("notify", Set.of("mail")), datas, null);
		// The first map pairs both plug-in IDs, mail and sms, with the extension point notify; the
		// second map is empty.
		PluginDataContainerController controller = new PluginDataContainerController(Map.of("mail", "notify", "sms", "notify"), Map.of());
		List<String> events = new ArrayList<>();
		// Each event is recorded as "+point/plugin" or "-plugin", so the whole sequence can be
		// compared as one list.
		controller.addListener(new PluginDataContainerController.PluginDataListener() {
			@Override
			public void supportedPluginAdded(String pointID, String pluginID) {
				events.add("+" + pointID + "/" + pluginID);
			}

			@Override
			public void supportedPluginRemoved(String pluginID) {
				events.add("-" + pluginID);
			}
		});

		// Initialising reports the already supported mail plug-in as added, which is the first of
		// the three events checked below.
		controller.initPluginDataContainer(node);
		assertEquals(Map.of("to", "a@b.de"), controller.getPluginData("mail"));

		// Adding an entry to an existing plug-in keeps its other entries.
		controller.updatePluginEntry("mail", "subject", "Hallo");
		assertEquals(Map.of("to", "a@b.de", "subject", "Hallo"), node.getPluginData("mail").getPluginData());

		// The new plug-in joins the existing set of its point, and its initial entries are stored
		// with it.
		controller.addSupportedPlugin("notify", "sms", Map.of("number", "0171"));
		assertEquals(Map.of("notify", Set.of("mail", "sms")), node.getSupportedPlugins());
		assertEquals("0171", node.getPluginData("sms").getPluginDataEntry("number"));

		controller.removeSupportedPlugin("mail");
		assertEquals(Map.of("notify", Set.of("sms")), node.getSupportedPlugins());
		assertNull(node.getPluginData("mail"));
		assertEquals(List.of("+notify/mail", "+notify/sms", "-mail"), events);

		// An entry update for a plug-in that is no longer supported is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> controller.updatePluginEntry("mail", "to", "x"));
		// A container built afresh from the controller holds only what survived the edits.
		assertEquals(Map.of("notify", Set.of("sms")), controller.createPluginDataContainer().getSupportedPlugins());
	}
}
