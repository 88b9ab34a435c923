package de.bellero.adept2.ui.processvisualisation.widgets;

/**
 * Widget class representing a data elements in the process model
 */
public interface DataFigureInterface extends NodeFigureInterface {

    /**
     * Sets the draw hint for a data object
     * @param isVirtual whether the data elment is virtual
     */
    void setVirtual(boolean isVirtual);

    /**
     * Hint for the preferred location of the data element
     * @return an integer representing the location:
     * <ul>
     * <li>PositionConstants.SOUTH: elements are located on the bottom location of the process (and ordered left to right)</li>
     * <li>PositionConstants.TOP_LEFT: elements are located to the top-left corner of their connected elements</li>
     * <li>PositionConstants.TOP_RIGHT: elements are located to the top-right corner of their connected elements</li>
     * </ul>
     */
    int getPreferredLocation();
}
