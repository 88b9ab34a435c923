package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.execution.InputDataContext;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The input and output data context of a session.
 */
@XmlType(name = "DataContext")
@XmlSeeAlso({})
@JsonSubTypes({})
public class DataContext extends InputDataContext
{
	// Adds output values to the input context. The list stays null, not empty, when the source
	// context has no output parameters.
	private static final long serialVersionUID = 1L;

	/**
	 * The output values of the session.
	 */
	public List<@NotNull @Valid ParameterValue> outputValues;
}
