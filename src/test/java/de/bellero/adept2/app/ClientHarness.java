package de.bellero.adept2.app;

import de.bellero.adept2.BelleRoApplication;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.ui.login.Activator;
import de.bellero.adept2.ui.login.LoginDialogue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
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
 * "menu:ITEM" (or "menu:SUB MENU>ITEM") to press in the context menu of the row selected last, "open:ROW" to open a
 * table or tree row (as a double click would), "expand:ROW" to expand a tree row, "node:NAME" to click the node or data
 * element NAME of the process graph in the active editor and "edge:FROM>TO" the control edge between two of its nodes
 * (a following "menu:" step opens the graph's context menu), "menubar:MENU>ITEM" to press in the menu bar of the
 * workbench window, "wait:TEXT" to go on once a window shows the text, "close-editors" to close the editors of the
 * workbench window without saving them (as "No" in the save prompt), each in turn once a control shows it, optional;
 * the texts written name each pressed one as "pressed:TEXT"), harness.timeout (seconds).
 */
public class ClientHarness extends AbstractSplashHandler
{
	private final Path dir = Paths.get(System.getProperty("harness.dir"));

	private final List<String> expected = Arrays.asList(System.getProperty("harness.expect").split("\\|"));

	private final long deadline = System.nanoTime() + Long.getLong("harness.timeout", 240) * 1_000_000_000L;

	private boolean commandDone;

	private final List<String> presses = System.getProperty("harness.press") == null ? List.of()
			: Arrays.asList(System.getProperty("harness.press").split("\\|"));

	private int pressed;

	private boolean ready;

	/**
	 * The control whose row a step selected last.
	 */
	private static Control selected;

