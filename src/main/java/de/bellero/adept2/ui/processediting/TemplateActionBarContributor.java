/*
 * Supplies the editor's action-bar actions: "Save Copy To..." writes the active editor's template
 * to a new file, and "Replace With..." lets the user pick a workspace file with the template
 * extension and swaps its template into the active editor. Both actions act only when the page's
 * active editor is an Editor, and both report failures through StatusTools instead of throwing.
 * buildActions registers the actions under their IDs, contributeToMenu then fetches the save
 * action by ID for the File menu, and print, undo and redo are declared as global keys.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.editorinputs.FileTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.IFileTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class TemplateActionBarContributor extends ActionBarContributor {

	public static final String ACTION_SAVE_COPY_TO = "saveCopyTo";

	public static final String ACTION_REPLACE_WITH = "replaceWith";

	@Override
	protected void buildActions() {

		addAction(new Action("Save Copy To...") {

			{
				setId(ACTION_SAVE_COPY_TO);
			}

			@Override
			public void run() {
				// The action does nothing when the active part is not an Editor.
				if (getPage().getActiveEditor() instanceof Editor) {
					try {
						Template template = ((Editor) getPage().getActiveEditor()).getTemplate();
						FileTemplateInput.saveTemplateToNewFile(template, null);
					} catch (XMLFormatException ex) {
						String msg = "The template could not be saved to the file!";
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					} catch (IOException ex) {
						String msg = "The template could not be saved to the file!";
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					}
				}
			}
		});

		addAction(new Action("Replace With...") {

			{
				setId(ACTION_REPLACE_WITH);
			}

			// Enabled only when the active editor is an Editor with no instance and a
			// ChangeableTemplate; every other case disables the action.
			@Override
			public boolean isEnabled() {

				boolean isEnabled = true;
				if (getPage().getActiveEditor() instanceof Editor) {
					Editor editor = (Editor) getPage().getActiveEditor();
					if (editor.getInstance() != null) {
						isEnabled = false;
					} else if (!(editor.getTemplate() instanceof ChangeableTemplate)) {
						isEnabled = false;
					}
				} else {
					isEnabled = false;
				}
				return isEnabled;
			}

			@Override
			public void run() {

				if (getPage().getActiveEditor() instanceof Editor) {

					Editor editor = (Editor) getPage().getActiveEditor();

					ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(editor.getSite().getShell(), new WorkbenchLabelProvider(),
							new BaseWorkbenchContentProvider());

					dialog.setTitle("Replace Template with...");
					dialog.setMessage("Select the template which will replace the template of the current editor.");
					dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
					dialog.setAllowMultiple(false);
					dialog.setDoubleClickSelects(true);
					dialog.setStatusLineAboveButtons(false);

					// Hides folders and projects whose name starts with a dot, such as
					// ".settings". Files are shown only if their extension is "template" in any
					// case, so "a.TEMPLATE" is listed. A file with no extension has a null
					// extension and is hidden.
					dialog.addFilter(new ViewerFilter() {

						@Override
						public boolean select(Viewer viewer, Object parentElement, Object element) {
							if (element instanceof IContainer) {
								IContainer container = (IContainer) element;
								if (container.getName().startsWith(".")) {
									return false;
								} else {
									return true;
								}
							} else if (element instanceof IFile) {
								IFile file = (IFile) element;
								return "template".equalsIgnoreCase(file.getFileExtension());
							}
							return false;
						}
					});

					dialog.setValidator(new ISelectionStatusValidator() {

						@Override
						public IStatus validate(Object[] selection) {

							// Folders stay visible so the user can navigate, so this blocks OK
							// unless exactly one file is chosen.
							if (selection.length == 1 && selection[0] instanceof IFile)
								return new Status(IStatus.OK, Activator.getDefault().getPluginID(), "");
							else {
								String msg = "You must select a template.";
								return new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), msg);
							}
						}
					});

					dialog.open();

					// getFirstResult yields null when the dialog was cancelled, which ends the
					// action here.
					IFile templateFile = (IFile) dialog.getFirstResult();
					if (templateFile == null) {
						return;
					}

					try {

						TemplateInput.Holder holder = IFileTemplateInput.loadIFileAsTemplate(templateFile);
						holder = new TemplateInput.Holder(holder.template, null);
						// The replacement takes over the current template's ID, so the editor's
						// template keeps its identity. A loaded template that is not a
						// ChangeableTemplate fails this cast and is reported below.
						UUID templateID = editor.getTemplate().getID();
						((ChangeableTemplate) holder.template).updateID(templateID);
						editor.setTemplate(holder);
						// Marks the editor dirty so the replaced template has to be saved.
						editor.setLocalDirty(true);

					} catch (Exception ex) {
						String msg = "The template could not be replaced!";
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					}
				}
			}
		});
	}

	@Override
	public void contributeToMenu(IMenuManager menuManager) {
		// Only the save-copy action goes into the File menu, in its "save.ext" group; the replace
		// action is registered but not added here.
		IMenuManager fileMenu = menuManager.findMenuUsingPath("file");
		fileMenu.appendToGroup("save.ext", getAction(ACTION_SAVE_COPY_TO));
	}

	@Override
	protected void declareGlobalActionKeys() {
		// GEF's contributor hooks these IDs to the matching actions of the active editor, so
		// Print, Undo and Redo reach that editor.
		addGlobalActionKey(ActionFactory.PRINT.getId());
		addGlobalActionKey(ActionFactory.UNDO.getId());
		addGlobalActionKey(ActionFactory.REDO.getId());
	}

}
