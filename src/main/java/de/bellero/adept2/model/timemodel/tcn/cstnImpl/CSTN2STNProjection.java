/*
 * Presents a CSTN as a plain STN by collapsing each labeled edge into one STNEdge that carries the
 * smallest of its labeled values, with the labels dropped. Nothing is stored: each edge is rebuilt
 * from the live CSTN on every getEdge call. The same holds for getIncomingEdges, getOutgoingEdges,
 * getEdges, visit and clone, which all scan ordered pairs of time points through getEdge, so they
 * reflect later changes to the CSTN. Time points, the time base event, consistency, equality,
 * hashing and the string form are taken directly from the wrapped CSTN.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Projection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.SimpleSTN;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CSTN2STNProjection
    implements STN<LabeledTimePoint, STNEdge>, Projection<LabeledTimePoint, LabeledEdge, STNEdge>, Cloneable
{

    /**
     * The wrapped labeled network; every read in this class goes through it.
     */
    protected CSTN cstn = null;

    public CSTN2STNProjection( CSTN cstn )
    {
        this.cstn = cstn;
    }

    @Override
    public STNEdge getEdge( LabeledTimePoint from, LabeledTimePoint to )
    {
        // the projected edge carries the minimum of all labeled values
        LabeledEdge labeledEdge = this.cstn.getEdge( from, to );
        // Stays null until a value is seen, so it is still null when there is no edge or the edge
        // has no labeled values. For values {A:10, not A:5, B:7} the loop keeps 10, then 5, then
        // 5.
        TimeDistance resultEdgeValue = null;
        if( labeledEdge != null )
        {
            Collection<LabeledValue> values = labeledEdge.getValue().getLabeledValues();
            for( LabeledValue vx : values )
                resultEdgeValue = (resultEdgeValue == null) ? vx.getValue() : min( resultEdgeValue, vx.getValue() );
        }
        // An edge that exists in the CSTN but holds no labeled values therefore yields no STN edge
        // at all.
        if( resultEdgeValue == null )
            return null;
        else
            return new STNEdge( from, to, new DefaultConstraintValue( resultEdgeValue ),
                                labeledEdge != null ? labeledEdge.isControlEdge() : false,
                                labeledEdge != null ? labeledEdge.isImplicit() : false,
                                labeledEdge != null ? labeledEdge.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN );
    }

    @Override
    public Collection<STNEdge> getIncomingEdges( LabeledTimePoint to )
    {
        Collection<LabeledTimePoint> timePoints = getTimePoints();
        // The capacity equals the number of time points, the most incoming edges possible, since
        // there is one candidate source per time point, including the target itself.
        List<STNEdge> edges = new ArrayList<STNEdge>( timePoints.size() );
        STNEdge edge;
        for( LabeledTimePoint from : timePoints )
            if( (edge = getEdge( from, to )) != null )
                edges.add( edge );
        return edges;
    }

    @Override
    public Collection<STNEdge> getOutgoingEdges( LabeledTimePoint from )
    {
        Collection<LabeledTimePoint> timePoints = getTimePoints();
        List<STNEdge> edges = new ArrayList<STNEdge>( timePoints.size() );
        STNEdge edge;
        for( LabeledTimePoint to : timePoints )
            if( (edge = getEdge( from, to )) != null )
                edges.add( edge );
        return edges;
    }

    public TimeDistance min( TimeDistance v1, TimeDistance v2 )
    {
        // On a tie the first argument is returned; only the ordering from compareTo is used, not
        // equals.
        if( v1.compareTo( v2 ) <= 0 )
            return v1;
        else
            return v2;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, which also compares only the wrapped CSTNs.
        return this.cstn.hashCode();
    }

    @Override
    public LabeledTimePoint getTimeBaseEvent()
    {
        return this.cstn.getTimeBaseEvent();
    }

    @Override
    public Collection<LabeledTimePoint> getTimePoints()
    {
        return this.cstn.getTimePoints();
    }

    @Override
    public boolean contains( LabeledTimePoint timePoint )
    {
        return this.cstn.contains( timePoint );
    }

    @Override
    public Collection<STNEdge> getEdges()
    {
        Collection<STNEdge> edges = new ArrayList<STNEdge>();
        for( LabeledTimePoint n1 : this.cstn.getTimePoints() )
            for( LabeledTimePoint n2 : this.cstn.getTimePoints() )
            {
                STNEdge edge = getEdge( n1, n2 );
                if( edge != null )
                    edges.add( edge );
            }
        return edges;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Two projections are equal when their CSTNs are equal; any other object is compared with
        // the wrapped CSTN directly.
        if( obj instanceof CSTN2STNProjection )
            return this.cstn.equals( ((CSTN2STNProjection)obj).cstn );
        return this.cstn.equals( obj );
    }

    @Override
    public void visit( GraphVisitor<LabeledTimePoint, STNEdge> visitor )
    {
        // Order of callbacks: the graph is discovered first, then each vertex is discovered and
        // finished at once, then edges over all ordered pairs, and the graph is finished last. No
        // edge is reported before every vertex is done.
        visitor.discoverGraph( this );
        // visit all vertices
        for( LabeledTimePoint e : getTimePoints() )
        {
            visitor.discoverVertex( e );
            visitor.finishVertex( e );
        }
        // visit all edges
        for( LabeledTimePoint ei : getTimePoints() )
            for( LabeledTimePoint ej : getTimePoints() )
            {
                // The visitor receives the collapsed minimum-value edge, so source and target are
                // the pair being scanned.
                STNEdge e = getEdge( ei, ej );
                if( e != null )
                {
                    visitor.discoverEdge( e.getSourceNode(), e.getTargetNode(), e );
                    visitor.finishEdge( e.getSourceNode(), e.getTargetNode(), e );
                }
            }
        visitor.finishGraph( this );
    }

    @Override
    public String toString()
    {
        return this.cstn.toString();
    }

    @Override
    public TCN<LabeledTimePoint, LabeledEdge> getBaseTCN()
    {
        return this.cstn;
    }

    @Override
    public STN<LabeledTimePoint, STNEdge> clone()
    {
        // Produces a SimpleSTN that holds its own copies of the collapsed edges instead of reading
        // the CSTN on demand; the time point objects are shared.
        Collection<LabeledTimePoint> nodes = new ArrayList<LabeledTimePoint>( getTimePoints() );
        Collection<STNEdge> edges = new ArrayList<STNEdge>();
        STNEdge edge;
        for( LabeledTimePoint n1 : nodes )
            for( LabeledTimePoint n2 : nodes )
            {
                edge = getEdge( n1, n2 );
                if( edge != null )
                    edges.add( edge.clone() );
            }
        return new SimpleSTN( nodes, edges );
    }

    @Override
    public boolean isConsistent()
    {
        // This is the labeled network's verdict, not one recomputed for the collapsed
        // minimum-value edges.
        return cstn.isConsistent();
    }

    @Override
    public Collection<LabeledTimePoint> getVertices()
    {
        // Vertices and time points are the same collection here.
        return getTimePoints();
    }

}
