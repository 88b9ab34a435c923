package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultActivityModelFactory;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Finishing the wizard on an existing entry keeps what the wizard does not show: the entry's restrictions, plug-in
 * data and user attributes. Needs a display (xvfb-run).
 */
class ConfigurationEntryWizardTest
{
	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	@Test
	void finishingAnEditedEntryKeepsItsRestrictionsPluginDataAndAttributes()
	{
		Display.getDefault();
		ActivityModelFactory amf = new DefaultActivityModelFactory();
		ConfigurationEntry original = amf.createConfigurationEntry("timeout", "seconds to wait", AdeptDataType.INTEGER, true,
				new String[] { "10", "20" }, amf.createPluginDataContainer(null, Map.of("editor", amf.createPluginData("editor", Map.of("k", "v")))),
				Map.of("unit", "s"));
		ConfigurationEntryWizard wizard = new ConfigurationEntryWizard(original, false, amf, null);
		wizard.addPages();
		wizard.performFinish();

		ConfigurationEntry edited = wizard.getEntry();
		assertEquals("seconds to wait", edited.getDescription());
		assertArrayEquals(new String[] { "10", "20" }, edited.getRestrictions());
		assertEquals(Set.of("editor"), edited.getPluginDatas().keySet());
		assertEquals(Map.of("unit", "s"), edited.getUserAttributes());
	}
}
