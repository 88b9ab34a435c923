/*
 * Gives a ProcessManager one storage for its templates and one for its instances.
 */
package de.bellero.adept2.core.processmanager.storage;


/**
 * A persistence backend of a ProcessManager, handing out its template and instance storage.
 */
public interface ProcessManagerStorage {

	InstanceStorage getInstanceStorage();

	TemplateStorage getTemplateStorage();
}
