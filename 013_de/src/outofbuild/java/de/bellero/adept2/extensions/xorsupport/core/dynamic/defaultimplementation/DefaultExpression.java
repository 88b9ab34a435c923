/*
 * Holds one branching expression: a left-hand sub-expression, its predicate list, an expression
 * type and a variable ordering, all tied to a shared BranchTreeManager. The setters check a new
 * type or left-hand data type against the predicate list before applying it, then report the
 * change through expressionUpdated. The variables used on the left-hand side are gathered on first
 * request and cached. loadFromXML and saveToXML read and write a type attribute plus leftHandSide,
 * variableOrder and predicates child elements, parsing text and resolving names against the tree
 * manager's variables.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.core.parser.Parser;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.SubExpression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultExpression implements Expression
{
    protected SubExpression              lhs;
    protected PredicateList           predicates;
    protected ExpressionType              type;
    /**
     * Cache for getLHSVariables; null means not yet built, and setLeftHandSide sets it back to
     * null so the next read rescans the new side.
     */
    protected Set<Variable>          lhsVariables  = null;
    protected List<Variable>         variableOrder;
    protected BranchTreeManager 	treeManager;

    public DefaultExpression(ExpressionType type, SubExpression leftHandSide, BranchTreeManager treeManager)
    {
        this.type = type;
        this.lhs = leftHandSide;
        this.treeManager = treeManager;
        // Both collections start empty and are refilled in place by loadFromXML rather than
        // replaced.
        predicates = new PredicateList(this, treeManager);
        this.variableOrder = new ArrayList<Variable>();
    }


    public List<Predicate> getPredicates()
    {
        return predicates;
    }


    public SubExpression getLeftHandSide()
    {
        return lhs;
    }


    public ExpressionType getType()
    {
        return type;
    }


    public void setType(ExpressionType value)
    {
        // Assigning the current type again does nothing and reports no update.
        if (type != value)
        {
            // Without a left-hand side there is no data type to check against, so any type is
            // accepted.
            if (lhs != null &&
                    !predicates.isPredicateListCompatibleTo(value, (CoverableDataType) lhs.getDataType()))
            {
                throw new IllegalArgumentException("New expression type not compatible to predicate list.");
            }

            // The tree manager is notified only after the check has passed and the field has
            // changed.
            type = value;
            this.treeManager.expressionUpdated(this);
        }
    }


    public void setLeftHandSide(SubExpression newSide)
    {
        // newSide must not be null, since its data type is read here; a rejected side leaves the
        // old side, its cache and the tree untouched.
        if (!predicates.isPredicateListCompatibleTo(type,
                (CoverableDataType) newSide.getDataType()))
        {
            throw new IllegalArgumentException("New data type not compatible to predicate list.");
        }

        lhs = newSide;
        lhsVariables = null;
        this.treeManager.expressionUpdated(this);
    }

    @Override
    public CoverableDataType getDataType()
    {
        if (lhs == null)
            return null;

        return (CoverableDataType) lhs.getDataType();
    }


    public Set<Variable> getLHSVariables()
    {
        // Built only on the first call after construction or after a new left-hand side; an absent
        // left-hand side yields an empty set.
        if (lhsVariables == null)
        {
            lhsVariables = new HashSet<Variable>();

            if (lhs != null)
                lhs.determineUsedVariables(lhsVariables);
        }

        return lhsVariables;
    }


    public BranchTreeManager getTreeManager()
    {
        return treeManager;
    }


    public int compareTo(Expression o)
    {
        // Orders expressions by their position in the tree manager's expression list; for example,
        // positions 2 and 5 give 2 - 5 = -3, so this one sorts first.
        return treeManager.getExpressionList().indexOf(this) - treeManager.getExpressionList().indexOf(o);
    }


    public List<Variable> getVariableOrder()
    {
        return variableOrder;
    }


    public void loadFromXML(Element rootElement) throws DeserializeException
    {
        // The attribute must hold the exact name of an ExpressionType constant, or valueOf throws
        // IllegalArgumentException.
        type = ExpressionType.valueOf(rootElement.getAttribute("type"));

        NodeList childNodes = rootElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node node = childNodes.item(i);
            // Child elements are matched by name in any order, and unknown ones are skipped.
            if(node.getNodeName().equals("leftHandSide"))
            {
                // The left-hand side is rebuilt by parsing the text of the element's first child
                // against the tree manager's variables.
                lhs = Parser.parse(node.getChildNodes().item(0).getNodeValue(), treeManager.getVariables());
            }
            else if(node.getNodeName().equals("predicates"))
            {
                predicates.clear();
                NodeList predNodes = node.getChildNodes();
                for (int j = 0; j < predNodes.getLength(); j++)
                {
                    Node predNode = predNodes.item(j);
                    if(predNode.getNodeName().equals("predicate"))
                    {
                        // Each predicate starts as IS_NULL tied to this expression and then takes
                        // its real content from its own element.
                        Predicate pred = new DefaultPredicate(PredicateType.IS_NULL, this);
                        pred.loadFromXML((Element)predNode);
                    }
                }
            }
            else if(node.getNodeName().equals("variableOrder"))
            {
                variableOrder.clear();
                NodeList varNodes = node.getChildNodes();
                for (int j = 0; j < varNodes.getLength(); j++)
                {
                    Node varNode = varNodes.item(j);
                    if(varNode.getNodeName().equals("variable"))
                    {
                        // Variables are looked up by their name attribute among the tree manager's
                        // known variables.
                        variableOrder.add(treeManager.getVariables().getKnownVariables().get(((Element)varNode).getAttribute("name")));
                    }
                }
            }
        }
    }


    public void saveToXML(Element rootElement, Document parentDoc)
    {
        // Writes the constant name that loadFromXML reads back with valueOf.
        rootElement.setAttributeNS(null, "type", type.name());

        Element elem = parentDoc.createElement("leftHandSide");
        // The left-hand side is stored as its toString text, which loadFromXML parses again, so
        // lhs has to be set before saving.
        elem.appendChild(parentDoc.createTextNode(lhs.toString()));
        rootElement.appendChild(elem);

        elem = parentDoc.createElement("variableOrder");
        for (Variable var : variableOrder)
        {
            Element varElem = parentDoc.createElement("variable");
            varElem.setAttributeNS(null, "name", var.getName());
            elem.appendChild(varElem);
        }
        rootElement.appendChild(elem);

        elem = parentDoc.createElement("predicates");
        for (Predicate pred : predicates)
        {
            Element predElem = parentDoc.createElement("predicate");
            pred.saveToXML(predElem, parentDoc);
            elem.appendChild(predElem);
        }
        rootElement.appendChild(elem);
    }
}
