/*
 * Holds what a client needs to show an activity's page: the URL plus the activity instance, EBP
 * instance reference, session ID and execution context it belongs to. All fields are final, so
 * moving to another URL goes through the copy constructor, which takes the other four values from
 * an existing context. As a transferable context it reports the URLContext interface's simple name
 * as its ID and no attributes. As a Localiser it gives no locale.
 */
package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.model.common.i18n.Localiser;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;

import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The serialisable form of a {@link URLContext} whose page is served elsewhere (see
 * {@link RemoteHTMLContext}). A client receiving it shows the page at {@link #getURL()}.
 * Instances are immutable; a new URL gives a new instance.
 */
public class TransferredURLContext implements URLContext, TransferableGUIContext, Localiser
{
	private static final long serialVersionUID = -2841350021367441712L;

	protected final URL url;
	protected final ActivityInstance activityInstance;
	protected final EBPInstanceReference ebpInstanceReference;
	protected final String sessionID;
	protected final ExecutionContext executionContext;

	/**
	 * @param url
	 *        the URL of the page, may be null until it is known
	 */
	public TransferredURLContext(URL url, ActivityInstance activityInstance,
			EBPInstanceReference ebpInstanceReference, String sessionID, ExecutionContext executionContext)
	{
		this.url = url;
		this.activityInstance = activityInstance;
		this.ebpInstanceReference = ebpInstanceReference;
		this.sessionID = sessionID;
		this.executionContext = executionContext;
	}

	/**
	 * Creates a copy of the given context with another URL.
	 */
	public TransferredURLContext(TransferredURLContext context, URL url)
	{
		// The other four fields are copied by reference, so both contexts share the same activity
		// instance, reference and execution context objects.
		this(url, context.activityInstance, context.ebpInstanceReference, context.sessionID,
				context.executionContext);
	}

	@Override
	public URL getURL()
	{
		return url;
	}

	/**
	 * Nothing to release: the page is served and closed by the context this one was transferred
	 * from.
	 */
	@Override
	public void close()
	{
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
		// The ID names the URLContext interface rather than this class.
		return URLContext.class.getSimpleName();
	}

	@Override
	public Map<String, String> getGUIContextAttributes()
	{
		// Always an empty map that cannot be modified, since everything is carried in the fields.
		return Collections.emptyMap();
	}

	/**
	 * @return null, as the page has no locale of its own; the receiver chooses the locale
	 */
	@Override
	public Locale getLocale()
	{
		return null;
	}
}
