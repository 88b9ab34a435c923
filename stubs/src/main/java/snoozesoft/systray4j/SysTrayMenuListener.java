// Stand-in for the systray4j tray-icon library, which no registry serves: built on java.awt.SystemTray.
package snoozesoft.systray4j;

/**
 * Receives the clicks on a tray icon and the selections of its menu items.
 */
public interface SysTrayMenuListener
{
	void iconLeftClicked(SysTrayMenuEvent e);

	void iconLeftDoubleClicked(SysTrayMenuEvent e);

	void menuItemSelected(SysTrayMenuEvent e);
}
