package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

/**
 * This class wraps a {@link CommunicationStack} with a {@link CommStackInterceptor} (which may be
 * <code>null</code>) and instances of this class may be used as replacement for the wrapped
 * communication stack.
 */
public class InterceptingCommStack<I, O> implements CommunicationStack<I, O> {

	/**
	 * When null, process and shutdown use only the wrapped stack.
	 */
	protected final CommStackInterceptor<I, I, O, O> interceptor;
	/** Not <code>null</code> */
	protected final CommunicationStack<I, O> commStack;


	/**
	 * Constructor.
	 * @param interceptor <code>null</code> is allowed in order to directly delegate to the wrapped
	 *            comm stack
	 * @param commStack Not <code>null</code>
	 */
	public InterceptingCommStack(CommStackInterceptor<I,I,O,O> interceptor, CommunicationStack<I, O> commStack) {
		this.interceptor = interceptor;
		this.commStack = ArgChecks.notNull(commStack, "commStack");
	}

	@Override
	public O process(URI remoteIdentifier, I input) throws CommunicationStackException {
		O ret;
		if (this.interceptor != null) {
			// The interceptor receives the wrapped stack and decides itself whether and how to
			// call it.
			ret = this.interceptor.process(remoteIdentifier, input, this.commStack);
		} else {
			ret = this.commStack.process(remoteIdentifier, input);
		}
		return ret;
	}

	@Override
	public void shutdown() {
		// The stack is shut down before the interceptor. If this throws, the interceptor is not
		// shut down.
		this.commStack.shutdown();
		if (this.interceptor != null) {
			this.interceptor.shutdown();
		}
	}
}
