/*
 * Describes in serialisable form an activity to show on a client: session and EBP identity,
 * activity instance, execution context, the kind of GUI context to create, free-form attributes
 * and the client locale, from which the client builds its local GUI context.
 */
package de.bellero.adept2.model.runtimeenvironment.guicontext;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * A GUI context that can be sent to a client: it describes the activity to show there, and the client creates its local GUI
 * context from it.
 */
public interface TransferableGUIContext extends GUIContext, Serializable
{
	public String getSessionID();

	public EBPInstanceReference getEBPInstanceReference();

	public ActivityInstance getActivityInstance();

	public ExecutionContext getExecutionContext();

	/** @return the ID of the kind of GUI context the client is to create */
	public String getTransferredGUIContextID();

	/**
	 * Extra string settings sent with the context; nothing in this interface gives their keys a
	 * meaning.
	 */
	public Map<String, String> getGUIContextAttributes();

	/** @return the locale of the client */
	public Locale getLocale();
}
