/*
 * A delegating SSLSocketFactory. Each instance obtains a TLS socket factory from TrustAllManager
 * and forwards every socket and cipher-suite call to it. Frameworks configured with a factory
 * class name obtain instances through the static getDefault methods.
 */
package de.bellero.adept2.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory whose sockets trust every server certificate. It can be named by class where a
 * socket factory class is configured (e.g. for JavaMail or LDAP), which get their instance from
 * {@link #getDefault()}.
 */
public class OvertrustfulSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Built once per instance and used for all of its sockets.
	 */
	private final SSLSocketFactory factory;

	public OvertrustfulSSLSocketFactory() {
		try {
			// Checked security failures become an unchecked exception because the no-argument
			// constructor, used by getDefault, cannot declare them.
			this.factory = TrustAllManager.getTrustfulSslSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot create a trusting SSL socket factory.", e);
		}
	}

	/**
	 * @return a new factory (the method looked up by socket factory users)
	 */
	public static SocketFactory getDefault() {
		// Each call builds a new factory and, through TrustAllManager, a new SSLContext; instances
		// are never shared.
		return new OvertrustfulSSLSocketFactory();
	}

	/**
	 * @return a new factory typed as {@link SSLSocketFactory}
	 */
	public static SSLSocketFactory getDefault_2() {
		// The same as getDefault, but with the narrower return type.
		return new OvertrustfulSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the delegate.
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
		// also closes s.
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
