/*
 * Remote iterator payload for the RemoteIteratorData base. It holds IdentifiedUdtValue entries in
 * idUdtVals, and each entry must be non-null and is validated recursively.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "IdUdtRemoteIteratorData")
@XmlSeeAlso({})
public class IdUdtRemoteIteratorData extends RemoteIteratorData<IdentifiedUdtValue> {

	private static final long					serialVersionUID	= 1L;

	public List<@NotNull @Valid IdentifiedUdtValue>	idUdtVals;

	// Returns idUdtVals as it is, which is null when unset.
	@Override
	public List<IdentifiedUdtValue> getContentAbstract() {
		return idUdtVals;
	}

	// Keeps the caller's list reference; no copy is made.
	@Override
	public void setContentAbstract(List<IdentifiedUdtValue> content) {
		idUdtVals = content;
	}
}
