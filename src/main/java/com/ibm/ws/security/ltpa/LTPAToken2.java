package com.ibm.ws.security.ltpa;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.websphere.security.auth.InvalidTokenException;
import com.ibm.websphere.security.auth.TokenCreationFailedException;
import com.ibm.websphere.security.auth.TokenExpiredException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.security.core.SecurityConfig;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.security.util.StringUtil;
import com.ibm.wsspi.security.ltpa.Token;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>
 * LTPAToken2
 * <p>
 * <p>
 * LTPAToken2 implements the LTPA Token2 format. Tokens expire after a given time period
 * and are validated by checking a digital signature.
 * A LTPAToken2 is created in one of two ways:
 * </p>
 * <ol>
 * <li>A token is created for a user, it's signed and then it's encrypted.</li>
 * <li>An existing token is instantiated using the supplied encrypted LTPA byte array.</li>
 * </ol>
 * <p>
 * The ltpa shared key that is used as the password in the encrypt and decrypt processes
 * is passed to the constructor as a byte array.
 * </p>
 */
public class LTPAToken2 implements Token, Serializable {
    private static final TraceComponent tc = Tr.register(LTPAToken2.class, null, "com.ibm.ejs.resources.security");
    /** simple date formatter */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd kk:mm:ss:SSS z");
    /** container for user data */
    private UserData userData;
    /** expiration date of token */
    private long expiration;
    /** Default token expiration is set to 120 minutes. */
    private int defaultExpirationMins = 120;
    /** Digital signature of token */
    private byte[] signature;
    /** Cipher name read from the security configuration */
    private String cipher = null;
    /** character used to separate tokens */
    public static final String DELIM = "%";
    /** master encrypted data */
    private byte[] encryptedBytes = null;
    /** ltpa shared encryption key */
    private byte[] sharedKey = null;
    /** ltpa private key */
    private LTPAPrivateKey privateKey = null;
    /** ltpa public key */
    private LTPAPublicKey publicKey = null;
    /** user id */
    private String userId = null;
    /** serialized version number */
    private short version = 1;

