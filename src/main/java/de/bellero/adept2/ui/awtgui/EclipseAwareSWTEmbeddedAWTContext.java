package de.bellero.adept2.ui.awtgui;

import de.bellero.adept2.ui.swtgui.EclipseAwareSWTContext;

import org.eclipse.ui.IWorkbench;

/**
 * <p>
 * Implementation of AWTContext that can be embedded into an SWTContext. In addition it provides a way to
 * access the Eclipse workbench via the EclipseAwareAWTContext interface.
 * </p>
 *
 */
public class EclipseAwareSWTEmbeddedAWTContext extends SWTEmbeddedAWTContext implements EclipseAwareAWTContext {

	public EclipseAwareSWTEmbeddedAWTContext( Thread controlThread, EclipseAwareSWTContext swtContext ) {
		super( controlThread, swtContext );
	}

	@Override
	public IWorkbench getWorkbench() {
		// The cast holds as long as swtContext is the EclipseAwareSWTContext given to the
		// constructor, which accepts no other type.
		return ((EclipseAwareSWTContext)this.swtContext).getWorkbench();
	}
}
