/*
 * Runs the server platform from main and shows a tray icon whose single menu item shuts it down.
 * main creates the platform first, then the tray menu, then blocks on a one-count latch. Selecting
 * the menu item calls the static stop, which terminates the platform, removes the tray icon and
 * releases the latch so main can finish.
 */
package de.bellero.adept2.applications.server;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import java.util.concurrent.CountDownLatch;

import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

public class ADEPT2ServerTrayBar implements SysTrayMenuListener
{
   public static final String IMAGE_PATH = "ui/icons/misc/";
   
   private SysTrayMenu menu;
   static final SysTrayMenuIcon[] icons = new SysTrayMenuIcon[] {
      new SysTrayMenuIcon(IMAGE_PATH + "duke.ico")};
   
   private static final String[] toolTips = new String[] {
   	"ADEPT2 Server rulez!", "brought to you by EXAMPLECORP"};   
 
   /**
    * Count of one: the single countDown in stop releases main.
    */
   private static final CountDownLatch shutdown = new CountDownLatch(1);

   /**
    * Static so that the static stop can terminate the platform that main created.
    */
   private static BelleRoPlatform platform;
   
   
   public ADEPT2ServerTrayBar()
   {
      createMenu();
   }
   
   public static void main(String[] args) throws AbortServiceException, InterruptedException
   {
   	// The platform is created before the tray menu, so the shutdown item appears only once startup
   	// has succeeded; an AbortServiceException ends main before any icon is shown.
   	platform = new BelleRoPlatform(new SystemPropertyProvider(true, true));
   	new ADEPT2ServerTrayBar();
   	System.out.println("ADEPT2-Server started");
      // Blocks the main thread until stop counts the latch down, so main finishes only after
      // shutdown.
      shutdown.await();
      System.out.println("Have a nice day.");
   }
   
   public static void stop()

   {
      System.out.println("shutting down...");
      if (platform != null) platform.terminate();
      // The tray is disposed before the latch is released, so the icon is gone by the time main
      // prints its final line.
      SysTrayMenu.dispose();
      shutdown.countDown();
   }
   
   void createMenu()
   {
      SysTrayMenuItem itemExit = new SysTrayMenuItem("Shutdown ADEPT2-Server","shutdown");
      itemExit.addSysTrayMenuListener(this);
      
      menu = new SysTrayMenu(icons[0],toolTips[0]);
      menu.addItem(itemExit);
   }
   
   /* (non-Javadoc)
    * @see snoozesoft.systray4j.SysTrayMenuListener#iconLeftClicked(snoozesoft.systray4j.SysTrayMenuEvent)
    */
   @Override
   public void iconLeftClicked(SysTrayMenuEvent e)
   {}
   
   /* (non-Javadoc)
    * @see snoozesoft.systray4j.SysTrayMenuListener#iconLeftDoubleClicked(snoozesoft.systray4j.SysTrayMenuEvent)
    */
   @Override
   public void iconLeftDoubleClicked(SysTrayMenuEvent e)
   {}   
   
   /* (non-Javadoc)
    * @see snoozesoft.systray4j.SysTrayMenuListener#menuItemSelected(snoozesoft.systray4j.SysTrayMenuEvent)
    */
   @Override
   public void menuItemSelected(SysTrayMenuEvent e)
   {
      // Matches the action command given to the exit item in createMenu; any other command is
      // ignored.
      if(e.getActionCommand().equals("shutdown"))
      {
      	stop();
      }
   }
}
