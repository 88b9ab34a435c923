package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * representing a reference to the concrete {@link ActivityInstance} and an activity's
 * attributes that are of interest.
 */
@XmlType(name = "AfActivityReference")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AfActivityReference extends AfEbpReference
{
	// guiContextId and supportsViewOnly are required even for human or unmanaged activities.
	// guiContextId is then empty rather than null. executableComponentName is the only field here
	// that may be null. The extra fields let deduction choose this class over AfEbpReference.
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the SmartActivity type that is executed as part of this activity. This is only applicable and 
	 * non-null if this activity is a managed activity, i.e. if it is performed by a SmartActivity of an
	 * ExecutableComponent. For human activities, this is null.
	 */
	public String executableComponentName;
	
	/**
	 * Society-wide unique identifier of the (activity's) GUI context, which is an extension of
	 * the GUI client specification that can be used to identify the specification of the activity's
	 * GUI (as this specification is unique).
	 * 
	 * <p>
	 * Note that this is empty if the activity is unmanaged.
	 * </p>
	 */
	@NotNull
	@XmlElement(required = true)
	public String guiContextId;

	/**
	 * Whether the executable component of the activity is able to run this activity in "view only" mode.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean supportsViewOnly;
}
