// Stand-in for the systray4j tray-icon library, which no registry serves: built on java.awt.SystemTray.
package snoozesoft.systray4j;

import java.util.EventObject;

/**
 * A click on a tray icon or the selection of one of its menu items.
 */
public class SysTrayMenuEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final String actionCommand;

	public SysTrayMenuEvent(Object source, String actionCommand)
	{
		super(source);
		this.actionCommand = actionCommand;
	}

	/** @return the action command of the selected item, or <code>null</code> for a click on the icon */
	public String getActionCommand()
	{
		return actionCommand;
	}
}
