package de.tortero.dbis.bellero.time.ui.cstnueditor.common;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * The interface for layouting information for CSTNU elements.
 * 
 * 
 */
public interface CSTNULayouting
{
    /**
     * Plug-in ID of this data.
     */
    public static final String PLUGIN_DATA_ID = "de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting";


    /**
     * @return The x-value of the element location.
     */
    @Attribute(name = "x", defaultValue = "0")
    public int getXCoord();


    /**
     * @return The y-value of the element location.
     */
    @Attribute(name = "y", defaultValue = "0")
    public int getYCoord();


    /**
     * @param x
     *            The x-value of the element location.
     */
    @AttributeSetter("x")
    public void setXCoord(int x);


    /**
     * @param y
     *            The y-value of the element location.
     */
    @AttributeSetter("y")
    public void setYCoord(int y);

}
