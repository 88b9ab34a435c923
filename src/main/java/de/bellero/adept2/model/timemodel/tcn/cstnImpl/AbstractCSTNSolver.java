package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import static de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
import static de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance.ZERO_TIME_DISTANCE;
import static de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase.LOWERCASE;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.Label.ChoiceVariable;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUReductionProjection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractSTNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Base solver for conditional networks whose edges carry sets of labeled values, kept as maps from
 * label to value. Subclasses supply processPath and solveComponent. The rules below edit those
 * maps in place.
 */
public abstract class AbstractCSTNSolver extends AbstractSTNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> {

	public AbstractCSTNSolver() {
		super();
	}

	public AbstractCSTNSolver(Level debugLevel) {
		super(debugLevel);
	}

	@Override
	protected Label mergeLabels(Label branch1, Label branch2) {
		return branch1.merge(branch2);
	}

	/**
	 * Apply all the simplification rules to produce a minimal set of
	 * {@link LabeledValue LabeledValues} with pairwise different
	 * {@link Label Labels}.
	 *
	 * @param labeledValueSet
	 *            the {@link LabeledValueSet} to simplify
	 * @return the simplified {@link LabeledValue LabeledValues}.
	 */
	public LabeledValueSet applySimplificationRules(LabeledValueSet labeledValueSet) {
		// A change is detected only by the number of labels. When that number is unchanged, the
		// original set instance is returned.
		Map<Label, LabeledValue> labels = DefaultLabeledValueSet.toMap(labeledValueSet);
		applySimplificationRules(labels);
		if (labels.size() != labeledValueSet.getLabeledValues().size()) {
			LabeledValueSet newLabeledValueSet = new DefaultLabeledValueSet(labels.values());
			assert !labeledValueSet.equals(newLabeledValueSet);

			assert debug(Level.FINER, "\tSimplifying %s to %s", labeledValueSet, newLabeledValueSet);
			return newLabeledValueSet;
		}
		else
			return labeledValueSet;
	}

	/**
	 * Runs both rules until a full pass changes nothing, because Rule 2 can add context labels
	 * that Rule 1 can then subsume. The map must not be empty, and the return value is true if any
	 * pass changed it.
	 */
	public boolean applySimplificationRules(Map<Label, LabeledValue> labels) {
		boolean changes = false;
		boolean localChanges = true;
		while (localChanges) {
			localChanges = false;
			localChanges |= redundantLabelEliminationRule1(labels);
			localChanges |= redundantLabelEliminationRule2(labels);
			changes |= localChanges;
		}
		assert labels.size() > 0;
		return changes;
	}

	/**
	 * Merge {@link Label Labels} that differ in exactly one {@link ChoiceVariable} into their common context if all
	 * options of that variable are covered.
	 *
	 * @param labels
	 *            the {@link LabeledValue LabeledValues} under consideration
	 */
	protected boolean redundantLabelEliminationRule2(Map<Label, LabeledValue> labels) {

		// Merges values whose labels differ only in one variable into the shared context once the
		// collected values reach that variable's option count. The context gets the maximum value,
		// and only entries equal to that maximum are dropped. For example, with two options, p:5
		// and not-p:3 add context:5, remove p:5 and keep not-p:3.
		boolean changes = false;

		Set<LabeledValue> markForAdd = new HashSet<LabeledValue>();
		Set<Label> markForRemoval = new HashSet<Label>();

		/*
		 * Create pairwise cross-product
		 */
		List<LabeledValue> list = new ArrayList<LabeledValue>(labels.values());

		Map<Label, Map<ChoiceVariable, Set<LabeledValue>>> map = new HashMap<Label, Map<ChoiceVariable, Set<LabeledValue>>>();
		ListIterator<LabeledValue> iter1 = list.listIterator();
		while (iter1.hasNext()) {
			LabeledValue v1 = iter1.next();
			// The last element has no partner left
			if (!iter1.hasNext())
				break;
			// iter2 starts after v1, so each unordered pair is visited once.
			ListIterator<LabeledValue> iter2 = list.listIterator(iter1.nextIndex());
			while (iter2.hasNext()) {
				LabeledValue v2 = iter2.next();

				ChoiceVariable diff = singlediff( v1.getLabel(), v2.getLabel() );

				/*
				 * Try to merge on this variable
				 */
				if (diff != null) {
					// The context is taken from v1's label; diff is removed from it.
					Label context = v1.getLabel().removeVariable(diff);
					Map<ChoiceVariable, Set<LabeledValue>> baseLabels = map.get(context);
					if (baseLabels == null) {
						baseLabels = new HashMap<ChoiceVariable, Set<LabeledValue>>();
						map.put(context, baseLabels);
					}
					Set<LabeledValue> choices = baseLabels.get(diff);
					if (choices == null) {
						choices = new HashSet<LabeledValue>( (diff.getOptions()*2) );
						baseLabels.put(diff, choices);
					}
					choices.add(v1);
					choices.add(v2);
				}
			}
		}

		for (Map.Entry<Label, Map<ChoiceVariable, Set<LabeledValue>>> m : map.entrySet()) {
			Label context = m.getKey();
			Map<ChoiceVariable, Set<LabeledValue>> choices = m.getValue();

			for (Map.Entry<ChoiceVariable, Set<LabeledValue>> entry : choices.entrySet()) {
				/*
				 * Is everything covered?
				 */
				if (entry.getKey().getOptions() != entry.getValue().size())
					continue;

				/*
				 * Find maximum of all.
				 */
				TimeDistance max = NEGATIVE_INFINITE_TIME_DISTANCE;
				TimeDistance distance = NEGATIVE_INFINITE_TIME_DISTANCE;
				for (LabeledValue l : entry.getValue()) {
					TimeDistance value = l.getValue();
					int compare = value.compareTo(max);
					if (compare > 0)
						max = value;
				}
				markForAdd.add(new DefaultLabeledValue(context, max));

				/*
				 * Mark for removal
				 */
				for (LabeledValue l : entry.getValue()) {
					TimeDistance value = l.getValue();
					int compare = value.compareTo(max);
					if (compare >= 0)
						markForRemoval.add(l.getLabel());
				}
			}
		}

		// Removal runs before addition, and addOrReplaceIfNecessary keeps the smaller value if the
		// context label is already present.
		for (Label lbl : markForRemoval)
			changes |= (labels.remove(lbl) != null);

		for (LabeledValue lbl : markForAdd)
			changes |= addOrReplaceIfNecessary( labels, lbl );

		assert labels.size() > 0 : "MarkForAdd: " + markForAdd + " | MarkForRemoval: " + markForRemoval;
		return changes;
	}

