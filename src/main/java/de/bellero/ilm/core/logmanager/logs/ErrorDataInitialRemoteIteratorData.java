/*
 * Content of the first page of a remote iterator over ErrorData; the generic accessors read and
 * replace the errData list directly.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ErrorDataInitialRemoteIteratorData" )
@XmlSeeAlso( {} )
@JsonSubTypes( {} )
public class ErrorDataInitialRemoteIteratorData extends InitialRemoteIteratorData<ErrorData> {

	private static final long serialVersionUID = 1L;

	// Validation rejects null elements and validates each element in depth; the list itself may be
	// null.
	public List<@NotNull @Valid ErrorData> errData;

	@Override
	public List<ErrorData> getContentAbstract() {
		return errData;
	}

	@Override
	public void setContentAbstract( List<ErrorData> errData ) {
		this.errData = errData;
	}
}
