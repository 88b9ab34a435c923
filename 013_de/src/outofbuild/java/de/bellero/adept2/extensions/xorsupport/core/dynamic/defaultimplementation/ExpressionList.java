/*
 * Keeps a tree manager in step with a list of expressions. Adding expressions registers each of
 * their predicates with the manager one by one, while removing or replacing expressions asks the
 * manager to rebuild the tree. The manager given to the constructor is the one notified.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link ArrayList} that automatically notifies the {@link BranchTreeManager} after each operation that
 * might have modified its content.
 */
public class ExpressionList extends ArrayList<Expression> {

    private static final long serialVersionUID = -7012187048912515940L;

    protected BranchTreeManager treeManager;

    public ExpressionList(BranchTreeManager associatedManager) {
	super();
	treeManager = associatedManager;
    }

    public ExpressionList(int initialCapacity, BranchTreeManager associatedManager) {
	super(initialCapacity);
	treeManager = associatedManager;
    }

    public ExpressionList(Collection c, BranchTreeManager associatedManager) {
	super(c);
	treeManager = associatedManager;
    }

    /**
     * Registers predicates in the expression's own list order.
     */
    protected void addAllPredicates(Expression ex) {
	for (Predicate p : ex.getPredicates())
	    treeManager.addPredicate(p);
    }

    @Override
    public boolean add(Expression o) {
	boolean res = super.add(o);
	// Registers only when the list actually changed.
	if (res)
	    addAllPredicates(o);
	return res;
    }

    @Override
    public void add(int index, Expression element) {
	super.add(index, element);
	addAllPredicates(element);
    }

    @Override
    public boolean addAll(Collection<? extends Expression> c) {
	// An empty collection changes nothing and returns false, so no predicates are registered.
	boolean res = super.addAll(c);
	if (res)
	    for (Expression ex : c)
		addAllPredicates(ex);
	return res;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Expression> c) {
	boolean res = super.addAll(index, c);
	if (res)
	    for (Expression ex : c)
		addAllPredicates(ex);
	return res;
    }

    @Override
    public void clear() {
	super.clear();
	// Instead of deleting individual predicates, every removal path asks the manager to rebuild
	// the tree.
	treeManager.rebuildTree();
    }

    @Override
    public Expression remove(int index) {
	Expression res = super.remove(index);
	treeManager.rebuildTree();
	return res;
    }

    @Override
    public boolean remove(Object o) {
	boolean res = super.remove(o);
	if (res)
	    treeManager.rebuildTree();
	return res;
    }

    @Override
    public Expression set(int index, Expression element) {
	// Setting the same instance at its index skips the rebuild and returns it, which is also the
	// previous element at that index.
	if (element != get(index)) {
	    Expression res = super.set(index, element);
	    treeManager.rebuildTree();
	    return res;
	} else
	    return element;
    }
}
