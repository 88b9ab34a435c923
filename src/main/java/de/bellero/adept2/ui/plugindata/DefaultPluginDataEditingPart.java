package de.bellero.adept2.ui.plugindata;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.util.CheckReport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Creates an editing part for the given plugin containing at least the
 * specified fields. If no fields are specified, only the known entries
 * retrieved from the plugin data container are shown.
 */
public class DefaultPluginDataEditingPart extends Composite {
	/**
	 * Wraps an entry (namely, a plugin field with key and value).
	 */
	public class EntryWidget extends Composite {
		/**
		 * @param parent
		 *            the SWT parent.
		 * @param key
		 *            the key of the entry.
		 * @param value
		 *            the value of the entry.
		 * @param icon
		 *            the icon to deliver meta-information about the entry (such as info, warning or error).
		 */
		public EntryWidget(Composite parent, String key, String value, CheckReport.ResultType icon, String iconToolTip) {
			// EntryWidget is an inner class and reads the outer toolkit, controller and pluginID,
			// so it may only be built after the outer constructor has set them.
			super(parent, SWT.NONE);

			setLayout(new FillLayout());

			Composite container = toolkit.createComposite(this);
			container.setBackground(getBackground());

			// Three columns: key label, value text and status icon.
			container.setLayout(new GridLayout(3, false));

			// key
			toolkit.createLabel(container, key);

			final Text valueText = toolkit.createText(container, value, SWT.SINGLE | SWT.BORDER);
			GridData gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
			valueText.setLayoutData(gridData);

			valueText.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
				}

				public void keyReleased(KeyEvent e) {
					// This fires on every key release, including keys that do not change the text,
					// so the controller always receives the full current text.
					controller.updatePluginEntry(pluginID, key, valueText.getText());
				}
			});

			final Label iconLabel = toolkit.createLabel(container, "", SWT.NONE);
			String imageName;
			// Any type other than OK, INFO or WARNING falls through to the error image. A null
			// icon throws here.
			switch (icon) {
				case OK:
					imageName = null;
					break;
				case INFO:
					imageName = "/images/misc/info_tsk.gif";
					break;
				case WARNING:
					imageName = "/images/misc/warning_tsk.gif";
					break;
				case FAILURE:
				default:
					imageName = "/images/misc/error_tsk.gif";
					break;
			}
			// For OK the image stays null, so the label shows nothing.
			Image image = null;
			if (imageName != null) {
				image = Activator.getDefault().getImageOrFromDesc(imageName, Misc::getDescriptor);
			}
			iconLabel.setImage(image);
			iconLabel.setToolTipText(iconToolTip);
		}
	}

	/**
	 *
	 * @param parent
	 *            the SWT parent.
	 * @param toolkit
	 *            an instance of FormToolkit.
	 * @param controller
	 *            the controller managing all plugin data filed.
	 * @param pluginID
	 *            the plugin, this entry editing part belongs to.
	 */
	public DefaultPluginDataEditingPart(Composite parent, FormToolkit toolkit, final PluginDataContainerController controller, String pluginID) {
		super(parent, SWT.NONE);

		setLayout(new FillLayout());

		// These must be assigned before any EntryWidget is created below, because the entries read
		// them.
		this.toolkit = toolkit;
		this.controller = controller;
		this.pluginID = pluginID;

		Composite container = toolkit.createComposite(this);
		container.setBackground(getBackground());

		container.setLayout(new GridLayout(1, false));

		Composite entryContainer = toolkit.createComposite(container);
		entryContainer.setLayout(new FillLayout(SWT.VERTICAL));

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		entryContainer.setLayoutData(gridData);

		// Union of the preset fields for this plugin and the keys it already stores. The HashSet
		// lists each key once, in no fixed order.
		Set<String> keys = new HashSet<>();
		if (controller.getKnownPointFields().containsKey(pluginID)) {
			keys.addAll(controller.getKnownPointFields().get(pluginID));
		}
		Map<String, String> data = controller.getPluginData(pluginID);
		keys.addAll(data.keySet());
		for (String key : keys) {
			String value = data.get(key);

			// A preset field with no stored value is shown as an empty text.
			if (value == null) {
				value = "";
			}

			// Every entry starts with status OK and an empty tooltip.
			EntryWidget entryWidget = new EntryWidget(entryContainer, key, value, CheckReport.ResultType.OK, "");
			entryWidgets.put(key, entryWidget);
		}
	}

	protected final String pluginID;
	protected final PluginDataContainerController controller;
	protected final FormToolkit toolkit;
	private final Map<String, EntryWidget> entryWidgets = new HashMap<>();
}