	/**
	 * Reduce a set of {@link Label Labels} if one {@link Label} subsumes another.
	 *
	 * @param labels
	 *            the {@link LabeledValue LabeledValues} under consideration
	 */
	protected boolean redundantLabelEliminationRule1(Map<Label, LabeledValue> labels) {
		// Removes every value that another value dominates. A removal goes through iter1, and the
		// break abandons iter2 right away, so no stale iterator is advanced. A value is never
		// compared with itself, and at least one value of any dominance chain stays.
		boolean changes = false;

		Iterator<LabeledValue> iter1 = labels.values().iterator();
		while (iter1.hasNext()) {
			LabeledValue v1 = iter1.next();
			Iterator<LabeledValue> iter2 = labels.values().iterator();
			while (iter2.hasNext()) {
				LabeledValue v2 = iter2.next();

				/*
				 * Do not compare object two itself and make sure not to check twice "a <= b" or "b <= a" to prevent
				 * reduction to empty label.
				 */
				if (v1 == v2 || !v2.dominates(v1))
					continue;

				assert debug(Level.FINEST, "\tRLE1: Removing label %s because it subsumes %s", v1, v2);

				iter1.remove();
				changes = true;
				break;
			}
		}
		assert labels.size() > 0;
		return changes;
	}

	/**
	 * Return the {@link ChoiceVariable choice variables} in which the given two labels are
	 * conflicting in their observations.
	 *
	 * @param label1
	 *            the first {@link Label} to compare
	 * @param label2
	 *            the second {@link Label} to compare
	 * @return a set of {@link ChoiceVariable choice variables} for which the given labels are contradicting
	 */
	protected Set<ChoiceVariable> conflictLiterals(Label label1, Label label2) {
		Proposition prop1 = (Proposition) label1;
		Proposition prop2 = (Proposition) label2;

		Set<ObservationBinding> observations1 = prop1.getObservations();
		Set<ObservationBinding> observations2 = prop2.getObservations();

		// Each binding of label1 is compared with the first binding of label2 on the same
		// variable. Variables bound in only one label are never reported. Both labels must be
		// Propositions, or the casts fail.
		Set<ChoiceVariable> conflicts = new HashSet<ChoiceVariable>();

		for (ObservationBinding l1 : observations1)
			for (ObservationBinding l2 : observations2)
				if (l1.getVariable().equals(l2.getVariable())) {
					// Only the first binding of the same variable is compared
					if (l1.getValue() != l2.getValue())
						conflicts.add(l1.getVariable());
					break;
				}

		return conflicts;
	}

	/**
	 * Returns the unique literal over which two observations differ.
	 *
	 * @param label1
	 *            the first {@link Proposition}
	 * @param label2
	 *            the second {@link Proposition}
	 * @return the {@link ChoiceVariable} if there exists only one contradiction between the two {@link Proposition
	 *         labels} and otherwise <code>null</code>
	 */
	protected ChoiceVariable singlediff(Label label1, Label label2) {
		Proposition prop1 = (Proposition) label1;
		Proposition prop2 = (Proposition) label2;

		Set<ObservationBinding> observations1 = prop1.getObservations();
		Set<ObservationBinding> observations2 = prop2.getObservations();

		// Labels with different numbers of bindings never yield a single difference. Zero or
		// several conflicts also give null.
		if (observations1.size() != observations2.size())
			return null;

		Set<ChoiceVariable> conflicts = conflictLiterals(label1, label2);
		if (conflicts.size() == 1)
			return conflicts.iterator().next();

		return null;
	}

	/**
	 * If the {@link Label} {@link Label#satisfiable(Label) satisfies} the two {@link LabeledTimePoint nodes} Q and T,
	 * then {@link #addOrReplaceIfNecessary(java.util.Map, LabeledValue)} is called.
	 *
	 * @param Q
	 *            the first {@link LabeledTimePoint}
	 * @param T
	 *            the second {@link LabeledTimePoint}
	 * @param labels
	 *            the {@link Collection} of {@link LabeledValue LabeledValues} between Q and T
	 * @param label
	 *            the new {@link LabeledValue} that is to be added or checked for potential duplicates
	 */
	protected void addOrReplaceIfNecessary(LabeledTimePoint Q, LabeledTimePoint T, Map<Label, LabeledValue> labels,
			LabeledValue label) {
		// Values that conflict with either node's label are dropped. The log call is not under
		// assert, so it always runs.
		if (Q.getLabel().satisfiable(label.getLabel()) && T.getLabel().satisfiable(label.getLabel()))
			addOrReplaceIfNecessary(labels, label);
		else
			debug( Level.SEVERE, "\tDropping %s because the Label is inconsistent with the nodes!", label );
	}

	/**
	 * Computes {@link LabeledValue LabeledValues} pairwise as the intersection over the given {@link LabeledValueSet
	 * labeledValues} op1 and the {@link Map} of {@link LabeledValue LabeledValues} op2. The intersection ensures
	 * pairwise different labels in the result.
	 *
	 * @param op1
	 *            the first {@link LabeledValueSet set of LabeledValues}
	 * @param op2
	 *            the second {@link Map} of {@link LabeledValue LabeledValues}
	 * @return the {@link Map} in which for every {@link Label} exactly one {@link LabeledValue LabeledValue} is
	 *         contained.
	 */
	public Map<Label, LabeledValue> intersect(LabeledValueSet op1, Map<Label, LabeledValue> op2) {
		// With a null op1 the op2 map itself is returned and no merging takes place.
		if (op1 == null)
			return op2;

		ArgChecks.checkForNull(op2, "op2");

		Map<Label, LabeledValue> labels = DefaultLabeledValueSet.toMap(op1);

		Collection<LabeledValue> lvs_op2 = op2.values();
		for (LabeledValue l_op2 : lvs_op2) {
			Label label = l_op2.getLabel();
			LabeledValue existingValue = labels.get(label);
			// For a label present on both sides, the smaller value is kept.
			if (existingValue != null) {
				LabeledValue newValue = merge(l_op2, existingValue);
				if (existingValue != newValue)
					labels.put(label, newValue);
			}
			else {
				/*
				 * Check for dominance among the existing ones.
				 */
				boolean foundGeneralization = false;
				// An existing value that dominates the new one stops the insertion. Existing
				// values that the new one dominates are removed as they are met.
				Iterator<LabeledValue> iterator = labels.values().iterator();
				while (iterator.hasNext()) {
					LabeledValue lbl = iterator.next();
					if (lbl.dominates(l_op2)) {
						foundGeneralization = true;
						break;
					}
					else if (l_op2.dominates(lbl)) {
						iterator.remove();
					}
				}
				if (!foundGeneralization)
					labels.put(label, l_op2);
			}
		}
		assert debug(Level.FINER, "\tIntersect LabeledValueSet\t (%s) \\cap (%s) = (%s)", op1, op2, labels.values());
		return labels;
	}

