/*
 * Replacement server part (cloud): linking Dropbox accounts, a plain stand-in for the cloud's Dropbox sign-in.
 * The settings' Dropbox authorization URL is a page of the auth host here (the settings' AuthUrl); a browser
 * signed in there with the user's account (HTTP Basic, checked in Accounts) links that user's Dropbox account,
 * named as the account is. The web API lists the user's linked accounts (mobile/dropbox/accounts) and the
 * auth service revokes one (dropbox/api/revoke, the user token in the body).
 */
package com.calrazo.stubs.server;

import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dropbox {
    /** The auth service's host, where the authorization page and the revoking are. */
    public static final String AUTH_HOST = "http://auth.streamhub.example";
    public static final String AUTHORIZE = "/dropbox/authorize";

    /** A linked account as the app reads it (DropboxRegistration): e-mail, Dropbox id, name. */
    static class Registration { String e, id, n; }

    private final ReplacementServer _s;
    /** User → the Dropbox accounts linked to it. */
    private final Map<String, List<Registration>> _linked = new ConcurrentHashMap<>();

    public Dropbox(ReplacementServer s) { _s = s; }

    void register() {
        _s.route(AUTHORIZE, r -> {
            Accounts.Account a = signedIn(r);
            if (a == null) {
                Reply rep = Reply.status(401);
                rep.headers.put("WWW-Authenticate", "Basic realm=\"Dropbox\"");
                return rep;
            }
            Registration reg = new Registration();
            reg.id = "dbid:" + a.user.toLowerCase();
            reg.n = a.user;
            reg.e = a.email;
            List<Registration> l = linked(a.user);
            l.removeIf(g -> g.id.equals(reg.id));
            l.add(reg);
            return Reply.text("text/html; charset=utf-8", "<html><body>Dropbox is linked. Return to the app.</body></html>");
        });
        _s.route("/mobile/dropbox/accounts", r -> {
            String user = _s.accounts.userOf(r.seg(0));
            return user == null ? Reply.status(401) : Reply.bare(new ArrayList<>(linked(user)));
        });
        _s.route("/dropbox/api/revoke", r -> {
            JsonObject req = ReplacementServer.GSON.fromJson(r.body, JsonObject.class);
            String user = req == null ? null : _s.accounts.userOf(Streaming.str(req, "Token"));
            if (user == null) return Reply.status(401);
            String id = Streaming.str(req, "DropboxId");
            return Reply.bare(linked(user).removeIf(g -> g.id.equals(id)));
        });
    }

    private List<Registration> linked(String user) {
        return _linked.computeIfAbsent(user.toLowerCase(), u -> Collections.synchronizedList(new ArrayList<Registration>()));
    }

    /** The account whose user name and password the browser sends (Authorization: Basic), or null. */
    private Accounts.Account signedIn(Req r) {
        String auth = LibraryService.header(r, "authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] up;
        try { up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2); } catch (IllegalArgumentException e) { return null; }
        Accounts.Account a = up.length == 2 ? _s.accounts.get(up[0]) : null;
        return a != null && a.password.equals(up[1]) ? a : null;
    }
}
