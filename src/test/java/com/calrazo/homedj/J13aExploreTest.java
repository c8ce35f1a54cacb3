package com.calrazo.homedj;

import static org.junit.Assert.*;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.TracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J13aExploreTest {
    static void state(String s) {
        NowPlayingQueue q = NowPlayingQueue.Current();
        TrackPlayer p = q.get_CurrentTrack();
        System.out.println("J13A " + s + " q=" + PlaybackUi.queue() + " state=" + q.GetState() + " busy=" + q.IsBusy + " cur=" + (p == null ? null : p.get_Item().Track.n + " preparing=" + p.isPreparing + " prepared=" + p.isPrepared() + " aborted=" + p.isAborted + " playing=" + p.IsPlaying() + " thread=" + p.is_PrepareThreadActive()));
    }
    @Test
    public void explore() throws Exception {
        AppDriver d = new AppDriver();
        PlaybackUi.playFirstLight(d, "t13a_x");
        assertTrue(PlaybackUi.nav(d.current, "Songs"));
        TracksActivity list = d.runUntilScreen(TracksActivity.class, 20000);
        assertTrue(PlaybackUi.rowMenu(d, "Afterglow", "Play"));
        for (int i = 0; i < 15; i++) { d.runUntil(() -> false, 1000); state("t" + i); }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean any = false;
            for (StackTraceElement el : e.getValue()) if (el.getClassName().startsWith("com.calrazo")) any = true;
            if (!any) continue;
            System.out.println("J13A THREAD " + e.getKey().getName() + " " + e.getKey().getState());
            for (StackTraceElement el : e.getValue()) System.out.println("J13A    " + el);
        }
    }
}
