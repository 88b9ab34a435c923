/*
 * Guards a shutdown action behind a key. setViolationShutdown stores the key and action, and
 * shutdownRemotely compares the request key with it and, on a match, runs the action on a
 * background thread after the given delay. Both methods bracket their work with sessionActive and
 * sessionFinished.
 */
package de.bellero.adept2.base.servercontrol.defaultimplementation;

import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.util.function.Consumer;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the {@link RemoteShutdown} API.
 */
public class DefaultRemoteShutdown extends AbstractADEPT2Service implements RemoteShutdown {

	protected String key;

	protected Consumer<String> shutdown;

	public DefaultRemoteShutdown(Configuration conf, Registry registry) {
		super(conf, registry, RemoteShutdown.class);
	}

	@Override
	public boolean shutdownRemotely(SessionToken session, final String reqKey, final long delay) {
		super.sessionActive(session);

		try {
			// The stored key is null until setViolationShutdown has run, so every earlier request
			// returns false.
			boolean ret = key != null && key.equals(reqKey);

			if (ret) {
				// The caller gets the result at once, while the wait and the action happen on this
				// thread.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							// An interrupt ends the wait early, but the action still runs.
							String msg = "Interrupted while delaying the shutdown for %,d ms. Shutting down immediately.";
							msg = String.format(msg, delay);
							System.out.println(msg);
						}

						synchronized (shutdown) {
							shutdown.accept(reqKey);
						}
					}
				});

				// As a daemon, this waiting thread does not by itself keep the JVM running.
				t.setDaemon(true);
				t.start();
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void setViolationShutdown(SessionToken session, String key, Consumer<String> shutdown) {
		super.sessionActive(session);

		try {
			this.key = ArgChecks.notBlank(key, "key");
			this.shutdown = ArgChecks.notNull(shutdown, "shutdown");
		} finally {
			super.sessionFinished(session);
		}
	}

}
