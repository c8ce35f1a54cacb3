/*
 * Base for fragments that receive one typed argument and show content for it. The argument travels
 * through the fragment's Bundle under the key "arg", so T must be Serializable. dispose runs when
 * the fragment is destroyed.
 */
package com.calrazo.homedj.ui.fragments;

import android.os.Bundle;

import com.calrazo.homedj.domain.NowPlayingQueue;

import java.io.Serializable;

public abstract class ServiceBoundFragment<T> extends FragmentBase
{
	protected abstract void OnShow(T arg);

	public void show(T arg)
	{
		try
		{
			// Any Exception from OnShow is printed and dropped, so callers of show never see it.
			OnShow(arg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected abstract void dispose();

	protected NowPlayingQueue GetNowPlayingQueue()
	{
		return NowPlayingQueue.Current();
	}

	@Override
	protected abstract void OnEnsureControls();

	public abstract String get_Title();

	public boolean onBackClick() {
		return false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// dispose runs after the framework teardown in super.onDestroy.
		dispose();
	}

	public void setArgument(T arg)
	{
		Bundle b = new Bundle();
		// The cast throws ClassCastException when arg is not Serializable; a null arg is stored as
		// null.
		b.putSerializable("arg", (Serializable) arg);
		setArguments(b);
	}

	protected T getArgument()
	{
		// Returns null when no argument Bundle was ever set.
		Bundle args = getArguments();
		if (args != null)
		{
			@SuppressWarnings("unchecked")
			T arg = (T) args.getSerializable("arg");
			return arg;
		}
		return null;
	}

}
