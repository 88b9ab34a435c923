/*
 * Draws a block as one container figure laid out along the graph direction: the split node's
 * figure, then a holder for the branch figures, then the figure of the matching join node, which
 * addChildVisual appends at the end. The model children are branch IDs, with the negated split
 * node ID standing for a direct split-to-join edge, followed by the join Node. refreshChildren
 * matches edit parts to that list, and refresh then re-sorts the branch figures by ID with the
 * empty branch last. createFigure must run before the spacing setters, because they cast the
 * layouts of the figures it builds. Spacing preference changes rerun updateVisuals, and
 * getLocationForEdge and getLocationForLoop give routing coordinates taken from the laid-out
 * figures.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.widgets.MultiAnchor;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.events.MouseEvent;

/**
 * A default edit part for block nodes
 */
public class BlockEditPart extends DefaultNodeEditPart
{
	/**
	 * Outer figure returned by createFigure; it is null until then, so the spacing setters and
	 * getLocationForLoop need createFigure to have run.
	 */
	IFigure containerFigure = null;
	/**
	 * Holds the branch figures; its FlowLayout runs across the graph direction for AND, XOR and
	 * deferred XOR splits and along it for other block types, as decided by isBlockVertical.
	 */
	IFigure childFigure;
	Map<Integer, IFigure> childLists = new HashMap<Integer, IFigure>();

	protected Node getCastedModel() {
		return (Node) getModel();
	}
	
	/**
	 * The outer container gets the horizontal gap only when the graph runs horizontally, and the
	 * branch holder only when its branches sit side by side; invalidating the holder makes the
	 * next layout pass use the new gap.
	 */
	protected void setHorizontalSpacing(int distance)
	{
		if (hasHorizontalGraphOrientation()) {
			FlowLayout outer = (FlowLayout) containerFigure.getLayoutManager();
			outer.setMinorSpacing(distance);
		}
		
		FlowLayout inner = (FlowLayout) childFigure.getLayoutManager();
		if (!isBlockVertical())
			inner.setMinorSpacing(distance);
		
		childFigure.invalidate();
	}
	
	/**
	 * Mirror of setHorizontalSpacing: the gap goes to the outer container in a vertical graph and
	 * to the branch holder when its branches are stacked.
	 */
	protected void setVerticalSpacing(int distance)
	{
		if (!hasHorizontalGraphOrientation()) {
			FlowLayout outer = (FlowLayout) containerFigure.getLayoutManager();
			outer.setMinorSpacing(distance);
		}
		
		FlowLayout inner = (FlowLayout) childFigure.getLayoutManager();
		if (isBlockVertical())
			inner.setMinorSpacing(distance);
		
		childFigure.invalidate();
	}
	
	/**
	 * Example: split node 7 with control successors in branches 1 and 2 and a direct edge to join
	 * node 12 gives [1, 2, -7, Node 12]. Each integer must yield a BranchEditPart, since
	 * addChildVisual rejects other non-Node children, and the join Node comes last.
	 */
	protected List<?> getModelChildren() 
	{
		List<Object> elements = new ArrayList<Object>();
		
		int joinNodeID = getEndNodeID();
		
		// a successor that is the join node itself stands for an empty branch,
		// which is identified by the negative ID of the split node
		for (int nodeID : getSuccessors()) {
			if (nodeID == joinNodeID) {
				elements.add(-getCastedModel().getID());
			} else
				elements.add(template.getNodeBranchID(nodeID));		
		}
		elements.add(getTemplate().getNode(joinNodeID));
		return elements; 
	}
	
