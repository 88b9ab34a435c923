package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;

/**
 * Implements the content provider for the single directed arrow representation of the CSTNU implemented by {@link LabeledTimePoint} and
 * {@link ConstraintPair}-edges on the connecting {@link LabeledEdge}s (in both directions).
 * 
 */
public class SingleArrowCSTNUContentProvider extends CSTNUContentProvider
{
	/**
	 * Represents a combination of two edges between two time points, which is visualized with a single edge with two directions in the user
	 * interface. A Constraint Pair object can contain up to two values (one for each direction).
	 * 
	 */
	public static class ConstraintPair
	{

		private LabeledEdge	forward;

		private LabeledEdge	backward;

		private final LabeledTimePoint	source;

		private final LabeledTimePoint	target;

		/**
		 * Initializes the ConstraintPair and associates one or two LabeledEdges with it. At least one non-null Edge must be given here. The
		 * source and target node is set regarding the not-null Edge.
		 * 
		 * @param edge1
		 *            The first edge to add to the ConstraintPair
		 * @param edge2
		 *            The second edge to add to the ConstraintPair. If set to null, this second edge is not associated with the
		 *            ConstraintPair.
		 */
		public ConstraintPair(LabeledEdge edge1, LabeledEdge edge2)
		{
			// edge1 and edge2 must not both be null: with edge1 null, source and target are read
			// from edge2 below.
			this.setForward(edge1);
			this.setBackward(edge2);

			// use not null edge for source and target node
			if (this.getForward() != null)
			{
				this.source = this.getForward().getSourceNode();
				this.target = this.getForward().getTargetNode();
			}
			else
			{
				// A backward edge runs from target to source, so its endpoints are swapped to keep
				// source and target in the forward sense.
				this.source = this.getBackward().getTargetNode();
				this.target = this.getBackward().getSourceNode();
			}
		}

		/**
		 * Initializes a Conctraint Pair which has no LabeledEdges associated with it. (No labeled edges are set; source and target node are set
		 * from arguments.)
		 * 
		 * @param source
		 * @param target
		 */
		public ConstraintPair(LabeledTimePoint source, LabeledTimePoint target)
		{
			// Both edges stay null here. Callers that read getForward() or getBackward() without a
			// null check must not be given such a pair.
			this.source = source;
			this.target = target;
		}

		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();
			s.append(this.getForward());
			s.append('\n');
			s.append(this.getBackward());
			return s.toString();
		}

