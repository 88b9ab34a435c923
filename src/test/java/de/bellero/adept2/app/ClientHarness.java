/*
 * Runs a scripted test of the client workbench from inside its splash handler and writes down what
 * the windows showed. init boots the client platform, logs in and registers platform and service,
 * then starts a poll on the display's timer that repeats every 500 ms: typeInto while the log-in
 * dialogue is open, watchWorkbench once the workbench runs. Each round collects the texts of all
 * visible shells through texts and controls, tries at most one step of harness.press through press
 * and its helpers, and checks the texts against harness.expect through seen. The static field
 * selected links the steps: row, tree, figure and graph clicks set it, and menu, nomenu and expand
 * steps work on it. All of this runs on the UI thread; the result goes to texts.txt and screen.png
 * through finish and result before the workbench closes.
 */
package de.bellero.adept2.app;

import de.bellero.adept2.BelleRoApplication;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.ui.login.Activator;
import de.bellero.adept2.ui.login.LoginDialogue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.GtkAllocation;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.ErrorEditorPart;
import org.eclipse.ui.internal.ErrorViewPart;
import org.eclipse.ui.splash.AbstractSplashHandler;

/**
 * The log-in splash of an Eclipse client behind its licence check, for {@link ClientWindowsTest}: a fragment of the
 * application bundle binds it to a product that runs the application's own IApplication. It does what the log-in
 * splash of the application does, except that the client platform is booted by TestPlatform from
 * <code>conf/client</code> (the shipped client configuration less its licence manager lines) instead of by new
 * BelleRoPlatform(): it logs in (through the real LoginDialogue, or directly as InstanceStarter does), hands the
 * session factories to the client service and registers platform and service; then the application's workbench
 * starts. It then waits for the texts the test expects in the windows, writes what it saw and a screenshot, and
 * closes the workbench.
 * <p>
 * System properties: harness.dir (folder of the client platform and of the results), harness.serverPort,
 * harness.login ("direct:USER:ORGPOS:PASSWORD", or "dialogue:USER:PASSWORD": typed into the dialogue, which is
 * closed once the expected texts show), harness.expect (texts separated by '|'), harness.command (a command id to
 * execute once the window is open, optional), harness.press (texts separated by '|' of buttons or tool items (or their
 * tool tips) to press, table or tree rows to select, "type:TEXT" to type into a dialogue's empty text field after it or
 * "menu:ITEM" (or "menu:SUB MENU>ITEM") to press in the context menu of the row selected last, "open:TEXT" to open the
 * table row that shows TEXT in any column (or the tree row) as a double click does, "preference:KEY" to write the value
 * the application's bundle reads for the preference as "preference:KEY=VALUE" into the texts, "menubar:MENU>ITEM" to
 * press an item of the window's menu bar (its menu opened by a click on the screen), "tab:TEXT" to select a tab,
 * "replace:OLD>NEW" to type NEW into a dialogue's text field that shows OLD, "file:PATH" to choose a file in the open
 * file dialogue, "message:BUTTON" to answer the open message box, "idle" to wait until no operation or user job runs,
 * "link:TEXT" to activate a hyperlink whose text begins with
 * TEXT, "node:NAME" to click the node or data element NAME of a process graph in an editor and "edge:FROM>TO" the
 * control edge between two of its nodes (a following "menu:" step opens the graph's context menu), "expand:ROW" to
 * expand a tree row, "close-editors" to close the editors without saving them,
 * "browser:SCRIPT" to run a JavaScript function body in the visible browsers until it returns true, each in turn once
 * a control shows it, optional; the texts
 * written name each pressed one as "pressed:TEXT"), harness.timeout (seconds).
 * <p>
 * More steps: "size:WIDTHxHEIGHT" sizes the workbench window; "figure:TEXT" clicks the figure of a graph that shows
 * TEXT where the graph's canvas shows it (its context menu is then the one of "menu:"); "row:TEXT" selects a table row
 * that shows TEXT in any column; "check:TEXT" checks a row of a check table; "command:ID(PARAMETER=VALUE,...)"
 * executes a command with its parameters; "wait:TEXT" waits for a control to show TEXT, "nomenu:ITEM" for the context
 * menu of "menu:" to offer no enabled ITEM; "back:N:STEP" takes the N steps before it again while STEP is not possible
 * yet; "await:FILE" waits until the file exists; "copy:FROM>TO" copies a file (creating TO's folders);
 * "field:LABEL>VALUE" types VALUE into the editable text field that follows the label LABEL in a window, "box:LABEL"
 * presses the check box that follows the label LABEL; "nobox:LABEL" waits for the check box that follows the label
 * LABEL to be disabled, "tip:LABEL>TIP" for the label that follows it to show the tool tip TIP ("tip:LABEL>" for
 * none); "click:LABEL" clicks the text (a label) that follows the label LABEL; "enter:TEXT" types TEXT as "type:" does
 * and presses Enter in the field; "tab:TEXT" selects a tab of the properties view too; "background" clicks the empty
 * corner of the active editor's graph. The texts (expected and written) name the clipboard's text as
 * "clipboard:TEXT".
 */
public class ClientHarness extends AbstractSplashHandler
{
	/**
	 * harness.dir must be set, or Paths.get throws while the splash handler is constructed; the
	 * client platform is created under dir/client and both result files are written directly into
	 * dir.
	 */
	private final Path dir = Paths.get(System.getProperty("harness.dir"));

	/**
	 * split takes a regular expression, so the bar is escaped: "Ready|Tasks" gives two expected
	 * texts, and each must be contained in at least one collected text.
	 */
	private final List<String> expected = Arrays.asList(System.getProperty("harness.expect").split("\\|"));

	/**
	 * One absolute point on the System.nanoTime clock that every poll compares against, so a
	 * single budget covers the log-in dialogue and the workbench together; with the default of 240
	 * seconds it lies 240 000 000 000 ns after construction.
	 */
	private final long deadline = System.nanoTime() + Long.getLong("harness.timeout", 240) * 1_000_000_000L;

	/**
	 * Set before the command is executed, so a command that throws is reported once and never
	 * tried again.
	 */
	private boolean commandDone;

	/**
	 * With no harness.press the list is empty, and then the run ends as soon as the expected texts
	 * show.
	 */
	private final List<String> presses = System.getProperty("harness.press") == null ? List.of()
			: Arrays.asList(System.getProperty("harness.press").split("\\|"));

	/**
	 * Index of the next step of presses; it grows only when a step reports success and shrinks by
	 * N on a "back:N:STEP" step, so it always lies between 0 and presses.size().
	 */
	private int pressed;

	/**
	 * Set by a round that already saw the splash gone and all expected texts; the closing
	 * condition asks for it from the previous round, so the window gets one more round to paint
	 * before the screenshot.
	 */
	private boolean ready;

	/**
	 * The control whose row a step selected last.
	 */
	private static Control selected;

	/**
	 * The preferences that "preference:" steps read, as "preference:KEY=VALUE".
	 */
	private static final List<String> preferences = new ArrayList<>();

