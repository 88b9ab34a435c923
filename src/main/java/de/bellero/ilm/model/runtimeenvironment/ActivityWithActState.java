package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An activity instance or template with its state.
 */
@XmlType(name = "ActivityWithActState")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ActivityWithActState extends ActivityState
{
	// Adds only the activity reference, and that field is what lets deduction tell this class
	// apart from its base ActivityState.
	private static final long serialVersionUID = 1L;

	/**
	 * The unique identifier of this activity instance or template.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;
}
