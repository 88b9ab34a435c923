// Stand-in for the systray4j tray-icon library, which no registry serves: built on java.awt.SystemTray.
package snoozesoft.systray4j;

import java.awt.AWTException;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An icon in the system tray with a tool tip and a menu. The icon is shown as soon as it is created.
 */
public class SysTrayMenu
{
	/** All icons shown, removed by {@link #dispose()}. */
	private static final List<TrayIcon> shown = new CopyOnWriteArrayList<>();

	private final PopupMenu popup = new PopupMenu();

	/**
	 * @throws UnsupportedOperationException if the platform has no system tray
	 */
	public SysTrayMenu(SysTrayMenuIcon icon, String toolTip)
	{
		if (!SystemTray.isSupported())
			throw new UnsupportedOperationException("The system tray is not supported on this platform.");
		// The tray icon gets no mouse or action listener in this stub, so clicks on it reach no
		// SysTrayMenuListener, unlike systray4j, which reports left clicks and double clicks.
		TrayIcon trayIcon = new TrayIcon(icon.getImage(), toolTip, popup);
		trayIcon.setImageAutoSize(true);
		try
		{
			SystemTray.getSystemTray().add(trayIcon);
		}
		catch (AWTException e)
		{
			throw new UnsupportedOperationException("The icon could not be added to the system tray.", e);
		}
		shown.add(trayIcon);
	}

	public void addItem(SysTrayMenuItem item)
	{
		popup.add(item.item);
	}

	/** Removes all icons from the system tray. */
	public static void dispose()
	{
		for (TrayIcon icon : shown)
			SystemTray.getSystemTray().remove(icon);
		shown.clear();
	}
}
