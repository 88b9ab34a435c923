/*
 * Shows a process template as the root of a GEF diagram. It builds a white, margined figure that
 * stacks an optional data-element lane ahead of the node graph, and puts each child edit part's
 * figure into one of the two by the child's model type. The graph orientation in the UI settings
 * (equal to "h" or not) sets the direction of every layout built here. UI settings must be
 * injected through setUISettings before activation and before figure creation. Activation
 * registers this part as a UI listener, deactivation unregisters it and notifies the edit part
 * factory, and the part also serves a lazily built property source and answers action-filter
 * attribute tests.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.propertysources.TemplatePropertySource;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.RootComponentEditPolicy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Business process EditPart {@link TemplateEditPart} which contains
 * {@link Node} and {@link DataElement}. DataBlockFigure and
 * GraphFigure which are part of the VisualAspects. These Figures manage all the
 * EditParts for the node/data children. Therefore, this {@link TemplateEditPart}
 * defines, which data flow lane and graph flow lane layout is used
 */
public class TemplateEditPart extends AbstractGraphicalEditPart
		implements ChangeListener, PropertyChangeListener, IProcessEditPart, IActionFilter
{

	/**
	 * Attribute names that testAttribute recognises, together with the literal "isEditable".
	 */
	public static final String HAS_PARENT_PROCESS = "hasParentProcess";
	public static final String HAS_INSTANCE = "hasInstance";

	/********************************************************************/
	/**
	 * The class attributes
	 */

	protected final Logger logger;
	/**
	 * Key under which the data-element container figure is put into the viewer's edit part
	 * registry, so other parts can look it up when the data lane is shown.
	 */
	static final Object DataElementID = new Object();
	private TemplatePropertySource propertySource;
	protected UISettings uiSettings;

	/**
	 * Root figure holding the data lane (if any) and the graph figure, set by createFigure.
	 */
	IFigure parentFigure;
	IFigure graphFigure = null;
	/**
	 * Stays null when the data flow lane is hidden; addChildVisual and removeChildVisual check for
	 * that.
	 */
	IFigure datablockFigure;

	/**
	 * Kept apart from the edit part model: testAttribute reads this field, while getAdapter and
	 * getModelChildren read getModel().
	 */
	private Template template;
	
	/**
	 * When set before the first property-source request, the property source is built for this
	 * instance instead of the template.
	 */
	private Instance instance;

	/********************************************************************/
	/**
	 * The class constructors
	 */
	public TemplateEditPart()
	{
		super();
		this.logger = LoggerTools.getLogger(this);
	}

	/********************************************************************/
	/**
	 * The activators
	 */
	@Override
	public void activate()
	{

		super.activate();
		// Needs uiSettings to be set already, otherwise this throws a NullPointerException.
		this.uiSettings.addUIListener(this);
	}

	/**
	 * Is called on deactivation.
	 */
	@Override
	public void deactivate()
	{

		super.deactivate();
		// The cast assumes the viewer was configured with a ProcessEditPartFactory.
		ProcessEditPartFactory editPartFactory = (ProcessEditPartFactory) getViewer().getEditPartFactory();
		editPartFactory.deactivate(this);
		this.uiSettings.removeUIListener(this);
	}

	public void setUISettings(UISettings uiSett)
	{
		this.uiSettings = uiSett;
	}

	/**
	 * No drag tracker is supplied for the diagram root.
	 */
	@Override
	public DragTracker getDragTracker(Request request)
	{
		return null;
	}

	@Override
	protected void createEditPolicies()
	{

		// RootComponentEditPolicy marks this part as the diagram's content root.
		this.installEditPolicy(EditPolicy.COMPONENT_ROLE, new RootComponentEditPolicy());
	}

	@Override
	protected IFigure createFigure()
	{

		// setup IFigure for diagram
		ConnectionLayer connectionLayer = (ConnectionLayer) getLayer(LayerConstants.CONNECTION_LAYER);

		// The router comes from the settings' graph elements and is set before any connection is
		// laid out.
		ConnectionRouter ConnRouter = this.uiSettings.getGraphElements().getConnectionRouter(this.uiSettings);

		connectionLayer.setConnectionRouter(ConnRouter);
		// Antialiasing is switched on for the connection layer only when advanced graphics are
		// enabled.
		if (Activator.useAdvancedGraphics)
			connectionLayer.setAntialias(SWT.ON);

		// Built first because createDatablockFigure needs it as the figure the data lane aligns
		// to.
		this.graphFigure = createGraphFigure();

		if (this.uiSettings.isDataFlowLaneVisible())
		{
			this.datablockFigure = createDatablockFigure(this.graphFigure);
			// Registry entry is made only when the lane exists, so lookups under DataElementID
			// find nothing while it is hidden.
			getViewer().getEditPartRegistry().put(DataElementID, this.datablockFigure);
		}
		else
		{
			this.datablockFigure = null;
		}
		this.parentFigure = createParentFigure();

		if (this.datablockFigure != null)
		{
			// Adding the data lane before the graph puts it first in the parent's toolbar layout:
			// above the graph for "h" orientation, left of it otherwise.
			this.parentFigure.add(this.datablockFigure);
		}
		this.parentFigure.add(this.graphFigure);

		// wrap
		final Figure group = new Figure();

		// The outer group flows opposite to the graph orientation; with "h" the FlowLayout
		// argument is false, so the group lays out vertically.
		boolean wrap = !hasHorizontalGraphOrientation();

		FlowLayout layout = new FlowLayout(wrap);
		layout.setMajorAlignment(FlowLayout.ALIGN_LEFTTOP);
		layout.setMinorAlignment(FlowLayout.ALIGN_LEFTTOP);
		layout.setStretchMinorAxis(true);

		group.setLayoutManager(layout);
		group.add(this.parentFigure);

		updateVisuals();
		return group;
	}

	/**
	 * Creates the graph figure where connectors, nodes etc can be added.
	 * 
	 * @return The graph figure
	 */
	protected IFigure createGraphFigure()
	{
		IFigure graphFigure;
		if (Activator.useAdvancedGraphics)
			graphFigure = new Figure()
			{
				@Override
				public void paint(Graphics g)
				{
					g.setAntialias(SWT.ON);
					super.paint(g);
				}
			};
		else
			graphFigure = new Figure();
		// Children flow along the orientation: a horizontal FlowLayout for "h", vertical
		// otherwise.
		graphFigure.setLayoutManager(new FlowLayout(hasHorizontalGraphOrientation()));
		return graphFigure;
	}

	/**
	 * Creates the root figure to which data container and graph figure are added.
	 * 
	 * @return The root figure
	 */
	protected IFigure createParentFigure()
	{
		// Stacks data lane and graph across the graph direction, e.g. vertically for "h",
		// stretching both to the common width or height.
		ToolbarLayout layout = new ToolbarLayout(!hasHorizontalGraphOrientation());
		layout.setStretchMinorAxis(true);

		IFigure figure = new Figure();
		figure.setBorder(new MarginBorder(20));
		figure.setLayoutManager(layout);
		figure.setOpaque(true);
		figure.setBackgroundColor(ColorConstants.white);

		return figure;
	}

	/**
	 * Creates the container figure where data elements can be added later.
	 * 
	 * @param graphFigure The graph figure to which the data container motion shall be aligned to.
	 * @return The container figure
	 */
	protected IFigure createDatablockFigure(IFigure graphFigure)
	{
		DataElementLayout layout = new DataElementLayout();
		layout.setLayoutOrientation(hasHorizontalGraphOrientation());
		layout.setDependantFigure(graphFigure);

		IFigure figure = new Figure();
		figure.setLayoutManager(layout);

		// invisible placeholder giving the container its minimum extent
		RectangleFigure rectangleFigure = new RectangleFigure();
		// The hidden rectangle gives the lane its minimum size: 100 wide and 0 high for vertical
		// graphs, 0 wide and 100 high for "h" graphs.
		if (!hasHorizontalGraphOrientation())
		{
			rectangleFigure.setSize(100, 0);
		}
		else
		{
			rectangleFigure.setSize(0, 100);
		}
		rectangleFigure.setVisible(false);
		figure.add(rectangleFigure);

		return figure;
	}

	private Template getCastedModel()
	{
		return (Template) getModel();
	}

	@Override
	protected void addChildVisual(EditPart childEditPart, int index)
	{
		IFigure childFigure = ((AbstractGraphicalEditPart) childEditPart).getFigure();
		// Children are routed by model type: nodes go into the graph figure, data elements into
		// the lane.
		if (childEditPart.getModel() instanceof Node)
		{
			this.graphFigure.add(childFigure);
		}
		else if (childEditPart.getModel() instanceof DataElement)
		{
			// With the lane hidden the data element figure is silently not added anywhere.
			if (this.datablockFigure != null)
			{
				this.datablockFigure.add(childFigure);
			}
		}
		else
		{
			// Any model other than Node or DataElement is rejected here.
			throw new IllegalArgumentException("This Element cannot be added: " + childEditPart);
		}
	}

	/**
	 * Collects the children: the start node followed by all data elements.
	 * 
	 * @return List of all children (DataElement and nodes).
	 */
	@Override
	protected List getModelChildren()
	{

		// Index 0 is always the start node, followed by the template's data elements in their
		// returned order; with no data elements the list holds just the start node.
		List<Object> children = new ArrayList<>();

		children.add(getCastedModel().getStartNode());
		for (DataElement datal : getCastedModel().getDataElements())
		{
			children.add(datal);
		}
		return children;
	}

	/**
	 * Logs the unhandled property change and refreshes this edit part in the
	 * display thread.
	 * 
	 * @param evt The property change event
	 */
	@Override
	public void propertyChange(de.bellero.adept2.core.updatemanager.PropertyChangeEvent evt)
	{
		// syncExec blocks the notifying thread until the log entry and refresh have run on the
		// display thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
		{

			public void run()
			{
				TemplateEditPart.this.logger.info("Unhandled Property change: " + evt);
				refresh();
			}
		});

	}

	@Override
	protected void removeChildVisual(EditPart childEditPart)
	{
		AbstractGraphicalEditPart ae = (AbstractGraphicalEditPart) childEditPart;
		// The data-element branch tests the edit part class, whereas the node branch below tests
		// the model type.
		if (childEditPart instanceof DataElementEditPart)
		{
			if (this.datablockFigure != null)
			{
				this.datablockFigure.remove(ae.getFigure());
			}
		}
		if (ae.getModel() instanceof Node)
		{
			this.graphFigure.remove(ae.getFigure());
		}
	}

	@Override
	public Object getAdapter(Class key)
	{
		if (key == IPropertySource.class)
		{
			// The property source is created once; whether it wraps the instance or the template
			// depends on the instance set at first request.
			if (this.propertySource == null)
			{
				if (this.instance != null)
					this.propertySource = new TemplatePropertySource(this.instance);
				else
					this.propertySource = new TemplatePropertySource(getCastedModel());
			}
			// Every request rebinds the cached source to the current template model.
			this.propertySource.setModel(getCastedModel());
			return this.propertySource;
		}
		return super.getAdapter(key);
	}

	@Override
	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		// updateVisuals is empty here, so UI setting changes have visible effect only in
		// subclasses that override it.
		updateVisuals();
	}

	protected void updateVisuals()
	{
	}

	public void setFgColor(Color c)
	{
		getFigure().setForegroundColor(c);
	}

	public void setErrorStatus(int status)
	{
		System.out.println("Error: TemplateEditPart does not implement error status..");
	}

	public void setTemplate(Template template)
	{
		this.template = template;
	}

	public Template getTemplate()
	{
		return this.template;
	}

	public void setInstance(Instance instance)
	{
		this.instance = instance;
	}

	public Color getFGColor()
	{
		return getFigure().getForegroundColor();
	}

	public void setBackgroundColor(Color color)
	{
		getFigure().setBackgroundColor(color);
	}

	public void setBorderColor(Color c)
	{
		// dont use for Templates currently
	}

	public void setFocused(boolean focus)
	{
		// not needed for Templates currently
	}

	public void setTextColor(Color c)
	{
		// must exist but can be ignored as default
	}

	public Color getBackgroundColor()
	{
		return getFigure().getBackgroundColor();
	}

	public Color getBorderColor()
	{
		return null;
	}

	public Color getTextColor()
	{
		return null;
	}

	public void setSelected(boolean select)
	{
	}

	/**
	 * Returns true only when the attribute's condition holds and the requested value agrees; e.g.
	 * HAS_INSTANCE with value "true" and an instance set gives true, with value "false" gives
	 * false, and with no instance gives false either way.
	 */
	public boolean testAttribute(Object target, String name, String value)
	{
		if (name.equals(HAS_PARENT_PROCESS))
		{
			if (this.instance != null && this.instance.getParentEBPReference() != null)
			{
				return Boolean.valueOf(value);
			}
		}
		else if (name.equals(HAS_INSTANCE))
		{
			if (this.instance != null)
			{
				return Boolean.valueOf(value);
			}
		}
		else if (name.equals("isEditable"))
		{
			// "isEditable" ignores the value and is true when either the instance or the template
			// field is of a changeable type.
			if ((instance instanceof ChangeableInstance) || (template instanceof ChangeableTemplate))
			{
				return true;
			}
		}

		return false;
	}

	public Instance getInstance()
	{
		return this.instance;
	}

	protected boolean hasHorizontalGraphOrientation()
	{
		// Compares against "h", the default stored for the graph orientation preference.
		return this.uiSettings.getGraphOrientation().equals("h");
	}
}
