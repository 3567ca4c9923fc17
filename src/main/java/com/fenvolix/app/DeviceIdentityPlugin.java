/*
 * Gives the web layer this device's identity through getIdentity, which resolves with a peer id
 * and the Base64 public key of a single EC key pair held in the Android Keystore under a fixed
 * alias. getOrCreateKeyPair loads the keystore and either returns the stored pair or generates it,
 * and fingerprint hashes the public key's encoding to produce the peer id.
 */
package com.fenvolix.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;

/**
 * The device's long-term identity: one P-256 signing key kept in the Android Keystore. Its peer
 * id is the fingerprint of its public key, which LAN peers check during the handshake.
 */
@CapacitorPlugin(name = "DeviceIdentity")
public class DeviceIdentityPlugin extends Plugin {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "fenvolix_device_identity";

    @PluginMethod
    public void getIdentity(PluginCall call) {
        try {
            // The encoded form is X.509 SubjectPublicKeyInfo, and the same bytes are both hashed
            // and sent, so a peer can recompute peerId from publicKey.
            byte[] publicKey = getOrCreateKeyPair().getPublic().getEncoded();
            JSObject identity = new JSObject();
            identity.put("peerId", fingerprint(publicKey));
            // NO_WRAP keeps the Base64 text on one line with no inserted newlines.
            identity.put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
            call.resolve(identity);
        } catch (Exception error) {
            // A failure to load the keystore, read the key or generate it ends here as a
            // rejection, not a crash.
            call.reject("The device identity key is unavailable.", error);
        }
    }

    /** Returns the stored key pair, making it on first use. */
    static synchronized KeyPair getOrCreateKeyPair() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore has to be loaded before use; it takes no stream or password, hence
        // null.
        keyStore.load(null);
        // The method is synchronized, so the alias check and the generation happen under one lock,
        // and two first calls cannot each make a different key.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            // The public key comes from the certificate the keystore keeps for the alias, and the
            // private key is read with no password.
            return new KeyPair(
                keyStore.getCertificate(KEY_ALIAS).getPublicKey(),
                (PrivateKey) keyStore.getKey(KEY_ALIAS, null));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        // The key may only sign and verify, with SHA-256 as its one digest, on the secp256r1
        // curve; the keystore stores it under KEY_ALIAS as it is generated.
        generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build());
        return generator.generateKeyPair();
    }

    /** The peer id: lowercase hex SHA-256 of the X.509-encoded public key. */
    static String fingerprint(byte[] encodedPublicKey) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(encodedPublicKey)) {
                // With %02x, Formatter treats a byte as unsigned and pads it, so 0x0a gives "0a"
                // and (byte) -1 gives "ff"; the 32 digest bytes become 64 hex characters.
                hex.append(String.format("%02x", value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(error);
        }
    }
}
