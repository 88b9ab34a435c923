/*
 * Keeps a tree of the plugins added so far in step with the controller and offers the remaining
 * known plugins in a combo. Button and tree clicks only call the controller; the tree and combo
 * are changed when the controller reports back through the inner Listener. Each tree item carries
 * its point and plugin IDs as data, and the combo is refilled after every add or remove.
 */
package de.bellero.adept2.ui.plugindata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates a widget containing a tree and a combo box with plus button at the
 * bottom. The tree shows all plugins and their associated extension point. If,
 * a plugin is selected, details about the plugin can be edited. To add a plugin
 * to the list, a available and supported plugin can be selected from the combo
 * box and added by clicking the plus button.
 */
public class SupportedPluginsWidget extends Composite {

	/**
	 * Keys under which addItem stores the two IDs on each TreeItem with setData.
	 */
	private static final String POINT_ID = "PointID";
	private static final String PLUGIN_ID = "PluginID";

	protected class Listener extends PluginDataContainerController.PluginDataListener {
		@Override
		public void supportedPluginAdded(String pointID, String pluginID) {
			TreeItem item = addItem(pointID, pluginID);
			// Selecting an item from code raises no SWT selection event, so the controller is told
			// of the selection explicitly on the next line.
			pluginList.setSelection(item);
			controller.supportedPluginSelected(pluginID);
			updateAvailablePlugins();
		}

		@Override
		public void supportedPluginRemoved(String pluginId) {
			// The item is found through pluginItems by plugin ID; once it leaves the tree,
			// updateAvailablePlugins offers the plugin in the combo again.
			pluginItems.get(pluginId).dispose();
			pluginItems.remove(pluginId);
			updateAvailablePlugins();
		}
	}

	protected final Tree pluginList;
	protected final Map<String, TreeItem> pluginItems = new HashMap<>();
	final Button removeButton;

	protected final Combo availableCombo;

	protected final PluginDataContainerController controller;

	public SupportedPluginsWidget(Composite parent, FormToolkit toolkit, PluginDataContainerController controller) {
		super(parent, SWT.NONE);

		this.controller = controller;

		setLayout(new FillLayout());

		controller.addListener(new Listener());

		Composite container = toolkit.createComposite(this);
		container.setBackground(getBackground());

		container.setLayout(new GridLayout(3, false));

		pluginList = toolkit.createTree(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		pluginList.setLayoutData(gridData);

		pluginList.setLinesVisible(true);
		pluginList.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The tree allows one selection only, so the first selected item is the clicked
				// one; its stored plugin ID, not its label, is passed on.
				String pluginID = (String) pluginList.getSelection()[0].getData(PLUGIN_ID);
				controller.supportedPluginSelected(pluginID);
			}
		});

		availableCombo = new Combo(container, SWT.DROP_DOWN);
        gridData = new GridData();
        availableCombo.setLayoutData(gridData);

        Button addButton = toolkit.createButton(container, "+", SWT.PUSH);
        addButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // -1 means no list entry is selected, so nothing is added.
                int i = availableCombo.getSelectionIndex();
                if(i == -1) {
                    return;
                }
                String item = availableCombo.getItem(i);

                // entries have the form "<point ID> / <plugin ID>"
                String[] split = item.split(Pattern.quote(" / "));
                String extensionPointID = split[0];
                String pluginID = split[1];

                // The tree is not touched here; its new item appears when the controller fires
                // supportedPluginAdded. Example: "Delegation / DefaultDelegationHandling" splits
                // into point "Delegation" and plugin "DefaultDelegationHandling", added with an
                // empty data map.
                controller.addSupportedPlugin(extensionPointID, pluginID, new HashMap<>());
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        gridData = new GridData();
        addButton.setLayoutData(gridData);

        removeButton = toolkit.createButton(container, " - ", SWT.PUSH);
        removeButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent e) {
                // With nothing selected the click does nothing.
                if(pluginList.getSelection().length < 1) {
                    return;
                }
                String pluginID = (String) pluginList.getSelection()[0].getData(PLUGIN_ID);
                // The tree item disappears through Listener.supportedPluginRemoved, and
                // PluginDataWidget clears its editing part from the same event.
                controller.removeSupportedPlugin(pluginID);
            }

            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        gridData = new GridData();
        removeButton.setLayoutData(gridData);

		// The tree is still empty here, so every known plugin is offered at first.
		updateAvailablePlugins();
	}

	protected TreeItem addItem(String pointID, String pluginID) {
		String text = formatEntry(pointID, pluginID);
		TreeItem item = new TreeItem(pluginList, SWT.NONE);
		item.setText(0, text);
		item.setData(POINT_ID, pointID);
		item.setData(PLUGIN_ID, pluginID);
		// Keyed by plugin ID, so a second item added for the same ID replaces the earlier mapping.
		pluginItems.put(pluginID, item);
		return item;
	}

	private String formatEntry(String pointID, String pluginID) {
		return pointID + " / " + pluginID;
	}

	/**
	 * Builds one entry per known plugin, in the map's iteration order, then drops those already in
	 * the tree.
	 */
	protected void updateAvailablePlugins() {
		List<String> available = new LinkedList<String>();
		Map<String, String> knownPointFields = controller.getKnownPluginsPoints();
		for (Map.Entry<String, String> entry : knownPointFields.entrySet()) {
			String pointID = entry.getValue();
			String pluginID = entry.getKey();
			String pp = formatEntry(pointID, pluginID);
			available.add(pp);
		}
		for (TreeItem item : pluginList.getItems()) {
			// Tree labels and combo entries are both built by formatEntry, so equal text means the
			// same plugin; for example, once "TimeData / TimeData" is in the tree, it is removed
			// from the combo.
			available.remove(item.getText());
		}

		availableCombo.setItems(available.toArray(new String[available.size()]));
	}
}
