/*
 * Keeps one paired TV record (name, host, port, a fingerprint string, the client certificate and
 * its private key) as a JSON object encrypted by PairingCrypto in a single file. save overwrites
 * that file, so a later pairing replaces an earlier one, and load reads it back. Both methods
 * catch every exception: load then returns null and save returns false.
 */
package com.jalrotra.remote;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONObject;

/** Encrypted storage for the paired TV and its client certificate. */
public final class PairingStore {
    private static AtomicFile file(Context context) {
        // The no-backup directory keeps the file out of automatic backups, so the blob is not
        // restored to a device whose Keystore lacks the key.
        File directory = context.getNoBackupFilesDir();
        return new AtomicFile(new File(directory, "paired-tv-v1.enc"));
    }

    /** Returns TvDevice, Material and fingerprint, or null if absent or unreadable. */
    public static Object[] load(Context context) {
        try {
            // A missing file makes readFully throw, and a changed or foreign file fails
            // decryption. Both cases end in the catch as null.
            byte[] plain = PairingCrypto.decrypt(file(context).readFully());
            JSONObject object = new JSONObject(new String(plain, "UTF-8"));
            // Any other version number is treated as absent rather than parsed.
            if (object.getInt("version") != 1) return null;
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(object.getString("cert"), Base64.NO_WRAP)));
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(object.getString("private"), Base64.NO_WRAP)));
            AndroidTvCertFactory.Material material = new AndroidTvCertFactory.Material(cert,
                    new KeyPair(cert.getPublicKey(), privateKey));
            TvDevice device = new TvDevice(object.getString("name"), object.getString("host"),
                    object.getInt("port"));
            // Callers read the device, material and fingerprint from indexes 0, 1 and 2, and must
            // cast each one.
            return new Object[] { device, material, object.getString("fingerprint") };
        } catch (Exception ignored) { return null; }
    }

    public static boolean save(Context context, TvDevice tv,
                        AndroidTvCertFactory.Material material, String fingerprint) {
        AtomicFile atomic = null;
        FileOutputStream stream = null;
        try {
            JSONObject object = new JSONObject();
            object.put("version", 1);
            object.put("name", tv.getName());
            object.put("host", tv.getHost());
            object.put("port", tv.getPort());
            object.put("fingerprint", fingerprint);
            object.put("cert", Base64.encodeToString(material.getCert().getEncoded(), Base64.NO_WRAP));
            object.put("private", Base64.encodeToString(material.getKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP));
            byte[] encrypted = PairingCrypto.encrypt(object.toString().getBytes("UTF-8"));
            // The file is opened only after the JSON is built and encrypted, so a failure in those
            // steps leaves the old file untouched.
            atomic = file(context);
            stream = atomic.startWrite();
            stream.write(encrypted);
            atomic.finishWrite(stream);
            return true;
        } catch (Exception ignored) {
            // failWrite discards the partial write so the previous contents remain. atomic is
            // still null when the failure came before the write began.
            if (atomic != null) atomic.failWrite(stream);
            return false;
        }
    }
}