	/**
	 * Returns the {@link LabeledValue} with the smaller value of the two given {@link LabeledValue LabeledValues}.
	 *
	 * @param newValue
	 *            the new {@link LabeledValue}
	 * @param oldValue
	 *            the existing {@link LabeledValue}
	 * @return the new {@link LabeledValue}, if its value is smaller than the one of the previous {@link LabeledValue},
	 *         otherwise the previous {@link LabeledValue}
	 */
	public LabeledValue merge(LabeledValue newValue, LabeledValue oldValue) {
		// Ties keep oldValue, so callers can compare the result by identity to detect a change.
		// For example, old 5 and new 3 gives new; old 3 and new 3 gives old.
		int compare = oldValue.getValue().compareTo(newValue.getValue());
		if (compare > 0)
			return newValue;
		return oldValue;
	}

	/**
	 * If the {@link Map} contains no {@link LabeledValue LabeledValues} which have the same {@link Label} as the given
	 * {@link LabeledValue}, then the new value is added. Otherwise, the best of both {@link LabeledValue LabeledValues}
	 * is chosen according to {@link #merge(LabeledValue, LabeledValue)}.
	 *
	 * @param labels
	 *            the {@link LabeledValue LabeledValues} which are to be considered for all future operations between P
	 *            and Q.
	 * @param newValue
	 *            the {@link LabeledValue LabeledValues} that is to be added or checked for potential duplicates
	 * @return {@link Boolean} value indicating whether the given {@link Map} has been modified
	 */
	public boolean addOrReplaceIfNecessary(Map<Label, LabeledValue> labels, LabeledValue newValue) {
		// Returns true only on insertion or on a strictly smaller value. An equal value leaves the
		// map unchanged.
		boolean changes = false;
		Label label = newValue.getLabel();
		LabeledValue oldValue = labels.get(label);
		if (oldValue != null) {
			LabeledValue value = merge(newValue, oldValue);
			if (value != null && value != oldValue) {
				labels.put(label, value);
				changes = true;
			}
		}
		else {
			labels.put(label, newValue);
			changes = true;
		}
		return changes;
	}

