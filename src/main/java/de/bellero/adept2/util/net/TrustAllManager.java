package de.bellero.adept2.util.net;

import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager accepting every certificate, and tools to switch off the TLS certificate and host name
 * checks for connections whose configuration explicitly allows untrusted servers.
 */
public class TrustAllManager implements X509TrustManager {

	/**
	 * Accepts every host name.
	 */
	public static class TrustAllHostNameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * Set for the threads between {@link #disableSslCheckDefault()} and
	 * {@link #enableSslCheckDefault(SSLSocketFactory, HostnameVerifier)}.
	 */
	private static final ThreadLocal<Boolean> UNCHECKED_THREAD = new ThreadLocal<>();

	/**
	 * Default socket factory while the checks are switched off: trusts every server for the threads that switched
	 * them off, and uses the previous default for all other threads.
	 */
	private static class ThreadSelectingSslSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory checking;
		private final SSLSocketFactory trusting;

		ThreadSelectingSslSocketFactory(SSLSocketFactory checking, SSLSocketFactory trusting) {
			this.checking = checking;
			this.trusting = trusting;
		}

		private SSLSocketFactory current() {
			return Boolean.TRUE.equals(UNCHECKED_THREAD.get()) ? trusting : checking;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return current().getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return current().getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return current().createSocket();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return current().createSocket(s, host, port, autoClose);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return current().createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return current().createSocket(host, port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return current().createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return current().createSocket(address, port, localAddress, localPort);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// every client is trusted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// every server is trusted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * @return a socket factory whose sockets trust every server certificate
	 */
	public static SSLSocketFactory getTrustfulSslSocketFactory() throws GeneralSecurityException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
		return ctx.getSocketFactory();
	}

	/**
	 * Switches off the certificate and host name checks of the connection.
	 */
	public static void disableSslCheck(HttpsURLConnection connection) throws GeneralSecurityException {
		connection.setSSLSocketFactory(getTrustfulSslSocketFactory());
		connection.setHostnameVerifier(new TrustAllHostNameVerifier());
	}

	/**
	 * Switches off the certificate and host name checks for the new HTTPS connections that the current thread opens
	 * with the JVM defaults; the connections of other threads keep the checks.
	 *
	 * @return the previous defaults, to be restored by {@link #enableSslCheckDefault(SSLSocketFactory, HostnameVerifier)}
	 */
	public static synchronized Pair<SSLSocketFactory, HostnameVerifier> disableSslCheckDefault() throws GeneralSecurityException {
		Pair<SSLSocketFactory, HostnameVerifier> ret = Pair.pair(HttpsURLConnection.getDefaultSSLSocketFactory(),
				HttpsURLConnection.getDefaultHostnameVerifier());
		HostnameVerifier checking = ret.getSecond();
		HttpsURLConnection.setDefaultSSLSocketFactory(new ThreadSelectingSslSocketFactory(ret.getFirst(), getTrustfulSslSocketFactory()));
		HttpsURLConnection.setDefaultHostnameVerifier(
				(hostname, session) -> Boolean.TRUE.equals(UNCHECKED_THREAD.get()) || checking.verify(hostname, session));
		UNCHECKED_THREAD.set(Boolean.TRUE);
		return ret;
	}

	/**
	 * Restores the defaults of new HTTPS connections, and the checks for the current thread.
	 */
	public static synchronized void enableSslCheckDefault(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier) {
		UNCHECKED_THREAD.remove();
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}
}
