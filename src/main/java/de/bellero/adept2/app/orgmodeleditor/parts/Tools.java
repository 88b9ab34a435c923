package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusAdapter;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Utility class for the Org Model Editor containing various tools.
 */
public final class Tools {

    /**
     * Utility class constructor shall not be called.
     */
    private Tools() {
    }

    /**
     * Opens an {@link EntityEditor} for the {@link Entity} with a given
     * <code>entityType</code> and <code>id</code>. This method should only be called if
     * impossible to call {@link #openInEditor(Entity, OrgModelManager)} instead.
     *
     * @param omm
     *         for accessing the data
     * @param entType
     *         the {@link EntityType} of the {@link Entity} to be opened
     * @param id
     *         the id of the {@link Entity} to be opened
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    public static void openInEditor(EntityType entType, long id, OrgModelManager omm) {
        // This looks up the extension names on every call, one more request to omm than the
        // four-argument overload needs.
        SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
        Collection<String> ommKnownOmes = omm.getOrgModelExtensions(session);
        Tools.openInEditor(entType, id, omm, ommKnownOmes);
    }

    /**
     * Opens an {@link EntityEditor} for the {@link Entity} with a given
     * <code>entityType</code> and <code>id</code>. This method should only be called if
     * impossible to call {@link #openInEditor(Entity, OrgModelManager)} instead.
     *
     * @param omm
     *         for accessing the data
     * @param entType
     *         the {@link EntityType} of the {@link Entity} to be opened
     * @param id
     *         the id of the {@link Entity} to be opened
     * @param ommKnownOmes
     *         the names of all Org Model extensions known to the given
     *         <code>omm</code>
     */
    public static void openInEditor(EntityType entType, long id, OrgModelManager omm, Collection<String> ommKnownOmes) {
        try {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            // Only attribute names that belong to the extensions known to this omm are requested,
            // so the entity is loaded with exactly those attributes.
            AttributeMetaData metaData = omm.getModelExplorer().getAttributeMetaData(session, entType);

            Entity entity =
                    omm.getModelExplorer().getEntity(session, entType, id, metaData.getNames(ommKnownOmes));

            Tools.openInEditor(entity, omm);
        } catch (OrgModelException ex) {
            // Failures are reported through status handling and not thrown, so the caller cannot
            // tell whether an editor opened.
            String msg = "The entity could not be found in the Org Model!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
        } catch (DataSourceException ex) {
            String msg = "The entity could not be retrieved from the Org Model!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
        }
    }

    /**
     * Opens an {@link EntityEditor} for the given WfMS <code>entity</code>. Refreshes an
     * already open editor if the <code>entity</code> is the same.
     *
     * @param entity
     *         the WfMS entity to be opened in the editor
     * @param omm
     *         for accessing the data
     */
    public static void openInEditor(Entity entity, OrgModelManager omm) {
        ArgChecks.notNull(entity, "entity");
        ArgChecks.notNull(omm, "omm");

        // This needs an active workbench window and page. It runs outside the try, so a failure
        // here reaches the caller unhandled.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        try {
            SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
            AttributeMetaData amd =
                    omm.getModelExplorer().getAttributeMetaData(session, entity.getType());
            EntityEditorInput newEditorInput = new EntityEditorInput(entity, amd);

            // remember all open EntityEditors
            IEditorReference[] openEditors = page.getEditorReferences();
            List<EntityEditor> entityEditors = new ArrayList<EntityEditor>();
            for (IEditorReference edRef : openEditors) {
                // getEditor(true) restores editors that were not yet created, so every open
                // EntityEditor is fully instantiated by this loop.
                if (edRef.getEditor(true) instanceof EntityEditor) {
                    entityEditors.add((EntityEditor) edRef.getEditor(true));
                }
            }

            if (entityEditors.size() < 1) { // no other (reusable) editor open -> open new one
                page.openEditor(newEditorInput, EntityEditor.ID);
            } else { // at least one editor open
                for (EntityEditor editor : entityEditors) {
                    // Equality of EntityEditorInput decides what counts as the same entity. Such
                    // an editor gets the fresh input and is brought to the front.
                    if (editor.getEditorInput().equals(newEditorInput)) { // entity already open in an
                                                                          // editor
                        page.reuseEditor(editor, newEditorInput);
                        page.bringToTop(editor);
                        return;
                    }
                }

                // The order of choice is: an editor already showing the entity, then the active
                // editor, then any other editor, then a new one. Dirty or pinned editors are never
                // reused, so unsaved changes and pinned views are kept.
                if (page.getActiveEditor() instanceof EntityEditor) { // is other entity editor
                                                                      // active?
                    EntityEditor activeEditor = (EntityEditor) page.getActiveEditor();
                    if (!activeEditor.isDirty() && !activeEditor.isPinned()) { // active editor not dirty or pinned -> reuse
                        // No bringToTop is needed because this editor is already active.
                        page.reuseEditor(activeEditor, newEditorInput);
                        return;
                    }
                }

                // reuse any non-dirty and non-pinned EntityEditor
                boolean editorAssigned = false;
                for (EntityEditor ed : entityEditors) {
                    if (!ed.isDirty() && !ed.isPinned()) {
                        page.reuseEditor(ed, newEditorInput);
                        page.bringToTop(ed);
                        editorAssigned = true;
                        break;
                    }
                }

                // no open EntityEditor is reusable, so open new one
                if (!editorAssigned) {
                    page.openEditor(newEditorInput, EntityEditor.ID);
                }
            }
        } catch (PartInitException ex) {
            String msg = "No editor could be opened for the entity!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
        } catch (Exception ex) {
            String msg = "An error occured while accessing the OrgModel!";
            StatusAdapter sa =
                    StatusTools.createErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
            StatusManager
                    .getManager()
                    .handle(sa); // log and show error status
        }
    }

}
