/*
 * Draws a data edge of a template or instance and supplies its properties. The access type decides
 * the direction: isRead tells which connection end is the activity node and which is the data
 * element, and getNodeID, getDataElementID, isDecision and the visibility test all rely on it.
 * createFigure gets a figure from the uiSettings graph elements, and updateVisuals adapts, formats
 * and shows or hides it. getAdapter creates one property source and keeps it.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.ui.processvisualisation.model.EdgeData;
import de.bellero.adept2.ui.processvisualisation.propertysources.DataEdgePropertySource;

import org.eclipse.draw2d.IFigure;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Connection edit part of a data edge. Read edges run from the data element to the node, write
 * edges from the node to the data element.
 */
public class DataEdgeEditPart extends EdgeEditPart
{
    private DataEdge getCastedModel()
    {
        return (DataEdge) getModel();
    }

    /**
     * @return <code>true</code> if the access type reads the data element
     */
    private boolean isRead()
    {
        AccessType type = getCastedModel().getType();
        // SYSTEM_READ counts as a read; every other access type, such as WRITE or SYSTEM_WRITE, is
        // handled as a write.
        return type == AccessType.READ || type == AccessType.SYSTEM_READ;
    }

    /**
     * @return the ID of the node of this data edge
     */
    public int getNodeID()
    {
        // Example: a READ edge from data element 7 to node 3 gives node 3, and a WRITE edge from
        // node 3 to element 7 also gives node 3.
        return isRead() ? getDestNodeID() : getSourceNodeID();
    }

    /**
     * @return the ID of the data element of this data edge
     */
    public int getDataElementID()
    {
        return isRead() ? getSourceNodeID() : getDestNodeID();
    }

    /**
     * @return <code>true</code> if the data element of this edge is a decision data element
     */
    private boolean isDecision()
    {
        // While a connection end is not yet attached, the model is taken as null and the edge
        // counts as not a decision edge.
        Object de = isRead() ? (getSource() != null ? getSource().getModel() : null) : (getTarget() != null ? getTarget().getModel() : null);
        return de instanceof DataElement && ProcessConstants.IDENTIFIER_ID_DECISION.equals(((DataElement) de).getIdentifierID());
    }

    @Override
    protected IFigure createFigure()
    {
        this.connectionFigure = this.uiSettings.getGraphElements().getDataEdgeFigure(getCastedModel().getType(),
                getCastedModel().isOptional(), isDecision());
        // updateVisuals returns at once if an end is missing, so this call only has an effect when
        // both ends are already attached.
        updateVisuals();
        return this.connectionFigure;
    }

    @Override
    public void updateVisuals()
    {
        // The node IDs and the data element's figure used below both need both ends.
        if (getSource() == null || getTarget() == null)
            return;

        DataEdge dataEdge = getCastedModel();
        this.uiSettings.getGraphElements().adaptDataEdgeFigure(connectionFigure, dataEdge.getType(), dataEdge.isOptional(), isDecision());
        EdgeData edgeData = new EdgeData(getSourceNodeID(), getDestNodeID(), null, getTemplate(), getInstance());
        this.uiSettings.getGraphElements().getGraphFigureFormatter().formatDataEdgeFigure(connectionFigure, dataEdge, edgeData,
                this.uiSettings.getLocale());

        // visible only together with its data element and the setting for its kind of edge
        boolean visible;
        // The decision test comes first, so a decision edge with a system access type follows the
        // decision setting, not the system setting.
        if (isDecision())
            visible = this.uiSettings.isDecisionDataEdgeVisible();
        else if (dataEdge.getType() == AccessType.SYSTEM_READ || dataEdge.getType() == AccessType.SYSTEM_WRITE)
            visible = this.uiSettings.isSystemDataEdgeVisible();
        else
            visible = this.uiSettings.isDataEdgesVisible();
        // An edge is hidden whenever its data element figure is hidden; the cast requires the
        // data-element end to be a DataElementEditPart.
        IFigure deFigure = ((DataElementEditPart) (isRead() ? getSource() : getTarget())).getFigure();
        this.connectionFigure.setVisible(visible && deFigure.isVisible());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPropertySource.class)
        {
            if (propertySource == null)
            {
                // The source is created once, bound to the instance if there is one and otherwise
                // to the template.
                if (getInstance() != null)
                    propertySource = new DataEdgePropertySource(getInstance(), getNodeID(), getDataElementID(), getCastedModel().getType());
                else
                    propertySource = new DataEdgePropertySource(getTemplate(), getNodeID(), getDataElementID(), getCastedModel().getType());
            }
            // The model is set again on every request, so the cached source always shows this
            // part's current edge.
            propertySource.setModel(getCastedModel());
            return propertySource;
        }
        return super.getAdapter(adapter);
    }
}
