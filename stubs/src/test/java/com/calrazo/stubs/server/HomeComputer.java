/*
 * Replacement server part: the user's home computer (its Service.svc), which GetBaseUri points the app at.
 * Calls carry the home-computer token as t.
 */
package com.calrazo.stubs.server;

import com.calrazo.stubs.server.ReplacementServer.Reply;

public class HomeComputer {
    public static final String BASE = "/home/Service.svc/";

    private final ReplacementServer _s;

    public HomeComputer(ReplacementServer s) { _s = s; }

    void register() {
        _s.route(BASE + "HomeDJPing", r -> Reply.wrapped("HomeDJPing", true));
        _s.route(BASE + "ValidateToken", r -> Reply.wrapped("ValidateToken", _s.accounts.userOfServerToken(r.q("t")) != null));
    }
}
