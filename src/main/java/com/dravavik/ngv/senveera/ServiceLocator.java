/*
 * Holds one shared set of TLS objects and an OkHttpClient, each built lazily on first request and
 * cached in a field. getOkHttpClient asks getSSLContext for a TLS 1.2 context, initialised with
 * the empty key manager array and the trust managers. It then builds the client on that context's
 * socket factory and the first trust manager. Failures in creating the context or trust managers
 * are logged as warnings and return null, and the client build needs both.
 */
package com.dravavik.ngv.senveera;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class ServiceLocator {
    private static ServiceLocator instance;
    private static Logger logger = Logger.getLogger(ServiceLocator.class.getName());
    private SSLContext sslContext;
    private X509TrustManager[] trustManagers;
    private OkHttpClient okHttpClient;

    private ServiceLocator() {
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static ServiceLocator getInstance() {
        if (instance == null) {
            synchronized (ServiceLocator.class) {
                instance = new ServiceLocator();
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        if (!Objects.isNull(this.okHttpClient)) {
            return this.okHttpClient;
        }
        this.okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(this.getSSLContext().getSocketFactory(), this.getTrustManagers()[0])
                .build();
        return okHttpClient;
    }

    public SSLContext getSSLContext() {
        // if already exists SSL context, return it
        if (!Objects.isNull(this.sslContext)) {
            return this.sslContext;
        }
        try {
            this.sslContext = SSLContext.getInstance("TLSv1.2");
            this.sslContext.init(this.getKeyManagers(), this.getTrustManagers(), new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            logger.log(Level.WARNING, "Fail to create new instance of SSL context", e);
        }
        return this.sslContext;
    }

    /**
     * Keeps only the first X509TrustManager from the default factory, in a one-element array. If
     * none is found the field stays null, and the lookup runs again on the next call.
     */
    public X509TrustManager[] getTrustManagers() {
        if (!Objects.isNull(this.trustManagers)) {
            return this.trustManagers;
        }
        // use the platform's default certificate validation
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    this.trustManagers = new X509TrustManager[]{(X509TrustManager) manager};
                    break;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            logger.log(Level.WARNING, "Fail to load default trust manager", e);
        }
        return this.trustManagers;
    }

    /**
     * An empty array means the context presents no client certificate.
     */
    public KeyManager[] getKeyManagers() {
        return new KeyManager[]{};
    }
}
