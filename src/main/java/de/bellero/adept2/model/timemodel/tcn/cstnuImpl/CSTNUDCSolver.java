/*
 * Checks a CSTNU for controllability by labeled path propagation. solve resets per-run state and
 * returns an already-controllable model untouched. Otherwise it runs the model through
 * preProcessing, internalSolveComponent and postProcessing, then marks the result controllable.
 * internalSolveComponent works in rounds over a queue of node pairs and re-derives every edge
 * passing through a queued pair with processPath. processPath builds candidates with the no-case,
 * upper-case, lower-case, cross-case and observation rules, intersects them with the existing
 * edge, applies label removal and optional simplification, and writes changes through
 * updateConstraint. The fields updateCount, changedEdges and allMax are per-instance state shared
 * between the round loop and updateConstraint, so concurrent solves on one instance would share
 * them.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.AbstractCSTNSolver;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.LabelBasedPC2Solver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

/**
 * Overrides the inherited CSTN propagation hooks (solveComponent, processPath, isConsistent,
 * updateLabel, merge and the second redundant-label rule). This lets contingent values with a
 * case, a trigger and a contingent value be carried alongside ordinary labeled values.
 */
public class CSTNUDCSolver extends AbstractCSTNSolver implements
		TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> {

	/**
	 * Counts updateConstraint calls; reset by solve and at the start of every round, so after a
	 * round it holds that round's number of writes for the debug log.
	 */
	protected int updateCount;
	/**
	 * Built from the model at the start of internalSolveComponent; each written edge is passed to
	 * its removeDelta. While null (after solve's reset and before creation), updateConstraint
	 * skips it.
	 */
	protected CSTNUAllMaxProjection allMax;
	/**
	 * Starts as the model's reported changes, which seed the first queue, and is replaced by a
	 * fresh list each round; updateConstraint appends every written edge while it is non-null.
	 */
	protected Collection<LabeledEdge> changedEdges;
	/**
	 * Static and public, so changing it affects every instance; when false, processPath skips
	 * applySimplificationRules and keeps the unsimplified value map.
	 */
	public static boolean SIMPLIFY = true;

	public CSTNUDCSolver() {
		super();
	}
	
	public CSTNUDCSolver(Level debugLevel) {
		super(debugLevel);
	}
	
	/**
	 * Delegates with a null change set, so no changes are logged.
	 */
	@Override
	public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn)
			throws TCNInconsistencyException, InterruptedException {
		return solve(tcn, null);
	}

	/**
	 * Only ChangeableCSTNU models are accepted; any other network raises IllegalArgumentException,
	 * and the cast of the result back to T is unchecked.
	 */
	@Override
	public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn,ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
		if (tcn instanceof ChangeableCSTNU) {
			return (T)solve((ChangeableCSTNU)tcn, changeSet);
		} else {
			throw new IllegalArgumentException();
		}		
	}
	
	/**
	 * Delegates with a null change set, so no changes are logged.
	 */
	public ChangeableCSTNU solve(ChangeableCSTNU cstnu) throws TCNInconsistencyException, InterruptedException {
		return solve(cstnu, null);
	}
	
	public ChangeableCSTNU solve(ChangeableCSTNU model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
		// Reset first so counts, changed edges and the projection of an earlier run on this
		// instance can't leak into this one.
		this.allMax = null;
		this.updateCount = 0;
		this.changedEdges = null;
		
		// A model already flagged controllable skips propagation entirely.
		if (model.isControllable())
			return model;
		
		ChangeableCSTNU cstnu = preProcessing(model);
		
		// Solve
		internalSolveComponent(cstnu, changeSet);
				
		ChangeableCSTNU result = postProcessing(cstnu);		
		// Reached only when propagation ends without an exception; an inconsistency or the cutoff
		// leaves the flag unset.
		result.setControllable();
		
		return result;
	}

	/**
	 * Identity hook; a subclass may return another model, and that is the one flagged controllable
	 * and returned.
	 */
	protected ChangeableCSTNU postProcessing(ChangeableCSTNU cstnu) {
		return cstnu;
	}

	/**
	 * Identity hook; whatever it returns is the model that gets propagated.
	 */
	protected ChangeableCSTNU preProcessing(ChangeableCSTNU cstnu) {
		return cstnu;
	}

	/**
	 * Routes the inherited entry point to the CSTNU propagation; a model that isn't a
	 * ChangeableCSTNU fails the cast with ClassCastException.
	 */
	@Override
	protected void solveComponent(ChangeableCSTN model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
		internalSolveComponent((ChangeableCSTNU)model, changeSet);
	}

	/**
	 * Runs rounds until one changes nothing or the number of changing rounds reaches the cutoff.
	 * Each round drains the queue filled by the previous one. A pair whose edge gets updated is
	 * queued for the next round unless it is still pending in the current one. A quiet round means
	 * controllable; reaching the cutoff throws TCNInconsistencyException.
	 */
	protected void internalSolveComponent(ChangeableCSTNU model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
		Collection<LabeledTimePoint> nodes = model.getTimePoints();
		// At least 1, so a model without observations still gets a non-zero bound.
		BigInteger observationCount = BigInteger.valueOf(Math.max(model.getObservations().size(), 1));
		BigInteger nodeCount = BigInteger.valueOf(nodes.size());
		// Set from the total node count, the same value as nodeCount.
		BigInteger contingentNodeCount = BigInteger.valueOf(nodes.size());
		// Bound = observations × (n² + n·c + c) × n⁴. Example: 3 nodes and 2 observations give n =
		// c = 3, 9 + 9 + 3 = 21, 21 × 81 = 1701, × 2 = 3402 rounds.
		BigInteger cutoffBound = observationCount.multiply(
										// constraintCount
										nodeCount.pow(2).add(nodeCount.multiply(contingentNodeCount)).add (contingentNodeCount).
										// maxSize of a label
										multiply(nodeCount.pow(4)));

		long cutoff;
		// BigInteger.compareTo returns 1 when greater, so a bound above Long.MAX_VALUE is clamped
		// instead of letting longValue() keep only its low 64 bits.
		if (cutoffBound.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) == 1) {
			// The message goes through assert and is logged only with assertions enabled; the
			// clamp below always happens.
			assert debug(Level.SEVERE, "Overflow detected when calculating cuttOff Bound." +
					"Limiting cutOff Bound to Long.MAX_VALUE." +
					"Note: The algorithm might not give accurate results in case cutoffBound is reached.");
			cutoff = Long.MAX_VALUE;
		}
		else 
			cutoff = cutoffBound.longValue();

		LabelBasedPC2Solver tcSolver = new LabelBasedPC2Solver();
		// Created before any write so updateConstraint can call removeDelta from the first round
		// on.
		allMax = new CSTNUAllMaxProjection(model);

		int nodeSize = nodes.size();
		Queue<Path<LabeledTimePoint>> nextQueue = new de.bellero.adept2.model.timemodel.tools.DuplicateFreeQueue<Path<LabeledTimePoint>>(nodeSize * nodeSize * 2);
		// If the model reports changed edges, only their endpoint pairs seed the queue; otherwise
		// getInitialPaths fills it.
		changedEdges = model.getChanges();
		if (changedEdges != null) {
			for (LabeledEdge e : changedEdges) {
				nextQueue.add(new Path<LabeledTimePoint>(e.getSourceNode(), e.getTargetNode()));
			}
		}
		else {
			getInitialPaths(nodes, nextQueue);
		}

		// Counts rounds that updated at least one edge; a quiet round breaks out before
		// incrementing.
		long iter = 0;
		while (iter < cutoff) {
			// isInterrupted doesn't clear the thread's interrupt flag, so callers still see it
			// after catching the InterruptedException.
			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();
			
			assert debug(Level.FINE, "Iteration %s", iter);
			this.updateCount = 0;

			if (Thread.currentThread().isInterrupted())
				throw new InterruptedException();

			// The round drains what the previous round queued while new work goes into a fresh
			// queue, and a fresh changed-edge list collects this round's writes.
			Queue<Path<LabeledTimePoint>> currentQueue = nextQueue;
			nextQueue = new de.bellero.adept2.model.timemodel.tools.DuplicateFreeQueue<Path<LabeledTimePoint>>(nodeSize * nodeSize * 2);
			changedEdges = new ArrayList<LabeledEdge>();

			boolean changes = false;

			while (!currentQueue.isEmpty()) {
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException();
				
				Path<LabeledTimePoint> current = currentQueue.remove();

				LabeledTimePoint i = current.getFirst();
				LabeledTimePoint j = current.getSecond();

				// A changed pair (i, j) can tighten i→k as the first leg (i→j→k) and k→j as the
				// second leg (k→i→j); k equal to an endpoint is skipped since a path must pass
				// through a third node.
				for (LabeledTimePoint k : nodes) {
					if (i.equals(k) || j.equals(k))
						continue;

					// Derives i→k via j. When it changes, i→k is queued for the next round unless
					// it is still waiting in this round, where it will be processed anyway.
					if (processPath(model, changeSet, new Path<>(i, k),j)) {
						changes = true;
						Path<LabeledTimePoint> e = new Path<>(i, k);
						if (!currentQueue.contains(e)) {
							nextQueue.add(e);
						}
					}

					// Derives k→j via i, with the same queueing rule.
					if (processPath(model, changeSet, new Path<>(k, j),i)) {
						changes = true;
						Path<LabeledTimePoint> e = new Path<>(k, j);
						if (!currentQueue.contains(e)) {
							nextQueue.add(e);
						}
					}
				}
			}

			// A round with any write counts toward the cutoff; one without writes is the fixpoint.
			if (changes) {
				assert debug(Level.FINE, "%s Updates", updateCount);
				iter++;
			}
			else {
				break;
			}
		}

		// iter stays below cutoff only after the break on a quiet round, and nothing is queued in
		// such a round, hence the assertion.
		if (iter < cutoff) {
			assert debug(Level.FINE, "Controllable!");
			assert nextQueue.isEmpty();
		}
		else {
			assert debug(Level.FINE, "Cutoff bound reached");
			throw new TCNInconsistencyException("CutoffBound reached", model);
		}
	}

	
	/**
	 * Process a path over a certain node.
	 * Perform all necessary checks and updates.
	 * And finally update the (all contingency requirement graph)
	 */
	@Override
	protected boolean processPath(ChangeableCSTN cstnu, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, Path<LabeledTimePoint> p, LabeledTimePoint via) throws TCNInconsistencyException {
		
		// For a pair (i, k) and via j this rederives i→k from i→j and j→k. e_ij and e_jk are read
		// here only for debug messages, since the generation rules fetch the edges themselves.
		LabeledTimePoint from = p.getFrom();
		LabeledTimePoint to = p.getTo();

		LabeledEdge e_ij = cstnu.getEdge(from, via);
		LabeledEdge e_jk = cstnu.getEdge(via, to);

		LabeledEdge e_ik = cstnu.getEdge(from, to);
		assert debug(Level.FINE, "Processing (%s, %s) with %s ~ %s + %s", from, to, e_ik, e_ij, e_jk);

		// Apply Generation Rules
		Map<Label, LabeledValue> newValues = applyEdgeGenerationRules(cstnu, from, via, to);
		assert debug(Level.FINE, "   Generation Rules generated %s", newValues);

		// No candidate values means nothing to compare, so the pair is reported unchanged and not
		// requeued.
		if (newValues == null || newValues.isEmpty()) {
			assert debug(Level.FINE, " Ignoring\t %s->%s (because no labels have been generated)", from, to);
			return false;
		}
		
		// Intersect 
		LabeledValueSet ls_DA = null;
		// With no existing from→to edge, intersect receives null as the current value set.
		if (e_ik != null) {
			ls_DA = e_ik.getValue();
		}
		// An assertion failing inside intersect is echoed to stderr with the endpoints and
		// rethrown as is.
		try {
			newValues = intersect(ls_DA, newValues);
		}
		catch (AssertionError e) {
			System.err.println(String.format(" Error with %s->%s", from, to));
			throw e;
		}
		assert debug(Level.FINE, "   Intersection resulted in %s", newValues);
		
		// Apply Contingency Reductions
		newValues = applyLabelRemovalRules(cstnu, from, via, to, newValues);

		// Apply Proposition Reductions
		applyPropositionModificationRules(cstnu, from, via, to, newValues);

		assert debug(Level.FINE, "   Label Removal Rules resulted in %s", newValues);
		
		if (SIMPLIFY) 
			applySimplificationRules(newValues);
		
		assert newValues != null;
		// The processed map's values form the candidate set for from→to; comparing it with the old
		// set by equals decides whether anything changed.
		LabeledValueSet newValueSet = new DefaultLabeledValueSet(newValues.values());

		// An equal set leaves the model untouched and returns false, so the pair isn't requeued.
		if (ls_DA != null && ls_DA.equals(newValueSet)) {
			assert debug(Level.FINE, " Ignoring\t %s to %s (because no changes)", e_ik, newValueSet);
			return false;
		}
		else {
			// The new edge keeps the old edge's control flag and flow direction. A newly derived
			// edge is marked implicit with an unknown direction, and an implicit old edge stays
			// implicit.
			LabeledEdge labeledEdge = createEdge(from,
					to,
					newValueSet,				
					e_ik != null && e_ik.isControlEdge(),
					e_ik == null || e_ik.isImplicit(),
					e_ik != null ? e_ik.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN);
					
			assert debug(Level.FINE, " Updating\t %s to %s (because of %s and %s)", e_ik, labeledEdge, e_ij, e_jk);
			// The triangle records from→to plus via as the cause, used in the change log and in
			// inconsistency reports.
			updateConstraint(changeSet, cstnu, labeledEdge, new Triangle<LabeledTimePoint>(new Path<LabeledTimePoint>(from, to), via));
			return true;
		}
	}
	
	
