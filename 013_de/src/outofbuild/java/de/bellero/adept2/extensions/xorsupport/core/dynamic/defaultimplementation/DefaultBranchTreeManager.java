/*
 * Maintains the decision structure of an XOR decision activity: an ordered list of expressions,
 * the variables they read, the available decision IDs, and a tree that enumerates every
 * combination of the expressions' ordinary predicates, with exclusion predicates kept as a flat
 * list beside it. Edits to expressions and predicates arrive through callbacks such as
 * addPredicate, deletePredicate and expressionUpdated. These callbacks patch the tree
 * incrementally and pass the affected nodes to the registered TreeChangeListeners. Bulk operations
 * such as swapExpressions and loadFromXML set noTreeUpdates so those callbacks return early,
 * rebuild the tree wholesale, and then emit a single TREE_REBUILT event. The same state is written
 * to and read from schema-validated XML, turned into bytecode through a CodeGenerator, and checked
 * for coverage, decision ID assignment and unused inputs.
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
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Depth in the branch tree mirrors position in expressionList: children of branchTreeRoot hold the
 * predicates of expression 0, their children those of expression 1, and so on, so each
 * root-to-leaf path is one predicate combination whose leaf carries the decision ID.
 */
public class DefaultBranchTreeManager implements BranchTreeManager
{
    /**
     * Report texts for loading and the consistency checks; those containing %s are filled with
     * String.format before being added to a CheckReport, and CHECK_ID labels every entry this
     * class writes.
     */
    protected static final String E_UNASSIGNED_DECISION_PATHS = "There is 1 decision path that is not associated with a decision ID";
    protected static final String E_UNASSIGNED_DECISION_PATH = "There are %s decision path that are not associated with a decision ID";
    protected static final String E_DECISION_IDS_WITHOUT_PREDICATE = "%s decision IDs are not assigned to any predicate combination.";
    protected static final String E_DECISION_ID_WITHOUT_PREDICATE = "1 decision ID is not assigned to any predicate combination.";
    protected static final String W_UNUSED_INPUT_PARAMETER = "The input parameter %s is never used in the decision activity";
    protected static final String E_COVERAGE_ERROR = "Coverage error in dimension %s: %s";
    protected static final String E_UNKNOWN_DATA_TYPE = "Unknown variable data type: %s";
    protected static final String E_SYNTAX_ERROR = "Syntax error in left-hand side expression: %s";
    protected static final String CHECK_ID = "XOR decision check";
    protected static final String E_INVALID_XML = "The XML configuration is not valid:\n";
    protected static final String E_GENERAL_ERROR = "The XML configuration could not be read correctly:\n";

    /**
     * Labels of the two subtrees hung under overallRoot; the overall root itself gets an empty
     * label.
     */
    public final static String STRING_EXCLUSION_PREDICATES = "Exclusion predicates";
    public final static String STRING_PREDICATES = "Predicates";

    /**
     * Set only by the activity constructors: activity supplies parameters, decision IDs and stored
     * XML, and node identifies every report entry; both stay null after the no-argument
     * constructor.
     */
    protected DecisionActivity activity;
    protected Node node;
    /**
     * An expression's index here is the depth at which its non-exclusion predicates appear in the
     * branch tree, so reordering this list requires a rebuild, as swapExpressions does.
     */
    protected List<Expression> expressionList;

    /**
     * overallRoot is the parent of exclusionRoot and branchTreeRoot, which lets tree-wide
     * operations such as removeDecisionID and the unassigned-path count start from one node.
     */
    protected RootTreeNode overallRoot;
    protected RootTreeNode exclusionRoot;
    protected RootTreeNode branchTreeRoot;

    protected VariableManager variables;
    protected List<TreeChangeListener> changeListeners;
    /**
     * Kept in a TreeSet, so iteration, and therefore saving, follows the DecisionID natural
     * ordering, and entries that compare equal are stored once.
     */
    protected Set<DecisionID> availableDecisionIDs;

    /**
     * Next predicate ID to hand out; predicateIDInUse keeps it above every ID reported as used.
     */
    protected long idCounter = 0;
    /**
     * Next decision ID index, kept above used indices in the same way by decisionIDInUse.
     */
    protected int decisionIDCounter = 0;
    /**
     * While true, the incremental update callbacks return without touching the tree or notifying
     * listeners; bulk operations set it while they replace the tree wholesale.
     */
    protected boolean noTreeUpdates = false;
    /**
     * Sticky failure flag: it is set by load errors recorded in a report and by failed consistency
     * checks, and this class never clears it, so one load error makes performConsistencyChecks
     * return false even when every check passes.
     */
    protected boolean hadLoadError = false;

    /**
     * Constructor without a report; a failure to read the stored XML then escapes as a
     * RuntimeException.
     */
    public DefaultBranchTreeManager(DecisionActivity activity,
                                    Node node,
                                    Template template)
    {
        this(activity, node, template, null);
    }

