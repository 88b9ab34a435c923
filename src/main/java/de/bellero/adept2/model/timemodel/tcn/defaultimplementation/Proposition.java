/*
 * Immutable conjunction of observation bindings, stored in a sorted set ordered by observation and
 * then value. satisfiable and merge walk two such sets in step, so they depend on that ordering to
 * line up bindings of the same variable. Every operation that changes content returns a new
 * Proposition, or this when nothing changed. The hash is computed once, which is safe because the
 * set cannot change.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.Label;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Labels consisting of ObservationBindings. These are called literals.
 */
public class Proposition implements Label {

    /** String representation o an empty label*/
    public static final String EMPTY_LABEL = "⊡";

    /** Label representing no option (special value). */
    public static final Proposition EMPTY_PROPOSITION = new Proposition();


    /**
     * Wrapped unmodifiable; it may hold at most one binding per variable, which the constructor's
     * assertion checks.
     */
    private final SortedSet<ObservationBinding> observations;
    /**
     * Computed once in the constructor; valid because observations never changes.
     */
    private int cachedHashCode;

    /**
     * Create a new Label.
     */
    private Proposition() {
        // Builds the empty label used by EMPTY_PROPOSITION.
        this(Collections.emptyList());
    }

    /**
     *  Create a new Label from a sequence of Literals.
     * @param literals to combine to a label
     */
    public Proposition (final ObservationBinding... literals) {
        this(Arrays.asList(literals));
    }

    /**
     *  Create a new Label
     * @param literals Literals to combine in a label
     */
    public Proposition (final Collection<ObservationBinding> literals) {
        // The TreeSet sorts and drops bindings equal by observation and value; two values for one
        // observation both stay, and the satisfiable assertion catches that.
        this.observations = Collections.unmodifiableSortedSet(new TreeSet<ObservationBinding>(literals));
        this.cachedHashCode = this.observations.hashCode();
        assert satisfiable(this);
    }

    @Override
    public String toString() {

        StringBuilder s = new StringBuilder();
        // Each binding is followed by a space; an empty label prints EMPTY_LABEL instead.
        if (observations.size()>0) {
            for(ObservationBinding l : this.observations) {
                s.append(l).append(" ");
            }
        }
        else {
            s.append(EMPTY_LABEL);
        }
        return s.toString();
    }

    /**The observations of this Label*/
    public Set<ObservationBinding> getObservations() {
        return this.observations;
    }

    @Override
    public int hashCode() {
        return this.cachedHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Set equality uses binding equality, so edge codes do not matter.
        if (obj instanceof Proposition) {
            Proposition other = (Proposition) obj;


            return this.observations.equals(other.observations);
        }
        return super.equals(obj);
    }


