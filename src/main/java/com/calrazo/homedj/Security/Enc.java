/*
 * Hands out Crypto instances built through Crypto's password constructor, each factory using its
 * own fixed password. The constructor is private, so these factories are the only way in. var
 * appends the caller's text to a fixed prefix, and each call makes a new instance.
 */
package com.calrazo.homedj.Security;

import com.calrazo.Crypto;

public class Enc  extends Crypto {
    private Enc(String password) {
        super(password);
    }

    public static Crypto light() { return new Enc("LIGHT_KEY_PLACEHOLDER"); }
    public static Crypto strong() { return new Enc("STRONG_KEY_PLACEHOLDER"); }
    public static Crypto stream() { return new Enc("STREAM_KEY_PLACEHOLDER"); }
    public static Crypto dev() { return new Enc("DEV_KEY_PLACEHOLDER"); }
    public static Crypto var(String password) { return new Enc("VAR_KEY_PLACEHOLDER"+password); }
    public static Crypto token() { return new Enc("TOKEN_KEY_PLACEHOLDER"); }
    public static Crypto share() { return new Enc("SHARE_KEY_PLACEHOLDER"); }
}
