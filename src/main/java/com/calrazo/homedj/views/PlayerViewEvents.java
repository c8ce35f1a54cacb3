/*
 * Callbacks for showing a playlist, queue completion and errors.
 */
package com.calrazo.homedj.views;

public interface PlayerViewEvents {
	void OnShowPlaylist(long plId);
	void OnQueueFinished();
	void OnError(Throwable e);
}