	protected int[] getSuccessors() {
		return getTemplate().getSuccByEdgeType(getCastedModel().getID(), new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL});
	}
	
	/**
	 * Branch figures go into the branch holder. A Node child gets a figure only when it is the
	 * join node, which is placed after the split figure and the branch holder; other Node children
	 * are accepted but get no figure.
	 */
	protected void addChildVisual(EditPart child, int index) {
		if (child.getModel() instanceof Node || child instanceof BranchEditPart) {
			if (child.getModel() instanceof Node) {
				if (((Node) child.getModel()).getID() == getEndNodeID())
					containerFigure.add(((AbstractGraphicalEditPart) child).getFigure(), -1);	
			} else
				childFigure.add(((GraphicalEditPart) child).getFigure());			
		} else {
			throw new IllegalArgumentException("This Element cannot be added: " + child);
		}
	}

	/**
	 * ID of the join node that closes this block, as the template pairs it with the split node.
	 */
	protected int getEndNodeID() {
		return getTemplate().getNodeCorrespondingBlockNodeID(getCastedModel().getID());
	}
		
	/**
	 * Mirrors addChildVisual; the contains check avoids removing a figure that the branch holder
	 * does not hold.
	 */
	protected void removeChildVisual(EditPart child) 
	{
		AbstractGraphicalEditPart part = (AbstractGraphicalEditPart) child;
		if ((child.getModel() instanceof Node && ((Node) child.getModel()).getID() == getEndNodeID() )) {
			containerFigure.remove(part.getFigure());					
	    } else {
	    	if (childFigure.getChildren().contains(part.getFigure()))
	    		childFigure.remove(part.getFigure());	
	    }
	}

	/**
	 * Applies both spacings after the inherited visual update, so both inner figures must already
	 * exist.
	 */
	@Override
	protected void updateVisuals()
	{
		super.updateVisuals();
		setHorizontalSpacing(uiSettings.getHorizontalSpacing());
		setVerticalSpacing(uiSettings.getVerticalSpacing());
	}

	/**
	 * Only the two spacing preferences are handled; other property changes are ignored here.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		if (evt.getPropertyName().equals("EditorHorizontalSpacingPreference") ||
			evt.getPropertyName().equals("EditorVerticalSpacingPreference"))
				updateVisuals();
	}
	
	@Override
	protected IFigure createFigure()
	{
		nodeFigure = uiSettings.getGraphElements().getNodeFigure(getTemplate().getNodeType(getCastedModel().getID()));
		nodeFigure.setLayoutOrientation(hasHorizontalGraphOrientation());
		
		// Both inner figures are built before updateVisuals below, whose spacing setters cast
		// their layouts to FlowLayout.
		childFigure = createChildFigure();
		containerFigure = createContainerFigure();
		// The split figure comes first and the branches second; the join figure is appended later
		// by addChildVisual.
		containerFigure.add(nodeFigure);
		containerFigure.add(childFigure);
		
		// Connections attach to a MultiAnchor on the split node's anchor figure; its last flag is
		// set only for loop start nodes, and the anchor is handed this part.
		anchor = new MultiAnchor(nodeFigure.getAnchorFigure(), true, getTemplate().getNodeType(getCastedModel().getID()) == NodeType.NT_STARTLOOP);
		((MultiAnchor) anchor).setPart(this);
		anchor.setLayoutOrientation(hasHorizontalGraphOrientation());
		
		updateVisuals();
		return containerFigure;
	}
	
	
	private IFigure createContainerFigure() 
	{
		IFigure fig = new Figure() {
			@Override
			public Insets getInsets() {
				// Leaves 5 pixels on both sides across the graph direction: top and bottom in a
				// horizontal graph, left and right in a vertical one.
				return hasHorizontalGraphOrientation() ? new Insets(5, 0, 5, 0) : new Insets(0, 5, 0, 5);
			}
			
			/**
			 * Contains the points of the node figure and of the figures of all child edit parts.
			 */
			@Override
			public boolean containsPoint(int x, int y) 
			{
				// Hit testing counts only the split figure and the child figures, so a point in
				// the gaps between branches does not hit the block.
				if (nodeFigure.containsPoint(x,y))
					return true;
				for (Object part : BlockEditPart.this.getChildren()) {
					if (((AbstractGraphicalEditPart) part).getFigure().containsPoint(x, y))
						return true;  			   
				}
				return false;
			}
		};
		
		FlowLayout layout = new FlowLayout(hasHorizontalGraphOrientation());
		layout.setMinorAlignment(0);
		fig.setLayoutManager(layout);
		return fig;
	}

	protected IFigure createChildFigure() 
	{
		IFigure fig = new Figure();
		
		// The flow is horizontal when the branches sit side by side, which is when isBlockVertical
		// is false.
		FlowLayout layout = new FlowLayout(!isBlockVertical());
		layout.setMinorAlignment(0);
		layout.setMajorAlignment(0);
		fig.setLayoutManager(layout);
		return fig;
	}
	
	/**
	 * In a vertical graph, AND, XOR and deferred XOR splits place their branches side by side and
	 * other block types stack them; a horizontal graph swaps both cases. Example: an AND split in
	 * a horizontal graph returns true, so its branches are stacked.
	 */
	protected boolean isBlockVertical() 
	{
		boolean vertical = NodeType.NT_AND_SPLIT != getTemplate().getNodeType(getCastedModel().getID()) &&
        NodeType.NT_XOR_SPLIT != getTemplate().getNodeType(getCastedModel().getID()) &&
        NodeType.NT_DFRD_XOR_SPLIT != getTemplate().getNodeType(getCastedModel().getID());
		
		if (hasHorizontalGraphOrientation()) vertical = !vertical;
		return vertical;
	}

	@Override
    public void refresh()
    {
        // sortBranches runs after the inherited refresh so it sees the matched children and fixes
        // the figure order that refreshChildren left in successor order.
        super.refresh();
        sortBranches();
    }

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// The whole connection layer is invalidated so that connection routes follow any change in
		// this block's bounds.
		getLayer(LayerConstants.CONNECTION_LAYER).invalidateTree();
	}
	
	/**
	 * Returns the location of the branch figure the given connection belongs to,
	 * or 0 if the connection is not one of this part's source connections.
	 * */
	public int getLocationForEdge(Connection conn) 
	{
		for (Object obj : getSourceConnections()) {
			ConnectionEditPart connectionEditPart = (ConnectionEditPart) obj;
			if (connectionEditPart.getFigure() == conn) {
				Node destNode = (Node) connectionEditPart.getTarget().getModel();
				Node sourceNode = (Node) connectionEditPart.getSource().getModel();

				int branchID = template.getNodeBranchID(destNode.getID());
				
				IFigure fig = null;
				// A connection that goes straight to the join node is either the split-to-join
				// control edge, which belongs to the empty branch -sourceID, or is matched against
				// the control edge to each successor to find its branch.
				if (template.getNodeCorrespondingBlockNodeID(sourceNode.getID()) == destNode.getID()) {
					if ( (Edge) connectionEditPart.getModel() == template.getEdge(sourceNode.getID(), destNode.getID(), EdgeType.ET_CONTROL))							
						branchID = -sourceNode.getID();
					else {
						for (int nodeID : template.getSuccByEdgeType(sourceNode.getID(), new EdgeType[]{ EdgeType.ET_CONTROL } )) {
							if (template.getEdge(sourceNode.getID(), nodeID, EdgeType.ET_CONTROL).equals(connectionEditPart.getModel())) {
								branchID = template.getNodeBranchID(nodeID);
								break;
							}
						}
					}
				}
				
				// The edit part registry is keyed by model, which here is the boxed branch ID.
				BranchEditPart branchPart = (BranchEditPart) getViewer().getEditPartRegistry().get(branchID);
				fig = branchPart.getFigure();
				assert (fig != null);
				
				// getRight and getBottom give edge midpoints, so the result is the branch's centre
				// across the graph direction. Example: bounds x=10, y=40, width=80, height=20 in a
				// horizontal graph give getRight (90, 50), so 50 is returned.
				if (hasHorizontalGraphOrientation())
					return fig.getBounds().getRight().y;
				else
					return fig.getBounds().getBottom().x;	
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Gets the location of the outerloop of this block
	 * */
	public int getLocationForLoop() 
	{
		// Returns a coordinate 5 pixels past the container's far side across the graph direction,
		// matching the 5-pixel insets: the bottom in a horizontal graph, the right side in a
		// vertical one.
		if (hasHorizontalGraphOrientation())
			return containerFigure.getBounds().getBottom().y + 5;
		else
			return containerFigure.getBounds().getRight().x + 5;
	}
	
	public IFigure getContainerFigure() {
	    return containerFigure;
	}
	
	public Map<Integer, IFigure> getChildLists() {
	    return childLists;
	}

	@Override
	protected void refreshChildren() 
	{
		// Maps each current child's model to its part, relying on equals and hashCode of the
		// Integer and Node models.
		Map<Object, EditPart> modelToEditPart = new HashMap<Object, EditPart>();
		List<?> childs = getChildren();

		for (int i = 0; i < childs.size(); i++) {
			EditPart editPart = (EditPart) childs.get(i);
			modelToEditPart.put(editPart.getModel(), editPart);
		}

		List<?> modelObjects = getModelChildren();

		int i;
		// Walks the model positions: a part already at its index is kept, one at another index is
		// moved, and a missing one is created and inserted; after the loop, i equals the model
		// count.
		for (i = 0; i < modelObjects.size(); i++) {
			// nothing to do if model.get(i) is already on ith child
			Object model = modelObjects.get(i);
			if (i < childs.size()) {
				EditPart child = (EditPart) childs.get(i);
				if (child.getModel().equals(model))
					continue;
			}
			EditPart editPart = modelToEditPart.get(model);
			if (editPart != null) {
				reorderChild(editPart, i);
			} else {
				editPart = createChild(model);
				addChild(editPart, i);
			}
		}
		
		// Children beyond the model count are stale; they are copied first because removeChild
		// changes the list being indexed.
		List<Object> trash = new ArrayList<Object>();
		for (; i < childs.size(); i++)
			trash.add(childs.get(i));
		
		for (i=0; i < trash.size(); i++){
			EditPart ep = (EditPart) trash.get(i);
			removeChild(ep);
		}
	}

	/**
	 * Sort the {@link BranchEditPart}s to prevent that e.g. branch with id 2 comes before branch with id 1.
	 */
	private void sortBranches()
	{
		List<BranchEditPart> branchEditParts = new ArrayList<BranchEditPart>();
		for(Object editPart : getChildren()){
			if (editPart instanceof BranchEditPart)
				branchEditParts.add((BranchEditPart) editPart);
		}
		
		// Sorts in ascending order of branch ID.
		Collections.sort(branchEditParts, new Comparator<BranchEditPart>() {
			@Override
			public int compare(BranchEditPart bPart1, BranchEditPart bPart2) {
				return ((Integer) bPart1.getModel()) - ((Integer)bPart2.getModel());
			}
		});
		
		// The holder's child list is cleared directly and refilled in sorted order, with the empty
		// branch held back so it can be added last.
		childFigure.getChildren().clear();
		int emptyBranchID = -getCastedModel().getID();
		BranchEditPart emptyBranchPart = null;
		
		for (BranchEditPart branchPart : branchEditParts) {
			if (((Integer) branchPart.getModel()) != emptyBranchID)
				childFigure.add(branchPart.getFigure());
			else 
				emptyBranchPart = branchPart;
		}
		
		// to ensure that the empty branch is always on the last position,
		// this cannot be implemented by the comparator (see above)
		if (emptyBranchPart != null)
			childFigure.add(emptyBranchPart.getFigure());
	}
	
	/**
	 * Delegates to the split node figure; branch and join figures are not consulted.
	 */
	@Override
	public String getNameOfClickedFigureElement(MouseEvent e) {
		return nodeFigure.getNameOfClickedFigureElement(e);
	}
}
