/*
 * Replacement server part: the cloud service (AuthService.svc and the web API's settings and utility calls)
 * and the sign-in API, a plain stand-in that checks the accounts in Accounts. Tokens and payloads use the
 * app's own crypto scheme and keys (Security/Enc), as the protocol does.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Security.Enc;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CloudService {
    public static final String WCF = "/HomeDJ/AuthService.svc/";
    public static final String SECURITY = "/api/security";
    /** Where GetBaseUri sends the app: the home-computer part of this same server. */
    public static final String HOME_URL = "http://wcf.streamhub.example/home/Service.svc";

    private final ReplacementServer _s;

    public CloudService(ReplacementServer s) { _s = s; }

    void register() {
        _s.route("/mobile/api/settings/get", r -> {
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("WebApiSecurityUrl", "http://api.streamhub.example" + SECURITY);
            settings.put("AuthUrl", Dropbox.AUTH_HOST);
            settings.put("DropboxAuthorizationUrl", Dropbox.AUTH_HOST + Dropbox.AUTHORIZE);
            String v = settings.get(r.q("key"));
            return Reply.bare(v == null ? "" : v);
        });
        _s.route(SECURITY + "/mobile-login", this::login);
        _s.route("/mobile/utility/CheckServerVersion", r -> {
            Accounts.Account a = _s.accounts.get(_s.accounts.userOf(r.seg(0)));
            return Reply.bare(a == null ? "1.0" : a.serverVersion);
        });
        _s.route(WCF + "GetApiLevel", r -> Reply.text("text/plain", "4"));
        _s.route(WCF + "GetBaseUri", r -> {
            if (_s.accounts.userOf(r.q("t")) == null) return Reply.status(401);
            Map<String, String> res = new LinkedHashMap<>();
            res.put("Value", HOME_URL + "|" + HOME_URL);
            res.put("ErrorMessage", "");
            return Reply.wrapped("GetBaseUri", res);
        });
    }

    /** POST mobile-login: the body is a JSON string holding B64(AES_light(JSON LoginInfo)). */
    private Reply login(Req r) throws Exception {
        String enc = ReplacementServer.GSON.fromJson(r.body, String.class);
        JsonObject info = ReplacementServer.GSON.fromJson(Enc.light().decryptFromBase64(enc), JsonObject.class);
        String user = info.has("UserName") && !info.get("UserName").isJsonNull() ? info.get("UserName").getAsString() : "";
        String pwd = info.has("Password") && !info.get("Password").isJsonNull() ? info.get("Password").getAsString() : "";
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("FriendId", "");
        if (user.isEmpty() || pwd.isEmpty()) {
            token.put("ErrorCode", 402);
            return Reply.bare(token);
        }
        if ("invite".equalsIgnoreCase(user)) return SignIn.inviteLogin(_s, Enc.strong().decryptFromBase64(pwd));
        Accounts.Account a = _s.accounts.get(user);
        if (a != null && a.signInDown) return Reply.status(503);
        if (a == null) {
            token.put("ErrorCode", 401);
            return Reply.bare(token);
        }
        if (!a.password.equals(Enc.strong().decryptFromBase64(pwd))) {
            token.put("ErrorCode", 403);
            return Reply.bare(token);
        }
        String[] t = _s.accounts.issue(a.user);
        if (a.friendOf != null) token.put("FriendId", a.friendOf);
        token.put("ErrorCode", 0);
        token.put("UserToken", wrapToken(t[0]));
        token.put("ServerToken", wrapToken(t[1]));
        token.put("ServerIpAddress", "");
        token.put("ServerTcpPort", a.serverTcpPort);
        token.put("AllowDownload", a.allowDownload);
        token.put("CloudAccess", a.cloudAccess);
        token.put("HomeServerConnected", a.homeServerConnected);
        return Reply.bare(token);
    }

    /** Tokens travel doubly wrapped: B64(AES_light(B64(AES_strong(token)))). */
    static String wrapToken(String token) {
        return Enc.light().encryptAsBase64(Enc.strong().encryptAsBase64(token));
    }
}
