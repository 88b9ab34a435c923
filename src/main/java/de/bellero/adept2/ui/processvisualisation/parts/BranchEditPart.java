/*
 * Shows one branch of a block. Its model is an Integer branch ID, and its parent is the block part
 * whose model is the split Node. getModelChildren finds the split successor in this branch, and
 * walkList follows first control successors from there to the join, listing the nodes to display;
 * a nested block is entered only through its split node. The figure comes from the UI settings,
 * and its FlowLayout direction and spacing follow the graph orientation. activate registers the
 * part for UI setting changes, and deactivate unregisters it and informs the edit part factory; an
 * attached instance takes precedence over the template.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.propertysources.TemplatePropertySource;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The default edit part for the branches of a block.
 * */
public class BranchEditPart extends AbstractGraphicalEditPart implements IProcessEditPart, PropertyChangeListener
{
	protected Template template;
	protected Instance instance;
	protected UISettings uiSettings;
	
	IFigure branchFigure;
	
	protected static final Logger logger = LoggerTools.getLogger(BranchEditPart.class);

	/** Handle for the property sheet entry. */
	private TemplatePropertySource propertySource;

	/**
	 * Finds the control successor of the parent split node whose branch ID equals this part's ID;
	 * if none matches, firstNodeID stays -1. The walk then runs from that node to the block's join
	 * node.
	 */
	protected List getModelChildren() 
	{
		List<Node> nodes = new ArrayList<Node>();
		Node node = (Node) getParent().getModel();
		int[] succIDs = getTemplate().getSuccByEdgeType(node.getID(), new ProcessConstants.EdgeType[] {ProcessConstants.EdgeType.ET_CONTROL});
		int firstNodeID = -1;
		for (int i : succIDs)
			if (getTemplate().getNodeBranchID(i) == (Integer)getModel()) {
				firstNodeID = i;
				break;
			}
		int endNodeID = getTemplate().getNodeCorrespondingBlockNodeID(node.getID());
		nodes.addAll(walkList(firstNodeID, endNodeID, getTemplate()));
		return nodes;
	}

	@Override
	protected IFigure createFigure()
	{
		// The direction is set here and again in setMinorSpacing, which also applies the gap.
		branchFigure = uiSettings.getGraphElements().getBranchFigure();
		LayoutManager layout = branchFigure.getLayoutManager();
		if (layout instanceof FlowLayout)
		{
			FlowLayout flowLayout = (FlowLayout) layout;
			flowLayout.setHorizontal(hasHorizontalGraphOrientation());
		}
		setMinorSpacing();
		return branchFigure;
	}
	
	@Override
	protected void createEditPolicies() {
	}

