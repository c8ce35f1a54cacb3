/*
 * Replacement server part (downloads and offline): what the home computer does to one track's
 * stream while the app downloads it. A stream can be held (the computer is slow to start sending it, as
 * while it converts the file) until the test lets it go, or refused (the file is gone from the computer).
 * These are set at run time for one user's stream URL (…/track-stream/{user token}/{track id}); every other
 * stream is Streaming's.
 */
package com.calrazo.stubs.server;

import com.calrazo.stubs.server.Library.Track;
import com.calrazo.stubs.server.ReplacementServer.Reply;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Downloads {
    private final ReplacementServer _s;

    public Downloads(ReplacementServer s) { _s = s; }

    /** A held stream: requests wait until release(), then get the whole file. */
    public class Hold {
        private final CountDownLatch _go = new CountDownLatch(1);
        private final CountDownLatch _asked = new CountDownLatch(1);

        /** True once the app has asked for the stream. */
        public boolean asked() { return _asked.getCount() == 0; }
        public void release() { _go.countDown(); }
    }

    /** Holds the track's stream for the user signed in with the token. */
    public Hold hold(String userToken, final long trackId) {
        final Hold h = new Hold();
        _s.route(Streaming.STREAM + "/" + userToken + "/" + trackId, r -> {
            h._asked.countDown();
            h._go.await(60, TimeUnit.SECONDS);
            Track t = _s.library.track(trackId);
            byte[] all = _s.library.audio(t);
            Reply rep = Reply.bytes("audio/wav", all);
            rep.headers.put("data-size", String.valueOf(all.length));
            rep.headers.put("file-extention", t.t);
            rep.headers.put("file-bitrate", String.valueOf(t.b));
            rep.headers.put("file-cbr", "1");
            rep.headers.put("tag-size", "0");
            rep.headers.put("tmp-file", "stream-" + t.id + "." + t.t);
            return rep;
        });
        return h;
    }

    /** Refuses the track's stream for the user signed in with the token: the file is not found. */
    public void refuse(String userToken, long trackId) {
        _s.route(Streaming.STREAM + "/" + userToken + "/" + trackId, r -> Reply.status(404));
    }
}
