/*
 * Reacts to Bluetooth link changes. On connect it records the device name. When the player service
 * is already running, a queue exists and the auto-play preference is on, it starts a background
 * thread that waits for A2DP routing and then sends a play command. On disconnect it interrupts
 * that thread. A static field guarded by a static lock tracks the pending wait across receiver
 * instances.
 */
package com.calrazo.homedj.domain;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calrazo.BackgroundThread;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.eq.EqConfig;
import com.calrazo.homedj.events.EventBus;

public class BluetoothStateReceiver extends BroadcastReceiver {
    /**
     * Shared by all receiver instances; it is null when no auto-play wait is pending.
     */
    private static BackgroundThread _playStartThread;
    private static Object _lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            final String action = intent.getAction();
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                try {
                    synchronized (_lock) {
                        if (_playStartThread != null) _playStartThread.interrupt();
                    }
                }
                catch (Throwable e){}
                finally {
                    // Cleared even if interrupt threw, so the next connect can build a new thread.
                    _playStartThread = null;
                }
            }
            else if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The name is saved before any auto-play check, so it is written on every connect.
                EqConfig.writeValue(context, device.getName(), "last_bt_device.txt");
                try {
                    Intent autoPlayServiceIntent = new Intent("com.calrazo.homedj.FOREGROUND");
                    autoPlayServiceIntent.setClass(context, PlayerService.class);
                    // peekService returns a binder only for a service that is already running and
                    // does not start one, so auto-play needs the player service to be up already.
                    PlayerService.PlayerServiceBinder binder = (PlayerService.PlayerServiceBinder)peekService(context, autoPlayServiceIntent);
                    if(binder != null && NowPlayingQueue.Current() != null && Preferences.Current().AutoPlayBluetooth()){
                        synchronized (_lock) {
                            // A new thread is built only when none is pending.
                            if(_playStartThread == null) {
                                _playStartThread = new BackgroundThread("AutoPlayOnBluetooth") {
                                    @Override
                                    protected void OnRun() {
                                        // wait up to 10 seconds for A2DP audio routing before starting playback
                                        try {
                                            // Sleeps one second before each of up to ten checks.
                                            // For example, if A2DP comes up after 3.5 s, play is
                                            // sent on the fourth check. An interrupt during sleep
                                            // throws and ends the wait.
                                            for (int i = 0; i < 10; i++) {
                                                Thread.sleep(1000);
                                                if(isInterrupted()) return;
                                                AudioManager audioManager = (AudioManager)MyApp.GetApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                                                if (audioManager.isBluetoothA2dpOn()) {
                                                    EventBus.MediaButtonEvents().play();
                                                    break;
                                                }
                                            }
                                        } catch (Throwable e) {}
                                        finally {
                                            // Clears the shared field however the wait ends: play
                                            // sent, time run out, or interrupted.
                                            _playStartThread = null;
                                        }
                                    }
                                };
                            }
                            _playStartThread.start();
                        }
                    }
                }
                catch(Throwable t){

                }

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

}
