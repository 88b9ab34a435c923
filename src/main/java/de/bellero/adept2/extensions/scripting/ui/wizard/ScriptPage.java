/*
 * Provides the wizard page where a script is written, checked and tuned: a script engine chosen
 * from a sorted combo, a SourceViewer editor, a side list of the activity's parameters, a
 * test-execution trigger and four retry spinners. loadData copies the activity configuration into
 * the widgets, and saveData writes them back, dropping retry keys that hold their default values.
 * Edits from typing, Tab, undo, redo, comment toggling and engine changes call the inherited
 * commit() and then validateScript. validateScript reads the script and engine through the
 * wizard's data_ accessors and hands the adapter's findings to setScriptErrors, which turns them
 * into ruler and text annotations plus page messages. changeNotify reacts to parameter changes and
 * may rename parameters whose names are not valid identifiers for the chosen engine.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.extensions.scripting.common.Constants;
import de.bellero.adept2.extensions.scripting.common.ImportsCollection;
import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptValidationContext;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.extensions.scripting.ui.Activator;
import de.bellero.adept2.extensions.scripting.ui.Images;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.jface.ResourceManager;
import de.bellero.adept2.ui.util.swt.EventMerger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.DefaultAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Wizard page that owns the script editor and its helpers; its state is the widgets created in
 * createControl plus the search and rename bookkeeping fields.
 */
class ScriptPage extends ScriptingComponentWizardPage {

	/**
	 * Passed to the superclass as the page name.
	 */
	public static final String PAGE_NAME = "de.bellero.tools.Scripting#script";

	/**
	 * Error marker placed in script_annotationModel by setScriptErrors; its type string is the one
	 * registered on the ruler column and the painter, which is what makes both of them draw it.
	 */
	private static class ScriptAnnotation extends Annotation {

		public ScriptAnnotation(String text) {
			// The false flag marks the annotation as not persistent, so
			// AnnotationAccess.isTemporary reports it as temporary.
			super(ANNOTATION_TYPE_SCRIPT_ERROR, false, text);
		}

	}

	/**
	 * Supplies type, label, layer and icon information to the AnnotationRulerColumn and the
	 * AnnotationPainter; createControl gives each of them its own instance.
	 */
	private class AnnotationAccess implements IAnnotationAccess, IAnnotationAccessExtension {

		@Override
		public Object getType(Annotation annotation) {
			return annotation.getType();
		}

		@Override
		public boolean isMultiLine(Annotation annotation) {
			// Every annotation is reported as multi-line, whatever its range.
			return true;
		}

		@Override
		public boolean isTemporary(Annotation annotation) {
			return !annotation.isPersistent();
		}

		@Override
		public String getTypeLabel(Annotation annotation) {
			return "Script Error";
		}

		@Override
		public int getLayer(Annotation annotation) {
			return 0;
		}

		@Override
		public void paint(Annotation annotation, GC gc, Canvas canvas, Rectangle bounds) {
			// The icon is fetched through the activator on every paint and centred in the given
			// cell; for a 10x14 cell and an 8x8 icon, x = bounds.x + 1 and y = bounds.y + 3.
			Image errorIcon = Activator.getDefault().getImage(Images.class, "/images/annot_error.png");
			Rectangle imageBounds = errorIcon.getBounds();
			int x = bounds.x + (bounds.width - imageBounds.width) / 2;
			int y = bounds.y + (bounds.height - imageBounds.height) / 2;
			gc.drawImage(errorIcon, x, y);
		}

		@Override
		public boolean isPaintable(Annotation annotation) {
			return true;
		}

		@Override
		public boolean isSubtype(Object annotationType, Object potentialSupertype) {
			// Only identical types count as subtypes, so no type hierarchy is modelled.
			return annotationType.equals(potentialSupertype);
		}

		@Override
		public Object[] getSupertypes(Object annotationType) {
			// No supertypes are reported for any type.
			return null;
		}
	}