		/**
		 * A ConstraintPair is regarded as implicit if each of its edges is either null or implicit.
		 */
		public boolean isImplicit()
		{
			// True when both edges are null, since a missing edge counts as implicit.
			if (this.getForward() == null || this.getForward().isImplicit())
			{
				if (this.getBackward() == null || this.getBackward().isImplicit())
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * A ConstraintPair is regarded as contingent if one or both of the edges is contingent.
		 */
		public boolean isContingent()
		{
			if (this.getForward() != null && this.getForward().isContingent())
			{
				return true;
			}
			if (this.getBackward() != null && this.getBackward().isContingent())
			{
				return true;
			}

			return false;
		}

		/**
		 * A ConstraintPair is regarded as a control edge if one or both of the edges is a control edge.
		 */
		public boolean isControlEdge()
		{
			if (this.getForward() != null && this.getForward().isControlEdge())
			{
				return true;
			}
			if (this.getBackward() != null && this.getBackward().isControlEdge())
			{
				return true;
			}

			return false;
		}

		public LabeledTimePoint getSourceNode()
		{
			return this.source;
		}

		public LabeledTimePoint getTargetNode()
		{
			return this.target;
		}

		public LabeledEdge getForward()
		{
			return this.forward;
		}

		public LabeledEdge getBackward()
		{
			return this.backward;
		}

		/**
		 * Only the forward edge is asked when present. The backward edge decides only when the
		 * forward edge is null.
		 */
		public boolean isContingentDuration()
		{
			return this.getForward() != null ? this.getForward().isContingentDuration() : this.getBackward().isContingentDuration();
		}

		public void setForward(LabeledEdge forward)
		{
			this.forward = forward;
		}

		public void setBackward(LabeledEdge backward)
		{
			this.backward = backward;
		}

	}

	/**
	 * Returns positive infinity for an empty set, so an edge without values never wins a minimum
	 * comparison.
	 */
	protected TimeDistance minValue(LabeledValueSet values)
	{
		TimeDistance min = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
		for (LabeledValue value : values.getLabeledValues())
		{
			if (value.getValue().compareTo(min) < 0)
			{
				min = value.getValue();
			}
		}
		return min;
	}

	@Override
	public Object getSource(Object rel)
	{
		if (rel instanceof ConstraintPair)
		{
			ConstraintPair pair = (ConstraintPair) rel;
			if (pair.getForward() != null)
			{
				return pair.getForward().getSourceNode();
			}
			else
			{
				// The backward edge's target is the pair's source, because that edge runs the
				// other way.
				return pair.getBackward().getTargetNode();
			}
		}
		else
		{
			return super.getSource(rel);
		}
	}

	@Override
	public Object[] getRelationships(Object source, Object dest)
	{
		if (source instanceof LabeledTimePoint && dest instanceof LabeledTimePoint)
		{
			LabeledTimePoint from = (LabeledTimePoint) source;
			LabeledTimePoint to = (LabeledTimePoint) dest;

			// edge1 runs from -> to and edge2 runs to -> from. The returned pair holds edge1 as
			// forward and edge2 as backward.
			LabeledEdge edge1 = this.cstnu.getEdge(from, to);
			LabeledEdge edge2 = this.cstnu.getEdge(to, from);

			// Returns null, not an empty array, when the nodes are not connected in either
			// direction.
			if (edge1 == null && edge2 == null)
			{
				// Nothing to paint
				return null;
			}

			// compute values
			TimeDistance value1 = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
			// A flow direction on edge1 decides at once. edge2's direction is looked at only when
			// edge1 is null or has no direction.
			if (edge1 != null)
			{
				if (TCNEdge.FlowDirection.FORWARD.equals(edge1.getFlowDirection()))
				{
					return this.createForwardRelationships(edge1, edge2);
				}
				else if (TCNEdge.FlowDirection.BACKWARD.equals(edge1.getFlowDirection()))
				{
					return this.createBackwardRelationships(edge1, edge2);
				}
				else
				{
					// No flow direction: decide by the minimal value.
					value1 = minValue(edge1.getValue());
				}
			}

			// value2 is negated on both paths and negated again below, so the comparison is
			// between the two minima directly. A missing edge2 is meant to compare as positive
			// infinity.
			TimeDistance value2 = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
			if (edge2 != null)
			{
				if (TCNEdge.FlowDirection.FORWARD.equals(edge2.getFlowDirection()))
				{
					// edge2 flowing forward means the arrow should point to -> from, so this
					// orientation is drawn backward.
					return this.createBackwardRelationships(edge1, edge2);
				}
				else if (TCNEdge.FlowDirection.BACKWARD.equals(edge2.getFlowDirection()))
				{
					return this.createForwardRelationships(edge1, edge2);
				}
				else
				{
					// No flow direction: decide by the minimal value.
					value2 = minValue(edge2.getValue());
					value2 = value2.neg();
				}
			}

			// The edge with the larger minimum becomes the forward member. Example: min(edge1) =
			// 10 and min(edge2) = -5 give 10 > -5, so the pair is forward and is shown as [5, 10].
			int compare = value1.compareTo(value2.neg());
			if (compare > 0)
			{
				return this.createForwardRelationships(edge1, edge2);
			}
			else if (compare == 0)
			{
				// Equal minima are broken by hash code. Equal hash codes choose backward.
				if (from.hashCode() > to.hashCode())
				{
					return this.createForwardRelationships(edge1, edge2);
				}
				else
				{
					return this.createBackwardRelationships(edge1, edge2);
				}
			}
			else
			{
				return this.createBackwardRelationships(edge1, edge2);
			}
		}

		return null;
	}

	/**
	 * Creates the relationships for a pair drawn in backward direction; none by default.
	 */
	protected Object[] createBackwardRelationships(LabeledEdge edge1, LabeledEdge edge2)
	{
		// The empty array means no connection is created for this orientation.
		return new Object[0];
	}

	/**
	 * Creates a single ConstraintPair holding both edges.
	 */
	protected Object[] createForwardRelationships(LabeledEdge edge1, LabeledEdge edge2)
	{
		return new Object[] { new ConstraintPair(edge1, edge2) };
	}

	@Override
	public Object getDestination(Object rel)
	{
		if (rel instanceof ConstraintPair)
		{
			ConstraintPair pair = (ConstraintPair) rel;
			if (pair.getForward() != null)
			{
				return pair.getForward().getTargetNode();
			}
			else
			{
				return pair.getBackward().getSourceNode();
			}
		}
		else
		{
			return super.getDestination(rel);
		}
	}

}