    /**
     * Builds an empty manager, then seeds it from the activity: read parameters become variables,
     * the activity's decision IDs become available IDs, and the stored DECISION_XML, when present,
     * supplies expressions and ID assignments.
     */
    public DefaultBranchTreeManager(DecisionActivity activity,
                                    Node node,
                                    Template template,
                                    CheckReport report)
    {
        // Creates the expression list, variable manager, roots and collections that the steps
        // below fill.
        this();

        this.activity = activity;
        this.node = node;

        if (activity != null)
        {
            // make all input parameters visible
            for (ProcessModelParameter p : activity.getParameters(ActivityConstants.AccessType.READ))
                variables.addVariable(p.getName(), DataType.getDataTypeFromAdeptDataType(p.getDataType(), p.getUDTName()), p.isOptional());

            // The activity yields IDs as long; they are narrowed to int, the index type that
            // lookupDecisionID compares against.
            for (long id : activity.getDecisionIDs())
            {
                availableDecisionIDs.add(
                        new DefaultDecisionID(this,
                                              (int) id,
                                              activity.getDecisionLabel(id)));
            }

            if (activity.getConfiguration().getString("DECISION_XML") != null)
            {
                try
                {
                    // loadVarsAndIDs is false, so the requiredVariables and decisionIDs sections
                    // of the XML are skipped and the variables and IDs just taken from the
                    // activity are kept.
                    deserializeFromXML(new StringReader(activity.getConfiguration().getString("DECISION_XML")), false, report);
                } catch (DeserializeException ex)
                {
                    // With a report, the failure is recorded against this node and construction
                    // finishes with whatever was loaded; without one, the exception escapes the
                    // constructor.
                    if (report != null)
                    {
                        report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, E_GENERAL_ERROR + ex.getMessage(), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
                                node));
                        hadLoadError = true;
                    } else
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
    }

    /**
     * Sets up the fixed skeleton: an unlabelled overall root whose children are the exclusion root
     * and the branch tree root, with no expressions, variables or decision IDs yet.
     */
    public DefaultBranchTreeManager()
    {
        expressionList = new ExpressionList(this);
        variables = new DefaultVariableManager(this);
        overallRoot = new RootTreeNode(this, null, "");
        exclusionRoot = new RootTreeNode(this, overallRoot, STRING_EXCLUSION_PREDICATES);
        branchTreeRoot = new RootTreeNode(this, overallRoot, STRING_PREDICATES);
        // The exclusion subtree is added first, so it comes before the predicate subtree among the
        // overall root's children.
        overallRoot.getChildren().add(exclusionRoot);
        overallRoot.getChildren().add(branchTreeRoot);
        changeListeners = new ArrayList<TreeChangeListener>();
        availableDecisionIDs = new TreeSet<DecisionID>();
    }

    @Override
    public List<Expression> getExpressionList()
    {
        return expressionList;
    }

    /**
     * Recursively expands node with one child per non-exclusion predicate of expression exprIdx,
     * descending until the last expression, and every new node starts as DecisionID.UNASSIGNED.
     * For two expressions with 2 and 3 ordinary predicates, this adds 2 nodes below node and 3
     * below each of them, giving 6 leaves. exprIdx must be a valid index into expressionList.
     */
    protected void buildDecisionTree(BranchTreeNode node,
                                     int exprIdx)
    {
        Expression ex = expressionList.get(exprIdx);
        // Nodes for the last expression are leaves and are not expanded further.
        boolean isLeaf = expressionList.size() == exprIdx + 1;

        for (Predicate p : ex.getPredicates())
        {
            // Exclusion predicates never enter the branch tree; they are kept as nodes under
            // exclusionRoot.
            if (!p.isExclusionPredicate())
            {
                BranchTreeNode newNode = new DefaultBranchTreeNode(this,
                                                                   node,
                                                                   p,
                                                                   DecisionID.UNASSIGNED);
                node.getChildren().add(newNode);

                if (!isLeaf)
                    buildDecisionTree(newNode, exprIdx + 1);
            }
        }
    }

    /**
     * Collects the nodes levelRemaining+1 levels below node: at 0 the node's own children are
     * taken, optionally only those whose predicate equals filter. Called on branchTreeRoot with an
     * expression's index, it returns every node of that expression, one per combination of the
     * expressions before it.
     */
    protected void getNodesAtLevel(List<BranchTreeNode> resultList,
                                   Predicate filter,
                                   BranchTreeNode node,
                                   int levelRemaining)
    {
        if (levelRemaining == 0)
        {
            // add the children matching the filter
            if (filter != null)
            {
                for (BranchTreeNode child : node.getChildren())
                {
                    // Matching uses equals here, unlike the identity match in
                    // deletePredicateAtLevel.
                    if (filter.equals(child.getPredicate()))
                        resultList.add(child);
                }
            } else
            {
                resultList.addAll(node.getChildren());
            }
        } else
        {
            for (BranchTreeNode child : node.getChildren())
            {
                getNodesAtLevel(resultList, filter, child, levelRemaining - 1);
            }
        }
    }

    /**
     * Adds pred as a new child of every node at depth level, where exprIdx counts the depth
     * reached so far, and fills each new child's subtree with all combinations of the later
     * expressions. With expressions A (2 predicates) and B (3), adding to B (level 1) creates 2
     * new leaves, one under each A node, while adding to A (level 0) creates one node with 3
     * leaves below it. Only the new top nodes go into resultList. With level -1 the depth is never
     * matched and nothing is added.
     */
    protected void insertPredicateAtLevel(BranchTreeNode node,
                                          List<BranchTreeNode> resultList,
                                          Predicate pred,
                                          int exprIdx,
                                          int level)
    {
        if (exprIdx == level)
        {
            BranchTreeNode newChild = new DefaultBranchTreeNode(this,
                                                                node,
                                                                pred,
                                                                DecisionID.UNASSIGNED);
            node.getChildren().add(newChild);
            resultList.add(newChild);

            // A new child for the last expression is a leaf; otherwise it needs the full subtree
            // of the remaining expressions.
            if (exprIdx + 1 != expressionList.size())
                buildDecisionTree(newChild, exprIdx + 1);
        } else
        {
            for (BranchTreeNode child : node.getChildren())
            {
                insertPredicateAtLevel(child, resultList, pred, exprIdx + 1, level);
            }
        }
    }

    /**
     * Counterpart of insertPredicateAtLevel: at depth level it removes, from each node, the first
     * child whose predicate is pred, taking that child's whole subtree and its decision IDs with
     * it.
     */
    protected void deletePredicateAtLevel(BranchTreeNode node,
                                          List<BranchTreeNode> resultList,
                                          Predicate pred,
                                          int exprIdx,
                                          int level)
    {
        if (exprIdx == level)
        {
            for (BranchTreeNode child : node.getChildren())
            {
                // Matched by identity, so only the exact Predicate instance stored in a node is
                // removed.
                if (pred == child.getPredicate())
                {
                    node.getChildren().remove(child);
                    resultList.add(child);
                    // Leaving the loop right after the removal stops the iteration over the list
                    // that was just modified.
                    break;
                }
            }
        } else
        {
            for (BranchTreeNode child : node.getChildren())
            {
                deletePredicateAtLevel(child, resultList, pred, exprIdx + 1, level);
            }
        }
    }

    /**
     * Depth-first walk that records, for each leaf below current, the path from current to that
     * leaf as an array, with path[0] being current itself. With id null every leaf is recorded;
     * otherwise only leaves whose decision ID equals id are recorded. A start node without
     * children counts as a leaf, so an empty branch tree yields the single path [branchTreeRoot].
     */
    protected void getPredicatePaths(BranchTreeNode current,
                                     Stack<BranchTreeNode> path,
                                     List<BranchTreeNode[]> result,
                                     DecisionID id)
    {
        path.push(current);
        if (current.getChildren().size() == 0)
        {
            if (id == null || current.getDecisionID().equals(id))
            {
                // The stack is copied into a fresh array because it keeps changing as the walk
                // continues.
                BranchTreeNode[] resultEntry = new BranchTreeNode[path.size()];
                path.toArray(resultEntry);
                result.add(resultEntry);
            }
        }
        else
        {
            for (BranchTreeNode c : current.getChildren())
            {
                getPredicatePaths(c, path, result, id);
            }
        }
        // Popping on the way out keeps path equal to the ancestors of the node being visited.
        path.pop();
    }

    /**
     * Every listener receives the same list instance; each caller builds a fresh list per event.
     */
    protected void notifyChangeListeners(TreeChangeListener.TreeChangeKind changeKind, List<BranchTreeNode> affectedNodes)
    {
        for (TreeChangeListener cl : changeListeners)
            cl.treeChanged(changeKind, affectedNodes);
    }

    /**
     * Ordinary predicates are inserted at the depth of their parent expression in every branch of
     * the tree, while an exclusion predicate gets one more node under exclusionRoot. Either way
     * the new nodes start UNASSIGNED and are reported as SUBTREE_ADDED.
     */
    @Override
    public void addPredicate(Predicate p)
    {
        if (noTreeUpdates)
            return;

        List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();
        if (!p.isExclusionPredicate())
        {
            // The owning expression's index is the depth where the predicate belongs; it is -1 if
            // the expression is not in the list.
            int level = expressionList.indexOf(p.getParent());
            insertPredicateAtLevel(branchTreeRoot, resultList, p, 0, level);
        } else
        {
            BranchTreeNode newChild = new DefaultBranchTreeNode(this,
                                                                exclusionRoot,
                                                                p,
                                                                DecisionID.UNASSIGNED);
            exclusionRoot.getChildren().add(newChild);
            resultList.add(newChild);
        }

        notifyChangeListeners(TreeChangeListener.TreeChangeKind.SUBTREE_ADDED, resultList);
    }

    /**
     * Removes the nodes of p together with their subtrees and reports them as SUBTREE_REMOVED; for
     * an exclusion predicate, only the first node under exclusionRoot holding that instance is
     * removed.
     */
    @Override
    public void deletePredicate(Predicate p)
    {
        if (noTreeUpdates)
            return;

        List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();
        if (p.isExclusionPredicate())
        {
            for (BranchTreeNode n : exclusionRoot.getChildren())
            {
                if (n.getPredicate() == p)
                {
                    exclusionRoot.getChildren().remove(n);
                    resultList.add(n);
                    break;
                }
            }
        } else
        {
            int level = expressionList.indexOf(p.getParent());
            deletePredicateAtLevel(branchTreeRoot, resultList, p, 0, level);
        }

        notifyChangeListeners(TreeChangeListener.TreeChangeKind.SUBTREE_REMOVED, resultList);
    }

    /**
     * Reorders the expressions and rebuilds the branch tree, carrying each leaf's decision ID over
     * to the leaf with the same predicate combination in the new order. newOrder[i] is the old
     * index of the expression that moves to position i; for example, {1, 0} swaps two expressions.
     */
    @Override
    public void swapExpressions(int[] newOrder)
    {
        List<BranchTreeNode[]> paths = new ArrayList<BranchTreeNode[]>();
        // Captured before the rebuild: each path is [branchTreeRoot, node for old expression 0,
        // node for old expression 1, ...], so its last entry still holds the decision ID to
        // transfer.
        getPredicatePaths(branchTreeRoot, new Stack<BranchTreeNode>(), paths, null);

        Expression[] newList = new Expression[expressionList.size()];
        for (int i = 0; i < expressionList.size(); i++)
        {
            newList[i] = expressionList.get(newOrder[i]);
        }

        // Update callbacks that arrive while the list is cleared and refilled return early instead
        // of patching the tree.
        noTreeUpdates = true;
        expressionList.clear();
        expressionList.addAll(Arrays.asList(newList));
        // false leaves the exclusion nodes and their decision IDs untouched; only the branch tree
        // is rebuilt, with every leaf UNASSIGNED.
        internalRebuildTree(false);

        for (BranchTreeNode[] path : paths)
        {
            BranchTreeNode current = branchTreeRoot;

            // One step per expression plus a final step at the leaf. With newOrder {1, 0} and old
            // path [root, a1, b2], step 0 follows the child whose predicate is b2's (path[2]),
            // step 1 follows the child matching a1's (path[1]), and step 2 finds no children and
            // copies b2's decision ID onto the new leaf.
            for (int i = 0; i <= newOrder.length; i++)
            {
                if (current.getChildren().size() != 0)
                {
                    // The path index is offset by one because path[0] is the root.
                    Predicate requestedPredicate = path[newOrder[i] + 1].getPredicate();
                    for (BranchTreeNode child: current.getChildren())
                    {
                        if (child.getPredicate() == requestedPredicate)
                        {
                            current = child;
                            break;
                        }
                    }
                }
                else
                {
                    // Copies the old leaf's decision ID; listeners learn of the whole change
                    // through the single TREE_REBUILT event below.
                    current.setDecisionID(path[path.length - 1].getDecisionID(), false);
                }
            }
        }

        // Incremental updates are re-enabled only after every decision ID has been restored.
        noTreeUpdates = false;

        // Is there a smarter way to regenerate the tree?
        List<BranchTreeNode> emptyList = Collections.emptyList();
        notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);
    }

