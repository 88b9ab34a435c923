package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * The tracked properties of an internal worklist item, so that the storage writes only what
 * changed.
 */
public interface InternalWorklistItemProperties extends PropertyTracker
{
	/** The plain values of the item. */
	public static final ChangedProperty<Serializable> WORKLIST_ITEM = new ChangedProperty<>("WorklistItem");
	/** The activity reference. */
	public static final ChangedProperty<Serializable> ACTIVITY_REFERENCE = new ChangedProperty<>("ActivityReference");
	/** The group ID. */
	public static final ChangedProperty<UUID> GROUP_ID = new ChangedProperty<>("GroupId");
	/** The worklists the item is on (inner elements: worklist IDs). */
	public static final ChangedProperty<UUID> WORKLIST = new ChangedProperty<>("Worklist");
	/** The individual settings (inner elements: worklist IDs). */
	public static final ChangedProperty<UUID> INDIVIDUAL_ITEM_SETTINGS = new ChangedProperty<>("IndividualItemSettings");
	/** The substitution originators (inner elements: worklist IDs). */
	public static final ChangedProperty<UUID> SUBSTITUTION_ORIGINATORS = new ChangedProperty<>("SubstitutionOriginators");
	/** The substitution levels stored with the enquiries. */
	public static final ChangedProperty<Integer> SUBSTITUTION_LEVELS_AFTER_ENQUIRIES = new ChangedProperty<>("SubstitutionLevelsAfterEnquiries");
	/** The enquiry stack. */
	public static final ChangedProperty<Serializable> ENQUIRY_STACK = new ChangedProperty<>("EnquiryStack");
	/** The delegation history. */
	public static final ChangedProperty<Serializable> DELEGATION_HISTORY = new ChangedProperty<>("DelegationHistory");
	/** The stored available state. */
	public static final ChangedProperty<UUID> AVAILABLE_STATE = new ChangedProperty<>("AvailableState");

	/**
	 * @param reset whether the tracked changes are cleared
	 * @return the properties changed since the last reset
	 */
	public Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset);
}
