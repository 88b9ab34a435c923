/*
 * A TransferableGUIContext that only carries the activity, process instance reference, session ID
 * and execution context it was built with, and has nothing to close. Its transferred-context ID is
 * a fixed string, its attribute map is empty and its locale is null.
 */
package de.bellero.adept2.ui.nullgui;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The GUI context of activities without user interface. It holds no resources. A runtime manager hands it to a client
 * that started the activity remotely, describing the activity, for which the client shows nothing.
 */
public class NullGUIContext implements TransferableGUIContext
{
	private static final long serialVersionUID = 5120963125541187020L;

	protected final ActivityInstance activityInstance;
	protected final EBPInstanceReference ebpInstanceReference;
	protected final String sessionID;
	protected final ExecutionContext executionContext;

	/**
	 * A null context that describes no activity, as a GUI manager creates for its own side.
	 */
	public NullGUIContext()
	{
		// All four values are null, so every getter except the fixed ID, attributes and locale
		// returns null.
		this(null, null, null, null);
	}

	/**
	 * A null context describing the activity that the runtime manager runs under the session ID.
	 */
	public NullGUIContext(ActivityInstance activityInstance, EBPInstanceReference ebpInstanceReference, String sessionID,
			ExecutionContext executionContext)
	{
		this.activityInstance = activityInstance;
		this.ebpInstanceReference = ebpInstanceReference;
		this.sessionID = sessionID;
		this.executionContext = executionContext;
	}

	@Override
	public void close()
	{
		// nothing to release
	}

	@Override
	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public EBPInstanceReference getEBPInstanceReference()
	{
		return ebpInstanceReference;
	}

	@Override
	public ActivityInstance getActivityInstance()
	{
		return activityInstance;
	}

	@Override
	public ExecutionContext getExecutionContext()
	{
		return executionContext;
	}

	@Override
	public String getTransferredGUIContextID()
	{
		// The same constant for every instance, whatever values it holds.
		return "NullContext";
	}

	@Override
	public Map<String, String> getGUIContextAttributes()
	{
		// An immutable empty map; callers cannot add attributes to it.
		return Collections.emptyMap();
	}

	@Override
	public Locale getLocale()
	{
		// No locale is held; callers must handle null.
		return null;
	}
}
