/*
 * Reads the completed work steps of one agent from an execution history, as a ProducingRunnable
 * that yields the list or may fail with a DataSourceException. The constructor fixes session,
 * agent, history and limit, and call then resolves the agent's qualified identity and queries the
 * history once with them.
 */
package de.bellero.adept2.ui.workhistoryview.views;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.ProducingRunnable;

import java.util.List;
import java.util.Locale;

public class ExecHistReader implements ProducingRunnable<List<WorkHistoryEntry>, DataSourceException> {

	protected final SessionToken session;
	protected final RichAgent agent;
	protected final ExecutionHistory execHist;
	protected final int maxEntries;

	public ExecHistReader(SessionToken session, RichAgent agent, ExecutionHistory execHist, int maxEntries) {
		this.session = session;
		this.agent = agent;
		this.execHist = execHist;
		this.maxEntries = maxEntries;
	}
	
	@Override
	public List<WorkHistoryEntry> call() {
		QualifiedAgent qa = agent.getQualifiedAgent();
		// Locales are passed in order, the agent's own first and then the JVM default, and
		// maxEntries is handed on unchanged as the entry limit.
		List<WorkHistoryEntry> doneWork = execHist.readCompletedSteps(session, qa.getAgentID(), qa.getOrgPositionID(), Long.MAX_VALUE, false, maxEntries, false,
			new Locale[] { agent.getLocale(), Locale.getDefault() });
		return doneWork;
	}

}
