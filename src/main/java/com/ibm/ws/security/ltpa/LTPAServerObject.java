package com.ibm.ws.security.ltpa;

import java.util.Map;

/** The LTPA keys the security runtime holds; clone() of each token takes its keys from here. */
public class LTPAServerObject {
    public static byte[] sharedKey;
    public static LTPAPrivateKey ltpaPrivKey;
    public static LTPAPublicKey ltpaPubKey;
    /** The primary token factory's keys under "com.ibm.wsspi.security.ltpa.ltpa_shared_key", "..._public_key", "..._private_key". */
    public static Map primaryTokenFactoryMap;
}
