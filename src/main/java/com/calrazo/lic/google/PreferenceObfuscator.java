package com.calrazo.lic.google;

import android.content.SharedPreferences;

/**
 * Reads and writes string preferences through an Obfuscator, so the preferences file only holds
 * scrambled values. Writes collect in one editor until commit().
 */
public class PreferenceObfuscator {
    private final SharedPreferences _preferences;
    private final Obfuscator _obfuscator;
    /**
     * Null until the first putString and again after commit, so a single commit writes every
     * pending put together.
     */
    private SharedPreferences.Editor _editor;

    public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
        _preferences = sp;
        _obfuscator = o;
        _editor = null;
    }

    public void putString(String key, String value) {
        if (_editor == null) {
            _editor = _preferences.edit();
        }
        _editor.putString(key, _obfuscator.obfuscate(value, key));
    }

    /**
     * The default is returned when nothing is stored or the stored value does not read back.
     */
    public String getString(String key, String defValue) {
        // Passing null as the default tells a missing entry apart from a stored value before any
        // decryption is tried.
        String value = _preferences.getString(key, null);
        if (value == null) {
            return defValue;
        }
        try {
            return _obfuscator.unobfuscate(value, key);
        } catch (ValidationException e) {
            return defValue;
        }
    }

    public void commit() {
        if (_editor != null) {
            // Writes synchronously. Until this runs, getString still returns the earlier values,
            // because it reads the preferences rather than the editor.
            _editor.commit();
            _editor = null;
        }
    }
}