	/**
	 * Called by the workbench on the UI thread before its window exists; every failure path below
	 * cancels start-up, so no workbench window opens after a failed platform start or log-in.
	 */
	@Override
	public void init(Shell splash)
	{
		super.init(splash);
		IProduct product = Platform.getProduct();
		String app = product.getApplication();
		// The limit of 4 keeps colons inside the last field: "direct:U:3:p:q" gives user U,
		// organisational position 3 and password "p:q".
		String[] login = System.getProperty("harness.login").split(":", 4);
		TestPlatform client;
		ClientService service;
		try
		{
			// The properties path is relative to the working directory; the only override is the
			// ServerPort configuration variable, taken from harness.serverPort.
			client = TestPlatform.start(Paths.get("conf", "client", "ADEPT2.properties"), dir.resolve("client"),
					Map.of("ConfigurationManager.confVar.ServerPort", System.getProperty("harness.serverPort")));
			service = client.getClientService();
		}
		catch (Exception e)
		{
			// The start failure becomes the only line of texts.txt, so the test sees why nothing
			// else was written.
			result(List.of("platform did not start: " + e));
			BelleRoApplication.cancelStartup(e);
			return;
		}
		ClientSessionFactory[] factories = null;
		// Direct log-in parses the third field as a long; a non-number throws
		// NumberFormatException, which the catch below turns into a result line while factories
		// stays null.
		if (login[0].equals("direct"))
		{
			try
			{
				factories = new ClientSessionFactory[] { service.getAuthentication().authenticate(login[1], Long.parseLong(login[2]), login[3]) };
			}
			catch (Exception e)
			{
				result(List.of("direct log-in failed: " + e));
			}
		}
		else
		{
			// The application id without its last segment names the bundle: an id
			// "a.b.application" gives "a.b".
			LoginDialogue dialogue = new LoginDialogue(getSplash(), service.getAuthentication(), product.getName(), app.substring(0, app.lastIndexOf('.')));
			// The typing is scheduled before open because open runs the dialogue's own event loop
			// and returns only once it closes; the timer fires inside that loop.
			getSplash().getDisplay().timerExec(500, () -> typeInto(dialogue, login[1], login[2], false));
			dialogue.open();
			if (dialogue.wasAuthenticationSuccessful())
			{
				factories = dialogue.getClientSessionFactories();
			}
		}
		// No factories means the direct log-in failed or the dialogue closed without a successful
		// authentication; the platform is then terminated and start-up cancelled without an
		// exception.
		if (factories == null)
		{
			client.terminate();
			BelleRoApplication.cancelStartup(null);
			return;
		}
		// The service gets the session factories before platform and service are registered; the
		// workbench watch starts only after both.
		service.setAuthenticatedAgents(factories);
		Activator.registerPlatform(client, service);
		getSplash().getDisplay().timerExec(500, this::watchWorkbench);
	}

	/**
	 * Types user and password into the log-in dialogue and presses OK, then waits for the expected texts and closes
	 * the dialogue (and any message box over it).
	 */
	private void typeInto(LoginDialogue dialogue, String user, String password, boolean typed)
	{
		Shell shell = dialogue.getShell();
		// A null shell means the dialogue has not opened yet; the check retries every 500 ms, and
		// after the deadline it falls through and returns below.
		if (shell == null && System.nanoTime() < deadline)
		{
			// the dialogue is not open yet
			Display.getCurrent().timerExec(500, () -> typeInto(dialogue, user, password, typed));
			return;
		}
		if (shell == null || shell.isDisposed())
		{
			return;
		}
		Display display = shell.getDisplay();
		// Only the first round types: text fields with the SWT.PASSWORD style get the password,
		// every other text field gets the user, and the button whose data is the Integer 0 is
		// pressed.
		if (!typed)
		{
			for (Control c : controls(shell))
			{
				if (c instanceof Text)
				{
					((Text) c).setText((c.getStyle() & SWT.PASSWORD) != 0 ? password : user);
				}
				else if (c instanceof Button && Integer.valueOf(0).equals(c.getData()))
				{
					// OK: later, as a click would, since a message box it opens blocks until closed
					display.asyncExec(() -> c.notifyListeners(SWT.Selection, null));
				}
			}
		}
		// The texts come from all shells, including a message box the OK button opened, so
		// expected texts can also be messages of a failed log-in.
		Set<String> texts = texts(display);
		if (seen(texts) || System.nanoTime() > deadline)
		{
			finish(texts);
			// Every shell but the dialogue and the splash is disposed first, since a message box
			// still open over the dialogue would block its closing.
			for (Shell s : display.getShells())
			{
				if (s != shell && s != getSplash())
				{
					s.dispose();
				}
			}
			dialogue.close();
			return;
		}
		display.timerExec(500, () -> typeInto(dialogue, user, password, true));
	}

	/**
	 * Waits for the workbench window and the expected texts in it, then closes the workbench.
	 */
	private void watchWorkbench()
	{
		Display display = Display.getCurrent();
		// Until the workbench has a window, only the deadline can end the poll; finish then writes
		// whatever shells are visible, and no close is attempted.
		if (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0)
		{
			if (System.nanoTime() > deadline)
			{
				finish(texts(display));
				return;
			}
			display.timerExec(500, this::watchWorkbench);
			return;
		}
		String command = System.getProperty("harness.command");
		if (command != null && !commandDone)
		{
			commandDone = true;
			// without a window manager nothing activates the window: as a click into it would
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			window.getShell().forceActive();
			IWorkbenchPage page = window.getActivePage();
			// getPart(true) creates the first view of the page if needed and makes it the active
			// part before the command runs; a page without any view fails here.
			page.activate(page.getViewReferences()[0].getPart(true));
			try
			{
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
			}
			catch (Exception e)
			{
				System.out.println("HARNESS command failed: " + e);
				e.printStackTrace(System.out);
			}
		}
		// each text to press in turn, once a control shows it
		if ((command == null || commandDone) && pressed < presses.size() && press(display, presses.get(pressed)))
		{
			// At most one step per round: the index moves only when press reports the step done,
			// so a step that is not possible yet is simply tried again 500 ms later.
			pressed++;
		}
		// a step "back:N:STEP" that is not possible yet takes the N steps before it again
		else if ((command == null || commandDone) && pressed < presses.size() && presses.get(pressed).startsWith("back:"))
		{
			// Example: steps "open:X", "menu:Y", "back:2:wait:Z" with pressed at 2 and Z not
			// showing yet: pressed drops to 0, so open:X and menu:Y run again in the next rounds
			// before Z is checked once more.
			pressed -= Integer.parseInt(presses.get(pressed).split(":")[1]);
		}
		// Texts are read after the step, but steps that act through asyncExec show their effect
		// only in a later round.
		Set<String> texts = texts(display);
		// the workbench takes the splash down once its window is open; one more round paints the window
		boolean shown = getSplash() == null || getSplash().isDisposed();
		// The run ends when the splash is gone, the expected texts show in this round and showed
		// in the previous one, and all steps are done, or at the deadline. At the deadline with 3
		// of 5 steps done, only the first 3 are written as "pressed:" lines, so the result shows
		// where it stopped.
		if ((shown && seen(texts) && ready && pressed == presses.size()) || System.nanoTime() > deadline)
		{
			presses.subList(0, pressed).forEach(p -> texts.add("pressed:" + p));
			finish(texts);
			// message boxes over the window would block its closing
			for (Shell s : display.getShells())
			{
				// Any shell that is not a workbench window's shell is disposed, including the
				// splash if it still exists.
				if (Arrays.stream(PlatformUI.getWorkbench().getWorkbenchWindows()).noneMatch(w -> w.getShell() == s))
				{
					s.dispose();
				}
			}
			PlatformUI.getWorkbench().close();
			return;
		}
		// Recomputed every round, so a round in which an expected text disappears resets it and
		// closing waits for two good rounds in a row again.
		ready = shown && seen(texts);
		display.timerExec(500, this::watchWorkbench);
	}

