/*
 * Contract for audio effects bound to one audio session: init, apply a config to targets,
 * profiles, capability checks, test and release.
 */
package com.calrazo.homedj.eq;

public interface IEqualizer {
	boolean init(int audioSessionId);
	
	void apply(EqConfig config, int targets);
	EqConfig getConfig();
	int get_AudioSessionId();
	
	void release();
	
	void loadProfile(String name);
	void saveProfile(String name);
	
	boolean isEqualizerSupported();
	boolean isBassBoostSupported();
	boolean isVolumeBoostSupported();
	boolean isVirtualizerSupported();
	boolean isReverbSupported();
	
	void test();
}