    /**
     * True when every binding of label2 is in this label; the empty label is subsumed by all
     * labels. The argument must be a Proposition or the cast fails.
     */
    @Override
    public boolean subsumes(Label label2) {
        Proposition prop2 = (Proposition)label2;
        if (prop2.isEmptyLabel()) return true;

        for (ObservationBinding l2 : prop2.observations) {

            if (!this.observations.contains(l2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Two labels are satisfiable together unless they bind some shared variable to different
     * values. For example, {A=0,B=1} and {B=1,C=2} are satisfiable, but {A=0} and {A=1} are not.
     */
    @Override
    public boolean satisfiable(final Label other) {
        if (!(other instanceof Proposition)) {
            throw new IllegalArgumentException("first argument must be a proposition");
        }
        Proposition p2 = (Proposition) other;
        final SortedSet<ObservationBinding> literals1 = this.observations;
        final SortedSet<ObservationBinding> literals2 = p2.observations;
        Iterator<ObservationBinding> iterator1 = literals1.iterator();
        Iterator<ObservationBinding> iterator2 = literals2.iterator();

        // Merge-walk over both sorted sets: the iterator holding the smaller variable advances
        // until both point at the same variable.
        while (iterator1.hasNext() && iterator2.hasNext()) {

            ObservationBinding l1 = iterator1.next();


            ObservationBinding l2 = iterator2.next();

            int compareTo = l1.getVariable().compareTo(l2.getVariable());
            while (compareTo != 0) {

                // If one side runs out before a match, no further shared variable can exist.
                if (compareTo > 0 && iterator2.hasNext()) {
                    l2 = iterator2.next();
                }
                else if (compareTo < 0 && iterator1.hasNext()) {
                    l1 = iterator1.next();
                }
                else if (!iterator1.hasNext() || !iterator2.hasNext()) {
                    // every thing was fine
                    return true;
                }
                compareTo = l1.getVariable().compareTo(l2.getVariable());
            }

            assert l1.getVariable().equals(l2.getVariable());

            // Same variable with different chosen options is a contradiction.
            if (l1.getValue() != l2.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Conjoins two labels, returning the other operand as-is when one is empty. Conflicting values
     * for the same variable throw IllegalArgumentException.
     */
    @Override
    public Label merge(Label other) {
        if (!(other instanceof Proposition)) {
            throw new IllegalArgumentException("first argument must be a proposition");
        }
        if (isEmptyLabel()) {
            return other;
        }
        else if (other.isEmptyLabel()) {
            return this;
        }

        Proposition prop2 = (Proposition) other;
        List<ObservationBinding> lit  = new ArrayList<ObservationBinding>(this.observations.size() + prop2.observations.size());

        lit.addAll(this.observations);

        // The list is kept sorted, because the forward scan below relies on it to find shared
        // observations. A shared observation with a different value throws; with the same value
        // it is skipped.
        ListIterator<ObservationBinding> iterator = lit.listIterator();
        // The list iterator only moves forward across bindings of prop2. Each search starts where
        // the last one stopped, which works because both inputs are sorted.
        for (ObservationBinding l2 : prop2.observations) {
            ObservationBinding lx;
            int compareTo=0;
            if (iterator.hasNext()) {
                lx = iterator.next();

                compareTo = lx.getVariable().compareTo(l2.getVariable());

                while (compareTo < 0 && iterator.hasNext()) {
                    lx = iterator.next();
                    compareTo = lx.getVariable().compareTo(l2.getVariable());
                }
                if (compareTo == 0) {
                    if(lx.getValue()!=l2.getValue()){
                        throw new IllegalArgumentException(String.format("Cannot merge %s and %s because they are not satisfiable", this, other));
                    }
                    continue;
                }
                if (compareTo > 0) {
                    // Steps back so the add inserts before the larger binding rather than after
                    // it.
                    iterator.previous();
                }
            }
            // Reached when the variable is new; at the end of the list this appends.
            iterator.add(l2);
        }
        // The TreeSet in the constructor re-sorts the list, so exact insert positions only matter
        // for the scan.
        return new Proposition(lit);
    }



    /**
     * Returns every full assignment of this label's variables except its own; each variable ranges
     * over all its options. For two variables with 2 options and label {A=0,B=1}, the loop yields
     * {A=1,B=1}, {A=1,B=0} and {A=0,B=0}, and skips {A=0,B=1}. The empty label throws.
     */
    @Override
    public Label[] negate() {

        Set<Label> res = new HashSet<Label>();

        final SortedSet<ObservationBinding> literalSet = this.observations;
        ObservationBinding[] literals = literalSet.toArray(new ObservationBinding[literalSet.size()]);

        if (literals.length == 0) {
            throw new IllegalStateException("Empty Label cannot be negated");
        }
        // gen works as a mixed-radix counter; each digit counts down from the option count to 1,
        // and digit value minus 1 is the option index.
        int[] gen = new int[literals.length];
        int[] genBase = new int[literals.length];

        for(int i=0;i<gen.length;i++) {
            ObservationBinding lg = literals[i];
            gen[i] = lg.getVariable().getOptions();
            genBase[i] = gen[i];
        }

        int pos = gen.length-1;
        while (pos>=0) {
            boolean diff = false;
            ObservationBinding [] lt = new ObservationBinding[gen.length];

            for(int i=0;i<lt.length;i++) {
                ObservationBinding baseLit = literals[i];

                int branchID = baseLit.getValue();
                int one = branchID+1;
                // A candidate is kept only if at least one digit differs from this label's value.
                if (one != gen[i]) {
                    diff = true;
                }

                // Generated bindings carry Long.MIN_VALUE as edge code; equality ignores it, so
                // the HashSet still deduplicates.
                lt[i] = ObservationBinding.createObservationBinding(baseLit.getVariable(), Long.MIN_VALUE, gen[i]-1);
            }
            if (diff) {
                res.add(new Proposition(lt));
            }
            gen[pos]--;

            // When the last digit is used up, this borrows from the nearest earlier digit with
            // options left and resets all later digits to full.
            if (gen[pos] <= 0) {
                while ((--pos >= 0 && --gen[pos] <=0)) {
                    // step back to the next counter that still has options left
                }
                // pos falls below zero only after the first digit is exhausted, which ends the
                // loop.
                if (pos>=0) {

                    System.arraycopy(genBase, pos+1, gen, pos+1, gen.length-1-pos);
                    pos = gen.length-1;
                }
            }
        }

        return res.toArray(new Label[res.size()]);
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.tcn.Label#removeVariable(de.bellero.adept2.model.timemodel.tcn.Label.ChoiceVariable)
     */
    @Override
    public Label removeVariable(ChoiceVariable other) {
        // The variable is matched by reference, not equals. Returns this when no binding used it.
        if (!(other instanceof Observation)) {
            throw new IllegalArgumentException("first argument must be an Observation "+other.getClass());
        }
        SortedSet<ObservationBinding> reducedLiterals = new TreeSet<ObservationBinding>();
        for(ObservationBinding l : this.observations) {
            if (other != l.getVariable()) {
                reducedLiterals.add(l);
            }
        }
        if (reducedLiterals.size() != this.observations.size()) {
            return new Proposition(reducedLiterals);
        }
        else {
            return this;
        }

    }

    @Override
    public Label removeLabel(Label other) {
        if (!(other instanceof Proposition)) {
            throw new IllegalArgumentException("first argument must be an Observation");
        }
        assert satisfiable(other);

        Proposition proposition = (Proposition)other;

        // removeAll matches by observation and value, so a binding with the same variable but
        // another value stays.
        SortedSet<ObservationBinding> reduceLiterals = new TreeSet<ObservationBinding>(this.observations);
        if (reduceLiterals.removeAll(proposition.observations)) {
            return new Proposition(reduceLiterals);
        }
        else {
            return this;
        }
    }


    @Override
    public boolean isEmptyLabel()
    {
        if (this.observations.size()==0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Matches by reference, unlike getBinding and addVariableBinding, which use equals.
     */
    @Override
    public boolean containsVariable(ChoiceVariable other)
    {
        for(ObservationBinding l : this.observations) {
            if (other == l.getVariable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adding a binding the label already has returns this; a different value for a bound variable
     * throws. Any argument other than an ObservationBinding fails the cast.
     */
    @Override
    public Label addVariableBinding(ChoiceVariableBinding choiceVariable)
    {
        ObservationBinding observation = (ObservationBinding)choiceVariable;
        // find literal of same variable
        for(ObservationBinding lx : this.observations) {
            if (lx.getVariable().equals(observation.getVariable())) {
                if (lx.getValue()!=observation.getValue()){
                    throw new IllegalArgumentException(String.format("Cannot append %s and %s because result is not satisfiable", this, observation));
                }

                return this;
            }
        }
            SortedSet<ObservationBinding> lit = new TreeSet<ObservationBinding> ();
            lit.addAll(this.observations);
            lit.add(observation);
            return new Proposition(lit);

    }

    @Override
    public ChoiceVariableBinding getBinding(ChoiceVariable variable)
    {
        // Returns the first binding whose variable equals the argument, or null. At most one can
        // match in a satisfiable label.
        for(ChoiceVariableBinding binding : this.observations) {
            if (binding.getVariable().equals(variable)) {
                return binding;
            }
        }
        return null;
    }
}
