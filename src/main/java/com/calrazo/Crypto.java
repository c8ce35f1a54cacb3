/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using as key the MD5 digest of
 * the passphrase given to the protected constructor. The cipher and IV are static and shared by
 * every instance, while each instance keeps its own key. So all cipher use runs under one static
 * lock, and the cipher is re-initialized with the calling instance's key before every operation.
 * The Base64 methods wrap the byte methods for string input and output. Cipher failures are logged
 * through Logger.Error and make the byte methods return null.
 */
package com.calrazo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    private static Object _lock = new Object();
    private static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static String CIPHER_ALGORITHM = "AES";
    private static byte []rawSecretKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        
    private static String MESSAGEDIGEST_ALGORITHM = "MD5";
        
    private static Cipher aesCipher;
    private SecretKey secretKey;
    private static IvParameterSpec ivParameterSpec;
    
    /**
     * Creating any instance replaces the cipher and IV shared by all instances. The 16-byte MD5
     * digest gives an AES-128 key.
     */
    protected Crypto(String passphrase)
    {
        byte[] passwordKey = encodeDigest(passphrase);
        
        synchronized (_lock) {
            try {            
                // The cipher is created under the lock because encrypt and decrypt use it from
                // other threads.
                aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            }
            catch (NoSuchAlgorithmException e) {
                Logger.Error.Write(e, "No such algorithm " + CIPHER_ALGORITHM);
            }
            catch (NoSuchPaddingException e) {
                Logger.Error.Write(e, "No such padding PKCS5");
            }
        }
        
        secretKey = new SecretKeySpec(passwordKey, CIPHER_ALGORITHM);
        
        // The IV comes from the static rawSecretKey array and is identical for every call, so
        // decrypt rebuilds it without it being stored with the ciphertext.
        ivParameterSpec = new IvParameterSpec(rawSecretKey);
    }
    
    public String encryptAsBase64(String clearData) {
        String result = "";
        try {
            // String input is encoded as UTF-8 first, and an encoding failure yields an empty
            // string.
            result = encryptAsBase64(clearData.getBytes("UTF-8"));
        } catch(UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return result;
    }
    
    public String encryptAsBase64(byte[] clearData) {
        byte[] encryptedData = encrypt(clearData);
        return Base64.encodeBytes(encryptedData);
    }
    
    public byte[] encrypt(byte[] clearData) {
        byte[] encryptedData = null;
        
        synchronized (_lock) { 
            try {
                // Init and doFinal must run inside one lock. Otherwise another instance could
                // re-initialize the shared cipher with its own key between the two steps.
                aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            }
            catch (InvalidKeyException e) {
                Logger.Error.Write(e, "Invalid key");
                // When the key or IV is rejected, this returns null without running the cipher.
                return encryptedData;
            }
            catch (InvalidAlgorithmParameterException e) {
                Logger.Error.Write(e, "Invalid algorithm " + CIPHER_ALGORITHM);
                return encryptedData;
            }
            
            try {
                // PKCS5 always adds padding up to a 16-byte block. A 20-byte input gives 32 bytes,
                // and a 16-byte input also gives 32.
                encryptedData = aesCipher.doFinal(clearData);
            }
            catch (IllegalBlockSizeException e) {
                Logger.Error.Write(e, "Illegal block size");
            }
            catch (BadPaddingException e) {
                Logger.Error.Write(e, "Bad padding");
            }
        }
        return encryptedData;
    }
    
    public String decryptFromBase64(String enc) {
    	String result = "";
    	try {
    		// Only an IOException from Base64.decode is caught here, and it is logged as an empty
    		// result.
    		result = new String(decrypt(Base64.decode(enc.getBytes())));
    	} catch(IOException e) {
    		Logger.Error.Write(e);
    	}
    	return result;
    }
    
    public byte[] decrypt(byte[] encData){
        byte[] clearData = null;
        
        synchronized (_lock) {               
            try {
                aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            }
            catch (InvalidKeyException e) {
                Logger.Error.Write(e, "Invalid key");
                return clearData;
            }
            catch (InvalidAlgorithmParameterException e) {
                Logger.Error.Write(e, "Invalid algorithm " + CIPHER_ALGORITHM);
                return clearData;
            }
    
            try {
                // A wrong key or corrupted input usually surfaces as BadPaddingException. That
                // exception is logged and leaves clearData null.
                clearData = aesCipher.doFinal(encData);
            }
            catch (IllegalBlockSizeException e) {
                Logger.Error.Write(e, "Illegal block size");
            }
            catch (BadPaddingException e) {
                Logger.Error.Write(e, "Bad padding");
            }           
        }
        return clearData;
    }
        
    private byte[] encodeDigest(String text){
        MessageDigest messageDigest;
        byte[] digestOfText = null;
        
        try {
            messageDigest = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            // getBytes uses the platform default charset, so the key derived from a non-ASCII
            // passphrase depends on that charset.
            digestOfText = messageDigest.digest(text.getBytes());
        }
        catch (NoSuchAlgorithmException algo) {
            Logger.Error.Write(algo, "No such algorithm " + MESSAGEDIGEST_ALGORITHM);
        }
        
        return digestOfText;
    }
}
