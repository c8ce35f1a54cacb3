package com.calrazo.homedj.Model;

/**
 * Fields use one-letter names, presumably for a compact serialized form; keep them unchanged if
 * they are exchanged with another side.
 */
public class PasswordQuestion {
    public String u; // user name
    public String e; // e-mail
    public String q; // question
    public String a; // answer

}
