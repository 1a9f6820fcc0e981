/*
 * Builds one process-wide TLS context from a BKS keystore shipped as a raw resource. The same
 * store serves as client key material and as trusted certificates. start must run before a wss
 * connection opens, because ACSocketManager reads sslContext from here. Any exception is printed
 * and swallowed, so fields after the failing step keep their previous values.
 */
package com.calvitix.avachat.network;

import android.content.Context;

import com.calvitix.avachat.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {
    public static TrustManagerFactory tmf;
    public static KeyManagerFactory kmf;
    public static SSLContext sslContext;


    public static void start(Context context) {
        InputStream caInput = null;
        try {

            KeyStore ks = KeyStore.getInstance("BKS");

            caInput = context.getResources().openRawResource(R.raw.staravalabskeystore);
            // The same password string opens the store here and unlocks its keys in kmf.init.
            ks.load(caInput, "KEYSTORE_PASSWORD".toCharArray());

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());

            // Create a TrustManager that trusts the CAs in our KeyStore
            // setup TrustManagerFactory
            tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(ks);

            // Create an SSLContext that uses our TrustManager

            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The resource stream is closed in every case, including after a failure.
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }

        }
    }
}
