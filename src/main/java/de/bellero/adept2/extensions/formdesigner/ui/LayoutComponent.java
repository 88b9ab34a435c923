/*
 * Builds the form designer's main window as a Vaadin custom component. A menu bar sits above a row
 * that holds a fixed-width palette and a horizontal split between editor and settings, and the
 * editor side is itself split vertically into the editor view and the console. The constructor
 * calls the build methods, which run top-down, and each method assigns its field before later
 * steps read it. Both split panels call editorView.updateSize after handling client variable
 * changes, such as a moved divider. After building, the constructor sets the divider positions and
 * passes the settings panel's property composite to the editor view.
 */
package de.bellero.adept2.extensions.formdesigner.ui;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.ui.console.ConsoleComponent;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.MenuBarComponent;
import de.bellero.adept2.extensions.formdesigner.ui.palette.PaletteComponent;
import de.bellero.adept2.extensions.formdesigner.ui.settings.SettingsComponent;

import java.util.Map;

@SuppressWarnings("serial")
public class LayoutComponent extends CustomComponent {
	/**
	 * Passed on to the menu bar and the editor view when they are built.
	 */
	private FormDesignerApplication application;

	private VerticalLayout mainLayout;
	private MenuBarComponent menuBarComposite;
	private HorizontalLayout mainHorizontalLayout;
	private PaletteComponent paletteComposite;
	private HorizontalSplitPanel hSplitPanelEditorSettings;
	private VerticalSplitPanel vSplitPanelEditorConsole;
	private EditorView editorView;
	private ConsoleComponent consoleComposite;
	private SettingsComponent settingsComposite;

	/**
	 * The Constructor.
	 * Sets the ComponentRoot and all needed things..
	 * @param application 
	 */
	public LayoutComponent(FormDesignerApplication application) {
		this.application = application;
		// Must run before the lines below, because it assigns mainLayout, both split panels,
		// editorView and settingsComposite, which stay null until then.
		buildMainLayout();
		setCompositionRoot(mainLayout);
		// Under Vaadin's default percentage unit, the editor side gets 70% of the width and the
		// editor view gets 80% of the editor side's height.
		hSplitPanelEditorSettings.setSplitPosition(70f);
		vSplitPanelEditorConsole.setSplitPosition(80f);
		// Connects the editor to the property view of the settings panel, so the settings panel
		// must already exist.
		editorView.setPropertiesView(settingsComposite.getPropertyComposite());
	}

	/**
	 * @return the current active {@link EditorView}.
	 */
	public EditorView getEditorView() {
		return editorView;
	}

	/**
	 * @return the {@link SettingsComponent}.
	 */
	public SettingsComponent getSettingsComposite() {
		return settingsComposite;
	}

	/**
	 * @return the {@link PaletteComponent}.
	 */
	public PaletteComponent getPaletteComposite() {
		return paletteComposite;
	}

	/**
	 * @return the {@link ConsoleComponent} .
	 */
	public ConsoleComponent getConsoleComposite() {
		return consoleComposite;
	}

	/**
	 * Also stores the layout in mainLayout, and the constructor reads that field.
	 */
	private VerticalLayout buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setMargin(false);

		// Makes this component full size so that the full-size main layout has space to fill.
		setWidth("100.0%");
		setHeight("100.0%");

		// top-level component properties
		// menuBarComposite
		menuBarComposite = new MenuBarComponent(application);
		menuBarComposite.setImmediate(false);
		menuBarComposite.setWidth("100.0%");
		// In Vaadin, a size of -1px means undefined, so the menu bar takes only the height of its
		// content.
		menuBarComposite.setHeight("-1px");
		mainLayout.addComponent(menuBarComposite);

		// mainHorizontalLayout
		mainHorizontalLayout = buildMainHorizontalLayout();
		mainLayout.addComponent(mainHorizontalLayout);
		// The row below the menu bar takes all the height that the menu bar leaves.
		mainLayout.setExpandRatio(mainHorizontalLayout, 1.0f);

		return mainLayout;
	}

	private HorizontalLayout buildMainHorizontalLayout() {
		// common part: create layout
		mainHorizontalLayout = new HorizontalLayout();
		mainHorizontalLayout.setImmediate(false);
		mainHorizontalLayout.setWidth("100.0%");
		mainHorizontalLayout.setHeight("100.0%");
		mainHorizontalLayout.setMargin(false);

		// paletteComposite
		paletteComposite = new PaletteComponent();
		paletteComposite.setImmediate(false);
		// The palette keeps a fixed width of 120px. Only the split panel has an expand ratio, so
		// it gets all the remaining width.
		paletteComposite.setWidth("120px");
		paletteComposite.setHeight("100.0%");
		mainHorizontalLayout.addComponent(paletteComposite);

		// hSplitPanelEditorSettings
		hSplitPanelEditorSettings = buildHSplitPanelEditorSettings();
		mainHorizontalLayout.addComponent(hSplitPanelEditorSettings);
		mainHorizontalLayout.setExpandRatio(hSplitPanelEditorSettings, 0.85f);
		return mainHorizontalLayout;
	}

	private HorizontalSplitPanel buildHSplitPanelEditorSettings() {
		// common part: create layout
		hSplitPanelEditorSettings = new HorizontalSplitPanel() {
			@Override
			public void changeVariables(Object source, Map<String, Object> variables) {
				super.changeVariables(source, variables);
				editorView.updateSize();
			}
		};
		// Immediate mode sends divider changes to the server at once, so updateSize runs without
		// waiting for another event.
		hSplitPanelEditorSettings.setImmediate(true);
		hSplitPanelEditorSettings.setWidth("100.0%");
		hSplitPanelEditorSettings.setHeight("100.0%");
		hSplitPanelEditorSettings.setMargin(false);

		// vSplitPanelEditorConsole
		vSplitPanelEditorConsole = buildVSplitPanelEditorConsole();
		// The first component added goes on the left, so the editor and console sit left of the
		// settings panel.
		hSplitPanelEditorSettings.addComponent(vSplitPanelEditorConsole);

		// settingsComposite
		settingsComposite = new SettingsComponent();
		settingsComposite.setImmediate(true);
		settingsComposite.setWidth("100.0%");
		settingsComposite.setHeight("100.0%");
		hSplitPanelEditorSettings.addComponent(settingsComposite);

		return hSplitPanelEditorSettings;
	}

	private VerticalSplitPanel buildVSplitPanelEditorConsole() {
		// common part: create layout
		vSplitPanelEditorConsole = new VerticalSplitPanel() {
			@Override
			public void changeVariables(Object source, Map<String, Object> variables) {
				super.changeVariables(source, variables);
				editorView.updateSize();
			}
		};
		vSplitPanelEditorConsole.setImmediate(true);
		vSplitPanelEditorConsole.setWidth("100.0%");
		vSplitPanelEditorConsole.setHeight("100.0%");
		vSplitPanelEditorConsole.setMargin(false);

		// editorView
		editorView = new EditorView(application);
		editorView.setImmediate(true);
		// Added first, so the editor view sits above the console.
		vSplitPanelEditorConsole.addComponent(editorView);

		// consoleComposite
		consoleComposite = new ConsoleComponent();
		consoleComposite.setImmediate(true);
		consoleComposite.setWidth("100.0%");
		consoleComposite.setHeight("100.0%");
		vSplitPanelEditorConsole.addComponent(consoleComposite);

		return vSplitPanelEditorConsole;
	}
}
