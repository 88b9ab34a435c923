package de.bellero.adept2.model.timemodel.tcn;

import java.util.Arrays;
import java.util.Objects;

/**
 * This class represents an iteration chain for a certain activity of the template.
 * It is used for loop-block handling.<br>
 * This class represents an iteration chain built via a tree structure.
 * This means there are only those nodes which are stored in the iteration chain.
 * Unidentified nodes are not displayed.
 *
 * <p>
 * For example, there are a block b containing nodes c and d.
 * For node a there are two iterations for c and two for d. For block b
 * there are also two iterations.<br>
 * The iteration chain for a is something like: <code>[a^b2,c2,d1]</code><br>
 * The iteration chain for b is something like: <code>[b2]</code><br>
 * The iteration chain for d is something like: <code>[a^b1,c2,d2]</code>
 * </p>
 */
public class IterationChain implements Comparable<IterationChain> {

	/**
	 * This class handles the iteration for a certain block.
	 */
	public static class Iteration {

		/** The node of the loop-block. */
		private final int blockNodeID;
		/** The current iteration loop of the block. */
		private final int iteration;

		/**
		 * Creates a new {@link Iteration iteration} object.
		 * @param blockNodeID ID of the loop-block
		 * @param iteration   iteration of the block
		 */
		public Iteration(int blockNodeID, int iteration) {
			this.blockNodeID = blockNodeID;
			this.iteration = iteration;
		}

		/** @return the loop-block ID */
		public int getNodeID() {
			return blockNodeID;
		}

		/** @return the corresponding iteration loop to the loop-block */
		public int getIteration() {
			return iteration;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return (blockNodeID << 32) ^ iteration;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if ( obj == this ) {
				return true;
			}
			if ( obj instanceof Iteration ) {
				Iteration other = (Iteration) obj;
				if ( blockNodeID == other.blockNodeID && iteration == other.iteration ) {
					return true;
				}

				return false;
			}

			return super.equals(obj);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return new StringBuilder().append(blockNodeID).append("@").append(iteration).toString();
		}

	} // Iteration

	/**
	 * Holds the last allocated {@link IterationChain#getIterations() iterations array}'s hashCode.
	 */
	private int cachedHashCode = Integer.MIN_VALUE;

	/** Iterations. Not <b>immutable</b>, but should be! */
	private final Iteration[] iterations;

	/**
	 * Creates the initial iteration. The iteration chain is constant for this activity.
	 * @param startNodeID ID of this activity
	 * @see #incrementIteration()
	 * @see #subIteration(int)
	 */
	public IterationChain(int startNodeID) {
		// A fresh chain holds only the activity's own entry, with iteration 0 marking the root.
		iterations = new Iteration[1];
		// iteration 0 marks the root iteration
		iterations[0] = new Iteration(startNodeID, 0);
	}

	/**
	 * Only for internal use.
	 * @param iterations
	 */
	@Deprecated
	public IterationChain(Iteration[] iterations) {
		// The array is kept, not copied; changing it afterwards breaks equality and the cached
		// hash code.
		this.iterations = iterations;
	}

	/**
	 * Adds a sub-iteration-event to this iteration chain.
	 * The iteration chain refers to an existing activity's iteration.
	 * @param startNodeID node id of the loop-block, if there is no loop-block, node id of the activity
	 * @return returns the new iteration chain
	 */
	public IterationChain subIteration(int startNodeID) {
		// extend array
		Iteration[] extended = new Iteration[iterations.length + 1];
		// This chain stays unchanged; the copy gets one more entry, starting at iteration 1.
		// Example: [7@0].subIteration(9) gives [7@0, 9@1].
		System.arraycopy(iterations, 0, extended, 0, iterations.length);
		extended[iterations.length] = new Iteration(startNodeID, 1);
		return new IterationChain(extended);
	}

	/**
	 * Increments the iteration count
	 * @return returns the new iteration chain
	 */
	public IterationChain incrementIteration() {
		// build copy of current array
		Iteration[] incremented = new Iteration[iterations.length];
		// Only the last entry is replaced. Earlier Iteration objects are shared, since their
		// fields are final. Example: [7@0, 9@1] becomes [7@0, 9@2].
		System.arraycopy(iterations, 0, incremented, 0, iterations.length);

		// get current iteration
		Iteration current = incremented[iterations.length - 1];

		// copy element with incremented iteration
		incremented[iterations.length - 1] = new Iteration(current.getNodeID(), current.getIteration() + 1);

		return new IterationChain(incremented);
	}

	/** @return the iteration of this activity */
	public int getIteration() {
		int iteration = 1;
		// Index 0 is skipped because the root entry carries iteration 0 and would zero the
		// product. Example: [7@0, 9@2, 4@3] gives 6; a single-entry chain gives 1.
		for ( int i = iterations.length - 1 ; i >= 1 ; i-- ) {
			// multiply the iteration count for all loop-blocks - this corresponds to the number to this activity's iteration
			iteration *= iterations[i].getIteration();
		}
		return iteration;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// MIN_VALUE marks "not yet computed"; if the array hash itself equals MIN_VALUE, it is
		// simply recomputed on each call.
		if ( cachedHashCode == Integer.MIN_VALUE ) {
			cachedHashCode = Arrays.hashCode(iterations);
		}
		return cachedHashCode;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( obj instanceof IterationChain ) {
			IterationChain other = (IterationChain) obj;
			boolean result = Arrays.equals(iterations, other.iterations);
			return result;
		}
		return super.equals(obj);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return Arrays.toString(iterations);
	}

	/** @return the {@link Iteration iterations} of this {@link IterationChain iteration chain} */
	public Iteration[] getIterations() {
		// Returns the internal array, so callers must not modify it.
		return iterations;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(IterationChain other) {
		Iteration[] iter = iterations;
		Iteration[] anotherIter =  other.iterations;
		
		// Length decides first: any shorter chain sorts before any longer one, whatever its
		// entries.
		if(iter.length > anotherIter.length){
			return 1;
		}
		
		if(iter.length < anotherIter.length){
			return -1;
		}
		
		int i = 0;
		
		// Lengths are equal here, so both bounds coincide; the loop stops at the first differing
		// entry.
		while(i < iter.length && i < anotherIter.length){
			if(!Objects.equals(iter[i], anotherIter[i])){
				break;
			}
			i++;
		}
		
		if(i >= iter.length && i >= anotherIter.length){
			return 0;
		}
		
		Iteration it = iter[i];
		Iteration anotherIt = anotherIter[i];
		
		// The first differing entry is ordered by block node ID, then by iteration. Example: [7@0,
		// 9@1] sorts before [7@0, 9@2].
		int thisVal = it.blockNodeID;
		int anotherVal = anotherIt.blockNodeID;
		int compare = (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		if(compare != 0){
			return compare;
		}
		
		thisVal = it.iteration;
		anotherVal = anotherIt.iteration;
		compare = (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		return compare;
	}

}