//  ###############################################################################
//	MAIN RULES
	protected Map<Label, LabeledValue> applyLabelRemovalRules(CSTN cstnu,
			LabeledTimePoint Q, LabeledTimePoint S, LabeledTimePoint T,
			Map<Label, LabeledValue> newLabel) throws TCNInconsistencyException {
		
		// The via node is not used; label removal looks only at the endpoints of the derived edge.
		labelRemovalReduction(cstnu, Q, T,  newLabel);
		
		return newLabel;
	}

	/**
	 * S and T are the from and to nodes of the derived edge. An upper-case value whose trigger is
	 * neither endpoint becomes an ordinary value when T has a lower-case contingent edge to that
	 * trigger with value x and v ≥ -x. Example: v = -3 and x = 5 give -3 ≥ -5, so it becomes
	 * ordinary -3; v = -7 stays contingent.
	 */
	protected void labelRemovalReduction(CSTN cstnu, LabeledTimePoint S, LabeledTimePoint T, Map<Label, LabeledValue> labeledValues) throws TCNInconsistencyException {		
		assert S != null;
		assert T != null;

		// Replacements are collected and added after the loop so the map isn't changed while its
		// values iterator is in use; each old value is removed through that iterator.
		List<LabeledValue> newValues = new ArrayList<LabeledValue>();
		Iterator<LabeledValue> iterator = labeledValues.values().iterator();

		while (iterator.hasNext() ) {
			LabeledValue l_ST = iterator.next();

			if (l_ST instanceof ContingentLabeledValue) {
				ContingentLabeledValue cl_ST = (ContingentLabeledValue)l_ST;
				if (!ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(((ContingentLabeledValue)l_ST).getCase())) {
					// Lowercase CrossTerm 
					continue;
				}
				
				// Values triggered by either endpoint are kept; triggers are compared by
				// reference.
				if (cl_ST.getTrigger() == S || cl_ST.getTrigger() == T) {
					continue;
				}

				// Get the U->R edge (size = 1)
				ContingentLabeledValue cl_TR = getContingentDurationConstraint(cstnu, T, cl_ST.getTrigger());
				if (cl_TR == null) {
					continue;
				}
				
				assert cl_TR != null;
				assert ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(cl_TR.getCase());

				TimeDistance v = cl_ST.getContingentValue();
				TimeDistance x = cl_TR.getContingentValue();

				// only applicable if v >= -x
				if (v.compareTo(x.neg()) < 0) {					
					continue;
				}
				
				assert cl_TR.getCase().equals(ContingentLabeledValue.ConstraintCase.LOWERCASE);
				assert cl_ST.getCase().equals(ContingentLabeledValue.ConstraintCase.UPPERCASE);

				// The replacement keeps the label but uses the contingent value v as its ordinary
				// value, dropping case and trigger.
				LabeledValue newValue = new DefaultLabeledValue(cl_ST.getLabel(), v);
				assert debug(Level.FINER, "\tLabelRemoval:\t Replacing %s by %s", cl_ST, newValue);
				iterator.remove();
				newValues.add(newValue);
			}
		}
		
		// Each replacement goes through the inherited addOrReplaceIfNecessary rather than a plain
		// put, which can matter when another value already sits under the same label.
		for (LabeledValue lv : newValues) {
			addOrReplaceIfNecessary(labeledValues, lv);
		}		
	}
	
	
	/**
	 * Needs a lower-case contingent value on Q→S, whose trigger is S, and an ordinary value ≤ 0 on
	 * S→T with a satisfiable label. The result is an ordinary value of their sum under the merged
	 * label; otherwise null. Example: contingent 3 plus -2 gives 1.
	 */
	protected LabeledValue lowerCaseReduction(ContingentLabeledValue cl_QS, LabeledValue l_ST, LabeledTimePoint S) {
		if (l_ST instanceof ContingentLabeledValue) {
			// l_ST may not be a contingent link
			return null;
		}
		if (!ContingentLabeledValue.ConstraintCase.LOWERCASE.equals( cl_QS.getCase() )) {
			return null;
		}								

		// Lowercase Cases are only applicable for non-positive labeled STN Values
		TimeDistance v = l_ST.getValue();
		// sign() must be negative or zero; positive values are rejected.
		long cv = v.sign();
		if (! (cv < 0 || cv == 0) ) {
			return null;
		}					

		if (!satisfiable(cl_QS.getLabel(), l_ST.getLabel())) {
			return null;
		}

		assert ! (l_ST instanceof ContingentLabeledValue);
		assert ContingentLabeledValue.ConstraintCase.LOWERCASE.equals( cl_QS.getCase() );
		assert cl_QS.getTrigger() == S;
		
		TimeDistance value = l_ST.getValue().add(cl_QS.getContingentValue());
		Label proposition = mergeLabels(l_ST.getLabel(),  cl_QS.getLabel());
		LabeledValue newLabel = new DefaultLabeledValue(proposition, value);
		assert debug(Level.FINER, "\tLowerCase:\t %s + %s -> %s", cl_QS, l_ST, newLabel);
		return newLabel;
	}

	/**
	 * Builds candidate Q→T values through S. Every pair of Q→S and S→T values is tried under four
	 * rules, and when S→Q exists each Q→S and S→Q pair is tried under the observation rule.
	 * Results are keyed by label through the four-argument addOrReplaceIfNecessary. Returns null
	 * when Q→S is missing or nothing was produced, never an empty map.
	 */
	protected Map<Label, LabeledValue> applyEdgeGenerationRules(ChangeableCSTN cstnu, LabeledTimePoint Q, LabeledTimePoint S, LabeledTimePoint T) {
		LabeledEdge QS = cstnu.getEdge(Q, S);
		// Without Q→S neither rule family has a first leg.
		if (QS == null) {
			return null;
		}
		LabeledEdge SQ = cstnu.getEdge(S, Q);

		LabeledEdge ST = cstnu.getEdge(S, T);

		Map<Label, LabeledValue> labels = new HashMap<Label, LabeledValue>();

		if (ST != null) {
			for (LabeledValue l_QS : QS.getValue().getLabeledValues()) {
				ContingentLabeledValue cl_QS = null;
				if (l_QS instanceof ContingentLabeledValue) {
					cl_QS = (ContingentLabeledValue) l_QS;
				}

				for (LabeledValue l_ST : ST.getValue().getLabeledValues()) {

					ContingentLabeledValue cl_ST = null;
					if (l_ST instanceof ContingentLabeledValue) {
						cl_ST = (ContingentLabeledValue) l_ST;
					}

					// No-case runs for every pair. Cross case needs both values contingent, the
					// upper-case rule only a contingent second leg, and the lower-case rule only a
					// contingent first leg.
					LabeledValue noCase = noCaseReduction(l_QS, l_ST, ST
							.getSourceNode());

					if (noCase != null) {
						addOrReplaceIfNecessary(Q, T, labels, noCase);
					}

					if (cl_QS != null && cl_ST != null) {
						LabeledValue crossCase = crossCaseReduction(cl_QS,
								cl_ST, ST.getSourceNode());

						if (crossCase != null) {
							addOrReplaceIfNecessary(Q, T, labels, crossCase);
						}
					}

					if (cl_ST != null) {
						LabeledValue upperCase = upperCaseReduction(l_QS,
								cl_ST, ST.getSourceNode());
						if (upperCase != null) {
							addOrReplaceIfNecessary(Q, T, labels, upperCase);
						}
					}

					if (cl_QS != null) {
						LabeledValue lowerCase = lowerCaseReduction(cl_QS,
								l_ST, ST.getSourceNode());
						if (lowerCase != null) {
							addOrReplaceIfNecessary(Q, T, labels, lowerCase);
						}
					}
				}
			}
		}
		// The observation rule pairs the reverse edge S→Q with Q→S and receives T as the third
		// node.
		if (SQ != null) {
			for (LabeledValue l_QS : QS.getValue().getLabeledValues()) {
				for (LabeledValue l_SQ : SQ.getValue().getLabeledValues()) {

					LabeledValue observationCase = observationCaseReduction(l_SQ,
							l_QS, T);

					if (observationCase != null) {
						addOrReplaceIfNecessary(Q, T, labels, observationCase);
					}
				}
			}
		}

		if (labels.size() > 0)
			return labels;

		return null;
	}
	
	/**
	 * Returns the contingent value of from→to, or null when the edge is absent or its value isn't
	 * contingent. With assertions on, a present edge without one is reported through debug, and
	 * the trigger must be one of the edge's endpoints.
	 */
	protected ContingentLabeledValue getContingentDurationConstraint(CSTN cstnu, LabeledTimePoint from, LabeledTimePoint to) {

		LabeledEdge edge = cstnu.getEdge(from, to);
		ContingentLabeledValue res = null;
		if (edge != null) {
			res = getContingentLabeledValue(edge);
			assert res != null || debug(Level.WARNING, "Case missing for contingent constraint '%s->%s'!", from, to);
			assert res == null || res.getTrigger() == edge.getSourceNode() || res.getTrigger() == edge.getTargetNode();
		}
		return res;
	}

	/**
	 * Expects exactly one value on the edge (asserted) and examines only the first; with
	 * assertions off, an empty value set makes next() throw NoSuchElementException.
	 */
	protected ContingentLabeledValue getContingentLabeledValue(LabeledEdge edge) {
		Collection<LabeledValue> labeledValues = edge.getValue().getLabeledValues();
		assert labeledValues.size() == 1;
		LabeledValue labeledValue = labeledValues.iterator().next();

		if (! (labeledValue instanceof ContingentLabeledValue)) {
			return null;
		}

		return (ContingentLabeledValue)labeledValue;
	}

	/**
	 * Combines a lower-case value on Q→S (trigger S) with an upper-case value on S→T whose
	 * contingent value is ≤ 0 and whose trigger isn't S. The result is an upper-case value with
	 * S→T's trigger and the sum of both contingent values. Example: upper -5 plus lower 2 gives
	 * upper -3.
	 */
	protected LabeledValue crossCaseReduction(ContingentLabeledValue cl_QS, ContingentLabeledValue cl_ST, LabeledTimePoint S) {

		if (!ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cl_ST.getCase())) {
			return null;
		}

		// case crossCase is only applicable for Lowercase constraints 
		if (!ContingentLabeledValue.ConstraintCase.LOWERCASE.equals( cl_QS.getCase() )) {
			return null;
		}

		// crossCase does not apply to positive time values 
		if (cl_ST.getContingentValue().sign() > 0) {
			return null;
		}

		// Trigger check
		if (cl_ST.getTrigger() == S) {
			return null;
		}

		// labels have to be satisfiable together
		if (!satisfiable(cl_QS.getLabel(), cl_ST.getLabel())) {
			return null;
		}

		assert cl_ST.getCase().equals(ContingentLabeledValue.ConstraintCase.UPPERCASE);
		assert cl_QS.getCase().equals( ContingentLabeledValue.ConstraintCase.LOWERCASE );
		assert cl_ST.getTrigger() != S;
		assert cl_QS.getTrigger() == S;

		TimeDistance value = cl_ST.getContingentValue().add( cl_QS.getContingentValue() );				

		Label proposition = mergeLabels(cl_ST.getLabel(),  cl_QS.getLabel());
		LabeledValue newLabel = createContingentConstraint(proposition, value, cl_ST.getTrigger());
		assert debug(Level.FINER, "\tCrossCase:\t %s + %s -> %s", cl_QS, cl_ST, newLabel);
		return newLabel;
	}

	/**
	 * Any Q→S value plus an upper-case S→T value with a satisfiable label gives an upper-case
	 * value keeping S→T's trigger. The sum uses Q→S's ordinary value and S→T's contingent value.
	 * Example: 4 plus upper -6 gives upper -2.
	 */
	protected LabeledValue upperCaseReduction(LabeledValue l_QS, ContingentLabeledValue cl_ST, LabeledTimePoint S) {

		if (!ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(cl_ST.getCase())) {
			return null;
		}

		if (!satisfiable(l_QS.getLabel(), cl_ST.getLabel())) {
			return null;
		}					

		assert cl_ST.getCase().equals(ContingentLabeledValue.ConstraintCase.UPPERCASE );

		TimeDistance value = l_QS.getValue().add(cl_ST.getContingentValue());

		Label proposition = mergeLabels(l_QS.getLabel(), cl_ST.getLabel());
		LabeledTimePoint trigger = cl_ST.getTrigger();
		LabeledValue newLabel = createContingentConstraint(proposition, value, trigger);

		assert debug(Level.FINER, "\tUpperCase:\t %s + %s -> %s", l_QS, cl_ST, newLabel);
		return newLabel;
	}

	/**
	 * The ordinary part is positive infinity, so only the contingent part constrains; the case is
	 * always upper.
	 */
	protected LabeledValue createContingentConstraint(Label proposition, TimeDistance value, LabeledTimePoint trigger) {
		LabeledValue newLabel = new DefaultContingentLabeledValue(
				proposition, 
				ContingentLabeledValue.ConstraintCase.UPPERCASE, 
				DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE,
				trigger,
				value);
		return newLabel;
	}

	/**
	 * Sums two ordinary values when their labels are satisfiable together and neither is infinite;
	 * otherwise null. Example: 4 and -1 give 3 under the merged label. Contingent inputs
	 * contribute only their ordinary value here.
	 */
	protected LabeledValue noCaseReduction(LabeledValue l_QS, LabeledValue l_ST, LabeledTimePoint S) {


		if (!satisfiable(l_QS.getLabel(), l_ST.getLabel())) {
			return null;
		}

		if (!l_QS.getValue().isInfinity() && !l_ST.getValue().isInfinity()) {
			TimeDistance value = l_QS.getValue().add(l_ST.getValue());
			Label proposition = mergeLabels(l_QS.getLabel(), l_ST.getLabel());
			LabeledValue newLabel = new DefaultLabeledValue(proposition, value);
			assert debug(Level.FINER, "\tNoCase:\t\t %s + %s -> %s", l_QS, l_ST, newLabel);
			return newLabel;
		}
		return null;

	}
	
	/**
	 * Validates, logs and writes one derived edge. A contingent duration edge may only be replaced
	 * by one with an equal contingent value, otherwise TCNInconsistencyException names the via
	 * node. Introducing a new contingent duration throws IllegalArgumentException. Only a
	 * successful write is added to changedEdges, removed from allMax's delta and counted.
	 */
	protected void updateConstraint(ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, ChangeableCSTN cstnu, LabeledEdge newEdge, Triangle<LabeledTimePoint> causedBy) throws TCNInconsistencyException {
		LabeledEdge oldEdge = cstnu.getEdge(newEdge.getSourceNode(), newEdge.getTargetNode());
		if (oldEdge != null && oldEdge.isContingentDuration()) {
			ContingentLabeledValue oldValue = getContingentLabeledValue(oldEdge);
			
			if (!newEdge.isContingentDuration()) {
				// If old value is contingent, then the new value has also to be contingent				
				throw new TCNInconsistencyException("Cannot update contingent constraints " + oldEdge + " to " + newEdge, 
						new Path<LabeledTimePoint>(newEdge.getSourceNode(), newEdge.getTargetNode()), causedBy.getSecond(), cstnu);  
			}

			ContingentLabeledValue newValue = getContingentLabeledValue(newEdge);
			if (!oldValue.getContingentValue().equals(newValue.getContingentValue())) {
				throw new TCNInconsistencyException("Cannot update contingent constraints " + oldEdge + " to " + newEdge, 
						new Path<LabeledTimePoint>(newEdge.getSourceNode(), newEdge.getTargetNode()), causedBy.getSecond(), cstnu);  
			}
		}
		else if (newEdge.isContingentDuration()) {
			throw new IllegalArgumentException("Adding contingent duration constraints is not allowed!");
		}
		
		if (changeSet != null) {
			// The change is logged before the consistency checks, so the change set receives the
			// entry even when a check then throws.
			LabeledValueSet oldValue = (oldEdge != null ? oldEdge.getValue() : null);
			logChange(changeSet, causedBy.getFirst(), causedBy.getSecond(), newEdge, oldValue);
		}

		checkConsistency(cstnu, newEdge, causedBy);

		// The model's IllegalArgumentException is converted into TCNInconsistencyException
		// carrying the path, the via node and the model.
		try {
			cstnu.updateConstraint(newEdge);
		}
		catch (IllegalArgumentException e) {
			debug(Level.SEVERE, "Inconsistent: %s -> %s: %s", newEdge.getSourceNode(), newEdge.getTargetNode(), newEdge);

			throw new TCNInconsistencyException(
					String.format("Inconsistent: %s -> %s: %s vs. %s", newEdge.getSourceNode(), newEdge.getTargetNode(), newEdge, oldEdge),
					new Path<LabeledTimePoint>(newEdge.getSourceNode(), newEdge.getTargetNode()), causedBy.getSecond(), cstnu);
		}
		if (changedEdges != null) {
			changedEdges.add(newEdge);
		}
		if (allMax != null) {
			allMax.removeDelta(newEdge);
		}
		updateCount++;
	}
	
	/**
	 * Adds to the inherited check: a contingent value's negated contingent value must not exceed
	 * the other's ordinary value. Example: value1 contingent 4 and value2 ordinary -5 give -4 ≤
	 * -5, false, so inconsistent; ordinary -3 would pass.
	 */
	@Override
	protected boolean isConsistent(SimpleConstraintValue value1, SimpleConstraintValue value2) {
		boolean consistent = super.isConsistent(value1, value2);
		
		if (consistent && value1 instanceof ContingentLabeledValue) {
			ContingentLabeledValue contingent1 = (ContingentLabeledValue) value1;
			TimeDistance d1 = contingent1.getContingentValue().neg();
			TimeDistance d2 = value2.getValue();
			
			consistent &= d1.compareTo(d2) <= 0;
		}
		// Symmetric case: value1's ordinary value must be at least value2's negated contingent
		// value.
		if (consistent && value2 instanceof ContingentLabeledValue) {
			ContingentLabeledValue contingent2 = (ContingentLabeledValue) value2;
			TimeDistance d1 = value1.getValue();
			TimeDistance d2 = contingent2.getContingentValue().neg();
			
			consistent &= d1.compareTo(d2) >= 0;
		}
		
		return consistent;
	}
	
	/**
	 * Contingent values are rebuilt under the new label keeping case, STN value, trigger and
	 * contingent value; ordinary ones use the inherited relabeling.
	 */
	@Override
	protected LabeledValue updateLabel(LabeledValue labeledValue, Label label) {
		LabeledValue newLabeledValue;
		if (labeledValue instanceof ContingentLabeledValue) {
			ContingentLabeledValue cl_XY = (ContingentLabeledValue)labeledValue;
			newLabeledValue = new DefaultContingentLabeledValue(label, cl_XY.getCase(), cl_XY.getSTNValue(), cl_XY.getTrigger(), cl_XY.getContingentValue());
		}
		else {
			newLabeledValue = super.updateLabel(labeledValue, label);
		}
		return newLabeledValue;
	}
	// #######################################################
		

	// #######################################################
	// SIMPLIFYING RULES
	@Override
	protected boolean redundantLabelEliminationRule2(Map<Label, LabeledValue> labels) {
		// Merges values whose labels differ in a single choice variable. If a context (the label
		// without that variable) groups as many values as the variable has options, a value for
		// the context is added. It carries the maximum ordinary value, plus the maximum contingent
		// value when all share one trigger, and grouped values no tighter are dropped. Example:
		// a:3, ¬a:5 under c give c:5, drop ¬a:5.
		boolean changes = false;

		Set<LabeledValue> markForAdd = new HashSet<LabeledValue>();
		Set<Label> markForRemoval = new HashSet<Label>();

		List<LabeledValue> list = new ArrayList<LabeledValue>(labels.values());

		// Cannot be Label -> <Label,Value> because we have to differentiate by case
		Map<Label, Map<Label.ChoiceVariable, Set<LabeledValue>>> map = new HashMap<Label, Map<Label.ChoiceVariable, Set<LabeledValue>>>();

		// Group all pairs of labels differing in a single choice variable
		ListIterator<LabeledValue> iter1 = list.listIterator();
		while (iter1.hasNext()) {
			LabeledValue v1 = iter1.next();
			// The last element has no later partner; starting iter2 after v1 visits each unordered
			// pair once.
			if (!iter1.hasNext()) {
				break;
			}

			ListIterator<LabeledValue> iter2 = list.listIterator(iter1.nextIndex());
			while (iter2.hasNext()) {
				LabeledValue v2 = iter2.next();

				// singlediff yields the one differing variable or null; the context is taken from
				// v1's label.
				Label.ChoiceVariable diff = singlediff(v1.getLabel(), v2.getLabel());
				if (diff != null) {

					Label context = v1.getLabel().removeVariable(diff);

					// Update map
					Map<Label.ChoiceVariable, Set<LabeledValue>> baseLabels = map.get(context);
					if (baseLabels == null) {
						baseLabels = new HashMap<Label.ChoiceVariable, Set<LabeledValue>>();
						map.put(context, baseLabels);
					}
					Set<LabeledValue> choices = baseLabels.get(diff);
					if (choices == null) {
						choices = new HashSet<LabeledValue>(diff.getOptions() * 2);
						baseLabels.put(diff, choices);
					}
					choices.add(v1);
					choices.add(v2);
				}
			}
		}

		// For each baseLabel there is (according to the structure and 
		// semantic of a CSTNU a maximum number of remaining labels
		// corresponding to the operator type of this baseLabel used in each basic formula
		for (Map.Entry<Label, Map<Label.ChoiceVariable, Set<LabeledValue>>> m : map.entrySet()) {
			// Label base
			Label context = m.getKey();

			// Map associating choices to all labels extended by them
			Map<Label.ChoiceVariable, Set<LabeledValue>> choices = m.getValue();

			for (Map.Entry<Label.ChoiceVariable, Set<LabeledValue>> entry : choices.entrySet()) {				

				// Only groups covering as many values as the variable has options are merged.
				if (entry.getKey().getOptions() == entry.getValue().size()) {

					TimeDistance max = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
					TimeDistance maxCont = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
					boolean allContingent = true;
					LabeledTimePoint trigger = null;

					for (LabeledValue l : entry.getValue()) {
						TimeDistance value = l.getValue();
						int compare = value.compareTo(max);
						if (compare > 0) {
							max = value;
						}

						// The ordinary maximum covers every value; the contingent maximum only
						// while all values so far are contingent with the same trigger, compared
						// by reference.
						if (!allContingent || !(l instanceof ContingentLabeledValue)) {
							allContingent = false;
							continue;
						}

						ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue)l;
						if (trigger == null) {
							trigger = contingentLabeledValue.getTrigger();
						}
						else if (trigger != contingentLabeledValue.getTrigger()) {
							allContingent = false;
							continue;
						}

						value = contingentLabeledValue.getContingentValue();
						compare = value.compareTo(maxCont);
						if (compare > 0) {
							maxCont = value;
						}
					}

					if (allContingent) {
						ContingentLabeledValue newLabel = new DefaultContingentLabeledValue(context, ContingentLabeledValue.ConstraintCase.UPPERCASE, max, trigger, maxCont);
						markForAdd.add(newLabel);
					}
					else {
						LabeledValue newLabel = new DefaultLabeledValue(context, max);
						markForAdd.add(newLabel);
					}

					// The cast is reached only when allContingent holds, because !allContingent
					// short-circuits first.
					for (LabeledValue l : entry.getValue()) {
						TimeDistance value = l.getValue();
						int compare = value.compareTo(max);
						if (compare >= 0 && (!allContingent
								|| ((ContingentLabeledValue)l).getContingentValue().compareTo(maxCont) >= 0)) {
							markForRemoval.add(l.getLabel());
						}
					}
				}
			}
		}

		// Removals run before additions; changes records whether either step altered the map.
		for (Label lbl : markForRemoval) {
			changes |= labels.remove(lbl) != null;
		}

		for (LabeledValue lbl : markForAdd) {
			changes |= addOrReplaceIfNecessary(labels, lbl);
		}
		// The message lists both sets to diagnose a map that was emptied.
		assert labels.size() > 0: "MarkForAdd: " + markForAdd + " | MarkForRemoval: " + markForRemoval;
		return changes;
	}
	
	/**
	 * Combines two values for the same label, keeping the tighter (smaller) parts. If neither
	 * dominates in both parts, updateLabeledValue joins the smaller ordinary and smaller
	 * contingent value. Example: old (5, contingent 2) and new (3, contingent 4) give ordinary 3
	 * with contingent 2.
	 */
	@Override
	public LabeledValue merge(LabeledValue newValue, LabeledValue oldValue) {

		if (newValue instanceof ContingentLabeledValue) {			
			if (oldValue instanceof ContingentLabeledValue) {
				// contingent -> contingent
				ContingentLabeledValue clNew = (ContingentLabeledValue)newValue;
				ContingentLabeledValue clOld = (ContingentLabeledValue)oldValue;

				int compareNonCont = clOld.getValue().compareTo(clNew.getValue());
				int compareCont = clOld.getContingentValue().compareTo(clNew.getContingentValue());

				// new does not contribute to a better constraint
				if (compareCont <= 0 && compareNonCont <= 0) {
					return oldValue;
				}

				// Sanity checks
				assert clNew.getCase() == clOld.getCase() : clOld + " vs. " + clNew;
				assert clNew.getTrigger() == clOld.getTrigger() : "Trying to merge contingent constraints with different triggers!";

				// old does not contribute to a better constraint and the cases are equal
				if (compareCont >= 0 && compareNonCont >= 0) {
					return newValue;
				}

				TimeDistance nonContValue = (compareNonCont > 0 ? clNew.getValue() : clOld.getValue());
				TimeDistance contValue = (compareCont > 0 ? clNew.getContingentValue() : clOld.getContingentValue());

				return updateLabeledValue(oldValue, clNew, nonContValue, contValue);

			}
			else {
				// non contingent -> contingent
				ContingentLabeledValue clNew = (ContingentLabeledValue)newValue;

				// A new contingent value wins when its ordinary part is at least as tight;
				// otherwise the old ordinary value is paired with the new contingent value.
				TimeDistance oldTD = oldValue.getValue();
				TimeDistance newTD = clNew.getValue();
				int compareNonCont = oldTD.compareTo(newTD);

				// old does not contribute to a better constraint
				if (compareNonCont >= 0) {
					return newValue;
				}

				TimeDistance contValue = clNew.getContingentValue();
				TimeDistance nonContValue = oldValue.getValue();
				return updateLabeledValue(oldValue, clNew, nonContValue, contValue);
			}
		}

		// An ordinary new value tighter than the old ordinary part replaces that part, keeping the
		// old contingent part.
		if (oldValue instanceof ContingentLabeledValue) {
			// contingent -> non contingent
			ContingentLabeledValue clOld = (ContingentLabeledValue)oldValue;
			int compareNonCont = clOld.getValue().compareTo(newValue.getValue());

			if (compareNonCont > 0) {				
				TimeDistance nonContValue = newValue.getValue();
				TimeDistance contValue = clOld.getContingentValue();
				return updateLabeledValue(oldValue, clOld, nonContValue, contValue);
			}

			return oldValue;
		}

		// non contingent -> non contingent
		int compare = oldValue.getValue().compareTo(newValue.getValue());
		if (compare > 0) {
			return newValue;
		}
		else {
			return oldValue;
		}
	}

	/**
	 * When the ordinary part is no larger than the contingent part, an ordinary value is returned.
	 * Example: 2 and 5 give ordinary 2; 6 and 5 give a contingent value with ordinary 6 and
	 * contingent 5. Label, case and trigger come from clNew, which the contingent-old case fills
	 * with the old value.
	 */
	protected LabeledValue updateLabeledValue(LabeledValue oldValue,
			ContingentLabeledValue clNew,
			TimeDistance nonContValue,
			TimeDistance contValue) {
		LabeledValue newValue;
		if (nonContValue.compareTo(contValue) <= 0) {
			newValue = new DefaultLabeledValue(clNew.getLabel(), nonContValue);
		}
		else {
			newValue = new DefaultContingentLabeledValue(clNew.getLabel(), clNew.getCase(), nonContValue, clNew.getTrigger(), contValue);
		}
		return newValue;
	}
}
