/*
 * Initial remote iterator payload whose content is a list of IdentifiedUdtValue entries kept in
 * idUdtVals.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "IdUdtInitialRemoteIteratorData")
@XmlSeeAlso({})
public class IdUdtInitialRemoteIteratorData extends InitialRemoteIteratorData<IdentifiedUdtValue> {

	private static final long					serialVersionUID	= 1L;

	// Each element must be non-null and is validated recursively. The list itself may be null.
	public List<@NotNull @Valid IdentifiedUdtValue>	idUdtVals;

	// Returns the field itself, so the generic base class reaches the content. The result is null
	// when nothing was set.
	@Override
	public List<IdentifiedUdtValue> getContentAbstract() {
		return idUdtVals;
	}

	// Stores the caller's list reference without copying, so later changes to that list show up
	// here.
	@Override
	public void setContentAbstract(List<IdentifiedUdtValue> content) {
		idUdtVals = content;
	}
}
