/*
 * Static helpers over temporal constraint networks (TCNs). They pick a solver from the network's
 * class, group time points whose mutual distance is fixed (rigid components), and find the one
 * time point without predecessors or without successors. They also compute a guarded duration
 * interval between a start and an end time point. Edge bounds are read through getTimeDistance and
 * the contingent-value readers at the end. The recursive guard and contingency searches each share
 * one memo map per top-level call; it is keyed by time point and set to null before a point is
 * expanded, which cuts cycles.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.GuardedInterval;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultGuardedInterval;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.CompoundConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.ConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STNU;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.LabelBasedPC2Solver;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUDCSolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class TCNAlgorithms
{

    /**
     * Dispatches on the runtime class of the given network, so the same class rules as the Class
     * overload apply.
     */
    public static TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> getSolver( TCN<LabeledTimePoint, LabeledEdge> cstnu )
    {
	return getSolver( cstnu.getClass() );
    }


    /**
     * CSTNU is tested before CSTN, so a class assignable to both gets the CSTNU solver. Any class
     * assignable to neither, such as a network that is only an STNU, ends in an
     * IllegalStateException.
     */
    public static TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> getSolver( Class<? extends TCN> clazz )
    {
	TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver;
	if ( CSTNU.class.isAssignableFrom( clazz ) )
	{
	    solver = new CSTNUDCSolver();
	}
	else if ( CSTN.class.isAssignableFrom( clazz ) )
	{
	    solver = new LabelBasedPC2Solver();
	}
	else
	{
	    throw new IllegalStateException();
	}
	return solver;
    }


    /**
     * Each unordered pair of time points is tested once and needs edges in both directions. Rigid
     * pairs are merged into shared sets, and every member maps to the same set object. Time points
     * with no rigid partner appear in no returned set, and a network without rigid pairs yields an
     * empty collection.
     */
    public static <N extends TCNTimePoint, V extends ConstraintValue, E extends TCNEdge<N, V>> Collection<Set<N>> findRigidComponents( TCN<N, E> tcn )
    {

	Map<N, Set<N>> localRigidComponents = new HashMap<>();

	// used to iterate
	List<N> nodes = new ArrayList<N>( tcn.getTimePoints() );
	// The iterator starts past the last element and removes each node it takes, so the inner loop
	// sees only nodes not yet used as n1. With [a, b, c]: c is tested against a and b, b against
	// a, and a against nothing.
	ListIterator<N> iter = nodes.listIterator( nodes.size() );
	// for each pair of nodes check rigidity
	while ( iter.hasPrevious() )
	{ // iterate from back

	    N n1 = iter.previous();
	    iter.remove(); // don't revisit nodes

	    for ( N n2 : nodes )
	    {

		E edge1 = tcn.getEdge( n1, n2 );
		if ( edge1 == null )
		    continue;
		E edge2 = tcn.getEdge( n2, n1 );
		if ( edge2 == null )
		    continue;

		if ( isRigidComponent( edge1, edge2 ) )
		{

		    Set<N> set1 = localRigidComponents.get( n1 );
		    Set<N> set2 = localRigidComponents.get( n2 );

		    Set<N> set;
		    if ( set1 == null && set2 == null )
		    {
			set = new HashSet<N>();
			localRigidComponents.put( n1, set );
			localRigidComponents.put( n2, set );
		    }
		    else if ( set1 != null && set2 == null )
		    {
			set = set1;
			localRigidComponents.put( n2, set );
		    }
		    else if ( set1 == null && set2 != null )
		    {
			set = set2;
			localRigidComponents.put( n1, set );
		    }
		    else
		    {
			// When both nodes already have sets, a fresh union is built and every member is
			// repointed to it. The old sets then stay reachable through no key, so they drop out
			// of values().
			set = new HashSet<>( set1 );
			set.addAll( set2 );
			for ( N n : set )
			{
			    localRigidComponents.put( n, set );
			}
		    }

		    set.add( n1 );
		    set.add( n2 );
		}
	    }
	}
	// values() holds each shared set once per member node; copying into a HashSet collapses these
	// repeats by set equality.
	return new HashSet<>( localRigidComponents.values() );
    }


    /**
     * Both edges are expected to carry the same kind of value. A simple value is tested by summing
     * the two values, a labeled edge by comparing its labeled values, and any other combination
     * throws IllegalArgumentException.
     */
    protected static <V extends ConstraintValue, E extends TCNEdge<?, V>> boolean isRigidComponent( E edge1, E edge2 )
    {

	if ( edge1.getValue() instanceof SimpleConstraintValue )
	{
	    assert edge2.getValue() instanceof SimpleConstraintValue;
	    return isRigidComponent( (SimpleConstraintValue) edge1.getValue(), (SimpleConstraintValue) edge2.getValue() );
	}
	else if ( edge1 instanceof LabeledEdge )
	{
	    return isRigidComponent( (LabeledEdge) edge1, (LabeledEdge) edge2 );
	}
	else
	{
	    throw new IllegalArgumentException();
	}
    }


    /**
     * The two directed bounds are rigid exactly when they cancel. For example, 5 and -5 sum to
     * zero and are rigid, while 5 and -3 sum to 2 and are not.
     */
    protected static boolean isRigidComponent( SimpleConstraintValue edge1, SimpleConstraintValue edge2 )
    {
	TimeDistance sum = edge1.getValue().add( edge2.getValue() );
	if ( sum.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) == 0 )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }


    /**
     * Only pairs of labeled values whose labels can hold together are compared, and any such pair
     * that is not rigid makes the whole result false. The result is true only if at least one
     * compatible pair exists and every non-empty label seen is subsumed by the label of node1 or,
     * throughout, by the label of node2.
     */
    protected static boolean isRigidComponent( LabeledEdge edge1, LabeledEdge edge2 )
    {

	LabeledTimePoint node1 = edge1.getSourceNode();
	LabeledTimePoint node2 = edge2.getSourceNode();

	// Index 0 tracks whether node1's label covers all labels met so far, and index 1 does the same
	// for node2; each flag only ever turns from true to false.
	boolean[] rigidNode = { true, true };

	boolean rigid = false;
	for ( LabeledValue value1 : edge1.getValue().getLabeledValues() )
	{

	    // for each value in both edges check rigidity
	    for ( LabeledValue value2 : edge2.getValue().getLabeledValues() )
	    {

		if ( value1.getLabel().satisfiable( value2.getLabel() ) )
		{
		    if ( !isRigidComponent( value1, value2 ) )
		    {
			return false;
		    }

		    rigid = true;

		    // An empty label places no condition, so only non-empty labels can clear a node's
		    // flag.
		    if ( ( !value1.getLabel().isEmptyLabel() && !node1.getLabel().subsumes( value1.getLabel() ) )
			    || ( !value2.getLabel().isEmptyLabel() && !node1.getLabel().subsumes( value2.getLabel() ) ) )
		    {
			rigidNode[0] = false;
		    }

		    if ( ( !value1.getLabel().isEmptyLabel() && !node2.getLabel().subsumes( value1.getLabel() ) )
			    || ( !value2.getLabel().isEmptyLabel() && !node2.getLabel().subsumes( value2.getLabel() ) ) )
		    {
			rigidNode[1] = false;
		    }

		    // Once neither node's label covers the labels, no later pair can restore a flag, so
		    // the loop stops early.
		    if ( !rigidNode[0] && !rigidNode[1] )
		    {
			return false;
		    }
		}
	    }
	}

	// rigid stays false when no label pair was compatible, and that case counts as not rigid.
	if ( rigid )
	{

	    if ( !rigidNode[0] && !rigidNode[1] )
	    {
		return false;
	    }
	    else
	    {
		return true;
	    }
	}
	else
	{
	    return false;
	}
    }


    /**
     * A node has a predecessor if some incoming edge's smallest value is positive, or if some
     * outgoing edge's largest value is zero or less. The loop also pairs each node with itself.
     * The single node without a predecessor is returned; none gives null, and two or more throw
     * IllegalArgumentException.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> N getSourceTimePoint( TCN<N, E> tcn )
	    throws IllegalArgumentException
    {
	N source = null;

	for ( N node : tcn.getTimePoints() )
	{
	    boolean hasPredecessor = false;
	    for ( N node2 : tcn.getTimePoints() )
	    {
		E outgoing = tcn.getEdge( node, node2 );
		E incoming = tcn.getEdge( node2, node );
		// Because of else-if, an outgoing edge is only inspected when there is no incoming edge or
		// its smallest value is not positive.
		if ( incoming != null
			&& getTimeDistance( incoming, false ).compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) > 0 )
		{
		    hasPredecessor = true;
		    break;
		}
		else if ( outgoing != null )
		{
		    if ( getTimeDistance( outgoing, true ).compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) > 0 )
		    {
			continue;
		    }
		    else
		    {
			hasPredecessor = true;
			break;
		    }
		}

	    }
	    if ( !hasPredecessor )
	    {
		if ( source == null )
		{
		    source = node;
		}
		else
		{
		    throw new IllegalArgumentException(
			    String.format( "More than one source node: '%s' and '%s'", source, node ) );
		}
	    }
	}

	return source;

    }


    /**
     * This mirrors getSourceTimePoint with flipped tests: an incoming edge whose smallest value is
     * zero or less, or an outgoing edge whose largest value is positive, counts as a successor.
     * The candidate is kept in the variable named source.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> N getTargetTimePoint( TCN<N, E> tcn )
	    throws IllegalArgumentException
    {
	N source = null;

	for ( N node : tcn.getTimePoints() )
	{
	    boolean hasSuccessor = false;
	    for ( N node2 : tcn.getTimePoints() )
	    {
		E outgoing = tcn.getEdge( node, node2 );
		E incoming = tcn.getEdge( node2, node );

		if ( incoming != null
			&& getTimeDistance( incoming, false ).compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) <= 0 )
		{
		    hasSuccessor = true;
		    break;
		}
		else if ( outgoing != null )
		{

		    if ( getTimeDistance( outgoing, true ).compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) <= 0 )
		    {
			continue;
		    }
		    else
		    {
			hasSuccessor = true;
			break;
		    }
		}

	    }
	    if ( !hasSuccessor )
	    {
		if ( source == null )
		{
		    source = node;
		}
		else
		{
		    throw new IllegalArgumentException(
			    String.format( "More than one target node: '%s' and '%s'", source, node ) );
		}
	    }
	}

	return source;
    }


    public static <N extends TCNTimePoint> GuardedInterval<TimeDistance> getRestrictableDuration( TCNTemplateTimeModel<N, ?> timeModel )
    {
	// The base time model is cast unchecked to a network of compound values; a base model of
	// another shape fails later, when its edges are read.
	TCN<N, TCNEdge<N, CompoundConstraintValue>> tcn = (TCN<N, TCNEdge<N, CompoundConstraintValue>>) timeModel.getBaseTimeModel();

	if ( !tcn.isConsistent() )
	    throw new IllegalArgumentException( "tcn must be consistent!" );

	N sourceNode = timeModel.getProcessStartTimePoint();
	N targetNode = timeModel.getProcessEndTimePoint();

	if ( sourceNode != null && targetNode != null )
	{
	    // Requires both the process start and end time points; otherwise it throws
	    // IllegalArgumentException instead of searching for them.
	    return getRestrictableDuration( tcn, sourceNode, targetNode );
	}
	else
	{
	    throw new IllegalArgumentException( "Process creation time point and process end time point of tcn must be set!" );
	}
    }


    public static <N extends TCNTimePoint> GuardedInterval<TimeDistance> getRestrictableDuration( TCNInstanceTimeModel<N, ?> timeModel )
    {
	// Same steps as the template overload, applied to an instance time model.
	TCN<N, TCNEdge<N, CompoundConstraintValue>> tcn = (TCN<N, TCNEdge<N, CompoundConstraintValue>>) timeModel.getBaseTimeModel();

	if ( !tcn.isConsistent() )
	    throw new IllegalArgumentException( "tcn must be consistent!" );

	N sourceNode = timeModel.getProcessStartTimePoint();
	N targetNode = timeModel.getProcessEndTimePoint();

	if ( sourceNode != null && targetNode != null )
	{
	    return getRestrictableDuration( tcn, sourceNode, targetNode );
	}
	else
	{
	    throw new IllegalArgumentException( "Process creation time point and process end time point of tcn must be set!" );
	}
    }


    /**
     * Builds the interval (flexMinDur, guardedMinDur, guardedMaxDur, flexMaxDur, contingency). For
     * example, edges target→source -3 and source→target 10 give flexMinDur 3 and flexMaxDur 10.
     * For a network that is not an STNU, guardedMinDur is 10, guardedMaxDur is 3 and contingency
     * is 0.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> GuardedInterval<TimeDistance> getRestrictableDuration( TCN<N, E> tcn, N sourceNode, N targetNode )
    {
	if ( sourceNode != null && targetNode != null )
	{

	    if ( !tcn.isConsistent() )
		throw new IllegalArgumentException( "TCN not minimal" );

	    // flexMinDur is the negated distance from target to source
	    E flexMinDurEdge = tcn.getEdge( targetNode, sourceNode );
	    if ( flexMinDurEdge == null )
		throw new IllegalArgumentException( "TCN not minimal" );
	    TimeDistance flexMinDur = getTimeDistance( flexMinDurEdge, true ).neg();

	    // flexMaxDur is latest endtime
	    E flexMaxDurEdge = tcn.getEdge( sourceNode, targetNode );
	    TimeDistance flexMaxDur;
	    // Without a source→target edge the end is unbounded, so the maximum duration is positive
	    // infinity.
	    if ( flexMaxDurEdge == null )
	    {
		flexMaxDur = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
	    }
	    else
	    {
		flexMaxDur = getTimeDistance( flexMaxDurEdge, true );
	    }

	    TimeDistance guardedMinDur;
	    TimeDistance guardedMaxDur;
	    TimeDistance contingency;
	    if ( tcn instanceof STNU )
	    {
		// Missing guard distances fall back crosswise: the guarded minimum becomes flexMaxDur and
		// the guarded maximum becomes flexMinDur, matching the non-STNU branch.
		guardedMinDur = getMinGuardDistance( (STNU) tcn, sourceNode, targetNode );
		guardedMaxDur = getMaxGuardDistance( tcn, sourceNode, targetNode );
		if ( guardedMinDur == null )
		    guardedMinDur = flexMaxDur;
		if ( guardedMaxDur == null )
		    guardedMaxDur = flexMinDur;

		contingency = getContingency( tcn, sourceNode, targetNode );
		if ( contingency == null )
		    contingency = DefaultTimeDistance.ZERO_TIME_DISTANCE;
	    }
	    else
	    {
		guardedMinDur = flexMaxDur;
		guardedMaxDur = flexMinDur;
		contingency = DefaultTimeDistance.ZERO_TIME_DISTANCE;
	    }

	    // These checks run only with assertions enabled. They expect non-negative values,
	    // flexMinDur no larger than either guarded value, and flexMaxDur at least guardedMaxDur.
	    assert flexMinDur.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) >= 0;

	    assert guardedMinDur.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) >= 0;
	    assert guardedMinDur.compareTo( flexMinDur ) >= 0;
	    assert guardedMaxDur.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) >= 0;
	    assert guardedMaxDur.compareTo( flexMinDur ) >= 0;

	    assert flexMaxDur.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) >= 0;
	    assert flexMaxDur.compareTo( guardedMaxDur ) >= 0;

	    return new DefaultGuardedInterval<TimeDistance>( flexMinDur, guardedMinDur, guardedMaxDur, flexMaxDur, contingency );
	}
	else
	{
	    throw new IllegalArgumentException( "source and target node of the tcn must be given!" );
	}
    }


    /**
     * Returns the largest of the edge's simple values when maxValue is true, otherwise the
     * smallest, and null for an edge with no values. Values 4, 7, 2 with maxValue true: start at
     * 4, 7 compares as 1 and replaces it, 2 compares as -1 and is kept out, giving 7.
     */
    public static <V extends CompoundConstraintValue, E extends TCNEdge<?, V>> TimeDistance getTimeDistance( E edge, boolean maxValue )
    {
	int sgn = ( maxValue ? 1 : -1 );
	TimeDistance timeDistance = null;
	for ( SimpleConstraintValue constraintValue : edge.getValue().getValues() )
	{
	    if ( timeDistance == null )
	    {
		timeDistance = constraintValue.getValue();
	    }
	    else
	    {
		// signum turns compareTo's arbitrary magnitude into -1, 0 or 1 so it can match sgn; ties
		// never replace the current value.
		if ( Integer.signum( constraintValue.getValue().compareTo( timeDistance ) ) == sgn )
		{
		    timeDistance = constraintValue.getValue();
		}
	    }
	}
	return timeDistance;
    }


    /**
     * Uses a fresh memo map per call and prints the result in seconds to standard output before
     * returning it. The result is null when targetNode cannot be reached backward from baseNode.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance getMinGuardDistance(
	    STNU<N, V, E> tcn, N baseNode, N targetNode )
    {

	Map<TCNTimePoint, TimeDistance> cycleDetection = new HashMap<TCNTimePoint, TimeDistance>();
	TimeDistance result = internalGetMinGuardIncoming( tcn, baseNode, targetNode, cycleDetection );
	System.out.println( "minGuard(" + baseNode + ", " + targetNode + ") = " + ( result == null ? null : result.toSeconds() ) );
	return result;
    }


    /**
     * Walks incoming edges backward from targetNode until baseNode is reached. Each edge costs its
     * smallest contingent value if it has one, otherwise its smallest value, and the cheapest
     * total wins. With A→B smallest 2 and B→C contingent 5, the search from C returns 5 + 2 = 7.
     */
    protected static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance internalGetMinGuardIncoming(
	    TCN<N, E> tcn, N baseNode, N targetNode, Map<TCNTimePoint, TimeDistance> cycleDetection )
    {
	if ( cycleDetection.containsKey( targetNode ) )
	{
	    return cycleDetection.get( targetNode );
	}
	if ( baseNode == targetNode )
	{
	    return DefaultTimeDistance.ZERO_TIME_DISTANCE;
	}

	// Null is default value during recursion.
	cycleDetection.put( targetNode, null );

	TimeDistance distance = null;
	Collection<E> incomingEdges = tcn.getIncomingEdges( targetNode );
	for ( E e : incomingEdges )
	{
	    TimeDistance dist = getTimeDistance( e, false );
	    TimeDistance contDistance = getContingentValue( e );
	    if ( contDistance != null )
	    {
		dist = contDistance;
	    }
	    TimeDistance timePoint = internalGetMinGuardIncoming( tcn, baseNode, e.getSourceNode(), cycleDetection );
	    // Predecessors with no route or an infinite distance contribute nothing to the minimum.
	    if ( timePoint != null && !timePoint.isInfinity() )
	    {
		TimeDistance td = dist.add( timePoint );
		// Only a strictly smaller total replaces the current minimum.
		if ( distance != null && distance.compareTo( td ) <= 0 )
		{
		    continue;
		}
		distance = td;
	    }
	}
	cycleDetection.put( targetNode, distance );
	return distance;
    }


    /**
     * Starting at targetNode, this walks outgoing edges forward until baseNode is reached and
     * keeps the largest total. getRestrictableDuration therefore searches from the end point
     * toward the start point.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance getMaxGuardDistance(
	    TCN<N, E> tcn, N baseNode, N targetNode )
    {
	Map<TCNTimePoint, TimeDistance> cycleDetection = new HashMap<TCNTimePoint, TimeDistance>();
	TimeDistance result = internalGetMaxGuardDistance( tcn, baseNode, targetNode, cycleDetection );

	return result;
    }


    protected static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance internalGetMaxGuardDistance(
	    TCN<N, E> tcn, N baseNode, N targetNode, Map<TCNTimePoint, TimeDistance> cycleDetection )
    {
	if ( cycleDetection.containsKey( targetNode ) )
	{
	    return cycleDetection.get( targetNode );
	}
	if ( baseNode == targetNode )
	{
	    return DefaultTimeDistance.ZERO_TIME_DISTANCE;
	}

	// Null is default value during recursion.
	cycleDetection.put( targetNode, null );

	TimeDistance distance = null;
	Collection<E> outgoingEdges = tcn.getOutgoingEdges( targetNode );
	for ( E e : outgoingEdges )
	{
	    // Negating turns a backward bound into a positive duration, so an edge with smallest value
	    // -4 costs 4. A contingent value, when present, replaces the bound and is negated the same
	    // way.
	    TimeDistance dist = getTimeDistance( e, false ).neg();
	    TimeDistance contDistance = getContingentValue( e );
	    if ( contDistance != null )
	    {
		dist = contDistance.neg();
	    }
	    TimeDistance timePoint = internalGetMaxGuardDistance( tcn, baseNode, e.getTargetNode(), cycleDetection );
	    if ( timePoint != null && !timePoint.isInfinity() )
	    {
		TimeDistance td = dist.add( timePoint );
		if ( distance == null || distance.compareTo( td ) < 0 )
		{
		    distance = td;
		}
	    }
	}
	cycleDetection.put( targetNode, distance );
	return distance;
    }


    /**
     * A positive result is returned as is, and a negative one is clamped to zero. null means no
     * contingency was found, and getRestrictableDuration then substitutes zero.
     */
    public static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance getContingency( TCN<N, E> tcn,
	    N baseNode, N targetNode )
    {

	Map<TCNTimePoint, TimeDistance> cycleDetection = new HashMap<TCNTimePoint, TimeDistance>();
	TimeDistance result = internalGetContingency( tcn, baseNode, targetNode, cycleDetection );
	if ( result == null )
	{
	    return null;
	}
	else
	{
	    return ( result.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) > 0 ? result : DefaultTimeDistance.ZERO_TIME_DISTANCE );
	}
    }


    /**
     * @param <N>
     *            Node
     * @param <V>
     *            Value of Edge
     * @param <E>
     *            Edge
     * @param tcn
     *            TCN
     * @param baseNode
     *            source node
     * @param targetNode
     *            target node
     * @param cycleDetection
     *            Structure to detect cycles
     * @return null if no contingency could be determined.
     */
    protected static <N extends TCNTimePoint, V extends CompoundConstraintValue, E extends TCNEdge<N, V>> TimeDistance internalGetContingency(
	    TCN<N, E> tcn, N baseNode, N targetNode, Map<TCNTimePoint, TimeDistance> cycleDetection )
    {

	// Memoisation and cycle handling work as in the guard searches: a node under expansion reads
	// as null, and the final maximum is stored when its expansion ends.
	if ( cycleDetection.containsKey( targetNode ) )
	{
	    return cycleDetection.get( targetNode );
	}
	if ( baseNode == targetNode )
	{
	    return DefaultTimeDistance.ZERO_TIME_DISTANCE;
	}

	// Null is default value during recursion.
	cycleDetection.put( targetNode, null );

	TimeDistance contingency = null;
	Collection<E> incomingEdges = tcn.getIncomingEdges( targetNode );

	for ( E e : incomingEdges )
	{
	    // Only positive values are interesting. If value is negative, no condition is made.
	    TimeDistance distUpper = getTimeDistance( e, false );
	    // An edge whose smallest value is exactly zero still qualifies.
	    if ( distUpper.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) >= 0 )
	    {
		// The reverse edge's largest value serves as the lower bound. Without a reverse edge
		// distLower stays null, and the plain upper value is used.
		E ec = tcn.getEdge( e.getTargetNode(), e.getSourceNode() );
		TimeDistance distLower = null;
		if ( ec != null )
		{
		    distLower = getTimeDistance( ec, true );
		}

		// cont(C) = cont(B) + dist(C)
		// cont(C) = (- dist(C.lower)) + dist(B)
		// Case mixed contingency.
		TimeDistance cont;
		// Only a negative lower bound is added in. For example, upper 10 with lower -3 gives 7,
		// while upper 10 with lower 2 keeps 10.
		if ( distLower != null && distLower.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) < 0 )
		{
		    cont = distUpper.add( distLower );
		}
		else
		{
		    cont = distUpper;
		}

		// cont(B) = cont(A) - (dist(B) + dist(B.lower))
		TimeDistance recursion = internalGetContingency( tcn, baseNode, e.getSourceNode(), cycleDetection );
		// A source node with no contingency contributes nothing, including the contingent case
		// below.
		if ( recursion == null )
		{
		    continue;
		}

		// With recursion 0 (the source is baseNode) and cont 7, the candidate is -7. The running
		// contingency keeps the larger of the candidates.
		TimeDistance td = cont.neg().add( recursion );
		contingency = ( contingency != null && contingency.compareTo( td ) >= 0 ? contingency : td );

		// A contingent link gives a second candidate: the largest uppercase value on the reverse
		// edge minus the smallest lowercase value on this edge.
		TimeDistance contMinDistance = getContingentMinValue( e );
		TimeDistance contMaxDistance = null;
		if ( ec != null )
		{
		    contMaxDistance = getContingentMaxValue( ec );
		}

		if ( contMinDistance != null )
		{
		    if ( contMaxDistance == null )
		        contMaxDistance = distLower; // normal contingent case
		    // With a lowercase minimum of 2 and a maximum of 8, cont is -(2 - 8) = 6. A negative
		    // recursion such as -1 lowers it to 5, while a non-negative recursion leaves 6.
		    cont = contMinDistance.sub( contMaxDistance ).neg(); // compute contingent value: upperBound(D) - lowerBound(D)
		    if ( recursion.compareTo( DefaultTimeDistance.ZERO_TIME_DISTANCE ) < 0 )
		    {
			td = cont.add( recursion );
		    }
		    else
		    {
			td = cont;
		    }
		    contingency = ( contingency != null && contingency.compareTo( td ) >= 0 ? contingency : td );
		}
	    }
	}
	cycleDetection.put( targetNode, contingency );
	return contingency;
    }


    /**
     * Considers only uppercase contingent values, negates each and returns the largest; null if
     * there are none. Uppercase values -5 and -8 become 5 and 8, so the result is 8.
     */
    public static <V extends CompoundConstraintValue, E extends TCNEdge<?, V>> TimeDistance getContingentMaxValue( E edge )
    {
	TimeDistance contMaxValue = null;
	for ( SimpleConstraintValue v : edge.getValue().getValues() )
	{
	    if ( v instanceof ContingentLabeledValue )
	    {
		ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) v;
		if ( ContingentLabeledValue.ConstraintCase.UPPERCASE.equals( contingentLabeledValue.getCase() ) )
		{
		    TimeDistance contingentValue = contingentLabeledValue.getContingentValue().neg();

		    if ( contMaxValue == null || contMaxValue.compareTo( contingentValue ) < 0 )
			contMaxValue = contingentValue;
		}
	    }
	}
	return contMaxValue;
    }


    /**
     * Considers only lowercase contingent values and returns the smallest unchanged, or null if
     * there are none.
     */
    public static <V extends CompoundConstraintValue, E extends TCNEdge<?, V>> TimeDistance getContingentMinValue( E edge )
    {
	TimeDistance contMinValue = null;
	for ( SimpleConstraintValue v : edge.getValue().getValues() )
	{
	    if ( v instanceof ContingentLabeledValue )
	    {
		ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) v;
		if ( ContingentLabeledValue.ConstraintCase.LOWERCASE.equals( contingentLabeledValue.getCase() ) )
		{
		    TimeDistance contingentValue = contingentLabeledValue.getContingentValue();

		    if ( contMinValue == null || contMinValue.compareTo( contingentValue ) > 0 )
			contMinValue = contingentValue;
		}
	    }
	}
	return contMinValue;
    }


    /**
     * Returns the smallest contingent value of either case, unnegated, or null when the edge holds
     * no contingent values.
     */
    public static <V extends CompoundConstraintValue, E extends TCNEdge<?, V>> TimeDistance getContingentValue( E edge )
    {
	TimeDistance contValue = null;
	for ( SimpleConstraintValue v : edge.getValue().getValues() )
	{
	    if ( v instanceof ContingentLabeledValue )
	    {
		ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) v;
		TimeDistance contingentValue = contingentLabeledValue.getContingentValue();

		if ( contValue == null || contValue.compareTo( contingentValue ) > 0 )
		    contValue = contingentValue;
	    }
	}
	return contValue;
    }

}
