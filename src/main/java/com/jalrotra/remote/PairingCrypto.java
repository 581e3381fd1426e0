/*
 * Encrypts and decrypts small byte arrays with AES-GCM, using one AES key held in the Android
 * Keystore under a fixed alias. Both directions get the key through key(), which creates it on
 * first use, so the first call of either method on a device also generates the key. Encrypted
 * output is the 12-byte IV the cipher chose, followed by the ciphertext and tag, and decrypt
 * splits its input at that same offset.
 */
package com.jalrotra.remote;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM storage key protected by the Android Keystore. */
public final class PairingCrypto {
    /**
     * Keystore alias. If it changes, key() creates a new key and data encrypted under the old
     * alias can no longer be decrypted.
     */
    private static final String KEY = "jalrotra_pairing_aes_v1";

    /** GCM IV (12 bytes) || ciphertext+tag. */
    public static byte[] encrypt(byte[] plain) throws IOException, GeneralSecurityException {
        Key key = key();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider generates a new one for each call, which is then read
        // back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new GeneralSecurityException("Unexpected GCM IV");
        byte[] ciphertext = cipher.doFinal(plain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(ciphertext);
        return out.toByteArray();
    }

    public static byte[] decrypt(byte[] bytes) throws IOException, GeneralSecurityException {
        // 28 is the smallest valid length: 12 IV bytes plus the 16-byte tag of an empty plaintext.
        // Inputs over 64 KiB are rejected before any key lookup.
        if (bytes.length < 12 + 16 || bytes.length > 64 * 1024) {
            throw new GeneralSecurityException("Invalid pairing data");
        }
        byte[] iv = Arrays.copyOfRange(bytes, 0, 12);
        byte[] ciphertext = Arrays.copyOfRange(bytes, 12, bytes.length);
        // The tag is 128 bits, and doFinal throws when it fails to verify, for example after any
        // stored byte has changed.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        Key key = key();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        return cipher.doFinal(ciphertext);
    }

    private static Key key() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) initialises the AndroidKeyStore, which takes no stream or password.
        keyStore.load(null);
        Key existing = keyStore.getKey(KEY, null);
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
