/*
 * Toolbar action that, when run, tells its InstanceDataView to refresh the template reference
 * combo. Its label is looked up once at construction in the locale of the agent active at that
 * moment, and its icon is the refresh image from Images.
 */
package de.bellero.adept2.ui.instancedataview.actions;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.ui.instancedataview.Activator;
import de.bellero.adept2.ui.instancedataview.Images;
import de.bellero.adept2.ui.instancedataview.views.InstanceDataView;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.InstanceDataViewMessagesLoader;

import org.eclipse.jface.action.Action;

public class IdvRefreshAction extends Action {

    /** The action id */
    public static final String ACTION_ID = Activator.getDefault().getPluginID() + ".actions.IDVRefresh";

    /** The instance data view */
    protected final InstanceDataView idv;

    /**
     * Constructs the refresh action for the instance data view
     *
     * @param idv
     *            The instance data view to refresh
     */
    public IdvRefreshAction(InstanceDataView idv) {
        super(getDialogueTitle(), Images.getDescriptor(Images.IDV_ACTION_REFRESH));
        setId(ACTION_ID);
        this.idv = idv;
    }

    @Override
    public void run() {
        idv.refreshTemplateReferenceCombo();
    }

    /**
     * @return The dialogue title
     */
    private static String getDialogueTitle() {
        // Unlike the cached bundle of the Excel export action, this bundle is loaded afresh on
        // each call, so every new action gets the current agent's locale.
        AdministrationService admService = Activator.getDefault().getAdministrationService();
        Locale locale = admService.getActiveAgent().getLocale();
        Messages messages = InstanceDataViewMessagesLoader.forLocale(locale);
        String title = messages.getString("IDVRefresh");
        return title;
    }

}
