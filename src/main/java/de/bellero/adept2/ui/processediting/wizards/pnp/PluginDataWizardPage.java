/*
 * A wizard page that edits the wizard node's plug-in data in a PluginDataWidget. createControl
 * starts the widget on an empty container, using fixed display labels and field names for two
 * plug-in points. It then registers every plug-in the node supports, together with that plug-in's
 * current data. getPluginDataContainer builds a new container from the widget's controller, so it
 * works only after createControl has run.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.ui.plugindata.PluginDataWidget;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PluginDataWizardPage extends WizardPage {

	private PluginDataWidget pluginDataWidget = null;
	private final PluginDataContainer pluginDataContainer;
	private final NodePnPWizardData nodeData;

	/**
	 * 
	 * @param nodeData
	 *            the node data providing the node's plug-in data
	 */
	public PluginDataWizardPage(NodePnPWizardData nodeData) {
		super("Plug-in Data");
		this.nodeData = nodeData;
		// The node itself is the container the page reads supported plug-ins and their data from.
		this.pluginDataContainer = nodeData.getNode();
		setTitle("Plug-in Data");
		setDescription("Enter the plug-in data for the node (optional step).");
	}

	@Override
	public void createControl(Composite parent) {
		// The widget starts empty; the node's existing data reaches it only through the
		// addSupportedPlugin calls below.
		DefaultPluginDataContainer pluginData = new DefaultPluginDataContainer();

		// Maps a plug-in point ID to the label the widget displays for it.
		Map<String, String> knownPluginsPoints = new HashMap<String, String>();
		knownPluginsPoints.put("DefaultDelegationHandling", "Delegation");
		knownPluginsPoints.put("TimeData", "TimeData");

		// Lists the field names known for each plug-in point, with keys matching the label map
		// above.
		Map<String, Set<String>> knownPointFields = new HashMap<String, Set<String>>();
		Set<String> delPointFields = new HashSet<String>();
		delPointFields.add("DelegationRule");
		knownPointFields.put("DefaultDelegationHandling", delPointFields);

		Set<String> timePointFields = new HashSet<String>();
		timePointFields.add("DueTime");
		timePointFields.add("Complexity");
		knownPointFields.put("TimeData", timePointFields);

		// The colours use the parent's foreground so the form toolkit's widgets match the
		// surrounding wizard.
		FormColors colors = new FormColors(parent.getDisplay());
		colors.setForeground(parent.getForeground());
		FormToolkit toolkit = new FormToolkit(colors);

		pluginDataWidget = new PluginDataWidget(parent, toolkit, pluginData, knownPluginsPoints, knownPointFields);

		// The supported-plugins map goes from a plug-in point to a set of plug-in IDs; each pair
		// is registered with that plug-in's current data.
		for (Map.Entry<String, Set<String>> entry : pluginDataContainer.getSupportedPlugins().entrySet()) {
			for (String pluginID : entry.getValue()) {
				pluginDataWidget.getController().addSupportedPlugin(entry.getKey(), pluginID, pluginDataContainer.getPluginData(pluginID).getPluginData());
			}
		}

		setControl(pluginDataWidget);
	}

	public PluginDataContainer getPluginDataContainer() {
		return pluginDataWidget.getController().createPluginDataContainer();
	}
}
