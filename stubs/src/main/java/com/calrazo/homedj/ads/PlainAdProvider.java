// Stand-in for the ad network provider that the "AdProvider" manifest meta-data names (the ad SDK
// is not served). Plain: it shows a placeholder with the word "Ad" and loads nothing.
package com.calrazo.homedj.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrazo.homedj.interfaces.IAdProvider;

public class PlainAdProvider implements IAdProvider {

    private TextView _adView;
    private int _nextCount;
    private boolean _paused;

    public PlainAdProvider() {
    }

    @Override
    public void register(Activity root) {
    }

    @Override
    public void show(Activity root, ViewGroup adsContainer, boolean portrait) {
        dispose();
        _adView = new TextView(root);
        _adView.setText("Ad");
        _adView.setGravity(Gravity.CENTER);
        adsContainer.removeAllViews();
        adsContainer.addView(_adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void next() {
        _nextCount++;
    }

    public int getNextCount() {
        return _nextCount;
    }

    public boolean isPaused() {
        return _paused;
    }

    @Override
    public void pause() {
        _paused = true;
    }

    @Override
    public void resume() {
        _paused = false;
    }

    @Override
    public void dispose() {
        if (_adView != null && _adView.getParent() instanceof ViewGroup)
            ((ViewGroup) _adView.getParent()).removeView(_adView);
        _adView = null;
    }
}
