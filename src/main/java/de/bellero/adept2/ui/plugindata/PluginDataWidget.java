/*
 * Lays out two columns: on the left a SupportedPluginsWidget listing plugins, on the right the
 * editing part for whichever plugin is selected. One PluginDataContainerController is built here
 * and shared with both children, and the controller's events drive all changes. On selection the
 * right-hand part is thrown away and rebuilt; on removal it is only cleared.
 */
package de.bellero.adept2.ui.plugindata;

import de.bellero.adept2.model.common.PluginDataContainer;

import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PluginDataWidget extends Composite {
	/**
	 * Turns controller events into editing-part updates so this widget never has to query the
	 * selection itself.
	 */
	protected class Listener extends PluginDataContainerController.PluginDataListener {
		@Override
		public void supportedPluginSelected(String pluginID) {
			updatePluginEditing(pluginID);
		}

		@Override
		public void supportedPluginRemoved(String pluginID) {
			updatePluginEditing(null);
		}
	}

	/**
	 * The current editing part in the second grid column, or null when no plugin is shown.
	 */
	protected Composite pluginDataEditing;
	protected final PluginDataContainerController controller;

	protected final FormToolkit toolkit;

	public PluginDataWidget(Composite parent, FormToolkit toolkit, PluginDataContainer pluginDataContainer, Map<String, String> knownPluginsPoints,
			Map<String, Set<String>> knownPointFields) {
		super(parent, SWT.NONE);

		setLayout(new GridLayout(2, false));

		this.toolkit = toolkit;

		controller = new PluginDataContainerController(knownPluginsPoints, knownPointFields);
		controller.addListener(new Listener());

		SupportedPluginsWidget supportedPluginsWidget = new SupportedPluginsWidget(this, toolkit, controller);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
		supportedPluginsWidget.setLayoutData(gridData);

		// Called only after both this widget's and the child's listeners are registered.
		controller.initPluginDataContainer(pluginDataContainer);
	}

	/**
	 * The old part is disposed first, so at most one editing part ever sits in the grid; a null ID
	 * leaves the column empty without a relayout.
	 */
	protected void updatePluginEditing(String pluginID) {
		if (pluginDataEditing != null) {
			pluginDataEditing.dispose();
			pluginDataEditing = null;
		}

		if (pluginID != null) {
			pluginDataEditing = new DefaultPluginDataEditingPart(this, toolkit, controller, pluginID);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			pluginDataEditing.setLayoutData(gridData);
			layout();
		}
	}

	/**
	 * Exposes the controller shared with the child widgets.
	 */
	public PluginDataContainerController getController() {
		return controller;
	}
}
