/*
 * Builds a one-line footer text saying when and by whom a note or task was last modified and when
 * and by whom it was created. Both timestamps use the same dd.MM.yyyy 'at' HH:mm:ss pattern. Each
 * agent is shown as its user name followed by its position name in parentheses.
 */
package de.bellero.adept2.ui.notesandtasks.tools;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NotesAndTasksTools {

	private NotesAndTasksTools() {

	}

	public static String getModificationCreationString(NotesAndTasksData.NoteTask data) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm:ss");
		String modifiedAt = sdf.format(new Date(data.getModificationTime()));
		String createdAt = sdf.format(new Date(data.getCreationTime()));
		QualifiedAgent modAgent = data.getModificationAgent();
		// A missing agent is replaced by a placeholder agent built from "n/a" values, so
		// formatting never dereferences null. The creation agent below gets the same treatment.
		if (modAgent == null) {
			modAgent = QualifiedAgent.create(0, "n/a", 0, "n/a");
		}
		String modifiedBy = String.format("%s (%s)", modAgent.getAgentUserName(),
				modAgent.getOrgPositionName());
		QualifiedAgent creaAgent = data.getCreationAgent();
		if (creaAgent == null) {
			creaAgent = QualifiedAgent.create(0, "n/a", 0, "n/a");
		}
		String createdBy = String.format("%s (%s)", creaAgent.getAgentUserName(),
				creaAgent.getOrgPositionName());
		String result = String.format("last modified %s by %s, created %s by %s", modifiedAt,
				modifiedBy, createdAt, createdBy);
		return result;
	}

}
