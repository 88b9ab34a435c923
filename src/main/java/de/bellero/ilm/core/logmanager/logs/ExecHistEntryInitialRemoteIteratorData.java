/*
 * Content of the first page of a remote iterator over ExecutionHistoryEntry; the generic accessors
 * read and replace the execHist list itself.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ExecHistEntryInitialRemoteIteratorData" )
@XmlSeeAlso( {} )
@JsonSubTypes( {} )
public class ExecHistEntryInitialRemoteIteratorData extends InitialRemoteIteratorData<ExecutionHistoryEntry> {

	private static final long serialVersionUID = 1L;

	// Each entry must be non-null and is validated in depth, including its nested error data.
	public List<@NotNull @Valid ExecutionHistoryEntry> execHist;

	@Override
	public List<ExecutionHistoryEntry> getContentAbstract() {
		return execHist;
	}

	@Override
	public void setContentAbstract( List<ExecutionHistoryEntry> execHist ) {
		this.execHist = execHist;
	}
}