	@Override
	public void init(Shell splash)
	{
		super.init(splash);
		IProduct product = Platform.getProduct();
		String app = product.getApplication();
		String[] login = System.getProperty("harness.login").split(":", 4);
		TestPlatform client;
		ClientService service;
		try
		{
			client = TestPlatform.start(Paths.get("conf", "client", "ADEPT2.properties"), dir.resolve("client"),
					Map.of("ConfigurationManager.confVar.ServerPort", System.getProperty("harness.serverPort")));
			service = client.getClientService();
		}
		catch (Exception e)
		{
			result(List.of("platform did not start: " + e));
			BelleRoApplication.cancelStartup(e);
			return;
		}
		ClientSessionFactory[] factories = null;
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
			LoginDialogue dialogue = new LoginDialogue(getSplash(), service.getAuthentication(), product.getName(), app.substring(0, app.lastIndexOf('.')));
			getSplash().getDisplay().timerExec(500, () -> typeInto(dialogue, login[1], login[2], false));
			dialogue.open();
			if (dialogue.wasAuthenticationSuccessful())
			{
				factories = dialogue.getClientSessionFactories();
			}
		}
		if (factories == null)
		{
			client.terminate();
			BelleRoApplication.cancelStartup(null);
			return;
		}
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
		Set<String> texts = texts(display);
		if (seen(texts) || System.nanoTime() > deadline)
		{
			finish(texts);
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
			pressed++;
		}
		Set<String> texts = texts(display);
		// the workbench takes the splash down once its window is open; one more round paints the window
		boolean shown = getSplash() == null || getSplash().isDisposed();
		if ((shown && seen(texts) && ready && pressed == presses.size()) || System.nanoTime() > deadline)
		{
			presses.subList(0, pressed).forEach(p -> texts.add("pressed:" + p));
			finish(texts);
			// message boxes over the window would block its closing
			for (Shell s : display.getShells())
			{
				if (Arrays.stream(PlatformUI.getWorkbench().getWorkbenchWindows()).noneMatch(w -> w.getShell() == s))
				{
					s.dispose();
				}
			}
			PlatformUI.getWorkbench().close();
			return;
		}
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
		if (text.startsWith("menu:"))
		{
			return pressMenu(display, text.substring("menu:".length()));
		}
		if (text.startsWith("wait:"))
		{
			String shown = text.substring("wait:".length());
			return texts(display).stream().anyMatch(t -> t.contains(shown));
		}
		if (text.equals("close-editors"))
		{
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			return window.getActivePage() != null && window.getActivePage().closeAllEditors(false);
		}
		if (text.startsWith("menubar:"))
		{
			return pressMenuBar(display, text.substring("menubar:".length()));
		}
		if (text.startsWith("node:"))
		{
			String name = text.substring("node:".length());
			return clickPart(p -> name.equals(name(p.getModel())));
		}
		if (text.startsWith("edge:"))
		{
			String[] ends = text.substring("edge:".length()).split(">", 2);
			return clickPart(p -> p instanceof ConnectionEditPart && ((ConnectionEditPart) p).getSource() != null
					&& ((ConnectionEditPart) p).getTarget() != null && ends[0].equals(name(((ConnectionEditPart) p).getSource().getModel()))
					&& ends[1].equals(name(((ConnectionEditPart) p).getTarget().getModel())));
		}
		if (text.startsWith("open:") || text.startsWith("expand:"))
		{
			return openRow(display, text.substring(text.indexOf(':') + 1), text.startsWith("open:"));
		}
		List<Control> controls = Arrays.stream(display.getShells()).flatMap(s -> controls(s).stream()).filter(Control::isVisible).toList();
		if (text.startsWith("type:"))
		{
			List<Control> fields = controls.stream().filter(c -> c instanceof Text && c.getShell().getParent() != null && ((Text) c).getEditable()
					&& ((Text) c).getText().isEmpty()).limit(1).toList();
			fields.forEach(c -> ((Text) c).setText(text.substring("type:".length())));
			return !fields.isEmpty();
		}
		List<Control> buttons = controls.stream().filter(c -> c instanceof Button && c.isEnabled() && text.equals(((Button) c).getText().replace("&", "")))
				.toList();
		buttons.forEach(c -> display.asyncExec(() -> c.notifyListeners(SWT.Selection, null)));
		if (!buttons.isEmpty())
		{
			return true;
		}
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
	 * Notifies the control's selection listeners of its selected row and makes it the control whose context menu a
	 * "menu:" step opens.
	 */
	private static void select(Control c, org.eclipse.swt.widgets.Item item)
	{
		c.forceFocus();
		selected = c;
		Event e = new Event();
		e.item = item;
		c.notifyListeners(SWT.Selection, e);
	}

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
	 * ("Sub menu>Item", without mnemonics), later.
	 * 
	 * @return whether the menu showed the item
	 */
	private static boolean pressMenu(Display display, String path)
	{
		Control control = selected != null && !selected.isDisposed() ? selected : display.getFocusControl();
		if (control != null)
		{
			// a right click on the selected row: the control may set its menu when it detects it (the lists of
			// ListUIComponent choose between their body and header menus)
			org.eclipse.swt.graphics.Rectangle r = control instanceof Table && ((Table) control).getSelectionCount() > 0
					? ((Table) control).getSelection()[0].getBounds()
					: control instanceof Tree && ((Tree) control).getSelectionCount() > 0 ? ((Tree) control).getSelection()[0].getBounds()
							: new org.eclipse.swt.graphics.Rectangle(0, 0, control.getSize().x, control.getSize().y);
			org.eclipse.swt.graphics.Point at = control.toDisplay(r.x + r.width / 2, r.y + r.height / 2);
			Event detect = new Event();
			detect.x = at.x;
			detect.y = at.y;
			control.notifyListeners(SWT.MenuDetect, detect);
		}
		Menu menu = control == null ? null : control.getMenu();
		for (String text : path.split(">"))
		{
			if (menu == null)
			{
				return false;
			}
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem item = Arrays.stream(menu.getItems()).filter(i -> text.equals(i.getText().replaceAll("&|\t.*", ""))).findFirst().orElse(null);
			menu.notifyListeners(SWT.Hide, new Event());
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
		return false;
	}

	/**
	 * As a double click (open) or a click on the expander (expand) would: selects the first visible table or tree row
	 * that shows the text and opens it (a tree row: or expands it, which fills in its children).
	 * 
	 * @return whether a control showed the row
	 */
	private static boolean openRow(Display display, String text, boolean open)
	{
		if (!press(display, text) || !(selected instanceof Tree || selected instanceof Table))
		{
			return false;
		}
		Control c = selected;
		Event e = new Event();
		if (c instanceof Tree)
		{
			TreeItem item = ((Tree) c).getSelection()[0];
			e.item = item;
			if (!open)
			{
				c.notifyListeners(SWT.Expand, e);
				item.setExpanded(true);
				return true;
			}
		}
		else
		{
			e.item = ((Table) c).getSelection()[0];
		}
		if (!open)
		{
			return false;
		}
		display.asyncExec(() -> c.notifyListeners(SWT.DefaultSelection, e));
		return true;
	}

	/**
	 * As a click would: clicks the first part of the graphical viewer of the active editor that matches (a node or data
	 * element at its centre, an edge at its middle), after revealing it, and makes the viewer's control the one whose
	 * context menu a "menu:" step opens.
	 * 
	 * @return whether the viewer showed such a part
	 */
	private static boolean clickPart(Predicate<EditPart> match)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IEditorPart editor = window == null || window.getActivePage() == null ? null : window.getActivePage().getActiveEditor();
		GraphicalViewer viewer = editor == null ? null : editor.getAdapter(GraphicalViewer.class);
		if (viewer == null || viewer.getControl() == null)
		{
			return false;
		}
		for (Object o : viewer.getEditPartRegistry().values().toArray())
		{
			if (o instanceof GraphicalEditPart && match.test((EditPart) o) && ((GraphicalEditPart) o).getFigure().isShowing())
			{
				GraphicalEditPart part = (GraphicalEditPart) o;
				viewer.reveal(part);
				IFigure figure = part.getFigure();
				Point p = figure instanceof Connection ? ((Connection) figure).getPoints().getMidpoint() : figure.getBounds().getCenter();
				figure.translateToAbsolute(p);
				Control c = viewer.getControl();
				c.forceFocus();
				Event e = new Event();
				e.x = p.x;
				e.y = p.y;
				e.button = 1;
				c.notifyListeners(SWT.MouseDown, e);
				e = new Event();
				e.x = p.x;
				e.y = p.y;
				e.button = 1;
				c.notifyListeners(SWT.MouseUp, e);
				selected = c;
				return true;
			}
		}
		return false;
	}

