/*
 * Replacement server part: what the app reports about itself. The settings a device uploads
 * (AuthService.svc/DevPrefs, Base64 JSON of its preferences), its interaction log (mobile/log/InteractionLog,
 * a JSON string of B64(AES_light(JSON entry)), no token) and its error reports (mobile/utility/LogError).
 * All are kept, decoded, for tests to look at.
 */
package com.calrazo.stubs.server;

import com.calrazo.homedj.Security.Enc;
import com.calrazo.stubs.server.ReplacementServer.Reply;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Telemetry {
    /** The settings a device uploaded last. */
    public static class DevicePrefs {
        public String user, os, model;
        public JsonObject prefs;
    }

    private final ReplacementServer _s;
    /** Device id → the settings it uploaded last. */
    public final Map<String, DevicePrefs> devicePrefs = new ConcurrentHashMap<>();
    /** Interaction log entries ({ContextName, DeviceId, Ops, Parms}), in the order they came. */
    public final List<JsonObject> interactions = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Error reports ({Type, Message, CallStack, DeviceId, PlayerVersion}), in the order they came. */
    public final List<JsonObject> errors = Collections.synchronizedList(new ArrayList<JsonObject>());

    public Telemetry(ReplacementServer s) { _s = s; }

    void register() {
        // Kept by device; the app may upload before it has signed in (an empty token).
        _s.route(CloudService.WCF + "DevPrefs", r -> {
            String d = r.q("d");
            if (d == null || r.q("s") == null) return Reply.status(400);
            DevicePrefs p = new DevicePrefs();
            p.user = _s.accounts.userOf(r.q("t"));
            p.os = r.q("o");
            p.model = r.q("m");
            p.prefs = ReplacementServer.GSON.fromJson(new String(Base64.getMimeDecoder().decode(r.q("s")), StandardCharsets.UTF_8), JsonObject.class);
            devicePrefs.put(d, p);
            return Reply.wrapped("DevPrefs", null);
        });
        _s.route("/mobile/log/InteractionLog", r -> {
            String enc = ReplacementServer.GSON.fromJson(r.body, String.class);
            JsonObject entry = ReplacementServer.GSON.fromJson(LibraryService.decrypt(Enc.light(), enc), JsonObject.class);
            if (entry == null) return Reply.status(400);
            interactions.add(entry);
            return Reply.bare(true);
        });
        _s.route("/mobile/utility/LogError", r -> {
            if (_s.accounts.userOf(r.seg(0)) == null) return Reply.status(401);
            JsonObject e = ReplacementServer.GSON.fromJson(r.body, JsonObject.class);
            if (e == null) return Reply.status(400);
            errors.add(e);
            return Reply.bare(true);
        });
    }
}
