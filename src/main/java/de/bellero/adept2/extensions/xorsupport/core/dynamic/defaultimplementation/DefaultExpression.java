/*
 * Holds one decision expression: a left-hand side sub-expression, the predicates tested against
 * it, an expression type and a variable order, all tied to a BranchTreeManager. Setters check that
 * the predicate list still fits the new type or data type before accepting a change, then notify
 * the manager so it can react. The set of variables used by the left-hand side is cached and
 * rebuilt on demand after the side changes. The expression can be written to and read back from a
 * DOM element.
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

public class DefaultExpression
	implements
	Expression {

	protected SubExpression		lhs;
	/**
	 * Created bound to this expression and its manager, so the list knows its owner.
	 */
	protected PredicateList		predicates;
	protected ExpressionType	type;
	protected BranchTreeManager	treeManager;
	/**
	 * Null means the cache is stale; getLHSVariables rebuilds it on the next call.
	 */
	protected Set<Variable>		lhsVariables	= null;

	/**
	 * Filled only by loadFromXML or by callers through the returned list.
	 */
	protected List<Variable> variableOrder;

	public DefaultExpression(ExpressionType type, SubExpression leftHandSide,
		BranchTreeManager treeManager) {
		this.type = type;
		this.lhs = leftHandSide;
		this.treeManager = treeManager;

		this.predicates = new PredicateList(this, treeManager);
		this.variableOrder = new ArrayList<Variable>();
	}

	@Override
	public List<Predicate> getPredicates() {
		return predicates;
	}

	@Override
	public SubExpression getLeftHandSide() {
		return lhs;
	}

	@Override
	public ExpressionType getType() {
		return type;
	}

	@Override
	public void setType(ExpressionType value) {
		// Setting the current type again is a no-op, so the manager is not notified needlessly.
		if (type != value) {
			// With no left-hand side there is no data type to check, so any type is accepted.
			if (lhs != null
					&& !predicates.isPredicateListCompatibleTo(value,
						(CoverableDataType)lhs.getDataType())) {
				throw new IllegalArgumentException(
					"New expression type not compatible to predicate list.");
			}
			type = value;
			treeManager.expressionUpdated(this);
		}
	}

	@Override
	public void setLeftHandSide(SubExpression newSide) {
		// newSide must be non-null, since its data type is read here before anything else.
		if (!predicates.isPredicateListCompatibleTo(type,
			(CoverableDataType)newSide.getDataType())) {
			throw new IllegalArgumentException(
				"New data type not compatible to predicate list.");
		}
		lhs = newSide;
		// Drops the cached variable set, which belongs to the old side.
		lhsVariables = null;
		treeManager.expressionUpdated(this);
	}

	@Override
	public CoverableDataType getDataType() {
		if (lhs == null) {
			return null;
		}
		return (CoverableDataType)lhs.getDataType();
	}

	@Override
	public Set<Variable> getLHSVariables() {
		// With no left-hand side the cache becomes an empty set and stays so until the side is
		// replaced.
		if (lhsVariables == null) {
			lhsVariables = new HashSet<Variable>();
			if (lhs != null) {
				lhs.determineUsedVariables(lhsVariables);
			}
		}
		return lhsVariables;
	}

	@Override
	public BranchTreeManager getTreeManager() {
		return treeManager;
	}

	@Override
	public int compareTo(Expression o) {
		// Orders expressions by their position in the manager's list; an expression not in that
		// list has index -1 and sorts before all that are.
		return treeManager.getExpressionList().indexOf(this)
				- treeManager.getExpressionList().indexOf(o);
	}

	@Override
	public List<Variable> getVariableOrder() {
		return variableOrder;
	}

	@Override
	public void loadFromXML(Element rootElement)
		throws DeserializeException {
		// valueOf throws IllegalArgumentException if the attribute does not name an ExpressionType
		// constant.
		this.type = ExpressionType.valueOf(rootElement.getAttribute("type"));

		NodeList childNodes = rootElement.getChildNodes();
		// Children are matched by name, so whitespace text nodes and unknown elements are skipped
		// and the section order in the XML does not matter.
		for (int i = 0; i < childNodes.getLength(); i += 1) {
			Node node = childNodes.item(i);

			if (node.getNodeName().equals("leftHandSide")) {
				// The text of the first child is parsed against the manager's variables, the
				// inverse of saving lhs.toString().
				lhs = Parser.parse(node.getChildNodes().item(0).getNodeValue(),
					treeManager.getVariables());
			} else if (node.getNodeName().equals("predicates")) {
				predicates.clear();
				NodeList predNodes = node.getChildNodes();
				for (int j = 0; j < predNodes.getLength(); j += 1) {
					Node predNode = predNodes.item(j);
					if (predNode.getNodeName().equals("predicate")) {
						// Made with IS_NULL and this expression as owner, then filled in from the
						// element.
						Predicate pred =
							new DefaultPredicate(PredicateType.IS_NULL, this);
						pred.loadFromXML((Element)predNode);
					}
				}
			} else if (node.getNodeName().equals("variableOrder")) {
				variableOrder.clear();
				NodeList varNodes = node.getChildNodes();
				for (int j = 0; j < varNodes.getLength(); j += 1) {
					Node varNode = varNodes.item(j);
					if (varNode.getNodeName().equals("variable")) {
						// Each name is looked up among the manager's known variables, so those
						// variables must be registered before loading.
						variableOrder.add(treeManager.getVariables()
								.getKnownVariables()
								.get(((Element)varNode).getAttribute("name")));

					}
				}
			}
		}
	}

	@Override
	public void saveToXML(Element rootElement, Document parentDoc) {
		rootElement.setAttributeNS(null, "type", type.name());
		Element elem = parentDoc.createElement("leftHandSide");
		// lhs must be set before saving; its text form is what loadFromXML parses back.
		elem.appendChild(parentDoc.createTextNode(lhs.toString()));
		rootElement.appendChild(elem);

		elem = parentDoc.createElement("variableOrder");
		for (Variable var : variableOrder) {
			Element varElem = parentDoc.createElement("variable");
			varElem.setAttributeNS(null, "name", var.getName());
			elem.appendChild(varElem);
		}
		rootElement.appendChild(elem);

		elem = parentDoc.createElement("predicates");
		for (Predicate pred : predicates) {
			Element predElem = parentDoc.createElement("predicate");
			pred.saveToXML(predElem, parentDoc);
			elem.appendChild(predElem);
		}
		rootElement.appendChild(elem);
	}
}