    /**
     * Constructs an LTPAToken instance from the specified byte array.
     * 
     * @param encryptedToken
     *            byte array that represents a WebSphere security token
     * @param sharedKey
     *            password used to construct key for encrypting bytes
     * @param priv_key
     *            the LTPA private key
     * @param pub_key
     *            the LTPA public key
     * @exception com.ibm.websphere.security.auth.InvalidTokenException
     * @exception com.ibm.websphere.security.auth.TokenExpiredException
     */
    public LTPAToken2(byte[] encryptedToken, byte[] sharedKey,
                      LTPAPrivateKey priv_key,
                      LTPAPublicKey pub_key) throws InvalidTokenException,
                    TokenExpiredException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "validate LTPAToken2 from byte[]");

        expiration = 0L;
        this.sharedKey = sharedKey;
        this.privateKey = priv_key;
        this.publicKey = pub_key;
        encryptedBytes = encryptedToken;
        cipher = (String) SecurityConfig.getConfig().getValue("com.ibm.wsspi.security.token.ltpaToken2Cipher");

        // Runs after the keys, cipher and bytes are assigned, because decrypt uses all of them.
        decrypt();

        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());

        if (tc.isEntryEnabled())
            Tr.exit(tc, "validate LTPAToken2 from byte[]");
    }

    /**
     * Constructs a new LTPAToken instance for the specified user.
     * 
     * @param userName
     *            to be inserted into the token
     * @param expiresInMin
     *            expiration time in minutes
     * @param sharedKey
     *            password used to construct key for encrypting bytes
     * @param priv_key
     *            the LTPA private key
     * @param pub_key
     *            the LTPA public key
     * @exception com.ibm.websphere.security.auth.TokenCreationFailedException
     */
    public LTPAToken2(String userName, long expiresInMin, byte[] sharedKey,
                      LTPAPrivateKey priv_key, LTPAPublicKey pub_key) throws TokenCreationFailedException {

        
         if (tc.isEntryEnabled())
            Tr.entry(tc, "new LTPAToken2 from accessID");
        this.sharedKey = sharedKey;
        this.privateKey = priv_key;
        this.publicKey = pub_key;

        // userData is set before setExpiration, which checks it for an "expire" attribute.
        userData = new UserData(userName);
        userId = userName;
        cipher = (String) SecurityConfig.getConfig().getValue("com.ibm.wsspi.security.token.ltpaToken2Cipher");
        encryptedBytes = null;
        // Expiration is rounded up to a whole minute
        setExpiration(((System.currentTimeMillis()+(expiresInMin * 60L * 1000L)+60000l)/60000l)*60000l);
       if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new Date(getExpiration()));

        if (tc.isEntryEnabled())
            Tr.exit(tc, "new LTPAToken2 from accessID");
    }

    /**
     * Constructs a cloned LTPAToken instance that keeps the expiration
     * of the token being cloned.
     * 
     * @param tokenExpiration
     *            expiration of the token being cloned
     * @param sharedKey
     *            password used to construct key for encrypting bytes
     * @param priv_key
     *            the LTPA private key
     * @param pub_key
     *            the LTPA public key
     * @param userdata
     *            the user data of the cloned token
     * @exception com.ibm.websphere.security.auth.TokenCreationFailedException
     */
    protected LTPAToken2(long tokenExpiration, byte[] sharedKey,
                         LTPAPrivateKey priv_key,
                         LTPAPublicKey pub_key,
                         UserData userdata) throws TokenCreationFailedException {

      
         if (tc.isEntryEnabled())
            Tr.entry(tc, "new LTPAToken2 from clone");
        this.sharedKey = sharedKey;
        this.privateKey = priv_key;
        this.publicKey = pub_key;
        // userData must be set before setExpiration so that an existing "expire" attribute gets
        // updated.
        this.userData = userdata;
        cipher = (String) SecurityConfig.getConfig().getValue("com.ibm.wsspi.security.token.ltpaToken2Cipher");
        encryptedBytes = null;

        // The clone keeps the expiration of the token it is cloned from.
        setExpiration(tokenExpiration);

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Expiration set to: " + new Date(getExpiration()));
        if (tc.isEntryEnabled())
            Tr.exit(tc, "new LTPAToken2 from clone");
    }

    /**
     * Encrypt cache shared by all instances and guarded by encryptCache. encryptKeys holds keys and
     * encryptTimes their insertion times, in the same order, so both lists must always be trimmed
     * together.
     */
    static final LinkedList encryptTimes = new LinkedList();
    static final LinkedList encryptKeys = new LinkedList();
    static final java.util.HashMap encryptCache = new java.util.HashMap();
    static long ecreated = 0;
    static long ecacheHits = 0;

    /**
     * Encrypt the in-memory user data along with the token stats into a
     * byte array that represents this token.
     * 
     */
    protected void encrypt(){
        // Requires sign() to have run first. getBytes() calls sign() and then encrypt().
        String signature2 = StringUtil.toString(Base64Coder.base64Encode(signature));
        String ud = userData.toString();

        if (tc.isDebugEnabled())
          Tr.debug(tc, "encrypt()\n   ud: " + ud);

        byte[] bud = toBytes(ud);
        // The plaintext is user data, then "%" and the expiration, then "%" and the Base64
        // signature. The cache key is only the part after the user data.
        StringBuffer tokenData = new StringBuffer(DELIM);
        tokenData.append(getExpiration()).append(DELIM).append(signature2);

        String td = tokenData.toString();

        byte[] btd = StringUtil.getBytes(td);

        //look up in memory cache to see if we already have an encrypted version of this token
        // already. If it is there then we have just created the identical token before so
        // we will just use that earlier byte array
        synchronized(encryptCache) {
            byte[] ba = (byte[])encryptCache.get(td);
            if (ba != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cache hit in encrypt.");
                ++ecacheHits;
                // Copies the cached array, so this token never shares the cached array.
                encryptedBytes = new byte[ba.length];
                System.arraycopy(ba, 0, encryptedBytes, 0, ba.length);
                return;
            }
        }

        
        if (tc.isDebugEnabled())
            Tr.debug(tc, "tokenData before encrypt: " + td);

        // token to be encrypted is UD%Timestamp%Signature
        byte[] encBytes = new byte[bud.length + btd.length];
        for (int i = 0; i < bud.length; i ++)
            encBytes[i] = bud[i];
        for (int i = bud.length; i < encBytes.length; i ++)
            encBytes[i] = btd[i-bud.length];

        if (tc.isDebugEnabled())
            Tr.debug(tc, "encrypt()\n   toBeEnc: " + new String(encBytes));

        //save a copy of encrypted Token in this object
        encryptedBytes = LTPACrypto.encrypt(encBytes, sharedKey, cipher, true);

        //add new token to in-memory cache for later looks ups so we don't have
        // to go thru whole encryption process again if we get a sso token request
        // for the same string
        // The cache keeps at most 5000 entries, and entries older than a minute are dropped
        synchronized(encryptCache) {
            ++ecreated;
            if (tc.isDebugEnabled())
                Tr.debug(tc, "encrypt [" + ecreated + "/" + ecacheHits + "]added:" + td);
            encryptCache.put(td, encryptedBytes);
            encryptKeys.addLast(td);
            encryptTimes.addLast(new Long(System.currentTimeMillis()));
            // Drops the oldest entries first until at most 5000 remain.
            while (encryptCache.size() > 5000) {
                encryptTimes.removeFirst();
                encryptCache.remove(encryptKeys.removeFirst());
            }
            long ct = System.currentTimeMillis();
            // The entry just added has age zero, so this loop always stops before the list is
            // empty, and getFirst never runs on an empty list.
            while (((ct - ((Long)encryptTimes.getFirst()).longValue()) > (1000 * 60))) {
                encryptTimes.removeFirst();
                encryptCache.remove(encryptKeys.removeFirst());
            }
        }
    }

    /**
     * Decrypt the encrypted bytes set by the caller and parse the specified
     * string to generate the in-memory data owned by this object.
     * 
     * @exception InvalidTokenException if decryption fails.
     */ 
    protected void decrypt() throws InvalidTokenException {

        if (tc.isEntryEnabled())
            Tr.entry(tc, "decrypt");

        try {
            Map udMap =  null; 
            // Passes a copy, so the stored encryptedBytes keep the token exactly as received.
            byte[] decrypted = LTPACrypto.decrypt(encryptedBytes.clone(), sharedKey, cipher, true) ;
            
            // Field 0 of the decrypted token is the user data. It is decoded as UTF-8 here, while
            // the expiration and signature fields are read from a second decoding below.
            udMap = LTPATokenizer.parseUserData(LTPATokenizer.parseToken(toStrings(decrypted))[0]);

            userData = new UserData(udMap);
            String tokenString = StringUtil.toString(decrypted);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "tokenString after decrypt: " + tokenString);

            String[] st = LTPATokenizer.parseToken(tokenString);
            // token is GMT time in milliseconds as determined by Java System.currentTimeMillis().
            String[] eToken = userData.getAttributes("expire");

            // An "expire" attribute in the user data overrides the expiration field, and the last
            // value wins when there are several.
            if ((eToken != null) && (eToken[eToken.length-1] != null)){
           	 if (tc.isDebugEnabled()) 
           		 Tr.debug(tc, "Getting expiration from userdata area.");
                 expiration = Long.parseLong(eToken[eToken.length-1]); 
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expiration set to: " + new Date(getExpiration()));
            }
            else{
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Getting expiration from expiration field.");
            expiration = Long.parseLong(st[1]);

            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expiration set to: " + new Date(getExpiration()));
            }
            // Field 2 is the Base64 signature. It must be set here because isValid() checks it
            // later.
            setSignature(StringUtil.getBytes(Base64Coder.base64Decode(st[2])));
        } catch (Throwable t) {
            ContextManagerFactory.getInstance().setRootException(t);
            throw new InvalidTokenException(t.getMessage(), t); 
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "decrypt");
    }

    /**
     * Sign the current in-memory user data and set the token's signature.
     * 
     */
    protected void sign() throws NoSuchAlgorithmException {
        byte[] signatureBytes = null;

        String ud = getUserData().toString();

        byte[] udBytes = toBytes(ud);

        // Signs the user data string only. The expiration field is covered only when it is also an
        // "expire" attribute.
        signatureBytes = LTPADigSignature.sign(udBytes, privateKey, true);

        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "sign()\n   data: " + ud);
          Tr.debug(tc, "sign()\n   signature: " + LTPACrypto.toHexString(signatureBytes));
        }

        setSignature(signatureBytes);
    }

    /**
     * Check if the LTPAToken is valid.
     * <p>
     * If the token's signature can be verified, and the token hasn't expired, the token
     * is valid.
     * </p>
     * @see com.ibm.wsspi.security.ltpa.Token#isValid()
     */
    public boolean isValid() throws InvalidTokenException, TokenExpiredException {
        boolean isVerified = false;

        Date now = new Date();
        Date tokenExpiryDate = new Date(getExpiration());

        // True while the token is still live, that is, while the current time is strictly before
        // the expiry. At the exact expiry millisecond the token counts as expired.
        boolean isExpired = now.before(tokenExpiryDate);

        if (!isExpired) {
            StringBuffer debugStringBuffer = getLogInfo();
            debugStringBuffer.insert(0, "token expired ");
            if (tc.isDebugEnabled())
                Tr.debug(tc, debugStringBuffer.toString());

            throw new TokenExpiredException("Token expiration Date: " + tokenExpiryDate + ", current Date: " + now);
        }

        // Runs only after the expiry check has passed. Any failure in verify is reported as
        // InvalidTokenException.
        try {
            isVerified = verify();
        } catch (Exception e) {
            throw new InvalidTokenException(e.getMessage(), e);
        }

        if (!isVerified) {
            StringBuffer debugStringBuffer = getLogInfo();
            debugStringBuffer.insert(0, "invalid signature ");
            if (tc.isDebugEnabled())
                Tr.debug(tc, debugStringBuffer.toString());
        }

        // True only when the token is live and its signature verifies. A bad signature gives false
        // rather than an exception.
        return isExpired && isVerified;
    }

    /**
     * Verify cache, guarded by verifyCache, with the same layout and trimming rules as the encrypt
     * cache: verifyKeys holds keys and verifyTimes their times, in parallel.
     */
    static final LinkedList verifyTimes = new LinkedList();
    static final LinkedList verifyKeys = new LinkedList();
    static final java.util.HashMap verifyCache = new java.util.HashMap();
    static long vcreated = 0;
    static long vcacheHits = 0;

    /**
     * Verify the digital signature from this context.
     * 
     * @return true if the signature can be verified.
     */
    private boolean verify() throws NoSuchAlgorithmException {

        boolean res = false;

        String ud = getUserData().toString();

        byte[] receivedSignature = getSignature();
        byte[] udBytes = toBytes(ud);

       // The key combines the user data text, the signature and the user data bytes. A cached
       // false result is returned just like a true one.
       StringBuffer cacheKey = new StringBuffer(ud);
       cacheKey.append(toStrings2(receivedSignature));
       cacheKey.append(toStrings2(udBytes));

       synchronized(verifyCache) {
       		Boolean bool = (Boolean)verifyCache.get(cacheKey.toString());
       		if (bool != null) {
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "cache hit in verify.");
       			++vcacheHits;
       			res = bool.booleanValue();
	            return res;
       		}
       }
        
        res = LTPADigSignature.verify(udBytes, receivedSignature, publicKey, true);
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "verify()\n   data: " + ud);
            Tr.debug(tc, "verify()\n   publicKey: " + publicKey);
            Tr.debug(tc, "verify()\n   signature: " + LTPACrypto.toHexString(receivedSignature));
            Tr.debug(tc, "verify() result: " + res);
        }
        // Cache the result; the cache keeps at most 5000 entries, and entries
        // older than a minute are dropped
       synchronized(verifyCache) {
             ++vcreated;
             if (tc.isDebugEnabled())
                 Tr.debug(tc, "verify [" + vcreated + "/" + vcacheHits + "]added:" + cacheKey.toString());
       		verifyCache.put(cacheKey.toString(), new Boolean(res));
       		verifyKeys.addLast(cacheKey.toString());
       		verifyTimes.addLast(new Long(System.currentTimeMillis()));
            while (verifyCache.size() > 5000) {
                verifyTimes.removeFirst();
                verifyCache.remove(verifyKeys.removeFirst());
            }
            long ct = System.currentTimeMillis();
            while (((ct - ((Long)verifyTimes.getFirst()).longValue()) > (1000 * 60))) {
                verifyTimes.removeFirst();
                verifyCache.remove(verifyKeys.removeFirst());
            }
       }
        
        return res;
    }

    /**
     * Return the decimal values of a byte array, concatenated in reverse order.
     */ 
    private static String toStrings2(byte[] array) {
          StringBuffer buf = new StringBuffer(array.length * 5);
          // Appends signed decimal values from last to first, each followed by a comma, so
          // {1, -5} gives "-5,1,".
          for (int i = array.length-1; i >= 0; i --){
                 buf.append(array[i]).append(',');
          }
          return buf.toString();
    }

    
    /**
     * Decode a byte array as a UTF-8 string.
     */ 
    private static String toStrings(byte[] array) {
       String rc = null;
       try {
          // Java platforms must support UTF-8, so the null path is not expected in practice.
          rc = new String(array, "UTF8");
       }
       catch (java.io.UnsupportedEncodingException e) {
          Tr.debug(tc, "to UTF8 Strings =" + e.toString());
       }
       return rc;
    }

    /**
     * Encode a string as a UTF-8 byte array.
     */ 
    private static byte[] toBytes(String in) {
       byte[] rc = null;
       try {
          // Same charset rule as toStrings: a null result would need a platform without UTF-8.
          rc = in.getBytes("UTF8");
       }
       catch (java.io.UnsupportedEncodingException e) {
          Tr.debug(tc, "to UTF8 bytes =" + e.toString());
       }
       return rc;
    }

    /**
     * Returns the encrypted LTPA token bytes.
     * @return encrypted token bytes.
     * @exception com.ibm.websphere.security.auth.InvalidTokenException
     * @exception com.ibm.websphere.security.auth.TokenExpiredException
     */
    public byte[] getBytes() throws InvalidTokenException, 
                   TokenExpiredException {

        // Set for a token built from bytes, or for one built earlier and not changed since.
        // Changes clear it.
        if (encryptedBytes != null) {
 
            if (tc.isDebugEnabled())
                 Tr.debug(tc, "Returning existing encrypted bytes from token object.");
            
            // Returns a copy, so callers cannot change the token's bytes.
            return encryptedBytes.clone();
        }
        try {
            // Order matters: encrypt() embeds the signature that sign() produces.
            sign();
            encrypt();
        } catch (NoSuchAlgorithmException e) {

            if (tc.isDebugEnabled())
                Tr.debug(tc, "NoSuchAlgorithmException: " + e.getMessage(), new Object[] {e});

            throw new InvalidTokenException(e.getMessage(), e);
        }
        // isValid() throws TokenExpiredException here when the expiration is not in the future,
        // and it returns false on a bad signature.
        if (!isValid() && tc.isDebugEnabled())
            Tr.debug(tc, "Expired or invalid LTPA token constructed");

        if (tc.isDebugEnabled())
            Tr.debug(tc, getLogInfo().toString());

        return encryptedBytes.clone();
    }

    byte[] getSignature() {
        return signature;
    }

    UserData getUserData() {
        return userData; 
    }

    /**
     * Add the specified user data attribute.
     * <p>
     * @param name attribute name
     * @param value attribute value
     */
    public String[] addAttribute(String name, String value) {

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Token was updated thus clearing encrypted bytes to re-encrypt.");
        // Destroy signature and encrypted bytes since token was updated.
        
        signature = null;
        encryptedBytes = null;

        return userData.addAttribute(name, value);
    }


    /**
     * Returns attribute value.
     * @param name attribute name
     * @return value
     */
    public String[] getAttributes(String name) {

         return userData.getAttributes(name);
    }

    /**
     * Returns attribute names.
     * @return enumeration of names
     */
    public java.util.Enumeration getAttributeNames() {
        return userData.getAttributeNames();
    }

    void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /**
     * Return a string representation of the encrypted LTPAToken.
     * 
     * @return the string representation.
     */
    public String toString() {
        return StringUtil.toString(encryptedBytes);
    }

    /**
     * Returns the serialized version number of the LTPAToken.
     * 
     * @return the version number.
     */
    public short getVersion() {
        return version;
    }

    private StringBuffer getLogInfo(){

        StringBuffer debugStringBuffer = new StringBuffer();
        Enumeration e = getAttributeNames();
        while(e.hasMoreElements()){
            String attrName = (String)e.nextElement();  
            String[] attrValues = getAttributes(attrName);
            debugStringBuffer.append(attrName);
            debugStringBuffer.append(": ");
            if (attrValues != null) {
                for (int i = 0; i < attrValues.length; i++) {
                    debugStringBuffer.append(attrValues[i]);
                    
                        if (i < attrValues.length - 1)
                            debugStringBuffer.append(" | ");
                    
                }
            }
        }
        debugStringBuffer.append("Expiration time: ");
        synchronized (dateFormat) {
            debugStringBuffer.append(dateFormat.format(new Date(getExpiration())));
        }

        return debugStringBuffer;
    }

    public Object clone() {
    	try{
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expiration passed into cloned token: " + getExpiration());

    		UserData userdata = (UserData) (this.userData.clone());

    		// Key precedence is LTPAServerObject's static keys, then the primary token factory
    		// map, then this token's own keys. A set is used only when all three of its parts are
    		// non-null. This token's own keys are overwritten as a side effect.
    		if(LTPAServerObject.primaryTokenFactoryMap != null && LTPAServerObject.primaryTokenFactoryMap.size() >0){
        		byte[] buff= (byte[])LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_shared_key");
    			LTPAPublicKey pub =  (LTPAPublicKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_public_key");
    			LTPAPrivateKey priv = (LTPAPrivateKey) LTPAServerObject.primaryTokenFactoryMap.get("com.ibm.wsspi.security.ltpa.ltpa_private_key");
    			if((buff != null) && (priv != null) && (pub != null)){
    				this.sharedKey = buff;
    				privateKey = priv;
    				publicKey = pub;
    			}
    		}
    		if((LTPAServerObject.sharedKey != null) && (LTPAServerObject.ltpaPrivKey != null) && (LTPAServerObject.ltpaPubKey != null)){
    			this.sharedKey = LTPAServerObject.sharedKey;
    			privateKey = LTPAServerObject.ltpaPrivKey;
    			publicKey = LTPAServerObject.ltpaPubKey;    				
    		}

    		return new LTPAToken2(getExpiration(), sharedKey, privateKey, publicKey, userdata);

    	}catch(Exception ex){
    		// Any exception makes clone return null after FFDC logging, so callers must check for
    		// null.
    		FFDCFilter.processException(ex,"com.ibm.ws.security.ltpa.LTPAToken2.clone","564");
    		return null;
    	}
    }

    /**
     * Returns expiration time.
     * 
     * @return UNIX time in milliseconds when token expires. (GMT)
     */
    public long getExpiration() {
       if (tc.isDebugEnabled())
           Tr.debug(tc, "Expiration returned from expire field in token: " + new Date(expiration));

        return expiration;
    }

    /**
     * Sets expiration time.
     * 
     * @param timeMillis unix time in milliseconds when token expires.
     */
    private void setExpiration(long timeMillis) {

        // Any expiration change invalidates the signature and the encrypted bytes.
        signature = null;
        encryptedBytes = null;

        if (userData != null){
            String[] eToken = userData.getAttributes("expire");
            // Only updates an "expire" attribute that already exists. It never adds one.
            if ((eToken != null) && (eToken[eToken.length-1] != null)){
                userData.addAttribute("expire", Long.toString(timeMillis));
                if (tc.isDebugEnabled())
                    Tr.debug(tc, "Expiration set in userData and expiration field of token: " + new Date(timeMillis));
            }
            if (tc.isDebugEnabled())
                Tr.debug(tc, "userdata area" + userData);
        }
        else{
            if (tc.isDebugEnabled())
                Tr.debug(tc, "Expiration set in expiration field of token: " + new Date(timeMillis));
        }

        this.expiration = timeMillis;
    }
}
