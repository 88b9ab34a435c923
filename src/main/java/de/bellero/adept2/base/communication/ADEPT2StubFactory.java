package de.bellero.adept2.base.communication;

import java.lang.reflect.InvocationHandler;
import java.net.URI;

/**
 * Creates stubs for remote objects.
 *
 * @param <S> the super type of all stubs of the factory
 */
public interface ADEPT2StubFactory<S>
{
	/**
	 * @return the stub for the remote object
	 */
	public <T extends S> T getServiceStub(URI remoteIdentifier, Class<T> remoteInterface);

	/**
	 * @param create whether to create the handler if there is none
	 * @return the invocation handler of the stub for the remote object or <code>null</code>
	 */
	public <T extends S> InvocationHandler getInvocationHandler(URI remoteIdentifier, Class<T> remoteInterface, boolean create);

	/**
	 * Removes the stub for the remote object.
	 */
	public void removeStub(URI remoteObjectIdentifier);
}
