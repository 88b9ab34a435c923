/*
 * Content of the first page of a remote iterator over WorkHistoryEntry; the generic accessors read
 * and replace the workHist list directly, without copying it.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "WorkHistEntryInitialRemoteIteratorData" )
@XmlSeeAlso( {} )
@JsonSubTypes( {} )
public class WorkHistEntryInitialRemoteIteratorData extends InitialRemoteIteratorData<WorkHistoryEntry> {

	private static final long serialVersionUID = 1L;

	// Each entry must be non-null and is validated in depth; a null list passes validation.
	public List<@NotNull @Valid WorkHistoryEntry> workHist;

	@Override
	public List<WorkHistoryEntry> getContentAbstract() {
		return workHist;
	}

	@Override
	public void setContentAbstract( List<WorkHistoryEntry> list ) {
		this.workHist = list;
	}
}
