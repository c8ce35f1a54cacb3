/*
 * Replacement server part: the sign-in service's account methods (a plain stand-in over Accounts): the
 * AuthService.svc calls that check and register user names, invite friends and keep the security question,
 * and the security API's user, e-mail and answer checks and account closing. Payloads use the app's own
 * crypto (Security/Enc) as the client sends them; what the service would mail goes to Accounts.mail.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Security.Enc;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.calrazo.stubs.server.ReplacementServer.Req;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Installs account handlers on the shared ReplacementServer; the routes exist only once register
 * has run. Each handler decodes its query or body with Enc.light or Enc.strong plus Gson, reads or
 * changes an Account in _s.accounts, and answers with Reply.wrapped on the WCF paths or Reply.bare
 * on the security paths. Both registration paths go through refusal, which rejects an empty name
 * or password, a name already present, and "invite" in any letter case. createInvite stores an
 * eight-character uppercase code in accounts.invites; registerInvite removes it after one use, and
 * inviteLogin only checks that it is there. RecoverPassword and check/a go through answers, which
 * needs an exact question and an answer equal after trimming and ignoring case, then
 * mailNewPassword sets ten random hex characters as the password and sends it through
 * accounts.send.
 */
public class SignIn {
    private static final String WCF = CloudService.WCF;
    private static final String SECURITY = CloudService.SECURITY;

    private final ReplacementServer _s;

    public SignIn(ReplacementServer s) { _s = s; }

    void register() {
        _s.route(WCF + "CheckUserName", r ->
            Reply.wrapped("CheckUserName", _s.accounts.get(str(light(r.q("s")), "UserName")) != null ? 1 : 0));
        _s.route(WCF + "Register", this::registerAccount);
        _s.route(WCF + "createInvite", this::createInvite);
        _s.route(WCF + "registerInvite", this::registerInvite);
        _s.route(WCF + "HasQuestion", r -> {
            Accounts.Account a = _s.accounts.get(r.q("u"));
            return Reply.wrapped("HasQuestion", a != null && a.question != null && !a.question.isEmpty());
        });
        _s.route(WCF + "SetQuestion", this::setQuestion);
        _s.route(WCF + "GetQuestion", r -> {
            Accounts.Account a = _s.accounts.get(Enc.strong().decryptFromBase64(r.q("u")));
            boolean has = a != null && a.question != null && !a.question.isEmpty();
            return Reply.wrapped("GetQuestion", has ? Enc.light().encryptAsBase64(a.question) : "");
        });
        _s.route(WCF + "RecoverPassword", this::recoverPassword);
        _s.route(WCF + "ChangePassword", r -> {
            JsonObject o = strongJson(r.q("e"));
            Accounts.Account a = _s.accounts.get(str(o, "u"));
            if (a == null || !a.password.equals(str(o, "q"))) return Reply.wrapped("ChangePassword", "Invalid password");
            a.password = str(o, "a");
            return Reply.wrapped("ChangePassword", "");
        });

        _s.route(SECURITY + "/check/u", r -> Reply.bare(_s.accounts.get(r.q("str")) != null));
        _s.route(SECURITY + "/check/e", this::checkEmail);
        _s.route(SECURITY + "/check/a", this::checkAnswer);
        _s.route(SECURITY + "/close", r -> {
            JsonObject req = ReplacementServer.GSON.fromJson(r.body, JsonObject.class);
            JsonObject info = light(str(req, "LoginInfo"));
            Accounts.Account a = _s.accounts.get(str(info, "UserName"));
            if (a == null || !a.password.equals(Enc.strong().decryptFromBase64(str(info, "Password"))))
                return Reply.bare("Invalid User Name or Password");
            _s.accounts.remove(a.user);
            return Reply.bare("");
        });
    }

    /** Sign-in as "Invite" with an invitation code as the password: the reply's user token is the invitation's id. */
    static Reply inviteLogin(ReplacementServer s, String code) {
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("FriendId", "");
        if (code == null || !s.accounts.invites.containsKey(code)) {
            token.put("ErrorCode", 403);
            return Reply.bare(token);
        }
        token.put("ErrorCode", 0);
        token.put("UserToken", CloudService.wrapToken(code));
        token.put("ServerToken", "");
        return Reply.bare(token);
    }

    /** Register?e=&lt;e-mail&gt;&amp;s=B64(AES_light(LoginInfo)), the password in it strongly encrypted. A new account has no media source yet. */
    private Reply registerAccount(Req r) {
        JsonObject info = light(r.q("s"));
        String user = str(info, "UserName");
        String pwd = Enc.strong().decryptFromBase64(str(info, "Password"));
        String error = refusal(user, pwd);
        if (error != null) return Reply.wrapped("Register", error);
        Accounts.Account a = _s.accounts.add(user, pwd, r.q("e"));
        a.serverTcpPort = 0;
        a.homeServerConnected = false;
        _s.accounts.send(a.email, "Welcome, " + a.user + ". Please install the Streaming Server on your home computer.");
        return Reply.wrapped("Register", "");
    }

