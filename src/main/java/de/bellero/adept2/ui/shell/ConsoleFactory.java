/*
 * Builds an IOConsole and a Shell that reads from the console's input stream and writes to a new
 * output stream of it, then shows the console and runs the shell on its own thread. The
 * constructor does all the wiring, and openConsole must follow it to add the console, tie
 * workbench shutdown to the shell, and start the thread. When the shell's run returns, that thread
 * removes the console from the console manager.
 */
package de.bellero.adept2.ui.shell;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.shell.Shell;
import de.bellero.adept2.ui.shell.commands.GetActiveEditorCommand;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;

public class ConsoleFactory implements IConsoleFactory
{
    protected final IOConsole console;
    protected final Shell     shell;
    protected final ShellRunner shellRunner;

    public ConsoleFactory(Registry registry, ClientSessionFactory sessionFactory) throws ServiceNotKnownException
    {
        this.console = new IOConsole("ADEPT2Console", "ADEPT2Console", Images
                .getDescriptor(Images.SHELL_EDITOR));
        this.shell = new Shell(registry, sessionFactory, this.console.getInputStream(), this.console
                .newOutputStream());
        // Adds the active-editor command to the shell's command registry under "/".
        this.shell.getCommandRegistry().addCommandRunner("/", new GetActiveEditorCommand());
        this.shellRunner = new ShellRunner("ADEPT2Console-Thread"); 
    }

    public void openConsole()
    {
        ConsolePlugin plugin = ConsolePlugin.getDefault();
        IConsoleManager consoleManager = plugin.getConsoleManager();
        consoleManager.addConsoles(new IConsole[] { this.console });

        // Asking the shell to exit before shutdown lets the runner thread finish, and returning
        // true lets shutdown go on.
        PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener()
        {
            @Override
            public boolean preShutdown(IWorkbench workbench, boolean forced)
            {
                shell.exit();
                return true;
            }

            @Override
            public void postShutdown(IWorkbench workbench)
            {
            }
        });
        // Thread.start throws IllegalThreadStateException on a second call, so openConsole can
        // start the runner only once per factory.
        this.shellRunner.start();
    }
    
    protected class ShellRunner extends Thread
    {

        ShellRunner(String name)
        {
            super(name);
        }
        
        @Override
        public void run()
        {
            // Blocks until the shell stops, and only then removes the console.
            ConsoleFactory.this.shell.run();
            ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[]{ConsoleFactory.this.console});
        }
    }
}
