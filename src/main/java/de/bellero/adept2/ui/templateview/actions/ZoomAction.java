/*
 * JFace action bound to a TemplateView: running it unchecks all of the view's registered zoom
 * actions, checks itself and calls zoom, which by default passes its stored level text to the
 * view's setZoomLevel. Subclasses override zoom to do relative steps, or override run to skip the
 * checking.
 */
package de.bellero.adept2.ui.templateview.actions;

import de.bellero.adept2.ui.templateview.TemplateView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/** Zoom action of the tool bar and the pulldown menu of the template view. */

public class ZoomAction 
    extends Action {

    private String zoomLevel = null;
    
    private TemplateView view;
    
    public ZoomAction ( TemplateView view, String text, String tooltip, String zoomLevel, ImageDescriptor image, int style ) {

        super ( text, style );
        setToolTipText ( tooltip ) ;
        setImageDescriptor ( image );
        this.zoomLevel = zoomLevel;
        this.view = view;
    }

    @Override
    public void run () {
        view.uncheckZoomActions ();
        setChecked ( true );
        zoom();
    }
    
    protected void zoom () {
        view.setZoomLevel ( zoomLevel );
    }
}
