/*
 * An ArrayList of expressions that keeps a branch tree manager in step with its contents. Adding
 * an expression registers each of its predicates one by one with the manager. Any removal or
 * replacement instead makes the manager rebuild the whole tree. Every constructor needs that
 * manager, and each mutator shown calls it after the list itself has changed.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of expressions which registers the predicates of added expressions
 * with the associated tree manager and rebuilds the tree when expressions are
 * removed or replaced.
 */
public class ExpressionList extends ArrayList<Expression> {

    private static final long serialVersionUID = -7012187048912515940L;

    /**
     * Parent manager
     */
    protected BranchTreeManager treeManager;

    public ExpressionList(BranchTreeManager associatedManager) {
        super();
        treeManager = associatedManager;
    }

    public ExpressionList(int initialCapacity, BranchTreeManager associatedManager) {
        super(initialCapacity);
        treeManager = associatedManager;
    }

    public ExpressionList(@SuppressWarnings("rawtypes") Collection c, BranchTreeManager associatedManager) {
        super(c);
        treeManager = associatedManager;
    }

    /**
     * Called only after the list has changed, so the manager never sees predicates of an
     * expression that failed to be inserted.
     */
    protected void addAllPredicates(Expression ex) {
        for (Predicate p : ex.getPredicates()) {
            treeManager.addPredicate(p);
        }
    }

    @Override
    public boolean add(final Expression o) {
        boolean res;

        res = super.add(o);
        if (res) {
            this.addAllPredicates(o);
        }
        return res;
    }

    @Override
    public void add(final int index, final Expression element) {
        // An invalid index makes super throw first, so no predicates get registered.
        super.add(index, element);
        this.addAllPredicates(element);
    }

    @Override
    public boolean addAll(final Collection<? extends Expression> c) {
        boolean res;

        // An empty collection leaves the list unchanged and returns false, so nothing is
        // registered.
        res = super.addAll(c);
        if (res) {
            for (Expression ex : c) {
                this.addAllPredicates(ex);
            }
            return res;
        } else {
            return res;
        }
    }

    @Override
    public boolean addAll(int index, final Collection<? extends Expression> c) {
        boolean res;

        res = super.addAll(index, c);
        if (res) {
            for (Expression ex : c) {
                this.addAllPredicates(ex);
            }
            return res;
        } else {
            return res;
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing removes predicates of every expression, so the tree is rebuilt rather than
        // updated entry by entry.
        treeManager.rebuildTree();
    }

    @Override
    public Expression remove(final int index) {
        Expression res;

        // An invalid index throws here, before any rebuild.
        res = super.remove(index);
        treeManager.rebuildTree();
        return res;
    }

    @Override
    public boolean remove(final Object o) {
        boolean res;

        res = super.remove(o);
        if (res) {
            // The rebuild runs only when an equal element was actually found and removed.
            treeManager.rebuildTree();
        }
        return res;
    }

    @Override
    public Expression set(final int index, final Expression element) {
        Expression res;

        // This is an identity check, and get also validates the index. Putting back the very same
        // instance returns it and skips the rebuild.
        if (element != this.get(index)) {
            res = super.set(index, element);
            treeManager.rebuildTree();
            return res;
        } else {
            return element;
        }
    }

}
