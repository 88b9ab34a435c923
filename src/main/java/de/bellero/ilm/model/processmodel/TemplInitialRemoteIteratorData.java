/*
 * Initial remote-iterator data that carries whole Template objects rather than ids. Each template
 * must be non-null and is validated in turn, and the base class reaches the list through the two
 * overrides.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplInitialRemoteIteratorData")
@XmlSeeAlso({})

@JsonSubTypes({})
public class TemplInitialRemoteIteratorData extends InitialRemoteIteratorData<Template> {

	private static final long serialVersionUID = 1L;

	// @Valid cascades validation into every template in the list.
	public List<@NotNull @Valid Template> templs;

	@Override
	public List<Template> getContentAbstract() {
		// Returns the list itself, or null if none was set.
		return templs;
	}

	@Override
	public void setContentAbstract(List<Template> content) {
		// Assigns the given list by reference; a null argument clears the content.
		this.templs = content;
	}

}