	@Override
    public void refresh()
    {
        super.refresh();
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("EditorHorizontalSpacingPreference") ||
			evt.getPropertyName().equals("EditorVerticalSpacingPreference"))
				setMinorSpacing();
	}
	
	/**
	 * Walks from start along the first control successor until it reaches end, collecting the
	 * nodes to show. A node with no successors stops the walk without being added. A nested split
	 * is added, then the walk jumps to its join, whose successor continues it, so the inner nodes
	 * stay with the nested block. Example: 8 -> split 9, with join 11 -> 12 = end, gives [8, 9].
	 */
	public List<Node> walkList(int start, int end, Template t)
	{
		List<Node> nodes = new ArrayList<Node>();
		
		int current = start;
		while (current != end) {
			int[] nextNodes = t.getSuccByEdgeType(current, new ProcessConstants.EdgeType[] {ProcessConstants.EdgeType.ET_CONTROL});
			
			if (nextNodes.length == 0) {
				logger.info("walkList: dead end reached!!");
				break;
			}

			// A node is hidden when its VISIBILITY attribute is "invisible"; hidden nodes are
			// listed only when the settings show hidden nodes.
			String visibility = t.getNode(current).getUserAttributeValue("VISIBILITY");
			switch (t.getNodeType(current)) {
				case NT_NORMAL:
					// normal nodes are added unless they are hidden
					if (uiSettings.isHiddenNodesVisible() || ! ("invisible".equals(visibility)))
						nodes.add(t.getNode(current));	
					current = nextNodes[0];
					break;
				case NT_AND_JOIN:
				case NT_ENDFLOW:
				case NT_ENDLOOP:
				case NT_XOR_JOIN:
					// join nodes move on to the next node;
					current = nextNodes[0];
					break;
				case NT_AND_SPLIT:
				case NT_STARTFLOW:
				case NT_STARTLOOP:
				case NT_DFRD_XOR_SPLIT:
				case NT_XOR_SPLIT:
					// split node
					if (uiSettings.isHiddenNodesVisible() || ! ("invisible".equals(visibility)))
						nodes.add(t.getNode(current));	
					current = t.getNodeCorrespondingBlockNodeID(current);
					break;
			}
		}		
		return nodes;
	}
	
	/**
	 * An attached instance supplies the template; otherwise the template set by setTemplate is
	 * used.
	 */
	protected Template getTemplate()
	{
		if (instance != null)
			return instance.getTemplate();
		
		return template;
	}
	

	protected void setMinorSpacing()
	{
		LayoutManager layout = branchFigure.getLayoutManager();
		if (layout instanceof FlowLayout) {
			FlowLayout flowLayout = (FlowLayout) layout;
			flowLayout.setHorizontal(hasHorizontalGraphOrientation());
			// A horizontal graph uses the horizontal spacing preference, and a vertical graph uses
			// the vertical one.
			flowLayout.setMinorSpacing(hasHorizontalGraphOrientation() ? uiSettings.getHorizontalSpacing() : uiSettings.getVerticalSpacing());
			branchFigure.invalidate();
		}
	}
	
	protected boolean hasHorizontalGraphOrientation() 
	{
		return uiSettings.getGraphOrientation().equals("h");
	}
	
	@Override
	public void activate() 
	{
		super.activate();
		uiSettings.addUIListener(this);
	}

	@Override
	public void deactivate() {
		// The guard means a second call leaves the factory and the listener list untouched.
		if (isActive()) {
			super.deactivate();
			ProcessEditPartFactory factory = (ProcessEditPartFactory) getViewer().getEditPartFactory();
			factory.deactivate(this);
			uiSettings.removeUIListener(this);
		}
	}

	@Override
	public void setSelected(boolean select) {
	}

	@Override
	public void setErrorStatus(int status)
	{
	}

	@Override
	public void setInstance(Instance instance) 
	{
		this.instance = instance;
	}

	@Override
	public void setTemplate(Template template)
	{
		this.template = template;
	}

	@Override
	public void setUISettings(UISettings uiSettings)
	{
		this.uiSettings = uiSettings;
	}

	@Override
	public Object getAdapter(Class adapter)
	{
		if (adapter == IPropertySource.class)
		{
			boolean isInstance = false;
			if (instance != null) 
				isInstance = true;
						
			// Created once, wrapping the instance if one is present at that time; later calls only
			// point it at the current template.
			if (propertySource == null) {
				if (isInstance)
					propertySource = new TemplatePropertySource(instance);
				else 
					propertySource = new TemplatePropertySource(getTemplate());
			}
			
			propertySource.setModel(getTemplate());
			return propertySource;
		}
		
		return super.getAdapter(adapter);
	}

	/**
	 * A branch has no colours of its own: the getters return null, and the setters ignore their
	 * input.
	 */
	@Override
	public Color getBackgroundColor() {
		return null;
	}

	@Override
	public Color getBorderColor() {
		return null;
	}

	@Override
	public Color getTextColor() {
		return null;
	}

	@Override
	public void setBackgroundColor(Color bg) {
	}

	@Override
	public void setBorderColor(Color bc) {
	}

	@Override
	public void setFocused(boolean flag) {
	}

	@Override
	public void setTextColor(Color tc) {
	}
}
