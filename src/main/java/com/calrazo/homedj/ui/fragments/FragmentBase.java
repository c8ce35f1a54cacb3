/*
 * Base for fragments that inflate one layout and then look up their controls in it.
 */
package com.calrazo.homedj.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.homedj.ui.HeaderView;

/**
 * Fragment whose view is inflated from getViewLayoutId(); OnEnsureControls runs once the view
 * exists, so controls can be looked up with findViewById there.
 */
public abstract class FragmentBase extends Fragment
{
	/**
	 * Layout of the fragment's view; 0 for a fragment without a view.
	 */
	protected abstract int getViewLayoutId();

	protected abstract void OnEnsureControls();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int layoutId = getViewLayoutId();
		if (layoutId == 0)
			return null;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Android calls onViewCreated only when onCreateView returned a view, so OnEnsureControls
		// never runs for layout id 0.
		OnEnsureControls();
	}

	/**
	 * Looks the id up in the fragment's view; null while there is no view.
	 */
	public View findViewById(int id)
	{
		View view = getView();
		// Before onCreateView, or after the view is destroyed, getView is null and so is the
		// result.
		return view == null ? null : view.findViewById(id);
	}

	/**
	 * Called by the hosting pager activity on the page shown first, with the activity's header.
	 */
	public void OnInitialized(HeaderView header)
	{
	}
}
