/*
 * Creates and starts a Volley RequestQueue with a disk cache in the "volley" folder of the app
 * cache and a BasicNetwork over the chosen HttpStack. For certificate trust, sslContext reads one
 * certificate, puts it alone in an in-memory KeyStore and derives trust managers from it, so the
 * HurlStack accepts only servers whose chain ends at that certificate.
 */
package com.meldera.kycar.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the app's request queue for its own HTTPS back end, whose certificate ships in res/raw.
 */
public class Volley {

	/**
	 * With a null stack, trustCert true makes an HurlStack that trusts only the X.509 certificate
	 * read from rawCertRes; false makes a plain HurlStack. A given stack is used as it is.
	 */
	public static RequestQueue newRequestQueue(Context context, HttpStack stack, boolean trustCert, int rawCertRes) {
		if (stack == null) {
			stack = trustCert ? new HurlStack(null, sslContext(context, rawCertRes).getSocketFactory()) : new HurlStack();
		}
		File cacheDir = new File(context.getCacheDir(), "volley");
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
		// start launches the cache and network dispatcher threads, so every call to this method
		// creates another queue with its own threads.
		queue.start();
		return queue;
	}

	private static SSLContext sslContext(Context context, int rawCertRes) {
		try {
			InputStream in = context.getResources().openRawResource(rawCertRes);
			Certificate cert;
			try {
				cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
			} finally {
				in.close();
			}
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty KeyStore; setCertificateEntry throws on a
			// KeyStore that was never loaded.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("kycar", cert);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered, and a null random source
			// means the default SecureRandom is used.
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext;
		} catch (Exception e) {
			// Any failure to read or parse the certificate becomes an unchecked exception, so
			// newRequestQueue fails rather than returning a queue without the certificate.
			throw new IllegalStateException("证书加载失败", e);
		}
	}
}
