package com.ibm.ws.security.ltpa;

import java.security.PrivateKey;

/** The LTPA private key: the RSA key that signs the user data of tokens. */
public class LTPAPrivateKey implements java.io.Serializable {
    private final PrivateKey key;

    public LTPAPrivateKey(PrivateKey key) {
        this.key = key;
    }

    public PrivateKey getKey() {
        return key;
    }
}
