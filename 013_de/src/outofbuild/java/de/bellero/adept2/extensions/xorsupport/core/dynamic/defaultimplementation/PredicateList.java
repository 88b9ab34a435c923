/*
 * Holds the predicates of one expression, validating each against the expression's data type
 * before insertion and then telling the tree manager about every predicate added or removed.
 * Validation uses the parent's current data type and expression type at the time of the call.
 * isPredicateListCompatibleTo lets callers check whether every held predicate would still be
 * supported under another expression type.
 */
package de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation;

import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class PredicateList extends ArrayList<Predicate> {

    private static final long serialVersionUID = 1L;

    protected Expression parent;

    protected BranchTreeManager treeManager;

    public PredicateList(Expression parent, BranchTreeManager treeManager) {
	this.parent = parent;
	this.treeManager = treeManager;
    }

    protected void checkPredicate(Predicate pred) throws IllegalArgumentException {
	// A parent without a data type accepts any predicate unchecked.
	CoverableDataType ty = parent.getDataType();

	if (ty == null)
	    return;
	
	// Checked first so the map lookup below finds an entry for the expression type.
	if(!ty.getSupportedExpressionTypes().contains(parent.getType()))
	    throw new IllegalArgumentException("Expression type not supported by data type or expression type not properly initialised.");

	if (!ty.getSupportedPredicateMap().get(parent.getType()).contains(pred.getType()))
	    throw new IllegalArgumentException("Predicate type not supported.");
    }

    /**
     * True for an empty list; false as soon as one predicate type is missing from the set for
     * newType.
     */
    public boolean isPredicateListCompatibleTo(ExpressionType newType, CoverableDataType ty) {
	Set<PredicateType> supportedPreds = ty.getSupportedPredicateMap().get(newType);
	for (Predicate pred : this)
	    if (!supportedPreds.contains(pred.getType()))
		return false;
	return true;
    }

    @Override
    public void add(int index, Predicate element) {
	checkPredicate(element);
	super.add(index, element);
	treeManager.addPredicate(element);
    }

    @Override
    public boolean add(Predicate o) {
	checkPredicate(o);
	boolean res = super.add(o);
	treeManager.addPredicate(o);
	return res;
    }

    @Override
    public boolean addAll(Collection<? extends Predicate> c) {
	// Every predicate is checked before any is inserted, so one unsupported predicate rejects the
	// whole batch and leaves the list unchanged.
	for (Predicate p : c)
	    checkPredicate(p);
	boolean res = super.addAll(c);
	for (Predicate p : c)
	    treeManager.addPredicate(p);
	return res;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Predicate> c) {
	for (Predicate p : c)
	    checkPredicate(p);
	boolean res = super.addAll(index, c);
	for (Predicate p : c)
	    treeManager.addPredicate(p);
	return res;
    }

    @Override
    public Predicate remove(int index) {
	Predicate res = super.remove(index);
	treeManager.deletePredicate(res);
	return res;
    }

    @Override
    public boolean remove(Object o) {
	int pos = -1;
	// Looks for the same instance first so that, among equal but distinct predicates, exactly the
	// one passed in is removed; the equals-based removal runs only when none is found.
	for (int i = 0; size() > i; i++)
	    if (o == get(i)) {
		pos = i;
		break;
	    }
	boolean ret;
	if (0 <= pos) {
	    ret = true;
	    super.remove(pos);
	} else
	    ret = super.remove(o);

	if (ret)
	    treeManager.deletePredicate((Predicate) o);

	return ret;
    }

    @Override
    public void clear() {
	// Notifies before clearing because afterwards there is nothing left to iterate.
	for (Predicate p : this)
	    treeManager.deletePredicate(p);
	super.clear();
    }
}
