/*
 * Replacement server part: the sign-in service's accounts (a plain stand-in). The demo account and accounts
 * made through Register or registerInvite can sign in; tokens are handed out per sign-in.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Settings;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {
    public static class Account {
        public String user, password, email, question, answer;
    }

    private final Map<String, Account> _byUser = new ConcurrentHashMap<>();
    private final Map<String, String> _userTokens = new ConcurrentHashMap<>();
    private final Map<String, String> _serverTokens = new ConcurrentHashMap<>();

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
