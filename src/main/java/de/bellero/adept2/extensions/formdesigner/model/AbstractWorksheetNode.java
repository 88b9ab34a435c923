/*
 * Forms a tree of worksheet model nodes, each holding a list of named properties and a list of
 * child nodes, and relays change events upward. Each node registers itself as listener on the
 * properties it adds, so a property change re-fires through propertyChange to the node's own
 * listeners with the original source kept. Parent links and child lists are kept in step by
 * setParent, which the constructor, addChildNode and removeChildNode all go through. The remaining
 * methods walk the tree to find nodes by class, by the "name" property, or by a point inside
 * geometry bounds.
 */
package de.bellero.adept2.extensions.formdesigner.model;

import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * abstract super class for all worksheet model objects <br>
 * provides Propertys, Generells Event-Handling via {@link PropertyChangeListener} Implements and holds instances of
 * child nodes
 */

public abstract class AbstractWorksheetNode extends PropertyChangeObservable implements PropertyChangeListener,
        Cloneable {

    private AbstractWorksheetNode parent;
    /**
     * Properties are matched by name; the public addProperty keeps one entry per name by removing
     * the old one first.
     */
    private List<WorksheetProperty> propertyList = new LinkedList<>();
    private List<AbstractWorksheetNode> childNodes = new LinkedList<>();
    protected int tabIndex = 1;
    protected int elementCounter = 0;

    public String nodeContextName = "ABSTRACTWORKSHEETNODE";

    /**
     * Runs setParent, so a non-null parent lists this node among its children as soon as it is
     * constructed.
     */
    public AbstractWorksheetNode(AbstractWorksheetNode parent) {
        setParent(parent);
    }

    protected void setNodeContextName(String name) {
        this.nodeContextName = name;
    }

    public WorksheetProperty addProperty(String propertyName, WorksheetPropertyConstants.WorksheetPropertyType type,
            Object value) {
        WorksheetProperty oldValue = this.getProperty(propertyName);
        WorksheetProperty newValue = new WorksheetProperty(this, propertyName, type, value);
        // Replacing drops the old entry and appends the new one, so a replaced property moves to
        // the end of the list.
        removeProperty(propertyName);
        addProperty(newValue);

        // oldValue is null when the name was new; both values sent are WorksheetProperty objects,
        // not raw values.
        notifyListeners(this, propertyName, oldValue, newValue);
        return newValue;
    }

    public void setPropertyValue(String propertyName, Object value) {
        WorksheetProperty property = getProperty(propertyName);
        if (property != null) {
            property.setValue(value);
        }
    }

    public WorksheetProperty getProperty(String propertyName) {
        for (WorksheetProperty value : propertyList) {
            if (value.getName().equals(propertyName)) {
                return value;
            }
        }

        return null;
    }

    private boolean addProperty(WorksheetProperty e) {
        if (e == null)
            return false;
        // Registering this node as listener routes later changes of the property into
        // propertyChange.
        e.addChangeListener(this);
        return propertyList.add(e);

    }

    public boolean removeProperty(String name) {
        WorksheetProperty e = this.getProperty(name);
        // Nothing to remove counts as success.
        if (e == null)
            return true;
        return propertyList.remove(e);
    }

    public boolean addChildNode(AbstractWorksheetNode e) {
        if (e == null)
            return false;

        // setParent already detaches e from its old parent and inserts it into this list, so the
        // check below finds it there.
        e.setParent(this);
        if (childNodes.contains(e)) {
            return true;
        }
        return childNodes.add(e);
    }

    public boolean removeChildNode(AbstractWorksheetNode o) {
        if (o == null)
            return false;
        // Clearing the parent detaches o from its current parent's list through disconnectFormNode
        // and fires no parent event, since that event is sent only for a non-null parent.
        o.setParent(null);
        return childNodes.remove(o);

    }

    public AbstractWorksheetNode getParent() {
        return parent;
    }

    public void setParent(AbstractWorksheetNode newParent) {
        // The old parent's list is updated before the new one, so a moved node ends up in the new
        // parent's children and no longer in the old one's.
        final AbstractWorksheetNode oldParent = this.parent;
        disconnectFormNode(parent);
        connectToNode(newParent);
        parent = newParent;

        if (newParent != null) {
            notifyListeners(this, "AbstractWorksheetNode.parent", oldParent, newParent);
        }
    }

    // remove this node from the children of the given parent
    private void disconnectFormNode(AbstractWorksheetNode parentNode) {
        if (parentNode == null) {
            return;
        }

        parentNode.getChildNodes().remove(this);
    }

    // and register it as child in parentNode
    private void connectToNode(AbstractWorksheetNode parentNode) {
        if (parentNode == null) {
            return;
        }
        if (!parentNode.getChildNodes().contains(this)) {
            parentNode.getChildNodes().add(this);
        }

    }

    public List<AbstractWorksheetNode> getChildNodes() {
        return childNodes;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Re-fires any received event to this node's listeners with the same source, name and
        // values.
        this.notifyListeners(evt.getSource(), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());

    }

    public List<WorksheetProperty> getPropertyList() {
        return propertyList;

    }

    /**
     * notifyAllListener
     */
    public void reNotifyAllListenerAboutPropertyChanges() {
        // Fires an event with equal old and new value for every property, so listeners can rebuild
        // from current values, then recurses depth-first into the children.
        for (WorksheetProperty property : propertyList) {
            property.notifyListeners(property, property.getName(), property.getValue(), property.getValue());
        }

        for (AbstractWorksheetNode child : childNodes) {
            // A failure in one child's subtree is printed and the loop goes on with the remaining
            // siblings.
            try {
                child.reNotifyAllListenerAboutPropertyChanges();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String toDebugString() {
        StringBuilder strb = new StringBuilder();
        strb.append(toString() + "\n");
        strb.append("propertys:\n");
        for (WorksheetProperty property : propertyList) {
            strb.append(property.toString() + "\n");
        }

        strb.append("childs:\n");
        for (AbstractWorksheetNode child : childNodes) {
            strb.append(child.toDebugString());
        }
        strb.append("\n");

        return strb.toString();
    }

    /**
     * Searches direct children only and returns the first instance of childClass in list order, or
     * null.
     */
    public AbstractWorksheetNode getChildOfClass(Class<? extends AbstractWorksheetNode> childClass) {
        for (AbstractWorksheetNode child : childNodes) {
            try {
                if (childClass.isInstance(child)) {
                    return child;
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return null;

    }

    /**
     * Collects in post-order, descendants first and this node last, and this node counts too; root
     * A with matching child B, both matching, yields [B, A].
     */
    public List<AbstractWorksheetNode> getChildsOfClassRecursivly(Class<?> childClass) {

        ArrayList<AbstractWorksheetNode> children = new ArrayList<>();
        if (childNodes.size() > 0) {
            for (AbstractWorksheetNode childNode : childNodes) {
                children.addAll(childNode.getChildsOfClassRecursivly(childClass));
            }
        }

        if (childClass.isInstance(this)) {
            children.add(this);
        }
        return children;

    }

    public AbstractWorksheetNode getChildNodeByName(String name) {
        AbstractWorksheetNode result = null;
        // This node's own "name" property is checked before any child, and the first match in
        // depth-first order wins; null if none.
        if ((getProperty("name") != null) && getProperty("name").getStringValue().equals(name)) {
            result = this;
        } else {
            for (AbstractWorksheetNode child : childNodes) {
                result = child.getChildNodeByName(name);

                if (result != null) {
                    break;
                }
            }
        }
        return result;

    }

    /**
     * Returns every descendant whose geometry box contains the point, each hit listed before the
     * hits beneath it. The same coordinates are passed down unchanged, so every level is compared
     * in one coordinate space.
     */
    public List<AbstractWorksheetNode> getChildrenForPosition(int relativeLeft, int relativeTop) {
        ArrayList<AbstractWorksheetNode> children = new ArrayList<>();

        for (AbstractWorksheetNode child : childNodes) {

            // Ask the child for its geometry properties.
            AbstractWorksheetNode gp = child.getChildOfClass(GeometryProperties.class);

            // A child without a GeometryProperties child, or without left and top, is not a hit
            // itself but is still searched below.
            if ((gp != null) && (gp.getProperty("left") != null) && (gp.getProperty("top") != null)) {
                int x = gp.getProperty("left").getIntValue();
                int y = gp.getProperty("top").getIntValue();

                int width = gp.getProperty("width").getIntValue();
                int height = gp.getProperty("height").getIntValue();

                // Bounds are inclusive on all four sides: left 10 and width 20 accept x from 10
                // through 30.
                if ((x <= relativeLeft) && ((x + width) >= relativeLeft) && (y <= relativeTop)
                        && ((y + height) >= relativeTop)) {
                    children.add(child);
                }
            }

            // Recursivly ask all its children.
            List<AbstractWorksheetNode> childrensChildren = child.getChildrenForPosition(relativeLeft, relativeTop);
            children.addAll(childrensChildren);
        }
        return children;
    }
}
