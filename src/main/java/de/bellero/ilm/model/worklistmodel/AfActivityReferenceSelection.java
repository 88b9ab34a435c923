package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.filter.BooleanFilter;
import de.bellero.ilm.model.filter.StringFilter;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * represents selection filter for activity references in the ILM.
 */
@XmlType(name = "AfActivityReferenceSelection")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AfActivityReferenceSelection extends AfEbpReferenceSelection {

	// Filter counterpart of AfActivityReference with the same field names. These three extra
	// properties are what makes deduction choose this class over AfEbpReferenceSelection, so
	// renaming one changes how incoming filters resolve.
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the SmartActivity type that is executed as part of this activity. 
	 * This is only applicable and non-null if this activity is a managed activity, 
	 * i.e. if it is performed by a SmartActivity of an ExecutableComponent. 
	 * For human activities, this is null.
	 */
	public StringFilter executableComponentName;

	/**
	 * Society-wide unique identifier of the (activity's) GUI context, which is an extension of
	 * the GUI client specification that can be used to identify the specification of the activity's
	 * GUI (as this specification is unique).
	 * 
	 * <p>
	 * Note that this is empty if the activity is unmanaged.
	 * </p>
	 */
	public StringFilter guiContextId;

	/**
	 * Whether the executable component of the activity is able to run this activity in "view only" mode.
	 */
	public BooleanFilter supportsViewOnly;
}
