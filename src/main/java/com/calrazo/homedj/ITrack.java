/*
 * Contract for a playable track: load a path, prepare, play, pause, dispose.
 */
package com.calrazo.homedj;

import android.content.Context;

import java.io.IOException;

public interface ITrack {
	void dispose();
	void SetReadyToPlay(final Context context);
	void Prepare() throws IOException;
	void Play();
	void Pause();
	void Load(String path);
}
