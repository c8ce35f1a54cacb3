package com.calrazo.lic.google;

/**
 * Reversible scrambling of stored values. The key (e.g. the preference name) is bound into the
 * result, so a value copied under another key does not read back.
 */
public interface Obfuscator {

    String obfuscate(String original, String key);

    /**
     * @throws ValidationException when the data was not made by this obfuscator for this key
     */
    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
