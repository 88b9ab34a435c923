/*
 * Opens a standalone SWT window showing a PluginDataWidget over an empty
 * DefaultPluginDataContainer, with two plugins offered for adding, and runs the event loop until
 * the window closes.
 */
package de.bellero.adept2.ui.plugindata;

import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class Main {

	public static void main(String[] args) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());

		DefaultPluginDataContainer pluginData = new DefaultPluginDataContainer();

		// Keys are plugin IDs and values are their extension point IDs; SupportedPluginsWidget
		// turns each pair into a combo entry such as "Delegation / DefaultDelegationHandling".
		Map<String, String> knownPluginsPoints = new HashMap<String, String>();
		knownPluginsPoints.put("DefaultDelegationHandling", "Delegation");
		knownPluginsPoints.put("TimeData", "TimeData");

		// Keyed by plugin ID; the editing part lists these field names even when the container
		// holds no value for them.
		Map<String, Set<String>> knownPointFields = new HashMap<String, Set<String>>();

		Set<String> delPointFields = new HashSet<String>();
		delPointFields.add("DelegationRule");
		knownPointFields.put("DefaultDelegationHandling", delPointFields);

		Set<String> timePointFields = new HashSet<String>();
		timePointFields.add("DueTime");
		timePointFields.add("Complexity");
		knownPointFields.put("TimeData", timePointFields);

		FormToolkit toolkit = new FormToolkit(shell.getDisplay());

		shell.setLayout(new FillLayout());

		new PluginDataWidget(shell, toolkit, pluginData, knownPluginsPoints, knownPointFields);

		shell.pack();
		shell.open();
		// main returns only once the shell has been closed and disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
