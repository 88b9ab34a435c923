/*
 * Extends Activity with the decision parameter and the decision statements, grouped by a Long key.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.ArrayList;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DecisionActivity")
@XmlSeeAlso({})
@JsonSubTypes({})
public class DecisionActivity extends Activity
{
	private static final long serialVersionUID = 1L;

	@NotNull @XmlElement(required = true) public String decParam;

	// Validation needs at least one entry, a non-null key and a non-empty list for each key, and
	// it cascades into every DecisionStatement.
	@NotEmpty public Map<@NotNull Long, @NotEmpty ArrayList<@Valid DecisionStatement>> decStatements;
}
