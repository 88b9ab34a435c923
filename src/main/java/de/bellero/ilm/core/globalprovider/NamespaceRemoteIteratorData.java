/*
 * Page content for a later remote iterator transfer, carrying namespace names; the generic
 * accessors share the public namespaces list itself rather than a copy.
 */
package de.bellero.ilm.core.globalprovider;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "NamespaceRemoteIteratorData" )
@XmlSeeAlso( {} )
@JsonSubTypes( {} )
public class NamespaceRemoteIteratorData extends RemoteIteratorData<String> {

	private static final long serialVersionUID = 1L;

	// Each element must be non-blank under validation; a null list is allowed.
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