    /**
     * Exclusion nodes come first, as two-element paths [exclusionRoot, node]; the branch tree
     * paths follow, starting with branchTreeRoot as produced by getPredicatePaths.
     */
    @Override
    public List<BranchTreeNode[]> getBranchTreePaths(DecisionID id)
    {
        List<BranchTreeNode[]> result = new ArrayList<BranchTreeNode[]>();

        for (BranchTreeNode n : exclusionRoot.getChildren())
        {
            if (n.getDecisionID().equals(id))
                result.add(new BranchTreeNode[]{exclusionRoot, n});
        }

        getPredicatePaths(branchTreeRoot, new Stack<BranchTreeNode>(), result, id);
        return result;
    }

    @Override
    public void expressionUpdated(Expression expression)
    {
        if (noTreeUpdates)
            return;

        List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();

        // The level equals the expression index, so getNodesAtLevel returns this expression's
        // branch tree nodes across all combinations.
        int level = expressionList.indexOf(expression);
        // id 0 => the root is the first level
        getNodesAtLevel(resultList, null, branchTreeRoot, level);

        // all exclusion predicates that belong to the expression are updated as well
        for (BranchTreeNode btn : exclusionRoot.getChildren())
        {
            // Identity comparison against the owning expression.
            if (btn.getPredicate().getParent() == expression)
                resultList.add(btn);
        }

        notifyChangeListeners(TreeChangeListener.TreeChangeKind.NODE_UPDATED, resultList);
    }

