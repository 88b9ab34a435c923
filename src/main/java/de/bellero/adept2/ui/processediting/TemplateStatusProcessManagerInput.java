/*
 * Supplies the template-status editor with a status read from a process manager's template manager
 * and writes the edited status back to it. The constructor looks up the status for the template ID
 * under the client's session token. A status that is found is passed through
 * ProcessModelTools.cloneTemplateStatus with the client's process model factory, and a missing one
 * is replaced by a default status for that ID. Saving locks the status, stores the edited value
 * and unlocks in a finally block. Two inputs count as the same source when both are of this class
 * and their process managers report equal URI arrays.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;

import java.util.Arrays;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;

public class TemplateStatusProcessManagerInput extends AbstractTemplateStatusInput {

	private final ProcessManager processManager;
	protected final String procType;

	private final UUID templateID;

	public TemplateStatusProcessManagerInput(ProcessManager processManager, UUID templateID, String templateName,
			String procType) {
		// Only processManager and templateID are checked; templateName and procType may be null.
		ArgChecks.notNull(processManager, "processManager");
		ArgChecks.notNull(templateID, "templateID");
		this.processManager = processManager;
		this.templateID = templateID;
		this.procType = procType;
		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		SessionToken session = mcService.getSessionToken();

		TemplateManager templateManager = processManager.getTemplateManager();

		TemplateStatus status = templateManager.getTemplateStatus(session, templateID);
		ProcessModelFactory pmf = mcService.getProcessModelFactory();
		// A null status means the template manager holds none for this ID, so a default one is
		// built for it.
		if (status != null) {
			status = ProcessModelTools.cloneTemplateStatus(status, pmf);
		} else {
			status = pmf.createDefaultTemplateStatus(templateID);
		}
		// The superclass receives the status and name here; doSave later reads the edited value
		// from the inherited templateStatus.
		init(status, templateName);
	}

	@Override
	public void doSave(IProgressMonitor monitor) throws LockException, InvalidTemplateStateException {
		SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();
		// Locking happens before the try, so if it throws a LockException nothing is stored and no
		// unlock is attempted.
		processManager.getTemplateManager().getAndLockTemplateStatus(session, templateID);
		try {
			processManager.getTemplateManager().setTemplateStatus(session,
					templateStatus.getValue());
		} finally {
			// Runs even when setTemplateStatus throws, so a held lock is always released.
			processManager.getTemplateManager().unlockTemplateStatus(session, templateID);
		}
	}

	public boolean exists() {
		return false;
	}

	@Override
	protected boolean sameSource(AbstractTemplateStatusInput other) {
		boolean ret = other != null && other instanceof TemplateStatusProcessManagerInput;

		if (ret) {
			TemplateStatusProcessManagerInput otherPmInput = (TemplateStatusProcessManagerInput) other;
			// Only the process manager URIs decide; templateID and procType are not compared.
			// Arrays.equals compares element by element in order, so the same URIs in a different
			// order count as a different source.
			ret = Arrays.equals(this.processManager.getURIs(), otherPmInput.processManager.getURIs());
		}
		return ret;
	}

}
