/*
 * Start program for the security tokens, doing the security runtime's part: it keeps an RSA key
 * pair and a shared key (made on the first run, then read from the key file, -Dltpa.keys, default
 * target/ltpa.keys), gives SecurityConfig the token lifetime and the LTPA2 cipher, fills
 * LTPAServerObject, then
 *   <user> <name>=<value>  creates each token for the user with the attribute, prints its bytes
 *                          in Base64, and rebuilds a token from those bytes;
 *   <token in Base64>      rebuilds each token type from the bytes;
 * printing attributes, expiration and isValid() of each rebuilt token, or why it failed.
 */
package com.ibm.ws.security.ltpa.host;

import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.security.core.SecurityConfig;
import com.ibm.ws.security.ltpa.AuthzPropToken;
import com.ibm.ws.security.ltpa.LTPAPrivateKey;
import com.ibm.ws.security.ltpa.LTPAPublicKey;
import com.ibm.ws.security.ltpa.LTPAServerObject;
import com.ibm.ws.security.ltpa.LTPAToken;
import com.ibm.ws.security.ltpa.LTPAToken2;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.security.util.StringUtil;
import com.ibm.wsspi.security.ltpa.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

public class LTPAHost {
    static final long EXPIRY_MINUTES = 120;
    static final String[] TYPES = { "LTPAToken", "LTPAToken2", "AuthzPropToken" };

    public static void main(String[] args) throws Exception {
        if (args.length != 1 && (args.length != 2 || args[1].indexOf('=') < 1)) {
            System.err.println("usage: <user> <name>=<value>  |  <token in Base64>");
            System.exit(2);
        }
        File file = new File(System.getProperty("ltpa.keys", "target/ltpa.keys"));
        KeyPair pair;
        byte[] shared;
        if (file.exists()) {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            pair = (KeyPair) in.readObject();
            shared = (byte[]) in.readObject();
            in.close();
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pair = generator.generateKeyPair();
            shared = new byte[32];
            new SecureRandom().nextBytes(shared);
            file.getAbsoluteFile().getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(pair);
            out.writeObject(shared);
            out.close();
        }
        SecurityConfig.getConfig().setValue("security.ltpa.expirydate", Long.valueOf(EXPIRY_MINUTES));
        SecurityConfig.getConfig().setValue("com.ibm.wsspi.security.token.ltpaToken2Cipher", System.getProperty("ltpa2.cipher", "AES/CBC/PKCS5Padding"));
        LTPAServerObject.sharedKey = shared;
        LTPAServerObject.ltpaPrivKey = new LTPAPrivateKey(pair.getPrivate());
        LTPAServerObject.ltpaPubKey = new LTPAPublicKey(pair.getPublic());

        for (int i = 0; i < TYPES.length; i++) {
            byte[] bytes;
            if (args.length == 2) {
                Token token = create(TYPES[i], args[0]);
                token.addAttribute(args[1].substring(0, args[1].indexOf('=')), args[1].substring(args[1].indexOf('=') + 1));
                bytes = token.getBytes();
                System.out.println(TYPES[i] + " bytes: " + StringUtil.toString(Base64Coder.base64Encode(bytes)));
            } else {
                bytes = StringUtil.getBytes(Base64Coder.base64Decode(args[0]));
            }
            ContextManagerFactory.getInstance().setRootException(null);
            try {
                Token token = rebuild(TYPES[i], bytes);
                System.out.println(TYPES[i] + " rebuilt from the bytes:");
                for (Enumeration names = token.getAttributeNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    System.out.println("  " + name + " = " + Arrays.asList(token.getAttributes(name)));
                }
                System.out.println("  expiration: " + new Date(token.getExpiration()));
                System.out.println("  isValid(): " + token.isValid());
            } catch (Exception e) {
                Throwable root = ContextManagerFactory.getInstance().getRootException();
                System.out.println(TYPES[i] + " not valid: " + e + (root == null ? "" : " (root exception: " + root + ")"));
            }
        }
    }

    static Token create(String type, String user) throws Exception {
        if (type.equals("LTPAToken"))
            return new LTPAToken(user, EXPIRY_MINUTES, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
        if (type.equals("LTPAToken2"))
            return new LTPAToken2(user, EXPIRY_MINUTES, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
        return new AuthzPropToken(user, EXPIRY_MINUTES, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
    }

    static Token rebuild(String type, byte[] bytes) throws Exception {
        if (type.equals("LTPAToken"))
            return new LTPAToken(bytes, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
        if (type.equals("LTPAToken2"))
            return new LTPAToken2(bytes, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
        return new AuthzPropToken(bytes, LTPAServerObject.sharedKey, LTPAServerObject.ltpaPrivKey, LTPAServerObject.ltpaPubKey);
    }
}