    /**
     * Reports as NODE_UPDATED every node holding this predicate: the matching children of
     * exclusionRoot, or all branch tree nodes at its expression's depth whose predicate equals it.
     */
    @Override
    public void predicateUpdated(Predicate predicate)
    {
        if (noTreeUpdates)
            return;

        List<BranchTreeNode> resultList = new ArrayList<BranchTreeNode>();

        if (predicate.isExclusionPredicate())
        {
            getNodesAtLevel(resultList, predicate, exclusionRoot, 0);
        } else
        {
            int level = expressionList.indexOf(predicate.getParent());
            getNodesAtLevel(resultList, predicate, branchTreeRoot, level);
        }

        notifyChangeListeners(TreeChangeListener.TreeChangeKind.NODE_UPDATED, resultList);
    }

    /**
     * Discards the branch tree and regenerates it from expressionList, so every leaf comes back
     * UNASSIGNED; callers must restore decision IDs themselves, as swapExpressions does from saved
     * paths and loadFromXML does from the IDAssignment section. An empty expression list leaves
     * the branch root without children. The exclusion list is rebuilt only when requested, in
     * expression order.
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
                    if (p.isExclusionPredicate())
                    {
                        BranchTreeNode newNode = new DefaultBranchTreeNode(this,
                                                                           exclusionRoot,
                                                                           p,
                                                                           DecisionID.UNASSIGNED);
                        exclusionRoot.getChildren().add(newNode);
                    }
                }
            }
        }
    }

    /**
     * Full rebuild of both subtrees, which drops every decision ID assignment; it is ignored while
     * a bulk operation is running.
     */
    @Override
    public void rebuildTree()
    {
        if (noTreeUpdates)
            return;

        internalRebuildTree(true);

        List<BranchTreeNode> emptyList = Collections.emptyList();
        notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);
    }

    @Override
    public BranchTreeNode getBranchTreeRoot()
    {
        return branchTreeRoot;
    }

    @Override
    public BranchTreeNode getExclusionPredicatesRoot()
    {
        return exclusionRoot;
    }

    @Override
    public RootTreeNode getOverallRoot()
    {
        return overallRoot;
    }

    /**
     * Returns the live list; listeners are registered by adding to it.
     */
    @Override
    public List<TreeChangeListener> getChangeListeners()
    {
        return changeListeners;
    }

    /**
     * alsoSubtree selects SUBTREE_UPDATED rather than NODE_UPDATED; the event carries only the
     * given node.
     */
    @Override
    public void nodeUpdated(BranchTreeNode node, boolean alsoSubtree)
    {
        if (noTreeUpdates)
            return;

        List<BranchTreeNode> res = Arrays.asList(node);
        notifyChangeListeners(alsoSubtree ? TreeChangeListener.TreeChangeKind.SUBTREE_UPDATED : TreeChangeListener.TreeChangeKind.NODE_UPDATED, res);
    }

    /**
     * Merges each expression's variable order into one graph, linking consecutive variables of an
     * order with an edge. When the graph sorts, each variable's topological position is set to its
     * index in the sorted result. Otherwise no positions are set and the nodes reported by
     * getCycleNodes are returned.
     */
    @Override
    public BranchTreeManager.VariableOrderResult calculateGlobalVariableOrdering()
    {
        // create a new graph to perform the sort
        Graph<Variable> sorter = new Graph<Variable>();

        for (Expression ex : expressionList)
        {
            List<Variable> varOrder = ex.getVariableOrder();
            // Expressions without variables contribute nothing; a lone variable is still added as
            // a node, so it receives a position.
            if (varOrder.size() < 1) continue;

            Variable lastVar = varOrder.get(0);
            sorter.addNode(lastVar);

            for (int i = 1; i < varOrder.size(); i++)
            {
                Variable var = varOrder.get(i);
                sorter.addNode(var);
                // For the order [x, y] in one expression and [y, x] in another, both edges x→y and
                // y→x enter the graph.
                sorter.addEdge(lastVar, var);
                lastVar = var;
            }
        }

        if (sorter.sort())
        {
            List<Variable> result = sorter.getResult();
            for (int i = 0; i < result.size(); i++)
                result.get(i).setTopologicalPosition(i);

            return new BranchTreeManager.VariableOrderResult(true, null);
        } else
            return new BranchTreeManager.VariableOrderResult(false, sorter.getCycleNodes());
    }

    @Override
    public Set<DecisionID> getAvailableDecisionIDs()
    {
        return availableDecisionIDs;
    }

    /**
     * Loads everything, including variables and decision IDs, without a report, so any syntax or
     * type error aborts the load.
     */
    @Override
    public void loadFromXML(Element rootElement) throws DeserializeException
    {
        loadFromXML(rootElement, true, null);
    }

    public void loadFromXML(Element rootElement, boolean loadVarsAndIDs) throws DeserializeException
    {
        loadFromXML(rootElement, loadVarsAndIDs, null);
    }

    /**
     * Reads the root's children in two passes. The first pass loads expressions and, when
     * loadVarsAndIDs is set, variables and decision IDs, with each section replacing the current
     * content; then both subtrees are rebuilt. The second pass applies the exclusionIDAssignment
     * and IDAssignment sections to the rebuilt roots, so those sections may appear anywhere in the
     * element. With a report, syntax and unknown-type errors are recorded and the item is skipped;
     * every exception is wrapped in a DeserializeException.
     */
    public void loadFromXML(Element rootElement, boolean loadVarsAndIDs, CheckReport report) throws DeserializeException
    {
        try
        {
            // Update callbacks that arrive while the list and variables are refilled return early;
            // the tree is rebuilt once afterwards.
            noTreeUpdates = true;
            NodeList childNodes = rootElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                // This local node shadows the field, which is why the report entries below use
                // this.node.
                org.w3c.dom.Node node = childNodes.item(i);

                if (node.getNodeName().equals("expressions"))
                {
                    // The expressions section replaces the whole list rather than merging into it.
                    expressionList.clear();
                    NodeList expNodes = node.getChildNodes();
                    for (int j = 0; j < expNodes.getLength(); j++)
                    {
                        org.w3c.dom.Node expNode = expNodes.item(j);
                        if (expNode.getNodeName().equals("expression"))
                        {
                            // Each expression starts as VAR_COMP_CONST with a null second argument
                            // before reading its element, and it is added only if reading
                            // succeeds.
                            Expression exp = new DefaultExpression(ExpressionType.VAR_COMP_CONST, null, this);
                            try
                            {
                                exp.loadFromXML((Element) expNode);
                                expressionList.add(exp);
                            } catch (ParserException ex)
                            {
                                // Without a report, the ParserException is rethrown and then
                                // wrapped by the outer catch.
                                if (report == null)
                                    throw ex;
                                else
                                {
                                    report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, String.format(E_SYNTAX_ERROR, ex.getMessage()), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), this.node));
                                    hadLoadError = true;
                                }
                            }
                        }
                    }
                } else if (loadVarsAndIDs && node.getNodeName().equals("requiredVariables"))
                {
                    // clear before we load
                    variables.getKnownVariables().clear();

                    NodeList varNodes = node.getChildNodes();
                    for (int j = 0; j < varNodes.getLength(); j++)
                    {
                        org.w3c.dom.Node varNode = varNodes.item(j);
                        if (varNode.getNodeName().equals("variable"))
                        {
                            String varName = ((Element) varNode).getAttribute("name");
                            // A name seen twice keeps its first definition; later duplicates are
                            // ignored.
                            if (!variables.getKnownVariables().containsKey(varName))
                            {
                                try
                                {
                                    // The type attribute holds a fully qualified Java class name,
                                    // as saveToXML writes it, and must be loadable by
                                    // Class.forName.
                                    DataType dataType = GenericUserObjectDataType.lookupDataType(Class.forName(((Element) varNode).getAttribute("type")));
                                    // Only the exact text false makes a variable non-nullable; a
                                    // missing attribute, which DOM returns as an empty string,
                                    // counts as nullable.
                                    variables.addVariable(varName,
                                                          dataType,
                                                          !"false".equals(((Element) varNode).getAttribute("canBeNull")));
                                } catch (ClassNotFoundException ex)
                                {
                                    if (report == null)
                                        throw ex;
                                    else
                                    {
                                        report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, String.format(E_UNKNOWN_DATA_TYPE, ex.getMessage()), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), this.node));
                                        hadLoadError = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (loadVarsAndIDs && node.getNodeName().equals("decisionIDs"))
                {
                    // The decision ID section replaces all available IDs.
                    availableDecisionIDs.clear();
                    NodeList idNodes = node.getChildNodes();
                    for (int j = 0; j < idNodes.getLength(); j++)
                    {
                        org.w3c.dom.Node idNode = idNodes.item(j);
                        if (idNode.getNodeName().equals("decisionID"))
                        {
                            // Created with index Integer.MIN_VALUE, the value lookupDecisionID
                            // maps to UNASSIGNED, before reading its element.
                            DecisionID id = new DefaultDecisionID(this, Integer.MIN_VALUE, null);
                            id.loadFromXML((Element) idNode);
                            availableDecisionIDs.add(id);
                        }
                    }
                }
            }

            // The rebuild follows the first pass because the tree shape depends on the loaded
            // expressions; all nodes stay UNASSIGNED until the second pass.
            internalRebuildTree(true);

            // Assignments are applied only now, once the rebuilt roots and the loaded decision IDs
            // exist.
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                org.w3c.dom.Node node = childNodes.item(i);
                if (node.getNodeName().equals("exclusionIDAssignment"))
                    exclusionRoot.loadFromXML((Element) node);
                else if (node.getNodeName().equals("IDAssignment"))
                    branchTreeRoot.loadFromXML((Element) node);
            }
        } catch (Exception e)
        {
            // Content read before the failure stays in place; the exception only reports that
            // loading stopped.
            throw new DeserializeException("Error deserializing the tree manager.", e);
        } finally
        {
            // Runs even on failure, so listeners always get one TREE_REBUILT and incremental
            // updates are re-enabled.
            List<BranchTreeNode> emptyList = Collections.emptyList();
            notifyChangeListeners(TreeChangeListener.TreeChangeKind.TREE_REBUILT, emptyList);
            noTreeUpdates = false;
        }
    }

    @Override
    public void saveToXML(Element rootElement, Document parentDoc)
    {
        saveToXML(rootElement, parentDoc, true);
    }

    /**
     * Writes sections in the order requiredVariables, decisionIDs, expressions,
     * exclusionIDAssignment, IDAssignment; with saveVarsAndIDs false the first two are omitted,
     * matching a later load with loadVarsAndIDs false.
     */
    public void saveToXML(Element rootElement, Document parentDoc, boolean saveVarsAndIDs)
    {
        // create the requiredVariables section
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
            // The order follows the TreeSet's ordering of decision IDs.
            for (DecisionID id : availableDecisionIDs)
            {
                Element expElem = parentDoc.createElement("decisionID");
                id.saveToXML(expElem, parentDoc);
                elem.appendChild(expElem);
            }

            rootElement.appendChild(elem);
        }

        // create the expressions section
        Element elem = parentDoc.createElement("expressions");
        for (Expression exp : expressionList)
        {
            Element expElem = parentDoc.createElement("expression");
            exp.saveToXML(expElem, parentDoc);
            elem.appendChild(expElem);
        }
        rootElement.appendChild(elem);

        // create the exclusionIDAssignment section
        elem = parentDoc.createElement("exclusionIDAssignment");
        // Each root writes its own subtree into its section element, and loadFromXML hands the
        // same elements back to the same roots.
        exclusionRoot.saveToXML(elem, parentDoc);
        rootElement.appendChild(elem);

        // create the IDAssignment section
        elem = parentDoc.createElement("IDAssignment");
        branchTreeRoot.saveToXML(elem, parentDoc);
        rootElement.appendChild(elem);
    }

    @Override
    public void deserializeFromXML(Reader inReader, boolean loadVarsAndIDs) throws DeserializeException
    {
        deserializeFromXML(inReader, loadVarsAndIDs, null);
    }

    /**
     * Parses the reader into a DOM validated against xordecision.xsd, loaded from the classpath
     * beside XORXMLConstants, then loads the root element. DOCTYPE declarations are rejected.
     * Recoverable validation errors do not stop parsing, because the handler only records them;
     * afterwards they are reported together as one DeserializeException. Parser setup, SAX and I/O
     * failures are wrapped in the same way.
     */
    protected void deserializeFromXML(Reader inReader, boolean loadVarsAndIDs, CheckReport report) throws DeserializeException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // no DOCTYPE needed, the document is validated against the XML schema
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", XORXMLConstants.class.getResourceAsStream("xordecision.xsd"));
            // Validation together with the schemaLanguage attribute makes the parser check against
            // the XML schema rather than a DTD.
            factory.setValidating(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            DeserializeErrorHandler eh = new DeserializeErrorHandler();
            builder.setErrorHandler(eh);

            Document doc = builder.parse(new InputSource(inReader));
            // Any recorded error rejects the document before loadFromXML sees it, with each error
            // listed by line, column and message.
            if (eh.getErrorMessages().length() > 0)
                throw new DeserializeException(E_INVALID_XML + eh.getErrorMessages());

            Element root = doc.getDocumentElement();
            loadFromXML(root, loadVarsAndIDs, report);
        } catch (ParserConfigurationException e)
        {
            throw new DeserializeException("Error deserializing the tree", e);
        } catch (SAXException e)
        {
            throw new DeserializeException("Error deserializing the tree", e);
        } catch (IOException e)
        {
            throw new DeserializeException("Error deserializing the tree", e);
        }
    }

    @Override
    public void serializeToXML(Writer outWriter) throws Exception
    {
        serializeToXML(outWriter, false, true);
    }

    /**
     * Builds a fresh document with an xordecision root, fills it through saveToXML and writes it
     * with an identity Transformer; prettyPrint requests indented output with an indent-number of
     * 2.
     */
    @Override
    public void serializeToXML(Writer outWriter, boolean prettyPrint, boolean saveVarsAndIDs) throws Exception
    {
        Document doc = XMLHelperTools.createDocument();
        Element root = doc.createElement("xordecision");
        doc.appendChild(root);

        saveToXML(root, doc, saveVarsAndIDs);

        // Merges adjacent text nodes before output.
        root.normalize();

        TransformerFactory tFactory = TransformerFactory.newInstance();
        if (prettyPrint)
            tFactory.setAttribute("indent-number", "2");
        Transformer transformer = tFactory.newTransformer();
        if (prettyPrint)
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(outWriter);
        transformer.transform(source, result);
    }

    /**
     * Returns the current counter and then advances it, so the first ID handed out by a fresh
     * manager is 0.
     */
    @Override
    public long getNextPredicateID()
    {
        return idCounter++;
    }

    /**
     * Moves the counter past an ID already in use so later IDs do not repeat it: with the counter
     * at 3, id 7 moves it to 8, while id 2 leaves it at 3.
     */
    @Override
    public void predicateIDInUse(long id)
    {
        idCounter = Math.max(idCounter, id + 1);
    }

    /**
     * Linear search of the available IDs by index. Integer.MIN_VALUE maps to
     * DecisionID.UNASSIGNED, and an unknown index returns null, which callers must handle.
     */
    @Override
    public DecisionID lookupDecisionID(int id)
    {
        if (id == Integer.MIN_VALUE)
            return DecisionID.UNASSIGNED;

        for (DecisionID bID : getAvailableDecisionIDs())
        {
            if (bID.getIndex() == id)
                return bID;
        }

        return null;
    }

    @Override
    public int getNextDecisionIDIndex()
    {
        return decisionIDCounter++;
    }

    /**
     * Applies the same rule as predicateIDInUse to decision ID indices.
     */
    @Override
    public void decisionIDInUse(int id)
    {
        decisionIDCounter = Math.max(id + 1, decisionIDCounter);
    }

    /**
     * Emits the decision logic: first the exclusion predicates, then the branch tree. When the
     * owning expression changes from one exclusion node to the next, the expression's data type is
     * loaded, cast to CoverableDataType, and its comparator stored in the local variable. Jumps a
     * predicate adds to the jump list are patched to the start of the next predicate's code, or to
     * the branch tree code after the last predicate. Jumps it adds to matchJumps are patched to
     * the code its node writes.
     */
    @Override
    public void writeCode(CodeGenerator gen)
    {
        // first, create a variable for the comparator
        int varIdx = gen.createLocalVariable(Comparator.class, "comparator");

        List<BranchTreeNode> children = exclusionRoot.getChildren();
        // Sorts the exclusion root's own child list in place, so the stored order changes as well.
        Collections.sort(children);

        // jumpList2 holds jumps from the previous predicate still waiting for a target, and
        // jumpList1 collects the current predicate's jumps; the two lists are swapped after each
        // predicate.
        List<BranchInstruction> jumpList1 = new ArrayList<BranchInstruction>();
        List<BranchInstruction> jumpList2 = new ArrayList<BranchInstruction>();
        List<BranchInstruction> matchJumps = new ArrayList<BranchInstruction>();

        Expression lastExpr = null;
        int lastExprIdx = -1;

        for (BranchTreeNode node : children)
        {
            // each change in exclusion predicate expression affects getDataType and getComparator
            InstructionHandle curPred = null;
            // Comparator setup is emitted only when this node's expression differs from the
            // previous node's, so consecutive predicates of one expression reuse the stored
            // comparator.
            if (lastExpr != node.getPredicate().getParent())
            {
                lastExpr = node.getPredicate().getParent();
                lastExprIdx = getExpressionList().indexOf(lastExpr);

                gen.addGetDataType(lastExpr.getDataType().getJavaDataType());
                gen.addCast(DataType.class, CoverableDataType.class);
                // The handle taken here, after the data type load and cast, becomes the target of
                // the previous predicate's pending jumps instead of the predicate's own first
                // handle.
                curPred = gen.getLastFirstInstruction();

                try
                {
                    gen.addMethodCall(CoverableDataType.class.getMethod("getComparator"));
                } catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
                gen.addSetLocalVariable(varIdx, Comparator.class);
            }

            jumpList1.clear();
            matchJumps.clear();

            // Each predicate receives the expression index, the comparator variable and both jump
            // lists to fill.
            InstructionHandle tmpPred = node.getPredicate().writeCode(gen, lastExprIdx, varIdx, jumpList1, matchJumps);
            if (curPred == null)
                curPred = tmpPred;

            // The previous predicate's pending jumps now point to the start of this one.
            for (BranchInstruction branch : jumpList2)
                branch.setTarget(curPred);
            // swap the jump lists
            List<BranchInstruction> tmp = jumpList2;
            // After the swap, jumpList2 holds this predicate's jumps until the next target is
            // known, and jumpList1 is the old list, cleared at the next iteration.
            jumpList2 = jumpList1;
            jumpList1 = tmp;

            // Node code is written with lastExprIdx + 1, and the predicate's match jumps land on
            // its first handle.
            InstructionHandle matchHandle = node.writeCode(gen, lastExprIdx + 1, varIdx);
            for (BranchInstruction branch : matchJumps)
                branch.setTarget(matchHandle);
        }

        // Branch tree code is generated from expression 0, and the last exclusion predicate's
        // pending jumps go to it; with no exclusion predicates there is nothing to patch.
        InstructionHandle nextPred = branchTreeRoot.writeCode(gen, 0, varIdx);
        for (BranchInstruction branch : jumpList2)
            branch.setTarget(nextPred);
    }

    /**
     * Drops the ID from the available set and, through the overall root, from both subtrees.
     */
    @Override
    public void removeDecisionID(DecisionID id)
    {
        availableDecisionIDs.remove(id);
        overallRoot.removeDecisionID(id);
    }

    @Override
    public VariableManager getVariables()
    {
        return variables;
    }

    /**
     * Collects validation messages instead of throwing, so every recoverable problem ends up in
     * one message text.
     */
    protected static class DeserializeErrorHandler implements ErrorHandler
    {
        protected static final String XML_SCHEMA_ERROR_HEADER = "Line %s, Column %s: %s\n";
        protected String errorMessages = "";

        /**
         * Warnings are discarded and never reach the message text.
         */
        @Override
        public void warning(SAXParseException ex) throws SAXException {}

        @Override
        public void error(SAXParseException ex) throws SAXException
        {
            // Appends one line per error in the form Line n, Column m: message.
            errorMessages += String.format(XML_SCHEMA_ERROR_HEADER, ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage());
        }

        @Override
        public void fatalError(SAXParseException ex) throws SAXException
        {
            errorMessages += String.format(XML_SCHEMA_ERROR_HEADER, ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage());
        }

        public String getErrorMessages()
        {
            return errorMessages;
        }
    }

    @Override
    public DecisionActivity getActivity()
    {
        return activity;
    }

    /**
     * Runs four checks and writes every finding to report, which must not be null: value coverage
     * per expression, paths without a decision ID, decision IDs used by no path, and input
     * variables referenced nowhere. Unused variables are only warnings but still set hadLoadError.
     * The method therefore returns false whenever any entry was added or an earlier load failed.
     */
    @Override
    public boolean performConsistencyChecks(CheckReport report)
    {
        // Check 1: For every dimension, make sure that its value range is covered
        int dimIdx = 0;
        for (Expression ex : expressionList)
        {
            // Incremented before use, so dimensions in the messages are numbered from 1.
            dimIdx++;
            List<CoverageError> errors = CoverCheck.checkCoverage(ex);
            if (errors.size() > 0)
            {
                for (CoverageError ce : errors)
                {
                    report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, String.format(E_COVERAGE_ERROR, dimIdx, ce.getErrorMessage()), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
                            node));
                }
                hadLoadError = true;
            }
        }

        // Check 2: Make sure that every path in the tree is associated with a decision ID
        // Check 3: Make sure that every decision ID is assigned to at least one path in the tree
        Set<DecisionID> assignedIDs = new HashSet<DecisionID>();
        // Counts unassigned decision paths from the overall root, so exclusion nodes are included;
        // assignedIDs is passed in empty, and its size is compared with the available IDs below.
        int numUnassigned = overallRoot.numberOfUnassignedDecisionIDs(assignedIDs);
        if (numUnassigned > 0)
        {
            // The count chooses between the plural message, formatted with the number, and the
            // fixed singular text.
            if (numUnassigned > 1)
            {
                report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, String.format(E_UNASSIGNED_DECISION_PATH, numUnassigned), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
                        node));
                hadLoadError = true;
            } else if (numUnassigned == 1)
            {
                report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, E_UNASSIGNED_DECISION_PATHS, ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), node));
                hadLoadError = true;
            }
        }

        // Only counts are compared: with 5 available IDs and 3 in assignedIDs, 2 IDs are reported
        // as unused.
        if (assignedIDs.size() < availableDecisionIDs.size())
        {
            numUnassigned = availableDecisionIDs.size() - assignedIDs.size();
            String msg;
            if (numUnassigned == 1)
                msg = E_DECISION_ID_WITHOUT_PREDICATE;
            else
                msg = String.format(E_DECISION_IDS_WITHOUT_PREDICATE, numUnassigned);
            report.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE, msg, ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
                    node));
            hadLoadError = true;
        }

        // Check 4: Make sure that all input parameters are used somewhere in the tree
        Set<Variable> vars = new HashSet<Variable>(variables.getKnownVariables().values());
        for (Expression expr : expressionList)
        {
            // Variables on an expression's left-hand side count as used.
            vars.removeAll(expr.getLHSVariables());

            // the bounds of this expression are constants
            if (expr.getType().isConstantComparison())
                continue;

            // Bounds count as uses only for expressions whose type is not a constant comparison,
            // and only when the bound is a Variable.
            for (Predicate pred : expr.getPredicates())
            {
                if (pred.getLowerBound() != null && pred.getLowerBound() instanceof Variable)
                    vars.remove(pred.getLowerBound());
                if (pred.getUpperBound() != null && pred.getUpperBound() instanceof Variable)
                    vars.remove(pred.getUpperBound());
            }
        }

        if (vars.size() > 0)
        {
            // One warning per unused variable, named by its string form.
            for (Variable var : vars)
                report.addReportEntry(CHECK_ID, CheckReport.ResultType.WARNING, String.format(W_UNUSED_INPUT_PARAMETER, var), ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(),
                        node));

            hadLoadError = true;
        }

        return !hadLoadError;
    }
}
