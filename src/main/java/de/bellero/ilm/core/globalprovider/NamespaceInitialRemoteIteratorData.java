/*
 * Page content for a remote iterator's first transfer, carrying namespace names; the generic
 * content accessors read and replace the public namespaces list directly, without copying it.
 */
package de.bellero.ilm.core.globalprovider;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "NamespaceInitialRemoteIteratorData" )
@XmlSeeAlso( {} )
@JsonSubTypes( {} )
public class NamespaceInitialRemoteIteratorData extends InitialRemoteIteratorData<String> {

	private static final long serialVersionUID = 1L;

	// Bean validation rejects blank elements, but the list itself may be null.
	public List<@NotBlank String> namespaces;

	@Override
	public List<String> getContentAbstract() {
		return namespaces;
	}

	@Override
	public void setContentAbstract( List<String> content ) {
		namespaces = content;
	}

}
