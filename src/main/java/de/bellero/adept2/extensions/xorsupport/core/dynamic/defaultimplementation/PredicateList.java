package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Checks predicates at run time, that they are compatible with an
 * {@link Expression}. Any added or removed predicate is reported to
 * {@link #treeManager}.
 * <p>
 * Predicates must be checked for compatibility because otherwise the compiler
 * could not be sure about the correct data type.
 * </p>
 *
 */
public class PredicateList extends ArrayList<Predicate> {

    /**
     * ID for serializing
     */
    private static final long serialVersionUID = 1L;

    /**
     * The respective expression for these predicates
     */
    protected Expression parent;

    /**
     * Parent tree manager
     */
    protected BranchTreeManager treeManager;

    /**
     * @param parent the expression these predicates belong to
     * @param treeManager the tree manager to notify
     */
    public PredicateList(final Expression parent, final BranchTreeManager treeManager) {
        super();
        this.parent = parent;
        this.treeManager = treeManager;
    }

    /**
     * Check if the predicate is compatible with the expression
     * type and datatype
     *
     * @param pred
     * @throws IllegalArgumentException
     */
    protected void checkPredicate(final Predicate pred) throws IllegalArgumentException {
        CoverableDataType ty;

        // Without a data type nothing can be checked, so every predicate is accepted.
        ty = parent.getDataType();
        if (ty == null) {
            return;
        }
        if (!ty.getSupportedExpressionTypes().contains(parent.getType())) {
            throw new IllegalArgumentException(
                    "Expression type not supported by data type or expression type not properly initialised.");
        }
        // The predicate type must be in the set the data type allows for this expression type.
        if (!ty.getSupportedPredicateMap().get(parent.getType()).contains(pred.getType())) {
            throw new IllegalArgumentException(
                    "Predicate type not supported.");
        }
    }

    /**
     * Check if predicate list is compatible to new expression and datatype
     *
     * @param newType is corresponding expression compatible?
     * @param ty      is corresponding datatype compatible?
     * @return <code>true</code> if everything is fine, otherwise <code>false</code>
     */
    public boolean isPredicateListCompatibleTo(final ExpressionType newType, final CoverableDataType ty) {
        Set<PredicateType> supportedPreds;

        // The supported set is looked up once for the new expression type. An empty list is always
        // compatible.
        supportedPreds = ty.getSupportedPredicateMap().get(newType);
        for (Predicate pred : this) {
            if (!supportedPreds.contains(pred.getType())) {
                return false;
            }
        }
        return true;
    }

    // ********************************************
    // * All add and remove methods
    // * * add methods check predicates for compatibility at runtime
    // * * notify the tree manager about new/deleted predicates
    // ********************************************

    @Override
    public void add(final int index, final Predicate element) {
        // Checked before insertion, so an incompatible predicate never enters the list or the
        // tree.
        this.checkPredicate(element);
        super.add(index, element);
        treeManager.addPredicate(element);
    }

    @Override
    public boolean add(final Predicate o) {
        boolean res;

        this.checkPredicate(o);
        res = super.add(o);
        treeManager.addPredicate(o);
        return res;
    }

    @Override
    public boolean addAll(final Collection<? extends Predicate> c) {
        boolean res;

        // Every predicate is checked before any is added, so one incompatible predicate rejects
        // the whole batch with nothing added.
        for (Predicate p : c) {
            this.checkPredicate(p);
        }
        res = super.addAll(c);
        for (Predicate p : c) {
            treeManager.addPredicate(p);
        }
        return res;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends Predicate> c) {
        boolean res;

        for (Predicate p : c) {
            this.checkPredicate(p);
        }
        res = super.addAll(index, c);
        for (Predicate p : c) {
            treeManager.addPredicate(p);
        }
        return res;
    }

    @Override
    public Predicate remove(final int index) {
        Predicate res;

        res = super.remove(index);
        // The tree is told about the removed predicate.
        treeManager.deletePredicate(res);
        return res;
    }

    @Override
    public boolean remove(final Object o) {
        boolean ret;
        int pos;

        // The same instance is searched for first. Only if none is found does removal fall back to
        // equals.
        pos = -1;
        for (int i = 0; this.size() > i; i++) {
            if (o == this.get(i)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            ret = true;
            super.remove(pos);
        } else {
            ret = super.remove(o);
        }
        if (ret) {
            treeManager.deletePredicate((Predicate) o);
        }
        return ret;
    }

    @Override
    public void clear() {
        // The tree is notified while the predicates are still in the list, before it is emptied.
        for (Predicate p : this) {
            treeManager.deletePredicate(p);
        }
        super.clear();
    }

}
