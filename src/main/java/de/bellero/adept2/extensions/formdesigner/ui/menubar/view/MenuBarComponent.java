/*
 * Builds the designer's top menu bar inside a full-width layout and wires each entry to a command
 * object given the FormDesignerApplication. buildMainLayout must run before the menus are added,
 * because it creates menuBar_1, which the constructor then fills. Entries without their own action
 * use a local command that only shows the item's caption as a notification. Several entries are
 * added disabled, so they are visible but cannot be chosen.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.AddSubFormCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.BrowserInfoCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.RedoCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.RemoveSubFormCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.ScriptsCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.ShowApiDocCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.SnapToGridCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.SubtableCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit.UndoCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file.OpenCommand;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file.SaveCommand;

public class MenuBarComponent extends CustomComponent {

	private VerticalLayout mainLayout;
	private MenuBar menuBar_1;
	/**
	 * The same application instance that every command below receives.
	 */
	private FormDesignerApplication application;

	public MenuBarComponent(FormDesignerApplication application) {
		this.application = application;
		this.buildMainLayout();
		setCompositionRoot(this.mainLayout);

		// Placeholder command for menu entries without an own action
		MenuBar.Command mycommand = new MenuBar.Command() {

			public void menuSelected(MenuBar.MenuItem selectedItem) {
				getWindow().showNotification(selectedItem.getText());
			}
		};

		// Top-level items get a null command; they only serve as parents for their submenu
		// entries.
		MenuBar.MenuItem file = this.menuBar_1.addItem("File", null, null);
		file.addItem("Open...", null, new OpenCommand(application));
		file.addSeparator();
		// Save is a submenu holding a single entry rather than a direct action.
		MenuBar.MenuItem topLevelSave = file.addItem("Save", null, null);
		topLevelSave.addItem("Save Form...", null, new SaveCommand(application));
		file.addSeparator();
		MenuBar.MenuItem importSubform = file.addItem("Import Subform...", null, mycommand);
		importSubform.setEnabled(false);
		MenuBar.MenuItem importTranslations = file.addItem("Import Translations...", null, mycommand);
		importTranslations.setEnabled(false);
		MenuBar.MenuItem exportTranslations = file.addItem("Export Translations...", null, mycommand);
		exportTranslations.setEnabled(false);
		file.addSeparator();
		// Exit uses the placeholder command, so selecting it shows the caption "Exit" as a
		// notification.
		file.addItem("Exit", null, mycommand);

		MenuBar.MenuItem edit = this.menuBar_1.addItem("Edit", null, null);
		// Undo and redo are wired to real commands but start disabled, as does snap to grid below.
		MenuBar.MenuItem redo = edit.addItem("Redo...", null, new RedoCommand(application));
		redo.setEnabled(false);
		MenuBar.MenuItem undo = edit.addItem("Undo...", null, new UndoCommand(application));
		undo.setEnabled(false);
		edit.addSeparator();
		edit.addItem("Add Subform", null, new AddSubFormCommand(application));
		edit.addItem("Remove Subform", null, new RemoveSubFormCommand(application));
		MenuBar.MenuItem snapToGrid = edit.addItem("Snap to Grid...", null, new SnapToGridCommand(application));
		snapToGrid.setEnabled(false);
		edit.addSeparator();
		edit.addItem("Scripts...", null, new ScriptsCommand(application));
		edit.addSeparator();
		MenuBar.MenuItem containers = edit.addItem("Containers...", null, mycommand);
		containers.setEnabled(false);
		edit.addItem("Subtables...", null, new SubtableCommand(application));

		MenuBar.MenuItem info = this.menuBar_1.addItem("Help", null, null);
		info.addItem("Show API documentation", null, new ShowApiDocCommand(application));
		info.addItem("Show Browser information", null, new BrowserInfoCommand(application));
	}

	/**
	 * Creates the layout and the empty menu bar, stores both in fields and returns the layout; the
	 * constructor ignores the return value and reads the field. A height of "-1px" means
	 * undefined, so the bar and component take their content's height while spanning the full
	 * width.
	 */
	private VerticalLayout buildMainLayout() {
		// common part: create layout
		this.mainLayout = new VerticalLayout();
		this.mainLayout.setImmediate(false);
		this.mainLayout.setWidth("100%");
		this.mainLayout.setHeight("-1px");
		this.mainLayout.setMargin(false);

		// top-level component properties
		setWidth("100.0%");
		setHeight("-1px");

		// menuBar_1
		this.menuBar_1 = new MenuBar();
		this.menuBar_1.setImmediate(false);
		this.menuBar_1.setWidth("100.0%");
		this.menuBar_1.setHeight("-1px");
		this.mainLayout.addComponent(this.menuBar_1);

		return this.mainLayout;
	}
}
