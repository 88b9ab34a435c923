// Stand-in for the systray4j tray-icon library, which no registry serves: built on java.awt.SystemTray.
package snoozesoft.systray4j;

import java.awt.MenuItem;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An entry of the menu of a tray icon; tells its listeners when it is selected.
 */
public class SysTrayMenuItem
{
	final MenuItem item;

	private final String actionCommand;

	private final List<SysTrayMenuListener> listeners = new CopyOnWriteArrayList<>();

	public SysTrayMenuItem(String label, String actionCommand)
	{
		this.actionCommand = actionCommand;
		this.item = new MenuItem(label);
		this.item.setActionCommand(actionCommand);
		this.item.addActionListener(e -> {
			SysTrayMenuEvent event = new SysTrayMenuEvent(this, this.actionCommand);
			for (SysTrayMenuListener l : listeners)
				l.menuItemSelected(event);
		});
	}

	public void addSysTrayMenuListener(SysTrayMenuListener listener)
	{
		listeners.add(listener);
	}
}
