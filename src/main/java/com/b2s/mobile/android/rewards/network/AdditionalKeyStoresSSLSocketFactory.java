package com.b2s.mobile.android.rewards.network;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An https socket factory that trusts the system's certificate authorities and, besides them, the
 * certificates of an additional key store (the app's bundled "keystore" asset). Both are put into
 * one trust store, so only the KeyStore constructor of SSLSocketFactory is needed: the one that
 * Android's own copy of the class and httpclient's share.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

	/**
	 * @param keyStore the additional trusted certificates; null or never loaded for the system ones only
	 * @throws GeneralSecurityException if the trust store or the TLS context cannot be built
	 * @throws IOException if the trust store cannot be set up
	 */
	public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws GeneralSecurityException, IOException {
		super(createTrustStore(keyStore));
	}

	private static KeyStore createTrustStore(KeyStore keyStore) throws GeneralSecurityException, IOException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);

		// a null key store gives the system's certificate authorities
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		int count = 0;
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				for (X509Certificate issuer : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
					trustStore.setCertificateEntry("system" + count++, issuer);
				}
			}
		}

		if (keyStore != null) {
			Enumeration<String> aliases;
			try {
				aliases = keyStore.aliases();
			} catch (KeyStoreException e) {
				// never loaded (NetworkData found no "keystore" asset): it adds nothing
				aliases = Collections.emptyEnumeration();
			}
			while (aliases.hasMoreElements()) {
				Certificate certificate = keyStore.getCertificate(aliases.nextElement());
				if (certificate != null) {
					trustStore.setCertificateEntry("additional" + count++, certificate);
				}
			}
		}
		return trustStore;
	}
}
