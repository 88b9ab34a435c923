/*
 * Holds the first batch of qualified agents for a remote iterator in the qas field that XML and
 * JSON see. The abstract content accessors read and replace that same list reference without
 * copying, so changes made through either path are shared.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "QaInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class QaInitialRemoteIteratorData extends InitialRemoteIteratorData<QualifiedAgent> {

	private static final long serialVersionUID = 1L;

	public List<@NotNull @Valid QualifiedAgent> qas;


	@Override
	public List<QualifiedAgent> getContentAbstract() {
		return qas;
	}


	@Override
	public void setContentAbstract(List<QualifiedAgent> content) {
		this.qas = content;
	}

}
