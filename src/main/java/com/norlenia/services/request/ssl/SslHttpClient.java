package com.norlenia.services.request.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS client settings that trust the certificates of one key store (PKCS12, readable on Android
 * and on the JVM). The stream is read and closed by the constructor; a key store that cannot be
 * read throws IllegalStateException, since no secure connection could be made with it.
 */
public class SslHttpClient {

    private final SSLSocketFactory mSslSocketFactory;

    public SslHttpClient(InputStream keyStoreStream, String password) {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            try {
                trustStore.load(keyStoreStream, password.toCharArray());
            } finally {
                keyStoreStream.close();
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            mSslSocketFactory = sslContext.getSocketFactory();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to load the trusted key store", e);
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        return mSslSocketFactory;
    }
}
