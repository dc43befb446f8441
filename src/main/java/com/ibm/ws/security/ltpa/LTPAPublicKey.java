package com.ibm.ws.security.ltpa;

import java.security.PublicKey;

/** The LTPA public key: the RSA key that checks the signatures of tokens. */
public class LTPAPublicKey implements java.io.Serializable {
    private final PublicKey key;

    public LTPAPublicKey(PublicKey key) {
        this.key = key;
    }

    public PublicKey getKey() {
        return key;
    }
}
