/*
 * Wraps a ChangeableCSTN as a changeable projection that passes constraint updates on to that base
 * network and reads its observations from it. The propagate flag goes straight to the superclass
 * constructor. The propagateUpdate override hands an edge to the base network's updateConstraint
 * and returns what that call yields. clone builds a standalone DefaultCSTN from this projection's
 * time points and copies of its edges.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractChangeableProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Is a projection of a <code>ChangeableCSTN</code>.
 */
public abstract class AbstractCSTNProjection
    extends AbstractChangeableProjection<LabeledTimePoint, LabeledEdge, LabeledEdge>
    implements ChangeableCSTN
{

    public AbstractCSTNProjection( ChangeableCSTN cstn, boolean propagate )
    {
        super( cstn, propagate );
    }

    @Override
    public ChangeableCSTN getBaseTCN()
    {
        // The cast relies on the base having been supplied as a ChangeableCSTN, which the
        // constructor's parameter type enforces.
        return (ChangeableCSTN)super.getBaseTCN();
    }

    @Override
    protected LabeledEdge propagateUpdate( LabeledEdge edge )
    {
        return getBaseTCN().updateConstraint( edge );
    }

    @Override
    public ChangeableCSTN clone()
    {
        // The time points are copied into a new list so the clone's node collection is not this
        // projection's collection.
        Collection<LabeledTimePoint> nodes = new ArrayList<LabeledTimePoint>( getTimePoints() );
        Collection<LabeledEdge> edges = new ArrayList<LabeledEdge>();
        // Every ordered pair is queried, including a node with itself, so n time points cost n*n
        // getEdge calls; a null result means there is no edge.
        for( LabeledTimePoint n1 : nodes )
            for( LabeledTimePoint n2 : nodes )
            {
                LabeledEdge edge = getEdge( n1, n2 );
                if( edge != null )
                    edges.add( edge.clone() );
            }
        // The base network's observation list is passed as it is, not as a copy made here.
        return new DefaultCSTN( nodes, edges, getBaseTCN().getObservations() );
    }

    @Override
    public List<Label.ChoiceVariable> getObservations()
    {
        return getBaseTCN().getObservations();
    }

}
