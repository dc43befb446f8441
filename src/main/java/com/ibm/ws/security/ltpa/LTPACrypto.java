package com.ibm.ws.security.ltpa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts token bytes with the LTPA shared key through the JDK's JCE. The cipher
 * key is a digest of the shared key (SHA-1, 128 bits for LTPA tokens; SHA-256, 256 bits for the
 * LTPA2 form). A cipher mode that needs an IV gets a fresh one, sent in front of the encrypted bytes.
 */
public class LTPACrypto {
    private static final TraceComponent tc = Tr.register(LTPACrypto.class, null, "com.ibm.ejs.resources.security");
    /** The cipher of LTPA tokens; LTPA2 tokens name theirs in the security configuration. */
    static final String LTPA_CIPHER = "AES/GCM/NoPadding";

    public static byte[] encrypt(byte[] data, byte[] sharedKey) {
        return encrypt(data, sharedKey, LTPA_CIPHER, false);
    }

    public static byte[] decrypt(byte[] data, byte[] sharedKey) throws GeneralSecurityException {
        return decrypt(data, sharedKey, LTPA_CIPHER, false);
    }

    public static byte[] encrypt(byte[] data, byte[] sharedKey, String cipher, boolean ltpa2) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "encrypt", cipher);
        try {
            Cipher c = Cipher.getInstance(cipher);
            c.init(Cipher.ENCRYPT_MODE, key(sharedKey, cipher, ltpa2));
            byte[] iv = c.getIV() == null ? new byte[0] : c.getIV();
            byte[] encrypted = c.doFinal(data);
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            if (tc.isEntryEnabled())
                Tr.exit(tc, "encrypt");
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot encrypt with " + cipher + ": " + e.getMessage(), e);
        }
    }

    public static byte[] decrypt(byte[] data, byte[] sharedKey, String cipher, boolean ltpa2) throws GeneralSecurityException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "decrypt", cipher);
        Cipher c = Cipher.getInstance(cipher);
        String mode = cipher.toUpperCase();
        boolean gcm = mode.contains("/GCM");
        int ivLength = gcm ? 12 : mode.indexOf('/') < 0 || mode.contains("/ECB") ? 0 : c.getBlockSize();
        AlgorithmParameterSpec iv = ivLength == 0 ? null
                        : gcm ? new GCMParameterSpec(128, data, 0, ivLength) : new IvParameterSpec(data, 0, ivLength);
        c.init(Cipher.DECRYPT_MODE, key(sharedKey, cipher, ltpa2), iv);
        byte[] out = c.doFinal(data, ivLength, data.length - ivLength);
        if (tc.isEntryEnabled())
            Tr.exit(tc, "decrypt");
        return out;
    }

    private static SecretKeySpec key(byte[] sharedKey, String cipher, boolean ltpa2) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(ltpa2 ? "SHA-256" : "SHA-1").digest(sharedKey);
        return new SecretKeySpec(digest, 0, ltpa2 ? 32 : 16, cipher.split("/")[0]);
    }

    public static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
