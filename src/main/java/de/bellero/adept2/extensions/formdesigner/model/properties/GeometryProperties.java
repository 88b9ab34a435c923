/*
 * Holds a control's position, size and stacking order under the context name "Layout", and tests
 * whether one rectangle lies fully inside another.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class GeometryProperties extends AbstractPropertyNode {

	public GeometryProperties(AbstractWorksheetNode inParent) {
		super(inParent);
		setNodeContextName("Layout");
		
		addProperty("left", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
		addProperty("top", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
	    addProperty("width", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
	    addProperty("height", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0);
		// zorder starts at 1 while every other geometry value starts at 0.
		addProperty("zorder", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 1);
	}
	
	/**
	 * Returns false for a null child. Edges that touch still count as inside, because every test
	 * uses <= or >=.
	 */
	public boolean contains(GeometryProperties inChild) {
        boolean isContained = false;
	 
	    if (inChild != null) {
	        int myLeft = getProperty("left").getIntValue();
	        int myTop = getProperty("top").getIntValue();
	        int myWidth = getProperty("width").getIntValue();
	        int myHeight = getProperty("height").getIntValue();
	     
	        int itsLeft = inChild.getProperty("left").getIntValue();
	        int itsTop = inChild.getProperty("top").getIntValue();
	        int itsWidth = inChild.getProperty("width").getIntValue();
	        int itsHeight = inChild.getProperty("height").getIntValue();
	     
	        // Example: parent left 10, top 10, width 100, height 50 and child left 20, top 15,
	        // width 80, height 40 give right edges 110 >= 100 and bottom edges 60 >= 55, so true;
	        // a child width of 95 makes its right edge 115 > 110, so false.
	        isContained = (myWidth >= itsWidth
	                && myHeight >= itsHeight
	                && myLeft <= itsLeft 
	                && myTop <= itsTop
	                && (myLeft  + myWidth) >= (itsLeft + itsWidth)
	                && (myTop  + myHeight) >= (itsTop + itsHeight));
	    }
	 
	    return isContained;
    }
}
