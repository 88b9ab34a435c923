/*
 * Renders a subform as one fixed-size block for printing. The block is sized to hold every
 * control, and a page break follows it.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.controls.Control;

public class PrintableSubform extends Subform {

	public PrintableSubform( String id, String title, int order ) {
		super( id, title, order );
	}
	
    @Override
    public void draw( StringBuilder layoutContent ) {
		Control[] subformControls = getAllControls();

		// size the div to contain all controls
		int reqTotalWidth = 0;
		int reqTotalHeight = 0;

		// Each extent adds a 20-pixel margin, e.g. top 100 and height 30 give 150. The attributes
		// must parse as integers, and with no controls both sizes stay 0.
		for (Control control : subformControls) {
			int top = Integer.parseInt( control.getAttribute( "top" ) );
			int height = Integer.parseInt( control.getAttribute( "height" ) );
			reqTotalHeight = Math.max( reqTotalHeight, top + height + 20 );
			int left = Integer.parseInt( control.getAttribute( "left" ) );
			int width = Integer.parseInt( control.getAttribute( "width" ) );
			reqTotalWidth = Math.max( reqTotalWidth, left + width + 20 );
		}

		layoutContent.append( "<div id=\"" )
				.append( this.getID() ).append( "\" name=\"" )
				.append( this.getID() ).append( "\" style=\"padding: 10px; " )
				.append( "position:relative; " )
				.append( "width:" ).append( reqTotalWidth )
				.append( "; height:" ).append( reqTotalHeight )
				.append( "px; " )
				.append( "display:" )
				.append( "; " )
				.append( "page-break-after: always; " )
				.append( "\">" );

		// Controls are drawn in the order getAllControls returns them, inside the div opened
		// above.
		for (Control control : subformControls) {
			control.draw( layoutContent );
		}

		layoutContent.append( "</div>" );
	}
}
