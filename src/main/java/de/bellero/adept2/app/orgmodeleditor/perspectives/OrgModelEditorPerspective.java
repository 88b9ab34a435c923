/*
 * Lays out the initial page with the entity type view and the entity list view, both titled, to
 * the left of the editor area.
 */
package de.bellero.adept2.app.orgmodeleditor.perspectives;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.app.orgmodeleditor.parts.EntityListView;
import de.bellero.adept2.app.orgmodeleditor.parts.EntityTypeView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class OrgModelEditorPerspective implements IPerspectiveFactory {

    public static final String ID = Activator.getDefault().getPluginID() + ".MainPerspective";

    public void createInitialLayout(IPageLayout layout) {
        layout.addStandaloneView(EntityTypeView.ID, true, IPageLayout.LEFT, .25f, IPageLayout.ID_EDITOR_AREA);
        // This runs second, so 0.75 divides what the first split left to the editor area: in a
        // 1000-pixel width the type view gets 250 and this view about 562.
        layout.addStandaloneView(EntityListView.ID, true, IPageLayout.LEFT, .75f, IPageLayout.ID_EDITOR_AREA);
    }

}
