/*
 * Supplies the labeled-value-set arithmetic for a constraint dependency graph over a CSTN. Adding
 * two sets combines every pair of labeled values whose labels are jointly satisfiable: the
 * distances are summed and the labels merged. Two bounds count as equal when some such satisfiable
 * pair carries the same distance.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractConstraintDependencyGraph;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class CSTNConstraintDependencyGraph
    extends AbstractConstraintDependencyGraph<LabeledTimePoint, LabeledEdge, LabeledValueSet>
{

    public CSTNConstraintDependencyGraph( TCN<LabeledTimePoint, LabeledEdge> tcn )
    {
        super( tcn );
    }

    @Override
    protected boolean equalBound( LabeledValueSet t, LabeledValueSet t2 )
    {
        // Example: {A:5, B:3} and {A:5} are equal through the A/A pair; the pair B/A counts only
        // if Label.satisfiable accepts B together with A.
        Collection<LabeledValue> lvs_ij = t.getLabeledValues(); // CL_ij
        Collection<LabeledValue> lvs_jk = t2.getLabeledValues();
        // equal if any pair of jointly satisfiable labels has the same value
        for( LabeledValue cl_ij : lvs_ij )
            for( LabeledValue cl_jk : lvs_jk )
                if( satisfiable( cl_ij.getLabel(), cl_jk.getLabel() ) )
                    if( cl_ij.getValue().equals( cl_jk.getValue() ) )
                        return true;
        // Also reached when either set is empty or no pair of labels is satisfiable.
        return false;
    }

    @Override
    protected LabeledValueSet add( LabeledValueSet sum1, LabeledValueSet sum2 )
    {
        // Results are keyed by label, so two combinations that merge to the same label end up as
        // one entry, decided by addOrReplaceIfNecessary.
        Map<Label, LabeledValue> labels = new HashMap<Label, LabeledValue>();
        Collection<LabeledValue> lvs_ij = sum1.getLabeledValues(); // CL_ij
        Collection<LabeledValue> lvs_jk = sum2.getLabeledValues();
        for( LabeledValue cl_ij : lvs_ij )
            for( LabeledValue cl_jk : lvs_jk )
                if( satisfiable( cl_ij.getLabel(), cl_jk.getLabel() ) )
                {
                    LabeledValue labeledValue = add( cl_ij, cl_jk );
                    DefaultLabeledValueSet.addOrReplaceIfNecessary( labels, labeledValue );
                }
        // The result is null rather than an empty set when no pair survives, for example {A:3}
        // plus {not A:4} when those labels are not jointly satisfiable.
        LabeledValueSet nls_ik = null;
        if( labels.size() > 0 )
            nls_ik = new DefaultLabeledValueSet( labels.values() );
        debug( Level.FINER, "Sum LabeledValueSet\t (" + sum1 + ") + (" + sum2 + ") = (" + nls_ik + ")" );
        return nls_ik;
    }

    private LabeledValue add( LabeledValue sum1, LabeledValue sum2 )
    {
        // Example: A:3 plus B:4 gives distance 7 under the label produced by merging A with B.
        TimeDistance sum = sum1.getValue().add( sum2.getValue() );
        Label label = sum1.getLabel().merge( sum2.getLabel() );
        LabeledValue labeledValue = new DefaultLabeledValue( label, sum );
        return labeledValue;
    }

    public boolean satisfiable( Label b1, Label b2 )
    {
        // The decision belongs entirely to Label.satisfiable.
        return b1.satisfiable( b2 );
    }
}
