/*
 * Runs a text console on standard input in its own thread, which the constructor starts. It reads
 * whitespace-separated commands. Available commands list every thread from the root thread group,
 * count RAP UI threads as active sessions, shorten the HTTP session timeout of registered UI
 * sessions, or end the console thread. Sessions are kept in a static list that other code fills
 * through registerSessionStore and deregisterSessionStore. That list is null until a StatusThread
 * is constructed, and each construction replaces it with an empty one, so registrations only count
 * after construction.
 */
package de.bellero.adept2.app.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.eclipse.rap.rwt.service.UISession;

/**
 * This class implements a console on the standard input to display some information on the server
 * status and activity. It displays a list of active threads and the number of active RAP sessions.
 * Additional it provides a command for invalidating the registered RAP sessions.
 */
public class StatusThread implements Runnable {

   /**
    * Contains a list of current active sessions.
    */
   private static List<UISession> sessions;


   /**
    * Each construction makes a fresh session list and starts another console thread on System.in.
    */
   public StatusThread() {
      sessions = new ArrayList<UISession>();
      new Thread(this).start();
   }


   @Override
   public void run() {
      Scanner scanner = new Scanner(System.in);
      System.out.print("web> ");
      // Reads token by token, so "t s" on one line runs two commands. The loop ends when standard
      // input closes.
      while (scanner.hasNext()) {
         String s = scanner.next();
         if (s.equalsIgnoreCase("threads") || s.equalsIgnoreCase("t")) {
            System.out.println("[WEB] Showing current threads.");
            ThreadGroup top = Thread.currentThread().getThreadGroup();
            // Climbs to the root thread group so the listing covers every group in the VM, not
            // just this thread's.
            while (top.getParent() != null) {
               top = top.getParent();
            }
            showGroupInfo("  ", top);
         } else if (s.equalsIgnoreCase("status") || s.equalsIgnoreCase("s")) {
            // --------------------------------------------------
            // Show some runtime information.
            // --------------------------------------------------
            showSessions();
         } else if (s.equalsIgnoreCase("close") || s.equalsIgnoreCase("c")) {
            // --------------------------------------------------
            // Invalidate all registered sessions.
            // --------------------------------------------------
            invalidateActiveSessions();
            System.out.println("[WEB] Closing of the server is not implemented yet.");
         } else if (s.equalsIgnoreCase("open") || s.equalsIgnoreCase("o")) {
            System.out.println("[WEB] Opening of the server is not implemented yet.");
         } else if (s.equalsIgnoreCase("osgi") || s.equalsIgnoreCase("x")) {
            // --------------------------------------------------
            // Stop displaying information and commands to access the server. Additional this command
            // is not reversible!
            // --------------------------------------------------
            System.out.println("Closing web console. Return to OSGi console.");
            @SuppressWarnings("deprecation")
            Thread webThread = Thread.currentThread();
            // Stops the console thread itself, ending the loop; no command leads back into it.
            webThread.stop();
         } else {
            // --------------------------------------------------
            // Display information how to use this console.
            // --------------------------------------------------
            System.out.println("[WEB] Commands of the web client console:");
            System.out
                  .println("[WEB] t, threads  : shows a list of current threads in VM");
            System.out
                  .println("[WEB] s, status   : shows a summary of active sessions and displays the server status");
            System.out
                  .println("[WEB] c, close    : invalidates all active sessions [and refuses further client requests]");
            System.out.println("[WEB] [o, open    : opens the server for client requests]");
            System.out.println("[WEB] x, osgi     : shutdown the web console and return to the OSGi console");
            System.out
                  .println("[WEB]                ATTENTION: Use this command with caution because it's not possible to return to the web console!");
         }
         System.out.print("web> ");
      }
   }


   public static void showGroupInfo(String indent, ThreadGroup group) {
      // activeCount is only an estimate, and a non-recursive enumerate fills at most that many
      // slots. Threads that ended meanwhile leave null entries, hence the null check below.
      Thread[] threads = new Thread[group.activeCount()];
      group.enumerate(threads, false);
      System.out.println(group);

      for (Thread t : threads) {
         if (null != t) {
            System.out.printf("%s%s -> %s is %sDaemon\n", indent, group.getName(), t, t.isDaemon() ? ""
                  : "no ");
         }
      }
      ThreadGroup[] activeGroups = new ThreadGroup[group.activeGroupCount()];
      group.enumerate(activeGroups, false);
      for (ThreadGroup g : activeGroups) {
         // Subgroups print with the indent doubled at each level: 2, then 4, then 8 spaces.
         showGroupInfo(indent + indent, g);
      }
   }


   public static void showSessions() {
      // Unlike the thread listing, this looks only at the current thread's own group,
      // non-recursively. It counts threads whose name contains "UIThread" anywhere.
      ThreadGroup top = Thread.currentThread().getThreadGroup();
      Thread[] threads = new Thread[top.activeCount()];
      top.enumerate(threads, false);
      int uiThreadCount = 0;
      for (Thread t : threads) {
         if (null != t) {
            Scanner scanner = new Scanner(t.getName());
            if (null != scanner.findInLine("UIThread")) {
               uiThreadCount++;
            }
         }
      }
      System.out.println("[WEB] Number of current active RAP sessions: " + uiThreadCount + ".");
   }


   private static void invalidateActiveSessions() {
      System.out.println("[WEB] Invalidating " + sessions.size() + " sessions...");
      for (UISession sessionStore : sessions) {
         try {
            // A one-second maximum inactive interval leaves expiry to the servlet container. A
            // failure on one session is ignored so the remaining sessions are still handled.
            sessionStore.getHttpSession().setMaxInactiveInterval(1);
         } catch (Exception e) {
            // just proceed...
         }
      }
      // give the server time to proceed the request
      try {
         // Waits three seconds before recounting, so the printed number reflects sessions the
         // container has already expired.
         Thread.sleep(3000);
         showSessions();
      } catch (InterruptedException e) {
         // just proceed...
      }
   }


   public static void registerSessionStore(UISession sessionStore) {
      // add accepts the same session more than once.
      sessions.add(sessionStore);
   }


   public static void deregisterSessionStore(UISession sessionStore) {
      // remove drops only the first equal entry, so a session registered twice stays listed once.
      sessions.remove(sessionStore);
   }
}
