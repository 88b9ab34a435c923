/*
 * Customises the workbench window's action bars for the client apps. makeActions takes a fixed
 * list of Eclipse action sets out of the workbench registry. fillStatusLine adds status-line items
 * in order: a pre-release icon and a spacer, only when the version information flags it, then a
 * server icon. That icon's color comes from the cluster name, and its tooltip names the cluster
 * and, when the GlobalRegistry service is known, its first local URI.
 */
package de.bellero.adept2.ui.apps;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.ui.images.Apps;
import de.bellero.adept2.util.Version;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.ActionSetRegistry;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

public abstract class BelleRoAppActionBarAdvisor extends ActionBarAdvisor {

    /**
     * Ids of the action sets to hide, seeded with five Eclipse ids. The list is final but not
     * frozen, so a subclass constructor can add or remove entries before makeActions reads it.
     */
    protected final List<String> actionSetsToRemove;

    public BelleRoAppActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
        actionSetsToRemove = new ArrayList<String>();
        actionSetsToRemove.add("org.eclipse.ui.WorkingSetActionSet");
        actionSetsToRemove.add("org.eclipse.ui.actionSet.openFiles");
        actionSetsToRemove.add("org.eclipse.ui.edit.text.actionSet.annotationNavigation");
        actionSetsToRemove.add("org.eclipse.ui.edit.text.actionSet.convertLineDelimitersTo");
        actionSetsToRemove.add("org.eclipse.ui.edit.text.actionSet.navigation");
    }

    @Override
    protected void makeActions(final IWorkbenchWindow workbenchWindow) {
        // hide unwanted action sets by removing their extensions from the registry
        ActionSetRegistry reg = WorkbenchPlugin.getDefault().getActionSetRegistry();
        // The descriptor array is fetched once, and every id in the list is matched against it.
        // Ids with no descriptor are ignored, and every matching descriptor is removed.
        IActionSetDescriptor[] actionSets = reg.getActionSets();
        for (String actionSetToRemove : actionSetsToRemove) {
            for (int i = 0; i < actionSets.length; ++i) {
                if (actionSets[i].getId().equals(actionSetToRemove)) {
                    IExtension ext = actionSets[i].getConfigurationElement().getDeclaringExtension();
                    // Removing the declaring extension, with the descriptor as the object to drop,
                    // takes the action set out of the registry.
                    reg.removeExtension(ext, new Object[] { actionSets[i] });
                }
            }
        }
    }

    @Override
    protected void fillStatusLine(IStatusLineManager statusLine) {
        // Only the Boolean second element of the version pair is used. It decides whether the
        // pre-release icon and its spacer are added.
        Pair<String, Boolean> version = Version.getVersionInformation(getClass());

        if (version.getSecond()) {
            ContributionItem devIcon = new ContributionItem() {

                @Override
                public void fill(Composite parent) {
                    CLabel label = new CLabel(parent, SWT.NONE);
                    Activator activator = Activator.getDefault();
                    label.setImage(activator.getImage(Apps.class, "/images/apps/construction.png"));

                    // The tooltip text is read under the key PreReleaseWarning for the active
                    // agent's locale.
                    Locale l = activator.getAdministrationService().getActiveAgent().getLocale();
                    String tooltip = GlobalMessagesLoader.forLocale(l).getString("PreReleaseWarning");

                    label.setToolTipText(tooltip);
                }
            };
            statusLine.add(devIcon);

            statusLine.add(new ContributionItem() {

                @Override
                public void fill(Composite parent) {
                    Label spacer = new Label(parent, SWT.NONE);
                    spacer.setLayoutData(new StatusLineLayoutData() {

                        {
                            // A 10 pixel width hint on an empty label leaves a gap between the
                            // pre-release icon and the server icon.
                            widthHint = 10;
                        }
                    });
                }
            });
        }

        IContributionItem serverIcon = new ContributionItem() {

            @Override
            public void fill(Composite parent) {
                CLabel label = new CLabel(parent, SWT.NONE);

                Activator activator = Activator.getDefault();
                WorklistClientService wcs = activator.getWorklistClientService();

                String clusterName = wcs.getClusterName();

                // The hash code gives the color: bits 16–23 are red, 8–15 green and 0–7 blue, and
                // the top byte is dropped. A hash of 0x12AB34CD gives red 0xAB, green 0x34 and
                // blue 0xCD, so the same cluster name always gets the same color.
                int argb = clusterName.hashCode();
                Color fillColor = new Color(parent.getDisplay(), (argb >>> 16) & 0xff, (argb >>> 8) & 0xff, argb & 0xff);
                Image iconImage = activator.getImage(Apps.class, "/images/apps/server.gif");

                label.setImage(iconImage);
                label.setBackground(fillColor);

                Locale l = wcs.getActiveAgent().getLocale();
                String tooltip = GlobalMessagesLoader.forLocale(l).getString("Cluster.Connection");
                StringBuilder sb = new StringBuilder(tooltip);
                SessionToken session = wcs.getSessionToken();
                try {
                    ADEPT2ClientService cs = activator.getFullService();
                    GlobalRegistry gr = cs.getServiceOfType(session, "GlobalRegistry", GlobalRegistry.class);
                    URI[] uris = gr.getLocalUris();
                    // Only the first local URI is added, on its own line. If the GlobalRegistry
                    // service is not known, the exception is swallowed and the tooltip keeps just
                    // the cluster message.
                    sb.append('\n').append(uris[0].toString());
                } catch (ServiceNotKnownException e) {
                    // have lesser info ...
                }

                // The assembled text is used as a format pattern with the cluster name as its only
                // argument.
                label.setToolTipText(String.format(sb.toString(), clusterName));
            }
        };
        statusLine.add(serverIcon);

        super.fillStatusLine(statusLine);
    }
}
