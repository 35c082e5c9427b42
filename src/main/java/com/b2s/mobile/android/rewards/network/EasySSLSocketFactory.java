package com.b2s.mobile.android.rewards.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An https socket factory that trusts any certificate and checks no host name. For developer mode
 * only (BuildSettings developer mode OpenSSL), against servers with self-signed certificates.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private final SSLContext sslContext;

	/**
	 * Builds the factory over a TLS context that accepts every certificate.
	 */
	public EasySSLSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, null);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a new unconnected TLS socket
	 */
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Connects the socket (a new one when sock is null) within the connection time-out of params,
	 * and sets its read time-out.
	 */
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) ((sock != null) ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	/**
	 * @return true: every socket of this factory is secure
	 */
	public boolean isSecure(Socket sock) {
		return true;
	}

	/**
	 * Layers TLS over a socket that is already connected, for example through a proxy.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