	/**
	 * Shortcut tables that the editor's KeyAdapter checks with isKeyShortcut; MOD1 is the
	 * platform's primary modifier, Ctrl or Command.
	 */
	private final static KeyStroke[] KEYS_UNDO = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1, 'z')};
	/**
	 * Redo accepts either of two strokes; the second one differs from undo only by Shift.
	 */
	private final static KeyStroke[] KEYS_REDO = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1, 'y'),
			KeyStroke.getInstance(SWT.MOD1 | SWT.SHIFT, 'z')};
	/**
	 * Toggle-comment stroke; the same combination is shown as the accelerator of the context-menu
	 * action.
	 */
	private final static KeyStroke[] KEYS_COMMENT = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1 | SWT.SHIFT, 'c')};
	private final static KeyStroke[] KEYS_FIND = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1, 'f')};
	/**
	 * Find-next and find-previous each accept a MOD1 letter stroke or F3, with Shift on F3 meaning
	 * backwards.
	 */
	private final static KeyStroke[] KEYS_FIND_NEXT = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1, 'g'),
			KeyStroke.getInstance(SWT.F3)};
	private final static KeyStroke[] KEYS_FIND_PREV = new KeyStroke[] {KeyStroke.getInstance(SWT.MOD1 | SWT.SHIFT, 'g'),
			KeyStroke.getInstance(SWT.SHIFT, SWT.F3)};

	/**
	 * Annotation type id shared by ScriptAnnotation, the ruler column and the painter; all three
	 * have to use the same string.
	 */
	private static final String ANNOTATION_TYPE_SCRIPT_ERROR = "ScriptValidationAnnotation";
	/**
	 * Message key for the identifier warnings and hints issued in updatePageComplete, so a later
	 * pass can remove them again.
	 */
	private static final String MSG_PARAMETER_NAMES = "parameterNames";

	/**
	 * A stroke matches only when the event's full modifier mask equals the stroke's modifiers.
	 * Ctrl+Shift+Z therefore fails KEYS_UNDO, because MOD1|SHIFT is not MOD1, and is then caught
	 * by the second KEYS_REDO entry.
	 */
	private static boolean isKeyShortcut(KeyEvent e, KeyStroke[] keyStrokes) {
		for (KeyStroke ks : keyStrokes) {
			if (ks.getModifierKeys() == e.stateMask && ks.getNaturalKey() == e.keyCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Locale-aware collator used by the parameter list comparator to order names inside a
	 * category.
	 */
	private final Collator collator;
	private Combo cmbScriptEngine;
	private Label lblScriptingLanguage;

	/**
	 * Ruler holding the annotation column at index 0 and the LineNumberRulerColumn at index 1, so
	 * error icons sit to the left of the numbers.
	 */
	private CompositeRuler script_ruler;
	private SourceViewer script_sourceViewer;
	private IDocument script_document;
	/**
	 * Model that setScriptErrors clears and refills on every validation or test run.
	 */
	private AnnotationModel script_annotationModel;
	/**
	 * Last StyledText selection (start, end), captured on Selection, KeyDown and MouseUp.
	 * insertIntoScript restores it, because focus may have moved to the parameter list or a menu
	 * by the time an insert runs.
	 */
	private Point scriptSelection;

	/**
	 * Label in the search bar that shows the current search string.
	 */
	private Label lblFindString;

	/**
	 * Parameter list; its input is a set of parameter names (strings), and each row's types and
	 * icon are looked up from the wizard data.
	 */
	private TableViewer paramList;
	/**
	 * Small icon cell showing the last test-execution outcome; setScriptErrors sets it, and any
	 * script edit clears it.
	 */
	private Label lblTextExecResult;
	private Button btnExecuteScript;

	private Spinner retry_maxAttempts;
	private Spinner retry_backoffInitial;
	private Spinner retry_backoffMaxInterval;
	/**
	 * Holds the multiplier times 100, since this spinner has two decimal digits.
	 */
	private Spinner retry_backoffMultiplier;

	/**
	 * Stays null until a search is confirmed in the dialog or run through its callback; findNext
	 * uses null as the cue to open the dialog.
	 */
	private String findString;
	private FindReplaceDialog.FindOptions findOptions;
	/**
	 * Search bar below the editor, excluded from the layout until the first confirmed search.
	 */
	private Composite grpSearch;

	/**
	 * Renames made by changeNotify, per access type, old name to new name. It collects entries
	 * until the deferred information dialog shows them all and clears the map.
	 */
	Map<AccessType, Map<String, String>> renamedParams = new HashMap<>();

	public ScriptPage(ScriptingComponentWizard ecWizard) {
		super(ecWizard, PAGE_NAME);
		setTitle("Script");
		setDescription("Enter the script to be executed.");
		// The collator follows the page's locale, so name ordering in the parameter list is
		// language aware.
		this.collator = Collator.getInstance(getLocale());
	}

	/**
	 * Builds the page: an engine row, the editor and parameter list in a sash, test-execution
	 * controls and retry spinners. It then fills them via refresh() and either locks them for
	 * read-only data or attaches the listeners that commit and validate edits.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite pageArea = new Composite(parent, SWT.NONE);
		final GridLayout gl_pageArea = new GridLayout(2, false);
		gl_pageArea.marginWidth = 10;
		pageArea.setLayout(gl_pageArea);

		// The resource manager is tied to pageArea, which is created first so that it can own it.
		getECWizard().setResourceManager(new ResourceManager(pageArea));

		Label lblScriptEngine = createCaptionLabel(pageArea, "Script Engine", true);

		Composite engineComposite = new Composite(pageArea, SWT.NONE);
		engineComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		engineComposite.setLayout(gl_composite);

		// The decoration sits on the caption label and is registered under "ScriptEngine", the key
		// updatePageComplete uses for engine messages.
		ControlDecoration cmbScriptEngineDecoration = new ControlDecoration(lblScriptEngine, SWT.CENTER | SWT.RIGHT);
		cmbScriptEngineDecoration.setMarginWidth(3);
		setControlDecoration("ScriptEngine", cmbScriptEngineDecoration);

		// SWT.NONE leaves the combo editable, so an engine name can also be typed.
		cmbScriptEngine = new Combo(engineComposite, SWT.NONE);
		GridData gd_cmbScriptEngine = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cmbScriptEngine.widthHint = 100;
		cmbScriptEngine.setLayoutData(gd_cmbScriptEngine);
		// Modify is acted on only while the combo lacks focus, for example when loadData calls
		// setText. Typed text is handled when focus leaves, by the FocusOut listener below, so
		// validation does not run on every keystroke.
		cmbScriptEngine.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {
				Control control = (Control) event.widget;
				if (!control.isFocusControl()) {
					commit();
					updateEngineLabel();
					updateSyntaxColoringConfiguration();
					validateScript();
				}
			}
		});
		// Choosing an entry from the list commits at once and refreshes the label, the syntax
		// colouring and the validation.
		cmbScriptEngine.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				commit();
				updateEngineLabel();
				updateSyntaxColoringConfiguration();
				validateScript();
			}
		});
		cmbScriptEngine.addListener(SWT.FocusOut, new Listener() {

			@Override
			public void handleEvent(Event event) {
				commit();
				updateEngineLabel();
				updateSyntaxColoringConfiguration();
				validateScript();
			}
		});

		// Engine names are the keys of the wizard's adapter map, sorted alphabetically before
		// being added.
		List<String> scriptEngines = new ArrayList<>();
		scriptEngines.addAll(getECWizard().getScriptEngineAdapters().keySet());
		Collections.sort(scriptEngines);
		for (String engineName : scriptEngines) {
			cmbScriptEngine.add(engineName);
		}

		// Filled by updateEngineLabel with the language and engine description of the selected
		// adapter.
		lblScriptingLanguage = new Label(engineComposite, SWT.NONE);
		lblScriptingLanguage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button openDocButton = new Button(engineComposite, SWT.NONE);
		openDocButton.setLayoutData(GridDataFactory.swtDefaults().create());
		openDocButton
				.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_LCL_LINKTO_HELP));
		openDocButton.setText("Docs");
		// Opens the documentation base URL in the workbench's external browser; a
		// PartInitException is reported through StatusTools instead of escaping the listener.
		openDocButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			try {
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
				IWebBrowser browser = support.getExternalBrowser();
				browser.openURL(Activator.getSpecificDefault().getDocBaseUrl());
			} catch (PartInitException ex) {
				StatusTools.handleErrorStatus(
						Activator.getDefault().getPluginID(),
						"Failed to open documentation in browser.", ex);
			}
		}));

		Label lblScript = new Label(pageArea, SWT.NONE);
		GridData gd_lblScript = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
		lblScript.setLayoutData(gd_lblScript);
		lblScript.setText("Script");
		FontTools.changeFont(lblScript, SWT.NORMAL, 1);

		// Splits the editor and the parameter list horizontally; setWeights further down gives
		// them a 3:1 width ratio.
		SashForm scriptAndParamArea = new SashForm(pageArea, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(scriptAndParamArea);
		scriptAndParamArea.setSashWidth(5);

		Composite scriptTextArea = new Composite(scriptAndParamArea, SWT.BORDER);
		final GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		scriptTextArea.setLayout(layout);

		// The line-numbering column uses widget colours, so it reads as a gutter and not as text.
		script_ruler = new CompositeRuler();
		LineNumberRulerColumn lineNumberRulerColumn = new LineNumberRulerColumn();
		lineNumberRulerColumn.setBackground(pageArea.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		lineNumberRulerColumn.setForeground(pageArea.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		script_ruler.addDecorator(1, lineNumberRulerColumn);

		// MULTI and both scroll bars make the widget a multi-line editor; FULL_SELECTION is passed
		// along with them.
		final int styles = SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION;
		script_sourceViewer = new SourceViewer(scriptTextArea, script_ruler, styles);
		script_sourceViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		script_sourceViewer.getTextWidget().setLeftMargin(5);
		script_sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());
		// The ruler gets the same text font as the editor so that its rows line up with the text
		// lines.
		script_ruler.setFont(JFaceResources.getTextFont());

		// Document and annotation model are created once and kept in fields; loadData replaces the
		// document text, and setScriptErrors works on this model.
		script_document = new Document();
		script_annotationModel = new AnnotationModel();
		script_sourceViewer.setDocument(script_document, script_annotationModel);

		// One listener records the selection on three event kinds, so keyboard moves and mouse
		// clicks both update scriptSelection.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				scriptSelection = script_sourceViewer.getTextWidget().getSelection();
			}
		};
		script_sourceViewer.getTextWidget().addListener(SWT.Selection, listener);
		script_sourceViewer.getTextWidget().addListener(SWT.KeyDown, listener);
		script_sourceViewer.getTextWidget().addListener(SWT.MouseUp, listener);

		// setRemoveAllWhenShown makes menuAboutToShow rebuild the menu on each opening, so
		// enablement and the script configuration entries reflect the state at that moment.
		MenuManager scriptContextMenu = new MenuManager();
		script_sourceViewer.getTextWidget()
				.setMenu(scriptContextMenu.createContextMenu(script_sourceViewer.getTextWidget()));
		scriptContextMenu.setRemoveAllWhenShown(true);
		scriptContextMenu.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(new Action("Cut") {
					{
						// Instance initializer: enablement is fixed when the menu is built, from
						// the selection count at that time.
						setEnabled(script_sourceViewer.getTextWidget().getSelectionCount() > 0);
					}

					@Override
					public void run() {
						script_sourceViewer.getTextWidget().cut();
					}
				});
				manager.add(new Action("Copy") {
					{
						setEnabled(script_sourceViewer.getTextWidget().getSelectionCount() > 0);
					}

					@Override
					public void run() {
						script_sourceViewer.getTextWidget().copy();
					}
				});
				// Paste is always enabled; whether the clipboard holds text is not checked.
				manager.add(new Action("Paste") {
					@Override
					public void run() {
						script_sourceViewer.getTextWidget().paste();
					}
				});
				manager.add(new Action("Delete") {
					{
						setEnabled(script_sourceViewer.getTextWidget().getSelectionCount() > 0);
					}

					@Override
					public void run() {
						// Inserting an empty string replaces the selection, which deletes it.
						script_sourceViewer.getTextWidget().insert("");
					}
				});
				manager.add(new Separator());
				manager.add(new Action("Toggle Comment") {
					{
						// The accelerator is only shown in the menu; the keystroke itself is
						// handled by the KeyAdapter through KEYS_COMMENT.
						setAccelerator(SWT.MOD1 | SWT.SHIFT | 'C');
					}

					@Override
					public void run() {
						toggleComment();
					}
				});
				manager.add(new Separator());
				MenuManager scriptConfMenu = new MenuManager("Script Configuration");
				manager.add(scriptConfMenu);
				// One submenu item is added for each configuration entry that starts with
				// "ScriptConf."; the prefix is stripped, so "ScriptConf.timeout" becomes an item
				// labelled "timeout".
				boolean scriptConfFound = false;
				for (Iterator<String> iterator = getData().getConfiguration().getAllEntries().iterator(); iterator
						.hasNext();) {
					String confKey = iterator.next();
					if (confKey.startsWith("ScriptConf.")) {
						final String scriptConfKey = confKey
								.substring("ScriptConf.".length());
						scriptConfMenu.add(new Action(scriptConfKey) {
							@Override
							public void run() {
								// The engine is read when the item is chosen, not when the menu
								// was built, so the inserted access syntax matches the current
								// engine; without wizard support the bare key is inserted.
								String scriptEngine = getECWizard().data_getScriptEngine();
								ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);
								String insertText;
								if (wizardSupport != null) {
									insertText = wizardSupport.toScriptConfigurationAccess(scriptConfKey);
								} else {
									insertText = scriptConfKey;
								}

								insertIntoScript(insertText);
							}
						});
						scriptConfFound = true;
					}
				}
				// When no entry matched, a disabled placeholder keeps the submenu from being
				// empty.
				if (!scriptConfFound) {
					scriptConfMenu.add(new Action("<no script configuration defined>") {
						{
							setEnabled(false);
						}
					});
				}

				// One item per ProcessContextField, labelled as "name (SimpleTypeName)". It
				// inserts the engine-specific access expression, or the plain field name when the
				// engine has no wizard support.
				MenuManager procCxtMenu = new MenuManager("Process Context");
				manager.add(procCxtMenu);
				for (final ProcessContextField pc : ProcessContextField.values()) {
					procCxtMenu.add(new Action(pc.fieldName() + " (" + pc.type().getSimpleName() + ")") {
						@Override
						public void run() {
							String scriptEngine = getECWizard().data_getScriptEngine();
							ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);
							String insertText;
							if (wizardSupport != null) {
								insertText = wizardSupport.toProcessContextAccess(pc);
							} else {
								insertText = pc.fieldName();
							}
							insertIntoScript(insertText);
						}
					});
				}
			}
		});

		// Registered on the text widget before the undo manager is attached.
		registerIndentOnTab(script_sourceViewer);

		// Undo history is limited to 200 steps.
		IUndoManager undoManager = new TextViewerUndoManager(200);
		undoManager.connect(script_sourceViewer);
		script_sourceViewer.setUndoManager(undoManager);

		// Undo and redo change the document here, so this handler commits and validates straight
		// away; the other shortcuts delegate to the comment and search methods.
		script_sourceViewer.getTextWidget().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isKeyShortcut(e, KEYS_UNDO)) {
					if (script_sourceViewer.canDoOperation(ITextOperationTarget.UNDO)) {
						script_sourceViewer.doOperation(ITextOperationTarget.UNDO);

						commit();
						validateScript();
					}
				} else if (isKeyShortcut(e, KEYS_REDO)) {
					if (script_sourceViewer.canDoOperation(ITextOperationTarget.REDO)) {
						script_sourceViewer.doOperation(ITextOperationTarget.REDO);

						commit();
						validateScript();
					}
				} else if (isKeyShortcut(e, KEYS_COMMENT)) {
					toggleComment();
				} else if (isKeyShortcut(e, KEYS_FIND)) {
					find();
				} else if (isKeyShortcut(e, KEYS_FIND_NEXT)) {
					findNext(true);
				} else if (isKeyShortcut(e, KEYS_FIND_PREV)) {
					findNext(false);
				}
			}
		});

		// Annotation column 10 pixels wide that draws only ANNOTATION_TYPE_SCRIPT_ERROR
		// annotations, using AnnotationAccess.paint for the icon.
		AnnotationRulerColumn annotationRulerColumn = new AnnotationRulerColumn(10, new AnnotationAccess());
		annotationRulerColumn.addAnnotationType(ANNOTATION_TYPE_SCRIPT_ERROR);
		script_ruler.addDecorator(0, annotationRulerColumn);

		// The painter marks annotated ranges in the text in the system red. Ranges of length 0,
		// used for errors without a column, have no characters to mark.
		AnnotationPainter ap = new AnnotationPainter(script_sourceViewer, new AnnotationAccess());
		ap.addAnnotationType(ANNOTATION_TYPE_SCRIPT_ERROR);
		ap.setAnnotationTypeColor(ANNOTATION_TYPE_SCRIPT_ERROR,
				parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		script_sourceViewer.addPainter(ap);

		// layoutData.exclude = true hides the bar from the GridLayout; find() sets it to false and
		// relayouts to show it.
		grpSearch = new Composite(scriptTextArea, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.exclude = true;
		grpSearch.setLayoutData(layoutData);
		grpSearch.setLayout(new GridLayout(3, false));
		Label sep = new Label(grpSearch, SWT.SEPARATOR | SWT.HORIZONTAL);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		Label lblSearchingFor2 = new Label(grpSearch, SWT.NONE);
		lblSearchingFor2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		lblSearchingFor2.setText("Searching for: ");

		lblFindString = new Label(grpSearch, SWT.NONE);
		lblFindString.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblFindMark = new Label(grpSearch, SWT.NONE);
		lblFindMark.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		lblFindMark.setText("(F3: Find next, Shift+F3: Find previous)");

		// Parameter list in the right-hand part of the sash.
		paramList = new TableViewer(scriptAndParamArea, SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.BORDER);

		scriptAndParamArea.setWeights(new int[] {3, 1});

		paramList.setContentProvider(ArrayContentProvider.getInstance());
		// Each row is the parameter name followed by its types in qualifier style. When input and
		// output types differ it shows "in | out", for example "x  String | Integer"; when they
		// are equal, or only one direction exists, a single type is shown. Only the data types are
		// compared, not the UDT names.
		paramList.setLabelProvider(new StyledCellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				cell.setImage(getImage(cell.getElement()));
				String paramName = (String) cell.getElement();

				StyledString s = new StyledString();
				s.append(paramName);

				StyledString.Styler typeStyler = StyledString.QUALIFIER_STYLER;
				s.append("  ", typeStyler);
				ProcessModelParameter inParam = getData().getParameter(paramName, AccessType.READ);
				if (inParam != null) {
					s.append(CommonTools.getTypeAsString(inParam.getDataType(), inParam.getUDTName()), typeStyler);
				}
				ProcessModelParameter outParam = getData().getParameter(paramName, AccessType.WRITE);
				if (outParam != null) {
					if (inParam != null && inParam.getDataType() != outParam.getDataType()) {
						s.append(" | ", typeStyler);
					}
					if (inParam == null || inParam.getDataType() != outParam.getDataType()) {
						s.append(CommonTools.getTypeAsString(outParam.getDataType(), outParam.getUDTName()),
								typeStyler);
					}
				}

				cell.setText(s.getString());
				cell.setStyleRanges(s.getStyleRanges());
				super.update(cell);
			}

			// The icon is chosen from whether the name exists as an input and/or an output
			// parameter and whether each of those is optional.
			public Image getImage(Object element) {
				String paramName = (String) element;
				ProcessModelParameter inParam = getData().getParameter(paramName, AccessType.READ);
				ProcessModelParameter outParam = getData().getParameter(paramName, AccessType.WRITE);

				boolean isInput = false;
				boolean isInputOptional = false;
				boolean isOutput = false;
				boolean isOutputOptional = false;

				if (inParam != null) {
					isInput = true;
					isInputOptional = inParam.isOptional();
				}

				if (outParam != null) {
					isOutput = true;
					isOutputOptional = outParam.isOptional();
				}

				return Images.getNodeAccessIcon(isInput, isInputOptional, isOutput, isOutputOptional);
			}
		});

		// Orders rows by category and then by collator: inputs only (1), input-and-output (2),
		// then everything else (3). For example an output "a", an input "z" and an in-out "m" sort
		// as z, m, a.
		paramList.setComparator(new ViewerComparator() {
			@Override
			public int category(Object element) {
				String paramName = (String) element;
				boolean isInput = getData().getParameter(paramName, AccessType.READ) != null;
				boolean isOutput = getData().getParameter(paramName, AccessType.WRITE) != null;
				if (isInput && isOutput) {
					return 2;
				}
				if (isInput) {
					return 1;
				}
				return 3;
			}

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				int cat1 = category(e1);
				int cat2 = category(e2);

				if (cat1 != cat2) {
					// Category values are 1 to 3, so the difference is a small signed number with
					// no overflow risk.
					return cat1 - cat2;
				}

				String p1 = (String) e1;
				String p2 = (String) e2;

				return collator.compare(p1, p2);
			}
		});

		// A double-click inserts the engine-specific access for the first selected parameter at
		// the remembered caret; without wizard support it inserts "$" plus the name.
		paramList.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = ((IStructuredSelection) event.getSelection());
				final String paramName = (String) selection.getFirstElement();

				String scriptEngine = getECWizard().data_getScriptEngine();
				ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);
				String insertText;
				if (wizardSupport != null) {
					insertText = wizardSupport.toParameterAccess(paramName);
				} else {
					insertText = "$" + paramName;
				}

				insertIntoScript(insertText);
			}
		});

		// Rebuilt on each opening; with nothing selected the method returns before adding
		// anything, so the menu stays empty.
		MenuManager paramListContextMenu = new MenuManager();
		paramList.getTable().setMenu(paramListContextMenu.createContextMenu(paramList.getTable()));
		paramListContextMenu.setRemoveAllWhenShown(true);
		paramListContextMenu.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection selection = ((IStructuredSelection) paramList.getSelection());
				final String paramName = (String) selection.getFirstElement();
				if (paramName == null) {
					return;
				}
				String scriptEngine = getECWizard().data_getScriptEngine();
				ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);

				manager.add(new Action("Access parameter") {
					@Override
					public void run() {
						if (wizardSupport == null) {
							insertIntoScript(paramName);
						} else {
							insertIntoScript(wizardSupport.toParameterAccess(paramName));
						}
					}
				});

				ProcessModelParameter inputParam = getData().getParameter(paramName, AccessType.READ);
				// The unpack action is offered only for an input parameter of user-defined type
				// whose UDT is neither a list UDT nor a serialised list, and only when the engine
				// has wizard support.
				if (inputParam != null && //
						AdeptDataType.USERDEFINED == inputParam.getDataType() && //
						(!SystemDataConstants.isListUdt(inputParam.getUDTName())) && //
						(!SystemDataConstants.isSerialisedList(inputParam.getUDTName())) && //
						wizardSupport != null) {
					manager.add(new Action("Unpack UDT value from input parameter") {
						@Override
						public void run() {
							insertIntoScript(wizardSupport.toUnpackUdtValue(paramName));
						}
					});
				}
			}
		});

		// Registered under "Script", the key that validateScript and setScriptErrors use for their
		// messages.
		ControlDecoration txtScriptDecoration = new ControlDecoration(lblScript, SWT.CENTER | SWT.RIGHT);
		txtScriptDecoration.setMarginWidth(3);
		setControlDecoration("Script", txtScriptDecoration);

		// Test execution
		Composite areaTestExecution = new Composite(pageArea, SWT.NONE);
		// Row for test execution: a link to the test execution page, the execute button and the
		// result icon cell.
		areaTestExecution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		GridLayout gl_areaTestExecution = new GridLayout(3, false);
		gl_areaTestExecution.marginWidth = 0;
		areaTestExecution.setLayout(gl_areaTestExecution);

		Link link = new Link(areaTestExecution, SWT.NONE);
		link.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		link.setSize(99, 13);
		link.setText("<a>Set test input values</a>");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switches the wizard to the test execution page, where input values are entered.
				getWizard().getContainer().showPage(getECWizard().getTestExecutionPage());
			}
		});

		// Delegates to the test execution page; passing testExecution=true to setScriptErrors is
		// what makes that method set the result icon.
		btnExecuteScript = new Button(areaTestExecution, SWT.NONE);
		btnExecuteScript.setText("Execute Script");
		btnExecuteScript
				.setImage(Activator.getDefault().getImage(Images.class, "/images/script_execute.png"));
		btnExecuteScript.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getECWizard().getTestExecutionPage().executeScript();
			}
		});

		// 20x20 bordered cell; setScriptErrors puts the outcome icon and tooltip here.
		lblTextExecResult = new Label(areaTestExecution, SWT.CENTER | SWT.BORDER);
		GridData gd_lblTextExecResult = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		gd_lblTextExecResult.widthHint = 20;
		gd_lblTextExecResult.heightHint = 20;
		lblTextExecResult.setLayoutData(gd_lblTextExecResult);

		// Retry row; the four spinners feed the Retry* configuration keys through the auto-commit
		// modify listener.
		createCaptionLabel(pageArea, "Retry", true);

		Composite retryComposite = new Composite(pageArea, SWT.NONE);
		retryComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		GridLayout gl_composite1 = new GridLayout(8, false);
		gl_composite1.marginHeight = 0;
		gl_composite1.marginWidth = 0;
		retryComposite.setLayout(gl_composite1);

		Label lblRetryMaxAttempts = new Label(retryComposite, SWT.NONE);
		lblRetryMaxAttempts.setText("Max Attempts");

		retry_maxAttempts = new Spinner(retryComposite, SWT.BORDER);
		retry_maxAttempts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// At least one attempt is required; loadData falls back to 3 when the key is missing.
		retry_maxAttempts.setMinimum(1);
		retry_maxAttempts.setMaximum(Integer.MAX_VALUE);
		retry_maxAttempts.setToolTipText("the maximum number of attempts to execute the script");
		retry_maxAttempts.addModifyListener(getAutoCommitModifyListener());

		Label lblRetryBackoffInitial = new Label(retryComposite, SWT.NONE);
		lblRetryBackoffInitial.setText("Backoff Initial");
		lblRetryBackoffInitial.setLayoutData(GridDataFactory.swtDefaults().indent(10, 0).create());

		retry_backoffInitial = new Spinner(retryComposite, SWT.BORDER);
		retry_backoffInitial.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The spinner keeps its default minimum, so the initial backoff is a non-negative number
		// of milliseconds.
		retry_backoffInitial.setMaximum(Integer.MAX_VALUE);
		retry_backoffInitial.setToolTipText("the interval before the first retry in milliseconds");
		retry_backoffInitial.addModifyListener(getAutoCommitModifyListener());

		Label lblRetryBackoffMaxInterval = new Label(retryComposite, SWT.NONE);
		lblRetryBackoffMaxInterval.setText("Backoff Max");
		lblRetryBackoffMaxInterval.setLayoutData(GridDataFactory.swtDefaults().indent(10, 0).create());

		retry_backoffMaxInterval = new Spinner(retryComposite, SWT.BORDER);
		retry_backoffMaxInterval.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// -1 is the "no maximum" value; it is also the default, so saveData removes the key when
		// the spinner shows -1.
		retry_backoffMaxInterval.setMinimum(-1);
		retry_backoffMaxInterval.setMaximum(Integer.MAX_VALUE);
		retry_backoffMaxInterval
				.setToolTipText("the maximum interval between two retry attempts in milliseconds; -1 for no maximum");
		retry_backoffMaxInterval.addModifyListener(getAutoCommitModifyListener());

		Label lblRetryBackoffMultiplier = new Label(retryComposite, SWT.NONE);
		lblRetryBackoffMultiplier.setText("Backoff Multiplier");
		lblRetryBackoffMultiplier.setLayoutData(GridDataFactory.swtDefaults().indent(10, 0).create());

		retry_backoffMultiplier = new Spinner(retryComposite, SWT.BORDER);
		retry_backoffMultiplier.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Two digits make the spinner show selection/100, so the default 200 displays as 2.00.
		retry_backoffMultiplier.setDigits(2);
		retry_backoffMultiplier.setMaximum(Integer.MAX_VALUE);
		retry_backoffMultiplier.setToolTipText("the multiplier used to increase the interval exponentially between two\n"
				+ "retry attempts; i.e. 0 will remove the interval (even the initial one), 1\n"
				+ "will keep the interval constant");
		retry_backoffMultiplier.addModifyListener(getAutoCommitModifyListener());

		// The control has to be set before refresh() fills the widgets from the configuration.
		setControl(pageArea);
		refresh();

		// make read-only if necessary
		if (isReadOnly()) {
			cmbScriptEngine.setEnabled(false);
			script_sourceViewer.setEditable(false);
			// grey out the text widget as well
			script_sourceViewer.getTextWidget()
					.setBackground(script_sourceViewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			paramList.getTable().setEnabled(false);
		} else {
			// Attached directly to the widget, so every change clears the outcome of the last test
			// run.
			script_sourceViewer.getTextWidget().addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					lblTextExecResult.setImage(null);
				}
			});

			// The commit-and-validate listener is attached through an EventMerger built with 500,
			// not directly on the widget, unlike the icon reset above.
			EventMerger eventMerger = new EventMerger(500);
			eventMerger.listenOn(script_sourceViewer.getTextWidget(), SWT.Modify);
			eventMerger.addListener(script_sourceViewer.getTextWidget(), SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					commit();
					validateScript();
				}
			});
		}
	}

	/**
	 * Shows "<language> <version> via <engine> <version>" for the current engine's adapter, or an
	 * empty label when there is no adapter. Any Throwable from the adapter is printed and
	 * swallowed, so the combo listeners that call this go on to colouring and validation.
	 */
	private void updateEngineLabel() {
		try {
			ScriptEngineAdapter adapter = getECWizard().getScriptEngineAdapter(getECWizard().data_getScriptEngine());
			if (adapter != null) {
				String text = "%s %s via %s %s";
				text = String.format(text, adapter.getLanguageName(), adapter.getLanguageVersion(),
						adapter.getEngineName(), adapter.getEngineVersion());
				lblScriptingLanguage.setText(text);
			} else {
				lblScriptingLanguage.setText("");
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Takes over Tab in the editor. A caret or partial one-line selection is replaced by a tab
	 * character; Tab on whole or multiple lines indents each of them; Shift+Tab removes one
	 * leading tab from each line. Every Tab commits and validates, even when a
	 * BadLocationException was logged.
	 */
	private void registerIndentOnTab(final SourceViewer sourceViewer) {
		sourceViewer.getTextWidget().addVerifyKeyListener(new VerifyKeyListener() {
			@Override
			public void verifyKey(VerifyEvent e) {
				// TAB is pressed
				if (e.keyCode == SWT.TAB) {
					// "eat" the TAB key and handle it ourselves
					e.doit = false;

					// range.x is the selection offset and range.y its length. lineLength is the
					// start line without its delimiter, so "abc\n" gives 3.
					IDocument document = sourceViewer.getDocument();
					try {
						Point range = sourceViewer.getSelectedRange();

						int startLine = document.getLineOfOffset(range.x);
						int endLine = document.getLineOfOffset(range.x + range.y);
						int lineLength = document.getLineLength(startLine) - Optional
								.ofNullable(document.getLineDelimiter(startLine)).map(String::length).orElse(0);

						// check if nothing has been selected, or just a
						// fraction on ONE line.
						boolean isSingleLineSelection = lineLength <= 0 || (startLine == endLine &&
								lineLength != range.y);

						// if we only want to replace a selection by the tab
						if (e.stateMask != SWT.MOD2 && isSingleLineSelection) {
							// The tab replaces the selection and the caret is placed right after
							// it.
							document.replace(range.x, range.y, "\t");
							sourceViewer.setSelectedRange(range.x + 1, 0);
						} else { // whole lines are selected
							// Keeps the lines in ascending order before the block is computed.
							if (startLine > endLine) {
								int temp = startLine;
								startLine = endLine;
								endLine = temp;
							}

							if ((range.x + range.y) == document.getLineOffset(endLine)) {
								endLine--;
							}

							// The block runs from the start of startLine to the end of endLine's
							// text, without its trailing delimiter, so no new line is added after
							// the block.
							int startIndex = document.getLineOffset(startLine);
							int length = document.getLineOffset(endLine) + document.getLineLength(endLine)
									- Optional.ofNullable(document.getLineDelimiter(endLine)).map(String::length).orElse(0)
									- startIndex;

							// The block is edited in a scratch Document, so the real document gets
							// a single replace.
							Document temp = new Document(document.get(startIndex, length));
							// add tab

							if (e.stateMask == SWT.NONE) {
								// Plain Tab: a tab is inserted at column 0 of each line, empty
								// lines included.
								for (int line = 0; line < temp.getNumberOfLines(); ++line) {
									int lineOffset = temp.getLineOffset(line);
									temp.replace(lineOffset, 0, "\t");
								}

							} // remove tab (if any)
							else if (e.stateMask == SWT.MOD2) {
								// Shift+Tab: one tab is removed only where a line begins with one;
								// lines indented with spaces are left as they are.
								for (int line = 0; line < temp.getNumberOfLines(); ++line) {
									int lineOffset = temp.getLineOffset(line);
									if (temp.getChar(lineOffset) == '\t') {
										temp.replace(lineOffset, 1, "");
									}
								}
							}
							// replace block with our one
							document.replace(startIndex, length, temp.get());

							// since the replaced line has now a different
							// length
							// we have to update it separately
							sourceViewer.setSelectedRange(startIndex, temp.getLength());

						}
					} catch (BadLocationException ex) {
						String msg = "an error occured during IndentOnTab";
						getLogger().log(Level.SEVERE, msg, ex);
					}
					commit();
					validateScript();
				}
			}
		});
	}

	/**
	 * Opens the find/replace dialog. It is prefilled with the selected text, or else the last
	 * search string, and with the last options, forward by default. Its callbacks run doFind and
	 * doReplace while it is open. On OK the string and options are stored, the search bar is shown
	 * and one search runs in the chosen direction.
	 */
	private void find() {
		FindReplaceDialog d = new FindReplaceDialog(getShell(), new FindReplaceDialog.FindReplaceCallback() {

			@Override
			public void doFind(String string, FindReplaceDialog.FindOptions options, boolean forward) {
				ScriptPage.this.doFind(string, options, forward);
			}

			@Override
			public void doReplace(String replaceString) {
				ScriptPage.this.doReplace(replaceString);
			}
		});
		IFindReplaceTarget target = script_sourceViewer.getFindReplaceTarget();
		if (target.getSelectionText().length() > 0) {
			String selection = target.getSelectionText();
			d.setString(selection);
		} else {
			if (findString != null && findString.length() > 0) {
				d.setString(findString);
			}
		}

		if (findOptions != null) {
			d.setOptions(findOptions);
		}

		d.setForward(true);

		if (d.open() == Window.OK) {
			findString = d.getString();
			findOptions = d.getOptions();
			boolean forward = d.getForward();
			lblFindString.setText(findString);

			((GridData) grpSearch.getLayoutData()).exclude = false;
			grpSearch.getParent().layout();

			findNext(forward);
		}
	}

	/**
	 * Without an earlier search there is nothing to repeat, so F3 and the other find-next keys
	 * open the dialog instead.
	 */
	private void findNext(boolean forward) {
		if (findString == null) {
			find();
		} else {
			doFind(findString, findOptions, forward);
		}
	}

	/**
	 * Searches from the end of the current selection when going forward and from its start when
	 * going backward, so a repeated search moves past the current hit. For a selection at offset
	 * 10 with length 3, forward starts at 13 and backward at 10. A miss with wrap-around enabled
	 * retries once from offset 0; a final miss collapses the selection to the caret.
	 */
	void doFind(String string, FindReplaceDialog.FindOptions options, boolean forward) {
		findString = string;
		findOptions = options;
		IFindReplaceTarget target = script_sourceViewer.getFindReplaceTarget();
		Point r = target.getSelection();
		int offset = r.x;
		if (forward) {
			offset += r.y;
		}
		int i = target.findAndSelect(offset, string, forward, options.caseSensitive, options.wholeWord);
		if (i < 0 && findOptions.wrapAround) {
			i = target.findAndSelect(0, string, forward, options.caseSensitive, options.wholeWord);
		}
		if (i < 0) {
			script_sourceViewer.setSelectedRange(script_sourceViewer.getTextWidget().getCaretOffset(), 0);
		}
	}

	/**
	 * Replaces the current selection, which after doFind is the last match found.
	 */
	void doReplace(String replaceString) {
		IFindReplaceTarget target = script_sourceViewer.getFindReplaceTarget();
		target.replaceSelection(replaceString);

	}

	/**
	 * Reconfigures the viewer for the current engine. It unconfigures first so that configure can
	 * be applied again, and connects the engine's document partitioner when colouring support
	 * exists. The configuration adds default auto-indent, a tab width of 3 and the default
	 * annotation hover, which shows error texts from the ruler.
	 */
	private void updateSyntaxColoringConfiguration() {
		script_sourceViewer.unconfigure();
		final IPresentationReconciler presentationReconciler;
		SyntaxColouringSupport syntaxColoringProvider = getECWizard().getSyntaxColouringProvider()
				.getSyntaxColouringSupport(getECWizard().data_getScriptEngine());
		if (syntaxColoringProvider != null) {
			presentationReconciler = syntaxColoringProvider.getPresentationReconciler();
			IDocumentPartitioner partitioner = syntaxColoringProvider.getDocumentPartitioner();
			script_document.setDocumentPartitioner(partitioner);
			partitioner.connect(script_document);
		} else {
			// With no colouring support the reconciler is null and the partitioner is removed, so
			// the text is shown without colouring.
			presentationReconciler = null;
			script_sourceViewer.getDocument().setDocumentPartitioner(null);
			// do the following to trigger a full refresh of the text
			script_document.set(script_document.get());
		}

		script_sourceViewer.configure(new SourceViewerConfiguration() {
			@Override
			public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer) {
				return presentationReconciler;
			}

			@Override
			public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
				return new IAutoEditStrategy[] {new DefaultIndentLineAutoEditStrategy()};
			}

			@Override
			public int getTabWidth(ISourceViewer sourceViewer) {
				return 3;
			}

			@Override
			public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
				return new DefaultAnnotationHover();
			}
		});
	}

	/**
	 * Checks the committed script with the current engine's adapter and passes the findings to
	 * setScriptErrors. A blank or null script only adds the "A script is required." error and
	 * returns, leaving existing annotations as they are. When no adapter is found the "Script"
	 * message is removed, since updatePageComplete reports the engine problem under its own key.
	 */
	private void validateScript() {
		String scriptEngine = getECWizard().data_getScriptEngine();
		ScriptEngineAdapter adapter = getECWizard().getScriptEngineAdapter(scriptEngine);
		String script = getECWizard().data_getScript();
		if (script == null || script.isBlank()) {
			String msg = "A script is required.";
			addMessage("Script", IMessageProvider.ERROR, msg);
			return;
		}

		if (adapter != null) {
			List<ScriptError> scriptMessages = new ArrayList<ScriptError>();
			try {
				// Scripting extensions for the activity configuration are loaded on every
				// validation and turned into the imports that the validation context makes
				// available to the adapter.
				Map<String, ScriptingExtension> exts = ExtensionLoader.getScriptingExtensions(
						getECWizard().getExtensionLoader(), getData().getConfiguration(), true);
				ImportsCollection imports = ScriptingUtils.createImportsCollection(exts);
				ScriptValidationContext context = new ScriptValidationContext(imports);
				scriptMessages = adapter.validateScript(getECWizard().data_getScript(), context);

			} catch (ScriptEnvironmentException ex) {
				// The list is still the empty one created above, because the exception stops the
				// assignment; the environment failure becomes its only ScriptError.
				scriptMessages.add(new ScriptError(ex.getMessage(), ex));
				getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
			// testExecution=false keeps the result icon unchanged; a null or empty result list
			// clears the "Script" message.
			setScriptErrors(scriptMessages, false, false);
		} else {
			removeMessage("Script");
		}
	}

	/**
	 * Inserts text at the remembered selection, replacing its content, and puts the caret right
	 * after the inserted text. scriptSelection holds (start, end), so for (5, 8) and "$a" the
	 * three characters from 5 are replaced and the caret ends at 7. Focus is set first because the
	 * call usually comes from a menu or the parameter list.
	 */
	private void insertIntoScript(String insertText) {
		StyledText text = script_sourceViewer.getTextWidget();
		text.setFocus();
		Point oldSelection;
		if (scriptSelection != null) {
			oldSelection = scriptSelection;
			text.setSelection(scriptSelection);
		} else {
			oldSelection = text.getSelection();
		}
		text.insert(insertText);
		text.setSelection(oldSelection.x + insertText.length());
		scriptSelection = text.getSelection();
	}

	// Comment the selected lines, or remove the comment token if all of them
	// are commented already.
	private void toggleComment() {
		// The block covers the start of the first selected line to the end of the last one's text;
		// a selection ending at a line start still takes in that line.
		IDocument document = script_sourceViewer.getDocument();

		try {
			Point range = script_sourceViewer.getSelectedRange();

			int startLine = document.getLineOfOffset(range.x);
			int endLine = document.getLineOfOffset(range.x + range.y);
			int selectedBlockStartIndex = document.getLineOffset(startLine);
			int selectedBlockLength = document.getLineOffset(endLine) + document.getLineLength(endLine)
					- Optional.ofNullable(document.getLineDelimiter(endLine)).map(String::length).orElse(0) - selectedBlockStartIndex;
			Document temp = new Document(document.get(selectedBlockStartIndex, selectedBlockLength));

			// A line counts as commented when its first non-blank character starts "//". A line
			// shorter than two characters counts as uncommented, so a blank or one-character line
			// forces commenting; longer whitespace-only lines do not affect the result.
			boolean allCommented = true;

			// check if all lines are commented
			// OR if all are empty.
			for (int line = 0; line < temp.getNumberOfLines(); ++line) {
				// An empty last line of a multi-line block is ignored, so it neither blocks
				// uncommenting nor gets a "//".
				if (temp.getNumberOfLines() > 1 && line == temp.getNumberOfLines() - 1
						&& temp.getLineLength(line) == 0) {
					continue;
				}
				IRegion lineInformation = temp.getLineInformation(line);
				String lineText = temp.get(lineInformation.getOffset(), lineInformation.getLength());
				if (lineText.length() >= 2) {
					// check the first non-whitespace character
					for (int cpos = 0; cpos < lineText.length(); ++cpos) {
						char c = lineText.charAt(cpos);
						if (!Character.isWhitespace(c)) {
							// our line is not empty...
							// so check if it is commented
							if (!lineText.substring(cpos).startsWith("//")) {
								allCommented = false;
							}
							break;
						}
					}
				} else {
					allCommented = false;
				}
			}// end-check

			// Let's do the real toggling here. All lines
			// are commented => uncomment them.
			// otherwise comment them.
			if (allCommented) {
				// Uncommenting removes the two characters at the first non-blank position of each
				// line, so "  // foo" becomes "   foo" and the indentation stays; blank lines have
				// no such position and are left untouched.
				for (int line = 0; line < temp.getNumberOfLines(); ++line) {
					IRegion lineInformation = temp.getLineInformation(line);
					for (int cpos = lineInformation.getOffset(); cpos <= lineInformation.getOffset()
							+ lineInformation.getLength() - 1; ++cpos) {
						char c = temp.getChar(cpos);
						if (!Character.isWhitespace(c)) {
							temp.replace(cpos, 2, "");
							break;
						}
					}
				}
			} // we need to comment EVERY line (if not empty).
			else {
				for (int line = 0; line < temp.getNumberOfLines(); ++line) {
					// omit the last line of the selection if it is
					// empty.
					if (temp.getNumberOfLines() > 1 && line == temp.getNumberOfLines() - 1
							&& temp.getLineLength(line) == 0) {
						continue;
					}

					// otherwise just put a "//" at the beginning
					int lineOffset = temp.getLineOffset(line);
					// Commenting puts "//" at column 0, in front of any indentation, so "  foo"
					// becomes "//  foo".
					temp.replace(lineOffset, 0, "//");
				}

			}
			// The edited block replaces the original in one step and is then reselected, so
			// pressing the shortcut again toggles the same lines back.
			document.replace(selectedBlockStartIndex, selectedBlockLength, temp.get());

			// update the selection
			script_sourceViewer.setSelectedRange(selectedBlockStartIndex, temp.getLength());
		} catch (BadLocationException ex) {
			StatusTools.handleErrorStatus(
					Activator.getDefault().getPluginID(),
					"Unexpected error while (un)commenting code.", ex);
		}

		// Commit and validation run even after a BadLocationException has been reported.
		commit();
		validateScript();
	}

	/**
	 * Rebuilds the error annotations and page messages from a validation or test-run result. With
	 * errors, the "Script" message shows the first error's text and each error that has a line
	 * gets an annotation. With testExecution set, the result cell gets an error, warning or
	 * success icon, and for errors the caret jumps to the lowest error line. The tooltip is always
	 * replaced, with null clearing it.
	 */
	void setScriptErrors(List<ScriptError> scriptErrors, boolean testExecution, boolean warningsFound) {
		int firstErrorLine = -1;
		script_annotationModel.removeAllAnnotations();
		String resultIcon = null;
		String resultTooltip = null;
		if (scriptErrors != null && scriptErrors.size() > 0) {
			String msg = "Error(s) in the script detected:\n " + scriptErrors.get(0).getMessage();
			addMessage("Script", IMessageProvider.ERROR, msg);

			for (ScriptError se : scriptErrors) {
				int length = 0;
				int offset = 0;

				if (se.hasLineNumber()) {
					// Tracks the lowest line among the errors; -1 means no error with a line has
					// been seen yet.
					if (firstErrorLine <= -1 || firstErrorLine > se.getLineNumber()) {
						firstErrorLine = se.getLineNumber();
					}
					try {
						// The error's line goes to getLineOffset unchanged, and document lines
						// count from 0. A column adds to the offset and makes the marked range one
						// character long; without one the range has length 0.
						offset = script_document.getLineOffset(se.getLineNumber());
						if (se.hasColumnNumber()) {
							offset += se.getColumnNumber();
							length = 1;
						}
					} catch (BadLocationException e) {
						// An out-of-range line leaves the offset at 0, so the annotation lands at
						// the start of the document; the warning is skipped for an empty document.
						if (script_document.getLength() != 0) {
							String msg1 =
									"script error contained invalid line number: " + se.getLineNumber();
							getLogger().warning(msg1);
						}
					}

					// An offset at the very end of the text is moved back by one so that it still
					// marks a character; with 20 characters, offset 20 becomes 19.
					if (script_document.getLength() == offset && offset > 0) {
						offset--;
					}

					script_annotationModel.addAnnotation(new ScriptAnnotation(se.getMessage()),
							new Position(offset, length));
				}
			} // end for scriptErrors

			if (testExecution) {
				if (firstErrorLine > -1) {
					StyledText textWidget = script_sourceViewer.getTextWidget();
					// The caret is moved to the start of the first error line and scrolled into
					// view, only for test runs.
					textWidget.setSelection(textWidget.getOffsetAtLine(firstErrorLine));
					textWidget.showSelection();
				}
				resultIcon = "/images/scriptmsg_error.png";
			} // end if findings
		} // end if script error
		else {
			// No problems: remove stored problem markers.
			removeMessage("Script");
			if (testExecution) {
				if (warningsFound) {
					resultIcon = "/images/scriptmsg_warning.png";
					resultTooltip =
							"There were warnings during the execution. Please see the log on the Test Execution page for details.";
				} else {
					resultIcon = "/images/scriptmsg_success.png";
					resultTooltip = null;
				}
			}
		} // end else

		// The icon is replaced only when a result icon was chosen, which happens only for test
		// runs; validation passes leave the last test icon as it is.
		if (resultIcon != null) {
			lblTextExecResult
					.setImage(Activator.getDefault().getImage(Images.class, resultIcon));
		}
		lblTextExecResult.setToolTipText(resultTooltip);
	}

	/**
	 * Refreshes two kinds of page messages: an error when no engine is set or its adapter cannot
	 * be found, and a parameter-name check. With wizard support, the first input or output
	 * parameter whose name is not a valid identifier gives a single warning and the scan stops.
	 * Without support an information message says names were not checked. The message is removed
	 * only when neither case produced one.
	 */
	@Override
	protected void updatePageComplete() {
		String scriptEngine = getECWizard().data_getScriptEngine();
		if (scriptEngine.length() == 0) {
			String msg = "Please select a script engine.";
			addMessage("ScriptEngine", IMessageProvider.ERROR, msg);
		} else if (getECWizard().getScriptEngineAdapter(scriptEngine) == null) {
			String msg = "The script engine '%s' could not be initialized.";
			msg = String.format(msg, scriptEngine);
			addMessage("ScriptEngine", IMessageProvider.ERROR, msg);
		} else {
			removeMessage("ScriptEngine");
		}

		ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);
		boolean importParametersMessage = false;
		boolean defaultCheck = false;
		if (wizardSupport != null) {
			// The labelled break ends both loops at the first invalid name, so only one warning is
			// shown even when several names fail.
			forLoop: for (AccessType accessType : AccessType.activityRelatedValues()) {
				for (ProcessModelParameter param : getData().getParameters(accessType)) {
					if (!wizardSupport.isIdentifierValid(param.getName())) {
						String msg;
						if (defaultCheck) {
							msg = "The name of %s parameter '%s' is probably not a valid identifier.";
						} else {
							msg = "The name of %s parameter '%s' is not a valid identifier.";
						}
						String paramType;
						switch (accessType) {
						case READ:
							paramType = "input";
							break;
						case WRITE:
							paramType = "output";
							break;
						// Only READ and WRITE are mapped to words; any other access type from
						// activityRelatedValues raises a RuntimeException.
						default:
							throw new RuntimeException("unexpected access type: " + accessType);
						}
						msg = String.format(msg, paramType, param.getName());
						addMessage(MSG_PARAMETER_NAMES, IMessageProvider.WARNING, msg);
						importParametersMessage = true;
						break forLoop;
					}
				}
			}
		} else {
			String msg =
					"Parameter names could not be checked because no wizard support was found for the selected scripting language.";
			addMessage(MSG_PARAMETER_NAMES, IMessageProvider.INFORMATION, msg);
			importParametersMessage = true;
		}

		if (!importParametersMessage) {
			removeMessage(MSG_PARAMETER_NAMES);
		}
	}

	/**
	 * Fills the widgets from the activity configuration, using these defaults for missing keys:
	 * empty engine and script, 3 attempts, the Constants default for the initial backoff, -1 for
	 * the maximum interval and 2.0 for the multiplier. The parameter list gets the set of all
	 * input and output names, so a name used in both directions appears once. Colouring and
	 * validation follow, for the loaded engine.
	 */
	@Override
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		String scriptEngine = conf.getString("ScriptEngine");
		if (scriptEngine == null) {
			scriptEngine = "";
		}
		// setText fires the combo's Modify listener, which commits, updates the label and
		// colouring, and validates while the combo lacks focus.
		cmbScriptEngine.setText(scriptEngine);

		String script = conf.getString("Script");
		if (script == null) {
			script = "";
		}
		script_document.set(script);

		Long maxAttempts = conf.getInteger("RetryMaxAttempts");
		if (maxAttempts == null) {
			maxAttempts = 3L;
		}
		retry_maxAttempts.setSelection(maxAttempts.intValue());

		Long backoffInitialInterval = conf.getInteger("RetryBackoffInitial");
		if (backoffInitialInterval == null) {
			backoffInitialInterval = Constants.CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT;
		}
		// An initial backoff of Long.MAX_VALUE or any negative value is turned into -1 before it
		// reaches the spinner.
		if (backoffInitialInterval.equals(Long.MAX_VALUE) || backoffInitialInterval < 0) {
			backoffInitialInterval = -1L;
		}
		retry_backoffInitial.setSelection(backoffInitialInterval.intValue());

		Long backoffMaxInterval = conf.getInteger("RetryBackoffMaxInterval");
		if (backoffMaxInterval == null) {
			backoffMaxInterval = -1L;
		}
		retry_backoffMaxInterval.setSelection(backoffMaxInterval.intValue());

		Double backoffMultiplier = conf.getFloat("RetryBackoffMultiplier");
		if (backoffMultiplier == null) {
			backoffMultiplier = 2.0;
		}
		// The multiplier is scaled by 100 for the two-digit spinner and cast, dropping any
		// fraction: 1.5 becomes 150, and 2.0 becomes 200.
		retry_backoffMultiplier.setSelection((int) (backoffMultiplier * 100));

		Set<String> paramNames = new HashSet<>();
		for (AccessType accessType : AccessType.activityRelatedValues()) {
			for (ProcessModelParameter param : getData().getParameters(accessType)) {
				paramNames.add(param.getName());
			}
		}
		paramList.setInput(paramNames);
		updateSyntaxColoringConfiguration();
		validateScript();
	}

	/**
	 * Writes the widgets back to the configuration. Engine and script are always stored, while
	 * each retry value equal to the default that loadData uses is removed, so a missing key keeps
	 * meaning "default".
	 */
	@Override
	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		String scriptEngine = cmbScriptEngine.getText();
		conf.setString("ScriptEngine", scriptEngine);

		String script = script_document.get();
		conf.setString("Script", script);

		int maxAttempts = retry_maxAttempts.getSelection();
		if (maxAttempts == 3L) {
			conf.remove("RetryMaxAttempts");
		} else {
			conf.setInteger("RetryMaxAttempts", maxAttempts);
		}

		int backoffInitial = retry_backoffInitial.getSelection();
		if (backoffInitial == Constants.CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT) {
			conf.remove("RetryBackoffInitial");
		} else {
			conf.setInteger("RetryBackoffInitial", backoffInitial);
		}

		int backoffMaxInterval = retry_backoffMaxInterval.getSelection();
		if (backoffMaxInterval == -1L) {
			conf.remove("RetryBackoffMaxInterval");
		} else {
			conf.setInteger("RetryBackoffMaxInterval", backoffMaxInterval);
		}

		// The spinner value is turned back into a double; a tolerance of 0.01 is used for the
		// default check, so 200 (2.0) removes the key and 150 stores 1.5.
		double backoffMultiplier = retry_backoffMultiplier.getSelection() / 100.0;
		if (Math.abs(backoffMultiplier - 2.0) < 0.01) {
			conf.remove("RetryBackoffMultiplier");
		} else {
			conf.setFloat("RetryBackoffMultiplier", backoffMultiplier);
		}
	}

	/**
	 * Reacts to wizard changes. An added or changed parameter whose name is not a valid identifier
	 * for the current engine is renamed, and the method returns without refreshing. Otherwise any
	 * parameter change refreshes and relayouts the page, and a change of the "Script" or
	 * "ScriptEngine" configuration key refreshes it.
	 */
	@Override
	public void changeNotify(PnPWizardChangeType type, final Object affectedObject) {
		if (type == PnPWizardChangeType.READ_PARAMETER_ADDED
				|| type == PnPWizardChangeType.READ_PARAMETER_CHANGED
				|| type == PnPWizardChangeType.WRITE_PARAMETER_ADDED
				|| type == PnPWizardChangeType.WRITE_PARAMETER_CHANGED) {
			final ProcessModelParameter param;
			if (type == PnPWizardChangeType.READ_PARAMETER_ADDED
					|| type == PnPWizardChangeType.WRITE_PARAMETER_ADDED) {
				param = (ProcessModelParameter) affectedObject;
			} else {
				// For CHANGED events the affected object is an array, and index 1 holds the new
				// parameter.
				param = ((ProcessModelParameter[]) affectedObject)[1]; // new
			}

			final AccessType accessType;
			if (type == PnPWizardChangeType.READ_PARAMETER_ADDED
					|| type == PnPWizardChangeType.READ_PARAMETER_CHANGED) {
				accessType = AccessType.READ;
			} else {
				accessType = AccessType.WRITE;
			}

			// check if parameter name is valid identifier
			String scriptEngine = getECWizard().data_getScriptEngine();
			ScriptWizardSupport wizardSupport = getECWizard().getScriptWizardSupport(scriptEngine);
			String fixedParamName = null;
			// A new name is derived only when wizard support exists and rejects the current name;
			// without support no renaming takes place.
			if (wizardSupport != null && !wizardSupport.isIdentifierValid(param.getName())) {
				fixedParamName = wizardSupport.mendIdentifier(param.getName());
			}

			if (fixedParamName != null) {
				// Tries the mended name and then appends 2, 3 and so on until no parameter of the
				// same access type uses it. If "my_param" is taken, "my_param2" is tried next. The
				// loop only ends through the return below.
				for (int suffix = 1;; suffix++) {
					String testName;
					if (suffix == 1) {
						testName = fixedParamName;
					} else {
						testName = fixedParamName + suffix;
					}
					boolean inUse = false;
					for (ProcessModelParameter testParam : getData().getParameters(accessType)) {
						if (testParam.getName().equals(testName)) {
							inUse = true;
							break;
						}
					}

					// check again, as the fixed parameter name may be used
					// by another parameter.
					if (!inUse) {
						fixedParamName = testName;

						// The replacement carries over every attribute of the original except the
						// name.
						final ProcessModelParameter newParam = //
								Activator.getDefault().getFullService()
										.getProcessModelFactory().createProcessModelParameter(fixedParamName,
												param.getDescription(), param.getDataType(), param.getUDTName(),
												param.getIdentifierID(), param.isOptional(), param.isVirtual(),
												param.isFailure(), param.getDefaultValue(), param.getConfiguration(),
												param, param.getUserAttributes());

						// Records the old-to-new mapping for the pending information dialog,
						// keeping the order in which renames happen.
						if (renamedParams.get(accessType) == null) {
							renamedParams.put(accessType, new LinkedHashMap<>());
						}
						renamedParams.get(accessType).put(param.getName(), newParam.getName());

						// do the actual renaming deferred, after the event
						// was processed.
						Display.getCurrent().asyncExec(new Runnable() {

							@Override
							public void run() {
								getData().changeParameter(param, newParam, accessType);
							}
						});

						// The dialog is scheduled only when this rename is the first entry in the
						// map; renames that come before it runs are added to the same map and
						// shown in one dialog, which clears the map afterwards.
						if (renamedParams.size() == 1 && renamedParams.values().iterator().next().size() == 1) {
							Display.getCurrent().asyncExec(new Runnable() {

								@Override
								public void run() {
									String msg =
											"Some parameters have been renamed so they can be accesses in the script.\n\n";

									msg = String.format(msg, param.getName(), newParam.getName());

									if (renamedParams.get(AccessType.READ) != null) {
										msg += "Input parameters:\n";
										Map<String, String> temp = renamedParams.get(AccessType.READ);
										for (String paramName : temp.keySet()) {
											msg += "  " + paramName + " -> " + temp.get(paramName) + "\n";
										}
									}
									if (renamedParams.get(AccessType.WRITE) != null) {
										msg += "Output parameters:\n";
										Map<String, String> temp = renamedParams.get(AccessType.WRITE);
										for (String paramName : temp.keySet()) {
											msg += "  " + paramName + " -> " + temp.get(paramName) + "\n";
										}
									}

									MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
											"Invalid parameter names", msg);
									renamedParams.clear();
								}
							});
						}

						// Returning here skips the refresh below for this event.
						return;
					}
				}
			}
		}

		if (type == PnPWizardChangeType.READ_PARAMETER_ADDED
				|| type == PnPWizardChangeType.READ_PARAMETER_CHANGED
				|| type == PnPWizardChangeType.READ_PARAMETER_REMOVED
				|| type == PnPWizardChangeType.WRITE_PARAMETER_ADDED
				|| type == PnPWizardChangeType.WRITE_PARAMETER_CHANGED
				|| type == PnPWizardChangeType.WRITE_PARAMETER_REMOVED) {
			refresh();
			// The relayout is done only once the page's control exists.
			if (isControlCreated()) {
				((Composite) getControl()).layout();
			}
		}
		if (type == PnPWizardChangeType.CONFIGURATION_CHANGED) {
			if ("Script".equals(affectedObject) || "ScriptEngine".equals(affectedObject)) {
				refresh();
			}
		}
	}

	/**
	 * Each time the page is entered, focus goes to the script editor, after the superclass
	 * handling.
	 */
	@Override
	protected void pageEnter(boolean forward) {
		super.pageEnter(forward);
		StyledText textWidget = script_sourceViewer.getTextWidget();
		textWidget.setFocus();
	}
}
