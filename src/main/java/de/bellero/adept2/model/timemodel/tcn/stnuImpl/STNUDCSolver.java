package de.bellero.adept2.model.timemodel.tcn.stnuImpl;

import static de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase.LOWERCASE;
import static de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase.UPPERCASE;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STNU;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractSTNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.PC2Solver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;
import de.bellero.adept2.model.timemodel.tools.DuplicateFreeQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.logging.Level;

/**
 * This solver repeatedly applies the no-case, uppercase, cross-case, lowercase and label-removal
 * reductions over all triangles until a round changes nothing, or throws once the cutoff is
 * reached.
 */
public class STNUDCSolver extends AbstractSTNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> implements TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> {

  /**
   * This counts edge updates in the current round; it is used only for debug output.
   */
  private int updateCount;

  /**
   * This is rebuilt on each solve call that does not return early.
   */
  private STNUAllMaxProjection allMax;

  /**
   * These are the edges updated in the current round; the next round passes them to the all-max
   * pass.
   */
  private Collection<Path<LabeledTimePoint>> changedEdges;

  public STNUDCSolver() {
    super();
  }

  public STNUDCSolver(Level debugLevel) {
    super(debugLevel);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn) throws TCNInconsistencyException, InterruptedException {
    return solve(tcn, null);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn,
      ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {
    // Any other network type throws IllegalArgumentException without a message.
    if (tcn instanceof ChangeableSTNU) {
      return (T) solve((ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge>) tcn, changeSet);
    } else {
      throw new IllegalArgumentException();
    }
  }

  public ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> solve(ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> model,
      ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet) throws TCNInconsistencyException, InterruptedException {

    ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = model;
    // A network already marked controllable is returned unchanged, and the all-max state is not
    // rebuilt.
    if (cstnu.isControllable()) {
      return cstnu;
    }

    int nodeCount = cstnu.getTimePoints().size();
    // Example: 5 time points and 8 edges allow 40 rounds. With no edges the cutoff is 0, the loop
    // never runs, and the check below throws.
    int cutoff = nodeCount * cstnu.getEdges().size();

    PC2Solver<STNEdge> pc2solver = new PC2Solver<STNEdge>();

    allMax = new STNUAllMaxProjection(cstnu);
    // The capacity fits both (i, j) and (j, i) for every pair of time points.
    Queue<Path<LabeledTimePoint>> queue = new DuplicateFreeQueue<Path<LabeledTimePoint>>(nodeCount * nodeCount * 2);

    Collection<LabeledTimePoint> timePoints = model.getTimePoints();

    int iter = 0;
    while (iter < cutoff) {
      // Interruption is checked per round and per queued pair so that long runs can be cancelled.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      assert debug(Level.FINE, "\nIteration %s", iter);
      updateCount = 0;

      /* Calculate all Max */
      pc2solver.solve(allMax, changedEdges, null);

      /*
       * Make sure the queue is filled with every possible edge pair i, j and as well with j, i pairs.
       */
      getInitialPaths(timePoints, queue);
      // A fresh list must exist before processPath runs, because every update adds to it.
      changedEdges = new ArrayList<Path<LabeledTimePoint>>();

      // This flag is reset each round; a round without any update ends the loop as controllable.
      boolean changes = false;
      while (!queue.isEmpty()) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException();
        }
        Path<LabeledTimePoint> path = queue.remove();
        LabeledTimePoint i = path.getFirst();
        LabeledTimePoint j = path.getSecond();

        for (LabeledTimePoint k : timePoints) {
          if (i.equals(k) || j.equals(k)) {
            continue;
          }

          // Each queued pair is used both as the first leg i -> j -> k and as the second leg k ->
          // i -> j, so both triangles through it are tried.
          changes |= processPath(cstnu, changeSet, i, j, k);

          changes |= processPath(cstnu, changeSet, k, i, j);
        }
      }

      if (!changes) {
        assert debug(Level.FINE, "Controllable!");
        break;
      }
      assert debug(Level.FINE, "%s Updates", updateCount);
      iter++;
    }
    // This is reached only when every round up to the cutoff changed some edge, or the cutoff was
    // 0.
    if (iter >= cutoff) {
      assert debug(Level.FINE, "Upps Cutoff bound reached");
      throw new TCNInconsistencyException("CutoffBound reached", cstnu);
    }
    // This flag makes later calls return at once through the early check.
    cstnu.setControllable();
    return cstnu;
  }

  /**
   * This derives a candidate value for i -> k from i -> j and j -> k. It returns true only if the
   * edge was written, and false when either leg is missing.
   */
  public boolean processPath(ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> model,
      ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet, LabeledTimePoint i, LabeledTimePoint j, LabeledTimePoint k)
      throws TCNInconsistencyException {
    LabeledEdge e_ij = model.getEdge(i, j);
    LabeledEdge e_jk = model.getEdge(j, k);
    if (e_ij == null || e_jk == null) {
      return false;
    }
    boolean localChanges = false;
    assert model != null;
    assert e_ij != null;
    assert e_jk != null;
    assert e_ij.getTargetNode() == e_jk.getSourceNode();
    LabeledEdge e_ik = model.getEdge(i, k);

    assert debug(Level.FINE, "Evaluating (%s, %s) = (%s) \\cap (%s) + (%s)", i, k, e_ik, e_ij, e_jk);

    /* Reduction as in STNU_DC */

    LabeledValue value = null;
    if (e_ik != null) {
      // Only the first labeled value of the existing edge is used; edges are expected to carry
      // exactly one.
      value = e_ik.getValue().getLabeledValues().iterator().next();
    }

    /* NoCase Reduction */
    LabeledValue noCaseReduction = NoCaseReduction(model, e_ij, e_jk);
    if (noCaseReduction != null) {
      LabeledValue newValue = value != null ? merge(noCaseReduction, value) : noCaseReduction;

      assert debug(Level.FINEST, "\tAfter merge: %s", newValue);
      // merge returns the old object itself when the candidate is no tighter, so a new reference
      // means the candidate tightened the value. Each reduction below ors its result into this
      // flag, and each merges into the value left by the one before.
      localChanges = newValue != value;
      value = newValue;
    }

    /* UpperCase Reduction */
    LabeledValue upperCaseReduction = UpperCaseReduction(model, e_ij, e_jk);
    if (upperCaseReduction != null) {
      LabeledValue newValue = value != null ? merge(upperCaseReduction, value) : upperCaseReduction;

      assert debug(Level.FINEST, "\tAfter merge: %s", newValue);
      localChanges |= newValue != value;
      value = newValue;
    }

    /* CrossCase Reduction */
    LabeledValue crossCaseReduction = CrossCaseReduction(model, e_ij, e_jk);
    if (crossCaseReduction != null) {
      LabeledValue newValue = value != null ? merge(crossCaseReduction, value) : crossCaseReduction;

      assert debug(Level.FINEST, "\tAfter merge: %s", newValue);
      localChanges |= newValue != value;
      value = newValue;
    }

    /* LowerCase Reduction */
    LabeledValue lowerCaseReduction = LowerCaseReduction(model, e_ij, e_jk);
    if (lowerCaseReduction != null) {
      LabeledValue newValue = value != null ? merge(lowerCaseReduction, value) : lowerCaseReduction;

      assert debug(Level.FINEST, "\tAfter merge: %s", newValue);
      localChanges |= newValue != value;
      value = newValue;
    }

    assert debug(Level.FINE, "   Generation Rules generated %s", value);
    assert debug(Level.FINE, "   Intersection resulted in %s", value);

    /* Additional Reduction for label removal */
    LabeledValue labelRemovalReduction = LabelRemovalReduction(model, value, e_ij.getSourceNode(), e_jk.getTargetNode());
    if (labelRemovalReduction != null) {
      LabeledValue newValue = labelRemovalReduction;

      assert debug(Level.FINEST, "\tAfter merge: %s", newValue);
      localChanges |= newValue != value;
      value = newValue;
    }
    assert debug(Level.FINE, "   Label Removal Rules resulted in %s", value);

    LabeledValueSet labeledValueSet = new DefaultLabeledValueSet(value);

    // An edge is written only if the change flag is set and the new set differs from the stored one.
    // Rewriting an identical value would mark the round as changed again and keep the outer loop
    // running until the cutoff.
    if (localChanges && (e_ik == null || !labeledValueSet.equals(e_ik.getValue()))) {

      assert debug(Level.FINEST, "Equals: %s", e_ik != null ? labeledValueSet.equals(e_ik.getValue()) : "null");

      // A newly created edge is implicit, is not a control edge, and has direction UNKOWN. An
      // existing edge keeps these attributes.
      LabeledEdge labeledEdge = new DefaultLabeledEdge(i, k, labeledValueSet, e_ik != null && e_ik.isControlEdge(), e_ik == null || e_ik.isImplicit(),
          e_ik != null ? e_ik.getFlowDirection() : FlowDirection.UNKOWN);
      assert debug(Level.FINE, "  Updating\t %s to %s (because of %s and %s)", e_ik, labeledEdge, e_ij, e_jk);

      updateContingentConstraint(changeSet, model, labeledEdge, new Triangle<LabeledTimePoint>(new Path<LabeledTimePoint>(i, k), j), "STNUDC");
      return true;
    } else {
      assert debug(Level.FINE, "  Ignoring\t %s to %s (because no changes)", e_ik, labeledValueSet);
      return false;
    }

  }

  /**
   * Merges the labeled values.
   *
   * @param newValue
   * @param oldValue
   * @return
   */
  protected LabeledValue merge(LabeledValue newValue, LabeledValue oldValue) {

    // A smaller TimeDistance is tighter and counts as better. When both are contingent, the result
    // takes the smaller of each component. Example: old (10, contingent 5) and new (8, contingent
    // 7) give (8, contingent 5), with the new value's label, case and trigger.
    if (newValue instanceof ContingentLabeledValue) {
      if (oldValue instanceof ContingentLabeledValue) {
        ContingentLabeledValue clNew = (ContingentLabeledValue) newValue;
        ContingentLabeledValue clOld = (ContingentLabeledValue) oldValue;

        int compareNonCont = clOld.getValue().compareTo(clNew.getValue());
        int compareCont = clOld.getContingentValue().compareTo(clNew.getContingentValue());

        // Ties favour the old value, so the caller sees the same reference and no change.
        if (compareCont <= 0 && compareNonCont <= 0) {
          // old is better than the new value
          return oldValue;
        }

        assert clNew.getCase() == clOld.getCase() : clOld + " vs. " + clNew;
        assert clNew.getTrigger() == clOld.getTrigger() : "Trying to merge contingent constraints with different triggers!";

        if (compareCont >= 0 && compareNonCont >= 0) {
          // new is better than the old value
          return newValue;
        } else {
          TimeDistance nonContValeu = compareNonCont > 0 ? clNew.getValue() : clOld.getValue();
          TimeDistance contValue = compareCont > 0 ? clNew.getContingentValue() : clOld.getContingentValue();

          return updateLabeledValue(clNew, nonContValeu, contValue);
        }
      }
      // new value is contingent
      ContingentLabeledValue clNew = (ContingentLabeledValue) newValue;

      TimeDistance oldTD = oldValue.getValue();
      TimeDistance newTD = clNew.getValue();
      int compareNonCont = oldTD.compareTo(newTD);
      // When the new value's ordinary part is not tighter, the old ordinary value is kept and
      // paired with the new contingent value.
      if (compareNonCont >= 0) {
        // new is better than the old value
        return newValue;
      } else {
        TimeDistance contValue = clNew.getContingentValue();
        TimeDistance nonContValue = oldValue.getValue();

        return updateLabeledValue(clNew, nonContValue, contValue);
      }
    }

    if (oldValue instanceof ContingentLabeledValue) {
      ContingentLabeledValue clOld = (ContingentLabeledValue) oldValue;
      int compareNonCont = clOld.getValue().compareTo(newValue.getValue());

      if (compareNonCont > 0) {
        TimeDistance nonContValue = newValue.getValue();
        TimeDistance contValue = clOld.getContingentValue();

        return updateLabeledValue(clOld, nonContValue, contValue);
      }
      // old is better than the new (non-contingent) value
      return oldValue;
    }

    // both values are non-contingent
    int compare = oldValue.getValue().compareTo(newValue.getValue());
    if (compare > 0) {
      return newValue;
    }

    return oldValue;
  }

  /**
   * Updates the contingent constraint to represent the updated values.
   *
   * @param oldValue
   * @param nonContValue
   *          the ordinary value
   * @param contValue
   *          the contingent value
   * @return
   */
  protected LabeledValue updateLabeledValue(ContingentLabeledValue oldValue, TimeDistance nonContValue, TimeDistance contValue) {

    LabeledValue value;
    // A contingent value that is not below the ordinary value adds nothing, so the result becomes
    // a plain value. Example: ordinary 3 with contingent 5 gives plain 3.
    if (nonContValue.compareTo(contValue) <= 0) {
      value = new DefaultLabeledValue(oldValue.getLabel(), nonContValue);
    } else {
      value = new DefaultContingentLabeledValue(oldValue.getLabel(), oldValue.getCase(), nonContValue, oldValue.getTrigger(), contValue);
    }
    return value;
  }

  /**
   * Needs exactly one contingent labeled value on the super edge.
   *
   * @param cstnu
   * @param from
   * @param to
   * @return
   */
  protected ContingentLabeledValue getContingentDurationConstraint(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledTimePoint from,
      LabeledTimePoint to) {

    LabeledEdge edge = cstnu.getEdge(from, to);
    return getContingentDurationConstraint(edge);
  }

  /**
   * Returns the contingent labeled value of this edge.
   *
   * @param edge
   * @return
   */
  protected ContingentLabeledValue getContingentDurationConstraint(LabeledEdge edge) {
    // A null edge gives null. Otherwise there must be exactly one contingent value triggered by
    // one of the edge's endpoints; none or several throw IllegalStateException.
    ContingentLabeledValue res = null;
    if (edge == null) {
      return res;
    }

    // Need only single labeled value for an edge, since an edge stands for only one
    // program edge.
    assert edge.getValue().getLabeledValues().size() == 1;
    for (LabeledValue v : edge.getValue().getLabeledValues()) {
      if ((v instanceof ContingentLabeledValue) && (((ContingentLabeledValue) v).getTrigger() == edge.getSourceNode()
          || ((ContingentLabeledValue) v).getTrigger() == edge.getTargetNode())) {
        if (res != null) {
          throw new IllegalStateException();
        }
        res = (ContingentLabeledValue) v;
      }
    }
    if (res == null) {
      throw new IllegalStateException();
    }

    return res;
  }

  /**
   * This is a reduction rule to avoid extreme label sets, where an event label is attached to many nodes.
   *
   * @param cstnu
   * @param l_CA
   * @param C
   * @param A
   * @return
   * @throws TCNInconsistencyException
   */
  private LabeledValue LabelRemovalReduction(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu,
      LabeledValue l_CA, LabeledTimePoint C, LabeledTimePoint A)
      throws TCNInconsistencyException {

    // This applies only to an uppercase value whose trigger is neither endpoint of C -> A.
    if (!(l_CA instanceof ContingentLabeledValue)) {
      return null;
    }
    if (!UPPERCASE.equals(((ContingentLabeledValue)l_CA).getCase())) {
      return null;
    }
    ContingentLabeledValue cl_CA = (ContingentLabeledValue) l_CA;

    if (cl_CA.getTrigger() == C || cl_CA.getTrigger() == A) {
      return null;
    }

    // The edge from A to the trigger must exist and hold a contingent value, or the call above
    // throws.
    ContingentLabeledValue cl_AB = getContingentDurationConstraint(cstnu, A, cl_CA.getTrigger());
    if (!LOWERCASE.equals(cl_AB.getCase())) {
      return null;
    }
    // for efficiency reasons, do not release the label, if this means the path is redundant anyway. Is this correct?
    TimeDistance z = cl_CA.getContingentValue();
    TimeDistance x = cl_AB.getContingentValue();
    // Example: with lowercase x = 10, z = -12 is below -10 and keeps its label, while z = -8 is
    // replaced by a plain -8.
    if (z.compareTo(x.neg()) < 0) {
      return null;
    }

    assert cl_AB.getCase().equals(LOWERCASE);
    assert cl_CA.getCase().equals(UPPERCASE);

    // Generate the new value
    final TimeDistance value = z;
    // The label is kept, but the trigger and the uppercase case are dropped and the contingent
    // value becomes the ordinary one.
    final Label proposition = cl_CA.getLabel();
    LabeledValue newLabel = new DefaultLabeledValue(proposition, value);

    assert debug(Level.FINER, "\tLabelRemoval:\t Replacing %s by %s",cl_CA,newLabel);

    return newLabel;

  }

  /**
   * Generates a new constraint q -> t, bases on the lowercase constraint q -> s (cl_QS) and the given simple constraint s -> t (l_ST). The lowercase is replaced
   * by the combined value.
   *
   * @param cstnu
   * @param QS
   * @param ST
   * @return
   * @throws TCNInconsistencyException
   */
  private LabeledValue LowerCaseReduction(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledEdge QS,
      LabeledEdge ST)
      throws TCNInconsistencyException {

    assert QS.getValue().getLabeledValues().size() == 1;
    assert ST.getValue().getLabeledValues().size() == 1;

    LabeledValue l_ST = ST.getValue().getLabeledValues().iterator().next();

    if (l_ST instanceof ContingentLabeledValue) {
      return null;
    }

    LabeledValue l_QS = QS.getValue().getLabeledValues().iterator().next();

    if ((l_QS instanceof ContingentLabeledValue)
        && LOWERCASE.equals(((ContingentLabeledValue) l_QS).getCase())) {

      ContingentLabeledValue cl_QS = (ContingentLabeledValue) l_QS;

      // only a negative simple constraint, or a zero one between distinct nodes, generates a new constraint.
      TimeDistance v = l_ST.getValue();
      long cv = v.sign();
      if (cv >= 0 && (cv != 0 || ST.getSourceNode() == ST.getTargetNode())) {
        return null;
      }
      assert LOWERCASE.equals(cl_QS.getCase());
      assert QS.getTargetNode() == ST.getSourceNode();
      assert cl_QS.getTrigger() == QS.getTargetNode();

      // Generate the value
      final TimeDistance value = l_ST.getValue().add(cl_QS.getContingentValue());
      final Label proposition = mergeLabels(l_ST.getLabel(), cl_QS.getLabel());

      LabeledValue newLabel = new DefaultLabeledValue(proposition, value);

      assert debug(Level.FINER, "\tLowerCase:\t %s + %s -> %s",cl_QS,l_ST,newLabel);
      return newLabel;
    }

    return null;

  }

  /**
   * Generates a new uppercase constraint, represented as contingent labeled value, based on the given "crossing" lower- and a uppercase constraint.
   *
   * @param cstnu
   * @param DC
   * @param CA
   * @return
   * @throws TCNInconsistencyException
   */
  private LabeledValue CrossCaseReduction(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledEdge DC,
      LabeledEdge CA)
      throws TCNInconsistencyException {

    assert DC.getValue().getLabeledValues().size() == 1;
    assert CA.getValue().getLabeledValues().size() == 1;

    // Check for upper case constraint C -> A

    LabeledValue l_CA = CA.getValue().getLabeledValues().iterator().next();
    if (!(l_CA instanceof ContingentLabeledValue)) {
      return null;
    }
    if (! UPPERCASE.equals(((ContingentLabeledValue)l_CA).getCase())) {
      return null;
    }
    ContingentLabeledValue cl_CA = (ContingentLabeledValue) l_CA;

    LabeledValue l_DC = DC.getValue().getLabeledValues().iterator().next();
    if (!(l_DC instanceof ContingentLabeledValue)) {
      return null;
    }
    if (! LOWERCASE.equals(((ContingentLabeledValue)l_DC).getCase())) {
      return null;
    }
    ContingentLabeledValue cl_DC = (ContingentLabeledValue) l_DC;

    // This also applies when the trigger is C itself.
    if (cl_CA.getContingentValue().sign() > 0 || cl_CA.getTrigger() == CA.getSourceNode()) {
      // if C -> A is positive, then D -> A will not be updated.
      return null;
    }

    assert cl_CA.getCase().equals(UPPERCASE);
    assert cl_DC.getCase().equals(LOWERCASE);
    assert DC.getTargetNode() == CA.getSourceNode();
    assert cl_CA.getTrigger() != CA.getSourceNode();
    assert cl_DC.getTrigger() == DC.getTargetNode();

    // Generate new value
    final TimeDistance value = cl_CA.getContingentValue().add(cl_DC.getContingentValue());
    final Label proposition = mergeLabels(cl_CA.getLabel(), cl_DC.getLabel());

    LabeledValue newLabel = createContingentConstraint(proposition, value, cl_CA.getTrigger());

    assert debug(Level.FINER, "\tCrossCase:\t %s + %s -> %s",cl_DC,cl_CA,newLabel);
    return newLabel;

  }

  /**
   * Returns only a new uppercase (contingent) labeled value.
   *
   * @param proposition
   * @param value
   * @param trigger
   * @return
   */
  protected LabeledValue createContingentConstraint(Label proposition, TimeDistance value, LabeledTimePoint trigger) {
    // The ordinary part is set to positive infinity so that a merge never tightens the ordinary
    // bound from it. Only the contingent value can win.
    LabeledValue newLabel = new DefaultContingentLabeledValue(proposition, ConstraintCase.UPPERCASE, DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE, trigger, value);
    return newLabel;
  }

  /**
   * This reduction rule returns the sum of the two given edges l_QS + l_ST as a new edge from q -> t.
   *
   * @param cstnu
   * @param QS
   * @param ST
   * @return
   * @throws TCNInconsistencyException
   */
  private LabeledValue NoCaseReduction(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledEdge QS,
      LabeledEdge ST)
      throws TCNInconsistencyException {

    assert QS.getValue().getLabeledValues().size() == 1;
    assert ST.getValue().getLabeledValues().size() == 1;

    LabeledValue cl_ST = ST.getValue().getLabeledValues().iterator().next();
    LabeledValue cl_QS = QS.getValue().getLabeledValues().iterator().next();

    assert cl_ST.getValue() != null;
    assert cl_QS.getValue() != null;

    assert QS.getTargetNode() == ST.getSourceNode();

    // Generate the value
    final TimeDistance value = cl_QS.getValue().add(cl_ST.getValue());
    final Label proposition = mergeLabels(cl_QS.getLabel(), cl_ST.getLabel());
    LabeledValue newLabel = new DefaultLabeledValue(proposition, value);

    assert debug(Level.FINER, "\tNoCase:\t\t %s + %s -> %s",cl_QS,cl_ST,newLabel);

    return newLabel;
  }

  /**
   * This reduction rule returns a new uppercase constraint q -> t from the simple constraint l_QS and the uppercase constraint l_ST.
   *
   * @param cstnu
   * @param QS
   * @param ST
   * @return
   * @throws TCNInconsistencyException
   */
  private LabeledValue UpperCaseReduction(STNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledEdge QS, LabeledEdge ST)
      throws TCNInconsistencyException {

    assert QS.getValue().getLabeledValues().size() == 1;
    assert ST.getValue().getLabeledValues().size() == 1;

    LabeledValue l_QS = QS.getValue().getLabeledValues().iterator().next();

    if (l_QS instanceof ContingentLabeledValue) {
      // if not simple edge, only no case reduction would work
      return null;
    }

    LabeledValue l_ST = ST.getValue().getLabeledValues().iterator().next();

    if ((l_ST instanceof ContingentLabeledValue) && UPPERCASE.equals(((ContingentLabeledValue) l_ST).getCase())) {
      ContingentLabeledValue cl_ST = (ContingentLabeledValue) l_ST;

      assert cl_ST.getCase().equals(UPPERCASE);
      assert QS.getTargetNode() == ST.getSourceNode();

      // Calculate the new value for the contingent constraint
      TimeDistance value = l_QS.getValue().add(cl_ST.getContingentValue());
      Label proposition = mergeLabels(l_QS.getLabel(), cl_ST.getLabel());
      LabeledValue newLabel = createContingentConstraint(proposition, value, cl_ST.getTrigger());

      assert debug(Level.FINER, "\tUpperCase:\t %s + %s -> %s", l_QS, cl_ST, newLabel);

      return newLabel;
    }

    return null;
  }

  /**
   * Logs the change, checks the consistency and updates the edge in the network, remembering it for the next all-max computation.
   *
   * @param changeSet
   * @param cstnu
   * @param edge
   * @param causedBy
   * @param reason
   * @throws TCNInconsistencyException
   */
  private void updateContingentConstraint(ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet,
      ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu, LabeledEdge edge, Triangle<LabeledTimePoint> causedBy, String reason)
      throws TCNInconsistencyException {

    // this edge may not exist; so NULL is possible
    LabeledEdge oldEdge = cstnu.getEdge(edge.getSourceNode(), edge.getTargetNode());

    // The change is logged before the consistency check, so a rejected update is still logged when
    // the exception is thrown.
    if (changeSet != null) {
      LabeledValueSet oldValue = oldEdge != null ? oldEdge.getValue() : null;
      logChange(changeSet, causedBy.getFirst(), causedBy.getSecond(), edge, oldValue, reason);
    }

    // The check runs before the write, so a throw leaves the edge in the network unchanged.
    checkConsistency(cstnu, edge, causedBy);

    cstnu.updateContingentConstraint(edge);
    // The edge is recorded so the next round's all-max pass propagates from it.
    changedEdges.add(new Path<LabeledTimePoint>(edge.getSourceNode(), edge.getTargetNode()));
    allMax.removeDelta(edge);
    updateCount++;
  }

  @Override
  public boolean checkConsistency(LabeledValueSet value1, LabeledValueSet value2) {
    // Every pair across the two sets must be consistent; an empty set gives true.
    for (LabeledValue labeledValue1 : value1.getLabeledValues()) {
      for (LabeledValue labeledValue2 : value2.getLabeledValues()) {
        if (!isConsistent(labeledValue1, labeledValue2)) {
          return false;
        }
      }
    }
    return true;
  }
}
