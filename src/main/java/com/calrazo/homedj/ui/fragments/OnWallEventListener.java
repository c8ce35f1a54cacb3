/*
 * Declares four no-argument callbacks: browse, restart UI, search and settings.
 */
package com.calrazo.homedj.ui.fragments;

public interface OnWallEventListener {
	void BrowseClick();
	void RestartUI();
    void SearchClick();
    void SettingsClick();
}
