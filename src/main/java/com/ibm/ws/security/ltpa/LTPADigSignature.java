package com.ibm.ws.security.ltpa;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * RSA signatures over the user data of tokens through the JDK's JCE: SHA-1 digests for LTPA
 * tokens, SHA-256 for the LTPA2 form.
 */
public class LTPADigSignature {
    public static byte[] sign(byte[] data, LTPAPrivateKey key) throws NoSuchAlgorithmException {
        return sign(data, key, false);
    }

    public static boolean verify(byte[] data, byte[] signature, LTPAPublicKey key) throws NoSuchAlgorithmException {
        return verify(data, signature, key, false);
    }

    public static byte[] sign(byte[] data, LTPAPrivateKey key, boolean ltpa2) throws NoSuchAlgorithmException {
        Signature s = Signature.getInstance(ltpa2 ? "SHA256withRSA" : "SHA1withRSA");
        try {
            s.initSign(key.getKey());
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A signature that does not match the data, or is malformed, gives false. */
    public static boolean verify(byte[] data, byte[] signature, LTPAPublicKey key, boolean ltpa2) throws NoSuchAlgorithmException {
        Signature s = Signature.getInstance(ltpa2 ? "SHA256withRSA" : "SHA1withRSA");
        try {
            s.initVerify(key.getKey());
            s.update(data);
            return s.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