	/**
	 * The name of a node or data element of a process graph, else null.
	 */
	private static String name(Object model)
	{
		return model instanceof Node ? ((Node) model).getName() : model instanceof DataElement ? ((DataElement) model).getName() : null;
	}

	/**
	 * As a click would: opens the menu of the workbench window's menu bar (and the sub menus of the path), which fills it
	 * with its contributions, and presses the enabled item of the path ("Menu>Sub menu>Item", without mnemonics), later.
	 * 
	 * @return whether the menu showed the item
	 */
	private static boolean pressMenuBar(Display display, String path)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0 ? null : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		Menu menu = window == null ? null : window.getShell().getMenuBar();
		String[] texts = path.split(">");
		for (int i = 0; i < texts.length; i++)
		{
			if (menu == null)
			{
				return false;
			}
			String text = texts[i];
			if (i > 0)
			{
				menu.notifyListeners(SWT.Show, new Event());
			}
			MenuItem item = Arrays.stream(menu.getItems()).filter(m -> text.equals(m.getText().replaceAll("&|\t.*", ""))).findFirst().orElse(null);
			if (i > 0)
			{
				menu.notifyListeners(SWT.Hide, new Event());
			}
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
		return false;
	}

	private boolean seen(Set<String> texts)
	{
		return expected.stream().allMatch(e -> texts.stream().anyMatch(t -> t.contains(e)));
	}

	/**
	 * Writes the texts of the windows and a screenshot of the screen.
	 */
	private void finish(Set<String> texts)
	{
		Display display = Display.getCurrent();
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
			Files.write(dir.resolve("texts.txt"), lines, StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The texts of all shells: titles, menus, labels, buttons, fields, tabs, tool items, table and tree items; and
	 * "view:ID", "editor:ID" for each view and editor of the workbench whose controls were created.
	 */
	private static Set<String> texts(Display display)
	{
		Set<String> texts = new LinkedHashSet<>();
		if (PlatformUI.isWorkbenchRunning())
		{
			for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			{
				for (IWorkbenchPage page : w.getPages())
				{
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
					}
				}
				else if (c instanceof Tree)
				{
					tree(((Tree) c).getItems(), Math.max(1, ((Tree) c).getColumnCount()), texts);
				}
			}
		}
		texts.remove(null);
		texts.remove("");
		// without the mnemonics of menus and buttons
		return texts.stream().map(t -> t.replace("&", "")).collect(Collectors.toCollection(LinkedHashSet::new));
	}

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

	private static List<Control> controls(Composite parent)
	{
		List<Control> all = new ArrayList<>();
		for (Control c : parent.getChildren())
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
