/*
 * Keeps the decision logic of one decision activity. It holds an ordered list of expressions and
 * builds a branch tree from them. In that tree, the children of a node at depth k are the
 * non-exclusion predicates of expression k, so each root-to-leaf path picks one predicate per
 * expression, and each leaf carries a decision ID. Exclusion predicates sit as a flat list under a
 * separate root, and both roots hang below an overall root. Edits patch the tree in place and
 * notify change listeners, except while noTreeUpdates is set during bulk loads and reordering. The
 * state round-trips through schema-validated XML, can be checked for consistency, and is emitted
 * as bytecode through a CodeGenerator.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.core.covercheck.CoverCheck;
import de.bellero.adept2.extensions.xorsupport.core.covercheck.CoverageError;
import de.bellero.adept2.extensions.xorsupport.core.parser.ParserException;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.CodeGenerator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.TreeChangeListener;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.VariableManager;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.GenericUserObjectDataType;
import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;
import de.bellero.adept2.extensions.xorsupport.model.xml.XORXMLConstants;
import de.bellero.adept2.extensions.xorsupport.util.Graph;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.GlobalMessagesLoader;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DefaultBranchTreeManager implements BranchTreeManager
{
	protected final static String CHECK_ID = "XOR decision check";
	protected final static String E_INVALID_XML = "The XML configuration is not valid:\n";
	public final static String STRING_EXCLUSION_PREDICATES = "Exclusion predicates";
	public final static String STRING_PREDICATES = "Predicates";

	/**
	 * Used only by swapExpressions, to log the case where there are no predicates to carry over.
	 */
	protected final Logger logger;

	/**
	 * May be null; the single-argument and four-argument constructors return early in that case,
	 * leaving no variables or decision IDs.
	 */
	protected DecisionActivity activity;
	
	/**
	 * URI attached to every check-report entry this class writes; null when built through the
	 * two-argument constructor.
	 */
	protected URI affectedNode;

	/**
	 * The position of an expression in this list is the depth of its predicates in the branch
	 * tree, so reordering or removing entries requires rebuilding the tree.
	 */
	protected final List<Expression> expressionList;
	protected final RootTreeNode overallRoot;
	protected final RootTreeNode exclusionRoot;
	protected final RootTreeNode branchTreeRoot;
	protected final VariableManager variables;
	protected final List<TreeChangeListener> changeListeners;
	protected final Set<DecisionID> availableDecisionIDs;
	/**
	 * Next predicate ID to hand out; predicateIDInUse raises it past IDs read from XML.
	 */
	protected long idCounter = 0;
	/**
	 * Next decision ID index to hand out; decisionIDInUse raises it past indices already in use.
	 */
	protected int decisionIDCounter = 0;
	/**
	 * While true, every public update entry point returns early without touching the tree or
	 * firing events.
	 */
	protected boolean noTreeUpdates = false;
	
	/**
	 * Once set, it is never cleared here, so performConsistencyChecks keeps returning false for
	 * this instance.
	 */
	protected boolean hadLoadError =  false;

	public DefaultBranchTreeManager(DecisionActivity activity, Logger logger)
	{
		this(activity, null, null, logger);
	}

	/**
	 * Read parameters become the variables and decision statements become the available IDs before
	 * the stored XML is read. The XML is then loaded with loadVarsAndIDs false, so it does not
	 * replace those. A load failure becomes a report entry when a report is given, and a
	 * RuntimeException otherwise.
	 */
	public DefaultBranchTreeManager(DecisionActivity activity, URI affectedNode, CheckReport report, Logger logger)
	{
		this(logger);

		this.activity = activity;

		this.affectedNode = affectedNode;

		if (activity == null)
			return;
		
		for (ProcessModelParameter p : activity.getParameters(ActivityConstants.AccessType.READ))
			variables.addVariable(p.getName(),
					DataType.getDataTypeFromAdeptDataType(p.getDataType(), p.getUDTName(), logger), p.isOptional());

		for (DecisionStatement ds : activity.getDecisionStatements().values())
			availableDecisionIDs.add(new DefaultDecisionID(this, ds));

		if (activity.getConfiguration().getString("DECISION_XML") != null)
		{
			try
			{
				deserializeFromXML(new StringReader(activity.getConfiguration().getString("DECISION_XML")), false, report);
			}
			catch (DeserializeException ex)
			{
				if (report != null)
				{
					URI[] affectedElements = {this.affectedNode};
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"ActTypeChecks.XOR.XMLConfigurationNotReading", GlobalMessagesLoader.getProvider(),
							new LocalisedString[] {NonLocalisedString.nonLoc(ex)});

					hadLoadError = true;
				}
				else
				{
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * Sets up the fixed skeleton: the overall root gets the exclusion root first and the branch
	 * tree root second, and these three roots are never replaced afterwards.
	 */
	DefaultBranchTreeManager(Logger logger)
	{
		this.logger = logger;

		expressionList = new ExpressionList(this);
		variables = new DefaultVariableManager(this);
		overallRoot = new RootTreeNode(this, null, "");
		exclusionRoot = new RootTreeNode(this, overallRoot, STRING_EXCLUSION_PREDICATES);
		branchTreeRoot = new RootTreeNode(this, overallRoot, STRING_PREDICATES);
		overallRoot.getChildren().add(exclusionRoot);
		overallRoot.getChildren().add(branchTreeRoot);
		
		changeListeners = new ArrayList<TreeChangeListener>();
		availableDecisionIDs = new TreeSet<DecisionID>();
	}

	public List<Expression> getExpressionList()
	{
		return expressionList;
	}


	/**
	 * Recursively expands node with one child per non-exclusion predicate of expression exprIdx,
	 * and recurses until the last expression, whose children become leaves. With expressions of 2
	 * and 3 predicates, the tree gets 2 nodes at depth 0 and 6 leaves. exprIdx must be a valid
	 * index; callers check the list is non-empty.
	 */
	protected void buildDecisionTree(BranchTreeNode node, int exprIdx)
	{
		Expression ex = expressionList.get(exprIdx);

		boolean isLeaf = expressionList.size() == (exprIdx + 1);
		for (Predicate p : ex.getPredicates())
		{
			if (p.isExclusionPredicate())
				continue;

			BranchTreeNode newNode = new DefaultBranchTreeNode(this, node, p, DecisionID.UNASSIGNED);
			node.getChildren().add(newNode);
			if (!isLeaf)
				buildDecisionTree(newNode, exprIdx + 1);
		}
	}

	/**
	 * Descends levelRemaining levels, then collects the children of every node reached there. With
	 * level 1 from the branch root, it returns all depth-1 nodes, the predicates of expression 1.
	 * A non-null filter keeps only children whose predicate equals it.
	 */
	protected void getNodesAtLevel(List<BranchTreeNode> resultList, Predicate filter,
			BranchTreeNode node, int levelRemaining)
	{
		if (levelRemaining != 0)
		{
			for (BranchTreeNode child : node.getChildren())
				getNodesAtLevel(resultList, filter, child, levelRemaining - 1);
		}
		else
		{
			if (filter != null)
			{
				for (BranchTreeNode child : node.getChildren())
				{
					if (filter.equals(child.getPredicate()))
						resultList.add(child);
				}
			}
			else
			{
				resultList.addAll(node.getChildren());
			}
		}
	}

	/**
	 * Adds pred as a new child to every node at depth level-1, which are the parents of expression
	 * level's predicates. Unless that expression is the last one, it builds the full subtree of
	 * the following expressions below each new child. Example: with 3 expressions, adding to
	 * expression 1 gives every depth-0 node a new child holding all of expression 2's predicates.
	 * New nodes start UNASSIGNED.
	 */
	protected void insertPredicateAtLevel(BranchTreeNode node, List<BranchTreeNode> resultList,
			Predicate pred, int exprIdx, int level)
	{
		if (exprIdx != level)
		{
			for (BranchTreeNode child : node.getChildren())
				insertPredicateAtLevel(child, resultList, pred, (exprIdx + 1), level);
		}
		else
		{
			BranchTreeNode newChild = new DefaultBranchTreeNode(this, node, pred, DecisionID.UNASSIGNED);
			node.getChildren().add(newChild);
			resultList.add(newChild);


			if ((exprIdx + 1) != expressionList.size())
				buildDecisionTree(newChild, (exprIdx + 1));
		}
	}

	/**
	 * Removes, below each node at the predicate's parent depth, the first child holding this exact
	 * predicate instance (identity comparison), together with its whole subtree.
	 */
	protected void deletePredicateAtLevel(BranchTreeNode node, List<BranchTreeNode> resultList,
			Predicate pred, int exprIdx, int level)
	{
		if (exprIdx == level)
		{
			for (BranchTreeNode child : node.getChildren())
			{
				if (pred == child.getPredicate())
				{
					// Returning right after the removal keeps the enhanced for loop from advancing
					// over the list it just modified.
					node.getChildren().remove(child);
					resultList.add(child);
					return;
				}
			}
		}
		else
		{
			for (BranchTreeNode child : node.getChildren())
			{
				deletePredicateAtLevel(child, resultList, pred, (exprIdx + 1), level);
			}
		}
	}

	/**
	 * Depth-first walk that records every root-to-leaf path as an array starting with the start
	 * node. Leaves are kept only when id is null or equals their decision ID. A start node with no
	 * children yields the one-element path [start].
	 */
	protected void getPredicatePaths(BranchTreeNode current, Stack<BranchTreeNode> path,
			List<BranchTreeNode[]> result, DecisionID id)
	{
		path.push(current);

		if (current.getChildren().size() != 0)
		{
			for (BranchTreeNode c : current.getChildren())
				getPredicatePaths(c, path, result, id);
		}
		else if (id == null || current.getDecisionID().equals(id))
		{
			BranchTreeNode[] resultEntry = new BranchTreeNode[path.size()];
			path.toArray(resultEntry);
			result.add(resultEntry);
		}

		path.pop();
	}

	protected void notifyChangeListeners(TreeChangeListener.TreeChangeKind changeKind, List<BranchTreeNode> affectedNodes)
	{
		for (TreeChangeListener cl : changeListeners)
			cl.treeChanged(changeKind, affectedNodes);
	}

	/**
	 * Non-exclusion predicates are inserted at the depth given by their expression's index, so p's
	 * parent expression must already be in expressionList. Exclusion predicates become one flat
	 * child of the exclusion root. Listeners get the new nodes as SUBTREE_ADDED.
	 */
	public void addPredicate(Predicate p)
	{
		if (noTreeUpdates)
			return;

		List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();

		if (!p.isExclusionPredicate())
		{
			int level = expressionList.indexOf(p.getParent());
			insertPredicateAtLevel(branchTreeRoot, resultList, p, 0, level);
		}
		else
		{
			BranchTreeNode newChild = new DefaultBranchTreeNode(this, exclusionRoot, p, DecisionID.UNASSIGNED);
			exclusionRoot.getChildren().add(newChild);
			resultList.add(newChild);
		}

		notifyChangeListeners(TreeChangeListener.TreeChangeKind.SUBTREE_ADDED, resultList);
	}

	/**
	 * Mirrors addPredicate, using identity comparison on the predicate. Listeners get
	 * SUBTREE_REMOVED even when nothing matched and the list is empty.
	 */
	public void deletePredicate(Predicate p)
	{
		if (noTreeUpdates)
			return;

		List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();
		BranchTreeNode n;

		if (p.isExclusionPredicate())
		{
			for (Iterator<BranchTreeNode> iterator = exclusionRoot.getChildren().iterator(); iterator.hasNext(); )
			{
				n = iterator.next();
				if (n.getPredicate() == p)
				{
					// Safe only because of the break below: the iterator is not advanced after the
					// list is changed through the collection.
					exclusionRoot.getChildren().remove(n);
					resultList.add(n);
					break;
				}
			}
		}
		else
		{
			int level = expressionList.indexOf(p.getParent());
			deletePredicateAtLevel(branchTreeRoot, resultList, p, 0, level);
		}

		notifyChangeListeners(TreeChangeListener.TreeChangeKind.SUBTREE_REMOVED, resultList);
	}

	/**
	 * newOrder[i] is the old index of the expression that moves to position i, and it must be a
	 * permutation of 0..size-1. All old paths are captured before the tree is rebuilt, then used
	 * to copy each old leaf's decision ID onto the matching new leaf. Exclusion nodes are left as
	 * they are.
	 */
	public void swapExpressions(int[] newOrder)
	{
		List<BranchTreeNode[]> paths = new ArrayList<BranchTreeNode[]>();
		getPredicatePaths(branchTreeRoot, new Stack<BranchTreeNode>(), paths, null);

		Expression[] newList = new Expression[expressionList.size()];
		for (int i = 0; i < expressionList.size(); i++)
			newList[i] = expressionList.get(newOrder[i]);

		// Suppresses this manager's own update entry points while the list is replaced and the
		// tree is rebuilt; a single TREE_REBUILT follows at the end.
		noTreeUpdates = true;
		expressionList.clear();
		expressionList.addAll(Arrays.asList(newList));
		// The rebuilt branch tree starts with every leaf UNASSIGNED; the loop below restores the
		// IDs.
		internalRebuildTree(false);

		// Did we have any predicates at all in the old tree?
		if (paths.size() != 1 || paths.get(0).length != 1 || !paths.get(0)[0].equals(branchTreeRoot))
		{
			// For new depth i, the predicate comes from the old path at index newOrder[i]+1, where
			// the +1 skips the root at index 0. Example: with newOrder {1,0}, depth 0 takes old
			// path element 2 and depth 1 takes old element 1.
			for (BranchTreeNode[] path : paths)
			{
				BranchTreeNode current = branchTreeRoot;
				// Runs one step past the last depth, so the final iteration reaches the leaf and
				// takes the else branch that copies the decision ID.
				outer: for (int i = 0; i <= newOrder.length; i++)
				{
					if (current.getChildren().size() != 0)
					{
						Predicate requestedPredicate = path[newOrder[i] + 1].getPredicate();
						for (BranchTreeNode child : current.getChildren())
						{
							if (child.getPredicate() == requestedPredicate)
							{
								current = child;
								continue outer;
							}
						}
					}
					else
					{
						current.setDecisionID(path[path.length - 1].getDecisionID(), false);
					}
				}
			}
		}
		else
		{
			logger.info("No predicates found, just reorder dimensions.");
		}

		noTreeUpdates = false;
		List<BranchTreeNode> emptyList = Collections.emptyList();
		notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);
	}

	/**
	 * Exclusion matches come first, as two-element paths [exclusionRoot, node], followed by the
	 * branch-tree leaves carrying id. A null id matches no exclusion node but every branch leaf.
	 */
	public List<BranchTreeNode[]> getBranchTreePaths(DecisionID id)
	{
		List<BranchTreeNode[]> result = new ArrayList<BranchTreeNode[]>();

		for (BranchTreeNode n : exclusionRoot.getChildren())
			if (n.getDecisionID().equals(id))
				result.add(new BranchTreeNode[] {exclusionRoot, n});

		getPredicatePaths(branchTreeRoot, new Stack<BranchTreeNode>(), result, id);

		return result;
	}

	/**
	 * Reports as NODE_UPDATED all nodes of the expression's depth, plus the exclusion nodes whose
	 * predicate belongs to this expression (identity comparison).
	 */
	public void expressionUpdated(Expression expression)
	{
		if (noTreeUpdates)
			return;

		List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();

		int level = expressionList.indexOf(expression);

		getNodesAtLevel(resultList, null, branchTreeRoot, level);

		for (BranchTreeNode btn : exclusionRoot.getChildren())
		{
			if (btn.getPredicate().getParent() == expression)
				resultList.add(btn);
		}

		notifyChangeListeners(TreeChangeListener.TreeChangeKind.NODE_UPDATED, resultList);
	}

	/**
	 * For exclusion predicates, a level of 0 on the exclusion root simply filters its direct
	 * children by the predicate.
	 */
	public void predicateUpdated(Predicate predicate)
	{
		if (noTreeUpdates)
			return;

		List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();

		if (predicate.isExclusionPredicate())
		{
			getNodesAtLevel(resultList, predicate, exclusionRoot, 0);
		}
		else
		{
			int level = expressionList.indexOf(predicate.getParent());
			getNodesAtLevel(resultList, predicate, branchTreeRoot, level);
		}

		notifyChangeListeners(TreeChangeListener.TreeChangeKind.NODE_UPDATED, resultList);
	}

	/**
	 * Recreates the branch tree from expressionList with all decision IDs UNASSIGNED. The
	 * exclusion list is rebuilt only on request, also as UNASSIGNED. With no expressions, the
	 * branch root is left childless.
	 */
	protected void internalRebuildTree(boolean rebuildExclusion)
	{
		branchTreeRoot.getChildren().clear();
		if (expressionList.size() > 0)
			buildDecisionTree(branchTreeRoot, 0);

		if (rebuildExclusion)
		{
			exclusionRoot.getChildren().clear();
			for (Expression ex : expressionList)
			{
				for (Predicate p : ex.getPredicates())
				{
					if(p.isExclusionPredicate()){

						BranchTreeNode newNode = new DefaultBranchTreeNode(this, exclusionRoot, p, DecisionID.UNASSIGNED);
						exclusionRoot.getChildren().add(newNode);
					}
				}
			}
		}



	}

	/**
	 * Public rebuild: replaces both subtrees, then sends one TREE_REBUILT with an empty node list.
	 */
	public void rebuildTree()
	{
		if (noTreeUpdates)
			return;

		internalRebuildTree(true);
		List<BranchTreeNode> emptyList = Collections.emptyList();
		notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);	}

	public BranchTreeNode getBranchTreeRoot()
	{
		return branchTreeRoot;
	}

	public BranchTreeNode getExclusionPredicatesRoot()
	{
		return exclusionRoot;
	}

	public RootTreeNode getOverallRoot()
	{
		return overallRoot;
	}

	public List<TreeChangeListener> getChangeListeners()
	{
		return changeListeners;
	}

	/**
	 * Sends only the given node; alsoSubtree only picks the event kind.
	 */
	public void nodeUpdated(BranchTreeNode node, boolean alsoSubtree)
	{
		if (noTreeUpdates)
			return;

		List<BranchTreeNode> res = Arrays.asList(node);
		notifyChangeListeners(alsoSubtree ? TreeChangeListener.TreeChangeKind.SUBTREE_UPDATED : TreeChangeListener.TreeChangeKind.NODE_UPDATED, res);
	}

	/**
	 * Merges each expression's variable order into one graph, adding an edge between each pair of
	 * consecutive variables. For orders [x,y] and [y,z], the edges are x to y and y to z. If the
	 * graph sorts, each variable's topological position is set to its index in the sorted result;
	 * otherwise the cycle nodes are returned and no positions change.
	 */
	public VariableOrderResult calculateGlobalVariableOrdering()
	{
		Graph<Variable> sorter = new Graph<Variable>();

		for (Expression ex : expressionList)
		{
			List<Variable> varOrder = ex.getVariableOrder();
			if (varOrder.size() >= 1)
			{
				Variable lastVar = varOrder.get(0);
				sorter.addNode(lastVar);

				for (int i = 1; i < varOrder.size(); i++)
				{
					Variable var = varOrder.get(i);
					sorter.addNode(var);
					sorter.addEdge(lastVar, var);

					lastVar = var;
				}
			}
		}

		if (sorter.sort())
		{
			List<Variable> result = sorter.getResult();

			for (int i = 0; i < result.size(); i++)
				result.get(i).setTopologicalPosition(i);

			return new VariableOrderResult(true, null);
		}
		else
		{
			return new VariableOrderResult(false, sorter.getCycleNodes());
		}
	}

	public Set<DecisionID> getAvailableDecisionIDs()
	{
		return availableDecisionIDs;
	}

	public void loadFromXML(Element rootElement) throws DeserializeException
	{
		this.loadFromXML(rootElement, true, null);
	}

	public void loadFromXML(Element rootElement, boolean loadVarsAndIDs) throws DeserializeException
	{
		this.loadFromXML(rootElement, loadVarsAndIDs, null);
	}

	/**
	 * Reads in two passes over the root's children. The first pass loads expressions, and with
	 * loadVarsAndIDs also variables and decision IDs. The branch tree is then rebuilt, and the
	 * second pass applies the ID assignments, which need that tree to exist. With a report, faulty
	 * expressions or unknown variable types are reported and skipped; without one they abort the
	 * load as DeserializeException.
	 */
	public void loadFromXML(Element rootElement, boolean loadVarsAndIDs, CheckReport report) throws DeserializeException
	{
		try
		{
			// Keeps callbacks fired by expression loading from editing the half-built tree; the
			// finally block resets it.
			noTreeUpdates = true;

			NodeList childNodes = rootElement.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node node = childNodes.item(i);
				if (node.getNodeName().equals("expressions"))
				{
					expressionList.clear();
					NodeList expNodes = node.getChildNodes();
					for (int j = 0; j < expNodes.getLength(); j++)
					{
						Node expNode = expNodes.item(j);
						if (expNode.getNodeName().equals("expression"))
						{
							Expression exp =
								new DefaultExpression(ExpressionType.VAR_COMP_CONST, null, this);
							try
							{
								exp.loadFromXML((Element)expNode);
								expressionList.add(exp);
							}
							catch(ParserException ex)
							{
								if (report != null)
								{
									URI[] affectedElements = {affectedNode};
									LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
											"ActTypeChecks.XOR.SyntaxError", GlobalMessagesLoader.getProvider(),
											new LocalisedString[] {NonLocalisedString.nonLoc(ex)});

									hadLoadError = true;
								}
								else
								{
									throw ex;
								}
							}
						}
					}
				}
				else if (loadVarsAndIDs && node.getNodeName().equals("requiredVariables"))
				{
					variables.getKnownVariables().clear();
					NodeList varNodes = node.getChildNodes();
					for (int j = 0; j < varNodes.getLength(); j++)
					{
						Node varNode = varNodes.item(j);
						if (varNode.getNodeName().equals("variable"))
						{
							String varName = ((Element)varNode).getAttribute("name");
							// A repeated variable name keeps its first definition; later ones are
							// ignored.
							if (!variables.getKnownVariables().containsKey(varName))
							{
								try
								{
									DataType dataType = GenericUserObjectDataType.lookupDataType(Class
											.forName(((Element)varNode).getAttribute("type")));
									// Any canBeNull value other than exactly "false" makes the
									// variable nullable.
									variables.addVariable(varName, dataType, !"false".equals(((Element)varNode).getAttribute("canBeNull")));
								}
								catch (ClassNotFoundException ex)
								{
									if (report != null)
									{
										URI[] affectedElements = {affectedNode};
										LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
												"ActTypeChecks.XOR.UnknownVariableDataType", GlobalMessagesLoader.getProvider(),
												new LocalisedString[] {NonLocalisedString.nonLoc(ex)});

										hadLoadError = true;
									}
									else
									{
										throw ex;
									}
								}
							}
						}
					}
				}
				else if (loadVarsAndIDs && node.getNodeName().equals("decisionIDs"))
				{
					availableDecisionIDs.clear();
					NodeList idNodes = node.getChildNodes();
					for (int j = 0; j < idNodes.getLength(); j++)
					{
						Node idNode = idNodes.item(j);
						if (idNode.getNodeName().equals("decisionID"))
						{
							// Built with Integer.MIN_VALUE, the index that lookupDecisionID maps
							// to UNASSIGNED, before its own loadFromXML reads the element.
							DecisionID id = new DefaultDecisionID(this, Integer.MIN_VALUE, null);
							id.loadFromXML((Element)idNode);
							availableDecisionIDs.add(id);
						}
					}
				}
			}

			internalRebuildTree(true);
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node node = childNodes.item(i);
				if (node.getNodeName().equals("exclusionIDAssignment"))
				{
					exclusionRoot.loadFromXML((Element)node);
				}
				else if (node.getNodeName().equals("IDAssignment"))
				{
					branchTreeRoot.loadFromXML((Element)node);
				}
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new DeserializeException("Error deserializing the tree manager.", cnfe);
		}
		catch (DeserializeException de)
		{
			throw new DeserializeException("Error deserializing the tree manager.", de);
		}
		catch (ParserException pe)
		{
			throw new DeserializeException("Error deserializing the tree manager.", pe);
		}
		finally
		{
			// Runs on success and failure alike, so listeners always see TREE_REBUILT even after a
			// partial load.
			List<BranchTreeNode> emptyList = Collections.emptyList();
			notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);
			noTreeUpdates = false;
		}
	}

	public void saveToXML(Element rootElement, Document parentDoc)
	{
		saveToXML(rootElement, parentDoc, true);
	}

	/**
	 * Writes variables and decision IDs (only with saveVarsAndIDs), then expressions, exclusion ID
	 * assignments and branch ID assignments. Decision IDs come out in the TreeSet's sorted order.
	 */
	public void saveToXML(Element rootElement, Document parentDoc, boolean saveVarsAndIDs)
	{
		if (saveVarsAndIDs)
		{
			Element elem = parentDoc.createElement("requiredVariables");
			for (Variable var : variables.getKnownVariables().values())
			{
				Element expElem = parentDoc.createElement("variable");
				expElem.setAttributeNS(null, "name", var.getName());
				expElem.setAttributeNS(null, "type", var.getDataType().getJavaDataType().getName());
				expElem.setAttributeNS(null, "canBeNull", String.valueOf(var.canBeNull()));
				elem.appendChild(expElem);
			}
			rootElement.appendChild(elem);

			elem = parentDoc.createElement("decisionIDs");
			for (DecisionID id : availableDecisionIDs)
			{
				Element expElem = parentDoc.createElement("decisionID");
				id.saveToXML(expElem, parentDoc);
				elem.appendChild(expElem);
			}
			rootElement.appendChild(elem);
		}

		Element elem = parentDoc.createElement("expressions");
		for (Expression exp : expressionList)
		{
			Element expElem = parentDoc.createElement("expression");
			exp.saveToXML(expElem, parentDoc);
			elem.appendChild(expElem);
		}
		rootElement.appendChild(elem);

		elem = parentDoc.createElement("exclusionIDAssignment");
		exclusionRoot.saveToXML(elem, parentDoc);
		rootElement.appendChild(elem);

		elem = parentDoc.createElement("IDAssignment");
		branchTreeRoot.saveToXML(elem, parentDoc);
		rootElement.appendChild(elem);
	}

	public void deserializeFromXML(Reader inReader, boolean loadVarsAndIDs) throws DeserializeException
	{
		deserializeFromXML(inReader, loadVarsAndIDs, null);
	}

	/**
	 * Parses with schema validation against the bundled xordecision.xsd. The handler collects
	 * errors instead of throwing, and any collected error aborts the load with all messages
	 * joined. Parser, SAX and IO failures are wrapped as DeserializeException.
	 */
	protected void deserializeFromXML(Reader inReader, boolean loadVarsAndIDs, CheckReport report) throws DeserializeException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// No DTDs, so no external entities can be resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			factory.setNamespaceAware(true);
			factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
					"http://www.w3.org/2001/XMLSchema");
			factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
					XORXMLConstants.class.getResourceAsStream("xordecision.xsd"));
			factory.setValidating(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			DeserializeErrorHandler eh = new DeserializeErrorHandler();
			builder.setErrorHandler(eh);
			Document doc = builder.parse(new InputSource(inReader));
			if (eh.getErrorMessages().length() > 0)
				throw new DeserializeException(E_INVALID_XML + eh.getErrorMessages());

			Element root = doc.getDocumentElement();

			loadFromXML(root, loadVarsAndIDs, report);
		}
		catch (ParserConfigurationException e)
		{
			throw new DeserializeException("Error deserializing the tree", e);
		}
		catch (SAXException e)
		{
			throw new DeserializeException("Error deserializing the tree", e);
		}
		catch (IOException e)
		{
			throw new DeserializeException("Error deserializing the tree", e);
		}
	}

	public void serializeToXML(Writer outWriter) throws Exception
	{
		serializeToXML(outWriter, false, true);
	}

	/**
	 * Builds a fresh document with an xordecision root element and writes it to outWriter. With
	 * prettyPrint, output is indented by two spaces.
	 */
	public void serializeToXML(Writer outWriter, boolean prettyPrint, boolean saveVarsAndIDs) throws Exception
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("xordecision");
		doc.appendChild(root);

		saveToXML(root, doc, saveVarsAndIDs);

		root.normalize();

		TransformerFactory tFactory = TransformerFactory.newInstance();
		if (prettyPrint)
			tFactory.setAttribute("indent-number", "2");
		Transformer transformer = tFactory.newTransformer();
		if (prettyPrint)
			transformer.setOutputProperty("indent", "yes");

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(outWriter);
		transformer.transform(source, result);
	}

	public long getNextPredicateID()
	{
		// Post-increment: returns the current value, then advances it.
		return idCounter++;
	}

	/**
	 * Raises the counter past id, and never lowers it. Counter 3 with id 7 becomes 8; with id 2 it
	 * stays 3.
	 */
	public void predicateIDInUse(long id)
	{
		idCounter = Math.max(idCounter, id + 1);
	}

	/**
	 * Linear search by index. Integer.MIN_VALUE maps to UNASSIGNED, and an unknown index gives
	 * null.
	 */
	public DecisionID lookupDecisionID(int id)
	{
		if (id == Integer.MIN_VALUE)
			return DecisionID.UNASSIGNED;

		for (DecisionID bID : getAvailableDecisionIDs())
			if (bID.getIndex() == id)
				return bID;

		return null;
	}

	public int getNextDecisionIDIndex()
	{
		return decisionIDCounter++;
	}

	public void decisionIDInUse(int id)
	{
		// Same rule as predicateIDInUse: a counter of 5 with id 5 becomes 6.
		decisionIDCounter = Math.max(id + 1, decisionIDCounter);
	}

	/**
	 * Emits the exclusion checks first, then the branch tree code. The exclusion root's children
	 * are sorted in place. A predicate's comparator is loaded into the shared local variable only
	 * when its parent expression differs from the previous node's. Open branches from each
	 * predicate's code are linked to the start of the next predicate's code, and match branches to
	 * the code emitted for the node itself.
	 */
	public void writeCode(CodeGenerator gen)
	{
		int varIdx = gen.createLocalVariable(Comparator.class, "comparator");
		List<BranchTreeNode> children = exclusionRoot.getChildren();
		Collections.sort(children);

		List<BranchInstruction> jumpList1 = new ArrayList<BranchInstruction>();
		List<BranchInstruction> jumpList2 = new ArrayList<BranchInstruction>();
		List<BranchInstruction> matchJumps = new ArrayList<BranchInstruction>();

		Expression lastExpr = null;
		int lastExprIdx = -1;
		for (BranchTreeNode node : children)
		{
			InstructionHandle curPred = null;

			if (lastExpr != node.getPredicate().getParent())
			{
				lastExpr = node.getPredicate().getParent();
				lastExprIdx = getExpressionList().indexOf(lastExpr);
				gen.addGetDataType(lastExpr.getDataType().getJavaDataType());
				gen.addCast(DataType.class, CoverableDataType.class);
				// Records the start of this predicate's code as the comparator setup, so the
				// previous predicate's open branches jump here and run the setup again.
				curPred = gen.getLastFirstInstruction();
				try
				{
					gen.addMethodCall(CoverableDataType.class.getMethod("getComparator"));
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
				gen.addSetLocalVariable(varIdx, Comparator.class);
			}

			jumpList1.clear();
			matchJumps.clear();
			InstructionHandle tmpPred = node.getPredicate().writeCode(gen, lastExprIdx, varIdx, jumpList1, matchJumps);
			if (curPred == null)
				curPred = tmpPred;

			// jumpList2 still holds the open branches of the previous predicate.
			for (BranchInstruction branch : jumpList2)
				branch.setTarget(curPred);

			// Swapping makes this predicate's open branches the ones linked next time; jumpList1
			// is cleared at the next step.
			List<BranchInstruction> tmp = jumpList2;
			jumpList2 = jumpList1;
			jumpList1 = tmp;

			InstructionHandle matchHandle = node.writeCode(gen, lastExprIdx + 1, varIdx);
			for (BranchInstruction branch : matchJumps)
				branch.setTarget(matchHandle);
		}

		// After the last exclusion predicate, its open branches go to the start of the branch tree
		// code. With no exclusion predicates, jumpList2 is empty.
		InstructionHandle nextPred = branchTreeRoot.writeCode(gen, 0, varIdx);
		for (BranchInstruction branch : jumpList2)
			branch.setTarget(nextPred);
	}

	/**
	 * Drops the ID from the available set, and through the overall root from both subtrees.
	 */
	public void removeDecisionID(DecisionID id)
	{
		availableDecisionIDs.remove(id);
		overallRoot.removeDecisionID(id);
	}

	public VariableManager getVariables()
	{
		return variables;
	}

	public DecisionActivity getActivity()
	{
		return activity;
	}

	@Override
	public boolean performConsistencyChecks(CheckReport report)
	{
		// Incremented before use, so expressions are numbered from 1 in the messages.
		int dimIdx = 0;
		for (Expression ex : expressionList)
		{
			dimIdx++;
			List<CoverageError> errors = CoverCheck.checkCoverage(ex);

			if (errors.size() > 0)
			{
				for (CoverageError ce : errors)
				{
					URI[] affectedElements = {affectedNode};
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"ActTypeChecks.XOR.CoverageError", GlobalMessagesLoader.getProvider(),
							new LocalisedString[] {NonLocalisedString.nonLoc(dimIdx), NonLocalisedString.nonLoc(ce)});
				}

				hadLoadError = true;
			}
		}

		Set<DecisionID> assignedIDs = new HashSet<DecisionID>();
		// Counts unassigned leaves and collects the IDs in use into assignedIDs for the next
		// check.
		int numUnassigned = overallRoot.numberOfUnassignedDecisionIDs(assignedIDs);
		if (numUnassigned > 0)
		{
			URI[] affectedElements = {affectedNode};

			if (numUnassigned > 1)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ActTypeChecks.XOR.UnassignedDecisionPaths", GlobalMessagesLoader.getProvider(),
						new LocalisedString[] {NonLocalisedString.nonLoc(numUnassigned)});

				hadLoadError = true;
			}
			else if (numUnassigned == 1)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ActTypeChecks.XOR.UnassignedDecisionPath", GlobalMessagesLoader.getProvider(),
						new LocalisedString[0]);

				hadLoadError = true;
			}
		}

		// Works only by comparing counts: 4 available IDs with 3 in use reports one unused ID.
		if (assignedIDs.size() < availableDecisionIDs.size())
		{
			numUnassigned = availableDecisionIDs.size() - assignedIDs.size();

			URI[] affectedElements = {affectedNode};

			if (numUnassigned == 1)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ActTypeChecks.XOR.DecisionIDWithoutPredicate", GlobalMessagesLoader.getProvider(),
						new LocalisedString[0]);
			}
			else
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ActTypeChecks.XOR.DecisionIDsWithoutPredicate", GlobalMessagesLoader.getProvider(),
						new LocalisedString[] {NonLocalisedString.nonLoc(numUnassigned)});
			}
			hadLoadError = true;
		}

		// Check that all input variables are used
		Set<Variable> vars = new HashSet<Variable>(variables.getKnownVariables().values());
		for (Expression expr : expressionList)
		{
			vars.removeAll(expr.getLHSVariables());

			// Variables used as predicate bounds count as used only for expression types that do
			// not compare with constants.
			if (!expr.getType().isConstantComparison())
			{
				for (Predicate pred : expr.getPredicates())
				{
					if (pred.getLowerBound() != null && pred.getLowerBound() instanceof Variable)
					{
						vars.remove(pred.getLowerBound());
					}
					if (pred.getUpperBound() != null && pred.getUpperBound() instanceof Variable)
					{
						vars.remove(pred.getUpperBound());
					}
				}
			}
		}
		if (vars.size() > 0)
		{
			for (Variable var : vars)
			{
				URI[] affectedElements = {affectedNode};
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements,
						"ActTypeChecks.XOR.UnusedInputParameter", GlobalMessagesLoader.getProvider(),
						new LocalisedString[] {NonLocalisedString.nonLoc(var.getName())});
			}

			hadLoadError = true;
		}

		return !hadLoadError;
	}

	/**
	 * Collects schema errors and fatal errors as text instead of aborting the parse; warnings are
	 * dropped.
	 */
	protected static class DeserializeErrorHandler implements ErrorHandler
	{
		protected static final String XML_SCHEMA_ERROR_HEADER = "Line %s, Column %s: %s\n";
		protected String errorMessages = "";

		public void error(SAXParseException ex) throws SAXException
		{
			errorMessages +=
				String.format(XML_SCHEMA_ERROR_HEADER, ex.getLineNumber(), ex.getColumnNumber(), ex
						.getMessage());
		}

		public void fatalError(SAXParseException ex) throws SAXException
		{
			errorMessages +=
				String.format(XML_SCHEMA_ERROR_HEADER, ex.getLineNumber(), ex.getColumnNumber(), ex
						.getMessage());
		}

		public void warning(SAXParseException ex) throws SAXException
		{
		}

		public String getErrorMessages()
		{
			return errorMessages;
		}
	}
}
