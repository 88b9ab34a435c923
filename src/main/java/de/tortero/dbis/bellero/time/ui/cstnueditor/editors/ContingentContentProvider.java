/*
 * Turns the edge pairs handed in by its superclass hooks into typed link objects. Every forward
 * pair becomes a RequirmentLink, and a backward pair becomes a ContingentLink, a WaitLink or
 * nothing, depending on the contingent flags of its edges. The three nested link classes add no
 * behaviour beyond their type.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;

public class ContingentContentProvider extends SingleArrowCSTNUContentProvider {

	public class RequirmentLink extends ConstraintPair {

		public RequirmentLink(LabeledEdge forward, LabeledEdge backward) {
			super(forward, backward);
		}
		
	}
	
	public class WaitLink extends ConstraintPair {

		public WaitLink(LabeledEdge forward, LabeledEdge backward) {
			super(forward, backward);
		}
		
	}
	
	public class ContingentLink extends ConstraintPair {

		public ContingentLink(LabeledEdge forward, LabeledEdge backward) {
			super(forward, backward);
		}
		
	}
	
	
	@Override
	protected Object[] createForwardRelationships(LabeledEdge edge1, LabeledEdge edge2) {
		RequirmentLink requirmentLink = new RequirmentLink(edge1, edge2);
		
		return new Object[] {requirmentLink};
	}

	@Override
	protected Object[] createBackwardRelationships(LabeledEdge edge1, LabeledEdge edge2) {
		ConstraintPair additionalLink = null;
		
		// The contingent-duration test comes first, so an edge that is both contingent-duration
		// and contingent yields a ContingentLink. Either edge may be null, and both link kinds
		// receive the edges in the order edge2, edge1.
		if((edge1 != null && edge1.isContingentDuration()) || (edge2 != null && edge2.isContingentDuration())) {
			additionalLink = new ContingentLink(edge2, edge1);			
		} else if((edge1 != null && edge1.isContingent()) || (edge2 != null && edge2.isContingent())) {
			additionalLink = new WaitLink(edge2, edge1);	
		}
		
		if (null != additionalLink) {
			return new Object[] {additionalLink };
		}
		
		// An empty array, not null, is returned when neither edge is contingent.
		return new Object[0];
		
	}	
	
}
