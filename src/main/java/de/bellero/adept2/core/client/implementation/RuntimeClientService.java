/*
 * Client service that starts activities synchronously on the runtime manager it gets from its
 * superclass, and otherwise behaves like RuntimeLessClientService.
 */
package de.bellero.adept2.core.client.implementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.runtimemanager.SynchronousActivityStarting;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import org.apache.commons.configuration2.Configuration;

/**
 * The client service of clients with an own runtime manager (the registry's <code>RuntimeManager</code>, as
 * {@link #getAutoStartRuntimeManager()} names it): activities of the GUI contexts that the configuration names no
 * remote runtime manager for (<code>RemoteRuntimeManagerInstance.GUIContextID.&lt;id&gt;</code>) start on it, and
 * the client's GUI manager shows them, as the SWT forms that need the client's own display.
 */
public class RuntimeClientService extends RuntimeLessClientService
{
	/**
	 * Only hands the configuration and the registry to the superclass.
	 */
	public RuntimeClientService(Configuration configuration, Registry registry)
	{
		super(configuration, registry);
	}

	@Override
	public SynchronousActivityStarting getSynchronousActivityStarting(EBPInstanceReference activity)
	{
		// The activity is not consulted; every activity gets the synchronous activity starting of
		// getRuntimeManager(), whichever activity is passed.
		return getRuntimeManager().getSynchronousActivityStarting();
	}
}
