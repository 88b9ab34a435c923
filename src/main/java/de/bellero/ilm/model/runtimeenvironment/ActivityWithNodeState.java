package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An activity instance or template with its state.
 */
@XmlType(name = "ActivityWithNodeState")
public class ActivityWithNodeState implements Serializable
{
	/**
	 * This class is outside the ActivityState hierarchy and has no subClass field. It pairs an
	 * activity with a node state, and that state may be null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The unique identifier of this activity instance or template.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;

	/**
	 * The state this activity is in.
	 */
	public ProcessConstants.NodeState state;
}
