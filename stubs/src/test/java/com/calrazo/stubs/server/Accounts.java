/*
 * Replacement server part: the sign-in service's accounts (a plain stand-in). The demo account and accounts
 * made through Register or registerInvite can sign in; tokens are handed out per sign-in. Each account also
 * carries what the service knows of its media sources and server version, friend accounts name the inviting
 * account; open invitations and the mail the service sends are kept here too.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
    public static class Account {
        public String user, password, email, question, answer;
        /** What the sign-in reply says of the user's home computer and cloud library. */
        public int serverTcpPort = 80;
        public boolean homeServerConnected = true, cloudAccess;
        /** The sign-in service fails (HTTP 503) when this account signs in. */
        public boolean signInDown;
        /** What CheckServerVersion reports: the home computer's server version, or "installed|available|notes". */
        public String serverVersion = "1.0";
        /** For an account made from an invitation: the inviting user, and whether downloads are allowed. */
        public String friendOf;
        public boolean allowDownload = true;
    }

    /** An open invitation: who sent it and whether the friend may download. */
    public static class Invite {
        public String from;
        public boolean allowDownload;
    }

    /** A mail the service sent. */
    public static class Mail {
        public String to, text;
    }

    private final Map<String, Account> _byUser = new ConcurrentHashMap<>();
    private final Map<String, String> _userTokens = new ConcurrentHashMap<>();
    private final Map<String, String> _serverTokens = new ConcurrentHashMap<>();
    public final Map<String, Invite> invites = new ConcurrentHashMap<>();
    public final List<Mail> mail = Collections.synchronizedList(new ArrayList<Mail>());

    public Accounts() {
        add(Settings.GetDemoUser(), Settings.GetDemoPassword(), "");
    }

    public Account add(String user, String password, String email) {
        Account a = new Account();
        a.user = user; a.password = password; a.email = email;
        _byUser.put(user.toLowerCase(), a);
        return a;
    }

    public Account get(String user) { return user == null ? null : _byUser.get(user.toLowerCase()); }

    public void remove(String user) { _byUser.remove(user.toLowerCase()); }

    /** The account registered with the e-mail address, or null. */
    public Account byEmail(String email) {
        for (Account a : _byUser.values()) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public void send(String to, String text) {
        Mail m = new Mail();
        m.to = to; m.text = text;
        mail.add(m);
    }

    /** A fresh pair of tokens for the user: [user token, home-computer token]. */
    public String[] issue(String user) {
        String ut = "ut" + UUID.randomUUID().toString().replace("-", "");
        String st = "st" + UUID.randomUUID().toString().replace("-", "");
        _userTokens.put(ut, user);
        _serverTokens.put(st, user);
        return new String[]{ut, st};
    }

    public String userOf(String userToken) { return userToken == null ? null : _userTokens.get(userToken); }
    public String userOfServerToken(String serverToken) { return serverToken == null ? null : _serverTokens.get(serverToken); }
}
