/*
 * An X509TrustManager that performs no checks, plus helpers that install it in a fresh TLS
 * context. The helpers apply that context either to one HTTPS connection or to the JVM-wide
 * defaults of HttpsURLConnection, returning the old defaults for later restoration. The switch and
 * the restore are synchronized on the class so they do not interleave.
 */
package de.bellero.adept2.util.net;

import de.bellero.adept2.util.types.Pair;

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
			// Returning true makes every host name match, whatever the certificate says.
			return true;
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
		// An empty array is returned rather than null, so no issuers are listed.
		return new X509Certificate[0];
	}

	/**
	 * @return a socket factory whose sockets trust every server certificate
	 */
	public static SSLSocketFactory getTrustfulSslSocketFactory() throws GeneralSecurityException {
		// A new context is made on every call. The null key managers make init search the
		// installed providers for the default key manager factory.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
		return ctx.getSocketFactory();
	}

	/**
	 * Switches off the certificate and host name checks of the connection.
	 */
	public static void disableSslCheck(HttpsURLConnection connection) throws GeneralSecurityException {
		// Only this connection is changed, and this must happen before it connects for the
		// settings to apply.
		connection.setSSLSocketFactory(getTrustfulSslSocketFactory());
		connection.setHostnameVerifier(new TrustAllHostNameVerifier());
	}

	/**
	 * Switches off the certificate and host name checks for all new HTTPS connections of the JVM.
	 *
	 * @return the previous defaults, to be restored by {@link #enableSslCheckDefault(SSLSocketFactory, HostnameVerifier)}
	 */
	public static synchronized Pair<SSLSocketFactory, HostnameVerifier> disableSslCheckDefault() throws GeneralSecurityException {
		// The old defaults are captured before they are replaced, so the pair can later be passed
		// to enableSslCheckDefault.
		Pair<SSLSocketFactory, HostnameVerifier> ret = Pair.pair(HttpsURLConnection.getDefaultSSLSocketFactory(),
				HttpsURLConnection.getDefaultHostnameVerifier());
		// Connections created earlier keep the factory they got; only later ones use the new
		// defaults.
		HttpsURLConnection.setDefaultSSLSocketFactory(getTrustfulSslSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostNameVerifier());
		return ret;
	}

	/**
	 * Restores the defaults of new HTTPS connections.
	 */
	public static synchronized void enableSslCheckDefault(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier) {
		// To restore the original state after nested disables, the returned pairs must be passed
		// back in reverse order.
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}
}
