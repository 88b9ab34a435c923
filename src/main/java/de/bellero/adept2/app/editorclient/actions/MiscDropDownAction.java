/*
 * Provides a tool bar drop-down action whose menu lists the actions given to addActionToMenu. The
 * action is its own menu creator: each getMenu call disposes the menu built before and fills a
 * fresh one from the current list, so actions added later appear the next time the menu opens.
 * runWithEvent reuses getMenu to pop the menu up under the tool item when the button body is
 * clicked. dispose releases the last menu.
 */
package de.bellero.adept2.app.editorclient.actions;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.app.editorclient.Images;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Tool bar drop-down that collects miscellaneous actions (e.g. About, Reset Perspective) in one
 * menu. A click on the button itself opens the same menu as the arrow.
 */
public class MiscDropDownAction extends Action implements IMenuCreator {

	/**
	 * Built from the plugin ID when the class loads, so the activator has to be running before
	 * this class is first used.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".MiscDropDownAction";

	/** the actions shown in the drop-down menu, in the order they were added */
	private final List<IAction> menuActions = new ArrayList<>();

	/** the menu currently shown; disposed before a new one is built */
	private Menu menu;

	/**
	 * Creates the drop-down action; its menu is empty until actions are added.
	 */
	public MiscDropDownAction() {
		// AS_DROP_DOWN_MENU makes the tool bar show a button with an arrow, and the arrow asks the
		// menu creator for its menu.
		super("Misc", AS_DROP_DOWN_MENU);
		setId(ID);
		setToolTipText("Misc");
		setImageDescriptor(Images.getDescriptor(Images.EDITOR_CLIENT_HELP_VIEW));
		setMenuCreator(this);
	}

	/**
	 * Adds an action to the end of the drop-down menu.
	 * 
	 * @param action the action to add
	 */
	public void addActionToMenu(IAction action) {
		menuActions.add(action);
	}

	@Override
	public void runWithEvent(Event event) {
		// The button itself opens the menu below the tool item, as the arrow does.
		if (event != null && event.widget instanceof ToolItem) {
			// Only a click on a tool item reaches this branch; events from other widgets, such as
			// a menu item, do nothing.
			ToolItem item = (ToolItem) event.widget;
			Rectangle bounds = item.getBounds();
			// The item's bottom-left corner, converted from tool bar to display coordinates,
			// places the menu just under the button; e.g. bounds (40,0,24,22) give the tool bar
			// point (40,22).
			Point location = item.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
			Menu m = getMenu(item.getParent());
			m.setLocation(location);
			m.setVisible(true);
		}
	}

	@Override
	public Menu getMenu(Control parent) {
		// Only one menu exists at a time; the old one is disposed whichever getMenu variant built
		// it.
		disposeMenu();
		menu = new Menu(parent);
		fillMenu(menu);
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		// This variant serves the action when it sits in a parent menu, and the cascade is rebuilt
		// on each request as well.
		disposeMenu();
		menu = new Menu(parent);
		fillMenu(menu);
		return menu;
	}

	@Override
	public void dispose() {
		disposeMenu();
	}

	private void fillMenu(Menu m) {
		for (IAction action : menuActions) {
			// Index -1 appends, so the menu order follows the order in which actions were added;
			// each fill wraps every action in a new contribution item.
			new ActionContributionItem(action).fill(m, -1);
		}
	}

	private void disposeMenu() {
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		// The field is cleared even when the menu was already disposed, e.g. together with its
		// parent control.
		menu = null;
	}
}