	protected LabeledEdge createEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledValueSet labeledValueSet, boolean controledge, boolean implicit, TCNEdge.FlowDirection flowDirection) {
		// Factory for edges; subclasses can return another LabeledEdge type.
		return new DefaultLabeledEdge(from, to, labeledValueSet, controledge, implicit, flowDirection);
	}

	/**
	 * Performs all proposition modification rules. The proposition modification rules are
	 * 
	 * R0: ((P, w), beta)&gamma&gamma_P -> > w:beta&gamma iff w <= 0
	 * 
	 * R1: (X, (x, alpha&beta)) && (P, (p, beta&gamma))-->(X, (x, beta&gamma)) iff x - p &ge; w, w &le; 0
	 * (X, (x, alpha&beta)) && (P, (p, beta&gamma))-->(X, (-p, (alpha&beta&gamma))') iff x - p &ge; w, w &le; 0 iff
	 * beta&gamma passes p --> ("operation fails")
	 * 
	 * R2: (Y, (y, alpha&beta)) && (P, (p, beta&gamma))-->(Y, (y, beta&gamma)) iff y - p &le; w, w &le; 0 iff alpha has
	 * an enabling guard && beta&gamma passes p
	 * (Y, (y, alpha&beta)) && (P, (p, beta&gamma))-->(Y, (-p, (alpha&beta&gamma))') iff y - p &le; w, w &le; 0 iff
	 * alpha merges with w --> negation.
	 * 
	 * Analogously, decision points may be moved down iff no conflict should occur with the guard - or if it may occur
	 * before an observation time point. This accounts for R3.
	 * 
	 * R3: (P, (p, beta&gamma)) && (X, (-w, alpha&beta))-->(P, (p, beta&gamma)) iff p - w &le; 0
	 * (P, (p, beta&gamma)) && (X, (-w, alpha&beta))-->(-w, (alpha&beta&gamma))'
	 * 
	 * @param cstnu
	 *            the {@link CSTN} containing the edges
	 * @param Q
	 *            the source {@link LabeledTimePoint}
	 * @param S
	 *            the intermediate {@link LabeledTimePoint}
	 * @param T
	 *            the target {@link LabeledTimePoint}
	 * @param labeledValuesQT
	 *            the {@link LabeledValue LabeledValues} between Q and T
	 * @throws TCNInconsistencyException
	 *             if the network is inconsistent
	 */
	protected void applyPropositionModificationRules(CSTN cstnu, LabeledTimePoint Q, LabeledTimePoint S, LabeledTimePoint T,
			Map<Label, LabeledValue> labeledValuesQT) throws TCNInconsistencyException {
		// The order matters, because every rule edits labeledValuesQT in place and the next rule
		// sees that result. The nodes also play different roles: R1 takes (Q, S) as (X, P), R2
		// takes (Q, T) as (X, P), and R3 takes S as P, T as X and Q as Y.
		propositionModificationRuleR0( Q, T, labeledValuesQT );
		propositionModificationRuleR1( cstnu, Q, S, labeledValuesQT );
		propositionModificationRuleR2( cstnu, Q, T, labeledValuesQT );
		propositionModificationRuleR3( cstnu, S, T, Q, labeledValuesQT );
	}

	/**
	 * In contrast to R1 and R2, we have a forward inference from X to P to Y. In other other words, if X makes
	 * P occur after Y, then there is no direct need to involve alpha as the conjunction for P and beta. If beta is
	 * satisfiable according to alpha, then we do not need to label an edge by alpha. If we want to provide an execution
	 * strategy, we may also inject a {@link ChoiceVariable} for this purpose.
	 */
	public void propositionModificationRuleR3(CSTN cstnu, LabeledTimePoint P, LabeledTimePoint X, LabeledTimePoint Y,
			Map<Label, LabeledValue> labeledValuesYX) {
		// Acts only when P is an observation point and an edge P->X exists; the edge values of
		// P->X are the partners.
		assert P != null;
		assert X != null;
		if (!(P instanceof DefaultObservationTimePoint))
			return;
		DefaultObservationTimePoint oP = (DefaultObservationTimePoint) P;
		// Find PX
		LabeledEdge PX = cstnu.getEdge(P, X);
		if (PX == null)
			return;

		/*
		 * R3: Y<P<X: (P, (p, beta&gamma)) && (X, (-w, alpha&beta))-->(P, (p, beta&gamma)) iff p - w &le; 0
		 * (P, (p, beta&gamma)) && (X, (-w, alpha&beta))-->(-w, (alpha&beta&gamma))'
		 */

		// Check for condition Y<P
		LabeledEdge YP = cstnu.getEdge(Y, P);
		// If every value on Y->P is negative, R3 is skipped entirely. An edge Y->P whose value set
		// is empty also leaves after true and skips R3.
		if (YP != null) {
			boolean after = true;
			for (LabeledValue l_YP : YP.getValue().getLabeledValues()) {
				if (l_YP.getValue().compareTo(ZERO_TIME_DISTANCE) >= 0) {
					after = false;
					break;
				}
			}
			if (after) {
				assert debug(Level.FINER, "Skipping RuleR3 for (%s->%s) because Y may only happen after P.", Y, X);
				return;
			}
		}

		List<LabeledValue> newValues = new ArrayList<LabeledValue>();
		// Values are removed through the iterator, and their replacements are collected in
		// newValues.
		for (Iterator<LabeledValue> iterator = labeledValuesYX.values().iterator(); iterator.hasNext();) {
			LabeledValue l_YX = iterator.next();
			// Skip contingent lower case activation time point constraints
			// since they should not be changed
			if (l_YX instanceof ContingentLabeledValue
					&& LOWERCASE.equals(((ContingentLabeledValue) l_YX).getCase()))
				continue;
			
			Label betaGammaP = l_YX.getLabel();
			// A label without a binding on P's variable stays the same after removal and is
			// skipped.
			Label betaGamma = betaGammaP.removeVariable( oP.getObservation() );
			/*
			 * Same label? Skip.
			 */
			if (betaGamma.equals( betaGammaP ))
				continue;
			Collection<LabeledValue> lvs_PX = PX.getValue().getLabeledValues();
			boolean foundSuitablePartner = false;
			for (LabeledValue l_PX : lvs_PX) {
				// Skip contingent constraints
				if (l_PX instanceof ContingentLabeledValue)
					continue;

				// If w <= 0, then skip
				TimeDistance w = l_PX.getValue().neg(); // -w
				// w is the negated P->X value, so only strictly negative P->X values pass. For
				// example, a P->X value of -4 gives w = 4; a value of 0 gives w = 0 and is
				// skipped.
				if (ZERO_TIME_DISTANCE.compareTo(w) >= 0)
					continue;

				// First check labels
				Label alphaBeta = l_PX.getLabel();
				if (!satisfiable(betaGamma, alphaBeta))
					continue;
				// Partners whose label mentions P's variable are not used.
				if (alphaBeta.containsVariable( oP.getObservation() ))
					continue;

				// P -p-> X : -w <= p
				TimeDistance v = l_YX.getValue().neg(); // -p
				// v is the negated Y->X value, and the rule needs v < w, else it retries with the
				// contingent value. For example, with Y->X = -2 and w = 4, v = 2 < 4 applies; with
				// Y->X = -5, v = 5 fails.
				if (v.compareTo(w) >= 0) {
					// We have a contingent value?
					if (!(l_YX instanceof ContingentLabeledValue))
						continue;

					// Then we need to check the contingent part
					v = ((ContingentLabeledValue) l_YX).getContingentValue().neg();
					// Check contingent case
					if (v.compareTo(w) >= 0)
						continue;
				}

				assert debug(Level.FINE, "Applying RuleR3 to PX: (%1$s->%2$s) = %3$s and YX: (%4$s->%2$s) = %5$s", P, X, l_PX, Y, l_YX);

				/*
				 * R3: (P, (p, beta&gamma)) &&(Y..X, (-w, alpha&beta))--> (Y..P, (p, beta&gamma)) iff p - w <= 0 (Y..P,
				 * (-w, (alpha&beta&gamma))')
				 */
				assert ZERO_TIME_DISTANCE.compareTo( l_PX.getValue() ) >= 0;
				assert w.compareTo( l_YX.getValue().neg() ) >= 0
						|| (l_YX instanceof ContingentLabeledValue && w.compareTo( ((ContingentLabeledValue) l_YX).getContingentValue().neg() ) >= 0);

				// The relabeled value is only produced when Y's own label does not mention P's
				// variable. Otherwise a warning is logged, but the alpha branch below still runs
				// and can still mark the value for removal.
				Label polarity = Y.getLabel();
				if (!polarity.containsVariable( oP.getObservation() )) {
					foundSuitablePartner = true;
					Label alphaBetaGamma = mergeLabels( betaGamma, alphaBeta );
					LabeledValue newLabeledValue = updateLabel( l_YX, alphaBetaGamma );
					assert debug(Level.FINER, "\tR3:\t\t Replacing %s by %s", l_YX, newLabeledValue);

					newValues.add( newLabeledValue );
				}
				else {
					assert debug( Level.WARNING, String.format( "WARNING: cannot apply R3 because of a label mismatch: %s vs. %s", PX, labeledValuesYX.values() ) );
				}

				// For alpha
				Label alpha = alphaBeta.removeLabel( betaGamma );
				// alpha is the partner's label minus betaGamma. Each negated piece of alpha is
				// merged with the original label betaGammaP, which still holds P's variable, and
				// keeps l_YX's value.
				if (!alpha.isEmptyLabel()) {
					foundSuitablePartner = true;
					Label notAlphaBetaGammaS;
					Label[] notAlpha = alpha.negate();
					for (Label nA : notAlpha) {
						notAlphaBetaGammaS = mergeLabels( nA, betaGammaP );
						LabeledValue newLabeledValue = updateLabel( l_YX, notAlphaBetaGammaS );
						newValues.add( newLabeledValue );
						assert debug(Level.FINER, "\tR3 (cont.):\t Replacing %s by %s", l_YX, newLabeledValue);
					}
				}
			}
			// Mark for removal if everything could be matched w/o modification
			if (foundSuitablePartner)
				iterator.remove();
		}
		// New values are added only after iteration, so the map is not changed behind the
		// iterator. When several replacements share a label, the smaller value wins.
		for (LabeledValue newValue : newValues) {
			addOrReplaceIfNecessary( labeledValuesYX, newValue );
		}
	}

	/**
	 * In contrast to R1, we have a forward inference from X to P to Y. In other other words, if X makes P occur after Y,
	 * then there is no direct need to involve alpha as the conjunction for P and beta. If beta is satisfiable according
	 * to alpha, then we do not need to label an edge by alpha. If we want to provide an execution strategy, we may also
	 * inject a {@link ChoiceVariable} for this purpose.
	 */
	public void propositionModificationRuleR2(CSTN cstnu, LabeledTimePoint X, LabeledTimePoint P,
			Map<Label, LabeledValue> labeledValuesQT) {
		assert X != null;
		assert P != null;
		// Like R3, it acts only when P is an observation point and an edge P->X exists. It has no
		// Y-before-P check.
		if (!(P instanceof DefaultObservationTimePoint))
			return;
		DefaultObservationTimePoint oP = (DefaultObservationTimePoint) P;
		// Find PX
		LabeledEdge PX = cstnu.getEdge(P, X);
		if (PX == null)
			return;

		/*
		 * R2: (P, (p, beta&gamma)) && (X, (w, alpha&beta))-->(P, (p, beta&gamma)) iff p - w <= 0 (P, (p, beta&gamma))
		 * && (X, (w, alpha&beta))-->(w, (alpha&beta&gamma))'
		 */
		List<LabeledValue> newValues = new ArrayList<LabeledValue>();
		for (Iterator<LabeledValue> iterator = labeledValuesQT.values().iterator(); iterator.hasNext();) {
			LabeledValue l_XP = iterator.next();
			// Skip contingent lower case activation time point constraints
			// since they should not be changed
			if (l_XP instanceof ContingentLabeledValue && LOWERCASE.equals(((ContingentLabeledValue) l_XP).getCase()))
				continue;

			Label betaGammaP = l_XP.getLabel();
			Label betaGamma = betaGammaP.removeVariable( oP.getObservation() );
			/*
			 * Same label? Skip.
			 */
			if (betaGamma.equals( betaGammaP ))
				continue;
			Collection<LabeledValue> lvs_PX = PX.getValue().getLabeledValues();
			boolean foundSuitablePartner = false;
			for (LabeledValue l_PX : lvs_PX) {
				// Skip contingent constraints
				if (l_PX instanceof ContingentLabeledValue)
					continue;
				// If w < 0, then skip
				TimeDistance w = l_PX.getValue().neg(); // -w
				// Unlike R1 and R3, R2 accepts w = 0, so a P->X value of 0 passes here.
				if (ZERO_TIME_DISTANCE.compareTo( w ) > 0)
					continue;

				// First check labels
				Label alphaBeta = l_PX.getLabel();
				if (!satisfiable(betaGamma, alphaBeta))
					continue;
				if (alphaBeta.containsVariable( oP.getObservation() ))
					continue;

				// P -p-> X : w <= p
				TimeDistance v = l_XP.getValue(); // p
				// R2 needs the X->P value p to be at least w. For example, with P->X = -3 (w = 3),
				// p = 5 passes, while p = 2 passes only if the contingent value is at least 3.
				if (v.compareTo( w ) < 0) {
					// We have a contingent value?
					if (!(l_XP instanceof ContingentLabeledValue))
						continue;
					// Then we need to check the contingent part
					v = ((ContingentLabeledValue) l_XP).getContingentValue();
					// Check contingent case
					if (v.compareTo( w ) < 0)
						continue;
				}

				assert ZERO_TIME_DISTANCE.compareTo( l_PX.getValue() ) >= 0;
				assert w.compareTo( l_XP.getValue() ) <= 0
						|| (l_XP instanceof ContingentLabeledValue && w.compareTo( ((ContingentLabeledValue) l_XP).getContingentValue() ) <= 0);
				Label polarity = X.getLabel();
				if (!polarity.containsVariable( oP.getObservation() )) {
					// We may be allowed to move the observation up the chain.
					foundSuitablePartner = true;
					Label alphaBetaGamma = mergeLabels(betaGamma, alphaBeta);
					LabeledValue newLabeledValue = updateLabel( l_XP, alphaBetaGamma );
					debug(Level.FINER, "\tR2:\t\t Replacing %s by %s", l_XP, newLabeledValue);

					newValues.add( newLabeledValue );
				}
				else {
					assert debug(Level.SEVERE, "ERROR: cannot apply R2 because of a label mismatch");
				}
				// For alpha
				Label alpha = alphaBeta.removeLabel( betaGamma );
				if (!alpha.isEmptyLabel()) {
					foundSuitablePartner = true;
					Label notAlphaBetaGammaP;
					Label[] notAlpha = alpha.negate();
					for (Label nA : notAlpha) {
						notAlphaBetaGammaP = mergeLabels( nA, betaGammaP );
						LabeledValue newLabeledValue = updateLabel( l_XP, notAlphaBetaGammaP );
						newValues.add( newLabeledValue );
						debug(Level.FINER, "R2 (cont.): Replacing %s by %s", l_XP, newLabeledValue);
					}
				}
			}
			// Mark for removal if everything could be matched w/o modification
			if (foundSuitablePartner)
				iterator.remove();
		}
		for (LabeledValue newValue : newValues) {
			addOrReplaceIfNecessary( labeledValuesQT, newValue );
		}
	}

	/**
	 * Relabels values between X and the node at P when a strictly negative P->X value w bounds
	 * them. Unlike R2 and R3, it has no check on the polarity of the target node's label.
	 */
	public void propositionModificationRuleR1(CSTN cstnu, LabeledTimePoint X, LabeledTimePoint P,
			Map<Label, LabeledValue> labeledValuesQT) {
		assert X != null;
		assert P != null;
		if (!(P instanceof DefaultObservationTimePoint))
			return;
		DefaultObservationTimePoint oP = (DefaultObservationTimePoint) P;
		// Find PX
		LabeledEdge PX = cstnu.getEdge(P, X);
		if (PX == null)
			return;

		/*
		 * R1 Y<X<P: (X, (x, alpha&beta)) && (P, (p, beta&gamma))-->(X, (x, beta&gamma)) iff x - p &ge; w, w &le; 0 (X,
		 * (x, alpha&beta)) && (P, (p,
		 * beta&gamma))-->(X, (-p, (alpha&beta&gamma))') iff x - p &ge; w, w &le; 0 iff beta&gamma passes p
		 * --"operation fails"
		 */
		List<LabeledValue> newValues = new ArrayList<LabeledValue>();
		for (Iterator<LabeledValue> iterator = labeledValuesQT.values().iterator(); iterator.hasNext();) {
			LabeledValue l_XY = iterator.next();
			// Skip contingent lower case activation time point constraints
			// since they should not be changed
			if (l_XY instanceof ContingentLabeledValue
					&& LOWERCASE.equals(((ContingentLabeledValue) l_XY).getCase()))
				continue;
			
			Label betaGammaP = l_XY.getLabel();
			Label betaGamma = betaGammaP.removeVariable( oP.getObservation() );
			/*
			 * Same label? Skip.
			 */
			if (betaGamma.equals( betaGammaP ))
				continue;
			Collection<LabeledValue> lvs_PX = PX.getValue().getLabeledValues();
			boolean foundSuitablePartner = false;
			for (LabeledValue l_PX : lvs_PX) {
				// Skip contingent constraints
				if (l_PX instanceof ContingentLabeledValue)
					continue;

				// If w <= 0, then skip
				TimeDistance w = l_PX.getValue().neg(); // -w
				if (ZERO_TIME_DISTANCE.compareTo( w ) >= 0)
					continue;

				// First check labels
				Label alphaBeta = l_PX.getLabel();
				if (!satisfiable(betaGamma, alphaBeta))
					continue;
				if (alphaBeta.containsVariable( oP.getObservation() ))
					continue;

				// X -x-> P : w = (-p).neg()
				TimeDistance v = l_XY.getValue(); // x
				// R1 needs x <= w. For example, with P->X = -4 (w = 4), x = 3 passes and x = 6
				// fails unless the contingent value is at most 4.
				if (v.compareTo( w ) > 0) {
					// We have a contingent value?
					if (!(l_XY instanceof ContingentLabeledValue))
						continue;
					// Then we need to check the contingent part
					v = ((ContingentLabeledValue) l_XY).getContingentValue();
					// Check contingent case
					if (v.compareTo( w ) > 0)
						continue;
				}

				// From this point on, we have found a suitable partner and will modify the value
				foundSuitablePartner = true;
				assert ZERO_TIME_DISTANCE.compareTo( l_PX.getValue() ) >= 0;
				assert w.compareTo( l_XY.getValue() ) >= 0
						|| (l_XY instanceof ContingentLabeledValue && w.compareTo( ((ContingentLabeledValue) l_XY).getContingentValue() ) >= 0);

				Label alphaBetaGamma = mergeLabels(betaGamma, alphaBeta);
				LabeledValue newLabeledValue = updateLabel( l_XY, alphaBetaGamma );
				debug(Level.FINER, "\tR1:\t\t Replacing %s by %s", l_XY, newLabeledValue);

				newValues.add( newLabeledValue );

				// For alpha
				Label alpha = alphaBeta.removeLabel( betaGamma );
				// With an empty alpha there is nothing to negate, so only the merged label is
				// produced for this partner.
				if (alpha.isEmptyLabel())
					continue;

				Label notAlphaBetaGammaS;
				Label[] notAlpha = alpha.negate();
				for (Label nA : notAlpha) {
					notAlphaBetaGammaS = mergeLabels(nA, betaGammaP);
					newLabeledValue = updateLabel( l_XY, notAlphaBetaGammaS );
					newValues.add( newLabeledValue );
					debug(Level.FINER, "R1 (cont.): Replacing %s by %s", l_XY, newLabeledValue);
				}
			}
			// Mark for removal if everything could be matched w/o modification
			if (foundSuitablePartner)
				iterator.remove();
		}
		for (LabeledValue newValue : newValues) {
			addOrReplaceIfNecessary( labeledValuesQT, newValue );
		}
	}

	/**
	 * Update the label of the given {@link LabeledValue}.
	 *
	 * @param labeledValue
	 *            the {@link LabeledValue} that should be updated
	 * @param label
	 *            the new {@link Label}
	 * @return a new {@link LabeledValue} with the specified {@link Label}
	 */
	protected LabeledValue updateLabel(LabeledValue labeledValue, Label label) {
		// The result is always a plain DefaultLabeledValue. A contingent input therefore loses its
		// case and contingent part, and later rules treat the relabeled value as ordinary.
		LabeledValue newLabeledValue = new DefaultLabeledValue(label, labeledValue.getValue());
		return newLabeledValue;
	}

	/**
	 * R0 combines the propositional reasoning with an optimization step that eliminates conditionals as early as
	 * possible by process knowledge.
	 *
	 */
	public void propositionModificationRuleR0(LabeledTimePoint P, LabeledTimePoint X,
			Map<Label, LabeledValue> labeledValuesQT) {
		// Drops P's variable from every value that is at most zero, or, for an upper-case
		// contingent value, whose contingent part is at most zero. For example, a value of -2 on
		// {p, q} becomes -2 on {q} when p is P's observation. Lower-case values are never changed.
		assert P != null;
		if (!(P instanceof DefaultObservationTimePoint))
			return;
		DefaultObservationTimePoint oP = (DefaultObservationTimePoint) P;
		List<LabeledValue> newValues = new ArrayList<LabeledValue>();
		for (Iterator<LabeledValue> iterator = labeledValuesQT.values().iterator(); iterator.hasNext();) {
			LabeledValue l_PX = iterator.next();
			// Check whether PX defines necessary precedence
			TimeDistance n_w = l_PX.getValue();
			boolean applicable = ZERO_TIME_DISTANCE.compareTo( n_w ) >= 0;
			// Check whether PX is an observation
			if (l_PX instanceof ContingentLabeledValue) {
				if (LOWERCASE.equals(((ContingentLabeledValue) l_PX).getCase()))
					applicable = false;
				else if (!applicable) {
					n_w = ((ContingentLabeledValue) l_PX).getContingentValue();
					applicable = ZERO_TIME_DISTANCE.compareTo( n_w ) >= 0;
				}
			}
			if (!applicable)
				continue;
			// Else we have to remove all choice variables introduced by the observationtimepoint!
			Label label = l_PX.getLabel().removeVariable( oP.getObservation() );
			// Label does not contain the observed variable
			if (label.equals( l_PX.getLabel() ))
				continue;

			// Just check consistency
			assert !(l_PX instanceof ContingentLabeledValue)
					|| ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(((ContingentLabeledValue) l_PX).getCase());
			assert ZERO_TIME_DISTANCE.compareTo( l_PX.getValue() ) >= 0
					|| (l_PX instanceof ContingentLabeledValue && ZERO_TIME_DISTANCE.compareTo( ((ContingentLabeledValue) l_PX).getContingentValue() ) >= 0);

			LabeledValue labeledValue = updateLabel( l_PX, label );
			// The old entry is removed here and the relabeled one is added after the loop. If the
			// shorter label already exists, addOrReplaceIfNecessary keeps the smaller of the two
			// values.
			iterator.remove();
			newValues.add( labeledValue );
			debug(Level.FINER, "\tR0:\t\t Replacing %s by %s (in connection with %s)", l_PX, labeledValue, oP);
		}
		for (LabeledValue newValue : newValues)
			addOrReplaceIfNecessary( labeledValuesQT, newValue );
	}

	/**
	 * Returns a new {@link LabeledValue} in which the two outgoing edges of an observation where combined. In order to
	 * avoid undesired side-effects with conditionals or other shrinking feature, we do this process fairly strict and
	 * thus only for complete nodes. A classical example for potential problems would be: OR-join (followed by a very
	 * short link) that follows an observationtimepoint.
	 * <p>
	 * Combine two edges ===> (P -x-> X) and (P -y-> Y) ===> * (P -max(x, y)-> Q): iff alpha and beta are contradicting,
	 * then we can combine them to zero if all observation variables introduced by alpha and beta are observed in P.
	 *
	 * @param l_XY
	 *            a {@link LabeledValue} between a {@link LabeledTimePoint} X and some other node Y
	 * @param l_YX
	 *            a {@link LabeledValue} between a {@link LabeledTimePoint} Y and X
	 *
	 * @return a new {@link LabeledValue} in which the two outgoing edges of X where combined if the given
	 *         {@link LabeledValue labeledValues} may be merged by this rule
	 */
	public LabeledValue observationCaseReduction(LabeledValue l_XY, LabeledValue l_YX, LabeledTimePoint P) {
		// Returns null unless all of these hold: P is an observation point, neither value is
		// contingent, the two labels contradict in exactly one variable decided at P, and 0 <= u <
		// v. For example, XY = 2 and YX = -5 give u = 2 and v = 5, so the result is 0 on the
		// merged remaining labels. XY = 5 with YX = -5 yields null.
		assert P != null;
		assert l_XY != null;
		assert l_YX != null;

		if (!(P instanceof DefaultObservationTimePoint))
			return null;
		if (l_XY instanceof ContingentLabeledValue)
			return null;
		if (l_YX instanceof ContingentLabeledValue)
			return null;

		// Check for conflict
		if (satisfiable(l_XY.getLabel(), l_YX.getLabel()))
			return null;

		Set<ChoiceVariable> conflictLiterals = conflictLiterals(l_XY.getLabel(), l_YX.getLabel());
		// Only simple switches
		if (conflictLiterals == null || conflictLiterals.size() != 1)
			return null;
		ChoiceVariable conflictLiteral = conflictLiterals.iterator().next();
		// Check whether P corresponds to the conflictLiteral.
		if (!conflictLiteral.getDecisionTimePoint().equals( P ))
			return null;
		// Check whether value of l_XY is smaller than l_YX so that it is unrequired to combine them
		// Semantics would be destroyed otherwise.
		TimeDistance u = l_XY.getValue();
		TimeDistance v = l_YX.getValue().neg();
		// Exit here if value of l_XY is < 0 || value of l_XY < value of l_YX
		if (u.compareTo( v ) >= 0 || ZERO_TIME_DISTANCE.compareTo( u ) > 0) {
			return null;
		}
		assert P instanceof DefaultObservationTimePoint;
		assert !(l_XY instanceof ContingentLabeledValue);
		assert !(l_YX instanceof ContingentLabeledValue);
		assert conflictLiteral.getDecisionTimePoint().equals( P );
		assert ZERO_TIME_DISTANCE.compareTo( u ) <= 0;
		assert u.compareTo( v ) < 0;

		// Combine edges!
		Label r_XY = ((Proposition) l_XY.getLabel()).removeVariable( conflictLiteral );
		Label r_YX = ((Proposition) l_YX.getLabel()).removeVariable( conflictLiteral );

		assert satisfiable( r_XY, r_YX );
		Label newLabel = mergeLabels(r_XY, r_YX);
		LabeledValue labeledValue = new DefaultLabeledValue( newLabel, ZERO_TIME_DISTANCE );
		debug(Level.FINER, "\tObservationCase:\t %s & %s -> %s", l_XY, l_YX, labeledValue);
		return labeledValue;
	}

	@Deprecated
	protected Map<LabeledTimePoint, Set<LabeledTimePoint>> collapseRigidComponents(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet,
			Set<LabeledTimePoint> nodes, Collection<Set<LabeledTimePoint>> rigidComponents) throws TCNInconsistencyException, InterruptedException {
		Map<LabeledTimePoint, Set<LabeledTimePoint>> collapsedComponents = new HashMap<LabeledTimePoint, Set<LabeledTimePoint>>();
		for (Set<LabeledTimePoint> rigidComponent : rigidComponents) {
			// Identify rigid component
			tightlyCoupleComponent( tcn, rigidComponent );
			// Count the number of observationtimepoints (oTP)
			Set<LabeledTimePoint> collapsedComponent = new HashSet<LabeledTimePoint>( rigidComponent );

			List<LabeledTimePoint> observationNodes = getObservationNodes( collapsedComponent );

			// Care about possible representatives
			LabeledTimePoint representative;
			// With no observation node any member represents the component. With several, the
			// first one does, and the other observation nodes are kept out of the collapsed set so
			// they stay in nodes.
			if (observationNodes.size() == 0) {
				representative = collapsedComponent.iterator().next(); // get some
			}
			else if (observationNodes.size() == 1) {
				representative = observationNodes.get( 0 );
			}
			else {
				representative = observationNodes.remove( 0 );
				collapsedComponent.removeAll( observationNodes );
			}

			collapsedComponent.remove( representative );
			collapsedComponents.put( representative, collapsedComponent );

			// nodes is changed here. The representative stays in it, and so do any extra
			// observation nodes.
			nodes.removeAll( collapsedComponent );
		}
		// Collapsing starts only after all representatives are chosen, so no component is
		// collapsed against a half-updated node set.
		for (Map.Entry<LabeledTimePoint, Set<LabeledTimePoint>> collapsedComponent : collapsedComponents.entrySet())
			collapseComponent( tcn, changeSet, nodes, collapsedComponent.getKey(), collapsedComponent.getValue() );
		return collapsedComponents;
	}

	@Deprecated
	protected void tightlyCoupleComponent(ChangeableCSTN tcn, Set<LabeledTimePoint> rigidComponent) throws TCNInconsistencyException, InterruptedException {
		// Components of one or two nodes are not solved; the projection is solved without a change
		// set.
		if (rigidComponent.size() > 2) {
			solveComponent( new CSTNUReductionProjection( tcn, rigidComponent ), null );
		}
	}

	@Deprecated
	protected void collapseComponent(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, Set<LabeledTimePoint> nodes, LabeledTimePoint representative,
			Set<LabeledTimePoint> componentToCollapse) throws TCNInconsistencyException {
		// Reduce all nodes
		for (LabeledTimePoint node : nodes) {
			if (node == representative)
				continue;

			// Each member is bypassed through the representative: node->member->representative and
			// representative->member->node are processed as paths.
			for (LabeledTimePoint nodeToReduce : componentToCollapse) {
				assert nodeToReduce != representative;

				LabeledEdge edgeToReduce;
				LabeledEdge rigidEdge;
				edgeToReduce = tcn.getEdge( node, nodeToReduce );
				if (edgeToReduce != null) {
					rigidEdge = tcn.getEdge( nodeToReduce, representative );
					if (rigidEdge != null)
						processPath( tcn, changeSet, new Path<LabeledTimePoint>( node, representative ), nodeToReduce );
				}
				edgeToReduce = tcn.getEdge( nodeToReduce, node );
				if (edgeToReduce != null) {
					rigidEdge = tcn.getEdge( representative, nodeToReduce );
					if (rigidEdge != null)
						processPath( tcn, changeSet, new Path<LabeledTimePoint>( representative, node ), nodeToReduce );
				}
			}
		}
	}

	/**
	 * Eliminate nodeToReduce by processing the given path.
	 *
	 * @param tcn
	 *            the {@link ChangeableCSTN} to work on
	 * @param changeSet
	 *            the {@link ChangeSet} that contains the potentially new neighbors
	 * @param path
	 *            the {@link Path} that should be used for reduction
	 * @param nodeToReduce
	 *            the {@link LabeledTimePoint} that should be replaced
	 * @throws TCNInconsistencyException
	 *             if the problem is inconsistent
	 */
	protected abstract boolean processPath(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, Path<LabeledTimePoint> path,
			LabeledTimePoint nodeToReduce) throws TCNInconsistencyException;

	@Deprecated
	protected void uncollapseRigidComponents(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, Collection<LabeledTimePoint> nodes,
			Map<LabeledTimePoint, Set<LabeledTimePoint>> collapsedComponents) {
		for (Map.Entry<LabeledTimePoint, Set<LabeledTimePoint>> collapsedComponent : collapsedComponents.entrySet()) {
			try {
				// Inconsistency is rethrown unchecked, so callers do not see
				// TCNInconsistencyException here.
				uncollapseComponent( tcn, changeSet, nodes, collapsedComponent.getKey(), collapsedComponent.getValue() );
			}
			catch (TCNInconsistencyException e) {
				throw new RuntimeException( e );
			}
		}
	}

	@Deprecated
	protected void uncollapseComponent(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, Collection<LabeledTimePoint> nodes,
			LabeledTimePoint representative, Set<LabeledTimePoint> collapsedNodes) throws TCNInconsistencyException {
		LabeledEdge repEdge1;
		LabeledEdge repEdge2;
		for (LabeledTimePoint n : nodes) {
			repEdge1 = tcn.getEdge( n, representative );
			repEdge2 = tcn.getEdge( representative, n );
			if (repEdge1 == null && repEdge2 == null)
				continue;

			// This is the inverse of collapseComponent: paths to and from each reduced node are
			// rebuilt through the representative. The result of processPath is not used.
			for (LabeledTimePoint reducedNode : collapsedNodes) {
				// Out-going edge
				if (repEdge1 != null) {
					LabeledEdge rigidEdge = tcn.getEdge( representative, reducedNode );
					if (rigidEdge != null)
						processPath( tcn, changeSet, new Path<LabeledTimePoint>( n, reducedNode ), representative );
				}
				// In-coming edge
				if (repEdge2 != null) {
					LabeledEdge rigidEdge = tcn.getEdge( reducedNode, representative );
					if (rigidEdge != null)
						processPath( tcn, changeSet, new Path<LabeledTimePoint>( reducedNode, n ), representative );
				}
			}
		}
	}

	/**
	 * Returns all observation time points from the given {@link LabeledTimePoint labeledTimePoints}.
	 *
	 * @param nodes
	 *            a collection of {@link LabeledTimePoint labeledTimePoints}
	 * @return a {@link List} of all observationtimepoints from the given {@link LabeledTimePoint labeledTimePoints}.
	 */
	protected List<LabeledTimePoint> getObservationNodes(Collection<LabeledTimePoint> nodes) {
		List<LabeledTimePoint> observationNodes = new ArrayList<LabeledTimePoint>();
		// The order of the input collection is kept; collapseRigidComponents relies on the first
		// element.
		for (LabeledTimePoint node : nodes)
			if (node instanceof DefaultObservationTimePoint)
				observationNodes.add( node );
		return observationNodes;
	}

	@Override
	protected boolean checkConsistency(LabeledValueSet value1, LabeledValueSet value2) {
		// Only pairs whose labels can hold together are checked, and the first inconsistent pair
		// returns false. Empty sets always give true.
		for (LabeledValue labeledValue1 : value1.getLabeledValues()) {
			for (LabeledValue labeledValue2 : value2.getLabeledValues()) {
				if (satisfiable( labeledValue1.getLabel(), labeledValue2.getLabel() ))
					if (!isConsistent( labeledValue1, labeledValue2 ))
						return false;
			}
		}
		return true;
	}

	/**
	 * Solves the given (projected) network.
	 */
	protected abstract void solveComponent(ChangeableCSTN tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException;

}
