/*
 * Carries the template ids of a remote iterator's initial data. The two overrides let the
 * InitialRemoteIteratorData base class read and write that content without knowing the field.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplIdInitialRemoteIteratorData")
@XmlSeeAlso({})

@JsonSubTypes({})
public class TemplIdInitialRemoteIteratorData extends InitialRemoteIteratorData<UUID> {

	private static final long serialVersionUID = 1L;

	public List<@NotNull UUID> templIds;

	@Override
	public List<UUID> getContentAbstract() {
		// Returns the stored list itself, or null if none was set.
		return templIds;
	}

	@Override
	public void setContentAbstract(List<UUID> content) {
		// Stores the caller's list reference without copying, so later changes to that list show
		// through.
		this.templIds = content;
	}

}
