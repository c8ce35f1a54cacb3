/*
 * Base for fragments whose view stays in place while being bound and unbound. The view is inflated
 * from getViewLayoutId, and a registered listener is told once it exists. bind shows the view,
 * looks up its controls and calls OnServiceConnected. unbind hides the view and calls
 * OnServiceDisconnected.
 */
package com.calrazo.homedj.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.homedj.domain.NowPlayingQueue;

public abstract class ServicedFragment extends Fragment
{
	private OnServicedFragmentEventListener _eventListener;

	public void setOnServiceFragmentEventListener(OnServicedFragmentEventListener listener) {
		_eventListener = listener;
	}
	
	protected abstract int getViewLayoutId();
	protected abstract void OnEnsureControls(View view);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View view = inflater.inflate(getViewLayoutId() , container , false);
		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);

		// Only a listener set before the view is created gets this callback.
		if (_eventListener != null)
			_eventListener.ViewCreated(this);
	}

	public NowPlayingQueue GetNowPlayingQueue()
	{
		return NowPlayingQueue.Current();
	}

	public void bind()
	{
		// bind and unbind need getView() to be non-null, so they must run after onCreateView.
		// Controls are looked up again on every bind.
		getView().setVisibility(View.VISIBLE);
		OnEnsureControls(getView());
		OnServiceConnected();
	}

	public void unbind()
	{
		getView().setVisibility(View.GONE);
		OnServiceDisconnected();
	}

	protected void OnServiceConnected(){}
	protected void OnServiceDisconnected(){}

}
