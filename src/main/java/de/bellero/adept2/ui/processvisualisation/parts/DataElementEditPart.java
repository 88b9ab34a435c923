/*
 * Shows a data element of a template or instance in the data flow lane and keeps it in step with
 * the model and the UI settings. createFigure gets the figure and anchor from the uiSettings graph
 * elements, and updateVisuals formats the figure and applies isVisibleBySettings. The model
 * connections are the data edges found through the template's node lookup for each access type,
 * with edges of hidden nodes left out. Update manager events refresh connections and visuals on
 * the display thread, and java.beans events (settings changes) only re-evaluate visibility.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.propertysources.DataElementPropertySource;
import de.bellero.adept2.ui.processvisualisation.widgets.DataElementAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeFigureInterface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Edit part of a data element. It lies in the data flow lane of the {@link TemplateEditPart}. Its
 * source connections are the read data edges (data element to node), its target connections the
 * write data edges (node to data element).
 */
public class DataElementEditPart extends DefaultNodeEditPart
{
    /** Needed for showing the properties of the data element in the property view. */
    private DataElementPropertySource dataElementPropertySource;

    private DataElement getCastedModel()
    {
        return (DataElement) getModel();
    }

    @Override
    protected IFigure createFigure()
    {
        DataFigureInterface figure = uiSettings.getGraphElements().getDataElementFigure(this);
        // nodeFigure is the superclass field that updateVisuals, the beans listener and
        // setBackgroundColor later use.
        nodeFigure = figure;
        figure.setLayoutOrientation(hasHorizontalGraphOrientation());
        // The graph elements may return null here, which selects the default anchor.
        anchor = uiSettings.getGraphElements().getDataElementAnchor(figure.getAnchorFigure());
        // no custom anchor: the default data element anchor
        if (anchor == null)
            anchor = new DataElementAnchor(figure.getAnchorFigure());
        anchor.setLayoutOrientation(hasHorizontalGraphOrientation());
        // Every new figure starts with the not-selected border.
        figure.setBorder(NodeFigureInterface.BORDER_NOTSELECTED);

        updateVisuals();

        return figure;
    }

    @Override
    protected void updateVisuals()
    {
        DataElement dataElement = getCastedModel();
        // instance is null when a template is shown, and the formatter gets it as it is.
        uiSettings.getGraphElements().getGraphFigureFormatter().formatDataElementFigure(nodeFigure, dataElement,
                instance, uiSettings.getLocale());
        ((DataFigureInterface) nodeFigure).setVirtual(dataElement.isVirtual());
        nodeFigure.setVisible(isVisibleBySettings());
    }

    /**
     * @return <code>true</code> if the data element is shown by the current UI settings: decision data
     *         elements by the decision setting, data elements with only system accesses by the system
     *         setting, all others by the data element setting
     */
    protected boolean isVisibleBySettings()
    {
        // Decision comes first, so a decision element accessed only by system parameters follows
        // the decision setting.
        if (isDecision())
            return uiSettings.isDecisionDataElementVisible();
        if (isSystemDataElement())
            return uiSettings.isSystemDataElementVisible();
        return uiSettings.isDataElementsVisible();
    }

    /**
     * @return <code>true</code> if this is a decision data element
     */
    public boolean isDecision()
    {
        return ProcessConstants.IDENTIFIER_ID_DECISION.equals(getCastedModel().getIdentifierID());
    }

    /**
     * @return <code>true</code> if the data element is only accessed by system parameters
     */
    public boolean isSystemDataElement()
    {
        int id = getCastedModel().getID();
        // Example: an element accessed only through SYSTEM_READ has no READ or WRITE nodes and one
        // system node, so the result is true; an element with no accesses at all gives false and
        // follows the general data element setting.
        return getTemplate().getNodesForDataElement(id, AccessType.READ, AccessType.WRITE).length == 0
                && getTemplate().getNodesForDataElement(id, AccessType.SYSTEM_READ, AccessType.SYSTEM_WRITE).length > 0;
    }

    /**
     * @return the read data edges, which start at this data element
     */
    @Override
    protected List<?> getModelSourceConnections()
    {
        // READ edges come before SYSTEM_READ edges in the connection list.
        List<Object> out = new ArrayList<Object>();
        addDataEdgesToList(out, AccessType.READ);
        addDataEdgesToList(out, AccessType.SYSTEM_READ);
        return out;
    }

    /**
     * @return the write data edges, which end at this data element
     */
    @Override
    protected List<?> getModelTargetConnections()
    {
        List<Object> in = new ArrayList<Object>();
        addDataEdgesToList(in, AccessType.WRITE);
        addDataEdgesToList(in, AccessType.SYSTEM_WRITE);
        return in;
    }

    /**
     * Adds the data edges of the given access type to the list. Edges of hidden nodes are left out
     * while hidden nodes are not shown, as the nodes leave them out as well.
     */
    private void addDataEdgesToList(List<Object> list, AccessType type)
    {
        Template template = getTemplate();
        int dataElementID = getCastedModel().getID();
        for (int nodeID : template.getNodesForDataElement(dataElementID, type))
        {
            Node node = template.getNode(nodeID);
            // A node ID the template no longer resolves is skipped, as is a node whose user
            // attribute VISIBILITY is "invisible" while hidden nodes are not shown.
            if (node == null || (!uiSettings.isHiddenNodesVisible() && "invisible".equals(node.getUserAttributeValue("VISIBILITY"))))
                continue;
            list.add(template.getDataEdge(nodeID, dataElementID, type));
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        // Figures may only be touched on the display thread; syncExec runs the update there and
        // blocks the caller until it has finished.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                Object property = evt.getProperty();
                // the data element may have been removed from the template
                if (getTemplate().getDataElement(getCastedModel().getID()) == null)
                    return;
                // Reader changes refresh the source connections (read edges start here) and writer
                // changes refresh the target connections; any other property only updates the
                // visuals.
                if (property.equals(DataElementProperties.DE_READERS) || property.equals(DataElementProperties.DE_SYSTEM_READERS))
                    refreshSourceConnections();
                else if (property.equals(DataElementProperties.DE_WRITERS) || property.equals(DataElementProperties.DE_SYSTEM_WRITERS))
                    refreshTargetConnections();
                updateVisuals();
            }
        });
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
        // After the superclass handling, only visibility is recomputed; nodeFigure is null until
        // createFigure has run.
        super.propertyChange(evt);
        // the visibility settings of data elements may have changed
        if (nodeFigure != null)
            nodeFigure.setVisible(isVisibleBySettings());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPropertySource.class)
        {
            // Created once, for the instance if there is one and otherwise for the template; the
            // model is set again on each request.
            if (dataElementPropertySource == null)
            {
                if (instance != null)
                    dataElementPropertySource = new DataElementPropertySource(instance);
                else
                    dataElementPropertySource = new DataElementPropertySource(getTemplate());
            }
            dataElementPropertySource.setModel(getCastedModel());
            return dataElementPropertySource;
        }
        return super.getAdapter(adapter);
    }

    @Override
    public void setBackgroundColor(Color color)
    {
        // data elements have no execution state to take a color from
        backgroundColor = color;
        // Requires the figure to exist, since nodeFigure is used without a null check.
        nodeFigure.setBackgroundColor(color);
    }
}
