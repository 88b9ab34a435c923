/*
 * Carries a process instance ID into the watch editor and loads the instance's data lazily. load
 * fetches the instance, its status and the execution manager URIs through the administration
 * service and caches them in one Holder. reload drops that cache before loading again. The input
 * persists itself through InstanceWatchInputFactory, which stores only the instance ID.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceInput;

import java.net.URI;
import java.util.UUID;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class InstanceWatchInput extends InstanceInput implements IPersistableElement {

	private final UUID instanceID;

	/**
	 * Null until the first successful load and again right after reload clears it.
	 */
	private Holder holder;

	public InstanceWatchInput(UUID instanceID) {
		this.instanceID = instanceID;
		this.holder = null;
	}

	public UUID getInstanceID() {
		return instanceID;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return instanceID.toString();
	}

	public IPersistableElement getPersistable() {
		// Returning this lets the workbench call saveState and later rebuild the input through
		// getFactoryId's factory.
		return this;
	}

	public String getToolTipText() {
		return instanceID.toString();
	}

	/**
	 * Contacts the service only when no holder is cached. If any call throws, holder stays null
	 * and the next load tries again.
	 */
	public InstanceInput.Holder load() throws ADEPT2ServiceException, IllegalArgumentException {
		if (holder == null) {
			final AdministrationService admService = Activator.getDefault()
					.getAdministrationService();

			final SessionToken session = admService.getSessionToken();
			final InstanceManager instanceManager = admService.getProcessManager()
					.getInstanceManager();

			// Instance and status are both read with the same session token.
			final Instance instance = instanceManager.getInstance(session, this.instanceID);

			final InstanceStatus instanceStatus = instanceManager.getInstanceStatus(session,
					this.instanceID);

			final URI[] executionManagerUris = admService.getExecutionManager().getURIs();

			holder = new InstanceInput.Holder(instance, instanceStatus, executionManagerUris);
		}
		return holder;
	}

	public InstanceInput.Holder reload() {
		holder = null;
		// load's ADEPT2ServiceException must be unchecked, since this method compiles without
		// declaring it.
		return load();
	}

	public String getFactoryId() {
		return InstanceWatchInputFactory.ID;
	}

	public void saveState(IMemento memento) {
		InstanceWatchInputFactory.saveState(memento, this);
	}
}
