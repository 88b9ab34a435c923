package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.xml.DeserializeException;
import de.bellero.adept2.extensions.xorsupport.model.xml.XMLSerializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * General interface for decision IDs, which are 32bit integers that should
 * contain medium to short textual descriptions of decision branches
 */
public interface DecisionID extends XMLSerializable, Comparable<DecisionID> {
	
	/**
	 * This static member object represents an unassigned default DecisionID
	 *
	 * Index = UNASSIGNED_INDEX
	 * Label-Text = UNASSIGNED_TEXT
	 *
     */
	DecisionID UNASSIGNED = new DecisionID() {

		public int getIndex() {
			return UNASSIGNED_INDEX;
		}

		public String getLabel() {
			return UNASSIGNED_TEXT;
		}

		// The unassigned ID has no state, so nothing is loaded or saved.
		public void loadFromXML(Element rootElement) throws DeserializeException {
		}

		public void saveToXML(Element rootElement, Document parentDoc) {

		}

		// Any ID with UNASSIGNED_INDEX compares as equal. Every other ID compares as greater, so
		// the unassigned ID sorts first.
		public int compareTo(DecisionID o) {
			if(o.getIndex() == UNASSIGNED_INDEX)
				return 0;
			return -1;
		}

                @Override
                public String toString() {
                    return UNASSIGNED_TEXT;
                }

                @Override
                public boolean equals(Object obj) {
                    // Equality looks only at the index, so any DecisionID with UNASSIGNED_INDEX
                    // equals this one, whatever its label.
                    if (obj instanceof DecisionID) {
                        if (((DecisionID)obj).getIndex() == UNASSIGNED_INDEX)
                            return true;
                        return false;
                    }
                    return false;
                }

		// There is no statement for the unassigned ID, so callers get null here.
		public String calculateStatement() {
			return null;
		}

	};
	
	/**
	 * DecisionExecutionEnvironment checks for this value to detect that no decision was made.
	 */
	int UNASSIGNED_INDEX =  Integer.MIN_VALUE;
	String UNASSIGNED_TEXT = "<none>";

	/**
	 * Returns the index of this DecisionID
	 * @return index of this ID
	 */
	int getIndex();

	/**
	 * Returns the human-readable label of this Decision ID
	 * @return human-readable label
	 */
	String getLabel();
	
	/**
	 * Returns the java statement of this Decision ID
	 * (For generating source)
	 * 
	 * @return java statement 
	 */
	String calculateStatement();
}