    /** createInvite?s=B64(AES_strong({u, p, p_d})): u and p are the user's stored name and password, encrypted once more. */
    private Reply createInvite(Req r) {
        JsonObject o = strongJson(r.q("s"));
        Accounts.Account a = _s.accounts.get(Enc.strong().decryptFromBase64(str(o, "u")));
        String pwd = Enc.strong().decryptFromBase64(Enc.strong().decryptFromBase64(str(o, "p")));
        if (a == null || !a.password.equals(pwd)) return Reply.wrapped("createInvite", "ERROR: Invalid User Name or Password");
        Accounts.Invite invite = new Accounts.Invite();
        invite.from = a.user;
        invite.allowDownload = o.get("p_d").getAsBoolean();
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        _s.accounts.invites.put(code, invite);
        return Reply.wrapped("createInvite", a.user + " invites you to listen to the music on their home computer. "
            + "Install the app, choose Sign in, tap \"I have an invitation\" and enter this invitation code: " + code);
    }

    /** registerInvite?t=B64(AES_strong({e, u, p, id})): the new account is the inviting user's friend and uses their home computer. */
    private Reply registerInvite(Req r) {
        JsonObject o = strongJson(r.q("t"));
        Accounts.Invite invite = _s.accounts.invites.get(str(o, "id"));
        if (invite == null) return Reply.wrapped("registerInvite", "The invitation is not valid.");
        String user = Enc.strong().decryptFromBase64(str(o, "u"));
        String pwd = Enc.strong().decryptFromBase64(Enc.strong().decryptFromBase64(str(o, "p")));
        String error = refusal(user, pwd);
        if (error != null) return Reply.wrapped("registerInvite", error);
        Accounts.Account from = _s.accounts.get(invite.from);
        Accounts.Account a = _s.accounts.add(user, pwd, str(o, "e"));
        a.friendOf = invite.from;
        a.allowDownload = invite.allowDownload;
        if (from != null) {
            a.serverTcpPort = from.serverTcpPort;
            a.homeServerConnected = from.homeServerConnected;
            a.cloudAccess = from.cloudAccess;
        }
        _s.accounts.invites.remove(str(o, "id"));
        return Reply.wrapped("registerInvite", "OK");
    }

    private String refusal(String user, String pwd) {
        if (user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) return "User name and password are required.";
        if (_s.accounts.get(user) != null || "invite".equalsIgnoreCase(user)) return "The user name " + user + " is already taken.";
        return null;
    }

    /** SetQuestion?e=B64(AES_strong({u, q, a, e})), e being the user's password, encrypted once more. */
    private Reply setQuestion(Req r) {
        JsonObject o = strongJson(r.q("e"));
        Accounts.Account a = _s.accounts.get(str(o, "u"));
        if (a == null || !a.password.equals(Enc.strong().decryptFromBase64(str(o, "e"))))
            return Reply.wrapped("SetQuestion", "Invalid password");
        a.question = str(o, "q");
        a.answer = str(o, "a");
        return Reply.wrapped("SetQuestion", "");
    }

    /** RecoverPassword?e=B64(AES_strong({u, q, a, e})): a right answer to the account's question gets a new password mailed. */
    private Reply recoverPassword(Req r) {
        JsonObject o = strongJson(r.q("e"));
        Accounts.Account a = _s.accounts.get(str(o, "u"));
        if (a == null || !answers(a, str(o, "q"), str(o, "a"))) return Reply.wrapped("RecoverPassword", "The answer is not correct.");
        mailNewPassword(a);
        return Reply.wrapped("RecoverPassword", "");
    }

    /**
     * check/e?str=B64(AES_strong(["user","email"])). Without a user name the user name is mailed ("OK"); with
     * one, the account's security question comes back ("OK" when it has none). "NOTFOUND" when no account has
     * the e-mail address, "" when it isn't this user's.
     */
    private Reply checkEmail(Req r) {
        String[] p = ReplacementServer.GSON.fromJson(Enc.strong().decryptFromBase64(r.q("str")), String[].class);
        Accounts.Account byEmail = _s.accounts.byEmail(p[1]);
        if (byEmail == null) return Reply.bare("NOTFOUND");
        if (p[0] == null || p[0].isEmpty()) {
            _s.accounts.send(byEmail.email, "Your user name is " + byEmail.user);
            return Reply.bare("OK");
        }
        Accounts.Account a = _s.accounts.get(p[0]);
        if (a == null || !p[1].equalsIgnoreCase(a.email)) return Reply.bare("");
        return Reply.bare(a.question == null || a.question.isEmpty() ? "OK" : a.question);
    }

    /** check/a?str=B64(AES_strong([user, email, question, answer])): true, and a new password mailed, when all match. */
    private Reply checkAnswer(Req r) {
        String[] p = ReplacementServer.GSON.fromJson(Enc.strong().decryptFromBase64(r.q("str")), String[].class);
        Accounts.Account a = _s.accounts.get(p[0]);
        boolean ok = a != null && p[1].equalsIgnoreCase(a.email) && answers(a, p[2], p[3]);
        if (ok) mailNewPassword(a);
        return Reply.bare(ok);
    }

    private static boolean answers(Accounts.Account a, String question, String answer) {
        return a.question != null && a.question.equals(question) && a.answer != null && answer != null
            && a.answer.trim().equalsIgnoreCase(answer.trim());
    }

    private void mailNewPassword(Accounts.Account a) {
        a.password = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        _s.accounts.send(a.email, "Your new password is " + a.password);
    }

    private static JsonObject light(String enc) {
        return ReplacementServer.GSON.fromJson(Enc.light().decryptFromBase64(enc), JsonObject.class);
    }

    private static JsonObject strongJson(String enc) {
        return ReplacementServer.GSON.fromJson(Enc.strong().decryptFromBase64(enc), JsonObject.class);
    }

    private static String str(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }
}
