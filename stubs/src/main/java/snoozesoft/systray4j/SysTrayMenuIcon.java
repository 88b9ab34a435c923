// Stand-in for the systray4j tray-icon library, which no registry serves: built on java.awt.SystemTray.
package snoozesoft.systray4j;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * The image of a tray icon, read from a file (relative paths against the working directory).
 */
public class SysTrayMenuIcon
{
	private final String fileName;

	public SysTrayMenuIcon(String fileName)
	{
		this.fileName = fileName;
	}

	Image getImage()
	{
		return Toolkit.getDefaultToolkit().getImage(fileName);
	}
}
