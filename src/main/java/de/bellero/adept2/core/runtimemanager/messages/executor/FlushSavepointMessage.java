/*
 * Asks the runtime manager to flush a named savepoint with a data container, and ties that
 * container to a Cleanup task. The constructor stores a clone of the container and registers it
 * under CLEANUP_NAME. close() runs the task at most once, and readObject registers it again after
 * deserialization because the Cleanup handle is transient. process() passes the stored clone to
 * flushSavepoint while the thread is privileged.
 */
package de.bellero.adept2.core.runtimemanager.messages.executor;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.util.Cleanup;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;

public class FlushSavepointMessage extends InternalApplicationSignal implements Closeable {
	private static final long serialVersionUID = 8424005963313177645L;
	protected static final String CLEANUP_NAME = "FilFlushSavepointMessageDataContainerClosing";
	protected final String savepoint;
	protected final DataContainer dc;
	private transient Cleanup<IOException> cleanup;

	public FlushSavepointMessage(SessionToken session, long messageID, String sessionID, String savepoint,
			DataContainer dc) {
		super(session, messageID, sessionID);
		this.savepoint = savepoint;
		// The clone, not the caller's container, is what gets stored, flushed and registered for
		// cleanup.
		this.dc = dc.clone();
		this.cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, this.dc);
	}

	@Override
	public boolean process() {
		boolean unprivilege = privileger.privilegeThread();
		try {
			runtimeManager.flushSavepoint(getSession(), sessionID, savepoint, dc);
		} finally {
			if (unprivilege) {
				privileger.unprivilegeThread();
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		// The null check makes any later close call a no-op.
		if (this.cleanup != null) {
			try {
				this.cleanup.clean();
			} finally {
				// Cleared even when clean throws, so a later close does not retry the cleanup.
				this.cleanup = null;
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// cleanup is transient and therefore null after defaultReadObject. This line gives the
		// deserialized message its own cleanup task for its dc.
		this.cleanup = Cleanup.register(this, IOException.class).addTask(CLEANUP_NAME, this.dc);
	}
}
