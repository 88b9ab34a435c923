/*
 * Builds the tree icon for a template proxy: a base template image with overlays for its buildtime
 * state, a not-instantiable marker and an outdated marker. Alongside the overlays it assembles an
 * image name that encodes each choice. That name is passed as the key to the activator's image
 * lookup, together with a supplier that composes the DecorationOverlayIcon.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.images.Misc;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;

public final class Images
{
    public static Image getProxyIcon( TemplateProxy proxy )
    {
        // Five slots, as DecorationOverlayIcon expects; index 1 is the top-right quadrant and
        // index 3 the bottom-right, and the others stay empty.
        ImageDescriptor[] overlays = new ImageDescriptor[5];
        StringBuilder name = new StringBuilder( "repBrowser_template" );

        switch ( proxy.getBuildtimeState() )
        {
            case IN_CONSTRUCTION:
                name.append( "_edited" );
                overlays[1] = Misc.getDescriptor( "/images/misc/edited_ov.gif" );
                break;
            case VALID:
                name.append( "_valid" );
                overlays[1] = Misc.getDescriptor( "/images/misc/valid_ov.gif" );
                break;
            case RELEASED:
                name.append( "_released" );
                overlays[1] = Misc.getDescriptor( "/images/misc/released_ov.gif" );
                break;
            default:
                name.append( "_empty" );
                overlays[1] = Misc.getDescriptor( "/images/misc/empty.gif" );
        }

        // The instantiability depends on the top level usability and the
        // subprocess usability. We are only interested in released templates.
        if ( proxy.getBuildtimeState() == ProcessConstants.TemplateBuildtimeState.RELEASED
                && ( ( proxy.isTopLevelUsable()
                        && !proxy.isInstantiable( false ) )
                || ( proxy.getUsageAsSubprocess() != ProcessConstants.TemplateUsage.NO_SUBPROCESS
                        && !proxy.isInstantiable( true ) )
                || ( !proxy.isTopLevelUsable() && proxy.getUsageAsSubprocess() == ProcessConstants.TemplateUsage.NO_SUBPROCESS )
                ) )
        {
            // Reached only for released templates that cannot be started the way they are meant to
            // be used: usable at top level but not instantiable there, usable as a subprocess but
            // not instantiable as one, or usable in neither way. The marker replaces the state
            // overlay in slot 1.
            name.append( "_notInstantiable" );
            overlays[1] = Misc.getDescriptor( "/images/misc/not_instantiable_ov.gif" );
        }

        // The outdated marker is set only when the proxy reports outdated for both flag values.
        if ( proxy.isOutdated( true ) && proxy.isOutdated( false ) )
        {
            name.append( "_outdated" );
            overlays[3] = Misc.getDescriptor( "/images/misc/deleted_ov.gif" );
        }

        AbstractActivator activator = Activator.getDefault();

        // A released, not instantiable, outdated template gets the name
        // "repBrowser_template_released_notInstantiable_outdated". Any new overlay needs a
        // matching name part, so that icons which differ never share a key.
        return activator.getImageOrFromDesc( name.toString(),
                () ->
                {
                    Image base = activator.getImage( Misc.class, "/images/misc/template2.gif" );
                    return new DecorationOverlayIcon( base, overlays );
                } );
    }
}
