/*
 * Builds loopj HTTP clients whose TLS connections check server certificates against a keystore
 * bundled as a raw resource. Both factory methods run the same steps. They load the BKS keystore
 * with a password from a string resource and wrap it in an Apache SSLSocketFactory. They register
 * plain-HTTP schemes plus a TLS scheme named after the target URL's protocol, then hand the
 * registry to an async or a sync client. Any checked failure along the way is logged, and the
 * method returns null instead of a client.
 */
package com.mironia.ss.app.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.mironia.ss.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class ClientFactory {

    /**
     * Log tag shared by every failure logged below.
     */
    private static final String CLIENT_FACTORY = "client factory";

    /**
     * Private, so the class cannot be instantiated outside itself; use the static methods.
     */
    private ClientFactory() {
    }

    /**
     * The url is read only for its protocol and port, which decide where the TLS scheme applies; a
     * new keystore and registry are built on every call.
     */
    public static AsyncHttpClient getAsyncClient(final Context context, final URL url) {
        AsyncHttpClient client = null;
        try {
            // BKS is the Bouncy Castle keystore format, which Android's KeyStore provides.
            final KeyStore trusted = KeyStore.getInstance("BKS");
            final String serverKey = context.getString(R.string.serverKey);
            final InputStream in = context.getResources().openRawResource(R.raw.sts);
            // A password that does not match the keystore makes load throw, landing in the catch
            // blocks below with client still null.
            trusted.load(in, serverKey.toCharArray());

            // The keystore serves as the trust store, so the server's certificate chain must lead
            // to a certificate stored in it.
            final SSLSocketFactory socketFactory = new SSLSocketFactory(trusted);
            // Browser-compatible checking lets a wildcard certificate name also match a host with
            // extra subdomain levels.
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            // The TLS scheme uses the URL's own protocol name and port, or the protocol's default
            // port when the URL gives none.
            schemeRegistry.register(new Scheme(url.getProtocol(), socketFactory,
                    url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
            // The client picks a socket factory from this registry by the scheme name of each
            // request URL.
            client = new AsyncHttpClient(schemeRegistry);

        } catch (CertificateException e) {
            // Each catch only logs, so the method then returns null, and callers must check the
            // result before use.
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (KeyStoreException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (KeyManagementException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        }
        return client;

    }

    /**
     * Same steps as getAsyncClient, but the SyncHttpClient runs each request on the calling
     * thread.
     */
    public static SyncHttpClient getSyncClient(final Context context, final URL url) {
        SyncHttpClient client = null;
        try {
            final KeyStore trusted = KeyStore.getInstance("BKS");
            final String serverKey = context.getString(R.string.serverKey);
            final InputStream in = context.getResources().openRawResource(R.raw.sts);
            trusted.load(in, serverKey.toCharArray());

            final SSLSocketFactory socketFactory = new SSLSocketFactory(trusted);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));
            schemeRegistry.register(new Scheme(url.getProtocol(), socketFactory,
                    url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
            client = new SyncHttpClient(schemeRegistry);
        } catch (CertificateException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (KeyStoreException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (KeyManagementException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            Log.e(CLIENT_FACTORY, e.getMessage(), e);
        }
        return client;
    }
}