	/**
	 * As a click would (later, since a dialogue it opens blocks until closed): presses the visible, enabled buttons of the
	 * text (without its mnemonic), or else the first visible, enabled tool item of the text (or tool tip), or selects the
	 * first visible table or tree row that shows it; "type:TEXT" types TEXT into the empty editable text field of a
	 * dialogue; "menu:PATH" presses an item of a context menu ({@link #pressMenu}).
	 * 
	 * @return whether a control showed it
	 */
	private static boolean press(Display display, String text)
	{
		// The step waits without touching the UI; a relative path resolves against the working
		// directory.
		if (text.startsWith("await:"))
		{
			return Files.exists(Paths.get(text.substring("await:".length())));
		}
		// Prefixes are tested in this order, and a text with none of them falls through to
		// buttons, tool items and rows below; "menubar:" does not match "menu:" because their
		// fifth characters differ.
		if (text.startsWith("menu:"))
		{
			return pressMenu(display, text.substring("menu:".length()));
		}
		if (text.startsWith("open:"))
		{
			return open(display, text.substring("open:".length()));
		}
		if (text.startsWith("preference:"))
		{
			// the value the application's bundle reads for the key (its default while none is stored)
			String app = Platform.getProduct().getApplication();
			// With neither a stored value nor a default the lookup gives null, and string
			// concatenation writes it as "preference:KEY=null"; the entry stays in preferences for
			// every later texts call.
			preferences.add(text + "=" + Platform.getPreferencesService().getString(app.substring(0, app.lastIndexOf('.')),
					text.substring("preference:".length()), null, null));
			return true;
		}
		if (text.startsWith("menubar:"))
		{
			return pressMenuBar(display, text.substring("menubar:".length()));
		}
		if (text.startsWith("tab:"))
		{
			return selectTab(display, text.substring("tab:".length()));
		}
		if (text.startsWith("replace:"))
		{
			return replace(display, text.substring("replace:".length()));
		}
		if (text.startsWith("file:"))
		{
			return chooseFile(text.substring("file:".length()));
		}
		if (text.startsWith("message:"))
		{
			return answerMessage(text.substring("message:".length()));
		}
		if (text.startsWith("link:"))
		{
			return pressLink(display, text.substring("link:".length()));
		}
		if (text.startsWith("node:"))
		{
			String name = text.substring("node:".length());
			// name gives null for any model that is neither a Node nor a DataElement, and
			// name.equals(null) is false, so only named nodes and data elements can match.
			return clickPart(p -> name.equals(name(p.getModel())));
		}
		if (text.startsWith("edge:"))
		{
			// The limit of 2 splits "edge:A>B" into source "A" and target "B"; source and target
			// edit parts must both exist before their models are compared.
			String[] ends = text.substring("edge:".length()).split(">", 2);
			return clickPart(p -> p instanceof ConnectionEditPart && ((ConnectionEditPart) p).getSource() != null
					&& ((ConnectionEditPart) p).getTarget() != null && ends[0].equals(name(((ConnectionEditPart) p).getSource().getModel()))
					&& ends[1].equals(name(((ConnectionEditPart) p).getTarget().getModel())));
		}
		if (text.equals("background"))
		{
			return clickBackground();
		}
		if (text.equals("close-editors"))
		{
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			// false tells closeAllEditors not to ask about saving; a false result, or a page with
			// no active page, makes the step retry next round.
			return window.getActivePage() != null && window.getActivePage().closeAllEditors(false);
		}
		if (text.startsWith("expand:"))
		{
			return expandRow(display, text.substring("expand:".length()));
		}
		if (text.startsWith("browser:"))
		{
			return pressBrowser(display, text.substring("browser:".length()));
		}
		if (text.startsWith("field:"))
		{
			// The label ends at the first '>' and the value is everything after it, so
			// "field:Name>x>y" types "x>y" into the field after the label "Name".
			String label = text.substring("field:".length(), text.indexOf('>'));
			Control field = afterLabel(display, label, c -> c.isEnabled() && c instanceof Text && ((Text) c).getEditable());
			if (field != null)
			{
				((Text) field).setText(text.substring(text.indexOf('>') + 1));
			}
			return field != null;
		}
		if (text.startsWith("click:"))
		{
			String label = text.substring("click:".length());
			// The predicate excludes a label showing the same text, so the label of the step
			// itself is never returned but the first other visible Label after it is.
			Control value = afterLabel(display, label, c -> c instanceof Label && !label.equals(((Label) c).getText()));
			if (value != null)
			{
				// The mouse events go straight to the control's listeners with button 1; the
				// pointer is not moved.
				for (int type : new int[] { SWT.MouseDown, SWT.MouseUp })
				{
					Event e = new Event();
					e.button = 1;
					value.notifyListeners(type, e);
				}
			}
			return value != null;
		}
		if (text.startsWith("box:"))
		{
			Control box = afterLabel(display, text.substring("box:".length()),
					c -> c.isEnabled() && c instanceof Button && (c.getStyle() & SWT.CHECK) != 0);
			if (box != null)
			{
				((Button) box).setSelection(!((Button) box).getSelection());
				box.notifyListeners(SWT.Selection, new Event());
			}
			return box != null;
		}
		if (text.startsWith("nobox:"))
		{
			Control box = afterLabel(display, text.substring("nobox:".length()), c -> c instanceof Button && (c.getStyle() & SWT.CHECK) != 0);
			// Succeeds only while the check box exists and is disabled; an enabled box keeps the
			// step waiting.
			return box != null && !box.isEnabled();
		}
		if (text.startsWith("tip:"))
		{
			// as a user points at the label beside it, as a form's type label beside the parameter's name
			String label = text.substring("tip:".length(), text.indexOf('>'));
			Control tipped = afterLabel(display, label, c -> c instanceof Label && !label.equals(((Label) c).getText()));
			// A null tool tip counts as the empty string, so "tip:LABEL>" succeeds only when the
			// label has no tip.
			return tipped != null && text.substring(text.indexOf('>') + 1).equals(Objects.toString(tipped.getToolTipText(), ""));
		}
		if (text.equals("idle"))
		{
			// as a user waits for the busy cursor or progress of a running operation (or user job) to end
			return ModalContext.getModalLevel() == 0 && Arrays.stream(Job.getJobManager().find(null)).noneMatch(Job::isUser);
		}
		if (text.startsWith("copy:"))
		{
			// as a user puts a file in place
			Path[] paths = Arrays.stream(text.substring("copy:".length()).split(">", 2)).map(Paths::get).toArray(Path[]::new);
			try
			{
				Files.createDirectories(paths[1].getParent());
				Files.copy(paths[0], paths[1], StandardCopyOption.REPLACE_EXISTING);
				return true;
			}
			catch (IOException e)
			{
				// A failed copy is not an error of the run: the step stays current and is retried
				// until the deadline.
				return false;
			}
		}
		if (text.startsWith("back:"))
		{
			// The limit of 3 keeps colons inside the inner step: "back:2:menu:A>B" tries
			// "menu:A>B".
			return press(display, text.split(":", 3)[2]);
		}
		if (text.startsWith("figure:"))
		{
			return clickFigure(display, text.substring("figure:".length()));
		}
		if (text.startsWith("command:"))
		{
			return executeCommand(display, text.substring("command:".length()));
		}
		if (text.startsWith("wait:"))
		{
			String shown = text.substring("wait:".length());
			// Containment, not equality: "wait:Saved" also succeeds on a text "Saved 3 items".
			return texts(display).stream().anyMatch(t -> t.contains(shown));
		}
		if (text.startsWith("nomenu:"))
		{
			return offersNoItem(display, text.substring("nomenu:".length()));
		}
		if (text.startsWith("size:"))
		{
			// as a user drags the window's corner
			String[] size = text.substring("size:".length()).split("x");
			PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			return true;
		}
		// Visible controls of all shells in display order, each shell walked parent before
		// children, so the first match found below lies in the earliest shell.
		List<Control> controls = Arrays.stream(display.getShells()).flatMap(s -> controls(s).stream()).filter(Control::isVisible).toList();
		if (text.startsWith("type:") || text.startsWith("enter:"))
		{
			// Only a control whose shell has a parent shell qualifies, so fields of the workbench
			// window itself are never typed into, and limit(1) keeps only the first empty editable
			// field. The text after the first ':' is typed, so "enter:a:b" types "a:b".
			List<Control> fields = controls.stream().filter(c -> c instanceof Text && c.getShell().getParent() != null && ((Text) c).getEditable()
					&& ((Text) c).getText().isEmpty()).limit(1).toList();
			fields.forEach(c -> ((Text) c).setText(text.substring(text.indexOf(':') + 1)));
			if (text.startsWith("enter:"))
			{
				// the key pressed and released in the field
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp })
				{
					Event e = new Event();
					e.keyCode = SWT.CR;
					e.character = SWT.CR;
					fields.forEach(c -> c.notifyListeners(type, e));
				}
			}
			return !fields.isEmpty();
		}
		if (text.startsWith("check:"))
		{
			return check(controls, text.substring("check:".length()));
		}
		if (text.startsWith("row:"))
		{
			return selectRow(controls, text.substring("row:".length()));
		}
		// Mnemonic markers are removed before comparing, so "OK" matches a button "&OK"; every
		// matching enabled button is pressed, not just the first.
		List<Control> buttons = controls.stream().filter(c -> c instanceof Button && c.isEnabled() && text.equals(((Button) c).getText().replace("&", "")))
				.toList();
		// Each press is queued with asyncExec, so a dialogue the button opens runs its loop after
		// this round instead of blocking it.
		buttons.forEach(c -> display.asyncExec(() -> c.notifyListeners(SWT.Selection, null)));
		if (!buttons.isEmpty())
		{
			return true;
		}
		// Tool items match by text or tool tip, the first enabled match only; table rows match
		// only by the text of their first column; tree rows are searched depth first.
		for (Control c : controls)
		{
			if (c instanceof ToolBar)
			{
				for (ToolItem i : ((ToolBar) c).getItems())
				{
					if (i.isEnabled() && (text.equals(i.getText()) || text.equals(i.getToolTipText())))
					{
						display.asyncExec(() -> i.notifyListeners(SWT.Selection, new Event()));
						return true;
					}
				}
			}
			else if (c instanceof Table)
			{
				for (TableItem i : ((Table) c).getItems())
				{
					if (text.equals(i.getText()))
					{
						((Table) c).setSelection(i);
						select(c, i);
						return true;
					}
				}
			}
			else if (c instanceof Tree)
			{
				TreeItem i = treeItem(((Tree) c).getItems(), text);
				if (i != null)
				{
					((Tree) c).setSelection(i);
					select(c, i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * As a double click would: selects the first visible table row that shows the text in any column (or tree row that
	 * shows it), then notifies the control's default selection listeners of it, later.
	 * 
	 * @return whether a row showed the text
	 */
	private static boolean open(Display display, String text)
	{
		for (Control c : Arrays.stream(display.getShells()).flatMap(s -> controls(s).stream()).filter(Control::isVisible).toList())
		{
			org.eclipse.swt.widgets.Item item = null;
			if (c instanceof Table)
			{
				// A table without columns still has one text per row at index 0, hence at least
				// one column.
				int columns = Math.max(1, ((Table) c).getColumnCount());
				for (TableItem i : ((Table) c).getItems())
				{
					// The inner loop stops at the first column that matches; otherwise each
					// assignment leaves item null.
					for (int col = 0; col < columns && item == null; col++)
					{
						item = text.equals(i.getText(col)) ? i : null;
					}
					if (item != null)
					{
						((Table) c).setSelection(i);
						break;
					}
				}
			}
			else if (c instanceof Tree)
			{
				TreeItem i = treeItem(((Tree) c).getItems(), text);
				if (i != null)
				{
					((Tree) c).setSelection(i);
					item = i;
				}
			}
			if (item != null)
			{
				select(c, item);
				Event e = new Event();
				e.item = item;
				// The DefaultSelection event is queued, so it runs after the Selection event
				// select sends at once, as a double click's second event would.
				display.asyncExec(() -> c.notifyListeners(SWT.DefaultSelection, e));
				return true;
			}
		}
		return false;
	}

	/**
	 * Notifies the control's selection listeners of its selected row and makes it the control whose context menu a
	 * "menu:" step opens.
	 */
	private static void select(Control c, org.eclipse.swt.widgets.Item item)
	{
		// Focus first, so handlers that follow the focus control, and contextMenu's fallback, see
		// this control; selected then stays set until another step selects a row or clicks a
		// graph.
		c.forceFocus();
		selected = c;
		Event e = new Event();
		e.item = item;
		c.notifyListeners(SWT.Selection, e);
	}

	/**
	 * Depth first, parents before their children, over all items created so far, collapsed ones
	 * included; only the text of the first column is compared.
	 */
	private static TreeItem treeItem(TreeItem[] items, String text)
	{
		for (TreeItem i : items)
		{
			if (text.equals(i.getText()))
			{
				return i;
			}
			TreeItem found = treeItem(i.getItems(), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * As a right click would: shows the context menu of the control whose row was selected last (or else of the focus
	 * control), which fills it with its contributions for the selection, and presses the enabled item of the path
	 * ("Sub menu>Item", without mnemonics), later; then the menus hide, the sub menus first, as after a click (the items
	 * a hidden menu's contributions made are disposed after that).
	 * 
	 * @return whether the menu showed the item
	 */
	private static boolean pressMenu(Display display, String path)
	{
		// contextMenu also sends the control a MenuDetect, so a control that picks its menu by the
		// point has chosen it before the items are read.
		Menu menu = contextMenu(display);
		List<Menu> shown = new ArrayList<>();
		try
		{
			for (String text : path.split(">"))
			{
				if (menu == null)
				{
					return false;
				}
				// Show lets the menu's contributions fill in its items for the current selection
				// before they are searched.
				menu.notifyListeners(SWT.Show, new Event());
				// Each menu goes to the front of the list, so the finally block hides the deepest
				// sub menu first.
				shown.add(0, menu);
				// The regular expression removes every '&' and everything from a tab on:
				// "&Copy\tCtrl+C" compares as "Copy".
				MenuItem item = Arrays.stream(menu.getItems()).filter(i -> text.equals(i.getText().replaceAll("&|\t.*", ""))).findFirst().orElse(null);
				if (item == null || !item.isEnabled())
				{
					return false;
				}
				if (item.getMenu() == null)
				{
					display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
					return true;
				}
				menu = item.getMenu();
			}
			// A path that ends on an item that opens a sub menu presses nothing and counts as not
			// done.
			return false;
		}
		finally
		{
			// Runs on every return, so each menu that got Show also gets Hide; the Selection
			// queued above runs only after these hides.
			shown.forEach(m -> m.notifyListeners(SWT.Hide, new Event()));
		}
	}

	/**
	 * As clicks into the menu bar do: clicks the menu of the path ("Menu>Item", "Menu>Sub menu>Item", without mnemonics)
	 * in the menu bar of the workbench window where the screen shows it ({@link #click}), so that it shows its menu, and
	 * each sub menu in the menu shown, over several tries; then presses the enabled item in the menu shown, later.
	 * 
	 * @return whether it pressed the item
	 */
	private static boolean pressMenuBar(Display display, String path)
	{
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		// Only the first workbench window's menu bar is searched; with no window, or a window
		// without a menu bar, the step fails.
		Menu bar = windows.length == 0 ? null : windows[0].getShell().getMenuBar();
		Menu menu = bar;
		for (String text : path.split(">"))
		{
			if (menu == null)
			{
				return false;
			}
			MenuItem item = Arrays.stream(menu.getItems()).filter(i -> text.equals(i.getText().replaceAll("&|\t.*", ""))).findFirst().orElse(null);
			if (item == null || !item.isEnabled())
			{
				return false;
			}
			if (item.getMenu() == null)
			{
				// the menus close as they do on a click on the item, and the pointer goes back to the middle of the window:
				// without a window manager the input focus follows it when a dialogue closes
				GTK3.gtk_menu_shell_deactivate(bar.handle);
				Rectangle window = windows[0].getShell().getBounds();
				Event move = new Event();
				move.type = SWT.MouseMove;
				// Example: a window at (0, 0) sized 1280 by 1024 gets the pointer at (640, 512);
				// display.post sends it as real input, not to a single control.
				move.x = window.x + window.width / 2;
				move.y = window.y + window.height / 2;
				display.post(move);
				display.asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
				return true;
			}
			// A closed sub menu is clicked open and the step reports false; the next round, 500 ms
			// later, finds it visible and goes one level deeper, so "Menu>Sub>Item" takes at least
			// three rounds.
			if (!item.getMenu().isVisible())
			{
				// the next try goes on in the menu the click shows
				click(display, item);
				return false;
			}
			menu = item.getMenu();
		}
		return false;
	}

	/**
	 * As a click does: moves the pointer to the middle of the menu item where the screen shows it and presses and
	 * releases the left button there; nothing where the screen does not show it.
	 */
	private static void click(Display display, MenuItem item)
	{
		// The allocation is relative to the item's GDK window; adding the window's origin gives
		// screen coordinates. Example: origin (100, 50) and allocation x 10, y 0, width 60, height
		// 24 give the point (140, 62).
		GtkAllocation bounds = new GtkAllocation();
		GTK.gtk_widget_get_allocation(item.handle, bounds);
		// An unmapped item, or one of at most 1 pixel, is not laid out on screen yet; nothing is
		// posted, and the caller's next round tries again.
		if (!GTK.gtk_widget_get_mapped(item.handle) || bounds.width <= 1 || bounds.height <= 1)
		{
			return;
		}
		int[] x = new int[1];
		int[] y = new int[1];
		GDK.gdk_window_get_origin(GTK3.gtk_widget_get_window(item.handle), x, y);
		Event e = new Event();
		e.type = SWT.MouseMove;
		e.x = x[0] + bounds.x + bounds.width / 2;
		e.y = y[0] + bounds.y + bounds.height / 2;
		display.post(e);
		// Press and release follow the move at the same point with the left button.
		e.type = SWT.MouseDown;
		e.button = 1;
		display.post(e);
		e.type = SWT.MouseUp;
		display.post(e);
	}

	/**
	 * As a click on a tab would: selects the first visible tab of the text in a tab folder or in the tab list of a
	 * tabbed properties view.
	 * 
	 * @return whether a tab folder showed it
	 */
	private static boolean selectTab(Display display, String text)
	{
		for (Shell shell : display.getShells())
		{
			for (Control c : controls(shell))
			{
				if (c instanceof CTabFolder && c.isVisible())
				{
					for (CTabItem i : ((CTabFolder) c).getItems())
					{
						if (text.equals(i.getText()))
						{
							((CTabFolder) c).setSelection(i);
							Event e = new Event();
							e.item = i;
							c.notifyListeners(SWT.Selection, e);
							return true;
						}
					}
				}
				else if (c.getClass().getName().endsWith("TabbedPropertyList$ListElement") && c.isVisible() && text.equals(c.toString()))
				{
					// the tab's own click (its text is what it shows)
					Event e = new Event();
					e.button = 1;
					// Only a left-button MouseUp is sent, the event this element reacts to as its
					// own click.
					c.notifyListeners(SWT.MouseUp, e);
					return true;
				}
				else if (c instanceof TabFolder && c.isVisible())
				{
					for (TabItem i : ((TabFolder) c).getItems())
					{
						if (text.equals(i.getText()))
						{
							((TabFolder) c).setSelection(i);
							Event e = new Event();
							e.item = i;
							c.notifyListeners(SWT.Selection, e);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * "OLD>NEW": types NEW into the visible editable text field of a dialogue that shows OLD.
	 * 
	 * @return whether a dialogue showed such a field
	 */
	private static boolean replace(Display display, String change)
	{
		String old = change.substring(0, change.indexOf('>'));
		for (Shell shell : display.getShells())
		{
			for (Control c : controls(shell))
			{
				// The whole text must equal OLD, and fields of workbench window shells are
				// skipped, so only dialogue fields are changed.
				if (c instanceof Text && c.isVisible() && ((Text) c).getEditable() && old.equals(((Text) c).getText())
						&& Arrays.stream(PlatformUI.getWorkbench().getWorkbenchWindows()).noneMatch(w -> w.getShell() == shell))
				{
					((Text) c).setText(change.substring(change.indexOf('>') + 1));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * As a user of the open GTK file dialogue would: chooses the file of the path (a file to open or to save as) and,
	 * once the dialogue shows it as chosen, accepts it (its default button).
	 * 
	 * @return whether the file was chosen and accepted
	 */
	private static boolean chooseFile(String path)
	{
		// Made absolute so it compares with the absolute file name the chooser reports.
		File file = new File(path).getAbsoluteFile();
		long dialog = gtkWindow("GtkFileChooserDialog");
		if (dialog == 0)
		{
			return false;
		}
		// Two rounds: the first sets the file and reports false; a later round finds it chosen and
		// activates the default button. The true argument frees the C string after converting it.
		long chosen = GTK3.gtk_file_chooser_get_filename(dialog);
		if (chosen != 0 && file.getPath().equals(Converter.cCharPtrToJavaString(chosen, true)))
		{
			GTK3.gtk_window_activate_default(dialog);
			return true;
		}
		// An existing file is selected by its URI; a new file sets the parent folder and types the
		// name, as a save dialogue needs.
		if (file.exists())
		{
			GTK3.gtk_file_chooser_set_uri(dialog, Converter.javaStringToCString(file.toURI().toString()));
		}
		else
		{
			GTK3.gtk_file_chooser_set_current_folder_uri(dialog, Converter.javaStringToCString(file.getParentFile().toURI().toString()));
			GTK.gtk_file_chooser_set_current_name(dialog, Converter.javaStringToCString(file.getName()));
		}
		return false;
	}

	/**
	 * As a click on a button of the open GTK message box (SWT's MessageBox) would: answers it with the button of the
	 * text ("OK", "Yes", "No", "Cancel", "Abort", "Retry", "Ignore").
	 * 
	 * @return whether a message box was open
	 */
	private static boolean answerMessage(String button)
	{
		List<String> buttons = List.of("OK", "Yes", "No", "Cancel", "Abort", "Retry", "Ignore");
		int[] responses = { SWT.OK, SWT.YES, SWT.NO, SWT.CANCEL, SWT.ABORT, SWT.RETRY, SWT.IGNORE };
		long dialog = gtkWindow("GtkMessageDialog");
		if (dialog == 0)
		{
			return false;
		}
		// The response id is the SWT constant at the same index as the button text: "Yes" is index
		// 1, so SWT.YES is emitted.
		OS.g_signal_emit_by_name(dialog, Converter.javaStringToCString("response"), responses[buttons.indexOf(button)]);
		return true;
	}

	/**
	 * The visible GTK window of the type (a dialogue that GTK shows for SWT, not an SWT shell), or 0.
	 */
	private static long gtkWindow(String type)
	{
		// Only the list is freed below, not the windows in it; when several visible windows have
		// the type, the last one in the list wins.
		long list = GTK.gtk_window_list_toplevels();
		long found = 0;
		for (long l = list; l != 0; l = OS.g_list_next(l))
		{
			long window = OS.g_list_data(l);
			if (type.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false)) && GTK.gtk_widget_get_visible(window))
			{
				found = window;
			}
		}
		OS.g_list_free(list);
		return found;
	}

	/**
	 * The context menu of the control whose row was selected last (or else of the focus control), after its menu
	 * detection.
	 */
	private static Menu contextMenu(Display display)
	{
		// A disposed selected control falls back to the focus control; with neither there is no
		// menu.
		Control control = selected != null && !selected.isDisposed() ? selected : display.getFocusControl();
		if (control != null)
		{
			menuDetect(control);
		}
		return control == null ? null : control.getMenu();
	}

	/**
	 * As a right click on the selected row of a table or tree (or else on the middle of the control) would: notifies
	 * the control's menu detection listeners, which may choose its context menu by the point.
	 */
	private static void menuDetect(Control control)
	{
		Rectangle bounds = control.getBounds();
		// Default point is the control's centre in its own coordinates: 200 by 100 gives (100,
		// 50); a selected tree or table row moves it to that first selected row's centre before it
		// is converted to display coordinates.
		Point point = new Point(bounds.width / 2, bounds.height / 2);
		if (control instanceof Tree && ((Tree) control).getSelectionCount() > 0)
		{
			Rectangle row = ((Tree) control).getSelection()[0].getBounds();
			point = new Point(row.x + row.width / 2, row.y + row.height / 2);
		}
		else if (control instanceof Table && ((Table) control).getSelectionCount() > 0)
		{
			Rectangle row = ((Table) control).getSelection()[0].getBounds();
			point = new Point(row.x + row.width / 2, row.y + row.height / 2);
		}
		point = control.toDisplay(point);
		Event e = new Event();
		e.x = point.x;
		e.y = point.y;
		control.notifyListeners(SWT.MenuDetect, e);
	}

	/**
	 * As a click would: activates the first visible hyperlink (Eclipse Forms) whose text begins with the text.
	 * 
	 * @return whether a hyperlink showed it
	 */
	private static boolean pressLink(Display display, String text)
	{
		for (Shell s : display.getShells())
		{
			for (Control c : controls(s))
			{
				if (c instanceof Hyperlink && c.isVisible() && ((Hyperlink) c).getText().startsWith(text))
				{
					// the key the hyperlink activates on
					Event e = new Event();
					// Carriage return is queued as a KeyDown, so whatever the link opens runs
					// after this round.
					e.character = SWT.CR;
					display.asyncExec(() -> c.notifyListeners(SWT.KeyDown, e));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * As a click on the expander would: selects the first visible tree row that shows the text and expands it, which
	 * fills in its children.
	 * 
	 * @return whether a tree showed the row
	 */
	private static boolean expandRow(Display display, String text)
	{
		// The plain-text path of press selects a tree row and sets selected; unless selected is
		// then a Tree the step fails and is retried.
		if (!press(display, text) || !(selected instanceof Tree))
		{
			return false;
		}
		TreeItem item = ((Tree) selected).getSelection()[0];
		Event e = new Event();
		e.item = item;
		// Expand is sent before setExpanded, which sends no event itself, so listeners that add
		// children on expansion have done so when the row opens.
		selected.notifyListeners(SWT.Expand, e);
		item.setExpanded(true);
		return true;
	}

	/**
	 * As a click would: clicks the first part of a graphical viewer (GEF) of the editors that matches (a node or data
	 * element at its centre, an edge at its middle), the active editor's first, after bringing its editor to the front
	 * and revealing it, and makes the viewer's control the one whose context menu a "menu:" step opens.
	 * 
	 * @return whether a viewer showed such a part
	 */
	private static boolean clickPart(Predicate<EditPart> match)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		IWorkbenchPage page = window.getActivePage();
		List<IEditorPart> editors = new ArrayList<>();
		if (page != null)
		{
			// The active editor comes first and then all editors, so it may be searched twice;
			// getEditor(false) does not restore editors, and null entries are skipped.
			editors.add(page.getActiveEditor());
			Arrays.stream(page.getEditorReferences()).map(r -> r.getEditor(false)).forEach(editors::add);
		}
		for (IEditorPart editor : editors)
		{
			GraphicalViewer viewer = editor == null ? null : editor.getAdapter(GraphicalViewer.class);
			if (viewer == null || viewer.getControl() == null)
			{
				continue;
			}
			// toArray iterates over a copy of the registry's values, which the click below may
			// change.
			for (Object o : viewer.getEditPartRegistry().values().toArray())
			{
				if (o instanceof GraphicalEditPart && match.test((EditPart) o))
				{
					page.activate(editor);
					GraphicalEditPart part = (GraphicalEditPart) o;
					viewer.reveal(part);
					IFigure figure = part.getFigure();
					// A connection is clicked at the midpoint of its points, any other figure at
					// the centre of its bounds.
					org.eclipse.draw2d.geometry.Point p = figure instanceof Connection ? ((Connection) figure).getPoints().getMidpoint()
							: figure.getBounds().getCenter();
					// The point becomes canvas coordinates only after reveal, so the scroll
					// position reveal set is taken into account.
					figure.translateToAbsolute(p);
					Control c = viewer.getControl();
					c.forceFocus();
					for (int type : new int[] { SWT.MouseDown, SWT.MouseUp })
					{
						Event e = new Event();
						e.x = p.x;
						e.y = p.y;
						e.button = 1;
						c.notifyListeners(type, e);
					}
					// The viewer's control becomes the target of the next "menu:" or "nomenu:"
					// step.
					selected = c;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The name of a node or data element of a process graph, else null.
	 */
	/**
	 * As a click into the empty top left corner of the graph of the active editor (GEF) would, which selects the process
	 * itself.
	 * 
	 * @return whether the active editor shows a graph
	 */
	private static boolean clickBackground()
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		GraphicalViewer viewer = editor == null ? null : editor.getAdapter(GraphicalViewer.class);
		if (viewer == null || viewer.getControl() == null)
		{
			return false;
		}
		page.activate(editor);
		Control c = viewer.getControl();
		c.forceFocus();
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp })
		{
			Event e = new Event();
			// Pixel (2, 2) of the canvas, near its top left corner.
			e.x = 2;
			e.y = 2;
			e.button = 1;
			c.notifyListeners(type, e);
		}
		selected = c;
		return true;
	}

	/**
	 * null for every other model, connections included, so name-based matches never pick them.
	 */
	private static String name(Object model)
	{
		return model instanceof Node ? ((Node) model).getName() : model instanceof DataElement ? ((DataElement) model).getName() : null;
	}

	/**
	 * Runs the script (the body of a JavaScript function, without '|') in each visible browser that shows a page, as
	 * the page's own scripts would: it fills in and sends a form, or looks for a text.
	 * 
	 * @return whether it returned true in one of them
	 */
	private static boolean pressBrowser(Display display, String script)
	{
		for (Shell s : display.getShells())
		{
			for (Control c : controls(s))
			{
				// Browsers without a URL are skipped. Only a script result of Boolean.TRUE counts;
				// any other result leaves the step to run again next round.
				if (c instanceof Browser && c.isVisible() && !((Browser) c).getUrl().isEmpty())
				{
					try
					{
						if (Boolean.TRUE.equals(((Browser) c).evaluate(script)))
						{
							return true;
						}
					}
					catch (SWTException e)
					{
						// the page is not ready for it (yet)
					}
				}
			}
		}
		return false;
	}

	/**
	 * Shows the context menu as {@link #pressMenu} does.
	 * 
	 * @return whether it offers no enabled item of the text
	 */
	private static boolean offersNoItem(Display display, String text)
	{
		Menu menu = contextMenu(display);
		if (menu == null)
		{
			return false;
		}
		menu.notifyListeners(SWT.Show, new Event());
		// Only the menu's top-level items are checked, and the menu is hidden again right after;
		// with no context menu at all the step fails rather than succeeds.
		boolean offered = Arrays.stream(menu.getItems()).anyMatch(i -> i.isEnabled() && text.equals(i.getText().replaceAll("&|\t.*", "")));
		menu.notifyListeners(SWT.Hide, new Event());
		return !offered;
	}

	/**
	 * As a click would: presses and releases the mouse on the middle of the first showing figure (a draw2d label) that
	 * shows the text, in the first visible figure canvas that has one in its visible area, and makes the canvas the
	 * control whose context menu a "menu:" step opens.
	 * 
	 * @return whether a canvas showed the text
	 */
	private static boolean clickFigure(Display display, String text)
	{
		for (Shell shell : display.getShells())
		{
			for (Control c : controls(shell))
			{
				// Each visible FigureCanvas is searched from its root figure; p stays null when no
				// label matches.
				IFigure figure = c instanceof FigureCanvas && c.isVisible() ? figure(((FigureCanvas) c).getLightweightSystem().getRootFigure(), text) : null;
				org.eclipse.draw2d.geometry.Point p = figure == null ? null : figure.getBounds().getCenter();
				if (figure != null)
				{
					figure.translateToAbsolute(p);
				}
				// The label's centre must lie inside the canvas's client area, so a label scrolled
				// out of view is passed over and the next canvas is tried.
				if (figure != null && ((FigureCanvas) c).getClientArea().contains(p.x, p.y))
				{
					c.forceFocus();
					selected = c;
					for (int type : new int[] { SWT.MouseDown, SWT.MouseUp })
					{
						Event e = new Event();
						e.x = p.x;
						e.y = p.y;
						e.button = 1;
						c.notifyListeners(type, e);
					}
					return true;
				}
			}
		}
		return false;
	}

	private static IFigure figure(IFigure parent, String text)
	{
		// Depth first: a label that is not showing or has empty bounds is skipped, but its
		// children are still searched.
		if (parent instanceof org.eclipse.draw2d.Label && text.equals(((org.eclipse.draw2d.Label) parent).getText()) && parent.isShowing()
				&& !parent.getBounds().isEmpty())
		{
			return parent;
		}
		for (Object child : parent.getChildren())
		{
			IFigure found = figure((IFigure) child, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * As a click into its check box would: checks the first row of a check table that shows the text.
	 * 
	 * @return whether a table showed it
	 */
	private static boolean check(List<Control> controls, String text)
	{
		for (Control c : controls)
		{
			if (c instanceof Table && (c.getStyle() & SWT.CHECK) != 0)
			{
				for (TableItem i : ((Table) c).getItems())
				{
					if (text.equals(i.getText()))
					{
						// setChecked sends no event, so a Selection with detail SWT.CHECK follows,
						// as a click into the box sends.
						i.setChecked(true);
						Event e = new Event();
						e.item = i;
						e.detail = SWT.CHECK;
						c.notifyListeners(SWT.Selection, e);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Selects the first table row that shows the text in any of its columns.
	 * 
	 * @return whether a table showed it
	 */
	private static boolean selectRow(List<Control> controls, String text)
	{
		for (Control c : controls)
		{
			if (c instanceof Table)
			{
				for (TableItem i : ((Table) c).getItems())
				{
					// At least one column again, so tables without columns are compared by their
					// single text.
					for (int col = 0; col < Math.max(1, ((Table) c).getColumnCount()); col++)
					{
						if (text.equals(i.getText(col)))
						{
							((Table) c).setSelection(i);
							select(c, i);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Executes a command with its parameters (<code>ID(PARAMETER=VALUE,...)</code>), later, as a menu item of it would.
	 * 
	 * @return true
	 */
	private static boolean executeCommand(Display display, String serialized)
	{
		display.asyncExec(() ->
		{
			try
			{
				// The string is parsed into a command and its parameters, as "x.y.cmd(p=v)"; any
				// failure is only printed, and the step has already counted as done.
				ParameterizedCommand command = PlatformUI.getWorkbench().getService(ICommandService.class).deserialize(serialized);
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
			}
			catch (Exception e)
			{
				System.out.println("HARNESS command failed: " + e);
				e.printStackTrace(System.out);
			}
		});
		return true;
	}

	/**
	 * The first visible control of the kind that follows the label of the text in its window, as a form's field or box
	 * beside its label, or null.
	 */
	private static Control afterLabel(Display display, String label, Predicate<Control> kind)
	{
		for (Shell shell : display.getShells())
		{
			boolean after = false;
			for (Control c : controls(shell))
			{
				// The flag, reset for each shell, turns true at the visible label of the text and
				// stays true, so the first later control of the kind in that shell wins.
				after |= c instanceof Label && c.isVisible() && label.equals(((Label) c).getText());
				if (after && c.isVisible() && kind.test(c))
				{
					return c;
				}
			}
		}
		return null;
	}

	private boolean seen(Set<String> texts)
	{
		// Every expected text must be contained in some collected text; the order of the texts
		// does not matter.
		return expected.stream().allMatch(e -> texts.stream().anyMatch(t -> t.contains(e)));
	}

	/**
	 * Writes the texts of the windows and a screenshot of the screen.
	 */
	private void finish(Set<String> texts)
	{
		Display display = Display.getCurrent();
		// The screenshot copies the whole display area through a GC on the display, and the image
		// is disposed after saving.
		Image image = new Image(display, display.getBounds());
		GC gc = new GC(display);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(dir.resolve("screen.png").toString(), SWT.IMAGE_PNG);
		image.dispose();
		result(new ArrayList<>(texts));
	}

	private void result(List<String> lines)
	{
		try
		{
			// texts.txt is overwritten each time; a write failure becomes an unchecked exception
			// on the UI thread.
			Files.write(dir.resolve("texts.txt"), lines, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The texts of all shells: titles, menus, labels, buttons, fields, tabs, tool items, table and tree items, table
	 * rows; and "view:ID", "editor:ID" for each view and editor of the workbench whose controls were created;
	 * "clipboard:TEXT" for a text on the clipboard.
	 */
	private static Set<String> texts(Display display)
	{
		// A LinkedHashSet keeps the order texts were first found in and drops duplicates.
		Set<String> texts = new LinkedHashSet<>();
		if (PlatformUI.isWorkbenchRunning())
		{
			for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			{
				for (IWorkbenchPage page : w.getPages())
				{
					// getPart(false) is null for parts not created yet, and error parts are left
					// out, so a view or editor that failed to open is not listed.
					Arrays.stream(page.getViewReferences()).filter(r -> r.getPart(false) != null && !(r.getPart(false) instanceof ErrorViewPart))
							.forEach(r -> texts.add("view:" + r.getId()));
					Arrays.stream(page.getEditorReferences()).filter(r -> r.getPart(false) != null && !(r.getPart(false) instanceof ErrorEditorPart))
							.forEach(r -> texts.add("editor:" + r.getId()));
				}
			}
		}
		for (Shell shell : display.getShells())
		{
			if (!shell.isVisible())
			{
				continue;
			}
			texts.add(shell.getText());
			menu(shell.getMenuBar(), texts);
			for (Control c : controls(shell))
			{
				if (!c.isVisible())
				{
					continue;
				}
				if (c instanceof Label)
				{
					texts.add(((Label) c).getText());
				}
				else if (c instanceof CLabel)
				{
					texts.add(((CLabel) c).getText());
				}
				else if (c instanceof Button)
				{
					texts.add(((Button) c).getText());
				}
				else if (c instanceof Text)
				{
					texts.add(((Text) c).getText());
				}
				else if (c instanceof CTabFolder)
				{
					Arrays.stream(((CTabFolder) c).getItems()).map(CTabItem::getText).forEach(texts::add);
				}
				else if (c instanceof TabFolder)
				{
					Arrays.stream(((TabFolder) c).getItems()).map(TabItem::getText).forEach(texts::add);
				}
				else if (c instanceof ToolBar)
				{
					for (ToolItem i : ((ToolBar) c).getItems())
					{
						texts.add(i.getText());
						texts.add(String.valueOf(i.getToolTipText()));
					}
				}
				else if (c instanceof Table)
				{
					for (TableItem i : ((Table) c).getItems())
					{
						for (int col = 0; col < Math.max(1, ((Table) c).getColumnCount()); col++)
						{
							texts.add(i.getText(col));
						}
						// and the row as "row:" and the texts of the columns that show (of a width), separated by '|'
						Table table = (Table) c;
						// A row of columns of width 100, 0 and 80 showing "a", "b" and "c" adds
						// "row:a|c", the hidden column left out.
						if (table.getColumnCount() > 0)
						{
							texts.add(Arrays.stream(table.getColumns()).filter(col -> col.getWidth() > 0).map(col -> i.getText(table.indexOf(col)))
									.collect(Collectors.joining("|", "row:", "")));
						}
					}
				}
				else if (c instanceof Tree)
				{
					tree(((Tree) c).getItems(), Math.max(1, ((Tree) c).getColumnCount()), texts);
				}
			}
		}
		texts.addAll(preferences);
		// A new clipboard is opened and disposed on every call; only text content is read.
		Clipboard clipboard = new Clipboard(display);
		Object copied = clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		if (copied != null)
		{
			texts.add("clipboard:" + copied);
		}
		// Null and empty texts are removed so they never take part in the comparison with the
		// expected texts.
		texts.remove(null);
		texts.remove("");
		// without the mnemonics of menus and buttons
		return texts.stream().map(t -> t.replace("&", "")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Recursive over all cascades, so items of sub menus that are not shown count as texts too.
	 */
	private static void menu(Menu menu, Set<String> texts)
	{
		if (menu != null)
		{
			for (MenuItem i : menu.getItems())
			{
				texts.add(i.getText());
				menu(i.getMenu(), texts);
			}
		}
	}

	/**
	 * All items created so far, collapsed ones included, and every column of each.
	 */
	private static void tree(TreeItem[] items, int columns, Set<String> texts)
	{
		for (TreeItem i : items)
		{
			for (int col = 0; col < columns; col++)
			{
				texts.add(i.getText(col));
			}
			tree(i.getItems(), columns, texts);
		}
	}

	/**
	 * Parent before children, in the order each parent lists them; shells are not children, so
	 * callers walk display.getShells() themselves.
	 */
	private static List<Control> controls(Composite parent)
	{
		List<Control> all = new ArrayList<>();
		List<Control> children = new ArrayList<>(Arrays.asList(parent.getChildren()));
		if (parent instanceof ExpandBar)
		{
			// the controls of its items, which GTK does not list as its children
			Arrays.stream(((ExpandBar) parent).getItems()).map(ExpandItem::getControl).filter(c -> c != null && !children.contains(c))
					.forEach(children::add);
		}
		for (Control c : children)
		{
			all.add(c);
			if (c instanceof Composite)
			{
				all.addAll(controls((Composite) c));
			}
		}
		return all;
	}
}
