/*
 * Attribute view of an update trigger tied to a data element. The integer ID is read and written
 * under the attribute name dataElementID, and the ID constant holds the interface's fully
 * qualified name.
 */
package de.bellero.adept2.model.processmodel.timemodel.updatehandlers;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.processmodel.timemodel.UpdateTrigger;

/**
 * Trigger using dataElements
 * 
 * 
 */
public interface DataElementUpdateTrigger extends UpdateTrigger
{
    public static final String ID = DataElementUpdateTrigger.class.getName();

    /**
     * Returns dataElementID
     * 
     * @return dataElementID
     */
    @Attribute(name = "dataElementID")
    public int getDataElementID();

    /**
     * Sets dataElementID
     * 
     * @param dataElementID
     */
    @AttributeSetter("dataElementID")
    public void setDataElementID(int dataElementID);
}
