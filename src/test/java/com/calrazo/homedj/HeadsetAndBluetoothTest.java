/*
 * Checks the playback service's reaction to audio routes on a shuffled, playing queue. A headset
 * plug pauses playback until AutoPlayHeadset is on, and after that the same broadcast starts
 * playback. A Bluetooth ACL connection starts playback only once A2DP audio is on, and the
 * equalizer profile then takes the device's name. ShadowPeekingReceiver is installed for the whole
 * class, and every track reports 120 s, so playback lasts through the test.
 */
package com.calrazo.homedj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.eq.EqConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Auto-play when a headset is plugged in or a Bluetooth device connects (PlayerService, BluetoothStateReceiver). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPeekingReceiver.class)
public class HeadsetAndBluetoothTest {

    /**
     * Pauses through the media session's "Pause" command and waits up to 5 s for the queue to
     * stop.
     */
    private static void pause(AppDriver d) throws Exception {
        PlaybackHelp.sessionCall(d.app, "Pause");
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
    }

    @Test
    public void headsetAndBluetoothConnectionsStartPlaybackAsSet() throws Exception {
        PlaybackHelp.mediaInfo(120000);
        AppDriver d = PlaybackHelp.signedIn("t13b_plug");
        PlaybackHelp.shuffleAll(d);

        // plugging in a headset pauses unless auto-play on headset is set
        d.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(d.runUntil(() -> !NowPlayingQueue.Current().IsPlaying(), 5000));
        PlaybackHelp.setting("AutoPlayHeadset", true);
        d.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The same plug broadcast now has to start playback, because only the setting has changed.
        assertTrue(d.runUntil(PlaybackHelp::playing, 5000));

        // a Bluetooth device connecting plays once its audio route is up, when so set
        pause(d);
        PlaybackHelp.setting("AutoPlayBluetooth", true);
        BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The device's name is set because the equalizer profile checked at the end takes it.
        shadowOf(kit).setName("Car Kit");
        d.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
        d.step();
        // step delivers the connection broadcast, and the 1.5 s pause gives time in which playback
        // would start if it did not wait for the audio route.
        AppDriver.sleep(1500);
        assertFalse("no Bluetooth audio route yet", NowPlayingQueue.Current().IsPlaying());
        ((AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        assertTrue(d.runUntil(PlaybackHelp::playing, 15000));
        // the equalizer now uses the device's own profile
        assertEquals("Car Kit", EqConfig.load().ProfileName);
    }
}
