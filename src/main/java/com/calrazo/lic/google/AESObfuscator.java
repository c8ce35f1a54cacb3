package com.calrazo.lic.google;

import com.calrazo.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES obfuscator for preference values. The AES key is derived with PBKDF2 from the application
 * id and the device id, so values only read back on the device and in the app that wrote them.
 * Each value is stored as Base64 of AES/CBC(HEADER + key + value); the prefix is checked when
 * reading.
 */
public class AESObfuscator implements Obfuscator {
    private static final String UTF8 = "UTF-8";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Changing the iteration count, key length, salt, application id or device id gives a
     * different key, and every value stored earlier then fails to decrypt.
     */
    private static final int KEY_ITERATIONS = 1024;
    private static final int KEY_BITS = 256;
    /**
     * Both ciphers use this same IV, which is what lets decryption reverse encryption; like the
     * key inputs, it must stay unchanged for stored values to remain readable.
     */
    private static final byte[] IV = new byte[] {
            93, -14, 7, 120, -61, 38, 2, -99, 54, 17, -127, 80, 11, -45, 66, -8
    };
    private static final String HEADER = "com.calrazo.lic.google.AESObfuscator-1|";

    private final Cipher _encryptor;
    private final Cipher _decryptor;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, KEY_ITERATIONS, KEY_BITS);
            SecretKey secret = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");

            _encryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            // doFinal returns each cipher to its initialised state, so these init calls are the
            // only ones needed.
            _encryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));
            _decryptor = Cipher.getInstance(CIPHER_ALGORITHM);
            _decryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("AES key or cipher not available", e);
        }
    }

    @Override
    public synchronized String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            // E.g. key "email" and value "x" encrypt the text HEADER + "emailx".
            return Base64.encodeBytes(_encryptor.doFinal((HEADER + key + original).getBytes(UTF8)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported", e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Encryption failed", e);
        }
    }

    @Override
    public synchronized String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            // Data written under another key or on another device fails either in doFinal (for
            // example with bad padding) or at the prefix check below; both paths end in
            // ValidationException.
            String result = new String(_decryptor.doFinal(Base64.decode(obfuscated.getBytes(UTF8))), UTF8);
            String prefix = HEADER + key;
            if (!result.startsWith(prefix)) {
                throw new ValidationException("Value was not written with this key");
            }
            return result.substring(prefix.length());
        } catch (IOException e) {
            throw new ValidationException("Not Base64: " + e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new ValidationException("Cannot decrypt: " + e.getMessage());
        }
    }
}
